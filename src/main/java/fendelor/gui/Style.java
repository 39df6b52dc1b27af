package fendelor.gui;

import javax.microedition.lcdui.Font;

public interface Style
{
	/** Setzt den Font fuer das Item
	 */
	public void setFont(Font pFont);
	/**
	 * Counterpart of setFont; gives the font currently used for the item.
	 */
	public Font getFont();
}
