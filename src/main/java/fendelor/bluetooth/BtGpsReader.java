package fendelor.bluetooth;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import fendelor.apps.common.Application;
import fendelor.gps.IGpsReader;
import fendelor.util.Log;

public class BtGpsReader implements IGpsReader{

	/**
	 * All fields stay null after the no-argument constructor until fromString is called.
	 */
	StreamConnection mConnection;
	String mConnectionUrl;

	InputStream mInputStream=null;
    OutputStream mOutputStream=null;

    /**
     * Constructor
     */
    public BtGpsReader()
    {
    }

    /**
     * Constructor
     * @param connectionUrl
     * @throws Exception
     */
	public BtGpsReader(String connectionUrl)throws Exception
	{
		init(connectionUrl);
	}

	/**
	 * Initializes the stream.
	 * @param connectionUrl
	 * @throws Exception
	 */
	private void init(String connectionUrl)throws Exception
	{
		mConnectionUrl=connectionUrl;
		mConnection = null;
		try{
			mConnection = (StreamConnection) Connector.open(mConnectionUrl);
		} catch (Exception e){
			Log.logErrorNoUi("BtGpsReader- Connector.open failed! Url:\""+mConnectionUrl+"\"",e);
			throw e;
		}
		try
		{
            mInputStream = mConnection.openInputStream();
		} catch (Exception e)
            {
                Log.logErrorNoUi("BtGpsReader- openInputStream() failed! ("+mConnectionUrl+")",e);
                // Closes the connection before rethrowing so a failed stream open leaves no open
                // connection behind.
                mConnection.close();
                throw e;
            }
	}

    /**
     * Each close has its own try so one failure does not skip the rest. Streams close before the
     * connection. Fields are nulled, so a second call does nothing.
     */
    public void close() throws Exception
    {
        try{if (mInputStream!=null){mInputStream.close();}}catch(Exception e){}
        try{if (mOutputStream!=null){mOutputStream.close();}}catch(Exception e){}
        try{if (mConnection!=null){mConnection.close();}}catch(Exception e){}

        mOutputStream=null;
        mInputStream=null;
        mConnection=null;
        Application.gc();
    }

   /**
    * Only the {@link TextGpsReader} support lines. This method returns always null.
    */
    public String readLine()
    {
        return null;
    }

    /**
     * Only the {@link TextGpsReader} support lines. This method returns always false.
     */
    public boolean supportLines()
    {
        return false;
    }

	public InputStream getInputStream(){return mInputStream;}

	/**
	 * Opened lazily and only once under the lock, so concurrent callers share one stream. Throws
	 * if the connection was never opened or is already closed.
	 */
	public OutputStream getOutputStream()throws Exception
    {
        synchronized(this)
        {
    		if (mOutputStream==null)
                mOutputStream = mConnection.openOutputStream();
    		return mOutputStream;
        }
	}


	/**
	 * Returns the url
	 */
    public String toString()
    {
        return mConnectionUrl;
    }

    /**
     * Creates a new stream for the given url.
     * @param url
     * @throws Exception
     */
    public void fromString(String url)throws Exception
    {
        init(url);
    }
}
