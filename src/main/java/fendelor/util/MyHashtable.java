/*
 * A Hashtable used as a string property map. Entries come from a "key=value;..." text, from an
 * InputStream read with BufferedReader.readProperty, or from put, and save writes them back one
 * "key=value" line per entry. Getters come in pairs. The Throw forms raise a RuntimeException with
 * a German message when a key is missing or cannot be parsed; the others fall back to "" or 0.
 */
package fendelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

import fendelor.io.BufferedReader;

public class MyHashtable extends Hashtable
{
	public MyHashtable(int s)
	{
		super(s);
	}
	
	public MyHashtable()
	{
		super();
	}
	
	/**
	 * Entries are split on ';' and blank ones are skipped. Any other entry without '=' makes
	 * setValueString throw IllegalArgumentException, so "a=1;;b=2" yields a and b.
	 */
	public MyHashtable(String property, int a)
	{
		super();
		
		String[] entries = StringHelper.split(property, ';', 999);
		
		for (int i = 0; i < entries.length; i++)
		{
			if (entries[i].trim().length() > 0)
				setValueString(entries[i]);
		}
	}	

	/**
	 * Values are returned through toString, so non-string values come back as text.
	 */
	public String getThrow(String key)
	{
		Object val = get(key);

		if (val == null)
			throw new RuntimeException("Eigenschaft \"" + key + "\" " + "Nicht gefunden" + "!");

		return val.toString();
	}
	
	public String getString(String key)
	{
		Object val = get(key);
		
		if (val == null)
			return "";
		
		return val.toString();
	}

	public int getIntThrow(String key)
	{
		int i;
		String val = getThrow(key);
		
		try
		{
			i = Integer.parseInt(val);
		}
		catch (Exception ex)
		{
			throw new RuntimeException("Eigenschaft \"" + key + "\" " + "ist keine ganze Zahl" + "!");
		}
		
		return i;
	}
	/**
	 * A missing key, an empty value and non-numeric text all give 0.
	 */
	public int getInt(String key)
	{
		String val = getString(key);
		
		if (val == null)
			return 0;
		
		if (val.length() == 0)
			return 0;
			
		try
		{
			return Integer.parseInt(val);
		}
		catch (Exception ex)
		{
			return 0;
		}
	}
	public long getLongThrow(String key)
	{
		long i;
		String val = getThrow(key);
		
		try
		{
			i = Long.parseLong(val);
		}
		catch (Exception ex)
		{
			throw new RuntimeException("Eigenschaft \"" + key + "\" " + "ist keine ganze Zahl" + "!");
		}
		
		return i;
	}
	public long getLong(String key)
	{
		String val = getString(key);
		
		if (val == null)
			return 0;
		
		if (val.length() == 0)
			return 0;
			
		try
		{
			return Long.parseLong(val);
		}
		catch (Exception ex)
		{
			return 0;
		}
	}	

	/**
	 * Float.parseFloat accepts only '.' as the separator, so a comma value ends in the exception
	 * that mentions the separator.
	 */
	public float getFloatThrow(String key)
	{
		float i;
		String val = getThrow(key);
		
		try
		{
			i = Float.parseFloat(val);
		}
		catch (Exception ex)
		{
			throw new RuntimeException("Eigenschaft \"" + key + "\" " + "ist keine Zahl! (Falsches Dezimal Trennzeichen?)");
		}
		
		return i;
	}
	public double getDoubleThrow(String key)
	{
		double i;
		String val = getThrow(key);
		
		try
		{
			i = Double.parseDouble(val);
		}
		catch (Exception ex)
		{
			throw new RuntimeException("Eigenschaft \"" + key + "\" " + "ist keine Zahl! (Falsches Dezimal Trennzeichen?)");
		}
		
		return i;
	}
	

	/**
	 * Only the key part is trimmed; spaces around the value are kept.
	 */
	public void setValueString(String s)
	{
		String[] frag = StringHelper.split2(s, '=');
		
		if (frag.length != 2)
		{
			throw new IllegalArgumentException("MyHashtable.setValueString(\"" + s + "\") missing \"=\"?");
		}
		
		put(frag[0].trim(), frag[1]);
	}
	
	/**
	 * Checks the stream's error flag after each line and throws IOException on the first failure.
	 * Line order follows keys(), which a subclass may redefine.
	 */
	public void save(PrintStream ps) throws IOException
	{
		final Enumeration enum_ = keys();
		
		while (enum_.hasMoreElements())
		{
			final Object key = enum_.nextElement();
			
			ps.println(key + "=" + get(key));
			
			if (ps.checkError())
				throw new IOException("Hash writing error!");
		}
	}	
	
	/**
	 * Lines end in CRLF. The writer is neither flushed nor closed here.
	 */
	public void save(OutputStreamWriter ps) throws IOException
	{
		final Enumeration enum_ = keys();
		
		while (enum_.hasMoreElements())
		{
			final Object key = enum_.nextElement();
			final String s   = key + "=" + get(key);
			
			ps.write(s, 0, s.length());
			ps.write("\r\n", 0, 2);
		}
	}	
	
	/**
	 * put replaces earlier values, so a repeated key keeps its last value.
	 */
	public void load(InputStream is) throws Exception
	{
		BufferedReader ds = new BufferedReader(is);
		
		String[] prop = ds.readProperty();
			
		while (prop != null)
		{
			put(prop[0], prop[1]);
			prop = ds.readProperty();
		}		
	}	
}
