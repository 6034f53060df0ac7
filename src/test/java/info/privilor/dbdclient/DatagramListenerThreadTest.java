/*
 * Feeds DatagramListenerThread a byte stream of concatenated frames and records what it reports.
 * The thread is expected to report connected first, then each good frame in order, and to skip a
 * frame it cannot read. At the end of the stream it reports a disconnect. recordingTo is shared
 * with DBDClientTest, which records connection events the same way.
 */
package info.privilor.dbdclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DatagramListenerThreadTest {

	/** A listener that adds "connected", then the reason of the disconnect, to events. */
	static ConnectionListener recordingTo(List<Object> events) {
		return new ConnectionListener() {
			@Override
			public void connected(Object source) {
				events.add("connected");
			}
			@Override
			public void disconnected(Object source, Throwable reason) {
				events.add(reason);
			}
		};
	}

	@Test
	void deliversFramesBetweenConnectedAndDisconnected() throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		frames.write(new Datagram(1, Datagram.Cmd.UPDATE, "A").getBytes());
		byte[] bad = new Datagram(0, Datagram.Cmd.UPDATE, "X").getBytes();
		// Byte 4 holds the command, and 99 is not a known command, so this frame is expected to be
		// dropped without stopping the thread.
		bad[4] = 99;
		frames.write(bad);
		frames.write(new Datagram(2, Datagram.Cmd.UPDATE, "B").getBytes());

		List<Object> events = new ArrayList<>();
		DatagramListenerThread thread = new DatagramListenerThread(new ByteArrayInputStream(frames.toByteArray()))
				.addDatagramListener(d -> events.add(d.getName() + d.getValue()))
				.addConnectionListener(recordingTo(events));
		thread.start();
		// The bytes run out after the third frame, so the thread ends on its own; the join waits
		// at most 5 s. join also makes the thread's additions to the plain ArrayList visible here.
		thread.join(5000);

		assertEquals(4, events.size());
		assertEquals(List.of("connected", "A1", "B2"), events.subList(0, 3));
		// The last event is the disconnect reason that the end of the stream causes, and it must
		// not be null.
		assertNotNull(events.get(3));
	}

}
