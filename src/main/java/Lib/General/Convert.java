package Lib.General;

/**
 * Conversions between raw bytes, one per char, and their hexadecimal text. The target comes
 * first and len counts bytes.
 */
public class Convert {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Writes the len bytes of strhex as 2*len upper-case hex chars into strasc. Returns 0.
	 */
	public int hex2asc(char[] strasc, char[] strhex, int len) {
		for (int i = 0; i < len; i++) {
			strasc[2 * i] = HEX_DIGITS[(strhex[i] >> 4) & 0x0F];
			strasc[2 * i + 1] = HEX_DIGITS[strhex[i] & 0x0F];
		}
		return 0;
	}

	/**
	 * Reads 2*len hex chars of strasc, either case, into len bytes of strhex. Returns 0, or -1
	 * when a char is not a hex digit.
	 */
	public int asc2hex(char[] strhex, char[] strasc, int len) {
		for (int i = 0; i < len; i++) {
			int high = Character.digit(strasc[2 * i], 16);
			int low = Character.digit(strasc[2 * i + 1], 16);
			if (high < 0 || low < 0)
				return -1;
			strhex[i] = (char) ((high << 4) | low);
		}
		return 0;
	}
}
