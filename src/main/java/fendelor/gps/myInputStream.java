/*
 * Reads a file through a FileConnection and replays it. Unless the name ends in "trk", reaching
 * end of stream reopens the file and reading continues from its start, and every array read pauses
 * 300 ms.
 */
package fendelor.gps;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import fendelor.io.InputStreamForwarder;
import fendelor.util.Log;
import fendelor.util.StringHelper;

class myInputStream extends InputStreamForwarder
{
	FileConnection mFc = null;
	InputStream mIs = null;
	String mFilename;
	boolean mLoop = true;
	
	myInputStream(String filename) throws IOException
	{
		// Names ending in "trk" are read once; any other file restarts each time its end is
		// reached.
		mLoop = !filename.endsWith("trk");
		setForwardTo(openFile(filename));
	}
	
	private InputStream openFile(String filename) throws IOException
	{
		// Closes the stream and connection of the previous open so that each reopen on a loop
		// replaces them.
		if(mIs != null)
			mIs.close();
		if(mFc != null)
			mFc.close();
		
		mFc = (FileConnection) Connector.open(filename, Connector.READ);
		if(!mFc.exists()){
			mFc.close();
			throw new IOException(StringHelper.replaceVariables("0021 Konnte Datei nicht \u00f6ffnen! \"@\"",new String[]{filename}));
		}
		mIs = mFc.openInputStream();
		mFilename = filename;
		return mIs;
	}
	
	public int read() throws IOException
	{
		int t = super.read();
		// On end of stream the file is reopened and the byte is read from its start; an empty file
		// still yields -1 here.
		if(t < 0 && mLoop)
		{
			setForwardTo(openFile(mFilename));
			return super.read();
		}
		else
			return t;
	}
	
	public int read(byte[] b) throws IOException
	{
		int t = super.read(b);
		try {
			// The pause happens after every array read, including the one that hit end of stream;
			// single-byte reads do not pause.
			Thread.sleep(300);
		} catch (Exception e2) {
		}
		
		if(t < 0 && mLoop)
		{
			setForwardTo(openFile(mFilename));
			return super.read(b);
		}
		else
			return t;
	}
	
	public int read(byte[] b, int off, int len) throws IOException
	{
		int t = super.read(b, off, len);
		try {
			Thread.sleep(300);
		} catch (Exception e2) {
		}
		
		if(t < 0 && mLoop)
		{
			setForwardTo(openFile(mFilename));
			return super.read(b, off, len);
		}
		else
			return t;
	}
	
	public void close()
	{
		try
		{
			mInputStream.close();
			mFc.close();
		}
		catch(Exception e)
		{
			Log.logErrorNoUi("close failed!"+"\nError: "+e);
		}
	}
	
}
