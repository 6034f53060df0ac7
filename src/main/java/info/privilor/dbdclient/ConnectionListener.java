package info.privilor.dbdclient;

import java.util.EventListener;

/**
 * This listener can be used to get informed when the connection to the
 * server has been established or has got lost.
 *
 */
public interface ConnectionListener extends EventListener {

	/**
	 * Called when the connection has been established.
	 *
	 * @param source source
	 */
	public void connected(Object source);

	/**
	 * Called when the connection has got lost.
	 *
	 * @param source source
	 * @param reason reason why the connection has got lost or <code>null</code> if the connection has been closed because of a call of the {@link DatagramListenerThread#interrupt()} method.
	 */
	public void disconnected(Object source, Throwable reason);

}
