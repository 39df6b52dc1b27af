/*
 * Connects to a GPS receiver over a serial port and reads it line by line. connect opens the port
 * URL, then an input stream wrapped in a BufferedReader, then an output stream. The output stream
 * carries the optional $STA command after connecting and $STO before closing. toString and
 * fromString turn the object into its URL and back, and fromString reconnects. readLine turns a
 * long run of empty reads into an IOException.
 */
package fendelor.gps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;

import fendelor.apps.common.Application;
import fendelor.io.BufferedReader;
import fendelor.util.Log;

/**
 * Abstraction of a gps receiver connected via a serial comm port.
 */
public class GpsReaderComm implements IGpsReader
{
  String mConnectionUrl=null;
  CommConnection mConnection;
  InputStream mInputStream=null;
  OutputStream mOutputStream=null;
  BufferedReader mReader=null;
  /**
   * When true, $STA is written after a successful connect and $STO before the connection is
   * closed.
   */
  boolean mSendStartStop=false;

  /**
   * Builds an unconnected instance with all streams null; only fromString connects it.
   */
  public GpsReaderComm()
  {
  }

  public GpsReaderComm( String connectionUrl,boolean sendStartStop) throws Exception
  {
    mConnectionUrl = connectionUrl;
    mSendStartStop = sendStartStop;
    // connect reports failure by returning false rather than throwing, so a port that cannot be
    // opened still yields an object, with null streams, and no start command is sent.
    if ( connect())
      if ( mSendStartStop )
        sendStart();
  }


  /**
   * Writes the command bytes terminated by CR LF and flushes so the device receives them at once;
   * any failure is logged and returned as false.
   */
  private boolean sendStart()
  {
    String strStart="$STA\r\n";
  	try
    {
      mOutputStream.write(strStart.getBytes());
      mOutputStream.flush();
    }
    catch ( Exception e )
    {
      Log.logErrorNoUi("Unable to send start command");
      return false;
    }
    return true;
  }

  /**
   * Mirror of sendStart with the $STO command, used by close while the connection is still open.
   */
  private boolean sendStop()
  {
    String strStop="$STO\r\n";
  	try
    {
      mOutputStream.write(strStop.getBytes());
      mOutputStream.flush();
    }
    catch ( Exception e )
    {
      Log.logErrorNoUi("Unable to send stop command");
      return false;
    }
    return true;
  }

  /**
   * Counts consecutive null results from mReader; any non-null line resets it to zero.
   */
  int errCounter;

  public String readLine() throws IOException
  {
    String ret = mReader.readLine();
    if (ret == null)
    {
      errCounter++;
      // Example: nineteen nulls in a row each return null, and the twentieth throws instead; one
      // good line in between restarts the count from zero.
      if (errCounter == 20)
        throw new IOException("Comm IO reached!");
    }
    else
      errCounter = 0;
    return ret;
  }

  public boolean supportLines()
  {
    return true;
  }

  /**
   * Opens port, input and output in that order; if a later step fails, whatever was opened before
   * is closed and its field set to null, and false is returned instead of an exception.
   */
  private boolean connect()
  {
    //Open our serial com port
    try
    {
      mConnection = (CommConnection) Connector.open(mConnectionUrl);
    }
    catch (Exception ce)
    {
      mConnection = null;
      Log.logErrorNoUi("Unable to open port \"" + mConnectionUrl + "\" " + ce);
      return false;
    }
    try
    {
      mInputStream = mConnection.openInputStream();
      mReader = new BufferedReader( new InputStreamReader(mInputStream),160);
    }
    catch ( Exception e )
    {
      mInputStream = null;
      try
      {
        mConnection.close();
      }
      catch ( Exception e2 )
      {
      }
      finally
      {
        mConnection = null;
      }
      Log.logErrorNoUi("Unable to open input stream");
      return false;
    }
    try
    {
      mOutputStream = mConnection.openOutputStream();
    }
    catch ( Exception e )
    {
      mOutputStream = null;
      try
      {
        mInputStream.close();
      }
      catch ( Exception e2 )
      {
      }
      finally
      {
        mInputStream = null;
      }
      try
      {
        mConnection.close();
      }
      catch ( Exception e2 )
      {
      }
      finally
      {
        mConnection = null;
      }
      Log.logErrorNoUi("Unable to open output stream");
      return false;
    }
    return true;
  }


  /**
   * Sends the stop command first, while the output stream still exists, then closes input, output
   * and connection. Each step has its own try so that one failing close does not skip the rest.
   */
  public void close() throws Exception
  {
    try
    {
      if ( mConnection != null && mSendStartStop)
        sendStop();
    }
    catch ( Exception e )
    {
    }
    try
    {
      if ( mInputStream != null )
        mInputStream.close();
    }
    catch ( Exception e )
    {
    }
    try
    {
      if ( mOutputStream != null )
        mOutputStream.close();
    }
    catch ( Exception e )
    {
    }
    try
    {
      if ( mConnection != null )
        mConnection.close();
    }
    catch ( Exception e )
    {
    }
    mOutputStream = null;
    mInputStream = null;
    mConnection = null;
    Application.gc();
  }

  public InputStream getInputStream()
  {
    return mInputStream;
  }

  /**
   * Reopens the output stream on the existing connection when it is null; the lock keeps two
   * concurrent callers from opening it twice.
   */
  public OutputStream getOutputStream() throws Exception
  {
    synchronized ( this )
    {
      if (mOutputStream == null)
        mOutputStream = mConnection.openOutputStream();
      return mOutputStream;
    }
  }

  /**
   * The URL is the serialized form of this reader; fromString takes it back.
   */
  public String toString()
  {
    return mConnectionUrl;
  }

  public void fromString( String string ) throws Exception
  {
    mConnectionUrl = string;
    // A reader restored this way always sends start and stop, whatever flag the original instance
    // had.
    mSendStartStop = true;
    if ( connect())
        sendStart();
  }
}
