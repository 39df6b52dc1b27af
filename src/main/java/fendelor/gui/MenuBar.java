/*
 * Lays out a row or column of icon items, draws them over a translucent rounded background, and
 * turns a pointer press followed by a release into a call to the subclass's onMenuItemSelected.
 * setMenuItems sizes the bar from the first item's icon. initSize, run lazily from draw while the
 * position is still 0,0, pins the bar to the right edge and gives each item its click region.
 * pointerPressed picks mCurIdx from those regions, and pointerReleased fires the selection.
 * setEnabled clears the selection and stamps a time that makes presses within 100 ms of enabling
 * get ignored.
 */
package fendelor.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import onyx.microedition.lcdui.IGraphicsEx;

import fendelor.map.MenuBarItem;
import fendelor.util.Icons;

public abstract class MenuBar implements Component
{

    /**
     * mAnchor is assigned first because setMenuItems chooses between the horizontal and vertical
     * layout by it.
     */
    public MenuBar(MenuBarItem amenuitem[], int anchor)
    {
        mAnchor = anchor;
        setMenuItems(amenuitem);
    }

    public MenuBarItem getItem(int id)
    {
        for(int i = 0; i < mItems.length; i++)
            if(mItems[i].mId == id)
                return mItems[i];

        return null;
    }

    protected void setMenuItems(MenuBarItem amenuitem[])
    {
        mItems = amenuitem;
        // A null or empty array leaves the previous sizes untouched, and every item is assumed to
        // be as large as the first icon. For example, three 32x32 icons with anchor 16 give height
        // 32 and width (32+2)*3 = 102; with any other anchor they give width 36 and height 102.
        if(mItems != null && mItems.length > 0)
        {
            mH = Icons.getIcon(mItems[0].mIcon).getHeight();
            mW = Icons.getIcon(mItems[0].mIcon).getWidth();
            if(mAnchor == 16)
            {
                mHeight = mH;
                mWidth = (mW + 2) * mItems.length;
            } else
            {
                mWidth = mW + 4;
                mHeight = (mH + 2) * mItems.length;
            }
        }
    }

    public int getHeight()
    {
        return mHeight;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public void drawBg(Graphics g)
    {
        if(mEnabled)
        {
            int old = g.getColor();
            // The fill colour carries alpha 0xc0, so the map stays visible behind the bar; the
            // previous colour is restored afterwards.
            GraphicsEx.setAlphaColor(g, 0xc0e0e0e0);
            if(mAnchor == 16)
            {
                // With anchor 16 the background runs from x = 2 across mWidthBg, the device width
                // stored by initSize, rather than just the items' width.
                g.fillRoundRect(2, mY, mWidthBg, mHeight, 10, 10);
                g.drawImage(Icons.getIcon("apemap.png"), 20, mY, 20);
            } else
            {
                g.fillRoundRect(mX - 2, mY, mWidth, mHeight, 10, 10);
            }
            g.setColor(old);
        }
    }

    public boolean contains(int x, int y)
    {
        // The hit box is widened by half the bar height to the left and below. For example, with
        // mHeight 32 a press 16 pixels left of mX still counts.
        int off = mHeight / 2;
        return mX - off <= x && x <= mX + mWidth && mY <= y && y <= mY + mHeight + off;
    }

    public boolean draw(Graphics g)
        throws Exception
    {
        if(mX == 0 && mY == 0)
            initSize(GuiMaster.This.getWidth(), GuiMaster.This.getHeight());
        drawBg(g);
        if(mEnabled)
        {
            int n = mItems.length;
            // pos advances along the bar's axis: along x for anchor 16, along y otherwise.
            int pos = mAnchor != 16 ? mY : mX;
            IGraphicsEx canvas = null;
            if(g instanceof IGraphicsEx)
            {
                canvas = (IGraphicsEx)g;
                // Only the icons are drawn at alpha 170; full opacity is restored after the loop
                // so later drawing is unaffected.
                canvas.setAlpha(170);
            }
            for(int i = 0; i < n; i++)
            {
                // The active item uses its selected icon and is shifted 4 pixels up (anchor 16) or
                // left (other anchors).
                boolean isAktiv = mCurIdx == i;
                MenuBarItem item = mItems[i];
                Image img = Icons.getIcon(isAktiv ? item.getIconName() : item.getIconNameDeselected());
                if(mAnchor == 16)
                {
                    g.drawImage(img, pos, !isAktiv ? mY : mY - 4, 20);
                    pos += mW + 2;
                } else
                {
                    g.drawImage(img, !isAktiv ? mX : mX - 4, pos, 20);
                    pos += mH + 2;
                }
            }

            if(canvas != null)
                canvas.setAlpha(255);
        }
        return mEnabled;
    }

    public boolean useMapAnchor()
    {
        return false;
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }

    public void setEnabled(boolean enabled)
    {
        // A timestamp is taken only on a switch from disabled to enabled; every other call clears
        // it. Each call also drops the current selection.
        if(enabled && mEnabled != enabled)
            mDelay = System.currentTimeMillis();
        else
            mDelay = 0L;
        mEnabled = enabled;
        mAktion = false;
        mCurIdx = -1;
    }

    public int keyAction(int keycode, int action)
    {
        return -1;
    }

    public String getTxt()
    {
        // Returns an empty string while no item is selected.
        return mCurIdx != -1 ? mItems[mCurIdx].mTxt : "";
    }

    public void pointerPressed(int key, int param, int y, int x)
    {
    }

    public void pointerReleased(int key, int param, int y, int x)
    {
    }

    public void pointerDragged(int key, int param, int y, int x)
    {
    }

    public void update()
    {
    }

    public void initSize(int dev_width, int dev_height)
    {
        // Called with the device size. For example, with a device width of 240 and mWidth 102, the
        // bar starts at mX = 138.
        mWidthBg = dev_width;
        mHeightTxt = GuiMaster.FONT_LARGE.getHeight();
        switch(mAnchor)
        {
        case 16:
            mY = 4;
            mX = mWidthBg - mWidth;
            int x = mX;
            for(int i = 0; i < mItems.length; i++)
            {
                // The first item's region starts half the bar height further left, matching the
                // widened area used by contains.
                mItems[i].initClickRegion(x != mX ? x : x - mHeight / 2, mY, x + mW, mHeight + mHeight / 2);
                x += mW + 2;
            }

            break;

        default:
            // The vertical bar is centred. For example, with a device height of 320 and mHeight
            // 102, mY is 109, and each following region starts mH + 2 lower.
            mY = (dev_height - mHeight) / 2;
            mX = mWidthBg - mWidth;
            int y = mY;
            for(int i = 0; i < mItems.length; i++)
            {
                mItems[i].initClickRegion(mX, y, mWidthBg, y + mH);
                y += mH + 2;
            }

            break;
        }
    }

    public boolean pointerReleased(int x, int y)
    {
        // A release outside the bar is ignored. Inside it, the selection fires only if the
        // preceding press chose an item.
        if(!contains(x, y))
            return false;
        if(mCurIdx != -1)
        {
            onMenuItemSelected(mItems[mCurIdx]);
            GraphicsEx.click();
            return true;
        } else
        {
            return false;
        }
    }

    public boolean pointerDragged(int x, int y)
    {
        return false;
    }

    public boolean pointerPressed(int x, int y)
    {
        if(!mEnabled || !contains(x, y))
        {
            return false;
        } else
        {
            mCurIdx = -1;
            // A press within 100 ms of enabling is swallowed; mCurIdx has already been cleared to
            // -1.
            if(mDelay != 0L && System.currentTimeMillis() - mDelay <= 100L)
                return false;
            for(int i = 0; i < mItems.length; i++)
            {
                MenuBarItem item = mItems[i];
                if(item.mClickRegion != null && item.mClickRegion.contains(x, y))
                {
                    mCurIdx = i;
                    // Toggles MENU_STATE_ACTIVE_ALIVE according to isAlive on each press.
                    if(item.isAlive())
                        item.clearFlag(MenuBarItem.MENU_STATE_ACTIVE_ALIVE);
                    else
                        item.setFlag(MenuBarItem.MENU_STATE_ACTIVE_ALIVE);
                    return true;
                }
            }

            // A press that hits no item ends the grace window for later presses.
            mDelay = 0L;
            return false;
        }
    }

    /**
     * pointerReleased ignores the returned value.
     */
    public abstract int onMenuItemSelected(MenuBarItem menubaritem);

    public String toString()
    {
        return "ape@map";
    }

    private MenuBarItem mItems[];
    private int mAnchor;
    private int mX;
    private int mY;
    private int mH;
    private int mW;
    protected boolean mEnabled;
    protected boolean mAktion;
    private int mCurIdx;
    protected int mHeight;
    protected int mWidth;
    protected int mWidthBg;
    protected int mHeightTxt;
    private long mDelay;
}
