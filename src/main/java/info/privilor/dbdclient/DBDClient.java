package info.privilor.dbdclient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class manages the communication with the server and provides methods
 * for the interaction with the simulation like getting and setting values.
 *
 */
public class DBDClient {

	protected final Map<String,Integer> variables = new ConcurrentHashMap<String,Integer>();
	protected final Map<String,Integer> forcedVariables = new ConcurrentHashMap<String,Integer>();
	private final Set<String> unmodifiableVariablesSet = Collections.unmodifiableSet(variables.keySet());
	private final DatagramListener datagramListener = createDatagramListener();
	protected final DBDListenerSupport listenerSupport = new DBDListenerSupport();
	private Socket socket;
	private OutputStream out;
	private DatagramListenerThread listenerThread;
	private final ConnectionListener connectionListenerDelegate = createConnectionListener();
	private ConnectionListener connectionListener;
	protected final SimulationClock simulationClock = new DBDSimulationClock();

	/**
	 * {@code true} if the power is switched off (NOTHALT != 1), {@code false} otherwise.
	 */
	private volatile boolean nothalt = false;
	/**
	 * {@code true} if SUBSCRIBE_ALL datagram has been sent, {@code false} otherwise.
	 */
	private boolean allSubscribed = false;

	/**
	 * Default constructor with no {@link DBDListener}s.
	 */
	public DBDClient() {}

	/**
	 * Constructor that allows to specify the initial listener.
	 *
	 * @param dbdListener the {@link DBDListener}
	 */
	public DBDClient(DBDListener dbdListener) {
		if (dbdListener != null) addDBDListener(dbdListener);
	}

	/**
	 * Opens the connection to the server on the default port (1436).
	 *
	 * @param host the server host name or IP address
	 * @throws UnknownHostException if the IP address of the host could not be determined.
	 * @throws IOException If an I/O error occurs when creating the socket.
	 */
	public synchronized void connect(String host) throws UnknownHostException, IOException {
		connect(host, 1436);
	}

	/**
	 * Opens the connection to the server.
	 *
	 * @param host the server host name or IP address
	 * @param port the port
	 * @throws UnknownHostException if the IP address of the host could not be determined.
	 * @throws IOException If an I/O error occurs when creating the socket.
	 */
	public synchronized void connect(String host, int port) throws UnknownHostException, IOException {
		if (socket != null) return; // already connected
		socket = new Socket(host, port);
		socket.setKeepAlive(true);
		out = socket.getOutputStream();
		listenerThread = new DatagramListenerThread(new BufferedInputStream(socket.getInputStream()));
		listenerThread.addDatagramListener(datagramListener);
		listenerThread.addConnectionListener(connectionListenerDelegate);
		listenerThread.setName("DBDClientDatagramListenerThread");
		listenerThread.setDaemon(true);
		listenerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				e.printStackTrace();
			}
		});
		listenerThread.start();
		// Datagrams queued while offline are flushed only after the reader thread is running, so
		// any replies find their listener already registered. The flush holds this client's lock,
		// and a send that fails here is not requeued.
		for (Datagram datagram; (datagram = sendQueue.poll()) != null;) send(datagram);
	}

	/**
	 * Closes the connection to the server.
	 */
	public void disconnect() {
		if (socket != null) {
			try { socket.close(); } catch (IOException e) { e.printStackTrace(); }
			if (listenerThread != null) {
				listenerThread.removeDatagramListener(datagramListener);
				listenerThread.removeConnectionListener(connectionListenerDelegate);
				try {
					listenerThread.interrupt();
					listenerThread.join(2000);
				} catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
		out = null;
		listenerThread = null;
		socket = null;
	}

	/**
	 * Returns <code>true</code> if connected to the server, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> if connected to the server, <code>false</code> otherwise
	 */
	public boolean isConnected() {
		return socket != null && !socket.isClosed();
	}

	/**
	 * Adds a {@link DBDListener} which will be notified of all variable updates.
	 *
	 * @param l {@link DBDListener} to be added
	 */
	public void addDBDListener(DBDListener l) {
		listenerSupport.addDBDListener(l);
	}

	/**
	 * Adds a {@link DBDListener} which will be notified of a given variable update.
	 *
	 * @param name name of the variable
	 * @param l {@link DBDListener} to be added
	 */
	public void addDBDListener(String name, DBDListener l) {
		listenerSupport.addDBDListener(sanitizeName(name), l);
	}

	/**
	 * Removes a first occurrence of a {@link DBDListener}.
	 *
	 * @param l  {@link DBDListener} to be removed
	 */
	public void removeDBDListener(DBDListener l) {
		listenerSupport.removeDBDListener(l);
	}

	/**
	 * Removes all occurrences of a {@link DBDListener}.
	 *
	 * @param listener {@link DBDListener} to be removed
	 */
	public void removeAllDBDListeners(DBDListener listener) {
		listenerSupport.removeAllDBDListeners(listener);
	}

	/**
	 * Removes a first occurrence of a {@link DBDListener} for a given variable.
	 *
	 * @param name name of the variable
	 * @param l {@link DBDListener} to be removed
	 */
	public void removeDBDListener(String name, DBDListener l) {
		listenerSupport.removeDBDListener(sanitizeName(name), l);
	}

	/**
	 * Removes all occurrences of a {@link DBDListener} for a given variable.
	 *
	 * @param name name of the variable
	 * @param listener {@link DBDListener} to be removed
	 */
	public void removeAllDBDListeners(String name, DBDListener listener) {
		listenerSupport.removeAllDBDListeners(sanitizeName(name), listener);
	}

	/**
	 * Returns the value of a given variable. If the value is unknown then <code>0</code> is returned.
	 * Note that value is available only after a subscription and some time passed by.
	 *
	 * @param name name of the variable
	 * @return the value of the variable or <code>0</code> if the value is unknown
	 */
	public int getValue(String name) {
		return getValue(name, 0);
	}

	/**
	 * Returns the value of a given variable. If the value is unknown then
	 * <code>defaultValue</code> is returned.
	 *
	 * @param name name of the variable
	 * @param defaultValue default value
	 * @return the value of the variable or <code>defaultValue</code> if the value is unknown
	 */
	public int getValue(String name, int defaultValue) {
		name = sanitizeName(name);
		Integer value = variables.get(name);
		// NONE is compared by identity. Only the marker put there by subscribeAndQuery matches,
		// and a real update of -1 arrives as a different object.
		return value != null && value != NONE ? value : defaultValue;
	}

	/**
	 * Sets the variable to the given value.
	 *
	 * @param name name of the variable to be set
	 * @param value new value of the variable
	 */
	public void setValue(String name, int value) {
		send(new Datagram(value, Datagram.Cmd.SET, name));
	}

	/**
	 * Subscribes to the given variable. If variable is already subscribed
	 * then this method has no effect.
	 *
	 * @param name name of the variable which will be subscribed
	 */
	public void subscribe(String name) {
		if (!allSubscribed && !isSubscribed(name)) {
			send(new Datagram(Datagram.Cmd.SUBSCRIBE, name));
		}
	}

	/**
	 * Subscribes to all variables. If all variables are already subscribed
	 * then this method has no effect.
	 */
	public void subscribeAll() {
		if (!allSubscribed && send(new Datagram(Datagram.Cmd.SUBSCRIBE_ALL, ""))) {
			allSubscribed = true;
		}
	}

	/**
	 * Queries the given variable value.
	 *
	 * @param name name of the variable
	 */
	public void queryValue(String name) {
		send(new Datagram(Datagram.Cmd.QUERY, name));
	}

	@SuppressWarnings("removal")
	private static final Integer NONE = new Integer(-1); // marker object

	/**
	 * Subscribes to and queries the value of the given variable.
	 *
	 * @param name name of the variable
	 */
	public void subscribeAndQuery(String name) {
		if (!allSubscribed && !isSubscribed(name)) {
			name = sanitizeName(name);
			send(new Datagram(Datagram.Cmd.SUBSCRIBE, name));
			// The NONE marker makes the name count as subscribed before any value arrives, while
			// getValue still returns the default.
			variables.put(name, NONE);
			queryValue(name);
		}
	}

	/**
	 * Returns <code>true</code> if the variable has been subscribed (or subscribed and queried), <code>false</code> otherwise.
	 *
	 * @param name name of the variable
	 * @return <code>true</code> if the variable has been subscribed (or subscribed and queried), <code>false</code> otherwise
	 */
	public boolean isSubscribed(String name) {
		return variables.containsKey(sanitizeName(name));
	}

	/**
	 * Forces the value of the given variable.
	 *
	 * @param name name of the variable
	 * @param value the new value of the variable
	 */
	public void force(String name, int value) {
		name = sanitizeName(name);
		if (send(new Datagram(value, Datagram.Cmd.FORCE, name))) {
			forcedVariables.put(name, value);
		}
	}

	/**
	 * Releases the forced value of the given variable.
	 * This method has no effect if the variable is not forced.
	 *
	 * @param name name of the variable
	 */
	public void unforce(String name) {
		name = sanitizeName(name);
		if (send(new Datagram(Datagram.Cmd.UNFORCE, name))) {
			forcedVariables.remove(name);
		}
	}

	/**
	 * Returns <code>true</code> if the value of the given variable has been forced.
	 *
	 * @param name name of the variable
	 * @return <code>true</code> if the value of the given variable has been forced, <code>false</code> otherwise
	 */
	public boolean isForced(String name) {
		return forcedVariables.containsKey(sanitizeName(name));
	}

	/**
	 * Returns a read only set of all subscribed variables.
	 *
	 * @return a read only set of all subscribed variables
	 */
	public Set<String> getSubscribedVariables() {
		return unmodifiableVariablesSet;
	}

	/**
	 * Returns <code>true</code> if the power is switched on, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> if the power is switched on, <code>false</code> otherwise
	 */
	public boolean isPowerOn() {
		return !nothalt;
	}

	/**
	 * Switches the power on or off.
	 *
	 * @param power <code>true</code> to switch the power on, <code>false</code> to switch it off
	 */
	public void setPower(boolean power) {
		setValue("NOTHALT", power ? DBDValues.POWER_ON : DBDValues.POWER_OFF);
	}

	/**
	 * Returns the object that represents the simulation clock.
	 *
	 * @return the object that represents the simulation clock
	 */
	public SimulationClock getClock() {
		return simulationClock;
	}

	/**
	 * Sets the {@link ConnectionListener} which will be notified of
	 * the connection lost or established.
	 *
	 * @param l {@link ConnectionListener} to be set
	 */
	public void setConnectionListener(ConnectionListener l) {
		connectionListener = l;
	}

	/**
	 * The {@link ConnectionListener} which will be notified of
	 * the connection lost or established.
	 *
	 * @return the {@link ConnectionListener} or <code>null</code> if there is none
	 */
	public ConnectionListener getConnectionListener() {
		return connectionListener;
	}

	/**
	 * Updates the given variable with a new value.
	 *
	 * @param name name of the variable
	 * @param value new value of the variable
	 */
	private void update(String name, int value) {
		Integer oldValue = variables.put(name, value);
		if (oldValue == null) {
			// A first update reports -1 as the old value. If a NONE marker was stored, -1 is
			// reported as well.
			oldValue = -1;
		}
		fireUpdateEvent(name, value, oldValue);
	}

	/**
	 * Fires the update event.
	 *
	 * @param name name of the variable
	 * @param value new value of the variable
	 * @param oldValue old value of the variable
	 */
	protected void fireUpdateEvent(String name, int value, int oldValue) {
		listenerSupport.valueUpdated(this, name, value, oldValue);
	}

	/**
	 * Sends the given datagram to the server.
	 *
	 * @param d the datagram to be sent
	 * @return <code>true</code> if the datagram has been sent, <code>false</code> otherwise (e.g. not connected)
	 */
	protected boolean send(Datagram d) {
		if (isConnected() && out != null) {
			try {
				// Writes lock the stream so that the 21-byte datagrams from different threads
				// never interleave.
				synchronized (out) {
					out.write(d.getBytes());
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else
			sendQueue.offer(d);
		return false;
	}

	/**
	 * Datagrams send queue. Holds datagrams sent while not connected.
	 */
	protected final Queue<Datagram> sendQueue = new ConcurrentLinkedQueue<Datagram>();

	/**
	 * Creates and initializes a {@link DatagramListener}.
	 *
	 * @return the {@link DatagramListener}
	 */
	protected DatagramListener createDatagramListener() {
		return new DatagramListener() {
			@Override
			public void datagramReceived(Datagram datagram) {
				String name = sanitizeName(datagram.getName());
				int value = datagram.getValue();
				switch (datagram.getCmd()) {
					case UPDATE:
						if ("NOTHALT".equals(name)) {
							// Power counts as on only when NOTHALT is exactly 1. The value is also
							// stored as a normal variable below.
							nothalt = (value != DBDValues.POWER_ON);
						} else
						if ("ZEITDELTA".equals(name)) {
							((DBDSimulationClock)getClock()).updateFromZeitdeltaDatagram(value);
						} else
						if ("SPEEDUP".equals(name)) {
							((DBDSimulationClock)getClock()).updateFromSpeedupDatagram(value);
						}
						update(name, value);
						break;
					case FORCE:
						forcedVariables.put(name, value);
						break;
					case UNFORCE:
						forcedVariables.remove(name);
				}
			}
		};
	}

	/**
	 * Creates and initializes a {@link ConnectionListener} that delegates notifications.
	 *
	 * @return the {@link ConnectionListener}
	 */
	protected ConnectionListener createConnectionListener() {
		return new ConnectionListener() {
			@Override
			public void disconnected(Object source, Throwable e) {
				ConnectionListener connectionListener = getConnectionListener();
				if (connectionListener != null)
					connectionListener.disconnected(this, e);
			}
			@Override
			public void connected(Object source) {
				ConnectionListener connectionListener = getConnectionListener();
				if (connectionListener != null)
					connectionListener.connected(this);
			}
		};
	}

	/**
	 * Cleans variable name.
	 *
	 * @param name name of the variable
	 * @return the cleaned name of the variable
	 */
	protected static String sanitizeName(String name) {
		// Fixing the locale keeps upper-casing stable; some locales upper-case "i" differently. A
		// null name throws a NullPointerException.
		return name.toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Datagram based implementation of {@link SimulationClock}.
	 */
	public class DBDSimulationClock implements SimulationClock {

		private final List<TimeChangeListener> listenerList = new CopyOnWriteArrayList<TimeChangeListener>();

		/**
		 * Time difference between the simulation time and system time,
		 * unit is seconds.
		 */
		private int offset = 0;

		/**
		 * Clock freeze time. It is used when the simulation time is frozen to
		 * provide a fixed simulation time until the time is changed again.
		 * Unit is seconds.
		 */
		private int timeHold = 0;

		/**
		 * {@code true} while the clock is stopped, even at a hold of 0 (midnight).
		 */
		private boolean clockStopped = false;

		/**
		 * Clock change speed.
		 */
		private int speedup = 0;

		/**
		 * Private constructor.
		 */
		private DBDSimulationClock() {
		}

		/* (non-Javadoc)
		 * @see info.privilor.dbdclient.SimulationClock#getRealTime()
		 */
		@Override
		public Date getRealTime() {
			return new Date();
		}

		/* (non-Javadoc)
		 * @see info.privilor.dbdclient.SimulationClock#getSimulationTime()
		 */
		@Override
		public Date getSimulationTime() {
			Calendar cal = Calendar.getInstance();
			if (isClockStopped()) {
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.add(Calendar.SECOND, timeHold);
			} else {
				cal.add(Calendar.SECOND, getOffset());
			}
			return cal.getTime();
		}

		/* (non-Javadoc)
		 * @see info.privilor.dbdclient.SimulationClock#setSimulationTime(java.util.Date)
		 */
		@Override
		public void setSimulationTime(Date simulationTime) {
			setOffset((int)((simulationTime.getTime() - System.currentTimeMillis()) / 1000L));
		}

		/* (non-Javadoc)
		 * @see info.privilor.dbdclient.SimulationClock#getOffset()
		 */
		@Override
		public int getOffset() {
			return offset;
		}

		/* (non-Javadoc)
		 * @see info.privilor.dbdclient.SimulationClock#setOffset(int)
		 */
		@Override
		public void setOffset(int offset) {
			int value;
			if (isClockStopped()) {
				Calendar cal = Calendar.getInstance();
				long now = cal.getTimeInMillis();
				cal.add(Calendar.SECOND, offset);
				long simTime = cal.getTimeInMillis();
				cal.setTimeInMillis(now);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				// Seconds from local midnight to the target time, masked to 17 bits. Example: an
				// offset that lands on 01:00 gives 3600, which is sent as 3600 | 0x20000.
				this.timeHold = value = (int)((simTime - cal.getTimeInMillis()) / 1000L) & 0x1ffff;
				// Bit 17 marks a stopped clock, and the low 17 bits then hold the time of day at
				// which it stopped.
				value |= 0x20000; // set bit 17
			} else {
				// A running clock sends the size of the offset in the low 17 bits and its sign in
				// bit 18. Example: -90 seconds becomes 90 | 0x40000. Offsets larger than 0x1ffff
				// seconds lose their high bits.
				value = Math.abs(offset) & 0x1ffff;
				if (offset < 0)
					value |= 0x40000; // set bit 18
			}
			DBDClient.this.setValue("ZEITDELTA", value);
		}

		/* (non-Javadoc)
		 * @see info.privilor.dbdclient.SimulationClock#isClockStopped()
		 */
		@Override
		public boolean isClockStopped() {
			return clockStopped;
		}

		/* (non-Javadoc)
		 * @see info.privilor.dbdclient.SimulationClock#setClockStopped(boolean)
		 */
		@Override
		public void setClockStopped(boolean stopped) {
			int value;
			if (stopped) {
				Date simTime = getSimulationTime();
				Calendar dayStart = Calendar.getInstance();
				dayStart.setTime(simTime);
				dayStart.set(Calendar.HOUR_OF_DAY, 0);
				dayStart.set(Calendar.MINUTE, 0);
				dayStart.set(Calendar.SECOND, 0);
				// The stop time is measured from the start of the simulated day, which is the day
				// of simTime rather than today.
				this.timeHold = value = (int)((simTime.getTime() - dayStart.getTimeInMillis()) / 1000L) & 0x1ffff;
				clockStopped = true;
				value |= 0x20000;
			} else {
				// Restarting converts the held time back into an offset from now, so the clock
				// resumes from the frozen time.
				int delta = (int)((getSimulationTime().getTime() - System.currentTimeMillis()) / 1000);
				value = Math.abs(delta) & 0x1ffff;
				if (delta < 0) value |= 0x40000;
			}
			DBDClient.this.setValue("ZEITDELTA", value);
		}

		/**
		 * Returns the current simulation speedup.
		 *
		 * @return the simulation speedup
		 */
		public int getSpeedup() {
			return speedup;
		}

		/**
		 * Sends a new simulation speedup to the server.
		 *
		 * @param speedup the new simulation speedup
		 */
		public void setSpeedup(int speedup) {
			// Magnitude in 7 bits and sign in bit 7. Example: -3 becomes 3 | 0x80 = 0x83, while
			// speedups above 127 are truncated.
			int value = Math.abs(speedup) & 0x7f;
			if (speedup < 0)
				value |= 0x80; // set bit 7
			DBDClient.this.setValue("SPEEDUP", value);
		}

		/* (non-Javadoc)
		 * @see info.privilor.dbdclient.SimulationClock#addTimeChangeListener(info.privilor.dbdclient.TimeChangeListener)
		 */
		@Override
		public void addTimeChangeListener(TimeChangeListener l) {
			listenerList.add(l);
		}

		/* (non-Javadoc)
		 * @see info.privilor.dbdclient.SimulationClock#removeTimeChangeListener(info.privilor.dbdclient.TimeChangeListener)
		 */
		@Override
		public void removeTimeChangeListener(TimeChangeListener l) {
			listenerList.remove(l);
		}

		/**
		 * Informs all registered listeners about a time change.
		 *
		 * @param newValue new simulation time
		 * @param oldValue old simulation time
		 */
		protected void fireTimeChangeEvent(Date newValue, Date oldValue) {
			TimeChangeEvent evt = null;

			for (TimeChangeListener l : listenerList) {
				if (evt == null) evt = new TimeChangeEvent(this, newValue, oldValue);
				l.onTimeChange(evt);
			}
		}

		/**
		 * Updates the internal simulation time with a new value.
		 *
		 * @param value value of the new internal simulation time
		 */
		void updateFromZeitdeltaDatagram(int value) {
			Date oldValue = getSimulationTime();
			int timeDelta = value & 0x1ffff;
			// The bit layout is the one written by setOffset and setClockStopped. A stopped value
			// keeps the previous offset untouched.
			boolean stopped = (value & 0x20000) != 0;
			boolean negative = (value & 0x40000) != 0;
			if (stopped) {
				timeHold = timeDelta;
			} else {
				if (negative) timeDelta = -timeDelta;
				this.offset = timeDelta;
				timeHold = 0;
			}
			clockStopped = stopped;
			// Listeners receive the simulation time computed before and after the change, even
			// when the two are equal.
			fireTimeChangeEvent(getSimulationTime(), oldValue);
		}

		/**
		 * Updates the internal simulation speedup with a new value.
		 *
		 * @param value value of the new internal simulation speedup
		 */
		void updateFromSpeedupDatagram(int value) {
			Date oldValue = getSimulationTime();
			int speedup = value & 0x7f;
			if ((value & 0x80) != 0) speedup = -speedup;
			this.speedup = speedup;
			fireTimeChangeEvent(getSimulationTime(), oldValue);
		}

	}

}
