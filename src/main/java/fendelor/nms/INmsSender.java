package fendelor.nms;

//#ifdef MESSAGES
/**
 * Interface f<fc>r Klassen welche Daten versenden k<f6>nnen
 */

public interface INmsSender {
	/**
	 * F<fc>gt ein Nachrichtenobjekt zur Ausgangsliste hinzu.
	 * Der R<fc>ckgabewert unterscheidet sich
	 * je nach Implementierung.
	 * @param pMsg Die Nachricht
	 * @throws Exception Exception mit der Fehlerklasse.
	 */
	public int sendMessage(NMS pMsg) throws Exception ;
	/**
	 * F<fc>gt Daten zur Ausgangsliste hinzu.
	 * @param pData Die Daten
	 * @param pType MIME-Type der Daten z.B. "image/jpeg".
	 * @throws Exception Exception mit der Fehlerklasse.
	 */
	public int sendMessage(byte[] pData, String pType) throws Exception ;
}
//#endif
