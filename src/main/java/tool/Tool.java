/*
 * Reads big-endian integers from byte arrays.
 */
package tool;

public class Tool {

	/**
	 * The big-endian integer in len bytes of b at off.
	 */
	public static int getInt(byte[] b, int off, int len) {
		int value = 0;
		for (int i = off; i < off + len; i++)
			value = (value << 8) | (b[i] & 0xff);
		return value;
	}
}
