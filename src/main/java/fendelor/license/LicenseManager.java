package fendelor.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import fendelor.apps.common.Application;
import fendelor.apps.common.ApplicationKeyBase;
import fendelor.lang.StringTable;
import fendelor.license.payment.ApemapLicenseProvider;
import fendelor.util.Log;
import fendelor.util.Seal;
import fendelor.util.StringHelper;

/**
 * The store of the licences this device holds. A licence counts only while it verifies for this
 * device, installation and user and the current time lies inside its period.
 */
public class LicenseManager
{
	private static final String RECORD_STORE_NAME = "licenses";

	/** The full version's licence is bound to no content: its content id is all zero. */
	private static final byte[] APP_CONTENT_ID = new byte[ApplicationKeyBase.KEY_LEN];

	/** Application property (JAD/manifest) that may offer the full version's licence, in hex. */
	private static final String PROPERTY_APP_LICENSE = "License";

	private static LicenseManager mInstance;

	/** LicenseRS */
	private Vector mLicenses = new Vector();

	public static synchronized LicenseManager me()
	{
		if (mInstance == null)
		{
			mInstance = new LicenseManager();
			try
			{
				mInstance.load();
			}
			catch (Exception e)
			{
				Log.logErrorNoUi(StringTable.mError_0130, e);
				mInstance.mLicenses.removeAllElements();
			}
		}
		return mInstance;
	}

	public static void initStatic()
	{
		mInstance = null;
	}

	/**
	 * The licence store has no settings of its own.
	 */
	public static void initProperties()
	{
	}

	private void load() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
		try
		{
			RecordEnumeration enm = rs.enumerateRecords(null, null, false);
			while (enm.hasNextElement())
			{
				LicenseRS lic = new LicenseRS();
				lic.mRecordId = enm.nextRecordId();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(lic.mRecordId)));
				lic.mContentId = new byte[in.readUnsignedByte()];
				in.readFully(lic.mContentId);
				lic.mRemoteKeyNr = in.readInt();
				lic.mLicenseBytes = new byte[in.readUnsignedShort()];
				in.readFully(lic.mLicenseBytes);
				mLicenses.addElement(lic);
			}
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	private void save(LicenseRS aLic) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeByte(aLic.mContentId.length);
		out.write(aLic.mContentId);
		out.writeInt(aLic.mRemoteKeyNr);
		out.writeShort(aLic.mLicenseBytes.length);
		out.write(aLic.mLicenseBytes);
		byte[] rec = bos.toByteArray();

		RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
		try
		{
			if (aLic.mRecordId > 0)
				rs.setRecord(aLic.mRecordId, rec, 0, rec.length);
			else
				aLic.mRecordId = rs.addRecord(rec, 0, rec.length);
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	/**
	 * A licence is one RSA block; bytes of any other length cannot have passed License.decryptRSA.
	 */
	private static License parse(byte[] aBytes) throws Exception
	{
		if (aBytes.length != License.RsaKeyLen)
			throw new Exception("Invalid license length " + aBytes.length);
		return new License(aBytes);
	}

	private static boolean isValid(License aLic) throws Exception
	{
		if (!aLic.verifyLicense())
			return false;
		long now = System.currentTimeMillis();
		if (aLic.getStartTime() != 0 && now < aLic.getStartTime())
			return false;
		if (aLic.getEndTime() != 0 && now > aLic.getEndTime())
			return false;
		return true;
	}

	private synchronized LicenseRS findStored(byte[] aContentId)
	{
		for (int i = 0; i < mLicenses.size(); ++i)
		{
			LicenseRS lic = (LicenseRS)mLicenses.elementAt(i);
			if (License.equalBytes(lic.mContentId, aContentId))
				return lic;
		}
		return null;
	}

	/**
	 * @return the stored licence for the content if it still holds, else null
	 */
	private License getValidLicense(byte[] aContentId) throws Exception
	{
		LicenseRS rs = findStored(aContentId);
		if (rs == null)
			return null;
		License lic = parse(rs.mLicenseBytes);
		if (!isValid(lic))
			return null;
		return lic;
	}

	/**
	 * @return true if the full version is licensed
	 */
	public boolean isApemapLicense()
	{
		return hasLicenseForContent(APP_CONTENT_ID);
	}

	public boolean hasLicenseForContent(byte[] aContentId)
	{
		try
		{
			return getValidLicense(aContentId) != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * @return the record of the licence for the content if it still holds, else null
	 */
	public LicenseRS findLicense(byte[] aContentId) throws Exception
	{
		if (getValidLicense(aContentId) == null)
			return null;
		return findStored(aContentId);
	}

	/**
	 * Stores the licence if it verifies and its period holds; it replaces a stored licence for the
	 * same content.
	 * @return the message for the user, or null if the licence is refused
	 */
	public String addLicense(byte[] aLicenseBytes) throws Exception
	{
		License lic = parse(aLicenseBytes);
		if (!isValid(lic))
			return null;
		synchronized (this)
		{
			LicenseRS rs = findStored(lic.mContentId);
			if (rs == null)
				rs = new LicenseRS();
			rs.mContentId = lic.mContentId;
			rs.mRemoteKeyNr = lic.mRemoteKeyNr;
			rs.mLicenseBytes = aLicenseBytes;
			save(rs);
			if (!mLicenses.contains(rs))
				mLicenses.addElement(rs);
		}
		return "Lizenz für " + StringHelper.bytes2hex(lic.mContentId) + " wurde gespeichert.";
	}

	/**
	 * Imports the full version's licence if the application offers one and none is stored yet.
	 */
	public void requestImportApemapLicense()
	{
		try
		{
			String hex = Application.getInstance().getMidletProperty(PROPERTY_APP_LICENSE);
			if (hex == null || hex.trim().length() == 0 || isApemapLicense())
				return;
			if (addLicense(StringHelper.hex2bytes(hex.trim())) == null)
				Log.logErrorNoUi(StringTable.mError_0136);
		}
		catch (Exception e)
		{
			Log.logErrorNoUi(StringTable.mError_0136, e);
		}
	}

	/**
	 * Starts the purchase dialog for the content.
	 */
	public void requestLicenseForContentUi(String aContentIdHex)
	{
		new ApemapLicenseProvider().startGetLicense(aContentIdHex);
	}

	/**
	 * Keys the seal with the key of the stored licence for the content.
	 */
	public Seal setupSeal(Seal aSeal, byte[] aContentId) throws Exception
	{
		License lic = getValidLicense(aContentId);
		if (lic == null)
			throw new Exception(StringTable.mError_0136);
		aSeal.seal_key(lic.getContentIdAndRemoteKey(), 0);
		return aSeal;
	}
}
