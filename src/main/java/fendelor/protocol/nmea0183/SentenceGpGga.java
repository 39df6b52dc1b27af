/*
 * Decodes the fields of a GPGGA sentence into the shared SentenceBase values: position, fix
 * quality, satellite count, HDOP and altitude. ProtocolHandler calls setValue once per field
 * index, and clone_2 gives the separate copy handed to callers.
 */
package fendelor.protocol.nmea0183;

import fendelor.gps.IGpsInformation;

public class SentenceGpGga extends SentenceBase
{
    /** Ident */
    public static final String TYPE = "GPGGA";
    
    /**
     * Typname
     */
    public String getTypeName()
    {
        return TYPE;
    }
    public void setNew(boolean value)
    {
    	mNewGpGpa = value;
    }
    public boolean setValue( int index, String value)
    {
        // An empty field returns false and changes nothing, so values taken over from the previous
        // sentence stay.
        if (( value == null) || (value.length() == 0))
            return false;

        switch ( index)
        {
            // ProtocolHandler starts at index 1, so this check runs only for other callers.
            case 0:
                if ( !value.equals( TYPE))
                {
                    throw new IllegalArgumentException( "Invalid value 0 (typename): " + value);
                }
                break;
                
            case 1: // format hhmmss.dec
            	return false;
                
            case 2: // format ddmm.dec
                mLocation.setLatitude( decodeDegreesMinutesString( value, 2));
                break;
                
            case 3: // dir
                // Applies the sign to the latitude that field 2 set, so field 2 has to be handled
                // first.
                mLocation.setLatitude( decodeDirectionCharacter((float)mLocation.getLatitude(), value.charAt(0)));
                break;
                                
            case 4: // format dddmm.dec
                mLocation.setLongitude( decodeDegreesMinutesString( value, 3));
                break;
                
            case 5: // dir
                mLocation.setLongitude( decodeDirectionCharacter( (float)mLocation.getLongitude(), value.charAt(0)));
                break;
                
            case 6:
                // Maps the fix field: 0 to 0, 1 to 2, 2 to 3 and 6 to 1. Every other value maps to
                // -1, which transferValues treats as unset.
                switch ( Integer.parseInt( value))
                {
                    // gps fix
                    case 0 : mQuality = 0; break;
                    case 1 : mQuality = 2; break;
                    case 2 : mQuality = 3; break;
                    case 6 : mQuality = 1; break;
                    default :
                    {
                    	mQuality = -1;
                    }
                }
                break;
                
            case 7: // anzahl
                mSatelliteCount = Integer.parseInt( value);
                break;
                
            case 8: // hdop
                mHorizontalDilutionOfPrecisiion = Float.parseFloat( value);
                break;
                
            case 9: // meters
                mLocation.setAltitude( Float.parseFloat( value));
                break;
                
            case 10: // "M"
                // Any unit other than M throws, which makes ProtocolHandler drop the whole
                // sentence.
                if ( value.charAt(0) != 'M') 
                    throw new IllegalArgumentException( "Unexpected value: " + value);
                break;
                
            case 11: // geoid correction -xx,x
                return false;
                
            case 12: // unit
            	return false;
                
            default:
                break;
        }
        return true;
    }
    
    /**
     * Copies the values through transferValues, so fields still unset here keep the defaults, then
     * copies both new flags.
     */
    public IGpsInformation clone_2()
    {
        SentenceGpGga gga = new SentenceGpGga();
        gga.transferValues( this);
        gga.mNewGpGpa = this.mNewGpGpa;
        gga.mNewGpRmc = this.mNewGpRmc;
        return gga;
    }
}
