/*
 * Holds parameters as a MyHashtable with a text form like "\"a=1\";\"b=2\";", which toString
 * writes and fromString reads back.
 */
package fendelor.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class ParameterHash extends MyHashtable 
{

    public ParameterHash()
    {
    }
    
    public ParameterHash(String s)
    {
        this.fromString(s);
    }
    
    public void fromString(String s)
    {
    	fillHashFromString(this, s);
    }
    
    public String toString()
    {
		return createStringFromHash(this);
    }

	/**
	 * Clears the table first, so the text replaces all entries. Each ';'-part loses one pair of
	 * surrounding quotes, and a part with no value maps its key to "".
	 */
	public static void fillHashFromString(Hashtable hash, String s)
	{
		hash.clear();
		String[] parts = StringHelper.split(s, ';', -1);
		
		for (int i=0 ; i<parts.length ; i++)
		{
		    String part = parts[i];
		    if (part.length() >= 2 && part.charAt(0) == '"' && part.charAt(part.length() - 1) == '"')
		    	part = part.substring(1, part.length() - 1);
		    final String[] param = StringHelper.split2(part, '=');
		    
		    if (param.length == 0)
		    	continue;
		    if (param.length < 2)
		    	hash.put(param[0], "");
		    else
		    	hash.put(param[0], param[1]);
		}			
	}
	/**
	 * Keys and values are cast to String, and the order follows the table's keys().
	 */
	public static String createStringFromHash(Hashtable hash)
	{
		final Enumeration keys = hash.keys();
		StringBuffer result = new StringBuffer();
		
		while (keys.hasMoreElements())
		{
			final String key = (String) keys.nextElement();
			
			result.append("\"").append(key).append("=").append((String) hash.get(key)).append("\";");
		}
		
		return result.toString();
	}	
}
