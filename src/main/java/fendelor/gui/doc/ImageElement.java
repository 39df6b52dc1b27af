/*
 * Draws an image at a fixed offset from the element origin given to draw().
 */
package fendelor.gui.doc;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ImageElement extends Element {
	Image mImage;
	int mX = 0;
	int mY = 0;
	/**
	 * Stored but not read in the code shown.
	 */
	boolean mTxt;
	ImageElement( int x, int y, Image image) {
		this( x, y, image, false);
	}
	ImageElement( int x, int y, Image image, boolean txt) {
		mImage = image;
		mX = x;
		mY = y;
		mTxt = txt;
	}
	
	public void draw(int x0, int y0, Graphics g) {
		g.drawImage( mImage, mX + x0, mY + y0, Graphics.TOP | Graphics.LEFT);
	}
}
