/*
 * Checks pl_javacall's ciphers, checksums and packing against published vectors, or against the
 * JDK's own DESede cipher driven directly as the reference. The static helpers convert between hex
 * text, the one-byte-per-char arrays the library takes and the byte arrays the JDK takes.
 */
package FWPubLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class pl_javacallTest {

	/**
	 * Reads two hex digits per char, so an odd trailing digit is dropped: "0A1" gives the single
	 * char 0x0A.
	 */
	static char[] bytes(String hex) {
		char[] out = new char[hex.length() / 2];
		for (int i = 0; i < out.length; i++)
			out[i] = (char) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return out;
	}

	@Test
	public void tripleDesDecryptsThePublishedDesVectorWithEqualHalvesAndTwoKeys() throws Exception {
		// Equal halves make K1 = K2 = K3, so this 3DES run gives the same result as single DES
		// under 133457799BBCDFF1.
		char[] key = bytes("133457799BBCDFF1133457799BBCDFF1");
		char[] out = new char[8];
		// With a zero IV and a single block, the CBC XOR changes nothing, so the result is plain
		// block decryption. The cipher text is given in lower case, which the hex reader accepts.
		assertEquals(0, pl_javacall.tripledecry_CBC(key, new char[8], "85e813540f0ab405".toCharArray(), 16, out));
		assertArrayEquals(bytes("0123456789ABCDEF"), out);

		// Two keys: K1, K2, K1 encryption of one block, checked against the JDK's DESede.
		char[] key2 = bytes("0123456789ABCDEF23456789ABCDEF01");
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		// The JDK needs all 24 key bytes, so K1 is written out again as K3, matching the copy des3
		// makes itself.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw(bytes("0123456789ABCDEF23456789ABCDEF010123456789ABCDEF")), "DESede"));
		byte[] cipher = c.doFinal(raw(bytes("5468652071756663")));
		char[] hex = new char[16];
		pl_javacall._hex_a(hex, chars(cipher), 16);
		pl_javacall.tripledecry_CBC(key2, new char[8], hex, 16, out);
		assertArrayEquals(bytes("5468652071756663"), out);
	}

	@Test
	public void sendModeChainsEachBlockThroughTheDecipheredOneBefore() throws Exception {
		char[] key = bytes("00112233445566778899AABBCCDDEEFF");
		char[] icv = bytes("0102030405060708");
		char[] plain = bytes("A0A1A2A3A4A5A6A7B0B1B2B3B4B5B6B7");
		char[] hex = new char[32];
		pl_javacall._hex_a(hex, plain, 32);
		char[] out = new char[16];
		pl_javacall.tripledecry_CBC_sendMode(key, icv, hex, 32, out);

		Cipher d = Cipher.getInstance("DESede/ECB/NoPadding");
		d.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw(bytes("00112233445566778899AABBCCDDEEFF0011223344556677")), "DESede"));
		// Recomputes send mode by hand: C1 = D(P1 XOR icv), then C2 = D(P2 XOR C1).
		byte[] c1 = d.doFinal(xor(raw(plain), 0, raw(icv)));
		byte[] c2 = d.doFinal(xor(raw(plain), 8, c1));
		assertArrayEquals(chars(concat(c1, c2)), out);

		// Encryption in CBC gives the plain bytes back when deciphered in CBC.
		char[] enc = new char[16];
		pl_javacall.tripleencry_CBC_sendMode(key, icv, plain, 16, enc);
		pl_javacall._hex_a(hex, enc, 32);
		pl_javacall.tripledecry_CBC(key, icv, hex, 32, out);
		assertArrayEquals(plain, out);
	}

	@Test
	public void aes128MatchesFips197AndDecryptsBack() {
		char[] key = bytes("000102030405060708090A0B0C0D0E0F");
		char[] data = bytes("00112233445566778899AABBCCDDEEFF");
		// A zero IV over one block makes CBC equal to a single AES encryption, so the FIPS-197
		// block result applies.
		pl_javacall.Cipher_CBC(new char[16], key, data, 16);
		assertArrayEquals(bytes("69C4E0D86A7B0430D8CDB78070B4C55A"), data);
		pl_javacall.InvCipher_CBC(new char[16], key, data, 16);
		assertArrayEquals(bytes("00112233445566778899AABBCCDDEEFF"), data);
	}

	@Test
	public void crcsMatchIso14443AndDesfire() {
		char[] first = new char[1], second = new char[1];
		// The CRC_A of 00 00 is 0x1EA0, and first holds the low byte, so the pair prints as
		// "A01E".
		pl_javacall.ComputeCrc(1, bytes("0000"), 2, first, second);
		assertEquals("A01E", hex(first[0], second[0]));
		pl_javacall.ComputeCrc(1, bytes("1234"), 2, first, second);
		assertEquals("26CF", hex(first[0], second[0]));
		pl_javacall.ComputeCrc(2, bytes("000000"), 3, first, second);
		assertEquals("CCC6", hex(first[0], second[0]));
		char[] crc = new char[4];
		// 0x340BC6D9 is the bitwise NOT of the usual CRC32 check value 0xCBF43926, since no final
		// inversion is done; written least significant byte first, it reads D9 C6 0B 34.
		pl_javacall.ComputeCrc32("123456789".toCharArray(), 9, crc);
		assertArrayEquals(bytes("D9C60B34"), crc);
	}

	@Test
	public void bytePackingTeaXorAndMac() throws Exception {
		char[] b = new char[3];
		pl_javacall.ULToMultiByte(0x123456, b, 3, 1);
		assertArrayEquals(bytes("123456"), b);
		pl_javacall.ULToMultiByte(0x123456, b, 3, 0);
		assertArrayEquals(bytes("563412"), b);
		int[] v = new int[1];
		// b now holds 56 34 12; order 0 takes b[0] as the least significant byte, which gives back
		// 0x123456, while order 1 gives 0x563412.
		pl_javacall.MultiByteToUL(b, 3, 0, v);
		assertEquals(0x123456, v[0]);
		pl_javacall.MultiByteToUL(b, 3, 1, v);
		assertEquals(0x563412, v[0]);

		int[] words = {0, 0};
		// mode is passed as ' ' because fwcom_tea never reads it; a zero key over zero words gives
		// the expected pair.
		pl_javacall.fwcom_tea(new int[4], ' ', words);
		assertArrayEquals(new int[] {0x41EA3A0A, 0x94BAA940}, words);
		assertEquals(0x01 ^ 0x02 ^ 0x04, pl_javacall.genXor(bytes("010204"), 3));

		// MAC: 3DES CBC, IV 0, over zero-padded blocks; the first 4 bytes of the last block.
		char[] key = bytes("00112233445566778899AABBCCDDEEFF");
		char[] mac = new char[4];
		// The 10 bytes are padded to 16, so the MAC must equal bytes 8 to 11 of the CBC output
		// over that padded data.
		pl_javacall.getMAC(bytes("0102030405060708090A"), 10, mac, key);
		char[] enc = new char[16];
		pl_javacall.tripleencry_CBC_sendMode(key, new char[8], bytes("0102030405060708090A000000000000"), 16, enc);
		assertArrayEquals(Arrays.copyOfRange(enc, 8, 12), mac);
	}

	static String hex(char... c) {
		StringBuilder s = new StringBuilder();
		for (char x : c)
			s.append(String.format("%02X", (int) x));
		return s.toString();
	}

	/**
	 * Keeps only the low 8 bits of each char.
	 */
	static byte[] raw(char[] c) {
		byte[] b = new byte[c.length];
		for (int i = 0; i < c.length; i++)
			b[i] = (byte) c[i];
		return b;
	}

	/**
	 * The mask keeps each value in the range 0 to 255, so byte -1 becomes 0xFF rather than 0xFFFF.
	 */
	static char[] chars(byte[] b) {
		char[] c = new char[b.length];
		for (int i = 0; i < b.length; i++)
			c[i] = (char) (b[i] & 0xFF);
		return c;
	}

	/**
	 * XORs the 8 bytes of a starting at off with the first 8 bytes of b.
	 */
	static byte[] xor(byte[] a, int off, byte[] b) {
		byte[] r = new byte[8];
		for (int i = 0; i < 8; i++)
			r[i] = (byte) (a[off + i] ^ b[i]);
		return r;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
