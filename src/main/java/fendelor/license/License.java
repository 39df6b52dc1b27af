package fendelor.license;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import fendelor.apps.common.ApplicationKeyEx;
import fendelor.apps.navBrowser.NavBrowserInfoPublisher;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import java.math.BigInteger;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * A license bound to a device, an installation and a user id, with an optional validity period
 * stored in the info string.
 */
public class License extends LicenseRequest
{
	/**
	 * "#00#" + Int(startTime) + Int(endTime) start time is start date of period, end time is last day of period, both are seconds
	 */
	private static final String StartEndTimeMagic = "#00#";


	
	public byte[] mSignature;
	
	public static final int LIC_MOD_DEFAULT	=	0;
	public static final int LIC_MOD_NO_RSA	=	1;		// create license without running through rsa

	public static final int MAX_INFO_STR_LEN = 26;
	
	public String mInfo;
	
	public long getStartTime()
	{
		if (mInfo.startsWith(StartEndTimeMagic))
			return (long)extractInt(mInfo, StartEndTimeMagic.length()+0)*1000; // stored in seconds, returned in milliseconds
		return 0;
	}

	public long getEndTime()
	{
		if (mInfo.startsWith(StartEndTimeMagic))
			return (long)extractInt(mInfo, StartEndTimeMagic.length()+4)*1000; // stored in seconds, returned in milliseconds
		return 0;
	}

	/**
	 * xors the first 20 bytes of both keys
	 * @param aKey1 first key
	 * @param aKey2 second key
	 * @return the combined key
	 */
	public static byte[] combineKeys(byte[] aKey1, byte[] aKey2)
	{
		byte[] result = new byte[20];
		for (int i=0; i<20; ++i)
			result[i] = (byte)(aKey1[i] ^aKey2[i]);
		return result;
	}
	
	protected void fromStream(InputStream aIn) throws Exception
	{
		super.fromStream(aIn);
		DataInputStream in = convert2datainputstream(aIn);
		mInfo = in.readUTF();
		in.read(mSignature);
	}

	public void toStream(OutputStream aOut) throws Exception
	{
		super.toStream(aOut);
		DataOutputStream out=convert2dataoutputstream(aOut);
		String s= mInfo;
		if (s.length()>MAX_INFO_STR_LEN)
			s = s.substring(0, MAX_INFO_STR_LEN);
		out.writeUTF(s);
		out.write(mSignature);
		
	}

	public static byte[] padKey(byte[] aKey)
	{
		byte[] result = new byte[20];
		for (int i=0; i<result.length; ++i)
			result[i] = aKey[i%aKey.length];
		return result;
	}


	/**
	 * Combines the signature with the creation time stamp, the application id and the device id
	 * @return the combined key
	 * @throws Exception
	 */
	public byte[] getContentIdAndRemoteKey() throws Exception
	{
		byte[] idKey = int2key(mCreationTimeStamp);
		byte[] userKey = userid2key(NavBrowserInfoPublisher.getApplicationId());
		byte[] k = combineKeys(mSignature, idKey);
		k = combineKeys(k, userKey);
		k =  combineKeys(k, ApplicationKeyEx.getDeviceId());
		return k;
	}

	/**
	 * 
	 * @return true= License is valid
	 * @throws Exception 
	 */
	public boolean verifyLicense() throws Exception
	{

		if ((mInstallationId!=0) && (mInstallationId!=NavBrowserInfoPublisher.getInstallationId()))
			return false;
		if (!equalBytes(ApplicationKeyEx.getDeviceId(), mDeviceId))
			return false;
		String userId = NavBrowserInfoPublisher.getApplicationId();
		if ((!mUserId.equals("xxxxx") && !userId.equals(mUserId)))		// "xxxxx" is valid for all users
			return false;
		return true;

	}
	
	/**
	 * @return true if both arrays have the same length and content
	 */
	static boolean equalBytes(byte[] aA, byte[] aB)
	{
		if (aA.length!=aB.length)
			return false;
		for (int i=0; i<aA.length; ++i)
			if (aA[i]!=aB[i])
				return false;
		return true;
	}
	
	public static byte[] userid2bytes(String aUserId)
	{
		byte[] buf = new byte[aUserId.length()];
		for (int i = 0; i < buf.length; ++i)
			buf[i] = (byte) aUserId.charAt(i);
		return buf;
	}


	public byte[] getBytes() throws Exception
	{
		return getBytes(0);
	}
	
	public byte[] getBytes(int aMode) throws Exception
	{
		byte[] buf = getBytesInt();
		if (buf.length<RsaKeyLen)
		{
			byte[] rsaBuf = new byte[RsaKeyLen];
			for (int i=0; i<buf.length; ++i)
				rsaBuf[i] = buf[i];
			buf = rsaBuf;
		}
		if ((aMode&LIC_MOD_NO_RSA)==0)
			buf = encryptRSA(buf, 0, buf.length);

		buf = encrypt(true, buf, 0, buf.length, null);
		return buf;
	}

	static int RsaKeyLen = 128;
	static BigInteger mod = new BigInteger("00AA4A87C01AD0D378DDBA2797E2B8816ABCDB5AB1D94EBACC90EB90DA4C0343495"
			+ "294CB80C86620CC44E25A3DF37D78A4F1914C2E6345E4EE2590DD3D"
			+ "D77873CF61D56C75E8053F061833D939587B7E2258E2BD170E6284D"
			+ "4CFFE0A893940BECE6AF1CA84CCF806D263658F8A38FF9797C4C1F"
			+ "DA5216F33D4158B28B6FCA6140B", 16);
	static BigInteger pubExp = new BigInteger("71AEFF11", 16);

	/**
	 * No rsa encryption is done here, the buffer is returned unchanged
	 */
	public static byte[] encryptRSA(byte[] aBuf, int aOfs, int aLen)
	{
		return aBuf;
	}


	
	public byte[] decryptRSA(byte[] aBuf, int aOfs, int aLen)
	{
		 AsymmetricBlockCipher e;
		 try
		 {
			 e = new RSAEngine();
			 RSAKeyParameters params = new RSAKeyParameters(false, mod, pubExp);
			 e.init(true, params);
			 aBuf = e.processBlock(aBuf, aOfs, aLen);
		 }
		 catch (Exception ex)
		 {
			 // on failure the input is returned unchanged
		 }

		return aBuf;
	}

	/**
	 * Create the license from its encrypted bytes
	 * @param aObjectBytes
	 * @throws Exception 
	 */
	public License(byte[] aObjectBytes) throws Exception
	{
		mSignature =new byte[20];
		mInfo = "";
		byte[] t = encrypt(false, aObjectBytes, 0, aObjectBytes.length,null);
		 
		byte[] t2 = decryptRSA(t,0, t.length);
		fromStream (new ByteArrayInputStream(t2));
	}

	public void setStartEndTimeStamp(long aStartTime, long aEndTime)
	{
		StringBuffer info=new StringBuffer();
		info.append(StartEndTimeMagic);
		appendInt(info, (int)(aStartTime/1000) - 1);		// 1 sec before the start
		appendInt(info, (int)(aEndTime/1000)+1);		// 1 sec after the end
		mInfo = info.toString();
	}

	public static byte[] int2key(int aId)
	{
		return int2byte(new int[]{aId, aId, aId, aId, aId});
	}

	private static int byte2intSingle(byte[] aBuf)
	{
		int result=0;
		for (int i=0; i<4; ++i)
			result^= (aBuf[i]&0xff)<<(8*i);
		return result;
	}

	public static byte[] int2byte(int[] aIds)
	{
		byte[] ip=new byte[aIds.length*4];
		for (int i=0; i<ip.length; ++i)
			ip[i] = 0;
		for (int i=0; i<aIds.length; ++i)
		{
			ip[i*4+0]^= (byte)((aIds[i]>>>0)&0xff);
			ip[i*4+1]^= (byte)((aIds[i]>>>8)&0xff);
			ip[i*4+2]^= (byte)((aIds[i]>>>16)&0xff);
			ip[i*4+3]^= (byte)((aIds[i]>>>24)&0xff);
		}
		return ip;
	}
	
	private static void appendInt(StringBuffer aRes, int i4)
	{
		byte[] b = int2byte(new int[]{i4});
		for (int i = 0; i < b.length; ++i)
			aRes.append((char)b[i]);
	}
	
	private static int extractInt(String aStr, int aIdx)
	{
		byte[] buf = new byte[4];
		for (int i = 0; i < buf.length; ++i)
			buf[i] = (byte)aStr.charAt(aIdx + i);
		return byte2intSingle(buf);
	}


}
