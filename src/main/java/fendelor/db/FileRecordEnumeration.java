package fendelor.db;

/**
 * Walks the records a search found, forwards and backwards.
 */
public interface FileRecordEnumeration
{
	public boolean hasNextElement();

	public FileRecord getNextRecord();

	public boolean hasPreviousElement();

	public FileRecord getPreviousRecord();
}
