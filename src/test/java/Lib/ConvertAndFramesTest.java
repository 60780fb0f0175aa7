/*
 * Runs both readers' hex converters in each direction, then checks byte by byte the command frames
 * each protocol class builds for USB and for a serial line. Robolectric supplies the Application
 * that the readers are built with.
 */
package Lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import Lib.FWReader.S3.function_S3;
import Lib.FWReader.S3.protocol_S3;
import Lib.FWReader.S8.function_S8;
import Lib.FWReader.S8.protocol_S8;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConvertAndFramesTest {

	@Test
	public void hexConversionBothWaysOnBothReaders() {
		char[] raw = {0x12, 0xAB, 0x00, 0xFF};
		function_S3 s3 = new function_S3(RuntimeEnvironment.getApplication());
		char[] text = new char[8];
		assertEquals(0, s3.hex2asc(text, raw, 4));
		assertEquals("12AB00FF", new String(text));
		char[] back = new char[4];
		assertEquals(0, s3.asc2hex(back, "12ab00FF".toCharArray(), 4));
		assertArrayEquals(raw, back);
		// 'G' is not a hex digit, so the conversion reports an error.
		assertNotEquals(0, s3.asc2hex(back, "12G400FF".toCharArray(), 4));

		function_S8 s8 = new function_S8(RuntimeEnvironment.getApplication());
		// hex_a and a_hex take the source first; hex_a's length counts hex chars.
		text = new char[8];
		assertEquals(0, s8.hex_a(raw, text, 8));
		assertEquals("12AB00FF", new String(text));
		back = new char[4];
		assertEquals(0, s8.a_hex("12ab00ff".toCharArray(), back, 4));
		assertArrayEquals(raw, back);
		// The 'x' in "0x" is not a hex digit, so the conversion fails.
		assertNotEquals(0, s8.a_hex("12ab0x00".toCharArray(), back, 4));
	}

	@Test
	public void frameBuildersLayOutTheirCommentsExamples() {
		char[] data = {0x01, 0x02, 0x03};
		char[] buf = new char[16];
		int[] len = new int[1];
		protocol_S8 p8 = new protocol_S8(RuntimeEnvironment.getApplication());
		p8.s8_usb_genSendBuf((char) 0x46, data, 2, buf, len);
		assertEquals(7, len[0]);
		// Only 2 of the 3 data bytes go in. The frame is 0x02, 0x05, command, length, data and an
		// XOR over everything after the 0x02, so its size is 5 + 2 = 7.
		assertArrayEquals(new char[] {0x02, 0x05, 0x46, 0x02, 0x01, 0x02, 0x05 ^ 0x46 ^ 0x02 ^ 0x01 ^ 0x02}, Arrays.copyOf(buf, 7));
		p8.s8_uart_genSendBuf((char) 0x46, data, 2, buf, len);
		assertEquals(8, len[0]);
		// The serial frame drops the leading 0x02 and ends with 0x10 0x03, which makes it one byte
		// longer, at 8.
		assertArrayEquals(new char[] {0x05, 0x46, 0x02, 0x01, 0x02, 0x05 ^ 0x46 ^ 0x02 ^ 0x01 ^ 0x02, 0x10, 0x03}, Arrays.copyOf(buf, 8));

		protocol_S3 p3 = new protocol_S3(RuntimeEnvironment.getApplication());
		p3.s3ht_usb_genSendBuf((char) 0x30, data, 3, buf, len);
		assertEquals(9, len[0]);
		// The S3 USB frame starts 0x02 0x02, and its XOR covers only the command, the length and
		// the data; 9 = 6 + 3.
		assertArrayEquals(new char[] {0x02, 0x02, 0x30, 0x00, 0x03, 0x01, 0x02, 0x03, 0x30 ^ 0x03 ^ 0x01 ^ 0x02 ^ 0x03}, Arrays.copyOf(buf, 9));
		p3.s3ht_uart_genSendBuf((char) 0x30, data, 2, buf, len);
		assertEquals(8, len[0]);
		assertArrayEquals(new char[] {0x05, 0x30, 0x02, 0x01, 0x02, 0x05 ^ 0x30 ^ 0x02 ^ 0x01 ^ 0x02, 0x10, 0x03}, Arrays.copyOf(buf, 8));
	}
}
