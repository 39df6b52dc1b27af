/*
 * Declares a GPS reader source by display name and creates readers.
 */
package fendelor.gps;

public interface IGpsReaderMoniker
{
	
	public String getDisplayName();
	public IGpsReader createReader() throws Exception;
}
