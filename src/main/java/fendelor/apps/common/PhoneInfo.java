/*
 * Detects the running device once from the "microedition.platform" system property and exposes its
 * vendor code, phone model code and behaviour flags through one shared, lazily created instance.
 * getPhone builds that instance through getPhoneInternal on first use, and isVendor reads it
 * directly, so getPhone must have run first. Flags are single bits combined with OR and tested
 * with IsFlagSet. getProperties lazily builds a table of vendor, phone and build values, which the
 * appendProperties overloads copy into a text buffer or another table.
 */
package fendelor.apps.common;

import java.util.Enumeration;
import java.util.Hashtable;

import fendelor.util.Log;

public class PhoneInfo 
{	
	/**
	 * Vendor codes stored in mVendor; a platform name matching no branch in getPhoneInternal keeps
	 * the default 0, which is VENDOR_MIDP.
	 */
	public static final int VENDOR_MIDP 			= 0;
	public static final int VENDOR_NOKIA_S40 		= 1;
	public static final int VENDOR_NOKIA_S60 		= 2;
	public static final int VENDOR_SONY 			= 3;
	public static final int VENDOR_WINDOWS_MOBILE 	= 4;
	public static final int VENDOR_ANDROID 			= 5;
	public static final int VENDOR_SAMSUNG 			= 6;
	public static final int VENDOR_BLACKBERRY 		= 7;	
	public static final int VENDOR_BLACKBERRY_STORM	= 8;	
	public static final int VENDOR_IPHONE			= 9;	
	
	public static final int VENDOR_WEB		 		= 99;

	/**
	 * Phone model codes stored in mPhone; detection only assigns the two Sony codes, and every
	 * other device stays at 0.
	 */
	public static final int PHONE_UNKOWN		 	= 0;
	public static final int PHONE_SONY_P1		 	= 1001;
	public static final int PHONE_SONY_M600		 	= 1002;
	public static final int PHONE_SAMSUNG_S8000	 	= 3001;
	public static final int PHONE_SAMSUNG_WAVE_S8500= 3002;
		
	/** neutral phone: no special handling */
	public static final int FLAG_EMPTY 				= 0;
	
	/** phone with support for Interactive Rights */
	public static final int FLAG_INTERACTIVE_RIGHTS = 1;
	
	/** phone with high power consumption */
	public static final int FLAG_POWER_USAGE_HIGH 	= 2;

	/** phone with resetting provider */
	public static final int FLAG_PROVIDER_RESET 	= 4;
	
	/** Samsung GUI */
	public static final int FLAG_SAMSUNG_GUI 		= 8;
	
	/** Symbols in DialogBox need icons */
	public static final int FLAG_DIALOG_ICONS 		= 16;
	
	/** phones using "," as decimal separator */
	public static final int FLAG_DEZIMAL_SEP		= 32;

	/** phones that need the background drawn with alpha */
	public static final int FLAG_DRAW_BACKGROUND_WITH_ALPHA	= 64;

	/**
	 * Zoom shall be done by scaling the bitmap.
	 */
	public static final int FLAG_USE_SCALED_ZOOM = 128;


	/** flag which indicates that vector map should be loaded without question to user */
	public static final int FLAG_LOAD_MAPS_WITHOUT_QUESTION = 256;;
	
	/**
	 * If this flag is set, the track search does not switch to the canvas.
	 */
	public static final int FLAG_TRACK_SEARCH_DONT_SWITCH_TO_CANVAS 	= 512;
	
	/**
	 * Phones that need no exit button in the options menu.
	 */
	public static final int FLAG_NO_EXIT_BUTTON = 1024;

	public int mVendor;
	public int mPhone;
	/**
	 * Bit set of FLAG_ values, read only through IsFlagSet and IsInteractiveRightsPhone.
	 */
	private int mFlags;
	
	/**
	 * Shared instance filled on the first getPhone call.
	 */
	private static PhoneInfo phoneInfo;

	public boolean IsInteractiveRightsPhone()
	{
		return ( ( mFlags & FLAG_INTERACTIVE_RIGHTS ) == FLAG_INTERACTIVE_RIGHTS ) ? true : false;
	}

	public boolean IsFlagSet(int aFlags)
	{
		// True if any bit of aFlags is set, so a combined mask tests for either flag rather than
		// both; with mFlags 32 and aFlags 33, 32 & 33 = 32 gives true.
		return ((mFlags & aFlags) != 0);
	}

	
	public String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append("Vendor: "); b.append(String.valueOf(mVendor));
		b.append(" Phone: "); b.append(String.valueOf(mPhone));
		b.append(" Flags: "); b.append(String.valueOf(mFlags));
		
		return b.toString();
	}

	public static boolean isVendor( int aVendor )
	{
		// Reads the static field without calling getPhone, so it fails with a NullPointerException
		// if getPhone has not run yet.
		return (phoneInfo.mVendor == aVendor);	
	}
	
	/** Soft key codes (left/right) */
	
	public int  mSOFT1 = -6;
	public int  mSOFT2 = -7;

	public int mMaxListSize = 32;
	
	public String mDefaultTrackPenSize = "1";
	    
	public static PhoneInfo getPhone()
	{
		// The first call runs detection and logs the result at level 10; later calls return the
		// cached instance.
		if ( phoneInfo == null )
		{
			phoneInfo = PhoneInfo.getPhoneInternal();
			if ( phoneInfo != null ) Log.logInfo( phoneInfo.toString(), 10 );
		}
		
		return phoneInfo;
	}

	
	// PROPERTIES
	
    public String PropertyDisplayDurationDefault = "false";
    public String PropertyUseNmsDefault = "true";

	// Define Hide Features 
	public int PropertyHideFlag_GpsSource 		= 0;
	
	private Hashtable mProperties;
	
	public Hashtable getProperties()
	{
		// Built once, so later changes to mVendor or mPhone do not show up in the table.
		if ( mProperties == null )
		{
			mProperties = new Hashtable();
			mProperties.put("pi.vendor", String.valueOf("" + mVendor));
			mProperties.put("pi.phone", String.valueOf("" + mPhone));
			mProperties.put("pi.build_date", "14:59 MESZ 05 Aug 2011");
			mProperties.put("pi.build_version", "1.1.5");
			mProperties.put("pi.language", "German");
		}
			
		return mProperties;
	}

	public void appendProperties( StringBuffer aBuffer )
	{
		Hashtable lProps = getProperties();
		
		// Hashtable enumeration order is unspecified, so the order of keys in the output can vary.
		Enumeration lKeys = lProps.keys();
		while (lKeys.hasMoreElements())
		{
			String lKey = (String)lKeys.nextElement();
			
			aBuffer.append(" ");
			// Appends entries shaped like " pi.vendor='1'", each with a leading space.
			aBuffer.append(lKey).append("=").append("'" + ((String)lProps.get(lKey)) + "'");
		}		
	}

    public void appendProperties( Hashtable aTable )
    {
        Hashtable lProps = getProperties();
        
        Enumeration lKeys = lProps.keys();
        while (lKeys.hasMoreElements())
        {
            Object lKey = lKeys.nextElement();
            
            // Keys already present in aTable are overwritten with this object's values.
            aTable.put( lKey, lProps.get( lKey ));

        }       
    }


	///////
	
	private static PhoneInfo getPhoneInternal()
	{
		PhoneInfo lInfo = new PhoneInfo();
		String lName = System.getProperty("microedition.platform");
		
		if ( lName == null )
		{
			lInfo.mVendor = VENDOR_MIDP;
			// An empty name makes every indexOf test below return -1, so the device stays
			// VENDOR_MIDP with no flags.
			lName = ""; 
		}else{
			lName = lName.toLowerCase();			
		}
				
		// Branches are checked in order and the first match wins, so a name containing both
		// "nokia" and "samsung" is classed as Nokia.
		if ( lName.indexOf("nokia") >= 0 )
		{
			if ( lName.indexOf("s60") >= 0 )
			{
				lInfo.mVendor = VENDOR_NOKIA_S60;
				
				lInfo.mFlags = FLAG_DEZIMAL_SEP;
			}else{
				lInfo.mVendor = VENDOR_NOKIA_S40;
				
				lInfo.mFlags = FLAG_EMPTY; 
			}
		}else if (( lName.indexOf("sony") >= 0 ) ||
				  ( System.getProperty("com.sonyericsson.imei") != null ))
		{
			lInfo.mVendor = VENDOR_SONY;
			
			// Other Sony models keep PHONE_UNKOWN and no flags.
			if ( lName.indexOf("p1") >= 0 )
			{
				lInfo.mPhone = PHONE_SONY_P1;
				
				lInfo.mFlags = FLAG_INTERACTIVE_RIGHTS;
			}else if ( lName.indexOf("m600") >= 0 )
			{
				lInfo.mPhone = PHONE_SONY_M600;
				
				lInfo.mFlags = FLAG_INTERACTIVE_RIGHTS;		
			}
		}else if ( lName.indexOf("jbed") >= 0 )
		{
			lInfo.mVendor = VENDOR_WINDOWS_MOBILE;
		}else if ( lName.toLowerCase().indexOf("samsung") >= 0 || 
				   lName.toLowerCase().indexOf("s8000") >= 0
		   		  )
		{
			lInfo.mVendor = VENDOR_SAMSUNG;
			
			// Combines five flags into 1|2|4|8|16 = 31.
			lInfo.mFlags = 	FLAG_INTERACTIVE_RIGHTS | FLAG_POWER_USAGE_HIGH |
						FLAG_PROVIDER_RESET | FLAG_SAMSUNG_GUI | FLAG_DIALOG_ICONS;
		}		
		
		return lInfo;
	}
	
}
