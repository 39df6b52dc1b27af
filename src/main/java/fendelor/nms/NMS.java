/*
 * Models one message with a bit-flag type, sender name, address, text, optional choice list and
 * GPS position, and stores each message as a UTF-8 text file of key=value; fields in a lazily
 * resolved "nms" directory. The text constructor parses the format that toString(true, true)
 * writes, and msg comes last so the message text may itself contain ';'. Flag setters rewrite the
 * file once a message has a path, and save and delete raise the shared mChanged flag that
 * hasChanged reads and clears. Sender names are resolved against a static address list loaded from
 * PIM contacts or from a shifted-character cache file in the same directory.
 */
package fendelor.nms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import fendelor.apps.common.Application;
import fendelor.apps.common.ApplicationKey;
import fendelor.apps.common.PhoneInfo;
import fendelor.gui.GuiMaster;
import fendelor.io.BufferedReader;
import fendelor.location.Coordinate;
import fendelor.util.Log;
import fendelor.util.StringHelper;
import fendelor.util.StringTokenizer;
import fendelor.util.WmException;

/**
 * class NMS
 *
 * Flag für Daten und Art der NMS
 * TYPE_TXT         : lokale Text Nachricht             `00000001´ 0x0001
 * TYPE_HTTP        : HTTP Nachricht                    `00000010´ 0x0002
 * TYPE_SMS         : SMS Nachricht                     `00000100´ 0x0004
 * TYPE_VIEWED      : angeschaut oder nicht             `01000000´ 0x0040
 * TYPE_RESPONSABLE : Antowrt ist möglich               `10000000´ 0x0080
 * TYPE_TEMPLATE    : Vorlage                           `100000000´ 0x0100
 *
 */
public class NMS
{
  
public static final String PROPERTY_USE_NMS = "use NMS";
public static final String PROPERTY_USE_PIM = "use PIM";
public static final String PROPERTY_SYNC_PIM = "sync PIM";

public static String[] NMS_TYPES = { "NMS", "HTTP", "SMS" };


protected static final String NAME_NAME = "name";
protected static final String NAME_ADDRESS = "adr";
protected static final String NAME_LOCATION = "loc";
protected static final String NAME_MESSAGE = "msg";
protected static final String NAME_CHOICE = "ch";
protected static final String NAME_TYPE = "t";
protected static final String NAME_UNDEF = "Undef.";

protected static char SEP = '=';
protected static char END = ';';
protected static char LINE = '\n';

protected String mName;

protected String mAddress;

protected String mMessage;

/**
 * Written by toString as a comma list after ch=, with null entries written as empty items.
 */
protected String[] mChoice;

protected Coordinate mLocation;

protected String mNmsFilePath;

/**
 * Bit mask built from the TYPE_ constants; the text constructor overwrites it when a t= field is
 * present.
 */
protected int mType = TYPE_TXT;

/**
 * Static, so a save or delete on any instance is reported once by hasChanged.
 */
private static boolean mChanged;

/**
 * Resolved on first use by newFilePath, load or adrListPath, and reset to null by initStatic.
 */
public static String mNmsDir;
/**
 * Set here only when save creates a new non-template file; nothing in this class clears it.
 */
public static boolean mNewPimNms;

/**
 * Vector of Adr entries, null until loadPIMAdrList fills it; findName does no lookup while it is
 * null.
 */
private static Vector mAdrList;
/**
 * Checked once per contact in loadPIMAdrList, so stopPIMLoading ends the loop after the current
 * contact.
 */
private static boolean mStopPIMLoading;
/**
 * Gates loadPIMAdrList: while false it leaves mAdrList untouched and returns it as is.
 */
private static boolean mUsePIM;

/**
 * erzeugt eine neue Message vom Typ <i>NMS</i>.
 *
 * @param pName alternativer Name falls die Adresse nich im Adreßbuch steht
 * @param pAdr Adresse Nummer
 * @param pMessage Nachricht
 * @param pLocation GPS Position
 */
public NMS(final int pType, 
		   final String pName,
		   final String pAdr, 
		   final String pMessage, 
		   final Coordinate pLocation) 
{
	mType = pType;
	mName = pName;
	mAddress = pAdr;
	mMessage = pMessage;
	mLocation = pLocation;
	// A null or invalid location marks the message as a template; mNmsFilePath is still null here,
	// so setTemplate only sets the bit and writes no file.
	if (mLocation != null && mLocation.isValid() == true)
	{
		
	}
	else
	{
		setTemplate(true); 
	}
}

/**
 * erzeugt ein neues NMS Objekt aus einem gegebenen Text
 * @param pTxt der Text
 */
public NMS(final String pTxt) 
{
	String buffer;
	String tmp;
	// Tokens are split on ';' only, so a value containing ';' would break every field except msg,
	// which is handled from the raw text below.
	StringTokenizer stok = new StringTokenizer(pTxt, "" + END /*';' */);
	int pos = 0;
	while (stok.hasMoreTokens())
	{
		tmp = stok.nextToken();
		// Tracks where the current token starts in pTxt so the msg branch can read the original
		// text from that point.
		pos = pTxt.indexOf(tmp, pos);
		buffer = tmp;
		// The detailed file form puts '\n' after every ';', so every token after the first begins
		// with a newline that must go before the key prefix test.
		if (buffer.startsWith(LINE + "")) // '\n'
		{
			buffer = buffer.substring(1);
		}
		// Tokens without '=' yield null and are skipped, such as the trailing newline after the
		// last ';'.
		tmp = NMS.getValue(buffer);
		if (tmp == null)
		{
			continue;
		}
		if (buffer.startsWith(NAME_TYPE)) // t=0x0001;
		{
			// Parsed as decimal because toString writes mType as an int, e.g. TXT plus VIEWED is
			// stored as t=65.
			mType = Short.parseShort(tmp);
		}
		if (buffer.startsWith(NAME_LOCATION)) // loc=13.8123,51.0319, 12.7654,N 77.1234,E;
		{
			mLocation = new Coordinate(tmp);
		}
		if (buffer.startsWith(NAME_NAME)) // name=...;
		{
			mName = tmp;
		}
		if (buffer.startsWith(NAME_ADDRESS)) // adr=...;
		{
			mAddress = tmp;
		}
		if (buffer.startsWith(NAME_MESSAGE)) // msg=Einsatz...;
		{
			// msg is always the last field, so its value runs up to the final ';'.
			final int start = pTxt.indexOf(SEP, pos) + 1;
			final int end = pTxt.lastIndexOf(END);
			mMessage = end >= start ? pTxt.substring(start, end) : pTxt.substring(start);
			break;
		}
		// The stripped newline is not counted, so pos may sit one character early; indexOf on the
		// next token still finds the right start.
		pos += buffer.length();
		if (buffer.startsWith(NAME_CHOICE)) // ch=abc,123,xyz;
		{
			mChoice = StringHelper.split(tmp, ',', 10);
		}
	}
}

public void setMessage(final String pMessage)
{
	mMessage = pMessage;
}

public String getMessage()
{
	return mMessage == null ? "" : mMessage;
}

public String getShortMessage()
{
	// Longer texts are cut to leading whole words joined with no separator until at least 16
	// characters: "Einsatz am Bahnhof heute" gives "Einsatz", "Einsatzam", then "EinsatzamBahnhof"
	// and stops.
	if (mMessage.length() < 16)
	{
		return mMessage;
	}
	final StringBuffer ret = new StringBuffer();
	final StringTokenizer st = new StringTokenizer(mMessage, " "); 
	while (st.hasMoreElements() && ret.length() < 16)
	{
		ret.append(st.nextToken());
	}
	return ret.toString();
}

//CSOFF: RedundantModifierCheck FinalClassCheck
public Object clone()
{
	// Goes through the five-argument constructor, so the copy has no file path or choices, and
	// gets the template bit when the location is null or invalid.
	return new NMS(mType, mName, mAddress, mMessage, mLocation);
}
//CSON: RedundantModifierCheck FinalClassCheck

public String toString(final boolean pIsFile, final boolean pDetailed) 
{
	// With both flags set the result looks like "t=65;\nname=...;\nadr=...;\nmsg=...;\n", which is
	// what save writes and the text constructor reads back.
	final StringBuffer sb = new StringBuffer();
	sb.append(NAME_TYPE); // 't'
	sb.append(SEP); // '='
	sb.append(mType);
	sb.append(END); // ';'
	if (pDetailed == true)
	{
		sb.append(LINE); // '\n'
	}
	if (mLocation != null)
	{
		sb.append(NAME_LOCATION); // loc
		sb.append(SEP); // '='
		sb.append(mLocation != null ? mLocation.toString(1) : NAME_UNDEF);
		sb.append(END); // ';'
		if (pDetailed == true)
		{
			sb.append(LINE); // '\n'
		}
	}
	// Name, address and choices appear only in the file form; msg is always written last in both
	// forms.
	if (pIsFile == true)
	{
		if (mName != null)
		{
			sb.append(NAME_NAME); // name
			sb.append(SEP); // '='
			sb.append(mName.trim());
			sb.append(END); // ';'
			if (pDetailed == true)
			{
				sb.append(LINE); // '\n'
			}
		}
		if (mAddress != null)
		{
			sb.append(NAME_ADDRESS); // adr
			sb.append(SEP); // '='
			sb.append(mAddress.trim());
			sb.append(END); // ';'
			if (pDetailed == true)
			{
				sb.append(LINE); // '\n'
			}
		}
		if (mChoice != null) // ch=xxx,yyy,zzz;
		{
			sb.append(NAME_CHOICE); // ch
			sb.append(SEP); // '='
			for (int i = 0; i < mChoice.length; i++)
			{
				if (mChoice[i] != null)
				{
					sb.append(mChoice[i].trim());
				}
				if (i < mChoice.length - 1)
				{
					sb.append(',');
				}
			}
			sb.append(END); // ';'
			if (pDetailed == true)
			{
				sb.append(LINE); // '\n'
			}
		}
	}
	if (pDetailed == true)
	{
		sb.append(NAME_MESSAGE); // msg
		sb.append(SEP); // '='
		sb.append(mMessage.trim());
		sb.append(END); // ';'
		sb.append(LINE); // '\n'
	}
	else 
	{
		// msg
		sb.append(NAME_MESSAGE);
		sb.append(SEP); // '='
		// The flat form replaces newlines in the message with spaces so the whole record stays on
		// one line.
		final String swap = mMessage.replace(LINE, ' ');
	    sb.append(swap.trim());
		sb.append(END); // ';'
	}
	return sb.toString();
}

/**
 * gibt die gespeicherte Position zurück
 * @return Position als Coordinate
 */
public Coordinate getLocation()
{
	return mLocation;
}

public void setLocation(final Coordinate pLocation)
{
	mLocation = pLocation;
}

public void setAddress(final String pAdr)
{
	if (pAdr.equalsIgnoreCase(mAddress) == false)
	{
		mAddress = pAdr;
		findName();
	}
}

public String getAddress()
{
	return mAddress == null ? "" : mAddress;
}

/**
 * 
 * @return der Name oder, falls keiner gesetzt ist, die Adresse
 */
public String getName()
{
	if (mName == null)	
	{
		return getAddress();
	}
	return mName;
}

/**
 * String Representation des NMS Paketes
 * @return String Objekt mit allen Daten der NMS
 * (siehe auch {@link NMS#toHttp()})
 */
public String toString()
{
	return toString(true, true);
}

/**
 * baut aus einer NMS ein Array von Strings die zum Versenden über
 * die HTTP-Schnittsstelle geeignet sind
 * @return ein Array von Objekten, die alle erforderlichen Informationen
 * einer GPRS-NMS enthalten
 */
public String[] toHttp()
{
	// Three name/value pairs in fixed slots; slots 2 and 3 stay null when there is no location,
	// and the location uses format 3 instead of the file's format 1.
	final String[] ret = new String[6];
	ret[0] = NAME_TYPE; // "t"
	ret[1] = "" + mType;
	if (mLocation != null)
	{
		ret[2] = NAME_LOCATION; // "loc"
		ret[3] = mLocation != null ? mLocation.toString(3) : NAME_UNDEF;
	}
	ret[4] = NAME_MESSAGE; // "msg"
	ret[5] = mMessage;
	return ret;
}

/**
 * sendet die NMS mittels {@link NmsManager#sendMessage(NMS)} an den 
 * {@link NmsManager} weiter
 * @return der Rückgabewert von {@link NmsManager#sendMessage(NMS)}
 * @throws Exception wenn der NmsManager nicht initialisiert ist oder eine Exception wirft
 */
public int send()
throws Exception
{
	int ret = -1;
	// Fails with WmException rather than returning -1 when no NmsManager instance exists.
	if (NmsManager.getInstance() != null)
	{
		ret = NmsManager.getInstance().sendMessage(this);
	}
	else
	{
		throw new WmException("0074 NMS Sender isn't initialized");
	}
	return ret;
}

public void setHTTP(final boolean pOn)
{
	if (pOn == true)
	{
		// The flag setters share one pattern: change the bit, then rewrite the file only if the
		// message was saved before; write errors are swallowed.
		mType |= TYPE_HTTP;
	}
	else
	{
		mType &= ~TYPE_HTTP;
	}
	try
	{
		if (isSaved() == true)
		{
			save();
		}
	}
	catch (Exception e)
	{
	}														
}

public void setTXT(final boolean pOn)
{
	if (pOn == true)
	{
		mType |= TYPE_TXT;
	}
	else
	{
		mType &= ~TYPE_TXT;
	}
	try
	{
		if (isSaved() == true)
		{
			save();
		}
	}
	catch (Exception e)
	{
	}
}

public void setSMS(final boolean pOn)
{
	if (pOn == true)
	{
		mType |= TYPE_SMS;
	}
	else
	{
		mType &= ~TYPE_SMS;
	}
	try
	{
		if (isSaved() == true)
		{
			save();
		}
	}
	catch (Exception e)
	{
	}
}

public boolean isTXT()
{
	return (mType & TYPE_TXT) != 0;
}

public boolean isHTTP()
{
	return (mType & TYPE_HTTP) != 0;
}

public boolean isSMS()
{
	return (mType & TYPE_SMS) != 0;
}

public void setViewed(final boolean pOn)
{
	if (pOn == true)
	{
		mType |= TYPE_VIEWED;
	}
	else
	{
		mType &= ~TYPE_VIEWED;
	}
	try
	{
		// Keeps mChanged as it was, so marking a message viewed does not make hasChanged report a
		// change.
		final boolean flag = mChanged;
		if (isSaved() == true)
		{
			save();
		}
		mChanged = flag;
	}
	catch (Exception e)
	{
	}
}

public boolean isViewed()
{
	return (mType & TYPE_VIEWED) != 0;
}

public void setResponseable(final boolean pOn)
{
	if (pOn == true)
	{
		mType |= TYPE_RESPONSEABLE;
	}
	else
	{
		mType &= ~TYPE_RESPONSEABLE;
	}
	try
	{
		if (isSaved() == true)
		{
			save();
		}
	}
	catch (Exception e)
	{
	}
}

public boolean isResponseable()
{
	return (mType & TYPE_RESPONSEABLE) != 0;
}

public boolean isTemplate()
{
	return (mType & TYPE_TEMPLATE) != 0;
}

public void setTemplate(final boolean pOn)
{
	if (pOn == true)
	{
		mType |= TYPE_TEMPLATE;
	}
	else
	{
		mType &= ~TYPE_TEMPLATE;
	}
	try
	{
		if (isSaved() == true)
		{
			save();
		}
	}
	catch (Exception e)
	{
	}
}

public boolean isEmergency()
{
	return (mType & TYPE_EMERGENCY) != 0;
}

public void setEmergency(final boolean pOn)
{
	if (pOn == true)
	{
		mType |= TYPE_EMERGENCY;
	}
	else
	{
		mType &= ~TYPE_EMERGENCY;
	}
	try
	{
		if (isSaved() == true)
		{
			save();
		}
	}
	catch (Exception e)
	{
	}
}

/**
 * setzt den Code, welcher für die Möglichen Sendewege einer NMS steht, z.B. nur HTTP oder nur GPRS
 * @param pNmsType Code
 */
public void setType(final short pNmsType)
{
	mType = pNmsType;
}

/**
 * get Code of different MessageTypes
 * @return short-Code
 */
public short getType()
{
	return (short) mType;
}

public static boolean hasChanged()
{
	// Read-and-clear: a second call without a new save or delete returns false.
	if (mChanged == true)
	{
		mChanged = false;
		return true;
	}
	return false;
}

/**
 * Separate bits, so a message can be sent several ways at once and also carry viewed, template or
 * emergency marks.
 */
public static final short TYPE_TXT = 0x0001;

public static final short TYPE_HTTP = 0x0002;

public static final short TYPE_SMS = 0x0004;

protected static final short TYPE_VIEWED = 0x0040;

public static final short TYPE_RESPONSEABLE = 0x0080;

public static final short TYPE_TEMPLATE = 0x0100;

public static final short TYPE_EMERGENCY = 0x0200;

public static final int SMS_SIZE = 160;

private boolean isSaved()
{
	// A path is assigned only by the first successful save or by load.
	return mNmsFilePath != null; 
}

public String newFilePath(final int pIdx)
throws Exception
{
	if (mNmsDir == null)
	{
		mNmsDir = Application.getInstance().getDirectory("nms");
	}
    // Shifts the current time by the default zone's raw offset before reading the calendar fields
    // for the name.
    final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
    cal.setTime(new Date(System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()));
    
    final StringBuffer ret = new StringBuffer();
    ret.append(cal.get(Calendar.DATE));
    ret.append("_");
    ret.append(cal.get(Calendar.MONTH) + 1);
    ret.append("_");
    ret.append(cal.get(Calendar.YEAR));
    ret.append("_");
    ret.append(cal.get(Calendar.HOUR_OF_DAY));
    ret.append("_");
    ret.append(cal.get(Calendar.MINUTE));
    final String filename = ret.toString();
    if (mNmsDir.endsWith("/") == true)  
    {
    	// Names follow day_month_year_hour_minute, with "+idx" before ".txt" when idx > 0, so
    	// messages saved in the same minute get distinct files.
    	return pIdx > 0 
    						? (mNmsDir + filename + "+" + pIdx + ".txt") 
    						: (mNmsDir + filename + ".txt");
    }
    return pIdx > 0 
    					? (mNmsDir + "/" + filename + "+" + pIdx + ".txt") 
    					: (mNmsDir + "/" + filename + ".txt");
}
    
public String getDate()
{
	if (mNmsFilePath != null)
	{
		// Takes the text between the last '/' and the four-character ".txt" suffix, e.g.
		// ".../3_4_Y_9_5+2.txt" gives "3_4_Y_9_5+2"; unsaved messages give "".
		final int start = mNmsFilePath.lastIndexOf('/');
	    final int end = mNmsFilePath.length() - 4;
	    if (start != -1 && end > start)
	    {
	    	return mNmsFilePath.substring(start + 1, end);
	    }
	}
	return "";
}

public void save()
throws Exception
{
	// Set before any I/O, so hasChanged reports true even when the write then fails.
	mChanged = true;
	FileConnection fc = null;
	DataOutputStream dos = null;
	try 
	{
		if (mNmsFilePath == null)
		{
			int idx = 0;
			while(true)
			{
				// Tries suffix 0, 1, 2, ... until a name does not exist; the connection for a
				// taken name is closed before the next attempt.
				fc = (FileConnection) Connector.open(newFilePath(idx), Connector.READ_WRITE);
			    if (fc.exists() == false)
			    {
			    	fc.create();
			    	if (isTemplate() == false)
			    	{
			    		mNewPimNms = true;
			    	}
			    	break;
			    }
			    idx++;
			    if (idx == 100)
			    {
			    	// After 100 taken names in the same minute the save fails; the finally block
			    	// closes the last connection.
			    	throw new IOException("max NMS Files reached");
			    }
				fc.close();
			}
		    // The file's URL is kept so later saves rewrite this same file and isSaved turns true.
		    mNmsFilePath = fc.getURL();
		}
		else
		{
			fc = (FileConnection) Connector.open(mNmsFilePath, Connector.READ_WRITE);
			if (fc.exists() == true)
			{
		     	// Delete and recreate instead of overwriting, so a shorter new text leaves no tail
		     	// of the old file.
		     	fc.delete();
			}
			fc.create();
		}
		dos = fc.openDataOutputStream();
		write(dos);
	} 
	catch (Exception e) 
	{
	    throw e;
	} 
	finally
	{
	    try 
	    {
	    	if (dos != null) 
	    	{
	    		dos.close();
	    	}
	    } 
	    catch (Exception e) 
	    {
	    	throw e;
	    } 
	    finally
	    {
	    	if (fc != null)
	    	{
	    		fc.close();
	    	}
	    }
	}
}

public void delete()
{
	// A null path makes Connector.open throw; the catch swallows it, so delete on an unsaved
	// message changes only mChanged.
	mChanged = true;
	try
	{
		final FileConnection fc= (FileConnection) Connector.open(mNmsFilePath, Connector.READ_WRITE);
		if (fc.exists() == true)
		{
			fc.delete();
		}
		fc.close();
	}
	catch (Exception e)
	{
	}
}

/**
 * löscht alle gespeicherten NMS, deren Typ zur Maske passt
 * @param pMask Typ-Maske
 * @throws Exception wenn das Laden fehlschlägt
 */
public static void deleteAll(final int pMask)
throws Exception
{
	// A message is deleted when any of its type bits is in the mask.
	final NMS[] nmss = load(pMask);
	if (nmss == null)
	{
		return;
	}
	for (int i = 0; i < nmss.length; i++)
	{
		nmss[i].delete();
	}
}

private boolean findName()
{
	// Trims mAddress as a side effect; with no list loaded or no match the name is cleared, so
	// getName falls back to the address.
	if (mAdrList != null && mAddress != null)
	{
		mAddress = mAddress.trim();
		final Enumeration ef = mAdrList.elements();
		while (ef.hasMoreElements())
		{
			final Adr adr = (Adr) ef.nextElement();
			if (compareAdr(mAddress, adr.mAdr) == true)
			{
				mName = adr.mName;
				return true;
			}
		}
	}
	mName = null;
	return false;
}

private boolean compareAdr(final String pAdr1, final String pAdr2)
{
	if (pAdr1 == null || pAdr2 == null)
	{
		return false;
	}
	String adr1 = pAdr1.trim();
	// A leading '+' is ignored on both sides before comparing.
	if (adr1.startsWith("+"))
	{
		adr1 = adr1.substring(1);
	}
	String adr2 = pAdr2.trim();
	if (adr2.startsWith("+"))
	{
		adr2 = adr2.substring(1);
	}
	final int adr1Len = adr1.length();
	final int adr2Len = adr2.length();
	if (adr1Len != adr2Len)
	{
		// When lengths differ, both must be over 6 or both under 6, then the longer must contain
		// the shorter without its leading '0': "4912345678" and "012345678" match because
		// "12345678" sits inside the longer; a side of exactly 6 never matches a different length.
		if (((adr1Len > 6) && (adr2Len > 6)) || ((adr1Len < 6) && (adr2Len < 6)))
		{
			if (adr1Len > adr2Len)
			{
				// es reicht, wenn die laengere Adresse die Kuerzere enthaelt
				if (adr2.startsWith("0"))
				{
					adr2 = adr2.substring(1);
				}
				return adr1.indexOf(adr2) != -1;
			}
			else
			{
				if (adr1.startsWith("0"))
				{
					adr1 = adr1.substring(1);
				}
				return adr2.indexOf(adr1) != -1;
			}
		}
		else
		{
			return false;
		}
	}
	else
	{
		// Equal lengths need an exact match apart from case.
		return adr1.equalsIgnoreCase(adr2);
	}
}

public static NMS[] load()
throws Exception
{
	// This mask covers bits 0 to 11 and 15, so it matches every TYPE_ flag defined here but not a
	// message whose type is 0.
	return load(0x8FFF);
}

public static void initStatic()
{
	// Forces the next access to resolve the directory again and the next loadPIMAdrList call to
	// load contacts again.
	mNmsDir = null;
	mAdrList =  null;
}

public static NMS[] load(final int pType)
throws Exception
{
	if (mNmsDir == null)
	{
		mNmsDir = Application.getInstance().getDirectory("nms");
		if (mNmsDir == null)
		{
			// Returns null rather than an empty array when the application has no "nms" directory.
			return null;
		}
	}
	FileConnection fc = null;
	DataInputStream dis = null;
	final Vector r = new Vector();
	try 
	{
		fc = (FileConnection) Connector.open(mNmsDir, Connector.READ_WRITE);
	    Enumeration e = fc.list();
	    // The directory URL is taken before closing the listing connection and prefixed to each
	    // file name.
	    final String home = fc.getURL();
	    fc.close();
	    String fn;
	    while(e.hasMoreElements())
	    {
	        fn = e.nextElement().toString();
	        // list.txt holds the address cache written by saveFileAdrList, not a message.
	        if (fn.equals("list.txt")) continue; // the address cache of saveFileAdrList, no NMS
	        String path = home + fn;
	        fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
	        dis = fc.openDataInputStream();
	        // Reads the whole file in one go, sized by fileSize, and parses it with create.
	        final NMS tmp = read(dis, (int) fc.fileSize());
	        dis.close();
	        fc.close();
	        if ((tmp.mType & pType) != 0)
	        {
	        	 r.addElement(tmp);
		         tmp.mNmsFilePath = path;
		         // Messages stored without a name get one from the address list, and the file is
		         // rewritten to keep it.
		         if (tmp.mName == null && tmp.findName() == true)
		         {
			         tmp.save();
		         }
	        }
	    }
	    // Templates fill the array from the front in listing order and other messages from the
	    // back in reverse: listing A(template), B, C(template), D gives A, C, D, B.
	    final NMS[] ret = new NMS[r.size()];
        e = r.elements();
        int i = 0;
        int j = ret.length - 1;
        while(e.hasMoreElements())
        {
            final NMS tmp = (NMS) e.nextElement();
            if (tmp.isTemplate() == true)
            {
            	ret[i++] = tmp;
            }
            else
            {
            	ret[j--] = tmp;
            }
        }
        return ret;
	}
	catch(Exception e)
	{
	    throw e;
	}
	finally
	{
	    try 
	    {
	    	if (dis != null) 
	    	{
	    		dis.close();
	    	}
	    } 
	    catch (Exception e) 
	    {
	    	throw e;
	    } 
	    finally
	    {
	    	if (fc != null)
	    	{
	    		fc.close();
	    	}
	    }
	}
}
	
/**
 * Adreßbucheintrag (Name und Adresse) aus dem {@link PIM}
 *
 */
public static class Adr
{
	/**
	 * Display name from the contact, or the text before the first '=' in a cache line.
	 */
	public String mName;
	/**
	 * Phone number or URL of the contact.
	 */
	public String mAdr;
	
	/**
	 * Position in the list built from PIM contacts; entries read from the cache file keep 0.
	 */
	int mIdx;
	
    public Adr(final String pName, final String pAdr)
    {
    	mName = pName;
    	mAdr = pAdr;
    }
    
	public Adr(final String pLine, final byte[] pId)
	{
		StringBuffer s = new StringBuffer(pLine);
		int idIdx = 0;
		int shift = 0;
		for (int i = 0, l = s.length(); i < l; i++)
		{
			if (idIdx < pId.length)
			{
				// Each character is shifted by (id byte % 5) + 1; when the index runs past the id,
				// it wraps and that character reuses the previous shift, so bytes {7, -2} give
				// shifts 3, -1, -1, 3, -1, -1, ...
				shift = (pId[idIdx++] % 5) + 1;
			}
			else
			{
				idIdx = 0;
			}
			s.setCharAt(i, (char) (s.charAt(i) + shift));
		}
		final String tmp = s.toString();
		final int j = tmp.indexOf("=");
		// A line without '=' after the first character leaves mName null, which loadFileAdrList
		// treats as an unreadable cache.
		if (j > 0)
		{
			mName = tmp.substring(0, j);
			mAdr = tmp.substring(j + 1);
		}
	}

	public boolean isUrl()
	{
		// An address with a '.' counts as a URL, since loadPIMAdrList falls back to the contact's
		// URL field when it has no TEL value.
		return mAdr.indexOf('.') != -1; 
	}
	
	public String toString(final byte[] pId)
    {
		final StringBuffer sb = new StringBuffer();
		sb.append(mName);
		sb.append("=");
		sb.append(mAdr);
		int idIdx = 0;
		int shift = 0;
	    for (int i = 0, l = sb.length(); i < l; i++)
	    {
	    	if (idIdx < pId.length)
	    	{
	    		shift = (pId[idIdx++] % 5) + 1;
	    	}
	    	else
	    	{
	    		idIdx = 0;
	    	}
	    	// Subtracts the same shift sequence the line constructor adds, so writing and reading
	    	// a line with the same id restore name and address.
	    	sb.setCharAt(i, (char) (sb.charAt(i) - shift));
	    }
	    return sb.toString();
    }
}

public static void stopPIMLoading()
{
	mStopPIMLoading = true;
}

public static boolean hasPIMList()
{
	return mAdrList != null;
}

public static Vector loadPIMAdrList()
throws Exception
{
	return loadPIMAdrList(false);
}

public static Vector loadPIMAdrList(final boolean pRefresh)
throws Exception
{
	// On Android no current screen is fetched, so no ticker is shown or cleared.
	final Displayable back = PhoneInfo.isVendor(PhoneInfo.VENDOR_ANDROID) == true ? null : GuiMaster.getDefaultDisplay().getCurrent();
	final byte[] id = ApplicationKey.getDeviceId();
	long time = System.currentTimeMillis();
	try
	{
		if (pRefresh == true)
		{
			// A refresh drops the cached list and, below, skips the cache file so contacts are
			// read again from the PIM.
			mAdrList = null;
		}
		if (mUsePIM == true && mAdrList == null)
		{
			Adr adr;
			String name;
			String numMobil;
			String numOffi;
			mStopPIMLoading = false;
			// A Canvas screen gets no ticker while contacts load.
			if (back != null && back instanceof Canvas == false)
			{
				back.setTicker(new Ticker("Lade Kontakte"));
			}
			if (pRefresh == false)
			{
				mAdrList = loadFileAdrList(id);
			}
			if (mAdrList == null)
			{
				final ContactList pl = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
				final Enumeration ef = pl.items();
				Contact contact;
				final Vector aList = new Vector();
			    // Slots hold NAME, NICKNAME and FORMATTED_NAME when the list supports them, -1
			    // otherwise; getName checks them in reverse order.
			    final int[] fields = new int[] {-1 , -1, -1};
				if (pl.isSupportedField(Contact.NAME))
				{
					fields[0] = Contact.NAME;
				}
				if (pl.isSupportedField(Contact.NICKNAME))
				{
					fields[1] = Contact.NICKNAME;
				}
				if (pl.isSupportedField(Contact.FORMATTED_NAME))
				{
					fields[2] = Contact.FORMATTED_NAME;
				}
				final boolean fieldTEL = pl.isSupportedField(Contact.TEL);
			    final boolean fieldURL = pl.isSupportedField(Contact.URL);
				// Without any supported name field no contacts are read and the address list ends
				// up empty.
				if (fields[0] != -1 || fields[1] != -1 || fields[2] != -1)
				{
					while (ef.hasMoreElements() == true && mStopPIMLoading == false)
					{
						name = null;
						numMobil = null;
						numOffi = null;
						contact = (Contact) ef.nextElement();
						name = getName(contact, fields);
						if (fieldTEL == true)
				         {
				        	 if (contact.countValues(Contact.TEL) > 0)
				        	 {
				        		 // Only the first TEL value is used; the first URL value counts
				        		 // only when there is no TEL value.
				        		 numMobil = contact.getString(Contact.TEL, 0);
				        	 }
				         }
				         if (fieldURL == true && contact.countValues(Contact.URL) > 0)
				         {
				        	 numOffi = contact.getString(Contact.URL, 0);
				         }
				         // Contacts without a usable name or without any address are left out.
				         if (name != null)
				         {
				        	 if (numMobil != null)
				        	 {
				            	 adr = new Adr(name, numMobil);
				            	 adr.mIdx = aList.size();
				                 aList.addElement(adr);
				        	 }
				        	 else if (numOffi != null)
				        	 {
				            	 adr = new Adr(name, numOffi);
				                 adr.mIdx = aList.size();
				                 aList.addElement(adr);
				        	 }
				         }
					} // while
				}
				pl.close();
				// After stopPIMLoading the list holds only the contacts read so far and is still
				// kept as the cache.
				mAdrList = aList;
				// nur zwischenspeichern, wenn das Laden aus dem PIM lange gedauert hat
				if (System.currentTimeMillis() - time > 3000)
				{
					saveFileAdrList(mAdrList, id);
				}
			}
		}
	}
	catch (Exception e) 
	{
		throw e;
	} 
	finally
	{
		if (back != null)
		{
			// Clears the ticker on every exit path, including errors from the PIM or the cache
			// file.
			back.setTicker(null);
		}
	}
	return mAdrList;
}

private static String adrListPath()
throws Exception
{
	if (mNmsDir == null)
	{
		mNmsDir = Application.getInstance().getDirectory("nms");
	}
	// Lives in the message directory, which is why load skips list.txt.
	return mNmsDir.endsWith("/") ? mNmsDir + "list.txt" : mNmsDir + "/list.txt";
}

private static void saveFileAdrList(final Vector pAdrList, final byte[] pId)
{
	FileConnection fc = null;
	PrintStream ps = null;
	try	
	{
		fc = (FileConnection) Connector.open(adrListPath(), Connector.READ_WRITE);
	    if (fc.exists() == true)
	    {
	    	fc.delete();
	    }
        fc.create();
        ps = new PrintStream(fc.openOutputStream());
        for (int i = 0; i < pAdrList.size(); i++)
        {
        	// One line per entry, "name=adr" shifted by the device id; write errors are logged,
        	// not thrown, so loading contacts still succeeds.
        	ps.println(((Adr) pAdrList.elementAt(i)).toString(pId));
        	if (ps.checkError() == true)
        	{
        		throw new IOException("NMS writing error!");
        	}
        }
	}
	catch (Exception e) 
	{
		Log.logErrorNoUi("saveFileAdrList Error!", e);
	} 
	finally
	{
		try
		{
			if (ps != null)
			{
				ps.close();
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			if (fc != null)
			{
				fc.close();
			}
		}
		catch (Exception e)
		{
		}
	}
}

private static Vector loadFileAdrList(final byte[] pId)
{
	FileConnection fc = null;
	InputStream is = null;
	final Vector adrList = new Vector();
	try
	{
	    fc = (FileConnection) Connector.open(adrListPath(), Connector.READ);
	    if (fc.exists() == false)
	    {
	    	// A missing cache file yields null, which makes loadPIMAdrList read the PIM.
	    	return null;
	    }
    	is = fc.openInputStream();
    	final BufferedReader br = new BufferedReader(is);
    	String line = null;
    	while ((line = br.readLine()) != null)
    	{
    		if (new Adr(line, pId).mName != null)
    		{
    			adrList.addElement(new Adr(line, pId));
    		}
    		else
    		{
    			// One unreadable line discards the whole cache, for example after the device id
    			// changed.
    			return null;
    		}
    	}
	}
	catch (Exception e) 
	{
		Log.logErrorNoUi("loadFileAdrList Error!", e);
	} 
	finally
	{
		try
		{
			if (is != null)
			{
				is.close();
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			if (fc != null)
			{
				fc.close();
			}
		}
		catch (Exception e)
		{
		}
	}
	// An empty file gives null as well, so an empty cache never replaces a PIM read; after an I/O
	// error the entries read so far are still returned.
	return adrList.size() > 0 ? adrList : null;
}

private static String getName(final Contact pContact, final int[] pFields)
{
	if (pContact != null && pFields != null)
	{
		String name = null;
		// Prefers the formatted name, then the nickname, then the NAME components; empty values
		// fall through to the next choice.
		if (pFields[2] == Contact.FORMATTED_NAME && pContact.countValues(pFields[2]) > 0) // FormatName
		{
	       	name = pContact.getString(Contact.FORMATTED_NAME, 0);
	       	if (name != null && name.length() > 0)
	       	{
	       		return name;
	       	}
		}
		if (pFields[1] == Contact.NICKNAME && pContact.countValues(pFields[1]) > 0) // Spitzname
		{
	       	name = pContact.getString(Contact.NICKNAME, 0);
	       	if (name != null && name.length() > 0)
	       	{
	       		return name;
	       	}
		}
		if (pFields[0] == Contact.NAME && pContact.countValues(pFields[0]) > 0) // name
		{
			String[] cnames = pContact.getStringArray(Contact.NAME, 0);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < cnames.length; i++)
			{
				if (cnames[i] != null)
				{
					// NAME components are trimmed and joined with no separator.
					sb.append(cnames[i].trim());
				}
			}
	       	if (sb.length() > 0)
	       	{
               return sb.toString();
	       	}
		}
	}
	return null; 
}

public static NMS create(final String pLine, final String pId)
throws Exception 
{
	if (pLine.startsWith("t"))
	{
		// A type field is checked only for being a valid short number; a bad value throws before
		// parsing the rest.
		final String tmp = NMS.getValue(pLine);
		if (tmp == null)
		{
			throw new Exception("NMS type error");
		}
		// prüft nur, ob der Typ eine gültige Zahl ist
        Short.parseShort(tmp);
	}
    final NMS nms = new NMS(pLine);
    if (nms.mAddress == null)
    {
       // Messages without an adr field take the given id as address; read passes null, so file
       // messages keep a null address.
       nms.mAddress = pId;
    }
    return nms;
}

private void write(final DataOutputStream pDos)
throws Exception 
{
    // Writes the detailed file form from toString() as UTF-8 with no length prefix, so read relies
    // on the file size.
    pDos.write(toString().getBytes("UTF-8"));
}

private static String getValue(final String pTxt)
{
	String value;
	// Returns the text between the first '=' and the first ';', or to the end when there is no
	// ';': "adr=123;" gives "123", and text without '=' gives null.
	final int posA = pTxt.indexOf(SEP);
	final int posB = pTxt.indexOf(END);
	if (posA != -1)
	{
		if (posB != -1)
		{
			value = pTxt.substring(posA + 1, posB);
		}
		else
		{
			value = pTxt.substring(posA + 1);
		}
	}
	else
	{
		return null;
	}
	return value;
}

private static NMS read(final DataInputStream pDis, final int pLength)
throws Exception 
{
    // Needs the exact byte count; readFully fails if the file holds fewer bytes than pLength.
    final byte[] b = new byte[pLength];
    pDis.readFully(b);
    return create(new String(b, "UTF-8"), null);
}

public static void setUsePIM(final boolean pValue)
{
	// Only affects later loadPIMAdrList calls; an address list already loaded stays in place.
	mUsePIM = pValue;
	
}

public static boolean isUsedPIM()
{
	return mUsePIM;	
}

}
