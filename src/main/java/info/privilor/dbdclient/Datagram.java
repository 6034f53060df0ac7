package info.privilor.dbdclient;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;

/**
 * A datagram consists of a variable name, value and a command byte.
 *
 */
public class Datagram implements Serializable {

	private static final long serialVersionUID = -2146674193595790975L;

	/**
	 * Fixed length of a datagram: 21 bytes.
	 * @see #getBytes()
	 */
	public static final int DATAGRAM_LENGTH = 21;

	/**
	 * Possible Datagram commands.
	 */
	public enum Cmd {
		/** query this variable */
		QUERY((byte) 5),
		/** subscribe to this variable */
		SUBSCRIBE((byte) 4),
		/** close the connection */
		END((byte) 2),
		/** receive update from subscribed variable */
		UPDATE((byte) 0),
		/**
		 * set given value without sending any notification to clients that has subscribed to the variable
		 */
		SET((byte) 6),
		/** set given value and send notification to clients */
		SET_NOTIFY((byte) 7),
		/** force value (neither querying subscribed clients nor DBD itself can modify the value) */
		FORCE((byte) 10),
		/** release forced value */
		UNFORCE((byte) 11),
		/** subscribe to all variables */
		SUBSCRIBE_ALL((byte) 12);

		private final byte value;

		private Cmd(byte value) {
			this.value = value;
		}

		/**
		 * Returns the command from the given byte representation.
		 *
		 * @param value the scalar value
		 * @return the command code
		 * @throws IllegalArgumentException if <code>value</code> is unknown
		 */
		public static Cmd getFromByte(byte value) {
			switch (value) {
				case 0:
					return UPDATE;
				case 5:
					return QUERY;
				case 4:
					return SUBSCRIBE;
				case 2:
					return END;
				case 6:
					return SET;
				case 7:
					return SET_NOTIFY;
				case 10:
					return FORCE;
				case 11:
					return UNFORCE;
				case 12:
					return SUBSCRIBE_ALL;
			}
			throw new IllegalArgumentException("COMMAND value not known: " + value);
		}

		/**
		 * Byte representation of the command.
		 *
		 * @return byte representation
		 */
		public byte getValue() {
			return this.value;
		}
	}

	/**
	 * Name of the variable.
	 */
	private final String name;

	/**
	 * Value of the variable.
	 */
	private final int value;

	/**
	 * Command code.
	 */
	private final Cmd cmd;

	/**
	 * Timestamp of the datagram creation.
	 */
	private final Date timestamp = new Date();

	/**
	 * Raw data of this datagram.
	 */
	private final byte[] bytes;

	/**
	 * Constructor for this datagram with one of the <code>CMD</code> constants e.g. sent to a server.
	 *
	 * @param value value of the variable
	 * @param cmd command code
	 * @param name name of the variable
	 * @throws IllegalArgumentException if <code>value</code> is negative
	 * @throws NullPointerException if either <code>cmd</code> or <code>name</code> is <code>null</code>
	 * @see Cmd
	 */
	public Datagram(int value, Cmd cmd, String name) {
		// The value is written as 4 little-endian bytes. Negative values are rejected, which is
		// why the clock encodes signs in separate bits.
		if (value < 0)
			throw new IllegalArgumentException("value must be positive: " + value);
		this.value = value;
		this.cmd = Objects.requireNonNull(cmd);
		this.name = Objects.requireNonNull(name);
		// Layout: bytes 0-3 hold the value, byte 4 the command and bytes 5-20 the name. Unused
		// bytes stay zero.
		ByteBuffer bb = ByteBuffer.allocate(DATAGRAM_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(value);
		bb.put(cmd.getValue());
		// A name longer than 16 UTF-8 bytes overflows the buffer and throws a
		// BufferOverflowException.
		bb.put(name.getBytes(StandardCharsets.UTF_8));
		bytes = bb.array();
	}

	/**
	 * Constructor for this datagram with one of the <code>CMD</code> constants e.g. sent to a server.
	 *
	 * @param cmd command code
	 * @param name name of the variable
	 * @see Cmd
	 */
	public Datagram(Cmd cmd, String name) {
		this(0, cmd, name);
	}

	/**
	 * Constructor for this datagram with the <code>CMD</code> constants e.g. received from a server.
	 *
	 * @param data data
	 * @throws IllegalArgumentException if <code>data.length</code> is not equal to {@link #DATAGRAM_LENGTH}
	 * or the command byte is unknown
	 * @see Cmd
	 */
	public Datagram(byte[] data) {
		if (data.length != DATAGRAM_LENGTH)
			throw new IllegalArgumentException("Data length must be " + DATAGRAM_LENGTH + ". Was: " + data.length);
		this.bytes = data;
		// trim() strips the zero padding, along with spaces and other control characters, from
		// both ends.
		this.name = new String(data, 5, 16, StandardCharsets.UTF_8).trim(); // 16 = length of name
		this.value = ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		this.cmd = Cmd.getFromByte(data[4]);
	}

	/**
	 * Returns the value contained in this datagram.
	 *
	 * @return value contained in this datagram
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Name of the variable to which the value value contained in this datagram belongs to.
	 *
	 * @return name of the variable
	 */
	public String getName() {
		return name;
	}

	/**
	 * Command represented by this datagram.
	 *
	 * @return command represented by this datagram
	 */
	public Cmd getCmd() {
		return cmd;
	}

	/**
	 * Timestamp of the datagram creation.
	 *
	 * @return timestamp of the datagram creation
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns a fixed length <code>byte[]</code> containing the datagram content.
	 *
	 * @return fixed length 21 bytes array
	 */
	public byte[] getBytes() {
		return bytes;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getName() + ' ' + getValue() + ']';
	}

}
