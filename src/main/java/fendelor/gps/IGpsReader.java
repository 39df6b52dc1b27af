package fendelor.gps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import fendelor.util.IMySerialize;

/**
 * Abstracts a gps receiver.
 */
public interface IGpsReader extends IMySerialize
{

  InputStream getInputStream();

  OutputStream getOutputStream() throws Exception;

  /**
   * When false, readLine yields nothing useful and data has to come from getInputStream.
   */
  boolean supportLines();

  /**
   * Reads the next nmea-sentence from input.
   *
   * @return String containing characters until (but without) \n, null if end of stream
   */
  String readLine() throws IOException ;

  void close() throws Exception;
}
