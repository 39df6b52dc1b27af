package fendelor.license;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import fendelor.apps.common.ApplicationKeyBase;
import fendelor.apps.common.ApplicationKeyEx;
import fendelor.apps.navBrowser.NavBrowserInfoPublisher;
import fendelor.util.SealLight;

/**
 * A request for the licence of one content. It names the content, the licence and the remote key
 * number and binds them to this device, installation and user. License reads the same fields back.
 */
public class LicenseRequest extends ApplicationKeyBase
{
	/** Format version, written first. Any other value is refused when read. */
	static final int VERSION = 1;

	public byte[] mContentId;
	public byte[] mLicenseId;
	public int mRemoteKeyNr;
	public byte[] mDeviceId;
	public int mInstallationId;
	public String mUserId;
	public int mCreationTimeStamp;

	protected LicenseRequest()
	{
	}

	public LicenseRequest(byte[] aContentId, byte[] aLicenseId, int aRemoteKeyNr) throws Exception
	{
		mContentId = aContentId;
		mLicenseId = aLicenseId;
		mRemoteKeyNr = aRemoteKeyNr;
		mDeviceId = ApplicationKeyEx.getDeviceId();
		mInstallationId = NavBrowserInfoPublisher.getInstallationId();
		mUserId = NavBrowserInfoPublisher.getApplicationId();
		mCreationTimeStamp = (int)(System.currentTimeMillis() / 1000);
	}

	protected void fromStream(InputStream aIn) throws Exception
	{
		DataInputStream in = convert2datainputstream(aIn);
		int version = in.readUnsignedByte();
		if (version != VERSION)
			throw new Exception("Unknown license format " + version);
		mContentId = readBytes(in);
		mLicenseId = readBytes(in);
		mRemoteKeyNr = in.readInt();
		mDeviceId = readBytes(in);
		mInstallationId = in.readInt();
		mUserId = in.readUTF();
		mCreationTimeStamp = in.readInt();
	}

	public void toStream(OutputStream aOut) throws Exception
	{
		DataOutputStream out = convert2dataoutputstream(aOut);
		out.writeByte(VERSION);
		writeBytes(out, mContentId);
		writeBytes(out, mLicenseId);
		out.writeInt(mRemoteKeyNr);
		writeBytes(out, mDeviceId);
		out.writeInt(mInstallationId);
		out.writeUTF(mUserId);
		out.writeInt(mCreationTimeStamp);
	}

	private static byte[] readBytes(DataInputStream aIn) throws Exception
	{
		byte[] buf = new byte[aIn.readUnsignedByte()];
		aIn.readFully(buf);
		return buf;
	}

	private static void writeBytes(DataOutputStream aOut, byte[] aBuf) throws Exception
	{
		aOut.writeByte(aBuf.length);
		aOut.write(aBuf);
	}

	protected byte[] getBytesInt() throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		toStream(bos);
		return bos.toByteArray();
	}

	/**
	 * @return the request as sent: its fields, run through the transport seal
	 */
	public byte[] getBytes() throws Exception
	{
		byte[] buf = getBytesInt();
		return encrypt(true, buf, 0, buf.length, null);
	}

	/**
	 * Runs len bytes from ofs through a SealLight stream, the same way in both directions.
	 * @param aKey the seal key; null takes the transport key of ApplicationKeyEx
	 * @return a new array with the result
	 */
	protected byte[] encrypt(boolean aEncrypt, byte[] aBuf, int aOfs, int aLen, byte[] aKey)
	{
		if (aKey == null)
			aKey = ApplicationKeyEx.generate(new byte[KEY_LEN]);
		byte[] result = new byte[aLen];
		System.arraycopy(aBuf, aOfs, result, 0, aLen);
		SealLight seal = new SealLight();
		seal.seal_key(aKey, 0);
		if (aEncrypt)
			seal.seal_encrypt(result, 0, aLen);
		else
			seal.seal_decrypt(result, 0, aLen);
		return result;
	}
}
