/*
 * Holds the GPS values shared by the NMEA sentence types; -1 marks a value that is not yet set,
 * and 0 is the starting latitude and longitude. Subclasses fill fields through setValue, and
 * transferValues merges the set values of a previous sentence, so a chain of parsed sentences
 * collects the latest known data. The static helpers decode NMEA time, degree-minute and direction
 * fields, and the new flags record which types were parsed since init.
 */
package fendelor.protocol.nmea0183;

import fendelor.gps.IGpsInformation;
import fendelor.location.Coordinate;
import fendelor.util.StringHelper;

/**
 * Basis für alle Satzarten
 *
 */
public abstract class SentenceBase implements ISentence, IGpsInformation
{
    protected Coordinate mLocation;
    protected int        mQuality;
    protected int        mSatelliteCount;
    protected float      mHorizontalDilutionOfPrecisiion;
    protected float      mVelocity;
    protected float      mWahrerKurs;
    /**
     * Set by a subclass's setNew and cleared by init; mNewGpGpa is the flag that isNewGpGga
     * reports.
     */
    protected boolean    mNewGpRmc;
	protected boolean    mNewGpGpa;
	
    /**
     * Konstruktor
     */
    protected SentenceBase()
    {
		mLocation = new Coordinate( 0, 0, -1f);
		mQuality = -1;
		mSatelliteCount = -1;
		mHorizontalDilutionOfPrecisiion = -1f;
		mVelocity = -1f;
		mWahrerKurs = -1f;
		mNewGpRmc = false;
		mNewGpGpa = false;
    }

    /**
     * Typenname
     * @return
     */
    public String getTypeName()
    {
        return "NOT";
    }
    
    /**
     * Transfer : Es werden nur gültige Werte des Source übernommen.
     */
    public void transferValues( SentenceBase source)
    {
    	// Latitude and longitude are copied together, and only when the source location reports
    	// isValid; altitude is copied when it is not -1.
    	if ( source.mLocation.isValid())
    	{
            mLocation.setLatitude( source.mLocation.getLatitude());
            mLocation.setLongitude( source.mLocation.getLongitude());
    	}
    	if ( source.mLocation.getAltitude() != -1)
    	{
    		mLocation.setAltitude( source.getLocation().getAltitude());
    	}
    		
        // Other values are taken only when above -1. Example: a source speed of -1 with an own
        // speed of 12 keeps 12.
        mQuality = source.mQuality > -1 ? source.mQuality :  mQuality;
        mSatelliteCount = source.mSatelliteCount > -1 ? source.mSatelliteCount : mSatelliteCount;
        mHorizontalDilutionOfPrecisiion = source.mHorizontalDilutionOfPrecisiion > -1 ? source.mHorizontalDilutionOfPrecisiion : mHorizontalDilutionOfPrecisiion;
        mVelocity = source.mVelocity > -1 ? source.mVelocity : mVelocity;
        mWahrerKurs = source.mWahrerKurs > -1 ? source.mWahrerKurs : mWahrerKurs;
    }

	public void init()
	{
		mNewGpRmc = false;
		mNewGpGpa = false;
	}
	
	public boolean isNewGpRmc()
	{
		return mNewGpRmc;
	}
	
	public boolean isNewGpGga()
	{
		return mNewGpGpa;
	}
	
    /**
     * Interne Daten-ToString Methode
     */
    public String toString()
    {
        return "" + getTypeName() + " loc(" + getLocation() + ") "
                + "Qy(" + getQuality() + ") " 
                + "Pr(" + getPrecision() + ") ";
    }
    
    // Getter/Setter für Standarddaten
    public final Coordinate getLocation()
    {
        // Returns the held Coordinate itself, so a caller's changes alter this sentence.
        return mLocation;
    }
    public final void setLocation( Coordinate location)
    {
        mLocation = location;
    }
    /**
     * Satellite count and HDOP must be above 0, so their -1 defaults do not count.
     */
    public boolean isComplete()
    {
        if (( mLocation.getAltitude() != -1)&&
        	( mLocation.getLatitude() != 0)&&
            ( mLocation.getLongitude() != 0)&&
            ( mQuality != -1)&&
            ( mSatelliteCount > 0)&&
            ( mHorizontalDilutionOfPrecisiion > 0)&&
            ( mWahrerKurs != -1)&&
            ( mVelocity != -1))
        {
            return true;
        }
        return false;
    }
    
    public boolean hasLocation()
    {
    	// A position counts only when latitude or longitude lies more than 0.1 from 0; 0.05, 0.05
    	// reports none.
    	double lat = mLocation.getLatitude();
    	double lon =  mLocation.getLongitude();
    	
        return ( lat> 0.1) || ( lon > 0.1) || ( lat < -0.1) || ( lon < -0.1);
    }
    
    public float getSpeed()
    {
        return mVelocity;
    }
    public void setSpeed( float speed)
    {
        mVelocity = speed;
    }
    public int getSatelliteCount()
    {
        return mSatelliteCount;
    }
    public float getPrecision()
    {
        return mHorizontalDilutionOfPrecisiion;
    }
    public float getCourse()
    {
        return mWahrerKurs;
    }
    public void setCourse( float course)
    {
        mWahrerKurs = course;
    }
    public int getQuality()
    {
        return mQuality;
    }
    public int getQualityLevel()
    {
        // An HDOP at or below 0, including the -1 default, leaves only the satellite count to
        // decide. Example: HDOP 2.5 with 3 satellites fails level 4 and passes level 3.
        final boolean gpsFixPositive = mHorizontalDilutionOfPrecisiion > 0;
        if ((( gpsFixPositive) && ( mHorizontalDilutionOfPrecisiion < 2))
	        ||( mSatelliteCount > 5))
	    {
	        return 4;
	    }

        if ((( gpsFixPositive) && ( mHorizontalDilutionOfPrecisiion < 3))
	        ||( mSatelliteCount > 4))
	    {
	        return 3;
	    }

        if ((( gpsFixPositive) && ( mHorizontalDilutionOfPrecisiion < 6))
	        ||( mSatelliteCount > 3))
	    {
	        return 2;
	    }

        if ((( gpsFixPositive) && ( mHorizontalDilutionOfPrecisiion < 20))
	        ||( mSatelliteCount > 2))
	    {
	        return 1;
	    }
        
	    return 0;
    }
    
    // Transferfunktionen
    public static final int char2int( char c)
    {
        return c - '0';
    }
    
    public static final int[] string2HoursMinutesSeconds( String str)
    {
        // Reads the first six chars as three two-digit numbers and ignores any further chars.
        // Example: "123456.00" gives 12, 34, 56. Fewer than six chars throw
        // IllegalArgumentException.
        int res[] = new int[3];
        
        if ( str.length() < 6)
        {
            throw new IllegalArgumentException( StringHelper.replaceVariables( 
                            "0083 Invalid hhmmss string: \"@\"", new String[] {str}));
        }
        
        int val0 = char2int( str.charAt(0));
        int val1 = char2int( str.charAt(1));
        res[0] = val0 * 10 + val1;
        
        val0 = char2int( str.charAt(2));
        val1 = char2int( str.charAt(3));
        res[1] = val0 * 10 + val1;
        
        val0 = char2int( str.charAt(4));
        val1 = char2int( str.charAt(5));
        res[2] = val0 * 10 + val1;
        
        return res;
    }
    
    public static final int[] string2DdMmYy( String str)
    {
        // The same two-digit split for a date: "250399" gives 25, 3, 99.
        return string2HoursMinutesSeconds( str);
    }

    public static final float decodeDegreesMinutesString( String str, int iDegreeDigits)
    {
        // The first iDegreeDigits chars are whole degrees and the rest are minutes. Example:
        // "4807.038" with 2 gives 48 + 7.038/60, about 48.1173.
        String strDegrees = str.substring( 0, iDegreeDigits);
        String strMinutes = str.substring( iDegreeDigits);
        int degrees = Integer.parseInt( strDegrees);
        float minutes = Float.parseFloat( strMinutes);
        return ((float)degrees)  + minutes / 60 ;
    }
    
    public static final float decodeDirectionCharacter( float oldValue, char direction)
    {
        // N and E keep the value, S and W negate it, and any other char throws. The value passed
        // in should still be unsigned, since a second call on S or W flips it back.
        float newValue = oldValue;
        
        switch ( direction)
        {
            case 'N':
            case 'E':
            {
                break;
            }
            case 'S':
            case 'W':
            {
                newValue *= -1F;
                break;
            }
            default:
            {
                throw new IllegalArgumentException( StringHelper.replaceVariables(
                        "0084 Invalid direction character: '@'",
                        		new String[]{"" + direction}));
            }
        }
        return newValue;
    }
    
    abstract public void setNew(boolean value);
    abstract public boolean setValue( int index, String value);
    abstract public IGpsInformation clone_2();
}
