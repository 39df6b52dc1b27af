package fendelor.gui;

import javax.microedition.lcdui.Font;

import fendelor.util.ParameterHash;

/**
@brief Contains static functions for font management.
*/
public class MyFont
{
	/**
	@brief Creates a new font from a parameter hash.
	*/
	public static Font getFont(ParameterHash ph)
	{
		// Only the exact lower-case value "true" enables a style flag. Flags combine with OR.
		int style = 0;
		if(ph.getString("bold").equals("true"))
			style |= Font.STYLE_BOLD;

		if(ph.getString("italic").equals("true"))
			style |= Font.STYLE_ITALIC;

		if(ph.getString("underlined").equals("true"))
			style |= Font.STYLE_UNDERLINED;

		// STYLE_PLAIN is 0, so this only makes the default explicit.
		if(style == 0)
			style = Font.STYLE_PLAIN;

		return javax.microedition.lcdui.Font.getFont(str2face(ph.getString("face")),
													 style,
													 str2size(ph.getString("size")));
	}

	/**
	@brief Creates a font from string in format "key1=value1;key2=value2;...".
	*/
	public static Font getFont(String str)
	{
		return getFont(new ParameterHash(str));
	}

	/**
	@brief Converts a String to a font-face constant.
	@param facestr "monospace", "proportional" or anything else for the system face
	@return javax.microedition.lcdui.Font constant.
	*/
	public static int str2face(String facestr)
	{
		// Matching is exact and case sensitive. Any other value, including different case, gives
		// FACE_SYSTEM.
		if(facestr.equals("monospace"))
			return Font.FACE_MONOSPACE;
		else if(facestr.equals("proportional"))
			return Font.FACE_PROPORTIONAL;
		else
			return Font.FACE_SYSTEM;
	}

	/**
	@brief Converts a String to a font-size constant.
	@param sizestr "large", "small" or anything else for medium
	@return javax.microedition.lcdui.Font constant.
	*/
	public static int str2size(String sizestr)
	{
		// Matching is exact and case sensitive. Any other value gives SIZE_MEDIUM.
		if(sizestr.equals("large"))
			return Font.SIZE_LARGE;
		else if(sizestr.equals("small"))
			return Font.SIZE_SMALL;
		else
			return Font.SIZE_MEDIUM;
	}
}
