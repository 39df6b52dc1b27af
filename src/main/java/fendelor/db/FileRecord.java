package fendelor.db;

/**
 * One record of a record store: a key and its value bytes.
 */
public interface FileRecord
{
	public String getKey();

	public byte[] getValue();
}
