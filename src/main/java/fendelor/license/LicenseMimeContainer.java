package fendelor.license;

import fendelor.nms.NmsManager;

/**
 * The binary SMS envelope for licence data: the type short (read by NmsManager.getType), then the
 * data. 512 marks a licence request, 1024 a licence.
 */
public class LicenseMimeContainer
{
	public short mMagic;
	public byte[] mData;

	public static byte[] packageData(short aMagic, byte[] aData)
	{
		byte[] result = new byte[2 + aData.length];
		NmsManager.setType(result, aMagic);
		System.arraycopy(aData, 0, result, 2, aData.length);
		return result;
	}

	public static LicenseMimeContainer unpackageData(byte[] aBytes) throws Exception
	{
		LicenseMimeContainer container = new LicenseMimeContainer();
		container.mMagic = NmsManager.getType(aBytes);
		container.mData = new byte[aBytes.length - 2];
		System.arraycopy(aBytes, 2, container.mData, 0, container.mData.length);
		return container;
	}
}
