/*
 * Stores the raw fields of a sentence type that has no dedicated parser, keyed by field position
 * up to a fixed capacity, so they can be read back by index or printed.
 */
package fendelor.protocol.nmea0183;

import fendelor.util.Log;

public class SentenceUnknown implements ISentence
{
	static final int MaxElements = 20;
	private String []mElements = new String[MaxElements];
	/**
	 * One past the highest offset set so far; skipped positions in between stay null and print as
	 * null in toString.
	 */
	int mElementCount = 0;
	
	public String toString()
	{
		String ret = getTypeName() + " ";
		for (int i=0; i < getValueCount(); ++i)
			ret += " " + getValue(i);
		
		return ret;
	}
	
	public String getTypeName()
	{
		return "?????";
	}

	public boolean setValue(int offset, String value)
	{
		if (value == null || value.length() == 0)
			return false;
		
		// Overlong input is logged and rejected here, whereas getValue throws for the same offset.
		if (offset >= mElements.length)
		{
			Log.logErrorNoUi("setValue("+offset+") exceeded MaxElements: " + MaxElements);
			return false;
		}
		
		if (offset >= mElementCount)
			mElementCount = offset+1;
		mElements[offset] = value;
		return true;
	}
	
	public int getValueCount()
	{
		return mElementCount;
	}

	public String getValue(int offset)
	{
		if (offset >= mElements.length)
			throw new RuntimeException("getValue("+offset+") exceeded MaxElements: " + MaxElements);
		return mElements[offset];
	}
}
