package info.privilor.dbdclient;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.Objects;

import javax.swing.event.EventListenerList;

/**
 * This class creates a datagram parsing {@link Thread} which reads from the
 * given {@link InputStream} and reconstructs {@link Datagram}s from the
 * received data. Then, it delivers them to all registered {@link DatagramListener}s.
 *
 */
public class DatagramListenerThread extends Thread {

	protected final EventListenerList listenerList = new EventListenerList();
	private final InputStream in;

	/**
	 * Constructor which defines the {@link InputStream} that is used to receive data.
	 *
	 * @param in input stream of data received by the client
	 * @throws NullPointerException if <code>in</code> is <code>null</code>
	 */
	public DatagramListenerThread(InputStream in) {
		this.in = Objects.requireNonNull(in);
	}

	@Override
	public void run() {
		DataInputStream din = new DataInputStream(in);
		fireConnectionEstablished();
		Throwable t = null;
		try {
			while (!isInterrupted()) {
				byte[] buf = new byte[Datagram.DATAGRAM_LENGTH];
				// readFully blocks until all 21 bytes have arrived, which keeps frames aligned.
				// End of stream throws an EOFException and ends the loop.
				din.readFully(buf);
				try {
					deliver(new Datagram(buf));
				} catch (Exception e) {
					e.printStackTrace();
					// A bad datagram does not stop the loop. The last such error becomes the close
					// reason, unless a later read error replaces it.
					t = e;
				}
			}
		} catch (SocketException se) {
			String msg = se.getMessage();
			// Closing from disconnect surfaces as this message, so the close reason stays null for
			// it. This test depends on the exception text.
			if (msg != null && msg.contains("Socket closed")) {
				// this is OK, we closed the socket
			} else {
				t = se;
				System.err.println(se.getLocalizedMessage());
			}
		} catch (IOException e) {
			t = e;
			System.err.println(e.getLocalizedMessage());
		}
		// The closed event fires after every way out of the loop, including interruption, and
		// disconnect removes its own listener before that happens.
		fireConnectionClosed(t);
	}

	/**
	 * Processes the received datagram and delivers it to registered listeners.
	 *
	 * @param datagram received datagram
	 * @see #addDatagramListener(DatagramListener)
	 */
	protected void deliver(Datagram datagram) {
		fireDatagramReceived(datagram);
	}

	/**
	 * Add a {@link DatagramListener}.
	 *
	 * @param l {@link DatagramListener} that should be added
	 * @return <code>this</code> instance for chained method calls (allows fluent programming)
	 */
	public DatagramListenerThread addDatagramListener(DatagramListener l) {
		listenerList.add(DatagramListener.class, l);
		return this;
	}

	/**
	 * Removes a {@link DatagramListener}.
	 *
	 * @param l {@link DatagramListener} that should be removed
	 */
	public void removeDatagramListener(DatagramListener l) {
		listenerList.remove(DatagramListener.class, l);
	}

	/**
	 * Add a {@link ConnectionListener}.
	 *
	 * @param l {@link ConnectionListener} that should be added
	 * @return <code>this</code> instance for chained method calls (allows fluent programming)
	 */
	public DatagramListenerThread addConnectionListener(ConnectionListener l) {
		listenerList.add(ConnectionListener.class, l);
		return this;
	}

	/**
	 * Removes a {@link ConnectionListener}.
	 *
	 * @param l {@link ConnectionListener} that should be removed
	 */
	public void removeConnectionListener(ConnectionListener l) {
		listenerList.remove(ConnectionListener.class, l);
	}

	/**
	 * Fires the datagram received event.
	 *
	 * @param datagram received datagram
	 */
	protected void fireDatagramReceived(Datagram datagram) {
		Object[] listeners = listenerList.getListenerList();
		// EventListenerList stores pairs of class and listener. Walking back in steps of two
		// notifies the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i-=2) {
			if (listeners[i] == DatagramListener.class) {
				((DatagramListener)listeners[i+1]).datagramReceived(datagram);
			}
		}
	}

	/**
	 * Fires the connection established event.
	 */
	protected void fireConnectionEstablished() {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i-=2) {
			if (listeners[i] == ConnectionListener.class) {
				((ConnectionListener)listeners[i+1]).connected(this);
			}
		}
	}

	/**
	 * Fires the connection closed event.
	 *
	 * @param e the reason of the connection close or <code>null</code> if the connection has been closed because the reading thread has been interrupted.
	 */
	protected void fireConnectionClosed(Throwable e) {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i-=2) {
			if (listeners[i] == ConnectionListener.class) {
				((ConnectionListener)listeners[i+1]).disconnected(this, e);
			}
		}
	}

}
