package info.privilor.dbdclient;

/**
 * Support class for {@link DBDListener}. Can be used as a listener,
 * which delegates notifications to all registered listeners.
 *
 *
 */
public class DBDListenerSupport implements DBDListener {

	protected final DBDListenerMap listenerMap = new DBDListenerMap();

	/**
	 * Add a {@link DBDListener} which will be notified of all variable updates.
	 *
	 * @param listener {@link DBDListener} that should be added
	 */
	public void addDBDListener(DBDListener listener) {
		listenerMap.add(null, listener);
	}

	/**
	 * Removes the first occurrence for the specified {@link DBDListener}.
	 * If the same listener was added twice, it must be removed twice.
	 *
	 * @param listener {@link DBDListener} that should be removed
	 */
	public void removeDBDListener(DBDListener listener) {
		listenerMap.remove(null, listener);
	}

	/**
	 * Removes all occurrences for the specified {@link DBDListener}.
	 *
	 * @param listener {@link DBDListener} that should be removed
	 */
	public void removeAllDBDListeners(DBDListener listener) {
		listenerMap.removeAllOccurences(null, listener);
	}

	/**
	 * Adds a {@link DBDListener} which will be notified of a given variable update.
	 *
	 * @param name name of the variable
	 * @param listener {@link DBDListener} to be added
	 */
	public void addDBDListener(String name, DBDListener listener) {
		listenerMap.add(name, listener);
	}

	/**
	 * Removes the first occurrence for the specified {@link DBDListener} for a given variable.
	 * If the same listener was added twice, it must be removed twice.
	 *
	 * @param name name of the variable
	 * @param listener {@link DBDListener} to be removed
	 */
	public void removeDBDListener(String name, DBDListener listener) {
		listenerMap.remove(name, listener);
	}

	/**
	 * Removes all occurrences of a {@link DBDListener} for a given variable.
	 *
	 * @param name name of the variable
	 * @param listener {@link DBDListener} to be removed
	 */
	public void removeAllDBDListeners(String name, DBDListener listener) {
		listenerMap.removeAllOccurences(name, listener);
	}

	/* (non-Javadoc)
	 * @see info.privilor.dbdclient.DBDListener#valueUpdated(info.privilor.dbdclient.DBDClient, java.lang.String, int, int)
	 */
	@Override
	public void valueUpdated(DBDClient source, String name, int newValue, int oldValue) {
		// The common listeners registered under a null key run first and the listeners for one
		// name run second. A listener in both groups is called twice.
		DBDListener[] commonListeners = listenerMap.get(null);
		if (commonListeners != null) {
			for (DBDListener l : commonListeners) l.valueUpdated(source, name, newValue, oldValue);
		}
		DBDListener[] namedListeners = listenerMap.get(name);
		if (namedListeners != null) {
			for (DBDListener l : namedListeners) l.valueUpdated(source, name, newValue, oldValue);
		}
	}

	private static final class DBDListenerMap extends ListenerMap<DBDListener> {

		private static final DBDListener[] EMPTY = new DBDListener[0];

		@Override
		protected DBDListener[] newArray(int length) {
			// A length of zero returns the shared empty array instead of allocating a new one.
			return 0 < length ? new DBDListener[length] : EMPTY;
		}

	}

}
