/*
 * Checks the DESFire jobs of function_S8 over USB by answering each command as a card would. Every
 * test gives the answers either as a fixed list through script or as a Function in card, such as
 * DesCard or a lambda. packet is the USB send callback: it rebuilds each outgoing frame, joins
 * chained blocks into one command, records it in commands and queues the reply through s8Reply.
 * The assertions then read commands back with command(i) and undo the reader's enciphering with
 * cardDes or aes to check the plaintext layout. KeyType, bPICCKEY, GL_PCB and gKeySetting are
 * static on function_S8 and shared across tests, so open resets the first three and tests set the
 * rest as each case needs.
 */
package Lib.FWReader.S8;

import static Lib.UsbFrames.chars;
import static Lib.UsbFrames.ints;
import static Lib.UsbFrames.s8Reply;
import static Lib.UsbFrames.seq;
import static Lib.UsbFrames.v;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import FWPubLib.pl_javacall;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import usbreader.UsbReader;

/**
 * The DESFire jobs through USB. The test plays the card: each command that fw_apdu_desfire sends
 * is taken out of the USB packets and answered (status byte first, behind a 3-byte block header).
 */
@RunWith(RobolectricTestRunner.class)
public class DesfireUsbTest {

	function_S8 s8;
	int hdev;
	/**
	 * Every complete command in send order, gathered across all calls in one test; command(i)
	 * indexes into it.
	 */
	final List<int[]> commands = new ArrayList<>();
	/**
	 * Bytes of the frame being rebuilt, filled from one or more USB packets until a packet not
	 * marked 0x82 arrives.
	 */
	final List<Integer> frame = new ArrayList<>();
	/**
	 * Command data from chaining blocks received so far; it is emptied once the last block joins
	 * it.
	 */
	int[] chained = new int[0];
	/**
	 * Maps each complete command to the card's answer, status byte first; packet prefixes the
	 * block header.
	 */
	Function<int[], int[]> card;

	@Before
	public void open() {
		UsbReader.attach(RuntimeEnvironment.getApplication());
		s8 = new function_S8(RuntimeEnvironment.getApplication());
		// 64 is the USB packet length (S8UsbTest checks that sent packets are 64 bytes), followed
		// by the vendor and product ids the reader is opened with.
		s8.SetTransPara(64, 0x0471, 0xA112);
		hdev = s8.fw_init_ex(function_S8.PT_USB, null, 0);
		// The callback is set after fw_init_ex, so packet sees only what the tests themselves
		// send.
		UsbReader.onSent = this::packet;
		// These statics outlive a test, so each is reset here: no AES session, no PICC key, and
		// block number 0x02 for the first DESFire frame.
		function_S8.KeyType = function_S8.T_DES;
		function_S8.bPICCKEY = false;
		function_S8.GL_PCB = 0x02;
	}

	/** Puts a frame together from its packets, and a command from its blocks, and answers it. */
	void packet(byte[] p) {
		// The first packet of a frame is kept whole, so f[0] is its marker byte; later packets
		// drop their own marker byte and add only payload.
		for (int i = frame.isEmpty() ? 0 : 1; i < p.length; i++)
			frame.add(p[i] & 0xFF);
		// 0x82 means more packets of this frame follow, so nothing is answered yet.
		if ((p[0] & 0xFF) == 0x82)
			return;
		int[] f = frame.stream().mapToInt(Integer::intValue).toArray();
		frame.clear();
		// Frame layout: marker, 0x05, 0xA6, length, tt, block length, 0, PCB, then data, and the
		// block length counts the data plus two. For example a one-byte command has f[5] = 3, so
		// the data is f[8] alone.
		chained = v(chained, Arrays.copyOfRange(f, 8, 8 + f[5] - 2));
		// PCB bit 0x10 marks a chained block, as in 0x12. The card acknowledges with R-block 0xA2
		// and keeps collecting until a block without the bit.
		if ((f[7] & 0x10) != 0) {
			s8Reply(0, 0x07, 0x00, 0xA2); // a block of a chained command: acknowledged
			return;
		}
		// The joined command is recorded and cleared before card is asked, so a throwing card
		// still leaves the next command starting empty.
		int[] command = chained;
		chained = new int[0];
		commands.add(command);
		// The answer goes behind the header 07 00 02, so the library strips three bytes and hands
		// back status and data.
		s8Reply(0, 0x07, 0x00, 0x02, card.apply(command));
	}

	/**
	 * Each command takes the next answer in order, whatever the command is. One command more than
	 * there are answers makes next.next() throw NoSuchElementException.
	 */
	void script(int[]... answers) {
		Iterator<int[]> next = Arrays.asList(answers).iterator();
		card = command -> next.next();
	}

	/**
	 * A negative index counts from the end: -1 is the last command, -2 the one before it.
	 */
	int[] command(int i) {
		return commands.get(i < 0 ? commands.size() + i : i);
	}

	/**
	 * A successful answer: status 0x00 followed by the data, with arrays and single values joined
	 * in order.
	 */
	static int[] ok(Object... data) {
		return v(0, v(data));
	}

	/**
	 * The cast keeps the low 8 bits, so 0xE8 becomes (byte) -24; values above 0xFF lose their
	 * upper bits.
	 */
	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	static int[] range(int[] a, int from, int to) {
		return Arrays.copyOfRange(a, from, to);
	}

	/**
	 * Moves the first byte to the end, e.g. {1, 2, 3} becomes {2, 3, 1}; both handshakes compare
	 * each side's random number in this rotated form.
	 */
	static int[] rotateLeft(int[] a) {
		int[] r = new int[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = a[(i + 1) % a.length];
		return r;
	}

	/**
	 * Computes the CRC_A of the data through pl_javacall and returns the two output bytes in the
	 * order ComputeCrc writes them, matching the order the library appends them.
	 */
	static int[] crc16(int[] data) {
		char[] first = new char[1], second = new char[1];
		pl_javacall.ComputeCrc(function_S8.CRC_A, chars(data), data.length, first, second);
		return new int[] {first[0], second[0]};
	}

	/**
	 * The four CRC32 bytes in the order ComputeCrc32 writes them.
	 */
	static int[] crc32(int[] data) {
		char[] out = new char[4];
		pl_javacall.ComputeCrc32(chars(data), data.length, out);
		return v(out[0], (int) out[1], (int) out[2], (int) out[3]);
	}

	/** The card's 3DES (K1, K2, K1) in CBC: enciphering what it sends, or taking in what the reader sent in send mode. */
	static int[] cardDes(int[] key, int[] data, boolean sending) throws Exception {
		// The cipher always runs forward. With sending false each block is enciphered and XORed
		// with the previous received block, which reverses data the reader made by deciphering
		// under the same chaining.
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		// The 16-byte key becomes K1 K2 K1 for a 24-byte DESede key; when K1 equals K2 this acts
		// as single DES.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(v(key, range(key, 0, 8))), "DESede"));
		int[] out = new int[data.length];
		// The chain starts at zero, so every call begins with a zero IV and holds no state between
		// calls.
		int[] chain = new int[8];
		for (int off = 0; off < data.length; off += 8) {
			int[] block = range(data, off, off + 8);
			if (sending) {
				for (int i = 0; i < 8; i++)
					block[i] ^= chain[i];
				chain = ints(c.doFinal(bytes(block)));
				System.arraycopy(chain, 0, out, off, 8);
			} else {
				int[] e = ints(c.doFinal(bytes(block)));
				for (int i = 0; i < 8; i++)
					out[off + i] = e[i] ^ chain[i];
				// In receive direction the chain is the incoming block, not the output, so the
				// next block is unchained against what the reader actually sent.
				chain = block;
			}
		}
		return out;
	}

	/**
	 * NoPadding means the data length must be a multiple of 16; doFinal throws otherwise.
	 */
	static int[] aes(int mode, int[] key, int[] iv, int[] data) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
		c.init(mode, new SecretKeySpec(bytes(key), "AES"), new IvParameterSpec(bytes(iv)));
		return ints(c.doFinal(bytes(data)));
	}

	static int[] random(int n) {
		byte[] b = new byte[n];
		new SecureRandom().nextBytes(b);
		return ints(b);
	}

	/** A card that authenticates with the legacy DES handshake. */
	class DesCard implements Function<int[], int[]> {
		/**
		 * rndB is fixed when the card is created, so one instance serves one authentication; each
		 * handshake in the tests makes a new DesCard.
		 */
		final int[] key, rndB = random(8);
		int[] rndA;
		/**
		 * When set, the card flips the low bit of RndA' so the reader's check of it fails.
		 */
		boolean wrongAnswer;

		DesCard(int[] key) {
			this.key = key;
		}

		public int[] apply(int[] c) {
			try {
				// fw_authen_desfire reads the key settings first (command(1) is the authenticate),
				// and 0x0F is what the test later finds in gKeySetting[0].
				if (c[0] == 0x45)
					return ok(0x0F, 0x0E);
				if (c[0] == 0x0A)
					return v(0xAF, cardDes(key, rndB, true));
				// The second step carries 16 bytes: RndA and RndB' from the reader in send mode,
				// which the card recovers here.
				int[] plain = cardDes(key, range(c, 1, 17), false);
				assertArrayEquals(rotateLeft(rndB), range(plain, 8, 16));
				rndA = range(plain, 0, 8);
				int[] answer = rotateLeft(rndA);
				answer[0] ^= wrongAnswer ? 1 : 0;
				// Answering with RndA' lets the reader check that the card knows the key.
				return ok(cardDes(key, answer, true));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void authenticatesWithDesAndAes() throws Exception {
		// Key bytes 0x10 to 0x1F, two different halves, so the handshake uses real 3DES.
		int[] key = seq(0x10, 16);
		DesCard des = new DesCard(key);
		card = des;
		byte[] session = new byte[16];
		assertEquals(0, s8.fw_authen_desfire(hdev, (byte) 0, bytes(key), session));
		assertArrayEquals(new int[] {0x0A, 0}, command(1));
		// The reader builds the session key from RndA[0..3], RndB[0..3], RndA[4..7], RndB[4..7].
		assertArrayEquals(v(range(des.rndA, 0, 4), range(des.rndB, 0, 4), range(des.rndA, 4, 8), range(des.rndB, 4, 8)),
				ints(session));
		assertEquals(function_S8.T_DES, function_S8.KeyType);
		assertEquals(0x0F, function_S8.gKeySetting[0]);

		// Both halves are 0x20..0x27, so the key acts as single DES.
		int[] single = v(seq(0x20, 8), seq(0x20, 8));
		des = new DesCard(single);
		card = des;
		session = new byte[16];
		assertEquals(0, s8.fw_authen_desfire(hdev, (byte) 1, bytes(single), session));
		// Single DES: the card's session key is RndA[0..3] RndB[0..3] twice, as 3DES.
		int[] half = v(range(des.rndA, 0, 4), range(des.rndB, 0, 4));
		// Replaces the card for the next command only, with a bare success.
		script(ok());
		assertEquals(0, s8.fw_changeKeySetting_desfire(hdev, (byte) 0x09, session));
		// The new setting, its 2-byte CRC and 5 zero bytes fill exactly one 8-byte block (1 + 2 +
		// 5).
		assertArrayEquals(v(0x09, crc16(new int[] {0x09}), new int[5]), cardDes(v(half, half), range(command(-1), 1, 9), false));

		des = new DesCard(key);
		des.wrongAnswer = true;
		card = des;
		// A wrong RndA' from the card makes authentication fail with -6.
		assertEquals(-6, s8.fw_authen_desfire(hdev, (byte) 0, bytes(key), session));

		int[] rndB = random(16);
		int[][] rndA = new int[1][];
		boolean[] aesSession = {false};
		card = c -> {
			try {
				// ek(RndB) under a zero IV is both what the card sends first and the IV for the
				// reader's next message, since it is one 16-byte block.
				int[] iv = aes(Cipher.ENCRYPT_MODE, key, new int[16], rndB);
				// In an AES session each answer ends with the card's 8-byte CMAC.
				int[] cmac = aesSession[0] ? seq(0xC0, 8) : new int[0];
				if (c[0] == 0x45)
					return ok(0x0F, 0x0E, cmac);
				if (c[0] == 0x6A)
					return ok(1, 2, 3, cmac);
				// Any other command, such as the AES authenticate 0xAA, ends the AES session in
				// this card.
				aesSession[0] = false;
				if (c[0] == 0xAA)
					return v(0xAF, iv);
				// Reader data at bytes 1..32 is RndA then RndB', CBC under the last block the card
				// sent.
				int[] plain = aes(Cipher.DECRYPT_MODE, key, iv, range(c, 1, 33));
				assertArrayEquals(rotateLeft(rndB), range(plain, 16, 32));
				rndA[0] = range(plain, 0, 16);
				aesSession[0] = true;
				// The card chains from the reader's last ciphertext block, bytes 17..32 of its
				// command.
				return ok(aes(Cipher.ENCRYPT_MODE, key, range(c, 17, 33), rotateLeft(rndA[0])));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		};
		assertEquals(0, s8.fw_authen_desfire_aes(hdev, (byte) 0, bytes(key), session));
		// AES session key: RndA bytes 0..3, RndB 0..3, RndA 12..15, RndB 12..15.
		assertArrayEquals(v(range(rndA[0], 0, 4), range(rndB, 0, 4), range(rndA[0], 12, 16), range(rndB, 12, 16)),
				ints(session));
		assertEquals(function_S8.T_AES, function_S8.KeyType);
		// Authenticating again while a session is open must cope with the key-settings answer that
		// now ends in a CMAC.
		assertEquals(0, s8.fw_authen_desfire_aes(hdev, (byte) 0, bytes(key), session));
		byte[] n = new byte[1];
		byte[] aids = new byte[16];
		assertEquals(0, s8.fw_getAIDs_desfire(hdev, n, aids));
		// getAIDs keeps only the three data bytes; the CMAC is not counted in n.
		assertArrayEquals(new int[] {1, 2, 3}, range(ints(aids), 0, n[0]));
	}

	@Test
	public void cardAndApplications() throws Exception {
		// GetVersion spans three frames of 7, 7 and 14 bytes, 28 in all, and the reader fetches
		// each further frame with 0xAF.
		script(v(0xAF, seq(1, 7)), v(0xAF, seq(8, 7)), ok(seq(15, 14)));
		byte[] n = new byte[1];
		byte[] out = new byte[64];
		assertEquals(0, s8.fw_getver_desfire(hdev, n, out));
		assertEquals(28, n[0]);
		assertArrayEquals(seq(1, 28), range(ints(out), 0, 28));
		assertArrayEquals(new int[] {0xAF}, command(-1));

		script(ok(1, 2, 3, 4, 5, 6));
		assertEquals(0, s8.fw_getAIDs_desfire(hdev, n, out));
		assertArrayEquals(new int[] {0x6A}, command(-1));
		assertArrayEquals(seq(1, 6), range(ints(out), 0, n[0]));

		// In an AES session the card's 8-byte CMAC that ends each answer is not data.
		function_S8.KeyType = function_S8.T_AES;
		int[] cmac = seq(0xC0, 8);
		// Five answers in order: three GetVersion frames, key settings, key version, each last one
		// ending in the CMAC.
		script(v(0xAF, seq(1, 7)), v(0xAF, seq(8, 7)), ok(seq(15, 14), cmac), ok(0x0F, 0x0E, cmac), ok(5, cmac));
		assertEquals(0, s8.fw_getver_desfire(hdev, n, out));
		assertEquals(28, n[0]);
		assertEquals(0, s8.fw_getKeySetting_desfire(hdev, n, out));
		assertEquals(2, n[0]);
		assertEquals(0, s8.fw_getKeyver_desfire(hdev, (byte) 2, out));
		assertEquals(5, out[0]);

		// The second select is refused with status 0xA0, which comes back as the result.
		script(ok(), v(0xA0));
		assertEquals(0, s8.fw_selectApp_desfire(hdev, bytes(1, 2, 3)));
		assertArrayEquals(new int[] {0x5A, 1, 2, 3}, command(-1));
		// Selecting an application clears bPICCKEY and ends the AES session that KeyType held from
		// above.
		assertEquals(false, function_S8.bPICCKEY);
		assertEquals(function_S8.T_DES, function_S8.KeyType);
		assertEquals((byte) 0xA0, s8.fw_selectApp_desfire(hdev, bytes(0, 0, 0)));

		// Six answers for create, delete, key settings, key version, change settings and format.
		script(ok(), ok(), ok(0x0F, 0x0E), ok(0x05), ok(), ok());
		assertEquals(0, s8.fw_createApp_desfire(hdev, bytes(1, 2, 3), (byte) 0x0F, (byte) 3));
		assertArrayEquals(new int[] {0xCA, 1, 2, 3, 0x0F, 3}, command(-1));
		assertEquals(0, s8.fw_delAID_desfire(hdev, bytes(1, 2, 3)));
		assertArrayEquals(new int[] {0xDA, 1, 2, 3}, command(-1));
		assertEquals(0, s8.fw_getKeySetting_desfire(hdev, n, out));
		assertArrayEquals(new int[] {0x45}, command(-1));
		assertArrayEquals(new int[] {0x0F, 0x0E}, range(ints(out), 0, n[0]));
		assertEquals(0, s8.fw_getKeyver_desfire(hdev, (byte) 2, out));
		assertArrayEquals(new int[] {0x64, 2}, command(-1));
		assertEquals(5, out[0]);

		// New settings go enciphered with the session key, their CRC behind them.
		int[] session = seq(0x40, 16);
		assertEquals(0, s8.fw_changeKeySetting_desfire(hdev, (byte) 0x09, bytes(session)));
		assertEquals(0x54, command(-1)[0]);
		// Here the session key is given directly, so the first 8 bytes after the command code
		// decipher under it.
		assertArrayEquals(v(0x09, crc16(new int[] {0x09}), new int[5]), cardDes(session, range(command(-1), 1, 9), false));
		assertEquals(0, s8.fw_formatPICC_desfire(hdev));
		assertArrayEquals(new int[] {0xFC}, command(-1));
	}

	@Test
	public void changesKeysDesAndAes() throws Exception {
		int[] session = seq(0x40, 16), current = seq(0x60, 16), next = seq(0x80, 16);
		// One success for each of the six changeKey calls below.
		script(ok(), ok(), ok(), ok(), ok(), ok());

		// The key used to authenticate (settings 0x0F: key 0): new key, its CRC, zeros.
		function_S8.gKeySetting[0] = 0x0F;
		assertEquals(0, s8.fw_changeKey_desfire(hdev, bytes(session), bytes(current), (byte) 0, bytes(next)));
		assertArrayEquals(new int[] {0xC4, 0}, range(command(-1), 0, 2));
		// 16 key bytes + 2 CRC + 6 zeros = 24, three DES blocks after the command code and key
		// number.
		assertArrayEquals(v(next, crc16(next), new int[6]), cardDes(session, range(command(-1), 2, 26), false));

		// Another key: new XOR current, the CRC of that, the CRC of the new key, zeros.
		int[] xor = new int[16];
		for (int i = 0; i < 16; i++)
			xor[i] = next[i] ^ current[i];
		assertEquals(0, s8.fw_changeKey_desfire(hdev, bytes(session), bytes(current), (byte) 1, bytes(next)));
		// 16 XOR bytes + 2 CRC + 2 CRC + 4 zeros = 24.
		assertArrayEquals(v(xor, crc16(xor), crc16(next), new int[4]), cardDes(session, range(command(-1), 2, 26), false));
		// Change key 0xE: every key is changed as the one used to authenticate.
		function_S8.gKeySetting[0] = (byte) 0xEF;
		assertEquals(0, s8.fw_changeKey_desfire(hdev, bytes(session), bytes(current), (byte) 1, bytes(next)));
		assertArrayEquals(v(next, crc16(next), new int[6]), cardDes(session, range(command(-1), 2, 26), false));

		// AES: new key, version, CRC32 over the command, key number, key and version.
		function_S8.KeyType = function_S8.T_AES;
		function_S8.gKeySetting[0] = 0x0F;
		assertEquals(0, s8.fw_changeKey_desfire_aes(hdev, bytes(session), bytes(current), (byte) 0, bytes(next), (byte) 7));
		// Zero IV; 16 key + 1 version + 4 CRC32 + 11 zeros = 32 bytes after the command code and
		// key number.
		int[] plain = aes(Cipher.DECRYPT_MODE, session, new int[16], range(command(-1), 2, 34));
		assertArrayEquals(v(next, 7, crc32(v(0xC4, 0, next, 7)), new int[11]), plain);
		// Changing the key in use ends the AES session; changing another keeps it.
		assertEquals(function_S8.T_DES, function_S8.KeyType);
		function_S8.KeyType = function_S8.T_AES;
		assertEquals(0, s8.fw_changeKey_desfire_aes(hdev, bytes(session), bytes(current), (byte) 1, bytes(next), (byte) 7));
		plain = aes(Cipher.DECRYPT_MODE, session, new int[16], range(command(-1), 2, 34));
		// 16 + 1 + 4 + 4 + 7 = 32, with the second CRC32 over the new key alone.
		assertArrayEquals(v(xor, 7, crc32(v(0xC4, 1, xor, 7)), crc32(next), new int[7]), plain);
		assertEquals(function_S8.T_AES, function_S8.KeyType);

		// The PICC key after an AES authentication: new key and CRC32 over command, number, key.
		function_S8.KeyType = function_S8.T_AES;
		function_S8.bPICCKEY = true;
		assertEquals(0, s8.fw_changeKey_desfire(hdev, bytes(session), bytes(current), (byte) 0, bytes(next)));
		plain = aes(Cipher.DECRYPT_MODE, session, new int[16], range(command(-1), 2, 34));
		// Without the version byte: 16 key + 4 CRC32 + 12 zeros = 32.
		assertArrayEquals(v(next, crc32(v(0xC4, 0, next)), new int[12]), plain);
	}

	@Test
	public void files() throws Exception {
		int[] session = seq(0x40, 16);
		// Eight answers for the eight calls below; the last is refused with 0xF0.
		script(ok(1, 2, 3), ok(0, 0, 0xE0, 0x00, 0x20, 0, 0), ok(), ok(), ok(), ok(), ok(), v(0xF0));
		byte[] n = new byte[1];
		byte[] out = new byte[64];
		assertEquals(0, s8.fw_getFileIDs_desfire(hdev, n, out));
		assertArrayEquals(new int[] {0x6F}, command(-1));
		assertArrayEquals(new int[] {1, 2, 3}, range(ints(out), 0, n[0]));
		assertEquals(0, s8.fw_getFileProper(hdev, (byte) 1, n, out));
		assertArrayEquals(new int[] {0xF5, 1}, command(-1));
		// n counts the 7 setting bytes after the status.
		assertEquals(7, n[0]);
		assertEquals(0, s8.fw_createDataFile_desfire(hdev, (byte) 1, (byte) 0, bytes(0x00, 0xE0), bytes(0x20, 0, 0)));
		assertArrayEquals(new int[] {0xCD, 1, 0, 0x00, 0xE0, 0x20, 0, 0}, command(-1));
		assertEquals(0, s8.fw_createBackupDataFile_desfire(hdev, (byte) 2, (byte) 1, bytes(0x00, 0xE0), bytes(0x20, 0, 0)));
		assertArrayEquals(new int[] {0xCB, 2, 1, 0x00, 0xE0, 0x20, 0, 0}, command(-1));
		assertEquals(0, s8.fw_createValueFile_desfire(hdev, (byte) 3, (byte) 0, bytes(0x00, 0xE0), bytes(0, 0, 0, 0),
				bytes(0xE8, 3, 0, 0), bytes(10, 0, 0, 0), (byte) 1));
		// Limits, value and flag go little-endian: E8 03 00 00 is 1000, 0A 00 00 00 is 10, and the
		// last byte is 1.
		assertArrayEquals(new int[] {0xCC, 3, 0, 0x00, 0xE0, 0, 0, 0, 0, 0xE8, 3, 0, 0, 10, 0, 0, 0, 1}, command(-1));
		assertEquals(0, s8.fw_createCsyRecord_desfire(hdev, (byte) 4, (byte) 0, bytes(0x00, 0xE0), bytes(8, 0, 0), bytes(5, 0, 0)));
		assertArrayEquals(new int[] {0xC0, 4, 0, 0x00, 0xE0, 8, 0, 0, 5, 0, 0}, command(-1));
		assertEquals(0, s8.fw_delFile_desfire(hdev, (byte) 4));
		assertArrayEquals(new int[] {0xDF, 4}, command(-1));
		assertEquals((byte) 0xF0, s8.fw_delFile_desfire(hdev, (byte) 9));

		// Settings go in plain when the change right is free (E), enciphered with their CRC otherwise.
		script(ok(0, 0, 0x0E, 0x00, 0x20, 0, 0), ok(), ok(0, 0, 0x00, 0x00, 0x20, 0, 0), ok());
		assertEquals(0, s8.fw_changeFileSetting(hdev, (byte) 1, (byte) 3, bytes(0x11, 0x22), bytes(session)));
		assertArrayEquals(new int[] {0x5F, 1, 3, 0x11, 0x22}, command(-1));
		assertEquals(0, s8.fw_changeFileSetting(hdev, (byte) 1, (byte) 3, bytes(0x11, 0x22), bytes(session)));
		assertArrayEquals(new int[] {0x5F, 1}, range(command(-1), 0, 2));
		// 3 + 0x11 0x22 + 2 CRC + 3 zeros fill one 8-byte block.
		assertArrayEquals(v(3, 0x11, 0x22, crc16(new int[] {3, 0x11, 0x22}), 0, 0, 0),
				cardDes(session, range(command(-1), 2, 10), false));
	}

	@Test
	public void dataFilesPlainEncipheredAndMaced() throws Exception {
		int[] session = seq(0x40, 16);
		// Used as a settings answer: byte 0 is the status, byte 2 the communication mode (0 plain,
		// 1 MACed, 3 enciphered), and bytes 5..7 a little-endian size, here 256.
		int[] plainFile = {0, 0, 0, 0x00, 0x00, 0x00, 0x01, 0x00};
		// The card's 0xAF answers ask for more data; each command carries at most 60 bytes.
		script(plainFile, v(0xAF), v(0xAF), ok());
		byte[] data = bytes(seq(0, 130));
		assertEquals(0, s8.fw_write_desfire(hdev, (byte) 1, 0, 130, data, bytes(session)));
		// 8 header bytes + 52 data = 60; then 59 and 19 more follow behind 0xAF, 130 in all.
		assertArrayEquals(v(0x3D, 1, 0, 0, 0, 130, 0, 0, seq(0, 52)), command(1));
		assertArrayEquals(v(0xAF, seq(52, 59)), command(2));
		assertArrayEquals(v(0xAF, seq(111, 19)), command(3));

		script(plainFile, ok(seq(0x30, 16)));
		byte[] read = new byte[16];
		assertEquals(0, s8.fw_read_desfire(hdev, (byte) 1, 0x10, 16, read, bytes(session)));
		// Offset 0x10 and length 16, each in three little-endian bytes.
		assertArrayEquals(new int[] {0xBD, 1, 0x10, 0, 0, 16, 0, 0}, command(-1));
		assertArrayEquals(seq(0x30, 16), ints(read));

		// Enciphered: the card sends data and CRC, padded, enciphered with the session key.
		int[] secret = seq(0xA0, 8);
		// 8 data + 2 CRC + 6 zeros = 16, two DES blocks.
		int[] enciphered = cardDes(session, v(secret, crc16(secret), new int[6]), true);
		script(new int[] {0, 0, 3, 0x00, 0x00, 0x20, 0, 0}, ok(enciphered));
		read = new byte[8];
		assertEquals(0, s8.fw_read_desfire(hdev, (byte) 1, 0, 8, read, bytes(session)));
		assertArrayEquals(secret, ints(read));

		// MACed: the data, then the first 4 bytes of its 3DES CBC encryption.
		// The caller's array, of exactly the data's size, is left as it was.
		script(new int[] {0, 0, 1, 0x00, 0x00, 0x20, 0, 0}, ok());
		data = bytes(secret);
		assertEquals(0, s8.fw_write_desfire(hdev, (byte) 1, 0, 8, data, bytes(session)));
		// One block of data, so the MAC is the first 4 bytes of that single cipher block.
		assertArrayEquals(v(0x3D, 1, 0, 0, 0, 8, 0, 0, secret, range(cardDes(session, secret, true), 0, 4)), command(-1));
		assertArrayEquals(secret, ints(data));

		// Enciphered write: data, CRC, padding to 8, enciphered with the session key.
		int[] twenty = seq(0x60, 20);
		script(new int[] {0, 0, 3, 0x00, 0x00, 0x20, 0, 0}, ok());
		data = bytes(twenty);
		assertEquals(0, s8.fw_write_desfire(hdev, (byte) 1, 0, 20, data, bytes(session)));
		assertArrayEquals(new int[] {0x3D, 1, 0, 0, 0, 20, 0, 0}, range(command(-1), 0, 8));
		// 20 data + 2 CRC + 2 zeros = 24, three blocks.
		assertArrayEquals(v(twenty, crc16(twenty), 0, 0), cardDes(session, range(command(-1), 8, 32), false));
		assertArrayEquals(twenty, ints(data));
	}

	@Test
	public void valueFilesCreditAndDebitThenCommit() {
		int[] valueFile = {0, 2, 0, 0x00, 0x00, 0, 0, 0};
		// Commands run getvalue; two settings answers, credit, commit; one settings answer, debit,
		// commit.
		script(ok(0x78, 0x56, 0x34, 0x12), valueFile, valueFile, ok(), ok(), valueFile, ok(), ok());
		int[] value = new int[1];
		assertEquals(0, s8.fw_getvalue_desfire(hdev, (byte) 3, value, new byte[16]));
		assertArrayEquals(new int[] {0x6C, 3}, command(0));
		// The answer bytes 78 56 34 12 read little-endian.
		assertEquals(0x12345678, value[0]);
		assertEquals(0, s8.fw_credit_desfire(hdev, (byte) 3, 300, new byte[16]));
		// 300 = 0x012C goes as 2C 01 00 00.
		assertArrayEquals(new int[] {0x0C, 3, 0x2C, 1, 0, 0}, command(3));
		assertArrayEquals(new int[] {0xC7}, command(4));
		assertEquals(0, s8.fw_debit_desfire(hdev, (byte) 3, 5, new byte[16]));
		assertArrayEquals(new int[] {0xDC, 3, 5, 0, 0, 0}, command(6));
		assertArrayEquals(new int[] {0xC7}, command(7));
	}

	@Test
	public void recordFiles() throws Exception {
		int[] recordFile = {0, 4, 0, 0x00, 0x00, 8, 0, 0};
		// Settings, write, commit for the write; settings, read; clear, commit.
		script(recordFile, ok(), ok(), recordFile, ok(seq(0x50, 8)), ok(), ok());
		assertEquals(0, s8.fw_writeRecord_desfire(hdev, (byte) 4, 0, 8, bytes(seq(0x50, 8)), new byte[16]));
		assertArrayEquals(v(0x3B, 4, 0, 0, 0, 8, 0, 0, seq(0x50, 8)), command(1));
		assertArrayEquals(new int[] {0xC7}, command(2));
		byte[] read = new byte[8];
		int[] recordSize = new int[1], n = new int[1];
		// Offset 0 and one record; the record size comes from the settings, and n counts bytes.
		assertEquals(0, s8.fw_readRecord_desfire(hdev, (byte) 4, 0, 1, read, recordSize, n, new byte[16]));
		assertArrayEquals(new int[] {0xBB, 4, 0, 0, 0, 1, 0, 0}, command(4));
		assertEquals(8, recordSize[0]);
		assertEquals(8, n[0]);
		assertArrayEquals(seq(0x50, 8), ints(read));
		assertEquals(0, s8.fw_clearRecord_desfire(hdev, (byte) 4));
		assertArrayEquals(new int[] {0xEB, 4}, command(5));
		assertArrayEquals(new int[] {0xC7}, command(6));

		// MACed write of a 16-byte record: the MAC is the last block's first 4 bytes.
		int[] session = seq(0x40, 16), record = seq(0x70, 16);
		script(new int[] {0, 4, 1, 0x00, 0x00, 16, 0, 0}, ok(), ok());
		byte[] data = bytes(record);
		assertEquals(0, s8.fw_writeRecord_desfire(hdev, (byte) 4, 0, 16, data, bytes(session)));
		// With 16 bytes the MAC is bytes 8..11 of the CBC output, the start of its second block;
		// command(-2) skips the commit.
		assertArrayEquals(v(0x3B, 4, 0, 0, 0, 16, 0, 0, record, range(cardDes(session, record, true), 8, 12)), command(-2));
		assertArrayEquals(record, ints(data));

		// Two 16-byte records come back whole; a refused read returns the card's status.
		int[] bigRecords = {0, 4, 0, 0x00, 0x00, 16, 0, 0};
		script(bigRecords, ok(seq(0x50, 32)), bigRecords, v(0xBE));
		read = new byte[32];
		assertEquals(0, s8.fw_readRecord_desfire(hdev, (byte) 4, 0, 2, read, recordSize, n, new byte[16]));
		assertEquals(32, n[0]);
		assertArrayEquals(seq(0x50, 32), ints(read));
		assertEquals((byte) 0xBE, s8.fw_readRecord_desfire(hdev, (byte) 4, 0, 2, read, recordSize, n, new byte[16]));
	}

	@Test
	public void commitsAndAbortsTransactions() {
		// The second commit is refused with 0x0C, which becomes its result.
		script(ok(), v(0x0C), ok());
		assertEquals(0, s8.fw_commitTransfer_desfire(hdev));
		assertArrayEquals(new int[] {0xC7}, command(-1));
		assertEquals(0x0C, s8.fw_commitTransfer_desfire(hdev));
		assertEquals(0, s8.fw_abortTransfer_desfire(hdev));
		assertArrayEquals(new int[] {0xA7}, command(-1));
	}
}
