/*
 * Passes every InputStream call, including mark, reset and skip, straight to a wrapped stream that
 * subclasses can replace through setForwardTo.
 */
package fendelor.io;

import java.io.IOException;
import java.io.InputStream;

/************************************************************************************************

 	Klasse, die alle Inputstreamfunktionen an einen internen Inputstream
 	weiterleitet.

************************************************************************************************/
public class InputStreamForwarder extends InputStream
{
	/**
	 * Protected so subclasses can reach or swap the target; null until a stream is set.
	 */
	protected InputStream mInputStream=null;
	
	public InputStreamForwarder(InputStream inputstream)
	{
		setForwardTo(inputstream);
	}
	

	/**
	 * Leaves no target, so setForwardTo must run before any other method is called.
	 */
	public InputStreamForwarder()
	{
	}
	
	public void setForwardTo(InputStream inputstream)
	{
		// Rejecting null here means the forwarding methods always have a target once set.
		if (inputstream == null)
			throw new RuntimeException("0111 Inputstream must not be null!");
		mInputStream = inputstream;
	}

	public int read() throws IOException 
	{
		return mInputStream.read();
	}

	public void close() throws IOException 
	{
		mInputStream.close();
	}

	public synchronized void reset() throws IOException 
	{
		mInputStream.reset();
	}

	public int available() throws IOException 
	{
		return mInputStream.available();
	}

	
    public int read(byte b[]) throws IOException {
        return mInputStream.read(b);
    }

    public int read(byte b[], int off, int len) throws IOException {
    	return mInputStream.read(b,off,len);
    }

    
    public synchronized void mark(int readlimit) {
    	mInputStream.mark(readlimit);
    }

    public boolean markSupported() {
        return mInputStream.markSupported();
    }

    public long skip(long n) throws IOException {
        return mInputStream.skip(n);
    }
	
	
}
