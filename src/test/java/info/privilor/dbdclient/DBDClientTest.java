/*
 * Runs DBDClient against the DBD server in stubs/DBDServer.java, which is started once as a
 * separate JVM on a free loopback port and destroyed after the last test. Each test uses fresh
 * clients and acts through the client's calls or through raw datagrams. Answers arrive on the
 * client's own reader thread, so the test polls with await until the expected value or event shows
 * up. The server's variable table lives for the whole class, so each test works on variable names
 * of its own.
 */
package info.privilor.dbdclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs of DBDClient, against the DBD server stand-in started as the README starts it. */
class DBDClientTest {

	/**
	 * Shared by all tests: one server process, and the port that the process prints on its first
	 * output line.
	 */
	private static Process server;
	private static int port;

	/**
	 * JUnit makes a new instance for each test method, so every test starts with two unconnected
	 * clients; other acts as a second program on the same server.
	 */
	private final DBDClient client = new DBDClient();
	private final DBDClient other = new DBDClient();

	@BeforeAll
	static void startServer() throws IOException {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Runs the same JVM's java launcher in source-file mode, so the relative stub path needs
		// the project root as the working directory; port 0 lets the server pick a free port, and
		// error output is merged into the line read below.
		server = new ProcessBuilder(java, "stubs/DBDServer.java", "0").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// The first line ends in the port, so a line ending in "port 40123" gives 40123.
		port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	@AfterEach
	void disconnect() {
		// Runs for clients that a test never connected too, which the tests expect to do no harm.
		client.disconnect();
		other.disconnect();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked first, then the loop sleeps 10 ms; once 5 s have passed without
		// it holding, the assertion fails the test.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end, "no answer in time");
		}
	}

	@Test
	void connectHearsConnectedAndTheServersCloseAsDisconnected() throws Exception {
		// A copy-on-write list, since the listener adds from the client's reader thread while the
		// test thread reads.
		List<Object> events = new CopyOnWriteArrayList<>();
		client.setConnectionListener(DatagramListenerThreadTest.recordingTo(events));
		client.connect("localhost", port);
		// isConnected holds as soon as connect returns, while the connected event comes later from
		// the reader thread.
		assertTrue(client.isConnected());
		await(() -> events.size() == 1);
		assertEquals("connected", events.get(0));

		// END makes the server's connection return and close its socket, after which the client
		// reports a disconnect with a non-null reason.
		client.send(new Datagram(Datagram.Cmd.END, ""));
		await(() -> events.size() == 2);
		assertNotNull(events.get(1));
		client.disconnect();
		assertFalse(client.isConnected());
	}

	@Test
	void subscribedUpdatesReachGetValueAndListeners() throws Exception {
		other.connect("localhost", port);
		client.connect("localhost", port);
		// setValue stores W1 on the server without notification; only the answer to the query
		// fills other's getValue.
		other.setValue("W1", 2);
		other.queryValue("W1");
		await(() -> other.getValue("W1") == 2);

		List<String> all = new CopyOnWriteArrayList<>(), one = new CopyOnWriteArrayList<>();
		client.addDBDListener((source, name, newValue, oldValue) -> all.add(name + " " + newValue + " " + oldValue));
		// The name is given in lower case, and the test expects the client to upper-case it, since
		// the subscription is then reported as "W1".
		client.addDBDListener("w1", (source, name, newValue, oldValue) -> one.add(name + " " + newValue + " " + oldValue));
		client.subscribeAndQuery("w1");
		assertTrue(client.isSubscribed("W1"));
		assertEquals(Set.of("W1"), client.getSubscribedVariables());
		await(() -> client.getValue("W1") == 2);

		// SET_NOTIFY makes the server send an UPDATE to every subscriber of W1, which gives "W1 3
		// 2".
		other.send(new Datagram(3, Datagram.Cmd.SET_NOTIFY, "W1"));
		await(() -> one.size() == 2);
		// Datagram refuses negative values, so -1 goes in through the server's standard input,
		// which also notifies subscribers.
		server.getOutputStream().write("W1 -1\n".getBytes(StandardCharsets.UTF_8)); // as the simulation sets it
		server.getOutputStream().flush();
		await(() -> one.size() == 3);
		// The first entry has old value -1, because no value of W1 was known before the query's
		// answer.
		assertEquals(List.of("W1 2 -1", "W1 3 2", "W1 -1 3"), one);
		assertEquals(one, all);
		assertEquals(-1, client.getValue("W1", 5));

		client.subscribeAll();
		// Both frames travel over one connection, so the server handles SUBSCRIBE_ALL first and
		// the client hears W2 without subscribing to it.
		client.send(new Datagram(5, Datagram.Cmd.SET_NOTIFY, "W2"));
		await(() -> client.getValue("W2") == 5);
		assertEquals("W2 5 -1", all.get(3));
	}

	@Test
	void setAndQueryAValue() throws Exception {
		client.connect("localhost", port);
		client.setValue("S1", 7);
		client.queryValue("S1");
		await(() -> client.getValue("S1") == 7);
	}

	@Test
	void forceAndUnforceReachSubscribers() throws Exception {
		other.connect("localhost", port);
		other.subscribeAndQuery("F1");
		// F1 was never set, so the server answers 0; the default -1 keeps await waiting until that
		// answer has arrived.
		await(() -> other.getValue("F1", -1) == 0);
		client.connect("localhost", port);

		client.force("F1", 9);
		// The forcing client knows at once, while other learns of it only through the server's
		// FORCE notification.
		assertTrue(client.isForced("F1"));
		await(() -> other.isForced("F1"));
		// The lower-case name still unforces F1, because names are upper-cased.
		client.unforce("f1");
		assertFalse(client.isForced("F1"));
		await(() -> !other.isForced("F1"));
	}

	@Test
	void setPowerSwitchesNothalt() throws Exception {
		client.connect("localhost", port);
		client.setPower(false);
		// isPowerOn is expected to follow the NOTHALT value that the query brings back.
		client.queryValue("NOTHALT");
		await(() -> !client.isPowerOn());
		client.setPower(true);
		client.queryValue("NOTHALT");
		await(client::isPowerOn);
	}

	@Test
	void clockFollowsZeitdeltaAndSpeedup() throws Exception {
		client.connect("localhost", port);
		DBDClient.DBDSimulationClock clock = (DBDClient.DBDSimulationClock) client.getClock();
		List<TimeChangeEvent> events = new CopyOnWriteArrayList<>();
		clock.addTimeChangeListener(events::add);

		clock.setOffset(-3600);
		// Each clock setting is checked by querying its variable, and each ZEITDELTA answer is
		// expected to add exactly one time-change event.
		client.queryValue("ZEITDELTA");
		await(() -> events.size() == 1);
		assertEquals(-3600, clock.getOffset());

		clock.setClockStopped(true);
		client.queryValue("ZEITDELTA");
		await(() -> events.size() == 2);
		assertTrue(clock.isClockStopped());

		clock.setSpeedup(-3);
		client.queryValue("SPEEDUP");
		await(() -> clock.getSpeedup() == -3);
	}

	@Test
	void valuesSetWhileOfflineAreSentOnConnect() throws Exception {
		// The value is set before any connection, and the test expects it to be kept and sent once
		// connect succeeds.
		client.setValue("Q1", 4);
		client.connect("localhost", port);
		client.queryValue("Q1");
		await(() -> client.getValue("Q1") == 4);
	}

}
