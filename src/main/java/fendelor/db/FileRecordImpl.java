/*
 * Holds one key and its value bytes exactly as given, returning the same references from its
 * getters.
 */
package fendelor.db;

public class FileRecordImpl implements FileRecord
{
	private String mKey;
	private byte[] mValue;

	public FileRecordImpl(String key, byte[] value)
	{
		mKey = key;
		mValue = value;
	}

	public String getKey()
	{
		return mKey;
	}

	public byte[] getValue()
	{
		return mValue;
	}
}
