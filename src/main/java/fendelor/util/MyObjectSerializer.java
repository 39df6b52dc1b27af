/*
 * Turns IMySerialize objects into "className@toString()" text and back. doString2Object splits at
 * the separator, creates the class by name through a public no-argument constructor, and calls
 * fromString with the rest. One name is mapped directly to BtGpsReader. Text that does not split
 * into exactly two parts, and any failure while creating or filling, ends in a RuntimeException.
 */
package fendelor.util;

import fendelor.bluetooth.BtGpsReader;

public class MyObjectSerializer
{
	static final char mSeperator = '@';
	
	public static String doObject2String(IMySerialize o)
	{
		return o.getClass().getName() + mSeperator + o.toString();
	}
	
	public static IMySerialize doString2Object(String s)
	{
		if (s == null)
		{
			throw new RuntimeException("MyObjectSerializer.doString2Object(null) No String passed!");
		}
		
		String[] tokens = StringHelper.split2(s, mSeperator);
		
		if (tokens.length != 2)
		{
			throw new RuntimeException("Invalid string representation, " + s); 
		}

		IMySerialize o = null;

		try
		{
			o = createObject(tokens[0]);
			o.fromString(tokens[1]);

			return o;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex.toString());
		}
	}

	private static IMySerialize createObject(String name) throws Exception
	{
		if (name.equals("fendelor.bluetooth.BtReaderMe"))
			return new BtGpsReader();
	
		return createObjectClassloader(name);
	}
	
	private static IMySerialize createObjectClassloader(String name) throws Exception
	{
		IMySerialize obj;
		Class clazz;
		
		clazz = Class.forName(name);
		obj = (IMySerialize) clazz.newInstance();				
		
		return obj;
	}
}
