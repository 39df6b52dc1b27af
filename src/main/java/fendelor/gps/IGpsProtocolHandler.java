package fendelor.gps;

/**
 * Reads GPS information from a gps reader.
 */
public interface IGpsProtocolHandler
{

  void setReader( IGpsReader reader);

  /**
   * GpsReceiverBase treats IOException as an I/O error and ProtocolLightWeightException as a parse
   * error. Any other exception forces an immediate reconnect.
   */
  IGpsInformation readGpsInformation() throws Exception;
}
