package info.privilor.dbdclient;

import java.util.EventListener;

/**
 * This listener can be used to get informed when a datagram has been received.
 *
 */
public interface DatagramListener extends EventListener {

	/**
	 * Called when a datagram has been received.
	 *
	 * @param datagram received datagram
	 */
	public void datagramReceived(Datagram datagram);

}
