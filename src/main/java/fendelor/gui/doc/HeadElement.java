/*
 * Draws a document's header bar (image, title, page arrows) and its footer area (back link, page
 * counter, close box), and hit-tests the touch areas of those controls. Page arrow positions and
 * the arrow direction are recorded during draw() and read by containsButton().
 */
package fendelor.gui.doc;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import fendelor.gui.GraphicsEx;
import fendelor.gui.GuiMaster;
import fendelor.util.Icons;

class HeadElement extends Element {
	String mTitle;
	String mPage;
	Image mImage;
	Image mPointerImage;
	
	/**
	 * True while the rightmost arrow slot is the down arrow; draw() sets it in page modes 1 and 2
	 * and keeps it in mode 3.
	 */
	boolean mDirection = true;
	int mPageMode;
	int mPageCount;
	
	int mH;
	int mW;
	int mOff;
	int mHH;
	
	LinkElement mReturnLink;
	/**
	 * Footer sizes: page box height and width, back-link box width and title width, all measured
	 * once in the constructor.
	 */
	int mPH;
	int mPW;
	int mBW;
	int mTW;
	
	/**
	 * The header height is the larger of image and font height. mOff centres the text when the
	 * image is taller: image 24, font 16 gives mHH 24 and mOff 4. image may be null.
	 */
	HeadElement( String title, Image image, int width, int height) {
		mTitle = title;
		mImage = image;
		int ih = (mImage != null) ? mImage.getHeight() : 0;
		int fh = Page.mFontHL.getHeight();
		mPointerImage = Icons.getIcon( "move.png");
		if( ih > fh) {
			mHH = ih;
			mOff = (mHH - fh) / 2;
		}
		else {
			mHH = fh;
		}
		mW = width;
        mH = height; 
        
		setPageIdx( 1, 1);
		
		mPH = GuiMaster.FONT_SMALL.getHeight();
		mPW = GuiMaster.FONT_SMALL.stringWidth( "Seite XX von XX ") + mPH;
		mBW = GuiMaster.FONT_SMALL.stringWidth( "Zurück") + (mPH/2);
		mTW = Page.mFontHL.stringWidth( title);
	}
	
	void setPageMode( int mode) {
		mPageMode = mode;
	}
	
	void setPageIdx( int idx, int count) {
		mPage = "Seite " + idx + " von " + count;
		mPageCount = count;
	}
	
	public boolean hasFocusEvents() {
		return true;
	}
	
	/**
	 * Top-left square of twice the arrow icon width.
	 */
	public boolean containsFireButton( int x, int y) {
		int w = mPointerImage.getWidth();
		if( (w * 2) > x && (w * 2) > y) {
			return true;
		}
		return false;
	}
	/**
	 * Bottom-right square of one icon width.
	 */
	public boolean containsBackButton( int x, int y) {
		int w = mPointerImage.getWidth();
		if( (mW - w) < x && (mH - w) < y) {
			return true;
		}
		return false;
	}
	/**
	 * When dir is true the button is the rightmost icon slot, otherwise the slot to its left. Both
	 * must lie within twice the icon width of the top.
	 */
	public boolean containsButton( int x, int y, boolean down) {
        int w = mPointerImage.getWidth();
        boolean dir;
        if( down) {
            dir = mDirection;
        }
        else {
            dir = !mDirection;
        }
        if( (dir && (mW - w) < x && y <= (w * 2)) ||
            (!dir && (mW - (w * 3)) < x && (x < mW-w) && y <= (w * 2)) ) {
	    	return true;
	    }
		return false;
	}
	
	int mX_Down;
	int mY_Down;
	int mX_Up;
	int mY_Up;
	public void draw(int x0, int y0, Graphics g) {
		int x = x0;
		int y = y0;
		int w = mPointerImage.getWidth();
		int h = w;
		// Both arrow positions read -1 unless this draw sets them.
		mX_Up = mX_Down = -1;
		
		g.setColor( 0x00d0d0d0);
		g.fillRect( x, y, mW, mHH);
		
		g.setColor( 0x000090ff);
		g.setFont( Page.mFontHL);
		int ex = w;
		if (mImage != null) {
			ex = mImage.getWidth();
		}
		// Room left for the title after the arrows and image, capped at 4. With mW 240, title 100,
		// mode 3, ex 20 and image 20: 240-100-40-20 = 80, so 4.
		int tx = (mW - mTW) 
                         - ((mPageMode == 3) ? (2 * ex) : (ex))
                         - ((mImage != null) ? mImage.getWidth() : 0);
		if (tx > 4) {
			tx = 4;
		}
		
		if (mImage != null) {
			g.drawImage(mImage, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if( tx < 0) {
			// When the title does not fit, its first half is drawn followed by "...".
			int maxLen = mTitle.length() / 2;
			g.drawString( mTitle.substring( 0, maxLen) +"..." , x + ex + 4, y + mOff, Graphics.TOP | Graphics.LEFT);
		}
		else {
			g.drawString( mTitle, x + ex + tx, y + mOff, Graphics.TOP | Graphics.LEFT);
		}
		x += mW;
		
		// Mode 0 draws no arrows, mode 1 only the down arrow, mode 2 only the rotated one, and any
		// higher mode both, swapped by mDirection.
		if( mPageMode > 0) {
			mX_Down = x - ex + 2;
			mY_Down = y;
			if( mPageMode == 1) {
				g.drawImage( mPointerImage, mX_Down, mY_Down, Graphics.TOP | Graphics.LEFT);
				mDirection = true;
			}
			else if( mPageMode == 2) {
				g.drawRegion(mPointerImage, 0, 0, w, h, Sprite.TRANS_ROT180, mX_Down, mY_Down, Graphics.TOP | Graphics.LEFT);
				mDirection = false;
			}
			else {
				if( mDirection) {
					g.drawImage( mPointerImage, mX_Down, mY_Down, Graphics.TOP | Graphics.LEFT);
					mX_Up = x - (2*ex) + 4;
					mY_Up = y;
					g.drawRegion(mPointerImage, 0, 0, w, h, Sprite.TRANS_ROT180, mX_Up, mY_Up, Graphics.TOP | Graphics.LEFT);
				}
				else {
					g.drawRegion(mPointerImage, 0, 0, w, h, Sprite.TRANS_ROT180, mX_Down, mY_Down, Graphics.TOP | Graphics.LEFT);
					mX_Up = x - (2*ex) + 4;
					mY_Up = y;
					g.drawImage( mPointerImage, mX_Up, mY_Up, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		
		y += mH;
		
		g.setColor( 0x00d0d0d0);
		// The back link sits left of the page box when there are several pages, otherwise centred;
		// focus shows as a grey fill, no focus as white with grey top and left edges.
		if( mReturnLink != null && mReturnLink.hasFocusEvents()) {
			if( mPageCount > 1) {
				x = x0 + mW - mPW - mBW;
			}
			else {
				x = x0 + (mW - mBW) / 2;
			}
			int y2 = y - mPH;
			
			if( mReturnLink.hasFocus()) {
				g.fillRect( x, y2, mBW, mPH);
			}
			else {
				g.setColor( 0x00ffffff);
				g.fillRect( x, y2, mBW, mPH);
				g.setColor( 0x00d0d0d0);
				g.drawLine( x, y2, x + mBW, y2);
				g.drawLine( x, y2, x, y);
			}
			
			g.setColor( 0x000000ff);
			g.setFont( GuiMaster.FONT_SMALL_UNDERLINED);
			g.drawString( "Zurück", x + 3, y2 + 1, Graphics.TOP | Graphics.LEFT);
		}
		
		if( mPageCount > 1) {
			x = x0 + mW - mPW;
			int xw = x0 + mW;
			g.setColor( 0x00ffffff);
			g.fillRect( x, y - mPH, mPW, mPH);
			g.setColor( 0x00d0d0d0);
			g.drawLine( x, y - mPH, xw, y - mPH);
			g.drawLine( x, y - mPH, x, y);
			
			g.setColor( 0x00909090);
			g.setFont( GuiMaster.FONT_SMALL);
			g.drawString( mPage, x + 2, y - mPH + 1, Graphics.TOP | Graphics.LEFT);
		}
		else {
			g.setColor( 0x00909090);
		}
		// The close square takes the last mPH pixels of the page box, which is why mPW adds mPH to
		// the text width; with a single page it is filled in darker grey instead.
		g.fillRect( x0 + mW - mPH, y - mPH, mPH, mPH);
		g.setColor( 0x00ffffff);
		GraphicsEx.drawLine( g, x0 + mW, y - mPH, x0 + mW - mPH, y, 3);
		GraphicsEx.drawLine( g, x0 + mW - mPH, y - mPH, x0 + mW, y, 3);
	}
	
	public String toString() {
		return mTitle;
	}
}
