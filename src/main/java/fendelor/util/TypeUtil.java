package fendelor.util;

/**
 * Reads and writes numbers in byte arrays, big-endian.
 */
public class TypeUtil
{
	public static short getShort(int offset, byte[] a)
	{
		return (short) (((a[offset] & 0xff) << 8) | (a[offset + 1] & 0xff));
	}

	public static void setShort(int offset, byte[] a, int value)
	{
		a[offset] = (byte) (value >> 8);
		a[offset + 1] = (byte) value;
	}
}
