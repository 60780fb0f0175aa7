package FWPubLib;

import Lib.General.Convert;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptography, checksums and byte packing for the DESFire, key loading and CPU card commands.
 * Every buffer holds one byte per char; only the low 8 bits of each char are read.
 */
public class pl_javacall {

	public pl_javacall() {
	}

	/**
	 * Writes hexLen upper-case hex chars into hex for the hexLen/2 bytes of bytes.
	 */
	public static void _hex_a(char[] hex, char[] bytes, int hexLen) {
		new Convert().hex2asc(hex, bytes, hexLen / 2);
	}

	/**
	 * 3DES CBC decryption, IV icv[0..7], of the hexLen/2 bytes given as hex text in hex; the
	 * plain bytes go into out. Returns 0.
	 */
	public static int tripledecry_CBC(char[] key, char[] icv, char[] hex, int hexLen, char[] out) {
		byte[] data = fromHex(hex, hexLen);
		byte[] chain = toBytes(icv, 8);
		for (int off = 0; off + 8 <= data.length; off += 8) {
			byte[] block = Arrays.copyOfRange(data, off, off + 8);
			byte[] plain = des3(key, block, Cipher.DECRYPT_MODE);
			for (int i = 0; i < 8; i++)
				out[off + i] = (char) ((plain[i] ^ chain[i]) & 0xFF);
			chain = block;
		}
		return 0;
	}

	/**
	 * DESFire send mode: C_i = D_K(P_i XOR C_i-1) with C_0 = icv, over the hexLen/2 bytes given
	 * as hex text in hex; the C_i go into out. Returns 0.
	 */
	public static int tripledecry_CBC_sendMode(char[] key, char[] icv, char[] hex, int hexLen, char[] out) {
		return sendMode(key, icv, fromHex(hex, hexLen), out, Cipher.DECRYPT_MODE);
	}

	/**
	 * 3DES CBC encryption, IV icv[0..7], of len raw bytes of data into out. Returns 0.
	 */
	public static int tripleencry_CBC_sendMode(char[] key, char[] icv, char[] data, int len, char[] out) {
		return sendMode(key, icv, toBytes(data, len), out, Cipher.ENCRYPT_MODE);
	}

	/**
	 * AES-128 CBC encryption of len bytes of data in place, IV icv[0..15].
	 */
	public static void Cipher_CBC(char[] icv, char[] key, char[] data, int len) {
		aesCbc(icv, key, data, len, Cipher.ENCRYPT_MODE);
	}

	/**
	 * AES-128 CBC decryption of len bytes of data in place, IV icv[0..15].
	 */
	public static void InvCipher_CBC(char[] icv, char[] key, char[] data, int len) {
		aesCbc(icv, key, data, len, Cipher.DECRYPT_MODE);
	}

	/**
	 * ISO 14443-3 CRC16 of len bytes: type 1 (CRC_A) starts at 0x6363, type 2 (CRC_B) at 0xFFFF
	 * and is inverted at the end. The low byte goes into first[0], the high byte into second[0].
	 */
	public static void ComputeCrc(int type, char[] data, int len, char[] first, char[] second) {
		int crc = (type == 1) ? 0x6363 : 0xFFFF;
		for (int i = 0; i < len; i++) {
			int b = (data[i] ^ crc) & 0xFF;
			b = (b ^ (b << 4)) & 0xFF;
			crc = ((crc >> 8) ^ (b << 8) ^ (b << 3) ^ (b >> 4)) & 0xFFFF;
		}
		if (type == 2)
			crc = ~crc & 0xFFFF;
		first[0] = (char) (crc & 0xFF);
		second[0] = (char) ((crc >> 8) & 0xFF);
	}

	/**
	 * CRC32 as DESFire EV1 uses it: reflected polynomial 0xEDB88320, initial 0xFFFFFFFF, no final
	 * inversion; least significant byte first into out[0..3].
	 */
	public static void ComputeCrc32(char[] data, int len, char[] out) {
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xEDB88320 : 0);
		}
		ULToMultiByte(crc, out, 4, 0);
	}

	/**
	 * Packs len bytes into value[0]; order 1 takes bytes[0] as the most significant byte, order 0
	 * as the least.
	 */
	public static void MultiByteToUL(char[] bytes, int len, int order, int[] value) {
		int v = 0;
		for (int i = 0; i < len; i++) {
			int b = bytes[order == 1 ? i : len - 1 - i] & 0xFF;
			v = (v << 8) | b;
		}
		value[0] = v;
	}

	/**
	 * Unpacks value into len bytes; order 1 puts the most significant byte at bytes[0], order 0
	 * the least.
	 */
	public static void ULToMultiByte(int value, char[] bytes, int len, int order) {
		for (int i = 0; i < len; i++) {
			char b = (char) ((value >>> (8 * i)) & 0xFF);
			bytes[order == 1 ? len - 1 - i : i] = b;
		}
	}

	/**
	 * 3DES CBC encryption, IV 0, of data padded with zeros to whole 8-byte blocks; the first 4
	 * bytes of the last block go into mac.
	 */
	public static void getMAC(char[] data, int len, char[] mac, char[] key) {
		byte[] padded = toBytes(data, len);
		padded = Arrays.copyOf(padded, (len + 7) / 8 * 8);
		char[] out = new char[padded.length];
		sendMode(key, new char[8], padded, out, Cipher.ENCRYPT_MODE);
		for (int i = 0; i < 4; i++)
			mac[i] = out[padded.length - 8 + i];
	}

	/**
	 * XOR of the len chars of data.
	 */
	public static int genXor(char[] data, int len) {
		int x = 0;
		for (int i = 0; i < len; i++)
			x ^= data[i];
		return x;
	}

	/**
	 * TEA encryption, 32 cycles, of the words data[0], data[1] in place under key[0..3]. mode is
	 * not read: the one caller needs encryption only.
	 */
	public static void fwcom_tea(int[] key, char mode, int[] data) {
		int y = data[0], z = data[1], sum = 0;
		final int delta = 0x9E3779B9;
		for (int n = 0; n < 32; n++) {
			sum += delta;
			y += ((z << 4) + key[0]) ^ (z + sum) ^ ((z >>> 5) + key[1]);
			z += ((y << 4) + key[2]) ^ (y + sum) ^ ((y >>> 5) + key[3]);
		}
		data[0] = y;
		data[1] = z;
	}

	// CBC chaining in which each block is XORed with the previous output and then run through
	// 3DES in the given mode: encryption gives plain CBC, decryption DESFire's send mode.
	private static int sendMode(char[] key, char[] icv, byte[] data, char[] out, int mode) {
		byte[] chain = toBytes(icv, 8);
		for (int off = 0; off + 8 <= data.length; off += 8) {
			byte[] block = new byte[8];
			for (int i = 0; i < 8; i++)
				block[i] = (byte) (data[off + i] ^ chain[i]);
			chain = des3(key, block, mode);
			for (int i = 0; i < 8; i++)
				out[off + i] = (char) (chain[i] & 0xFF);
		}
		return 0;
	}

	// One 8-byte block through 3DES with K1 = key[0..7], K2 = key[8..15], K3 = K1.
	private static byte[] des3(char[] key, byte[] block, int mode) {
		byte[] k = toBytes(key, 16);
		byte[] k24 = Arrays.copyOf(k, 24);
		System.arraycopy(k, 0, k24, 16, 8);
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(k24, "DESede"));
			return c.doFinal(block);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void aesCbc(char[] icv, char[] key, char[] data, int len, int mode) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
			c.init(mode, new SecretKeySpec(toBytes(key, 16), "AES"),
					new IvParameterSpec(toBytes(icv, 16)));
			byte[] result = c.doFinal(toBytes(data, len / 16 * 16));
			for (int i = 0; i < result.length; i++)
				data[i] = (char) (result[i] & 0xFF);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] toBytes(char[] chars, int len) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = (byte) chars[i];
		return b;
	}

	private static byte[] fromHex(char[] hex, int hexLen) {
		char[] b = new char[hexLen / 2];
		new Convert().asc2hex(b, hex, b.length);
		return toBytes(b, b.length);
	}
}
