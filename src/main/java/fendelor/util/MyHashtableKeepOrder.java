/*
 * Keeps keys in insertion order. get, put, clear and keys all use the inner mHash, and a key
 * enters mKeys only on its first put, so updating a value keeps its position.
 */
package fendelor.util;

import java.util.Enumeration;
import java.util.Vector;

public class MyHashtableKeepOrder extends MyHashtable
{
	MyHashtable mHash = new MyHashtable();
	Vector mKeys = new Vector();
	
	public void clear()
	{
		mHash.clear();
		mKeys.removeAllElements();
	}
	
	public Object get(Object key)
	{
		return mHash.get(key);
	}
	
	public Object put(Object key, Object val)
	{
		if (mHash.get(key) == null)
		{
			Object result = mHash.put(key, val);
			
			mKeys.addElement(key);
			
			return result;
		}
		else
		{
			return mHash.put(key, val);
		}
	}
	
	public Enumeration keys()
	{
		return mKeys.elements();
	}
}
