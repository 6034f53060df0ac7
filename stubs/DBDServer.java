/*
 * Stand-in for the DBD server, the variable server of the railway simulation, which cannot be had
 * here. It is not a rebuild of it: it keeps a table of variables and answers the 21-byte datagrams
 * of info.privilor.dbdclient.Datagram (value little-endian in bytes 0-3, command byte 4, name in
 * bytes 5-20, zero padded), so that DBDClient can run against it on this machine.
 *
 * Start: java stubs/DBDServer.java [port]   (default 1436; 0 takes a free port)
 * The first line printed names the port. A line "NAME VALUE" typed on standard input changes a
 * variable as the simulation itself would, with notification.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DBDServer {

	static final int LENGTH = 21;
	static final byte UPDATE = 0, END = 2, SUBSCRIBE = 4, QUERY = 5, SET = 6, SET_NOTIFY = 7, FORCE = 10,
			UNFORCE = 11, SUBSCRIBE_ALL = 12;

	static final Map<String, Integer> variables = new HashMap<>();
	static final Set<String> forced = new HashSet<>();
	static final Set<Connection> connections = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 1436, 50,
				InetAddress.getLoopbackAddress());
		System.out.println("DBD server stand-in listening on port " + server.getLocalPort());
		Thread console = new Thread(DBDServer::readConsole);
		console.setDaemon(true);
		console.start();
		while (true) {
			Connection connection = new Connection(server.accept());
			connections.add(connection);
			new Thread(connection).start();
		}
	}

	/** Lines "NAME VALUE" change a variable with notification; the end of the input ends only this reader. */
	static void readConsole() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			for (String line; (line = in.readLine()) != null;) {
				String[] parts = line.trim().split("\\s+");
				if (parts.length == 2 && parts[1].matches("-?\\d+")) {
					set(parts[0].toUpperCase(Locale.ENGLISH), Integer.parseInt(parts[1]), true);
				} else if (!line.isBlank()) {
					System.out.println("expected: NAME VALUE");
				}
			}
		} catch (IOException e) {
			// standard input closed
		}
	}

	static synchronized int value(String name) {
		return variables.getOrDefault(name, 0);
	}

	/** SET and SET_NOTIFY: a forced variable keeps its value. */
	static synchronized void set(String name, int value, boolean notify) {
		if (forced.contains(name)) return;
		variables.put(name, value);
		if (notify) notifySubscribers(UPDATE, name, value);
	}

	static synchronized void force(String name, int value) {
		variables.put(name, value);
		forced.add(name);
		notifySubscribers(FORCE, name, value);
	}

	static synchronized void unforce(String name) {
		if (forced.remove(name)) notifySubscribers(UNFORCE, name, value(name));
	}

	static void notifySubscribers(byte cmd, String name, int value) {
		for (Connection connection : connections) {
			if (connection.all || connection.subscribed.contains(name)) connection.send(value, cmd, name);
		}
	}

	static class Connection implements Runnable {

		final Socket socket;
		final Set<String> subscribed = ConcurrentHashMap.newKeySet();
		volatile boolean all;

		Connection(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				byte[] frame = new byte[LENGTH];
				while (true) {
					in.readFully(frame);
					int value = ByteBuffer.wrap(frame, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
					String name = new String(frame, 5, 16, StandardCharsets.UTF_8).trim()
							.toUpperCase(Locale.ENGLISH);
					switch (frame[4]) {
						case QUERY: send(value(name), UPDATE, name); break;
						case SUBSCRIBE: subscribed.add(name); break;
						case SUBSCRIBE_ALL: all = true; break;
						case SET: set(name, value, false); break;
						case SET_NOTIFY: set(name, value, true); break;
						case FORCE: force(name, value); break;
						case UNFORCE: unforce(name); break;
						case END: return;
						default: System.out.println("unknown command byte " + frame[4]);
					}
				}
			} catch (IOException e) {
				// the client has gone
			} finally {
				connections.remove(this);
			}
		}

		synchronized void send(int value, byte cmd, String name) {
			ByteBuffer frame = ByteBuffer.allocate(LENGTH).order(ByteOrder.LITTLE_ENDIAN);
			frame.putInt(value).put(cmd).put(name.getBytes(StandardCharsets.UTF_8));
			try {
				socket.getOutputStream().write(frame.array());
			} catch (IOException e) {
				// the connection is closing; its reader removes it
			}
		}
	}

}
