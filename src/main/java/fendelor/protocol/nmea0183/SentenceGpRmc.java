package fendelor.protocol.nmea0183;

import fendelor.gps.IGpsInformation;

/**
 * Fills the fields of an RMC sentence one offset at a time. The latitude and longitude hemispheres
 * depend on the field just before them.
 */
public class SentenceGpRmc extends SentenceBase
{
	public static final String TYPE = "GPRMC";
	
	int[] mhhmmss = null;
	boolean mReceivedWarning = false;

	char mModus = ' ';
	
	public String getTypeName()
	{
		return TYPE; 
	}

	
	public void setNew(boolean bNew)
	{
		mNewGpRmc = bNew;
	}


	/**
	 * Returns false for a null or empty field and for the date and magnetic variation fields,
	 * which are not stored. A wrong type name at offset 0 throws.
	 */
	public boolean setValue(int offset, String value)
	{
		if (value == null || value.length() == 0)
			return false;
		
		switch (offset)
		{
			case 0:
				if (!value.equals(TYPE)) 
					throw new RuntimeException("Invalid value 0 (typename): "+value);
				break;
				
			case 1:		// Time Fix
				mhhmmss = string2HoursMinutesSeconds(value);
				break;
				
			case 2:		// Status (A = data valid, V = Navigation receiver warning)
				mReceivedWarning = value.charAt(0) == 'V';
				break;
				
			case 3:		// Latitude (Breitengrad)
				mLocation.setLatitude(decodeDegreesMinutesString(value, 2));
				break;				

			case 4:		// Direction (N or S)
				// Uses the latitude already set from offset 3, so offset 4 must come after it. The
				// value is narrowed to float on the way.
				mLocation.setLatitude(decodeDirectionCharacter((float) mLocation.getLatitude(), value.charAt(0)));
				break;
				
			case 5:		// Longitude	
				mLocation.setLongitude(decodeDegreesMinutesString(value, 3));
				break;
		
			case 6:		// Direction (E or W)
				mLocation.setLongitude(decodeDirectionCharacter((float) mLocation.getLongitude(), value.charAt(0)));
				break;
				
			case 7:		// Speed over ground [knots]
				// For example, 10 knots gives 5.144 m/s.
				mVelocity = Float.parseFloat(value) * 0.5144F; // from [knots] to [m/s]
				break;
				
			case 8:		// Course over ground [degree]  (true)
				mWahrerKurs = Float.parseFloat(value);
				break;
				
			case 9:		// 090706  Date of fix 
				return false;
				
			case 10:	// Magnetc variation
				return false;
				
			case 11:	// Magnetic variation E or W
				return false;
				
			case 12:
		   // Positioning system mode indicator.
		   //  A = Autonomous mode.
		   //  D = Differential mode.
		   //  E = Estimated (dead-reckoning) mode.
		   //  M = Manual input mode.
		   //  S = Simulator mode.
		   //  N = Data not valid.
		   // $GPRMC,024017.346,A,2734.2844,N,01513.8488,E,2.18,80.65,050908,0.0,E,A*1D
				char modus = value.charAt(0);
				if (modus == 'A' || modus == 'D')
					mQuality = 2;	// ok
				else if (modus == 'N')
					mQuality = 0;	// no data
				else if (modus == 'E')
					mQuality = 1;	// estimated (dead reckoning)
				else 
					mQuality = -1;	// data error
				break;
				
			default:
				break;
		}
		
		return true;
	}

   public IGpsInformation clone_2()
   {
      SentenceGpRmc ret = new SentenceGpRmc();

      // The two new-sentence flags are copied separately after the shared values.
      ret.transferValues(this);

      ret.mNewGpGpa = mNewGpGpa;
      ret.mNewGpRmc = mNewGpRmc;

      return ret;
   }
}
