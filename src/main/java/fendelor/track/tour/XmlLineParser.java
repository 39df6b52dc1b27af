package fendelor.track.tour;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Tokenizes one XML string by hand. Inside a tag, words, "=" and a tag '/' become separate parts.
 * Inside a tag quote characters are dropped, and line breaks are dropped everywhere.
 */
abstract class XmlLineParser {
	private String mTagName;
    private boolean mStartTag=false;
	private boolean mEndTag=false;
	private Hashtable mAttributes=new Hashtable();

	// Callbackmethoden
	// tagname: Name des Tags
	// attributes : Attribute des Tags
	protected abstract void onStartTag(String tagname, Hashtable attributes) throws Exception;

    // tagname: Name des Tags
	protected abstract void onEndTag(String tagname) throws Exception;

    // Text ausserhalb eines Tags wurde gefunden
    // text: Inhalt des Textes
	protected abstract void onTextFound(String text) throws Exception;

    /**
	 * Fügt einen String an einen Vektor an, sofern er nicht leer ist
     *
	 * @param vector
	 * @param str
	 */
	private static void addElementNotEmpty(Vector vector, String str) {
    	if (str!=null && str.length()>0) {
    		vector.addElement(str);
    	}
    }
	
	/**
	 * Parsen einen Tags
	 * Hier wird der Tag aufgearbeitet
	 * 
	 * @param tagParts
	 */
	private void parseTag(Vector tagParts) {
		// Reset first, so an empty tag "<>" fires no callback.
		mTagName="";
		mStartTag=false;
		mEndTag=false;
		if (tagParts.size()<1) {
			return;
		}
		
		int startIdx=0;
		int endIdx=tagParts.size();
		
		if (((String)tagParts.elementAt(startIdx)).equals("/")) {
			mEndTag=true;
			startIdx++;
		} else {
			mStartTag=true;
		}
		// A trailing "/" marks a self-closing tag, so both onStartTag and onEndTag fire.
		if (((String)tagParts.elementAt(endIdx-1)).equals("/")) {
			mEndTag=true;
			--endIdx;
		}

		mTagName=(String)tagParts.elementAt(startIdx++);

		// The same Hashtable is reused and cleared for every tag; an onStartTag that keeps
		// attributes must copy them.
		mAttributes.clear();
		// Attributes are read as triples of name, "=" and value. The middle token is not checked,
		// and an incomplete trailing triple is ignored.
		for (int i=startIdx; i<endIdx-2; i+=3) {
			String attr=(String)tagParts.elementAt(i);
			String equal=(String)tagParts.elementAt(i+1);
			String value=(String)tagParts.elementAt(i+2);
			
			mAttributes.put(attr,value);
		}
    }
	
	/**
     * Parsen einen XML-Textes
	 * 
	 * @param xmlLine 
	 * @throws Exception
	 */
	public void load(String xmlLine) throws Exception {
		boolean inTag=false;
		char quote=0;     // aktuelles Anfuehrungszeichen, 0 = ausserhalb
		StringBuffer xmlPart=new StringBuffer();
		Vector tagParts=new Vector();
		int len=xmlLine.length();
		
		for (int i=0; i<len; i++) {
			char c=xmlLine.charAt(i);
			
			switch (c) {
			case '\n':
			case '\r':
				break;
				
			case '/': {
				// Nur ein '/' direkt nach '<' oder vor '>' gehoert zum Tag
				boolean tagSlash=i>0 && xmlLine.charAt(i-1)=='<' || i<len-1 && xmlLine.charAt(i+1)=='>';
				if (!tagSlash) {
					xmlPart.append(c);
					break;
				}
			}
			// Tag-'/' wird wie ein Trenner behandelt
			case ' ':
			case '=':
				if (inTag && quote==0) {
					addElementNotEmpty(tagParts, xmlPart.toString());
					if (c!=' ') {
						tagParts.addElement(String.valueOf(c));
					}
					xmlPart=new StringBuffer();
				} else {
					xmlPart.append(c);
				}
				break;
				
			case '"':
			case '\'':
				// Inside a tag a quote character toggles quoting and is not kept; the other kind of quote
				// inside a quoted part stays literal. Outside a tag it is ordinary text.
				if (!inTag) {
					xmlPart.append(c);
				} else if (quote==0) {
					quote=c;
				} else if (quote==c) {
					quote=0;
				} else {
					xmlPart.append(c);
				}
				break;
				
			case '<':
				if (quote==0) {
					String text=xmlPart.toString();
					// Whitespace-only text between tags is not reported, but the text left at the
					// end is reported as it is.
					if (text.trim().length()>0) {
						onTextFound(text);
					}
					xmlPart=new StringBuffer();
					inTag=true;
				} else {
					xmlPart.append(c);
				}
				break;
				
			case '>':
				if (quote==0) {
					addElementNotEmpty(tagParts, xmlPart.toString());
					parseTag(tagParts);
					if (mStartTag) {
						onStartTag(mTagName,mAttributes);
					}
					if (mEndTag) {
						onEndTag(mTagName);
					}
					xmlPart=new StringBuffer();
					tagParts=new Vector();
					inTag=false;
				} else {
					xmlPart.append(c);
				}
				break;
				
			default:
				xmlPart.append(c);
				break;
			}
		}
		if (xmlPart.length()>0) {
			onTextFound(xmlPart.toString());
		}
    }
}
