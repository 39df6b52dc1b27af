/*
 * A stream over the inherited mIs that rewrites only the first four bytes read and passes later
 * bytes unchanged, while stopping at the inherited mLimit. MODE_PATCH overwrites those bytes with
 * a fixed header, and MODE_XOR XORs them with a fixed key. The counter pos is shared by both read
 * methods, so mixing single-byte and array reads continues at the right byte.
 */
package fendelor.io;

import java.io.IOException;

public class PatchInputStream extends FileInputStream
{
	public static final int MODE_PATCH = 0;
	public static final int MODE_XOR = 1;

	private static final int[] JPG_PATCH = {	0xff, 0xd8, 0xff, 0xe0	};
	private static final int[] JPG_PATCH_XOR = {	170, 234, 16, 21	};

    /**
     * Number of leading bytes already rewritten; it rises to the table length (4) and then stays
     * there.
     */
    private int pos = 0;
	private int mMode;


	public PatchInputStream(int mode)
	{
		mMode = mode;
	}

	public int read() throws java.io.IOException
	{
		if (mByteCount < mLimit)
		{
			int b = mIs.read();
			if (b != -1)
			{
                if (mMode == MODE_XOR)
                {
                    if (pos < JPG_PATCH_XOR.length)
                    {
                        b = b ^ JPG_PATCH_XOR[pos];
                        pos++;
                    }
                }
                else
                {
                    if (pos < JPG_PATCH.length)
                    {
                        // In patch mode the byte just read is discarded, but it still counts
                        // toward mByteCount.
                        b = JPG_PATCH[pos];
                        pos++;
                    }
                }
                mByteCount++;
			}
			return b;
		}
		else
			return -1;
	}

	/**
	 * Requests no more than the bytes left before mLimit. Example: a first 10-byte read in XOR
	 * mode alters only b[off] through b[off+3]. A 0 or -1 from mIs is returned as is, without
	 * changing any state.
	 */
	public int read(byte[] b, int off, int len) throws java.io.IOException
	{
		if (mByteCount < mLimit)
		{
			int n = mIs.read(b, off, Math.min(len, mLimit - mByteCount));
			if (n > 0)
			{
                mByteCount += n;

                if (mMode == MODE_XOR)
                {
                    for (int i=0; pos<JPG_PATCH_XOR.length && i<n; i++)
                    {
                        b[off++] ^= (byte)JPG_PATCH_XOR[pos];
                        pos++;
                    }
                }
                else
                {
                    for (int i=0; pos<JPG_PATCH.length && i<n; i++)
                    {
                        b[off++] = (byte)JPG_PATCH[pos];
                        pos++;
                    }
                }
			}
			return n;
		}
		else
			return -1;
	}
}
