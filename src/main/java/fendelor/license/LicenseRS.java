package fendelor.license;

/**
 * One stored licence record: the content it opens, the remote key number it was issued for and
 * the licence bytes as they were received.
 */
public class LicenseRS
{
	public byte[] mContentId;
	public int mRemoteKeyNr;
	public byte[] mLicenseBytes;
	/** Id of the record in the licence RecordStore. */
	int mRecordId;
}
