package info.privilor.dbdclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Utility-Klasse zum Parsen von Signalbegriffen.
 * 
 * Signalbegriffe liegen als ASCII-Text und als Integer vor.
 * Bei der Übersetzung des Integer ist zu beachten, dass die ersten 8 Bits 
 * die Werte von ZS3 (Bits 0-3) und ZS3V (Bits 4-7) enthalten.
 * 
 *
 */
public class SignalbegriffParser {
	
	/**
	 * The index is the bit position. Entries 0 to 7 are empty because those bits hold the ZS3 and
	 * ZS3V values, and an empty name would match every text.
	 */
	private static final String[] bits = {
		"", "", "", "", "", "", "", "",	// keine ASCII-Namen für D1 - D8
		"HP0", "KS1", "KS2",	// D9 - D11
		"SH1",	"HP1", "HP2",	// D12 - D14
		"VR0", "VR1", "VR2",	// D15 - D17
		"ZS1", "ZS7", "ZS8", 	// D18 - D20
		"HPDUNKEL", 			// D21
		"VRDUNKEL", 			// D22
		"KENNLICHT", 			// D23 
		"ZS3", "ZS3V",			// D24 D25
		"KEIN_HALTFALL"			// D26 
	};
	
	/**
	 * Parsen des ASCII-Text-Signalbegriffes in den Integer.
	 * 
	 * Die ersten 8 Bits sind für die Werte von ZS3 und ZS3V reserviert.
	 * 
	 * @param text ASCII-Text des Signalbegriffes.
	 * @return Integer des Signalbegriffes.
	 */
	public static int parseSignalbegriff(String text) {
		
		// Merker für den Signalbegriff
		int val = 0;
		
		// ZS3
		int zs3, zs3v, idx;
		
		// Ermitteln des ZS3-Wertes
		if ((idx = text.indexOf("ZS3=")) != -1) {
			// The value follows the "=" up to the next space or the end of the text.
			int startIndex = idx + 4;
			int endIndex = text.indexOf(' ', startIndex);
			if (endIndex == -1) {
				endIndex = text.length();
			}
			if (endIndex > startIndex) {
				try {
					String zs3val = text.substring(startIndex, endIndex);
					// Values are 1-based in the text and stored minus 1, so 1 to 16 fit into 4
					// bits. Example: "ZS3=5" gives 4 in bits 0 to 3.
					zs3 = Integer.parseInt(zs3val) - 1;
					val |= zs3 & 0x0F;			
				} catch (Exception e) {
					// NumberFormatException oder IndexOutOfBoundsException
					e.printStackTrace();
				}
			}
		}
		
		// Ermitteln des ZS3V-Wertes
		if ((idx = text.indexOf("ZS3V=")) != -1) {
			int startIndex = idx + 5;
			int endIndex = text.indexOf(' ', startIndex);
			if (endIndex == -1) {
				endIndex = text.length();
			}
			if (endIndex > startIndex) {
				try {
					String zs3vval = text.substring(startIndex, endIndex);
					zs3v = Integer.parseInt(zs3vval) - 1;
					// Example: "ZS3V=3" gives 2 in bits 4 to 7, that is 0x20.
					val |= (zs3v << 4) & 0xF0;			
				} catch (Exception e) {
					// NumberFormatException oder IndexOutOfBoundsException
					e.printStackTrace();
				}
			}
		}
		
		// Verarbeiten der möglichen Signalkontakte
		for (int i = 8; i < bits.length; i++) {
			if (Pattern.compile("\\b" + bits[i] + "\\b").matcher(text).find()) {
				val |= (1 << i);
			}
			else {
				// Sicherstellen, dass Bit auch wirklich 0 ist 
				val &= ~(1 << i);				
			}
		}
				
		return val;
	}

	/**
	 * Parsen des Integer in einen ASCII-Text-Signalbegriff.
	 * 	  
	 * @param val Integer des Signalbegriffes.
	 * @return ASCII-Text des Signalbegriffes.
	 */
	public static String parseSignalbegriff(int val) {
		StringBuilder sb = new StringBuilder();
		
		// The 4-bit values are turned back to 1-based, so a nibble of 0 prints as 1.
		int zs3 = 1+(val & 0x0F);
		int zs3v = 1+((val >>> 4) & 0x0F);
		
		// ZS3
		if((val & DBDSignalConstants.ZS3) != 0) {
			sb.append("ZS3=" + zs3);
			sb.append(" ");
		}
				
		// ZS3v
		if ((val & DBDSignalConstants.ZS3v) != 0) {
			sb.append("ZS3V=" + zs3v);
			sb.append(" ");
		}
		
		// Verarbeiten der möglichen Signalkontakte
		for (int i = 8; i < bits.length; i++) {
			if ((val & (1 << i)) != 0) {
				sb.append(bits[i]);
				sb.append(" ");
			}
		}		
		
		// Drops the trailing space.
		if (sb.length() != 0) {
			sb.setLength(sb.length() - 1);
		}
		
		return sb.toString();
	}
	
	public static void main(String[] args) throws IOException {
		System.out.println("Signalbegriff-Übersetzer");
		System.out.print("> ");
		
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = br.readLine()) != null;) {
			line = line.trim();
			if ("exit".equals(line)) {
				break;
			}
			
			// Only digits are read as the integer form, so negative numbers are parsed as text.
			if (line.matches("\\d+")) {
				System.out.println(parseSignalbegriff(Integer.parseInt(line)));
			} else {
				System.out.println(parseSignalbegriff(line.toUpperCase(Locale.ENGLISH)));
			}			
			
			System.out.print("> ");		
		}
		
		System.out.println("Bye!");
	}
}
