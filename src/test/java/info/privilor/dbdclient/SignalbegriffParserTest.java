/*
 * Checks SignalbegriffParser's two directions, from text to a bit set and from an int back to
 * text, and its interactive main. main reads lines from System.in, prints the translation of each
 * line after a "> " prompt, and ends on exit.
 */
package info.privilor.dbdclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SignalbegriffParserTest {

	@Test
	void textToIntegerAndBack() {
		int value = SignalbegriffParser.parseSignalbegriff("HP1 VR2 ZS3=5 ZS3V=3");
		assertEquals(DBDSignalConstants.HP1 | DBDSignalConstants.VR2 | DBDSignalConstants.ZS3
				| DBDSignalConstants.ZS3v | 4 | 2 << 4, value);
		// The text gives the numbers first and then the flags, and the ZS3 and ZS3V flags appear
		// although the input never named them; they come from the numbers.
		assertEquals("ZS3=5 ZS3V=3 HP1 VR2 ZS3 ZS3V", SignalbegriffParser.parseSignalbegriff(value));
		int zs3vOnly = SignalbegriffParser.parseSignalbegriff("ZS3V=3");
		// A number for ZS3V alone also sets the ZS3V flag.
		assertEquals("ZS3V=3 ZS3V", SignalbegriffParser.parseSignalbegriff(zs3vOnly));
	}

	@Test
	void mainAnswersTypedLines() throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// A number is translated to names and names to a number, lower case is accepted, and
			// exit ends the loop.
			System.setIn(new ByteArrayInputStream("4096\nhp0 ks1\nexit\n".getBytes(StandardCharsets.UTF_8)));
			System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
			SignalbegriffParser.main(new String[0]);
		} finally {
			// Restores the real standard streams even when main throws, so later tests in the same
			// JVM still use them.
			System.setIn(in);
			System.setOut(out);
		}
		// The header is printed once, each answer after a prompt, and exit answers "Bye!"; %n
		// matches the platform line separator that println uses.
		assertEquals(String.format("Signalbegriff-Übersetzer%n> HP1%n> 768%n> Bye!%n"),
				printed.toString(StandardCharsets.UTF_8));
	}

}
