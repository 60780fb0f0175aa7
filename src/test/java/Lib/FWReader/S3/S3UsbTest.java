/*
 * Opens an S3 reader on USB before each test, queues the reader's answer ahead of each function_S3
 * call, then checks both the result code and the bytes of the frame that call sent. The expected
 * frames read as command byte, 0, a length that counts the four parameter bytes plus the data, the
 * four parameter bytes, then the data. Some tests count the frames sent before and after a call,
 * to show which calls send nothing at all.
 */
package Lib.FWReader.S3;

import static Lib.UsbFrames.assertFrame;
import static Lib.UsbFrames.chars;
import static Lib.UsbFrames.s3Reply;
import static Lib.UsbFrames.sent;
import static Lib.UsbFrames.seq;
import static Lib.UsbFrames.v;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import usbreader.UsbReader;

/** Each S3 job through USB, with the reader stand-in of stubs/ answering. */
@RunWith(RobolectricTestRunner.class)
public class S3UsbTest {

	function_S3 s3;
	int hdev;

	@Before
	public void open() {
		UsbReader.attach(RuntimeEnvironment.getApplication());
		s3 = new function_S3(RuntimeEnvironment.getApplication());
		s3.SetTransPara(32, 0x0471, 0xA112);
		hdev = s3.IC_InitPort_Ex(function_S3.PT_USB, null, 0);
	}

	@Test
	public void opensSendsWholePacketsAndCloses() {
		assertEquals(1, hdev);
		s3Reply(0);
		assertEquals(0, s3.IC_PwrRst(hdev));
		// The 10-byte frame goes out as a whole 32-byte packet, the size given to SetTransPara.
		assertEquals(32, UsbReader.sent().get(0).length);
		// The zero parameter bytes leave the XOR unchanged, so 0xBC ^ 4 is the full check byte.
		assertArrayEquals(new int[] {0x02, 0x02, 0xBC, 0, 4, 0, 0, 0, 0, 0xBC ^ 4}, sent(0, 0, 10));
		s3.IC_ExitComm(hdev);

		function_S3 other = new function_S3(RuntimeEnvironment.getApplication());
		other.SetTransPara(32, 0x1234, 0x5678);
		// No reader with ids 0x1234 and 0x5678 is present, so opening it gives -1.
		assertEquals(-1, other.IC_InitPort_Ex(function_S3.PT_USB, null, 0));
	}

	@Test
	public void versionBeepAndStatus() {
		s3Reply(0, v("S3 V2"));
		char[] version = new char[16];
		assertEquals(0, s3.IC_ReadVer(hdev, version));
		assertFrame(-1, 0xB0, 0, 4, 0, 0, 0, 0);
		assertEquals("S3 V2", new String(version, 0, 5));
		s3Reply(0);
		assertEquals(0, s3.IC_DevBeep(hdev, 0x0102));
		// The beep time goes high byte first into the last two parameter bytes: 0x0102 becomes
		// 0x01, 0x02.
		assertFrame(-1, 0xB2, 0, 4, 0, 0, 0x01, 0x02);
		s3Reply(0, 0x01);
		// IC_Status returns the reply's data byte, 1 here, not 0.
		assertEquals(1, s3.IC_Status(hdev));
		assertFrame(-1, 0xB3, 0, 4, 0, 0, 0, 0);
		// No answer from the reader is a transfer error, not a status.
		assertEquals(protocol_S3.ERR_TRANS, s3.IC_Status(hdev));
		// A non-zero SW1 is an execution error.
		s3Reply(0x6F);
		// An SW1 of 0x6F turns into ERR_S3HT_EXECMD even though the reply arrived.
		assertEquals(protocol_S3.ERR_S3HT_EXECMD, s3.IC_ReadVer(hdev, version));
	}

	@Test
	public void cardSeatAndCpuCardFramedByTheResetsProtocolType() {
		s3Reply(0);
		assertEquals(0, s3.IC_SetCardSeat(hdev, 2));
		// Command 0x40 also selects the 4442 and 4428 cards below; only the one data byte differs:
		// 0xCC here, 0xC2 and 0xC3 there.
		assertFrame(-1, 0x40, 0, 5, 0, 0, 0, 0, 0xCC);

		char[] rlen = new char[1];
		char[] atr = new char[32];
		// The reply's first byte 0x01 sets how later APDUs are framed; atr and rlen get only the 3
		// bytes after it.
		s3Reply(0, 0x01, 0x3B, 0x81, 0x31);
		assertEquals(0, s3.IC_CpuReset(hdev, rlen, atr));
		assertFrame(-1, 0x70, 0, 4, 0, 0, 0, 0);
		assertArrayEquals(chars(0x3B, 0x81, 0x31), Arrays.copyOf(atr, rlen[0]));

		char[] apdu = chars(0x00, 0x84, 0x00, 0x00, 0x08);
		int[] n = new int[1];
		char[] reply = new char[32];
		s3Reply(0, seq(0x10, 8), 0x90, 0x00);
		assertEquals(0, s3.IC_CpuApdu(hdev, 5, apdu, n, reply));
		// After a type-1 reset, the APDU is wrapped as 0, 0, 5, the APDU, then an XOR; the zeros
		// drop out of that XOR. The length is 13 = 4 + 3 + 5 + 1.
		assertFrame(-1, 0x75, 0, 13, 0, 0, 0, 0, 0, 0, 5, 0x00, 0x84, 0x00, 0x00, 0x08, 5 ^ 0x84 ^ 0x08);
		// The 10 bytes are 8 data bytes plus 0x90 0x00, so reply[8] holds SW1.
		assertEquals(10, n[0]);
		assertEquals(0x90, reply[8]);

		s3Reply(0, 0x00, 0x3B, 0x00);
		s3.IC_CpuReset(hdev, rlen, atr);
		s3Reply(0, 0x90, 0x00);
		assertEquals(0, s3.IC_CpuApdu(hdev, 5, apdu, n, reply));
		// After a type-0 reset, the APDU goes bare: its length is 9 = 4 + 5.
		assertFrame(-1, 0x75, 0, 9, 0, 0, 0, 0, 0x00, 0x84, 0x00, 0x00, 0x08);
		s3Reply(0);
		assertEquals(0xFE, s3.IC_CpuApdu(hdev, 5, apdu, n, reply));
		s3Reply(0);
		assertEquals(0xFF, s3.IC_CpuReset(hdev, rlen, atr));
	}

	@Test
	public void memoryReadsAndWritesInChunksAndStopsAtAFailingOne() {
		s3Reply(0, seq(0, 24));
		s3Reply(0, seq(24, 24));
		s3Reply(0, seq(48, 2));
		char[] data = new char[64];
		// 50 bytes are read as 24 + 24 + 2, and each start address moves by 24: 0x10, 0x28, 0x40.
		assertEquals(0, s3.IC_Read(hdev, 0x10, 50, data));
		assertFrame(0, 0x41, 0, 4, 0, 0x10, 0, 24);
		assertFrame(1, 0x41, 0, 4, 0, 0x28, 0, 24);
		assertFrame(2, 0x41, 0, 4, 0, 0x40, 0, 2);
		assertArrayEquals(chars(seq(0, 50)), Arrays.copyOf(data, 50));

		s3Reply(0);
		s3Reply(0);
		// 30 bytes are written as 22 + 8, at 0x10 and 0x26 = 0x10 + 22; the length fields are 26 =
		// 4 + 22 and 12 = 4 + 8.
		assertEquals(0, s3.IC_Write(hdev, 0x10, 30, chars(seq(0x80, 30))));
		assertFrame(-2, 0x42, 0, 26, 0, 0x10, 0, 0, seq(0x80, 22));
		assertFrame(-1, 0x42, 0, 12, 0, 0x26, 0, 0, seq(0x80 + 22, 8));

		int before = UsbReader.sent().size();
		s3Reply(0x6F);
		assertEquals(protocol_S3.ERR_S3HT_EXECMD, s3.IC_Write(hdev, 0, 30, new char[30]));
		s3Reply(0x6F);
		assertEquals(protocol_S3.ERR_S3HT_EXECMD, s3.IC_Read(hdev, 0, 50, data));
		// Each failing call sends only its first chunk, so the two calls add just 2 frames.
		assertEquals(before + 2, UsbReader.sent().size());
		// No USB command erases: it answers 1 and sends nothing.
		assertEquals(1, s3.IC_Erase(hdev, 0, 8));
		assertEquals(before + 2, UsbReader.sent().size());
	}

	@Test
	public void sle4442() {
		s3Reply(0);
		assertEquals(0, s3.IC_Choose_4442(hdev));
		assertFrame(-1, 0x40, 0, 5, 0, 0, 0, 0, 0xC2);
		s3Reply(0, 3);
		assertEquals(3, s3.IC_ReadCount_SLE4442(hdev));
		assertFrame(-1, 0x6A, 0, 4, 0, 0, 0, 0);
		assertEquals(protocol_S3.ERR_TRANS, s3.IC_ReadCount_SLE4442(hdev));
		s3Reply(0);
		assertEquals(0, s3.IC_CheckPass_SLE4442(hdev, chars(0xFF, 0xFF, 0xFF)));
		// The 3-byte password goes out with the first parameter byte set to 1, which makes the
		// length 7.
		assertFrame(-1, 0x61, 0, 7, 1, 0, 0, 0, 0xFF, 0xFF, 0xFF);
		s3Reply(0);
		assertEquals(0, s3.IC_ChangePass_SLE4442(hdev, chars(1, 2, 3)));
		assertFrame(-1, 0x62, 0, 7, 1, 0, 0, 0, 1, 2, 3);
		int before = UsbReader.sent().size();
		// A password of only 2 bytes is rejected with -0x8F before anything is sent.
		assertEquals(-0x8F, s3.IC_CheckPass_SLE4442(hdev, chars(1, 2)));
		assertEquals(before, UsbReader.sent().size());
	}

	@Test
	public void sle4428() {
		s3Reply(0);
		assertEquals(0, s3.IC_Choose_4428(hdev));
		assertFrame(-1, 0x40, 0, 5, 0, 0, 0, 0, 0xC3);
		s3Reply(0, 8);
		assertEquals(8, s3.IC_ReadCount_SLE4428(hdev));
		assertEquals(protocol_S3.ERR_TRANS, s3.IC_ReadCount_SLE4428(hdev));
		s3Reply(0);
		assertEquals(0, s3.IC_CheckPass_SLE4428(hdev, chars(0xAA, 0xBB)));
		// The 4428 password is 2 bytes, with parameter bytes 0x03, 0xFE.
		assertFrame(-1, 0x61, 0, 6, 0x03, 0xFE, 0, 0, 0xAA, 0xBB);
		s3Reply(0);
		assertEquals(0, s3.IC_ChangePass_SLE4428(hdev, chars(1, 2)));
		assertFrame(-1, 0x62, 0, 6, 0x03, 0xFE, 0, 0, 1, 2);
		// A 1-byte password fails the same way, with -0x8F.
		assertEquals(-0x8F, s3.IC_ChangePass_SLE4428(hdev, chars(1)));
	}

	@Test
	public void readerMemoryUpTo0xF6() {
		s3Reply(0, seq(0x20, 8));
		char[] data = new char[256];
		assertEquals(0, s3.IC_ReadDevice(hdev, 0x10, 8, data));
		assertFrame(-1, 0xB6, 0, 4, 0, 0x10, 0, 8);
		// The reply data starts at 0x20, so data[7] is 0x20 + 7 = 0x27.
		assertEquals(0x27, data[7]);
		s3Reply(0);
		assertEquals(0, s3.IC_WriteDevice(hdev, 0x10, 3, chars(7, 8, 9)));
		assertFrame(-1, 0xB5, 0, 7, 0, 0x10, 0, 0, 7, 8, 9);
		int before = UsbReader.sent().size();
		// Both ranges end at 0xF7, one past 0xF6 (0xF0 + 7 and 0xF6 + 1), so each is refused with
		// -1 and sends nothing.
		assertEquals(-1, s3.IC_ReadDevice(hdev, 0xF0, 7, data));
		assertEquals(-1, s3.IC_WriteDevice(hdev, 0xF6, 1, data));
		assertEquals(before, UsbReader.sent().size());

		// 100 bytes come in four packets: 26 after the header, 31 and 31 after a marker, then 12.
		UsbReader.queue(v(0x82, 0x02, 0, 0, 0, 100, seq(0, 26)));
		UsbReader.queue(v(0x82, seq(26, 31)));
		UsbReader.queue(v(0x82, seq(57, 31)));
		// 0x82 leads each packet that more packets follow, and 0x02 leads the last; 26 + 31 + 31 +
		// 12 = 100.
		UsbReader.queue(v(0x02, seq(88, 12), 0));
		assertEquals(0, s3.IC_ReadDevice(hdev, 0, 100, data));
		assertArrayEquals(chars(seq(0, 100)), Arrays.copyOf(data, 100));
	}

	@Test
	public void powerResetAndDown() {
		s3Reply(0);
		assertEquals(0, s3.IC_PwrRst(hdev));
		// Power reset and power down differ only in the command byte, 0xBC and 0xBD.
		assertFrame(-1, 0xBC, 0, 4, 0, 0, 0, 0);
		s3Reply(0);
		assertEquals(0, s3.IC_PwrDown(hdev));
		assertFrame(-1, 0xBD, 0, 4, 0, 0, 0, 0);
	}
}
