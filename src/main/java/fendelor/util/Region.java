/*
 * Axis-aligned rectangle held as top-left and bottom-right corners, with hit testing that counts
 * the edges as inside.
 */
package fendelor.util;

public class Region
{
	public int mTopLeftX = 0;	
	public int mTopLeftY = 0;
	public int mBottomRightX = 0;		
	public int mBottomRightY = 0;
	
	public Region ()
	{		
	}
	
	public Region (int theTopLeftX, int theTopLeftY, int theBottomRightX, int theBottomRightY)
	{
		mTopLeftX = theTopLeftX;
		mTopLeftY = theTopLeftY;
		mBottomRightX = theBottomRightX;		
		mBottomRightY = theBottomRightY;
	}	
	
	public void updateRegion (int theTopLeftX, int theTopLeftY, int theBottomRightX, int theBottomRightY)
	{
		mTopLeftX = theTopLeftX;
		mTopLeftY = theTopLeftY;
		mBottomRightX = theBottomRightX;		
		mBottomRightY = theBottomRightY;
	}
	
	public void updateRegionWidth (int theTopLeftX, int theTopLeftY, int theWidth, int theHeight)
	{
		mTopLeftX = theTopLeftX;
		mTopLeftY = theTopLeftY;
		// E.g. (10, 20) with width 30 and height 40 gives the corner (40, 60), so getHeight
		// returns 40 again.
		mBottomRightX = theTopLeftX + theWidth;
		mBottomRightY = theTopLeftY + theHeight;
	}
	
	public int getHeight ()
	{
		return mBottomRightY - mTopLeftY;
	}
	
	public boolean contains (int theX, int theY)
	{
		// Both bounds are inclusive, so contains(40, 60) is true for the example above.
		if ((mTopLeftX <= theX) && (theX <= mBottomRightX) && 
			(mTopLeftY <= theY) && (theY <= mBottomRightY))
		{
			return true;
		}
		return false;
	}
}
