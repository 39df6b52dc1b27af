/*
 * Draws one label and value row: the label on the left in a small font shared by all instances,
 * split into two lines at a newline, and the value to its right in a per-instance font. The
 * constructor sets the height from whichever is taller, label or value, and measures the label
 * width before calling setValue. setValue then shrinks the value font until the row fits the item
 * width.
 */
package fendelor.plugins.TrackStatistic;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import fendelor.gui.GuiMaster;
import fendelor.gui.WmRenderObject;

class TrackInfoItem extends WmRenderObject
{	
	protected String mLabel;
	protected String mLabelLine2;
	private String mValue;
	
	// value font per instance, label font shared by all instances.
	Font mValueFont = GuiMaster.FONT_LARGE_BOLD;
	static Font mLabelFont = GuiMaster.FONT_SMALL;

	public int mLabelWidth;

	final static int BORDER = 3;
	final static int LABEL_VALUE_DISTANCE = 5;
	
	/**
	 * Steps down one size in the order large bold, large, medium bold, medium, small bold; any
	 * other font, small bold included, maps to small.
	 */
	private Font getNextSmallerFont(Font font)
	{
		if (font == GuiMaster.FONT_LARGE_BOLD)
			font = GuiMaster.FONT_LARGE;
		else if (font == GuiMaster.FONT_LARGE)
			font = GuiMaster.FONT_MEDIUM_BOLD;
		else if (font == GuiMaster.FONT_MEDIUM_BOLD)
			font = GuiMaster.FONT_MEDIUM;
		else if (font == GuiMaster.FONT_MEDIUM)
			font = GuiMaster.FONT_SMALL_BOLD;
		else
			font = GuiMaster.FONT_SMALL;

		return font;
	}
	
	public void setValue(String value)
	{
		mValue = value;

    	// find a font that is small enough for the value display
		int tests = 0;
    	// The mX terms cancel, so the test is label width + 8 + value width + 2 > mWidth; with
    	// width 100 and label width 40 the value must be at most 50 pixels wide. The loop stops at
    	// the small font or after seven steps, even if the value is still too wide.
    	while (
    			((mX + mLabelWidth + BORDER + LABEL_VALUE_DISTANCE + mValueFont.stringWidth(mValue) + 2) > (mX + mWidth))
    		   )
    	{
    		mValueFont = getNextSmallerFont(mValueFont);
			if (mValueFont == GuiMaster.FONT_SMALL || (++tests > 6))
			{
				break;
			}
    	}
	}
	
	public TrackInfoItem(int width, String label, String value)
	{
		mLabel = label;
		// determine baseline-to-baseline
		mHeight = LABEL_VALUE_DISTANCE + mValueFont.getBaselinePosition() + BORDER * 2;

    	mWidth = width;
    	
    	int labelHeight = BORDER * 2 + mLabelFont.getHeight();
    	
		// split a two-line label
		int idx = mLabel.indexOf('\n');
		// Only the first newline splits the label; any later ones stay in the second line, and the
		// label height grows by one font height.
		if (idx >= 0)
		{
			String l1 = mLabel.substring(0, idx);
			String l2 = mLabel.substring(idx + 1);
			mLabel = l1;
			mLabelLine2 = l2;
			labelHeight += mLabelFont.getHeight();
		}

    	
		mLabelWidth = mLabelFont.stringWidth(mLabel);
		if (mLabelLine2 != null)
		{
			int w = mLabelFont.stringWidth(mLabelLine2);
			if (w > mLabelWidth)
			{
				mLabelWidth = w;
			}
		}
    	
    	// check if the label needs more height than the value
    	if (labelHeight > mHeight)
    	{
    		// use height resulting from label.
    		mHeight = labelHeight;
    	}

    	
    	// Must run after mLabelWidth is set, because the fit test in setValue uses it.
    	setValue(value);
	}

	public void draw(int offsetX, int offsetY, Graphics g) throws Exception
	{
		int x = mX + offsetX;
		int y = mY + offsetY;
		
		g.setColor(0xe0ffffff);
		g.fillRect(x, y, mWidth, mHeight);
		
		// draw label
		g.setColor(0x00505050);
		g.setFont(mLabelFont);
		g.drawString(mLabel, x + BORDER, y + BORDER, Graphics.LEFT | Graphics.TOP);
		if (mLabelLine2 != null)
		{
			// The second line starts one baseline position below the first, not a full font
			// height.
			g.drawString(mLabelLine2, x + BORDER, y + BORDER + mLabelFont.getBaselinePosition(), Graphics.LEFT | Graphics.TOP);
		}
		
		// draw value
		g.setColor(0x00000000);
		g.setFont(mValueFont);
		g.drawString(mValue, x + mLabelWidth + BORDER + LABEL_VALUE_DISTANCE, y + BORDER, Graphics.LEFT | Graphics.TOP);
	}

	public int keyAction(int key)
	{
		// does nothing
		return -1;
	}
	
}
