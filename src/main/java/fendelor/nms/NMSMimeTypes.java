package fendelor.nms;

//#ifdef MESSAGES
/**
 * Liste bekannter MIME-Types.
 */
public class NMSMimeTypes {
	/**
	 * Integer type code rather than a MIME string; the only entry defined here.
	 */
	public final static int TRACK=1;
}
//#endif
