package fendelor.gps;

import fendelor.util.IDbgComponent;

public interface IGpsReceiver extends IDbgComponent
{
	
	// constants for startup search
	public static final int MODE_NO_SEARCH = 1; // never search
	public static final int MODE_SEARCH = 2; // search only if possible
	public static final int MODE_FORCE_SEARCH = 3; // force search
	
	/**
	 * raSearch takes one of the MODE_* constants above to choose startup search behaviour.
	 */
	public void connect(int raSearch) throws Exception;
	
	public void disconnect() throws Exception;
	
	public boolean isConnected();
}
