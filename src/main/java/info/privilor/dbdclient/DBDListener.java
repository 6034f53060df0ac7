package info.privilor.dbdclient;

import java.util.EventListener;

/**
 * This listener can be used to get informed when a variable has been updated.
 *
 */
public interface DBDListener extends EventListener {

	/**
	 * Called when the variable has been updated.
	 *
	 * @param source the source
	 * @param name name of the variable
	 * @param newValue new value of the variable
	 * @param oldValue old value of the variable
	 * @see DBDClient
	 */
	public void valueUpdated(DBDClient source, String name, int newValue, int oldValue);

}
