/*
 * Describes one property for the settings code: its group bits, value type, flag bits, help text,
 * title, an optional validator and an optional change listener. The full constructor fills in
 * validators: an integer without one gets a shared range-free integer validator, and a color is
 * kept as an integer checked by a choice validator over the color names. Colors are stored as
 * indexes into a fixed table, and idx2color turns an index into the color value.
 */
package fendelor.util;

import javax.microedition.lcdui.Command;

public class PropertyTypeInfo {
	/**
	 * Value types; the constructor rewrites TYPE_COLOR to TYPE_INTEGER, so it never stays in mType
	 * after construction.
	 */
	public final static int TYPE_STRING     = 0x01;
	public final static int TYPE_BOOLEAN    = 0x02;
	public final static int TYPE_INTEGER    = 0x03;
	
	public final static int TYPE_FILE       = 0x04;
	
	public final static int TYPE_COLOR      = 0x05;
	
	/**
	 * Flag bits, combinable with |.
	 */
	public final static int FLAG_HIDDEN            = 0x01;
	public final static int FLAG_NO_DELETE         = 0x02;
	public final static int FLAG_NO_EDIT	       = 0x04;
	
	public final static int FLAG_REQUIRES_RESTART  = 0x08;
	public final static byte USED_GRP  = 0x01;
	
	/**
	 * Group bit masks tested with & in PropertyManagerMe.getProperties; GRP_ANY has every bit set
	 * and GRP_NO has none.
	 */
	public final static int GRP_ANY      = 0xFFFFFFFF;
	public final static int GRP_NO       = 0x00000000;
	public final static int GRP_TRACK    = 0x00000002;
	public final static int GRP_WAYPOINT = 0x00000004;
	public final static int GRP_GPS      = 0x00000008;
	public final static int GRP_MAP 	   = 0x00000010;
	public final static int GRP_COM      = 0x00000020;
	public final static int GRP_DEFAULT  = 0x00000040;
	public final static int GRP_PLUGIN   = 0x00000080;
	public final static int GRP_GUI    	 = 0x00000100;
	public final static int GRP_EX_INC  = 0x00004000;
	
	/**
	 * Both start empty, and initStatic resets them to empty arrays.
	 */
	public static int [] GRP_EX = new int [0];
	public static Command [] GRP_EX_CMD = new Command [0];	
	
	public int mGroupId;
	public int mType;
	public int mFlags;

	public String mInfo; // Short help text

	public String mTitle; // Publicly visible name

	PropertyValidator mValidator;
	IPropertyListener mListener;
	
	/**
	 * Parallel to COLORS: each name labels the color at the same position, and the color validator
	 * accepts either the name or the position.
	 */
	private final static String[] COLOR_NAMES = {"Magenta", "Rot", "Blau", "Grün", "Gelb", "Orange", "Schwarz", "Weiß"};
	private final static int[] COLORS = {0xa0f020f0, 0xa0f01f03, 0xa00000f0, 0xa04bff04, 0xa0f9f003, 0xfffd7b1c, 0xff000000, 0xffffffff};
	
	public static void initStatic()
	{
		PropertyTypeInfo.GRP_EX = new int [0];
		PropertyTypeInfo.GRP_EX_CMD = new Command [0];		
	}
	
	public static int idx2color (int theIndex)
	{
		// Out-of-range indexes fall back to 0, e.g. -1 or 8 both give COLORS[0].
		if ((theIndex < 0) || (theIndex >= COLORS.length))
		{
			theIndex = 0;
		}
		return COLORS [theIndex];		
		
	}
	

	/**
	 * Shared by all instances; its min and max are both 0, so it only checks that the text parses
	 * as an int.
	 */
	private static PropertyValidatorInteger mIntegerValidator = new PropertyValidatorInteger ();
	/**
	 * Declared after COLOR_NAMES so that array is already set when this static initializer runs.
	 */
	private static PropertyValidatorChoice mColorValidator = new PropertyValidatorChoice (COLOR_NAMES);
	
	public PropertyTypeInfo (int theGroupId, int theType, int theFlags,
		                      String theInfo, PropertyValidator theValidator,
		                      String theTitle, IPropertyListener theListener)
	{
		mGroupId = theGroupId;
		mType = theType;
		mFlags = theFlags;
		mInfo = theInfo;
		mTitle = theTitle;
		mValidator = theValidator;
		
		// An explicitly given validator is kept for integers, but a color always gets the color
		// validator in place of any given one.
		if ((mValidator == null) && (mType == TYPE_INTEGER))
		{
			mValidator = mIntegerValidator;
		}
		
		if (mType == TYPE_COLOR)
		{
			mType = TYPE_INTEGER; 
			mValidator = mColorValidator;
		}
		
		mListener = theListener;
	}	
	
	public PropertyTypeInfo (int theGroupId, int theType, int theFlags,
		                      String theInfo, PropertyValidator theValidator)
	{
		this (theGroupId, theType, theFlags, theInfo, theValidator, (IPropertyListener) null);
	}
	
	public PropertyTypeInfo (int theGroupId, int theType, int theFlags,
		                      String theInfo, PropertyValidator theValidator,
		                      IPropertyListener theListener)
	{
		this (theGroupId, theType, theFlags, theInfo, theValidator, null, theListener);
	}
	
	public PropertyTypeInfo (int theGroupId, int theType, int theFlags,
		                      String theInfo, PropertyValidator theValidator,
		                      IPropertyListener theListener,
		                      String theTitle)
	{
		// The title is set after delegation because the chained constructor passes a null title;
		// the constructor below does the same.
		this (theGroupId, theType, theFlags, theInfo, theValidator, null, theListener);
		mTitle = theTitle;
	}
	
	public PropertyTypeInfo (int theGroupId, int theType, int theFlags,
		                      String theInfo, PropertyValidator theValidator,
		                      String theTitle)
	{
		this (theGroupId, theType, theFlags, theInfo, theValidator, (IPropertyListener) null);
		mTitle = theTitle;
	}	
	
	public PropertyTypeInfo (int theGroupId, int theType, int theFlags,
	                         String theInfo)
	{
		this (theGroupId, theType, theFlags, theInfo, null);
	}
	
	public PropertyTypeInfo (int theGroupId, int theType, int theFlags)
	{
		this (theGroupId, theType, theFlags, null);
	}	
	
	public PropertyTypeInfo ()
	{
		// Serves as PropertyManagerMe's fallback info: no group, plain string, not editable, so
		// such keys are left out of group-filtered lists and profile loads.
		this (GRP_NO, TYPE_STRING, FLAG_NO_EDIT);
	}

	public String getTypeString ()
	{
		switch (mType)
		{
			case TYPE_STRING:
				return "String";
			case TYPE_BOOLEAN:
				return "Boolean";
			case TYPE_INTEGER:
				return "Integer";
			case TYPE_FILE:
				return "Filename";
			// Reached only if mType is changed after construction, since the constructor replaces
			// TYPE_COLOR.
			case TYPE_COLOR:
				return "Color";	
			default:
				return "Unkown(" + mType + ")"; 
		}
	}
	
	public PropertyValidator getValidator ()
	{
		return mValidator;
	}

	public boolean validate (String theValue)
	{
		// Without a validator every value, null included, is accepted.
		if (mValidator != null)
		{
			if (!mValidator.validateValue (theValue))
			{
				return false;
			}	
		}
		return true;
	}
}
