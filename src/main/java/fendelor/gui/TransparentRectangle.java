/*
 * Fills a rectangle with a see-through color, choosing among three ways. With the alpha flag set,
 * it fills once through GraphicsEx. With transparency on, it either draws faded top and bottom
 * strips around an opaque middle, or stamps a reused ARGB strip of 8 rows down the area. With
 * transparency off, it fills opaquely. setColor changes the ARGB color used by all paths.
 */
package fendelor.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import fendelor.apps.common.PhoneInfo;

public class TransparentRectangle
{
	private static boolean mUseTransparency=true;
	public static void setUseTransparency(boolean pUseTrans)
	{
		mUseTransparency = pUseTrans;
	}
	private static int BLOCK_HEIGHT = 8; 
	
	private int[] mRgbaData;
	private int mX, mY, mWidth, mHeight;
	private Image mTopImg, mBottomImg;
	private boolean mUseFillRect;
	private boolean mHasAlpha;
	/**
	 * ARGB default: white with alpha 0xd0.
	 */
	private int mColor=0xd0ffffff;

	public boolean contains(int pX, int pY)
	{
		// Bounds are inclusive on both sides, so the width plus one pixel counts.
		if (mX <= pX && pX <= mX + mWidth &&
			mY <= pY && pY <= mY + mHeight)
			return true;
		else return false;
	}
	public TransparentRectangle(boolean pFillRect)
	{
		this.mUseFillRect = pFillRect; 
	}
	public TransparentRectangle(boolean pFillRect, boolean pHasAlpha)
	{
		this.mUseFillRect = pFillRect; 
		mHasAlpha = pHasAlpha;
	}
	public TransparentRectangle(int pX, int pY, int pW, int pH, boolean pFillRect)
	{
		this(pFillRect);
		if (PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_DRAW_BACKGROUND_WITH_ALPHA))
			mHasAlpha = true;
		mX = pX;
		mY = pY;
		mWidth = pW;
		mHeight = pH;
	}

	
	public void setColor(int pColor)
	{
		mColor = pColor;
	}
	
	private void requestUpdate(int pColor, int pWidth, int pHeight)
	{
		// The buffer holds one 8-row strip and is rebuilt only when the width changes.
		if (mRgbaData == null || mRgbaData.length != pWidth * BLOCK_HEIGHT)
			 mRgbaData = new int[pWidth * BLOCK_HEIGHT];
		// A first pixel that already equals the color means the strip is filled, so refilling is
		// skipped.
		if (pWidth == 0 || pColor == mRgbaData[0])
			return;
		
		for (int a=0; a < mRgbaData.length; a++)
			mRgbaData[a] = pColor;
	}
	private void requestBorderImages(int pColor, int pWidth, int pHeight)
	{
		int blockHeight = BLOCK_HEIGHT*2; 
		
		if (mRgbaData == null || mRgbaData.length != pWidth * blockHeight)
			 mRgbaData = new int[pWidth * blockHeight];
		if (pColor == mRgbaData[0])
			return;
		
		for (int y=0; y < BLOCK_HEIGHT; y++)
			for (int x=0; x < pWidth; x++)
				mRgbaData[x + pWidth*y] = pColor;
		
		// Alpha-Schritt für den Verlauf bis zur vollen Deckung
		int alpha = pColor&0xff000000;
		// Alpha step is one eighth of the missing opacity: 0xd0 leaves 0x2f, giving 0x05e00000 per
		// row, so the last row (a=7) reaches 0xf9.
		alpha = 0xff000000-alpha;
		alpha = alpha >>> 3;
		int color = pColor;
		
		for (int y=BLOCK_HEIGHT, a=0; y< blockHeight; y++,a++)
		{
			color = pColor + (alpha*a & 0xff000000);
			for (int x=0; x < pWidth; x++)
				mRgbaData[x + pWidth*y] = color;
		}
		
		mTopImg = Image.createRGBImage(mRgbaData, pWidth, blockHeight, true);
		// The bottom strip is the top one rotated, so both fade toward the outer edges.
		mBottomImg = Image.createImage(mTopImg,0,0,pWidth,blockHeight, Sprite.TRANS_ROT180);
	}
	public void draw(Graphics pG)
	{
		draw(pG,mX,mY,mWidth, mHeight);
	}
	public void draw(Graphics pG, int pX, int pY, int pWidth, int pHeight)
	{
		int oldColor = pG.getColor();
		// mHasAlpha comes from the two-flag constructor or from the PhoneInfo alpha flag.
		if (mHasAlpha)
		{
			GraphicsEx.setAlphaColor(pG, mColor);
			pG.fillRect(pX, pY, pWidth, pHeight);
		}
		else if (mUseTransparency)
		{
			int h = pHeight;
			// The solid middle and the clipped case use the color without its alpha.
			pG.setColor(mColor & 0x00FFFFFF);
			// oberhalb des sichtbaren Bereichs: nur den sichtbaren Teil deckend füllen
			if (pY < 0)
			{
				h += pY;
				pY = 0;
				if (h > 0)
				{
					pG.setColor(mColor & 0x00FFFFFF);
					pG.fillRect(pX,pY,pWidth, h);
				}
				pG.setColor(oldColor);
				return;
			}
			int blcks = pHeight/BLOCK_HEIGHT;
			 
			// Border strips need more than 4 blocks, i.e. at least 40 rows, so the two 16-row
			// strips leave room for the middle.
			if (mUseFillRect && blcks > 4)
			{
				// Randbilder mit Farbverlauf
				requestBorderImages(mColor, pWidth, pHeight);
				pG.drawImage(mTopImg, pX, pY, Graphics.LEFT|Graphics.TOP);
				pG.fillRect(pX, pY+BLOCK_HEIGHT*2, pWidth, pHeight - BLOCK_HEIGHT*4);
				pG.drawImage(mBottomImg, pX, pY+pHeight-BLOCK_HEIGHT*2, Graphics.LEFT|Graphics.TOP);
			
			}
			else
			{
				// erzeugt nur dann neu wenn mRgbaData != pColor
				requestUpdate(mColor & 0xc0FFFFFF, pWidth, pHeight);
				int tmpY;
				for (tmpY = 0; tmpY < blcks; tmpY++)
					pG.drawRGB(mRgbaData, 0, pWidth, pX, pY+BLOCK_HEIGHT*tmpY, 
							   pWidth,BLOCK_HEIGHT, true);
				// Leftover rows below the full blocks reuse the same strip, cut to height.
				int rst = pHeight % BLOCK_HEIGHT;
				if (rst != 0)
					pG.drawRGB(mRgbaData, 0, pWidth, pX, pY+BLOCK_HEIGHT*tmpY, 
							   pWidth,rst, true);
			}
		} else
		{
			// The buffer is released, so switching transparency back on rebuilds it.
			mRgbaData = null;
			pG.setColor(mColor&0xffffff);
			pG.fillRect(pX, pY, pWidth, pHeight);
		}
		pG.setColor(oldColor);
	}
	
	
}
