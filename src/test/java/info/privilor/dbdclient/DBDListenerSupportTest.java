/*
 * Checks how DBDListenerSupport dispatches a value update, first to listeners for all names and
 * then to those added for the updated name, and how removal handles a listener that was added more
 * than once. Each listener only records its label and the name it was called with.
 */
package info.privilor.dbdclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DBDListenerSupportTest {

	private final DBDListenerSupport support = new DBDListenerSupport();
	private final List<String> calls = new ArrayList<>();

	private DBDListener listener(String label) {
		return (source, name, newValue, oldValue) -> calls.add(label + " " + name);
	}

	@Test
	void commonListenersRunBeforeNamedOnesAndOnlyForTheirName() {
		// The named listener is added first, yet it is expected to run after the common one.
		support.addDBDListener("W1", listener("named"));
		support.addDBDListener(listener("common"));
		support.valueUpdated(null, "W1", 1, 0);
		support.valueUpdated(null, "W2", 1, 0);
		assertEquals(List.of("common W1", "named W1", "common W2"), calls);
	}

	@Test
	void removeTakesTheFirstOccurrenceAndRemoveAllEveryOne() {
		DBDListener a = listener("a");
		support.addDBDListener("W1", a);
		support.addDBDListener("W1", listener("b"));
		support.addDBDListener("W1", a);
		support.addDBDListener("W1", listener("c"));

		// With the list a, b, a, c, only the first a goes, which leaves b, a, c.
		support.removeDBDListener("W1", a);
		support.valueUpdated(null, "W1", 1, 0);
		assertEquals(List.of("b W1", "a W1", "c W1"), calls);

		calls.clear();
		// Removes every remaining a, which leaves b, c.
		support.removeAllDBDListeners("W1", a);
		support.valueUpdated(null, "W1", 1, 0);
		assertEquals(List.of("b W1", "c W1"), calls);
	}

}
