/*
 * Base for property value checks: a subclass returns false and sets an error text, which stays
 * until the next failure sets another.
 */
package fendelor.util;

public abstract class PropertyValidator
{
	private String mLastErrorInfo;
	
	public abstract boolean validateValue (String theValue);
	
	public String getLastErrorInfo ()
	{
		return mLastErrorInfo;
	}
	
	protected void setLastErrorInfo (String theLastErrorInfo)
	{
		mLastErrorInfo = theLastErrorInfo;
	}
}
