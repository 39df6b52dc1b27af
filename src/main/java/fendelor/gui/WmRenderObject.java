/*
 * Defines the base for drawable elements held in a WmRenderObjectCollection: a position relative
 * to the parent, a size, an optional height cap, an optional style and an enabled flag. Subclasses
 * record the last drawing offset in mLastDrawX/mLastDrawY, which the hit tests add to mX/mY. The
 * parent keeps track of which child is the action component.
 */
package fendelor.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class WmRenderObject
{
    public int mX;

    public int mY;

    private boolean mEnabled = true;

    private Style mStyle;

    abstract public void draw(int drawX, int drawY, Graphics g) throws Exception;

    abstract public int keyAction(int gameKey);

    public int mHeight = 0;

    public int mWidth = 0;

    /**
     * 0 or less means no cap.
     */
    private int mMaxHeight = 0;

    public int mLastDrawX = 0;

    public int mLastDrawY = 0;

    public Font mFont;

    public WmRenderObjectCollection mParent = null;

    public void setMaxHeight(int height)
    {
        mMaxHeight = height;
    }

    public int getPosX()
    {
        return mX;
    }

    public int getPosY()
    {
        return mY;
    }

    public void setStyle(Style style)
    {
        mStyle = style;
    }

    public Style getStyle()
    {
        return mStyle;
    }

    public boolean pointerPressed(int x, int y)
    {
        return false;
    }

    public int getHeight()
    {
        // Returns the smaller of mHeight and the cap when a positive cap is set; 120 with a cap of
        // 80 gives 80.
        if (mMaxHeight > 0 && mMaxHeight < mHeight)
            return mMaxHeight;
        return mHeight;
    }

    protected boolean contains(int x, int y)
    {
        // Uses the full mHeight and includes both edges, so a point on the right or bottom border
        // counts as inside.
        if (mX + mLastDrawX <= x && x <= mX + mLastDrawX + mWidth)
            if (mY + mLastDrawY <= y && y <= mY + mLastDrawY + mHeight)
                return true;
        return false;
    }

    protected boolean containsDraw(int x, int y)
    {
        // Same test as contains but limited to the capped height returned by getHeight.
        if (mX + mLastDrawX <= x && x <= mX + mLastDrawX + mWidth)
            if (mY + mLastDrawY <= y && y <= mY + mLastDrawY + getHeight())
                return true;
        return false;
    }

    public void draw(Graphics g) throws Exception
    {
        draw(0, 0, g);
    }

    public void makeActionComponent()
    {
        // An object with no parent cannot become, or report itself as, the action component.
        if (mParent != null)
        {
            mParent.setActionComp(this);
        }
    }

    public boolean isActionComponent()
    {
        if (mParent != null)
        {
            return mParent.getActionComp() == this;
        }
        return false;
    }

    public void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }
}
