/*
 * XORs data with a 20-byte pad built from the key and a subkey number, cycling through the pad
 * from a position that persists between calls.
 */
package fendelor.util;

public class SealLight
{
	private byte[] mXorPad=new byte[20];
	private int mXorPadPos=0;
	private int mSubkeyNr=0;
	public byte[] mId=null;

	public void seal_reset()
	{
		// Start position is (n + 10) mod 20; e.g. n = 15 starts at pad byte 5.
		mXorPadPos=(mSubkeyNr+10) % mXorPad.length;
	}

	public boolean compareId(byte[] anId)
	{
		if (mId==null || anId==null) return false;
		if (mId.length!=anId.length) return false;
		for (int i=0;i<mId.length;i++)
		{
			if (mId[i]!=anId[i]) return false;
		}
		return true;
	}

	public void seal_key(byte[] buf,int n)
	{
		for (int i=0;i<buf.length;i++)
		{
			// buf longer than 20 bytes throws; pad bytes past buf's length keep their earlier
			// values.
			mXorPad[i]=(byte)(buf[i]^(i+n));
		}
    	mSubkeyNr=n;
        seal_reset();
	}

	public void seal_encrypt(byte[] data,int start,int num)
	{
		int i=start;
		int max=num+start;
		if (max>data.length) max=data.length;
		while (i<max)
		{
	    	data[i]^=mXorPad[mXorPadPos];
			i++;
			mXorPadPos=(mXorPadPos+1) % mXorPad.length;
		}
	}

	public void seal_decrypt(byte[] data,int start,int num)
	{
		seal_encrypt(data,start,num);
	}
}
