/*
 * Runs each function_S8 job over USB and checks both the frame the library sends and what it makes
 * of the reply. Before each call the test queues the reply with s8Reply, or as raw packets with
 * UsbReader.queue; afterwards assertFrame and sent read back what went out, counting negative
 * indexes from the end. A sent frame is 0x02, 0x05, command, data length, data and an XOR check
 * byte, padded to a 64-byte packet. A call made with no reply queued fails as a transfer error.
 * open makes a new function_S8 and handle before every test.
 */
package Lib.FWReader.S8;

import static Lib.UsbFrames.assertFrame;
import static Lib.UsbFrames.chars;
import static Lib.UsbFrames.s8Reply;
import static Lib.UsbFrames.sent;
import static Lib.UsbFrames.seq;
import static Lib.UsbFrames.v;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import FWPubLib.pl_javacall;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import usbreader.UsbReader;

/** Each S8 job through USB, with the reader stand-in of stubs/ answering. */
@RunWith(RobolectricTestRunner.class)
public class S8UsbTest {

	function_S8 s8;
	int hdev;

	@Before
	public void open() {
		UsbReader.attach(RuntimeEnvironment.getApplication());
		s8 = new function_S8(RuntimeEnvironment.getApplication());
		// Vendor and product ids; only a reader with these ids opens.
		s8.SetTransPara(64, 0x0471, 0xA112);
		hdev = s8.fw_init_ex(function_S8.PT_USB, null, 0);
	}

	@Test
	public void opensOnlyTheReaderWithTheGivenIdsAndSendsWholePackets() {
		// The first opened reader gets handle 1.
		assertEquals(1, hdev);
		s8Reply(0);
		assertEquals(0, s8.fw_halt(hdev));
		assertEquals(64, UsbReader.sent().get(0).length);
		// The check byte XORs 0x05, the command 0x45 and the length 0.
		assertArrayEquals(new int[] {0x02, 0x05, 0x45, 0x00, 0x05 ^ 0x45}, sent(0, 0, 5));
		s8.fw_exit(hdev);

		function_S8 other = new function_S8(RuntimeEnvironment.getApplication());
		other.SetTransPara(64, 0x1234, 0x5678);
		// No reader has these ids, so opening fails with -1.
		assertEquals(-1, other.fw_init_ex(function_S8.PT_USB, null, 0));
	}

	@Test
	public void versionAndBeep() {
		s8Reply(0, v("V1.0"));
		char[] version = new char[8];
		assertEquals(0, s8.fw_getver(hdev, version));
		assertEquals("V1.0", new String(version, 0, 4));
		assertFrame(-1, 0x80, 0);
		s8Reply(0);
		// A reply of status 0 with no version data gives -6.
		assertEquals(-6, s8.fw_getver(hdev, version));
		// No answer from the reader (the IN transfer fails) is a transfer error.
		assertEquals(protocol_S8.ERR_TRANS, s8.fw_getver(hdev, version));

		s8Reply(0);
		assertEquals(0, s8.fw_beep(hdev, 0x0132));
		// 0x0132 goes low byte first.
		assertFrame(-1, 'W', 2, 0x32, 0x01);
	}

	@Test
	public void findsACardAndStopsAtTheFirstFailingStep() {
		s8Reply(0, 0x04, 0x00);
		s8Reply(0, 0x11, 0x22, 0xA3, 0x44);
		s8Reply(0, 0x08);
		char[] snr = new char[8];
		// One call sends request 'A', anticollision 'B' and select 'C', and prints the serial as
		// uppercase hex in reply order.
		assertEquals(0, s8.fw_card_str(hdev, (short) 1, snr));
		assertEquals("1122A344", new String(snr));
		assertFrame(0, 'A', 1, 1);
		assertFrame(1, 'B', 5, 0, 0, 0xB4, 0, 0);
		assertFrame(2, 'C', 4, 0x11, 0x22, 0xA3, 0x44);

		int[] tag = new int[2];
		s8Reply(0, 0x04, 0x00);
		assertEquals(0, s8.fw_request(hdev, (short) 0, tag));
		assertEquals(4, tag[0]);
		int[] serial = new int[1];
		s8Reply(0, 0x11, 0x22, 0x33, 0x44);
		assertEquals(0, s8.fw_anticoll(hdev, (short) 0, serial));
		// The four serial bytes read little-endian.
		assertEquals(0x44332211, serial[0]);
		short[] size = new short[1];
		s8Reply(0, 0x08);
		assertEquals(0, s8.fw_select(hdev, serial[0], size));
		assertEquals(8, size[0]);

		int before = UsbReader.sent().size();
		s8Reply(1);
		assertEquals(1, s8.fw_card(hdev, (short) 1, serial));
		// The failing request ends the job after one frame.
		assertEquals(before + 1, UsbReader.sent().size());
	}

	@Test
	public void loadsASectorKeyAndAuthenticates() {
		char[] key = chars(0xA0, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5);
		s8Reply(0);
		assertEquals(0, s8.fw_load_key(hdev, (short) 0, (short) 1, key));
		int[] words = {0xA0A1, 0xA2A3};
		pl_javacall.fwcom_tea(new int[4], ' ', words);
		// Bytes 4..7 of the data are the first four key bytes as two 16-bit words run through
		// pl_javacall.fwcom_tea; the last two key bytes go plain.
		assertFrame(-1, ',', 18, 0, 1, 0x14, 0x8A, 0xC5, 0xE2, 0x28, 0x28, 0x78, 0xEF,
				(words[0] >> 8) & 0xFF, words[0] & 0xFF, (words[1] >> 8) & 0xFF, words[1] & 0xFF,
				0xA4, 0xA5, 0x8E, 0xC9);

		char[] serialKey = new char[16], usbKey = new char[16];
		s8.fw_reset_loadkey_para((short) 16, key, serialKey, usbKey);
		assertArrayEquals(chars(0, 0, 0, 0, 0, 0, 0x8C, 0xF0, 0xA0, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0x0C, 0x00), serialKey);

		s8Reply(0);
		assertEquals(0, s8.fw_authentication(hdev, (short) 0, (short) 0x12));
		assertFrame(-1, 0x44, 2, 0, 0x12);
		s8Reply(4);
		// The reader's status 4 comes back as the result.
		assertEquals(4, s8.fw_authentication(hdev, (short) 0, (short) 1));
	}

	@Test
	public void readsAndWritesBlocksPlainAndHex() {
		s8Reply(0, seq(0xA0, 16));
		char[] hex = new char[32];
		assertEquals(0, s8.fw_read_hex(hdev, (short) 4, hex));
		assertEquals("A0A1A2A3A4A5A6A7A8A9AAABACADAEAF", new String(hex));
		assertFrame(-1, 0x46, 1, 4);

		s8Reply(0);
		assertEquals(0, s8.fw_write_hex(hdev, (short) 5, "000102030405060708090a0b0c0d0e0f".toCharArray()));
		// Block number, then 16 bytes from the hex string; lowercase digits are accepted.
		assertFrame(-1, 0x47, 17, 5, seq(0, 16));
		int before = UsbReader.sent().size();
		// Text that is not hex gives 0x7D and sends nothing.
		assertEquals(0x7D, s8.fw_write_hex(hdev, (short) 5, "zz0102030405060708090a0b0c0d0e0f".toCharArray()));
		assertEquals(before, UsbReader.sent().size());
		// A 20-character array of zeros gives 141, also before anything is sent.
		assertEquals(141, s8.fw_write_hex(hdev, (short) 5, new char[20]));
		assertEquals(before, UsbReader.sent().size());

		// A non-zero status comes back as the result, with no data copied.
		char[] block = new char[16];
		s8Reply(0x01, seq(0x10, 16));
		assertEquals(1, s8.fw_read(hdev, (short) 4, block));
		assertArrayEquals(new char[16], block);
		s8Reply(0);
		assertEquals(0, s8.fw_write(hdev, (short) 6, chars(seq(0x30, 16))));
		assertFrame(-1, 0x47, 17, 6, seq(0x30, 16));
	}

	@Test
	public void changesSectorKeys() {
		s8Reply(0);
		assertEquals(0, s8.fw_changeKey_hex(hdev, (short) 2, "A0A1A2A3A4A5".toCharArray(),
				"FF078069".toCharArray(), "B0B1B2B3B4B5".toCharArray()));
		// Sector 2 writes block 11, its trailer: key A, the four access bytes, key B.
		assertFrame(-1, 0x47, 17, 11, seq(0xA0, 6), 0xFF, 0x07, 0x80, 0x69, seq(0xB0, 6));
		assertEquals(141, s8.fw_changeKey(hdev, (short) 2, new char[5], new char[4], new char[6]));
		int before = UsbReader.sent().size();
		assertEquals(0x7D, s8.fw_changeKey_hex(hdev, (short) 2, "A0A1A2A3A4A5".toCharArray(),
				"FF07806G".toCharArray(), "B0B1B2B3B4B5".toCharArray()));
		// A bad hex digit in the access bytes stops the job before sending.
		assertEquals(before, UsbReader.sent().size());
	}

	@Test
	public void valueBlocks() {
		s8Reply(0);
		assertEquals(0, s8.fw_initval(hdev, (short) 5, 0x01020304));
		// Value block: value little-endian, its inverse, the value again, then address 5 and its
		// inverse twice.
		assertFrame(-1, 0x47, 17, 5, 4, 3, 2, 1, 0xFB, 0xFC, 0xFD, 0xFE, 4, 3, 2, 1, 5, 0xFA, 5, 0xFA);
		s8Reply(0);
		assertEquals(0, s8.fw_increment(hdev, (short) 5, 0x0A0B));
		// 0x0A0B goes as four little-endian bytes.
		assertFrame(-1, 0x48, 5, 5, 0x0B, 0x0A, 0, 0);
		s8Reply(0);
		assertEquals(0, s8.fw_decrement(hdev, (short) 5, 2));
		assertFrame(-1, 0x49, 5, 5, 2, 0, 0, 0);
		s8Reply(0);
		assertEquals(0, s8.fw_transfer(hdev, (short) 6));
		assertFrame(-1, 0x4B, 1, 6);
		s8Reply(0);
		assertEquals(0, s8.fw_restore(hdev, (short) 5));
		assertFrame(-1, 0x4A, 1, 5);
		int[] value = new int[1];
		s8Reply(0, 4, 3, 2, 1, 0xFB, 0xFC, 0xFD, 0xFE, 4, 3, 2, 1, 5, 0xFA, 5, 0xFA);
		assertEquals(0, s8.fw_readval(hdev, (short) 5, value));
		// readval decodes the value from the first four bytes of the value block.
		assertEquals(0x01020304, value[0]);
	}

	@Test
	public void haltsTheCardAndResetsTheField() {
		s8Reply(0);
		assertEquals(0, s8.fw_halt(hdev));
		assertFrame(-1, 0x45, 0);
		s8Reply(0);
		assertEquals(0, s8.fw_reset(hdev, 500));
		// 500 is 0x01F4 and goes high byte first.
		assertFrame(-1, 0x4E, 2, 0x01, 0xF4);
	}

	@Test
	public void ultralightPagesAndCascadeLevelTwo() {
		s8Reply(0, seq(0x40, 16));
		char[] page = new char[4];
		// The reader returns 16 bytes; only the first four form the page.
		assertEquals(0, s8.fw_read_ultralt(hdev, (short) 4, page));
		assertArrayEquals(chars(0x40, 0x41, 0x42, 0x43), page);
		s8Reply(0);
		assertEquals(0, s8.fw_write_ultralt(hdev, (short) 5, chars(1, 2, 3, 4)));
		// A page is written as a 16-byte block with 12 zeros behind it.
		assertFrame(-1, 0x47, 17, 5, 1, 2, 3, 4, new int[12]);

		long[] snr = new long[1];
		s8Reply(0, 0xC3, 0xD4, 0xE5, 0xF6);
		assertEquals(0, s8.fw_anticoll2(hdev, (byte) 0, snr));
		assertFrame(-1, 0xB2, 5, 0, 0x50, 0, 0, 0);
		// The serial reads little-endian into a long, so 0xF6 at the top stays positive.
		assertEquals(0xF6E5D4C3L, snr[0]);
		s8Reply(0);
		assertEquals(0, s8.fw_select2(hdev, snr[0]));
		assertFrame(-1, 0xB3, 4, 0xC3, 0xD4, 0xE5, 0xF6);
		s8Reply(0);
		// Status 0 without serial bytes gives -6.
		assertEquals(-6, s8.fw_anticoll2(hdev, (byte) 0, snr));
	}

	@Test
	public void desfireResetAndApduWithBlockChaining() {
		byte[] rlen = new byte[1];
		byte[] rdata = new byte[256];
		s8Reply(0, 0x06, 0x75, 0x77, 0x81, 0x02, 0x80);
		assertEquals(0, s8.fw_reset_desfire(hdev, rlen, rdata));
		assertFrame(-1, 0xA5, 1, 0x60);
		// rlen counts the whole reply including its first byte 0x06, which lands in rdata[0].
		assertEquals(6, rlen[0]);
		assertEquals(0x75, rdata[1]);

		// One frame: tt, length, 0, PCB, command; the 3-byte block header of the reply is
		// stripped, and the block number toggles.
		s8Reply(0, 0x07, 0x03, 0x02, 0x91, 0x00);
		assertEquals(0, s8.fw_apdu_desfire(hdev, (byte) 1, new byte[] {0x60}, rlen, rdata));
		assertFrame(-1, 0xA6, 5, 0x07, 3, 0, 0x02, 0x60);
		// Header 07 03 02 is stripped, leaving 91 00.
		assertEquals(2, rlen[0]);
		assertEquals((byte) 0x91, rdata[0]);

		// The card asks for a repeat (F2 01): the library answers with PCB F2 and data 01, and
		// the reply to that is handed back; the block number then starts again at 02.
		s8Reply(0, 0x07, 0x03, 0xF2, 0x01);
		s8Reply(0, 0x07, 0x03, 0x03, 0x91, 0xAF);
		assertEquals(0, s8.fw_apdu_desfire(hdev, (byte) 1, new byte[] {0x61}, rlen, rdata));
		// The block before the repeat uses PCB 0x03 because the previous exchange used 0x02.
		assertFrame(-2, 0xA6, 5, 0x07, 3, 0, 0x03, 0x61);
		assertFrame(-1, 0xA6, 5, 0x07, 3, 0, 0xF2, 0x01);
		assertEquals((byte) 0xAF, rdata[1]);

		// 59 bytes go out as 58 with the chaining bit, then 1; the 62-byte payload of the first
		// frame needs two USB packets, the first marked 0x82, the last starting with STX.
		byte[] longCommand = new byte[59];
		longCommand[0] = 0x3D;
		s8Reply(0, 0x07, 0x03, 0xA2);
		s8Reply(0, 0x07, 0x03, 0x03, 0x91, 0x00);
		int before = UsbReader.sent().size();
		assertEquals(0, s8.fw_apdu_desfire(hdev, (byte) 59, longCommand, rlen, rdata));
		// Three packets: two for the 62-byte first frame, one for the last block.
		assertEquals(before + 3, UsbReader.sent().size());
		assertEquals(0x82, sent(before)[0]);
		// 62 = tt, block length, 0, PCB and 58 data; 60 = 58 + 2; PCB 0x12 is 0x02 with the
		// chaining bit.
		assertFrame(before, 0xA6, 62, 0x07, 60, 0, 0x12, 0x3D);
		assertEquals(0x02, sent(before + 1)[0]);
		// The second block carries the last command byte with the toggled PCB 0x03.
		assertFrame(-1, 0xA6, 5, 0x07, 3, 0, 0x03, 0x00);

		// A failing reader status comes back as the result.
		s8Reply(0x0A);
		assertEquals(0x0A, s8.fw_apdu_desfire(hdev, (byte) 1, new byte[] {0x60}, rlen, rdata));
	}

	@Test
	public void iso14443CpuCardResetAndChainedCommand() {
		char[] rlen = new char[1];
		char[] rbuf = new char[64];
		s8Reply(0, 0x05, 0x78, 0x80, 0x70, 0x02);
		assertEquals(0, s8.fw_pro_reset(hdev, rlen, rbuf));
		assertFrame(-1, 0xA5, 1, 'P');
		assertEquals(5, rlen[0]);

		// The card chains its answer (PCB 12): the library asks for the rest with PCB A3.
		s8Reply(0, 0x00, 0x05, 0x12, 'a', 'b');
		s8Reply(0, 0x00, 0x05, 0x03, 'c', 'd');
		assertEquals(0, s8.fw_pro_commandlink(hdev, (short) 2, chars(0x00, 0x84), rlen, rbuf, (short) 7, (short) 0x3C));
		// tt 7, block length 4 (two data bytes + 2), 0, PCB 02, then the data.
		assertFrame(-2, 0xA6, 6, 7, 4, 0, 0x02, 0x00, 0x84);
		// The request for the rest holds only the PCB, so its block length is 2.
		assertFrame(-1, 0xA6, 4, 7, 2, 0, 0xA3);
		assertEquals("abcd", new String(rbuf, 0, rlen[0]));

		// The card asks for more time (F2 01): the library answers F2 01, then takes the answer.
		s8Reply(0, 0x00, 0x04, 0xF2, 0x01);
		s8Reply(0, 0x00, 0x05, 0x02, 'e', 'f');
		assertEquals(0, s8.fw_pro_commandlink(hdev, (short) 2, chars(0x00, 0x84), rlen, rbuf, (short) 7, (short) 0x3C));
		assertFrame(-2, 0xA6, 6, 7, 4, 0, 0x02, 0x00, 0x84);
		assertFrame(-1, 0xA6, 5, 7, 3, 0, 0xF2, 0x01);
		assertEquals("ef", new String(rbuf, 0, rlen[0]));
	}

	@Test
	public void lcdClearsAndShowsTextOnOneOrTwoLines() {
		s8Reply(0);
		s8Reply(0);
		assertEquals(0, s8.fw_lcd_dispclear(hdev));
		assertFrame(-2, 0x55, 3, 1, 0, 18);
		assertFrame(-1, 0x55, 3, 2, 0, 18);
		s8Reply(0);
		assertEquals(0, s8.fw_lcd_dispstr(hdev, "HELLO\0".toCharArray()));
		// Text stops at the NUL, so five characters go out.
		assertFrame(-1, 0x53, 8, 1, 0, 5, "HELLO");
		s8Reply(0);
		s8Reply(0);
		assertEquals(0, s8.fw_lcd_dispstr(hdev, "ABCDEFGHIJKLMNOPQRST\0".toCharArray()));
		assertFrame(-2, 0x53, 21, 1, 0, 18, "ABCDEFGHIJKLMNOPQR");
		assertFrame(-1, 0x53, 5, 2, 0, 2, "ST");
	}

	@Test
	public void pinPadMapsKeyCodes() {
		s8Reply(0);
		assertEquals(0, s8.fw_PassIn(hdev, (short) 30));
		assertFrame(-1, 0xC2, 1, 30);
		char[] n = new char[1];
		char[] pass = new char[8];
		s8Reply(0, 'O', 'N', 'X', 'L');
		assertEquals(0, s8.fw_PassGet(hdev, n, pass));
		assertFrame(-1, 0xC3, 0);
		// Four key codes yield three characters in this mapping.
		assertEquals("12\r", new String(pass, 0, n[0]));
		s8Reply(0, 'T');
		assertEquals(0, s8.fw_CheckKeyValue(hdev, n, pass));
		assertFrame(-1, 0xC5, 0);
		assertEquals('0', pass[0]);
		s8Reply(0);
		assertEquals(0, s8.fw_PassCancel(hdev));
		assertFrame(-1, 0xC4, 0);
	}

	@Test
	public void sle4442ReadsAndWritesInChunksAndChecksItsKey() {
		s8Reply(0, seq(1, 10));
		char[] data = new char[64];
		assertEquals(0, s8.fw_read_4442(hdev, (char) 0x20, data, 10));
		// Subcommand 'q', start address and byte count.
		assertFrame(-1, 0x70, 3, 'q', 0x20, 10);
		assertEquals(10, data[9]);

		s8Reply(0);
		s8Reply(0);
		assertEquals(0, s8.fw_write_4442(hdev, (char) 0x20, chars(seq(0x40, 30)), 30));
		assertFrame(-2, 0x70, 30, 0x72, 0x20, 27, seq(0x40, 27));
		// 30 bytes go as 27 then 3, the address moving on by 27.
		assertFrame(-1, 0x70, 6, 0x72, 0x20 + 27, 3, seq(0x40 + 27, 3));
		s8Reply(3);
		int before = UsbReader.sent().size();
		assertEquals(3, s8.fw_write_4442(hdev, (char) 0, new char[60], 60));
		// A failing status stops the write after its first chunk.
		assertEquals(before + 1, UsbReader.sent().size());

		s8Reply(0);
		assertEquals(0, s8.fw_authentikey_4442(hdev, (char) 0, 3, chars(0xFF, 0xFF, 0xFF)));
		assertFrame(-1, 0x70, 6, 0x75, 0, 3, 0xFF, 0xFF, 0xFF);
		s8Reply(0);
		assertEquals(0, s8.fw_changkey_4442(hdev, (char) 0, 3, chars(1, 2, 3)));
		assertFrame(-1, 0x70, 6, 0x76, 0, 3, 1, 2, 3);
		char[] count = new char[1];
		s8Reply(0, 3);
		assertEquals(0, s8.fw_cntReadError_4442(hdev, count));
		assertFrame(-1, 0x70, 3, 0x77, 0, 0);
		assertEquals(3, count[0]);
	}

	@Test
	public void sle4428ReadsInChunksWritesAndChecksItsKey() {
		s8Reply(0, seq(1, 27));
		s8Reply(0, seq(28, 3));
		char[] data = new char[30];
		assertEquals(0, s8.fw_read_4428(hdev, (char) 0x10, data, 30));
		assertFrame(-2, 0x70, 3, 0x71, 0x10, 27);
		// Reads are chunked at 27 bytes too; the second starts at 0x10 + 27.
		assertFrame(-1, 0x70, 3, 0x71, 0x10 + 27, 3);
		assertEquals(30, data[29]);

		s8Reply(0);
		assertEquals(0, s8.fw_write_4428(hdev, (char) 0x10, chars(7, 8), 2));
		assertFrame(-1, 0x70, 5, 0x72, 0x10, 2, 7, 8);
		s8Reply(0);
		assertEquals(0, s8.fw_authentikey_4428(hdev, chars(0xAA, 0xBB, 0xCC)));
		assertFrame(-1, 0x70, 6, 0x75, 0, 3, 0xAA, 0xBB, 0xCC);
		s8Reply(0);
		assertEquals(0, s8.fw_changkey_4428(hdev, chars(1, 2, 3)));
		assertFrame(-1, 0x70, 6, 0x76, 0, 3, 1, 2, 3);
		char[] count = new char[1];
		s8Reply(0, 8);
		assertEquals(0, s8.fw_cntReadError_4428(hdev, count));
		assertEquals(8, count[0]);
	}

	@Test
	public void contactCpuCardFramesByTheAtrsProtocol() {
		s8Reply(0);
		assertEquals(0, s8.fw_setcpu(hdev, (byte) 0x0C));
		assertFrame(-1, 0x83, 1, 0x0C);

		// T0 90: TA1 and TD1; TD1 81: TD2, T=1; TD2 31: TA3, TB3, T=1.
		char[] atr = chars(0x3B, 0x90, 0x11, 0x81, 0x31, 0xFE, 0x45);
		assertEquals(1, s8.Get_ProtocolType_FromATR(atr, atr.length));
		byte[] rlen = new byte[1];
		byte[] rdata = new byte[64];
		s8Reply(0, 0x00, v(new String(atr)));
		assertEquals(0, s8.fw_cpureset(hdev, rlen, rdata));
		assertFrame(-1, 0x7E, 0);
		// The first reply byte 0x00 is not copied: rlen is the 7 ATR bytes and rdata[3] holds TD1.
		assertEquals(7, rlen[0]);
		assertEquals((byte) 0x81, rdata[3]);

		byte[] apdu = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
		// Reply: 0x00, then NAD, PCB, length 2, 90 00 and check byte 0x92 (0x02 ^ 0x90).
		s8Reply(0, 0x00, 0x00, 0x00, 0x02, 0x90, 0x00, 0x92);
		assertEquals(0, s8.fw_cpuapdu(hdev, (byte) 5, apdu, rlen, rdata));
		// The first data byte 9 counts the T=1 block: 3 prologue bytes, 5 APDU bytes and the XOR
		// check byte.
		assertFrame(-1, 0x7D, 10, 9, 0x00, 0x00, 5, 0x00, 0x84, 0x00, 0x00, 0x08, 0x00 ^ 0x00 ^ 5 ^ 0x84 ^ 0x08);
		assertEquals(2, rlen[0]);
		assertEquals((byte) 0x90, rdata[0]);
		s8Reply(0, 0x00, 0x00, 0x40, 0x02, 0x90, 0x00, 0xD2);
		s8.fw_cpuapdu(hdev, (byte) 5, apdu, rlen, rdata);
		// The next T=1 block toggles its sequence bit, PCB 0x40, at packet byte 6.
		assertEquals(0x40, sent(-1)[6]);

		// An ATR without TD1 is T=0: the bare command goes out.
		s8Reply(0, 0x00, 0x3B, 0x00);
		s8.fw_cpureset(hdev, rlen, rdata);
		s8Reply(0, 0x00, 0x90, 0x00);
		assertEquals(0, s8.fw_cpuapdu(hdev, (byte) 5, apdu, rlen, rdata));
		// T=0 sends the APDU behind its length 5, with no block prologue or check.
		assertFrame(-1, 0x7D, 6, 5, 0x00, 0x84, 0x00, 0x00, 0x08);
		assertEquals(2, rlen[0]);

		// 202 bytes (200 + SW) come in four packets and are copied whole.
		int[] answer = v(0x00, seq(0, 200), 0x90, 0x00);
		// The first packet holds 0x05, status, the length 203 and 60 bytes; middle packets hold 63
		// after the marker.
		UsbReader.queue(v(0x82, 0x05, 0, 203, Arrays.copyOfRange(answer, 0, 60)));
		UsbReader.queue(v(0x82, Arrays.copyOfRange(answer, 60, 123)));
		UsbReader.queue(v(0x82, Arrays.copyOfRange(answer, 123, 186)));
		UsbReader.queue(v(0x02, Arrays.copyOfRange(answer, 186, 203), 0));
		byte[] big = new byte[256];
		assertEquals(0, s8.fw_cpuapdu(hdev, (byte) 5, apdu, rlen, big));
		// 202 exceeds the byte range, so rlen is read unsigned.
		assertEquals(202, rlen[0] & 0xFF);
		assertEquals((byte) 199, big[199]);
		assertEquals((byte) 0x90, big[200]);
	}

	@Test
	public void iso15693Commands() {
		char[] uid = chars(seq(0xE0, 8));
		char[] n = new char[1];
		char[] buf = new char[64];
		s8Reply(0);
		assertEquals(0, s8.fw_config_card(hdev, (short) 0x31));
		assertFrame(-1, 0x87, 1, 0x31);
		s8Reply(0, 9, 0x00, seq(0xE0, 8));
		assertEquals(0, s8.fw_inventory(hdev, (short) 0x36, (short) 0, (short) 0, n, buf));
		assertFrame(-1, 0x91, 3, 0x36, 0, 0);
		// The first reply byte 9 counts the 0x00 flags and 8 UID bytes; n is the UID length alone.
		assertEquals(8, n[0]);
		assertArrayEquals(uid, Arrays.copyOf(buf, 8));
		s8Reply(0, 1);
		// Status 0 with a single data byte gives -1.
		assertEquals(-1, s8.fw_inventory(hdev, (short) 0x36, (short) 0, (short) 0, n, buf));

		s8Reply(0, 0x00, 1, 2, 3, 4);
		assertEquals(0, s8.fw_readblock(hdev, (short) 0x22, (short) 3, (short) 1, uid, n, buf));
		assertFrame(-1, 0x95, 11, 0x22, 3, 1, seq(0xE0, 8));
		assertArrayEquals(chars(1, 2, 3, 4), Arrays.copyOf(buf, n[0]));
		s8Reply(0);
		assertEquals(0, s8.fw_writeblock(hdev, (short) 0x22, (short) 3, (short) 1, uid, (short) 4, chars(5, 6, 7, 8)));
		assertFrame(-1, 0x96, 15, 0x22, 3, 1, 5, 6, 7, 8, seq(0xE0, 8));
		// Two 8-byte blocks give -1.
		assertEquals(-1, s8.fw_writeblock(hdev, (short) 0x22, (short) 3, (short) 2, uid, (short) 8, new char[8]));
		assertEquals(-1, s8.fw_lock_block(hdev, (short) 0x22, (short) 28, uid));

		int[] withUid = {0x92, 0x93, 0x94};
		// These three jobs share one frame shape: flags, then the 8-byte UID.
		for (int cmd : withUid) {
			s8Reply(0);
			short st = cmd == 0x92 ? s8.fw_stay_quiet(hdev, (short) 0x22, uid)
					: cmd == 0x93 ? s8.fw_select_uid(hdev, (short) 0x22, uid) : s8.fw_reset_to_ready(hdev, (short) 0x22, uid);
			assertEquals(0, st);
			assertFrame(-1, cmd, 9, 0x22, seq(0xE0, 8));
		}
		// These five put one byte after the flags and before the UID.
		int[] withByte = {0x97, 0x98, 0x99, 0x9A, 0x9B};
		for (int cmd : withByte) {
			s8Reply(0);
			short st = cmd == 0x97 ? s8.fw_lock_block(hdev, (short) 0x22, (short) 5, uid)
					: cmd == 0x98 ? s8.fw_write_afi(hdev, (short) 0x22, (short) 5, uid)
					: cmd == 0x99 ? s8.fw_lock_afi(hdev, (short) 0x22, (short) 5, uid)
					: cmd == 0x9A ? s8.fw_write_dsfid(hdev, (short) 0x22, (short) 5, uid)
					: s8.fw_lock_dsfid(hdev, (short) 0x22, (short) 5, uid);
			assertEquals(0, st);
			assertFrame(-1, cmd, 10, 0x22, 5, seq(0xE0, 8));
		}
		s8Reply(0, 0x0F, 0x01, 0x02);
		assertEquals(0, s8.fw_get_systeminfo(hdev, (short) 0x22, uid, n, buf));
		assertFrame(-1, 0x9C, 9, 0x22, seq(0xE0, 8));
		// n counts the three info bytes.
		assertArrayEquals(chars(0x0F, 0x01, 0x02), Arrays.copyOf(buf, n[0]));
		s8Reply(0, 0x00, 0x01);
		assertEquals(0, s8.fw_get_securityinfo(hdev, (short) 0x22, (short) 0, (short) 2, uid, n, buf));
		assertFrame(-1, 0x9D, 11, 0x22, 0, 2, seq(0xE0, 8));
		assertEquals(2, n[0]);
	}

	@Test
	public void iso14443TypeB() {
		char[] atqb = new char[16];
		s8Reply(0, 0x50, 0x11, 0x22);
		assertEquals(0, s8.fw_request_b(hdev, (short) 0, (short) 0, (short) 0, atqb));
		assertFrame(-1, 0x88, 3, 0, 0, 0);
		assertEquals(0x22, atqb[2]);
		char[] len = new char[1];
		char[] info = new char[16];
		s8Reply(0, 0x01, 0x02);
		assertEquals(0, s8.fw_attrib_ID(hdev, info, len));
		assertFrame(-1, 0x8B, 0);
		// len counts the two bytes that follow the status.
		assertArrayEquals(chars(1, 2), Arrays.copyOf(info, len[0]));
	}

	@Test
	public void aReplyOverSeveralPacketsIsPutTogether() {
		// 150 bytes: 60 in the first packet after the header, 63 in a middle packet, 27 last.
		int[] version = seq(0, 150);
		// 150 bytes: 60 after the header in the first packet, 63 in the middle, 27 in the last.
		UsbReader.queue(v(0x82, 0x05, 0, 150, Arrays.copyOfRange(version, 0, 60)));
		UsbReader.queue(v(0x82, Arrays.copyOfRange(version, 60, 123)));
		UsbReader.queue(v(0x02, Arrays.copyOfRange(version, 123, 150), 0));
		char[] out = new char[200];
		assertEquals(0, s8.fw_getver(hdev, out));
		assertArrayEquals(chars(version), Arrays.copyOf(out, 150));
	}
}
