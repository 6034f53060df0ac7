/*
 * Pins down the Datagram frame layout and its checks. The value is little-endian in bytes 0 to 3,
 * the command byte is at index 4, the name follows from index 5, and the remainder is zero. A
 * round trip through getBytes and the byte constructor is expected to give back value, command and
 * name, and bad input is expected to throw IllegalArgumentException.
 */
package info.privilor.dbdclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DatagramTest {

	@Test
	void encodesAndDecodesTheFrameLayout() {
		byte[] bytes = new Datagram(0x01020304, Datagram.Cmd.FORCE, "W1").getBytes();
		byte[] expected = new byte[Datagram.DATAGRAM_LENGTH];
		// 0x01020304 is stored low byte first as 4, 3, 2, 1, and FORCE is 10; the remaining bytes
		// of the expected array stay zero.
		System.arraycopy(new byte[] { 4, 3, 2, 1, 10, 'W', '1' }, 0, expected, 0, 7);
		assertArrayEquals(expected, bytes);

		Datagram decoded = new Datagram(bytes);
		assertEquals(0x01020304, decoded.getValue());
		assertEquals(Datagram.Cmd.FORCE, decoded.getCmd());
		assertEquals("W1", decoded.getName());
	}

	@Test
	void everyCommandComesBackFromItsByte() {
		for (Datagram.Cmd cmd : Datagram.Cmd.values()) {
			// Every command must map back from its byte, so the command bytes must all differ.
			assertEquals(cmd, Datagram.Cmd.getFromByte(cmd.getValue()));
		}
		Datagram decoded = new Datagram(new Datagram(5, Datagram.Cmd.SET_NOTIFY, "W1").getBytes());
		assertEquals(5, decoded.getValue());
		assertEquals(Datagram.Cmd.SET_NOTIFY, decoded.getCmd());
		assertEquals("W1", decoded.getName());
	}

	@Test
	void refusesNegativeValuesWrongLengthsAndUnknownCommands() {
		assertThrows(IllegalArgumentException.class, () -> new Datagram(-1, Datagram.Cmd.SET, "W1"));
		// An array of 20 bytes is the wrong length for a frame.
		assertThrows(IllegalArgumentException.class, () -> new Datagram(new byte[20]));
		byte[] unknown = new byte[Datagram.DATAGRAM_LENGTH];
		// A value of 0 and an empty name, but command byte 1, which no command has.
		unknown[4] = 1;
		assertThrows(IllegalArgumentException.class, () -> new Datagram(unknown));
	}

}
