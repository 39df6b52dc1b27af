/*
 * Reads an INI-style file into one MyHashtableKeepOrder per section, stored in mSections under the
 * section name. A property with one field starts a new section unless it begins with "--end--".
 * Pairs go into the current section, and pairs before any header go to "global".
 */
package fendelor.util;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import fendelor.io.BufferedReader;

public class MyInifile
{
	MyHashtable mSections = new MyHashtable();
	
	/**
	 * Opens the file read-only. The finally block closes stream and connection on both success and
	 * failure.
	 */
	public MyInifile(String file) throws Exception
	{
		if (file == null)
			throw new IllegalArgumentException("load(file_name) - file_name==null!");

		FileConnection f = (FileConnection) Connector.open(file, Connector.READ);

		if (!f.exists())
		{
			f.close();
			throw new RuntimeException("MyInifile(\"" + file + "\") does not exist!");
		}
		
        InputStream is = null;
		
		try
		{
			is = f.openInputStream();
			load(new BufferedReader(is));
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			if (is != null)
				is.close();
			
			if (f != null)
				f.close(); // important to always close !!
		}
	}
	
	public MyInifile(InputStream is) throws Exception
	{
		load(new BufferedReader(is));
	}
	
	public MyInifile(BufferedReader br) throws Exception
	{
		load(br);
	}

	private void load(BufferedReader br) throws Exception
	{
		MyHashtable curSection = null;
		String curSectionName = "global";
		String[] line;

		while ((line = br.readProperty()) != null)
		{
			if (line.length == 1)
			{
				if (!line[0].startsWith("--end--"))
				{
					curSectionName = line[0];
					// Resetting curSection delays creating the table until the section's first
					// pair. A header with no pairs therefore leaves no section, and a repeated
					// header replaces the earlier table.
					curSection = null;
				}
			}
			else
			{
				if (curSection == null)
				{
					curSection = new MyHashtableKeepOrder();
					mSections.put(curSectionName, curSection);
				}

				curSection.put(line[0], line[1]);
			}
		}
	}
	
	public MyHashtable getSection(String section)
	{
		return (MyHashtableKeepOrder) mSections.get(section);
	}

	/**
	 * Returns null when either the section or the key is absent.
	 */
	public String getString(String section, String key)
	{
		final MyHashtable s = getSection(section);
		
		if (s != null)
			return (String) s.get(key);
		else
			return null;
	}
}
