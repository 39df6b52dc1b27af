/*
 * Reads GPS data from a named file or stream source instead of a device. It offers only a raw
 * input stream: supportLines is false, readLine returns null and there is no output stream. The
 * constructor and fromString both open the stream, and toString returns the name for
 * serialization.
 */
package fendelor.gps;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstraction of a gps receiver reading from a file.
 */
public class GpsReaderFile implements IGpsReader
{
  private String mFileName=null;
  private InputStream mInputStream=null;

  public  GpsReaderFile()
  {
  }

  public  GpsReaderFile(String s) throws Exception
  {
    mFileName = s;
    fromString(s);
  }

  public InputStream getInputStream()
  {
    return mInputStream;
  }

  public OutputStream getOutputStream() throws Exception
  {
    return null;
  }

  public String readLine()
  {
    return null;
  }

  public boolean supportLines()
  {
    return false;
  }

  public String toString()
  {
    return mFileName;
  }

  public void fromString( String string ) throws Exception
  {
    mFileName = string;
    mInputStream = new myInputStream( string );
  }

  public void close() throws Exception
  {
    mInputStream.close();
  }
}
