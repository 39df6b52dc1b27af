/*
 * Accepts a value that matches an allowed name ignoring case or is a valid position in the list;
 * value2idx maps a value back to that position.
 */
package fendelor.util;

public class PropertyValidatorChoice
extends PropertyValidator
{
	private String[] mAllowedValues;
	
	public PropertyValidatorChoice ()
	{
		mAllowedValues = null;
	}
	
	public PropertyValidatorChoice (String[] theAllowedValues)
	{
		mAllowedValues = theAllowedValues;
	}
	
	public String[] getAllowedValues ()
	{
		return mAllowedValues;
	}
	
	/**
	 * Needs a non-null list; against the color names "rot" gives 1, "5" gives 5 with no range
	 * check, and other text gives 0.
	 */
	public int value2idx (String theValue)
	{
		for (int i=0; i<mAllowedValues.length; i++)
		{
			if (theValue.equalsIgnoreCase (mAllowedValues[i]))
			{
				return i;
			}
		}
		
		try
		{
			return Integer.parseInt (theValue);
		}
		catch (Exception e) {}
		
		return 0;
	}
	
	public boolean validateValue (String theValue)
	{
		// A list of null, as left by the no-argument constructor, accepts any value.
		if (mAllowedValues == null)
		{
			return true; // Nothing to validate
		}
		
		for (int i=0; i<mAllowedValues.length; i++)
		{
			if (theValue.equalsIgnoreCase (mAllowedValues[i]))
			{
				return true;
			}
		}
		
		try
		{
			int aIndex = Integer.parseInt (theValue);
			// With eight names, "7" passes while "8" or "-1" fails and sets the error text.
			if ((aIndex >= 0) && (aIndex < mAllowedValues.length))
				return true;
			setLastErrorInfo (StringHelper.replaceVariables ("Ungültiger Wert \"@\"!", new String[]{theValue}));
			return false;
		}
		catch (Exception e)
		{
			setLastErrorInfo (StringHelper.replaceVariables ("Ungültiger Wert \"@\"!", new String[]{theValue}));
			return false;
		}
	}
 }
