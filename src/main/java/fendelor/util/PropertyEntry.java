/*
 * Map entry pairing a property's value and record id with optional type info.
 */
package fendelor.util;

class PropertyEntry extends StringAndIndex
{
	PropertyTypeInfo mTypeInfo = null;
	
	public PropertyEntry (String theString, int theIndex)
	{
		super (theString, theIndex);
	}
	
	public PropertyEntry (PropertyTypeInfo theTypeInfo)
	{
		super (null, -1);
		mTypeInfo = theTypeInfo;
	}
}
