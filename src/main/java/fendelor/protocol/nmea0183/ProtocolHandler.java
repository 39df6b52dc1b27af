/*
 * Turns NMEA 0183 text lines into position data, keeping only GPGGA and GPRMC sentences. Lines
 * come from a line-capable IGpsReader or from a stream wrapped in a BufferedReader.
 * processSentence holds the latest raw text of each type. requestCreateSentences parses the
 * pending text at most every PARSE_INTERVALL ms unless forced. parseSentence checks the checksum
 * and builds a new sentence that starts from the values of mLastSentence. readGpsInformation and
 * the array form of readSentence return copies of the merged result.
 */
package fendelor.protocol.nmea0183;

import java.io.InputStream;
import java.io.InputStreamReader;

import fendelor.gps.IGpsInformation;
import fendelor.gps.IGpsProtocolHandler;
import fendelor.gps.IGpsReader;
import fendelor.io.BufferedReader;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.StringHelper;
import fendelor.util.WmException;

/**
 * Aufgabe ist es, aus einem Inputstream die GPS-Sentences im NMEA0183-Format auslesen.
 */
public class ProtocolHandler implements IGpsProtocolHandler
{
	
	private IGpsReader        mGPSReader;
	private BufferedReader    mReader;
	private SentenceBase      mLastSentence;
	/**
	 * Reused buffer for the comma-split fields; fields past the sixteenth are ignored.
	 */
	private String            mItems[];
	/**
	 * Counts sentences dropped for a wrong checksum.
	 */
	private int               mChecksumCounter;
	private InputStream       mReaderStream;
	static final String       PROPERTY_GPS_BLOCKING = "blocking read";
	private static final int  PARSE_INTERVALL = 200;            
		                                                            
	/**
	 * Latest unparsed text of each type, without the leading $. A newer line of the same type
	 * replaces it before parsing.
	 */
	private String            mStrGpGga = null;
	private String            mStrGpRmc = null;
	private long              mLastCreateTime = 0;
	
	/**
	 * Protokollhandler mit GPS-Reader
	 * @param reader GPS-Reader
	 */
	public ProtocolHandler( IGpsReader reader)
	{
		this();

		// A reader that delivers lines is used directly; otherwise its stream is read through a
		// BufferedReader.
		if ( reader.supportLines())
		{
			mGPSReader = reader;
		}
		else
		{
			setInputStream( reader.getInputStream());
		}
    }

    public ProtocolHandler()
    {
		mGPSReader = null;
		mReader = null;
		mLastSentence = null;
		mItems = new String[16];
		
    	try
		{
			// Registers the blocking setting with a default of true; setInputStream reads it.
			PropertyManagerMe.getInstance().setPropertyTypeInfo( PROPERTY_GPS_BLOCKING, "true",
					new PropertyTypeInfo( 8, 2, 2, null, null,
										 "Blockierendes Lesen", PropertyManagerMe.EXIT_REQUESTED));
		}
		catch (Exception e)
		{
	        Log.logErrorNoUi( "", e);
		}
    }

    public void setReader( IGpsReader reader)
	{
		if ( reader.supportLines())
		{
			mGPSReader = reader;
		}
		else
		{
			setInputStream( reader.getInputStream());
		}
	}
    
	public void setInputStream( InputStream ins)
	{
		mReaderStream = ins;
		boolean blocking =  true;
		try
		{
			blocking = PropertyManagerMe.getInstance().getPropertyBool( PROPERTY_GPS_BLOCKING);
		}
		catch (Exception e)
		{
	        Log.logErrorNoUi( "", e);
		}

		if ( blocking)
			mReader = new BufferedReader( new InputStreamReader( mReaderStream), 160);
		else
			mReader = new BufferedReader( new InputStreamReader( mReaderStream), mReaderStream, 160);
	}

	/**
	 * Liest den naechsten Sentence-String ein
	 * @return  Sentence-String
	 * @throws Exception
	 */
	private SentenceBase readSentence() throws Exception
	{
		String sentenceline = null;
		
				// The stream reader takes precedence when both sources are set.
				if ( mReader != null)
					sentenceline = mReader.readLine();
				else
					sentenceline = mGPSReader.readLine();
		
		// Null means the source gave no line, and readGpsInformation then waits and retries.
		if ( sentenceline == null)
		{
			return null;
		}

		Log.logNmeaInfo( sentenceline);
		return readSentence( sentenceline);
	}

	private void processSentence( String strSentence) throws Exception
	{
		if ( strSentence == null)
			return;
		
	    int iStart = strSentence.startsWith( "$")? 1:0;
		strSentence = strSentence.substring( iStart);

		iStart = 0;
		// Only the type prefix decides; text of any other sentence type is ignored.
		if ( strSentence.startsWith( SentenceGpGga.TYPE))
		{
			mStrGpGga = strSentence.substring( iStart);
		}
		else if ( strSentence.startsWith( "GPRMC"))
		{
			mStrGpRmc = strSentence.substring( iStart);
		}
	}
		
	

	private void parseSentence( String strSentence) throws Exception
	{
	    int iStart = strSentence.startsWith( "$")? 1:0;
		strSentence = strSentence.substring( iStart);
		SentenceBase sentence = null;
		
        iStart = 0;
        if ( strSentence.startsWith( SentenceGpGga.TYPE))
        {
            sentence = new SentenceGpGga();
        }
        else if ( strSentence.startsWith( "GPRMC"))
        {
            sentence = new SentenceGpRmc();
        }
        
        if ( sentence != null)
        {
            char achar[] = strSentence.toCharArray();
            int i = 0;
            int check = 0;
            // XOR over every char after the $ up to the *. Without a *, no checksum is checked and
            // the sentence is accepted.
            for ( i=0; i<achar.length; i++)
            {
            	if ( achar[i] == '*')
            		break;
            	check ^= achar[i];
            }
            if ( i != achar.length)
            {
                // Checksumme ist immer zweistellig hexadezimal
                String checkHex = Integer.toHexString( check);
                // Example: a XOR of 0x5 gives "5", which is padded to "05" to match the two hex
                // digits after the *.
                if ( checkHex.length() < 2)
                	checkHex = "0" + checkHex;
                // The sentence is dropped when fewer than two chars follow the * or when the
                // digits differ; letter case is ignored.
                if ( achar.length < i+3 || !checkHex.equalsIgnoreCase( 
                		strSentence.substring(i+1, i+3)) )
                {
                	if ( ++mChecksumCounter < 10 )
                		;
                	return;
                }
            }
            
            if ( mLastSentence != null)
            {
                // Starts from the previous values, so fields this sentence leaves empty keep their
                // earlier value.
                sentence.transferValues( mLastSentence);
            }

            try
            {
	        	int count = StringHelper.split( strSentence, ',', mItems);
	        	if ( count > mItems.length)
	        		count = mItems.length;
	        	// Field 0 is the type and is skipped. Fields go in ascending order, so a
	        	// coordinate is set before its direction.
	        	for ( int j=1; j<count; j++)
	        	{
	        		sentence.setValue( j, mItems[j]);
	        	}
	            mLastSentence = sentence;
	            mLastSentence.setNew(true);
            }
            catch ( IllegalArgumentException e)
            {
                // NumberFormatException is an IllegalArgumentException, so bad numbers end up here
                // as well; the partly filled sentence is discarded and mLastSentence stays as it
                // was.
                Log.logInfo( "Invalid GPS data: " + strSentence, 10);
            }
        }
	}
	
	


	
	private void requestCreateSentences( boolean force) throws Exception
	{
		long now = System.currentTimeMillis();
		// Example: after a parse at 1000 ms, a line at 1150 stays pending, and a line at 1250
		// triggers parsing of whatever is pending.
		if ( ( !force) && ( now - mLastCreateTime > PARSE_INTERVALL))
			force = true;
		
		if ( !force)
			return;
			
		// GGA is parsed before RMC, so an RMC sentence inherits the GGA values and becomes
		// mLastSentence. transferValues does not copy the new flags.
		if ( mStrGpGga != null)
		{
			parseSentence( mStrGpGga);
			mStrGpGga = null;
		}
		if ( mStrGpRmc != null)
		{
			parseSentence( mStrGpRmc);
			mStrGpRmc = null;
		}
		mLastCreateTime = now;
	}
	

	
	/**
	 * Batch form: pending text is reset, so only the last GGA and the last RMC of the array are
	 * parsed, forced regardless of the interval.
	 */
	public SentenceBase readSentence( String strSentences[]) throws Exception
	{
	    mStrGpGga = null;
	    mStrGpRmc = null;
		for ( int i=0; i<strSentences.length; i++)
		{
			processSentence( strSentences[i]);
		}
		
		if (( mStrGpGga != null) || ( mStrGpRmc != null))
			requestCreateSentences( true);
			
		// Liefere immer Kopie
		return mLastSentence != null ? (SentenceBase)(mLastSentence.clone_2()) : null;
	}
	
	/**
	 * Single-line form used by the reader loop. Parsing is throttled, and the held sentence itself
	 * is returned, which may stem from an earlier line.
	 */
	private SentenceBase readSentence( String strSentence) throws Exception
	{
	    processSentence( strSentence);
	    
		if (( mStrGpGga != null) || ( mStrGpRmc != null))
			requestCreateSentences( false);
			
		// Liefere original Typ
		return mLastSentence;
	}


	public IGpsInformation readGpsInformation() throws Exception
	{
		if (( mReader == null) && ( mGPSReader == null))
			throw new WmException( "0081 readGpsInformation() - mReader==null");
			
		// Clears the new flags, so a sentence returned without a fresh parse reports neither type
		// as new.
		if ( mLastSentence != null)
		{
			mLastSentence.init();
		}

		int READ_MAX_RETRYS = 100;

		int repeat = 0;
		// Datenteile raussuchen
		SentenceBase sentence = null;
		// Once any sentence has been parsed, readSentence returns it for every non-null line. The
		// loop therefore repeats only while lines are missing or nothing has been parsed yet, for
		// up to 101 reads with 60 ms pauses.
		do
		{
			repeat++;
			sentence = readSentence();
			if ( sentence != null)
            {
                return sentence.clone_2();
            }

            Thread.sleep( 60);

		} while (repeat <= READ_MAX_RETRYS);
		throw new WmException( "0082 readGpsInformation - too many invalid sentences! @", ""+repeat);
	}
}
