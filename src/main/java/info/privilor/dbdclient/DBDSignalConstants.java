package info.privilor.dbdclient;

/**
 * Constants used for some of the DBD variables.
 *
 */
public interface DBDSignalConstants {

	/** Signal Hp0 */
	public static final int HP0 = 1 << 8;
	/** Signal Hp1 */
	public static final int HP1 = 1 << 12;
	/** Signal Hp2 */
	public static final int HP2 = 1 << 13;
	/** Signal Vr0 */
	public static final int VR0 = 1 << 14;
	/** Signal Vr1 */
	public static final int VR1 = 1 << 15;
	/** Signal Vr2 */
	public static final int VR2 = 1 << 16;

	/** Signal Ks1 */
	public static final int KS1 = 1 << 9;
	/** Signal Ks2 */
	public static final int KS2 = 1 << 10;
	/** Signal Sh1 */
	public static final int SH1 = 1 << 11;
	/** Signal Zs1 */
	public static final int ZS1 = 1 << 17;
	/** Signal Zs3 */
	public static final int ZS3 = 1 << 23;
	/** Signal Zs3v */
	public static final int ZS3v = 1 << 24;
	/** Signal Zs7 */
	public static final int ZS7 = 1 << 18;
	/** Signal Zs8 */
	public static final int ZS8 = 1 << 19;

	/** Signal is off/dark */
	public static final int HP_DUNKEL = 1 << 20;
	/** Signal is off/dark */
	public static final int VR_DUNKEL = 1 << 21;

	/** Hp0 with route indicator signal Lf7 or Zs6 */
	public static final int KENNLICHT = 1 << 22;
	/** Halteverlangen wird ignoriert (bei Halteverlangen über Befehlsgruppe) */
	public static final int KEIN_HALTFALL = 1 << 25;
	/** Closing signal */
	public static final int CV = 1 << 26;

	/** Signal related to main track */
	public static final int S = 1 << 27;
	/** Signal related to minor track */
	public static final int M = 1 << 28;
	/** Alternate minor track signal */
	public static final int A = 1 << 29;

}
