/*
 * Decrypts the first 512 bytes of a stream with a Seal cipher and passes the rest through,
 * counting against the inherited mLimit and mByteCount. Every instance uses one static Seal whose
 * key is set by setupSeal according to the crypt mode. Each constructor calls seal_reset on that
 * shared object, so creating a new stream resets the cipher state that any earlier stream is still
 * using.
 */
package fendelor.io;

import java.io.DataInputStream;
import java.io.IOException;

import fendelor.apps.common.ApplicationKey;
import fendelor.license.LicenseManager;
import fendelor.util.Seal;

/**
 * <code>SealDecryptStream</code> entschlüsselt einen Stream
 * mit dem SEAL-Algorithmus.
 */
public class SealDecryptStream extends FileInputStream
{
	/**
	 * One-byte buffer that lets read() use the array-based seal_decrypt.
	 */
	private byte[] mSingleByteArray = new byte[1];
	private int mDescryptSizeLimit = 512; // Laenge des verschluesselten Header-Bereiches
	private Seal mSeal = null;
	/**
	 * Shared cipher, created by the first getSeal call and cleared by initStatic.
	 */
	private static Seal mSealGlobal = null;
	/**
	 * Holds the mode of the last setup, or not set when that setup threw.
	 */
	private static int mSealGlobalMode = SealDecryptStream.CRYPT_MODE_NOT_SET;

	public static final int
            CRYPT_MODE_NOT_SET = -1,
            CRYPT_MODE_HANDY_SPECIFIC = 1,
            CRYPT_MODE_USER_SPECIFIC = 2,
            CRYPT_MODE_LICENSE_SPECIFIC = 3,
            CRYPT_MODE_PROF = 4;

    public static void initStatic()
    {
        mSealGlobal = null;
        mSealGlobalMode = SealDecryptStream.CRYPT_MODE_NOT_SET;
    }

	/**
	 * Records the new mode before keying, so the mode is already stored if keying throws.
	 * HANDY_SPECIFIC rekeys only when the previous mode differed, so repeated streams in that mode
	 * reuse the key. USER_SPECIFIC sets no key, LICENSE_SPECIFIC delegates to LicenseManager, and
	 * PROF derives a key from key and bytesOfKeyToUse. getSeal ignores the return value.
	 */
	private static Seal setupSeal(Seal seal, int mode, byte[] key, int bytesOfKeyToUse)
            throws Exception
	{
        int oldMode = mSealGlobalMode;

        mSealGlobalMode = mode;

		switch (mode)
		{
		case CRYPT_MODE_HANDY_SPECIFIC :
            // Schluessel nur neu setzen, wenn der Modus gewechselt hat
            if (oldMode != CRYPT_MODE_HANDY_SPECIFIC)
            {
                seal.seal_key(ApplicationKey.createContentKey(null, 0).Key, 0);
            }
			return seal;
		case CRYPT_MODE_USER_SPECIFIC :
            return null;
		case CRYPT_MODE_LICENSE_SPECIFIC :
			// Key vom License-Manager holen..
			LicenseManager l = null;
			l = LicenseManager.me();
			return (Seal)l.setupSeal(seal, key);
		case CRYPT_MODE_PROF :
            ApplicationKey.KeyPair appKey = ApplicationKey.createContentKey(key, bytesOfKeyToUse);
			seal.seal_key(appKey.Key, 0);
            return seal;
		}
		return null;
	}

    /**
     * Returns the shared instance even when setup threw or the mode set no key. An exception
     * resets the mode to NOT_SET, so the next HANDY_SPECIFIC call rekeys.
     */
    private static Seal getSeal(int mode, byte[] key, int bytesOfKeyToUse)
    {
        if (mSealGlobal == null)
            mSealGlobal = new Seal();
        try
        {
            setupSeal(mSealGlobal, mode, key, bytesOfKeyToUse);
        }
        catch (Exception ignore) { mSealGlobalMode = SealDecryptStream.CRYPT_MODE_NOT_SET; }
        return mSealGlobal;
    }


    public SealDecryptStream(DataInputStream is, int mode, byte[] key, int bytesOfKeyToUse)
    {
        mIs = is;
        mSeal = getSeal(mode, key, bytesOfKeyToUse);
        mSeal.seal_reset();
    }

	/**
	 * Passes null for the stream, so mIs stays null here.
	 */
	public SealDecryptStream(int mode, byte[] key, int bytesOfKeyToUse)
	{
        this(null, mode, key, bytesOfKeyToUse);
	}

	public int read() throws IOException
	{
		try
		{
			if (mByteCount >= mLimit)
				return -1;

			int ch = mIs.read();
			if (ch == -1)
				return ch;

            // Only bytes before the header limit are decrypted; for example byte 600 is returned
            // exactly as read.
            if (mDescryptSizeLimit <= 0 || mByteCount < mDescryptSizeLimit)
            {
                mSingleByteArray[0] = (byte)ch;
                mSeal.seal_decrypt(mSingleByteArray, 0, 1);

                ch = 0xFF & mSingleByteArray[0];
            }
			mByteCount++;

			return ch;
		}
		catch(IOException e)
		{
			throw e;
		}
	}

	public int read(byte[] b, int offset, int length) throws IOException
	{
		try
		{
			if (mByteCount >= mLimit)
				return -1;

			int limitDiff = mLimit - mByteCount;
			// Clipping the request keeps mByteCount from passing mLimit.
			int lengthCorrected = length > limitDiff ? limitDiff : length;

			int n = mIs.read(b, offset, lengthCorrected);
			if (n <=0)
				return n;

			int decLength = n;

			if (mDescryptSizeLimit >= 0)
			{
				// Example: with 500 bytes already consumed and n = 100, only the first 12 bytes
				// are decrypted; once mByteCount reaches 512, the difference is 0 or less and
				// nothing is decrypted.
				int descryptLimitDiff = mDescryptSizeLimit - mByteCount;
				decLength = descryptLimitDiff < decLength ? descryptLimitDiff : decLength;
			}

			if (decLength > 0)
				mSeal.seal_decrypt(b, offset, decLength);

			mByteCount += n;

			return n;
		}
		catch(IOException e)
		{
			throw e;
		}
	}

    /**
     * Uses mByteArray if it is already set, otherwise the superclass readFully. It decrypts in
     * place up to the header limit, counted from the current mByteCount, and returns that same
     * array.
     */
    public byte[] readFully() throws IOException
    {
		try
		{
            byte[] buf = mByteArray;
            if (buf == null)
                buf = super.readFully();

            int length = buf.length;

            int decLength = length;

            if (mDescryptSizeLimit >= 0)
            {
                int descryptLimitDiff = mDescryptSizeLimit - mByteCount;
                decLength = descryptLimitDiff < decLength ? descryptLimitDiff : decLength;
            }

            if (decLength > 0)
             mSeal.seal_decrypt(buf, 0, decLength);

            mByteCount += buf.length;

			return buf;
		}
		catch(IOException e)
		{
			throw e;
		}
    }

}
