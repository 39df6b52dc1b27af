package fendelor.protocol.nmea0183;

/**
 * Field indexes count comma-separated fields, with 0 the sentence type.
 */
public interface ISentence
{
	/**
	 * Liefert den Typ des Sentences
	 * 
	 * @return
	 */
	String getTypeName();
	
	String toString();
	
	/**
	 * Setzt einen Wert auf Basis seiner Position
	 * @param index
	 * @param value
	 * @return
	 */
	boolean setValue( int index, String value);
}
