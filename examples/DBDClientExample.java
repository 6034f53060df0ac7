/*
 * Example of the DBD client library: connects, prints connection events and every update of the
 * named variables, and disconnects when standard input ends.
 *
 * Run: java -cp target/classes examples/DBDClientExample.java HOST PORT NAME...
 */
import info.privilor.dbdclient.ConnectionListener;
import info.privilor.dbdclient.DBDClient;

public class DBDClientExample {

	public static void main(String[] args) throws Exception {
		DBDClient client = new DBDClient();
		client.setConnectionListener(new ConnectionListener() {
			@Override
			public void connected(Object source) {
				System.out.println("connected");
			}
			@Override
			public void disconnected(Object source, Throwable reason) {
				System.out.println("disconnected: " + reason);
			}
		});
		client.addDBDListener((source, name, newValue, oldValue) ->
				System.out.println(name + " = " + newValue + " (was " + oldValue + ")"));
		// The listeners are set before connect so that they receive the first connected event.
		client.connect(args[0], Integer.parseInt(args[1]));
		// Every argument after host and port is a variable name to subscribe to and query.
		for (int i = 2; i < args.length; i++) client.subscribeAndQuery(args[i]);
		// Reads and discards input until end of stream (-1), so that main keeps the client open
		// while updates are printed.
		while (System.in.read() != -1) {}
		client.disconnect();
	}

}
