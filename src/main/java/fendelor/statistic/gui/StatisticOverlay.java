/*
 * Draws a statistics panel across the lower part of the screen. The panel is a gray rounded
 * background with a lighter inner rectangle, split by one horizontal and one vertical line into a
 * four-cell table. initSize must run first with a positive size, because it computes every
 * coordinate array that draw later reads. All geometry comes from per-mille fractions of the
 * height and width. Input handlers do nothing, and contains reports whether a point lies below the
 * panel's top edge.
 */
package fendelor.statistic.gui;

import javax.microedition.lcdui.Graphics;

import fendelor.gui.Component;
import fendelor.util.Log;

public class StatisticOverlay implements Component{

	// const
	private static final int SCALE = 1000;
	/**
	 * START and HIGHT are fractions of the screen height in thousandths, so the panel starts at
	 * 66.6% of the height and spans 33.3% of it plus HIGHT_PLUS pixels.
	 */
	private static final int START = 666;
	private static final int HIGHT = 333;
	private static final int HIGHT_PLUS = 50;
	private static final int OUTER_BAR = 20;
	private static final int COLOUR_WHITE = 0xFFFFFF;
	private static final int COLOUR_BLACK = 0x000000;
	private static final int COLOUR_GRAY = 0xD1D1D1;
	private static final int COLOUR_GRAYLIGHT = 0xEDEDED;
	
	private static final String TEXT = "StatisticOverlay";
	
	// local variables
	private int mHight = 0;
	private int mWidth = 0;
	private int mSide = 5;
	/**
	 * Horizontal offset added to the inner rectangle and the vertical line when drawing; nothing
	 * in this class changes it from 0.
	 */
	private int mSlideDelta = 0;
	
	private int[] mRectangeSize = null;
	private int[] mInnerRect = null;
	private int[] mTableLineHor = null;
	private int[] mTableLineVer = null;
	private boolean mLineHorDrawed = false;
	private boolean mBGDrawed = false;
	private boolean mEnabled = false;
	
	/**
	 * Example with width 600 and height 1000: the background starts at y 666 and is 383 high. The
	 * inner rectangle starts at x 12 and y 716 and is 576 wide and 283 high. The horizontal line
	 * runs at y 857 from x 12 to 588, and the vertical line runs at x 300 from y 716 to 1000.
	 */
	public void initSize(int pWidht, int pHight){
		mHight = pHight;
		mWidth = pWidht;
		
		// The arrays are only built for a positive size, so draw needs an earlier initSize call
		// that passed this check.
		if(pHight <= 0 || pWidht <= 0){
			mEnabled = false;
			Log.println("ERROR: " + this.getClass().getName() + ", Size is 0:0!");
			return;
		}
		
		
		Log.println("STATISTCOVERLAY: hight = " + pHight + ", width = " + pWidht);
		mRectangeSize = new int[4];
		mRectangeSize[0] = 0;
		mRectangeSize[1] = (mHight * START) / SCALE;
		mRectangeSize[2] = mWidth;
		mRectangeSize[3] = (mHight * HIGHT) / SCALE + HIGHT_PLUS;		
		
		Log.println("STATISTCOVERLAY: BG = " + mRectangeSize[0] + ", " + mRectangeSize[1] + ", "  + mRectangeSize[2] + ", "  + mRectangeSize[3]);
		
		mInnerRect = new int[4];
		mInnerRect[0] = (mWidth * OUTER_BAR) / SCALE;
		mInnerRect[1] = mRectangeSize[1] + HIGHT_PLUS;
		mInnerRect[2] = mWidth - mInnerRect[0]-mInnerRect[0];
		mInnerRect[3] = mRectangeSize[3]  - HIGHT_PLUS - HIGHT_PLUS;
		
		Log.println("STATISTCOVERLAY: InnerRect = " + mInnerRect[0] + ", " + mInnerRect[1] + ", "  + mInnerRect[2] + ", "  + mInnerRect[3]);
		
		mTableLineHor = new int[4];
		mTableLineHor[0] = mInnerRect[0]; // x1
		mTableLineHor[1] = mInnerRect[1]+mInnerRect[3]/2; // y1
		mTableLineHor[2] = mWidth-mInnerRect[0]; //x2
		mTableLineHor[3] = mTableLineHor[1]; 
		
		Log.println("STATISTCOVERLAY: TableLineHor = " + mTableLineHor[0] + ", " + mTableLineHor[1] + ", "  + mTableLineHor[2] + ", "  + mTableLineHor[3]);
		
		mTableLineVer = new int[4];
		mTableLineVer[0] = mWidth/2; // x1
		mTableLineVer[1] = mInnerRect[1]; // y1
		mTableLineVer[2] = mTableLineVer[0]; //x2
		mTableLineVer[3] = mHight;
		
		Log.println("STATISTCOVERLAY: TableLineVer = " + mTableLineVer[0] + ", " + mTableLineVer[1] + ", "  + mTableLineVer[2] + ", "  + mTableLineVer[3]);
	}
	
	/**
	 * The background is painted first so that the table is drawn on top of it; the result is
	 * always true.
	 */
	public boolean draw(Graphics g) throws Exception{
		//draw gray background
		drawBG(g);
		
		// draw table stuff
		drawTable(g);
		
		return true;
	}

	private void drawBG(Graphics pG){
		pG.setColor(COLOUR_GRAY);
		// fillRoundRect(x, y, width, height, arcWidth, arcHeight)
		pG.fillRoundRect(mRectangeSize[0], mRectangeSize[1], mRectangeSize[2], mRectangeSize[3], mRectangeSize[2]/4, 100);
		
	}
	
	private void drawTable(Graphics pG){
		// draw inner Rect
		pG.setColor(COLOUR_GRAYLIGHT);
		pG.fillRect(mInnerRect[0]+mSlideDelta, mInnerRect[1], mInnerRect[2]+mSlideDelta, mInnerRect[3]);
		
		// now we draw lines
		pG.setColor(COLOUR_GRAY);
		pG.drawLine(mTableLineHor[0], mTableLineHor[1], mTableLineHor[2], mTableLineHor[3]);
		
		pG.drawLine(mTableLineVer[0]+mSlideDelta, mTableLineVer[1], mTableLineVer[2]+mSlideDelta, mTableLineVer[3]);
		
		
	}

	/**
	 * Ignores every key and returns 0; the pointer handlers below likewise do nothing and report
	 * false.
	 */
	public int keyAction(int pKey, int pKeyAction) {
		return 0;
	}

	public String getTxt() {
		return TEXT;
	}

	public void update() {
		
	}

	public boolean pointerPressed(int pX, int pY) {
		// no need for a listener here
		return false;
	}

	public boolean pointerReleased(int pX, int pY) {
		// no need for a listener here
		return false;
	}

	public boolean pointerDragged(int pX, int pY) {
		// no need for a listener here
		return false;
	}

	public void pointerPressed(int pPointerId, int pX, int pY, int pTapCount) {
		
	}

	public void pointerReleased(int pPointerId, int pX, int pY, int pTapCount) {
		
	}

	public void pointerDragged(int pPointerId, int pX, int pY, int pTapCount) {
		
	}
	
	public void setEnabled(boolean pSetEnabled){
		mEnabled = pSetEnabled;
	}
	
	public boolean isEnabled(){
		return mEnabled;
	}

	/**
	 * Any y greater than the panel top counts as inside, whatever the x.
	 */
	public boolean contains(int pX, int pY) {
		boolean ret = false;
		// With height 1000 the panel top is 666, so y 667 counts as inside and y 666 does not.
		if(pY > (mHight * START) / SCALE){
			ret = true;
		}
		
		return ret;
	}

}
