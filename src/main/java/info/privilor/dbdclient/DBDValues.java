package info.privilor.dbdclient;

/**
 * Constants used to pass data related to specific signals/switches.
 *
 */
public interface DBDValues {

	/** Power switched off */
	public static final int POWER_OFF = 0;
	/** Power switched on */
	public static final int POWER_ON = 1;

	/** State of the track cannot be determined */
	public static final int B_UNKNOWN = 0;
	/** Track is free */
	public static final int B_FREE = 1;
	/** Track is occupied */
	public static final int B_OCCUPIED = 2;

	/** State of the turnout cannot be determined */
	public static final int TURNOUT_UNKNOWN = 0;
	/** Turnout is set to the left */
	public static final int TURNOUT_LEFT = 1;
	/** Turnout is set to the right */
	public static final int TURNOUT_RIGHT = 2;

}
