/*
 * Mutable pair of a string and an int index.
 */
package fendelor.util;

public class StringAndIndex
{
	public String mString;
	public int mIndex;

	public StringAndIndex(String s,int index)
	{
		mString=s;
		mIndex=index;
	}
}
