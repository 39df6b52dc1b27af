/*
 * Checks that a value parses as an int and, when a range is set, lies between min and max
 * inclusive, optionally letting 0 through regardless of the range.
 */
package fendelor.util;

public class PropertyValidatorInteger
extends PropertyValidator
{
	private int mMinValue = 0;
	private int mMaxValue = 0;

	private boolean mZeroReset;
	
	public PropertyValidatorInteger ()
	{		
	}
	
	public PropertyValidatorInteger (int theMinValue, int theMaxValue)
	{
		mMinValue = theMinValue;
		mMaxValue = theMaxValue;
	}
	
	public PropertyValidatorInteger (int theMinValue, int theMaxValue, boolean theZeroReset)
	{
		mMinValue = theMinValue;
		mMaxValue = theMaxValue;
		
		mZeroReset = theZeroReset;
	}	
	
	public boolean validateValue (String theValue)
	{
		try
		{
			int aIntValue = Integer.parseInt (theValue);
			// The range applies only when min < max; the default 0..0 accepts any int.
			if (mMinValue >= mMaxValue) return true; // No min or max defined
			
			// E.g. min 10, max 100 with zero reset: "0" passes, "5" fails the minimum and "150"
			// fails the maximum.
			if (mZeroReset && (aIntValue == 0)) return true;
			
			if (aIntValue < mMinValue)
			{
				setLastErrorInfo (StringHelper.replaceVariables ("Ungültiger Wert \"@\"! musss größer gleich \"@\" sein.", new String[]{theValue, "" + mMinValue}));
				return false;
			}
			if (aIntValue > mMaxValue)
			{
				setLastErrorInfo (StringHelper.replaceVariables ("Ungültiger Wert \"@\"! muss kleiner al \"@\" sein.", new String[]{theValue, "" + mMaxValue}));
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			// Parse failures put the exception message into the error text.
			setLastErrorInfo (StringHelper.replaceVariables ("Ungültiger Wert \"@\"! @", new String[]{theValue, e.getMessage()}));
			return false;
		}
	}
}
