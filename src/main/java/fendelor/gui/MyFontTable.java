package fendelor.gui;

import java.util.Enumeration;

import javax.microedition.lcdui.Font;

import fendelor.util.MyHashtable;

/**
@brief List of fonts.
This class manages fonts in an application for easy access.
@see ParameterHash
*/
public class MyFontTable
{
	/*
	 * Constructor - prepares all known fonts.
	 *
	 * Each value ("size=large;bold=true") will be converted to a font.
	 * All keys have to be font-names here!
	 */
	public MyFontTable(MyHashtable htable)
	{
		// A null table yields an empty font table. Keys and values must both be Strings, or the
		// casts throw.
		if(htable!=null) for(Enumeration e=htable.keys(); e.hasMoreElements();)
		{
			// get current font-name and -specification
			String fontname = (String)e.nextElement();
			String fontspec = (String)htable.get(fontname);
			// generate font and store in internal table
			mFontHash.put(fontname, MyFont.getFont(fontspec));
		}
	}

	/*
	 * Get a font by name. MUST HAVE BEEN SPECIFIED IN CONSTRUCTOR!
	 *
	 * @return Either the font or null if font was not found.
	 */
	public Font getFont(String fontname)
	{
		return (Font)mFontHash.get(fontname);
	}

	/**
	 * Never returns null. Unknown names get the platform default font.
	 */
	public Font getFontAlways(String fontname)
	{
		Font f = getFont(fontname);
		if(f==null)
			f = javax.microedition.lcdui.Font.getDefaultFont();
		return f;
	}

	// Internal table mapping names to Fonts.
	private MyHashtable mFontHash = new MyHashtable();
}
