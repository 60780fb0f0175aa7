/*
 * Runs S3 and S8 calls over port type 0 against a fresh socat pty pair per test: the library opens
 * link a, the test reads and writes link b. Each exchange queues the whole reply with answer(),
 * makes the call, then compares the bytes the library sent via written(). openHandles() counts
 * this process's descriptors on the library's pty, so a test can check that exit releases the
 * line. exchangeErrors drives protocol_S8 and protocol_S3 directly through failed opens, silence,
 * bad replies and a vanished far end.
 */
package Lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import Lib.FWReader.S3.function_S3;
import Lib.FWReader.S3.protocol_S3;
import Lib.FWReader.S8.function_S8;
import Lib.FWReader.S8.protocol_S8;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Port type 0: the library on one end of a socat pseudo-terminal pair, the test as the reader on
 * the other. Robolectric's clock makes the library's read polls pass at once, so the reader
 * writes its whole answer before each call and checks what the library wrote afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialRouteTest {

	Process socat;
	File library, reader;
	FileInputStream fromLibrary;
	FileOutputStream toLibrary;

	@Before
	public void startLine() throws Exception {
		Path dir = Files.createTempDirectory("line");
		library = dir.resolve("a").toFile();
		reader = dir.resolve("b").toFile();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + library, "pty,raw,echo=0,link=" + reader)
				.redirectErrorStream(true).start();
		// Waits up to 100 × 20 ms = 2 s for socat to create both links; if they never appear,
		// opening reader below throws.
		for (int i = 0; i < 100 && !(library.exists() && reader.exists()); i++)
			Thread.sleep(20);
		// Both streams use the reader link: reads return what the library wrote, writes reach the
		// library.
		fromLibrary = new FileInputStream(reader);
		toLibrary = new FileOutputStream(reader);
	}

	@After
	public void endLine() throws Exception {
		fromLibrary.close();
		toLibrary.close();
		socat.destroy();
		// Waits for socat to exit so the next test starts with no leftover process.
		socat.waitFor();
	}

	/** The reader's answer, in the order the exchange reads it. */
	void answer(int... bytes) throws Exception {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) bytes[i];
		toLibrary.write(b);
		toLibrary.flush();
		// Gives socat time to pass the bytes to the library side before the call reads them.
		Thread.sleep(200);
	}

	/** Everything the library has written so far. */
	int[] written() throws Exception {
		// available() only counts bytes socat has already forwarded, so the pause comes first.
		Thread.sleep(200);
		byte[] b = new byte[fromLibrary.available()];
		fromLibrary.read(b);
		return UsbFrames.ints(b);
	}

	long openHandles() throws IOException {
		// /proc/self/fd entries link to the real pty device, not to the symlink, so the link is
		// resolved first.
		Path target = library.toPath().toRealPath();
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(target);
				} catch (IOException e) {
					// An entry that can't be read, such as a descriptor closed since listing,
					// counts as not matching.
					return false;
				}
			}).count();
		}
	}

	@Test
	public void s8ReadsABlockHoldingADleAndHighBytesAndReleasesTheLine() throws Exception {
		function_S8 s8 = new function_S8(RuntimeEnvironment.getApplication());
		assertEquals(0, s8.fw_init_ex(0, library.getPath().toCharArray(), 115200));
		int[] block = {0x10, 1, 0xAB, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 0x10};
		// Each 0x10 inside the 16 data bytes is sent twice; the asserts below show the library
		// keeps one of each pair.
		answer(0x10, 0x10, 0x06, 0x05, 0x00, 16, 0x10, 0x10, 1, 0xAB, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
				0x10, 0x10, 0x00, 0x10, 0x03);
		char[] data = new char[16];
		assertEquals(0, s8.fw_read(1, (short) 4, data));
		for (int i = 0; i < 16; i++)
			assertEquals(block[i], data[i]);
		// The check byte is the XOR of every byte after 0x02: 0x05^0x46 = 0x43, ^0x01 = 0x42,
		// ^0x04 = 0x46.
		assertArrayEquals(new int[] {0x02, 0x05, 0x46, 0x01, 0x04, 0x05 ^ 0x46 ^ 0x01 ^ 0x04, 0x10, 0x03, 0x10, 0x10},
				written());

		// The open line shows up as two descriptors here; fw_exit must close both.
		assertEquals(2, openHandles());
		s8.fw_exit(1);
		assertEquals(0, openHandles());
	}

	@Test
	public void s3ReadsItsVersionBeepsAndReleasesTheLine() throws Exception {
		function_S3 s3 = new function_S3(RuntimeEnvironment.getApplication());
		assertEquals(0, s3.IC_InitPort_Ex(0, library.getPath().toCharArray(), 115200));
		answer(0x10, 0x10, 0x06, 0x02, 0x00, 4, 'V', '1', '0', 0x88, 0x00, 0x10, 0x03);
		char[] version = new char[8];
		assertEquals(0, s3.IC_ReadVer(1, version));
		assertEquals("V10\u0088", new String(version, 0, 4));
		assertArrayEquals(new int[] {0x02, 0x05, 0xB0, 0x00, 0x05 ^ 0xB0, 0x10, 0x03, 0x10, 0x10}, written());

		answer(0x10, 0x10, 0x06, 0x02, 0x00, 0, 0x00, 0x10, 0x03);
		// 0x0102 goes out high byte first after a length of 2; the check works out to 0xB6.
		assertEquals(0, s3.IC_DevBeep(1, 0x0102));
		assertArrayEquals(new int[] {0x02, 0x05, 0xB2, 0x02, 0x01, 0x02, 0x05 ^ 0xB2 ^ 0x02 ^ 0x01 ^ 0x02, 0x10, 0x03, 0x10, 0x10},
				written());

		assertEquals(2, openHandles());
		s3.IC_ExitComm(1);
		assertEquals(0, openHandles());
	}

	@Test
	public void s3CpuApduSendsItsCommandAndTakesAnAnswerOver127Bytes() throws Exception {
		function_S3 s3 = new function_S3(RuntimeEnvironment.getApplication());
		assertEquals(0, s3.IC_InitPort_Ex(0, library.getPath().toCharArray(), 115200));
		// The length 130 goes out as one byte over 127; seq fills 0x20 onward, so the last byte is
		// 0x20 + 129 = 0xA1.
		answer(UsbFrames.v(0x10, 0x10, 0x06, 0x02, 0x00, 130, UsbFrames.seq(0x20, 130), 0x00, 0x10, 0x03));
		char[] rdata = new char[256];
		int[] rlen = new int[1];
		assertEquals(0, s3.IC_CpuApdu(1, 5, new char[] {0x00, 0x84, 0x00, 0x00, 0x08}, rlen, rdata));
		assertEquals(130, rlen[0]);
		assertEquals(0xA1, rdata[129]);
		// The zero bytes of the command drop out of the XOR: 0x05^0x75^0x05^0x84^0x08 = 0xF9.
		assertArrayEquals(new int[] {0x02, 0x05, 0x75, 0x05, 0x00, 0x84, 0x00, 0x00, 0x08, 0x05 ^ 0x75 ^ 0x05 ^ 0x84 ^ 0x08,
				0x10, 0x03, 0x10, 0x10}, written());
		s3.IC_ExitComm(1);
	}

	@Test
	public void exchangeErrors() throws Exception {
		// A regular file, not a tty, so opening it as a port must fail.
		File plainFile = File.createTempFile("notatty", null);
		protocol_S8 p8 = new protocol_S8(RuntimeEnvironment.getApplication());
		assertEquals(protocol_S8.ERR_HANDLE, p8.protocol_open(0, "/no/such/tty".toCharArray(), 115200));
		assertEquals(protocol_S8.ERR_HANDLE, p8.protocol_open(0, plainFile.getPath().toCharArray(), 115200));
		assertEquals(0, p8.protocol_open(0, library.getPath().toCharArray(), 115200));
		char[] frame = {0x05, 0x45, 0x00, 0x40, 0x10, 0x03};
		int[] rlen = new int[1];
		// Nothing has been answered yet, so the exchange runs out of time.
		assertEquals(protocol_S8.ERR_TIMEOUT, p8.common_transfer(frame, 6, new char[16], rlen));
		answer(0x15);
		assertEquals(protocol_S8.ERR_TRANS, p8.common_transfer(frame, 6, new char[16], rlen));
		answer(0x10, 0x10, 0x06, 0x05, 0x00, 8);
		// The reply declares 8 data bytes against a 4-char buffer and is rejected without sending
		// any data.
		assertEquals(protocol_S8.ERR_S8_LEN, p8.common_transfer(frame, 6, new char[4], rlen));
		p8.protocol_close(0);

		protocol_S3 p3 = new protocol_S3(RuntimeEnvironment.getApplication());
		assertEquals(-1, p3.protocol_open(0, "/no/such/tty".toCharArray(), 115200));
		assertEquals(-1, p3.protocol_open(0, plainFile.getPath().toCharArray(), 115200));
		assertEquals(0, p3.protocol_open(0, library.getPath().toCharArray(), 115200));
		assertEquals(protocol_S3.ERR_TIMEOUT, p3.common_transfer(frame, 6, new char[16], rlen));
		answer(0x15);
		assertEquals(protocol_S3.ERR_TRANS, p3.common_transfer(frame, 6, new char[16], rlen));
		answer(0x10, 0x10, 0x06, 0x02, 0x00, 8);
		assertEquals(protocol_S3.ERR_S3HT_LEN, p3.common_transfer(frame, 6, new char[4], rlen));
		// The S3 expects STX after its DLE: the S8's tag is a transfer error.
		answer(0x10, 0x10, 0x06, 0x05);
		assertEquals(protocol_S3.ERR_TRANS, p3.common_transfer(frame, 6, new char[16], rlen));
		// A line whose other end has gone (writes fail) is a transfer error for both.
		assertEquals(0, p8.protocol_open(0, library.getPath().toCharArray(), 115200));
		// Killing socat removes the far end, so writes on the library's pty fail.
		socat.destroy();
		socat.waitFor();
		assertEquals(protocol_S8.ERR_TRANS, p8.common_transfer(frame, 6, new char[16], rlen));
		assertEquals(protocol_S3.ERR_TRANS, p3.common_transfer(frame, 6, new char[16], rlen));
		p8.protocol_close(0);
		p3.protocol_close(0);
	}
}
