package fendelor.nms;

//#ifdef MESSAGES
/**
 * Interface f<fc>r Klassen welche Daten empfangen k<f6>nnen
 */
public interface INmsReceiver {

	/**
	 * Wird aufgerufen wenn ein neues Nachrichtenobjekt verf<fc>gbar
	 * ist.
	 * @param pMsg Die Nachricht.
	 */
	public boolean notifyMessage(NMS pMsg);
	/**
	 * Wird aufgerufen wenn neue Daten verf<fc>gbar sind.
	 * @param pData Die Daten.
	 * @param pType Der MIME-Type der Daten.
	 */
	public boolean notifyMessage(byte[] pData, String pType);
}
//#endif
