package Lib;

import java.util.List;

import usbreader.UsbReader;

/** Small helpers for the USB tests: the reader's replies and the frames the library sent. */
public class UsbFrames {

	/** Queues an S8 reply: STX, tag, status, length, data, check byte. */
	public static void s8Reply(int status, Object... parts) {
		int[] data = v(parts);
		int[] p = new int[5 + data.length];
		p[0] = 0x02;
		p[1] = 0x05;
		p[2] = status;
		p[3] = data.length;
		System.arraycopy(data, 0, p, 4, data.length);
		UsbReader.queue(p);
	}

	/** Queues an S3 reply: two STX, SW1, SW2, length high byte first, data, check byte. */
	public static void s3Reply(int sw1, Object... parts) {
		int[] data = v(parts);
		int[] p = new int[7 + data.length];
		p[0] = p[1] = 0x02;
		p[2] = sw1;
		p[4] = data.length >> 8;
		p[5] = data.length & 0xFF;
		System.arraycopy(data, 0, p, 6, data.length);
		UsbReader.queue(p);
	}

	/** The OUT packet number i (negative counts from the end), as unsigned ints. */
	public static int[] sent(int i) {
		List<byte[]> all = UsbReader.sent();
		return ints(all.get(i < 0 ? all.size() + i : i));
	}

	/** Bytes as unsigned ints. */
	public static int[] ints(byte[] b) {
		int[] r = new int[b.length];
		for (int k = 0; k < b.length; k++)
			r[k] = b[k] & 0xFF;
		return r;
	}

	/** Bytes from, to (exclusive) of the OUT packet i. */
	public static int[] sent(int i, int from, int to) {
		return java.util.Arrays.copyOfRange(sent(i), from, to);
	}

	/** Checks the OUT packet i from its command byte (index 2) on against the given bytes. */
	public static void assertFrame(int i, Object... fromCommand) {
		int[] want = v(fromCommand);
		org.junit.Assert.assertArrayEquals(want, sent(i, 2, 2 + want.length));
	}

	/** Flattens ints, int arrays and strings (one int a char) into one array. */
	public static int[] v(Object... parts) {
		java.util.ArrayList<Integer> out = new java.util.ArrayList<>();
		for (Object o : parts) {
			if (o instanceof Integer)
				out.add((Integer) o);
			else if (o instanceof int[])
				for (int x : (int[]) o)
					out.add(x);
			else
				for (char c : o.toString().toCharArray())
					out.add((int) c);
		}
		return out.stream().mapToInt(Integer::intValue).toArray();
	}

	public static int[] seq(int from, int count) {
		int[] r = new int[count];
		for (int k = 0; k < count; k++)
			r[k] = (from + k) & 0xFF;
		return r;
	}

	public static char[] chars(int... v) {
		char[] c = new char[v.length];
		for (int k = 0; k < v.length; k++)
			c[k] = (char) v[k];
		return c;
	}
}
