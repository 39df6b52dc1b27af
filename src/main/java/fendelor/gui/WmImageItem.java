/*
 * Represents one list entry made of an icon and an optional one-line text, and sizes and paints it
 * inside a parent collection. The caller runs initSize before drawing, so the height, the vertical
 * offsets and the shared background exist. draw records the last position and passes the item's
 * absolute rectangle to an anonymous BufferedDrawer, whose callback paints through drawInternal. A
 * global minimum item height is read once from a MIDlet property and cached in a static field
 * until initStatic resets it.
 */
package fendelor.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.apps.common.Application;
import fendelor.util.Icons;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;

public class WmImageItem extends WmRenderObject
{
    public Image mImage;

    public String mText;

    public String mTextToDraw;

    public String mInitText;

    public Object mContext;

    private int mTextWidth;

    /**
     * Starts at -1 and is set back to -1 whenever setText recomputes the text width.
     */
    int mTextInitWidth = -1;

    /**
     * Stays -1 until initSize runs with non-null text.
     */
    private int mTxtOffsetY = -1;

    private int mImgOffsetY = 0;

    private static final int IMAGE_TEXT_DISTANCE = 2;

    public static final String PROPERTY_MIN_ITEM_HEIGHT = "min item height";

    private static final int TEXT_COLOR = 0x202020;

    private static final int BACKGROUND_COLOR = 0xe0ffffff;

    private static final Image DOT_IMAGE = Icons.getIcon("dot.png");

    /**
     * Shared by every instance, so it takes the size of whichever item calls initSize first;
     * drawBg still passes each item's own width and height when painting it.
     */
    private static TransparentRectangle mBackground;

    /**
     * -100 marks the value as not yet loaded; initStatic restores that mark so the next
     * getMinItemHeight call reads the property again.
     */
    private static int mMinItemHeight = -100;

    public static void initStatic()
    {
        mMinItemHeight = -100;
    }

    public static int getMinItemHeight()
    {
        // Loads the "MinItemHeight" MIDlet property, registers it with PropertyManagerMe under
        // PROPERTY_MIN_ITEM_HEIGHT, then reads it back as an int. Any exception on that path
        // caches 0, which lets items shrink to their image or text height.
        if (mMinItemHeight == -100)
        {
            try
            {
                String minItemHeight = Application.getInstance().getMidletProperty("MinItemHeight");

                PropertyManagerMe.getInstance().setPropertyTypeInfo(
                    PROPERTY_MIN_ITEM_HEIGHT,
                    minItemHeight,
                    new PropertyTypeInfo(
                        256,
                        3,
                        10,
                        "Menu-Element Mindesthöhe",
                        null,
                        "Menu-Element Mindesthöhe"));
                mMinItemHeight = PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_MIN_ITEM_HEIGHT);
            }
            catch (Exception e)
            {
                mMinItemHeight = 0;
            }
        }
        return mMinItemHeight;
    }

    public static int getMinItemDistanceY()
    {
        // Items get a one-pixel vertical gap only when the minimum height is 10 or more.
        if (getMinItemHeight() >= 10)
            return 1;
        return 0;
    }

    public static Image imageOnlyIfLargeIcons(String image)
    {
        // Below a minimum height of 10 no icon is loaded and null is returned, so callers get the
        // dot placeholder from the constructor or setImage.
        if (getMinItemHeight() < 10)
            return null;
        return Icons.getIcon(image);
    }

    public WmImageItem(Image image, String text, Object context)
    {
        mContext = context;
        mImage = image;
        mText = text;
        mFont = GuiMaster.FONT_LARGE;
        // The constructor and setImage replace a null image with the dot icon, so initSize and
        // drawInternal can read mImage's size.
        if (mImage == null)
            mImage = DOT_IMAGE;
    }

    /**
     * Height is the image height raised to the minimum height, then to the text height if that is
     * larger; the text is centred in what remains. Example: image 16, minimum 24, text 18 gives
     * mHeight 24 and mTxtOffsetY (24-18)/2 = 3. Width is image width + 2 + maxTextWidth.
     */
    public void initSize(int maxTextWidth, int textHeight, int imageWidth, int imageHeight, boolean allowEllipsis)
    {
        int minItemHeight = getMinItemHeight();
        mHeight = imageHeight;
        mWidth = imageWidth + IMAGE_TEXT_DISTANCE;

        if (mHeight < minItemHeight)
        {
            mHeight = minItemHeight;
        }
        if (mText != null)
        {
            if (textHeight > mHeight)
            {
                mTxtOffsetY = 0;
                mHeight = textHeight;
            }
            else
            {
                mTxtOffsetY = (mHeight - textHeight) / 2;
                mHeight = mHeight;
            }
            if (allowEllipsis)
            {
                // Truncation is applied only when the bold text is wider than maxTextWidth;
                // otherwise mTextToDraw keeps its earlier value.
                if (maxTextWidth < getFont(true).stringWidth(mText))
                {
                    String newText = "";
                    int ellipsisLen = getFont(true).stringWidth("...");
                    // Tries prefixes from length-3 down to one character and keeps the first whose
                    // width plus "..." fits. If none fits, mTextToDraw becomes the empty string,
                    // and that is what gets drawn.
                    for (int i = mText.length() - 3; i > 0; i--)
                    {
                        String s = mText.substring(0, i);
                        if (getFont(true).stringWidth(s) + ellipsisLen <= maxTextWidth)
                        {
                            newText = s + "...";
                            break;
                        }
                    }
                    mTextToDraw = newText;
                }
            }

            mTextWidth = maxTextWidth;
            mWidth += mTextWidth;
        }
        else
        {
            mHeight = mHeight;
        }
        // Centres the image vertically; an image taller than the item gives a negative offset.
        mImgOffsetY = (mHeight - mImage.getHeight()) / 2;

        if (mBackground == null)
            mBackground = new TransparentRectangle(0, 0, mWidth, mHeight, true);
    }

    public void setContext(Object context)
    {
        if (mContext != null)
        {
            // Only an Object[] context is updated, and only its slot 1, so such an array needs at
            // least two elements.
            if (mContext instanceof Object[])
            {
                Object[] c = (Object[])mContext;
                c[1] = context;
            }
        }
    }

    public String getText()
    {
        return mText;
    }

    public void setText(String text)
    {
        if (text != null)
        {
            mText = text;
            // Width is recomputed only while there is no initial text or the new text is longer
            // than it; the 5 adds padding. mTextToDraw is cleared in every case so the full mText
            // is drawn.
            if (mInitText == null || mInitText.length() < text.length())
            {
                mWidth -= mTextWidth;
                mTextWidth = getFont(true).stringWidth(mText) + 5;
                mWidth += mTextWidth;
                mTextInitWidth = -1;
            }
        }
        mTextToDraw = null;
    }

    public void setImage(Image image)
    {
        mImage = image;
        if (mImage == null)
            mImage = DOT_IMAGE;
    }

    protected void drawBg(boolean isSelected, int drawX, int drawY, Graphics g)
    {
        if (isSelected)
        {
            // Corner radius grows with the height: a 30-pixel item gives border 3 and radius 10.
            int border = mHeight / 10;
            g.setColor(0xe0bfd8fa);
            int radius = 7 + border;
            g.fillRoundRect(drawX, drawY, mWidth - 1, mHeight - 1, radius, radius);
            g.setColor(0xbed7f9);
            g.drawRoundRect(drawX, drawY, mWidth - 1, mHeight - 1, radius, radius);
        }
        else
        {
            mBackground.draw(g, drawX, drawY, mWidth, mHeight);
        }
    }

    private Font getFont(boolean bold)
    {
        // Maps the three standard GuiMaster fonts to their bold item variants; any other font, or
        // a non-bold request, returns mFont unchanged.
        if (bold)
        {
            if (mFont == GuiMaster.FONT_SMALL)
            {
                return GuiMaster.FONT_ITEM_SMALL_BOLD;
            }
            if (mFont == GuiMaster.FONT_MEDIUM)
            {
                return GuiMaster.FONT_ITEM_MEDIUM_BOLD;
            }
            if (mFont == GuiMaster.FONT_LARGE)
            {
                return GuiMaster.FONT_ITEM_LARGE_BOLD;
            }
        }
        return mFont;
    }

    private void setFont(boolean bold, Graphics g)
    {
        Style s = getStyle();
        // When the style supplies a different font, the text width is remeasured from mInitText
        // and the text is centred again, growing the height if the new font is taller.
        if (s != null && s.getFont() != mFont)
        {
            mFont = s.getFont();
            mWidth -= mTextWidth;
            mTextWidth = getFont(true).stringWidth(mInitText) + 5;
            mWidth += mTextWidth;
            int textHeight = mFont.getHeight();
            if (textHeight > mHeight)
            {
                mTxtOffsetY = 0;
                mHeight = textHeight;
            }
            else
            {
                mTxtOffsetY = (mHeight - textHeight) / 2;
            }
        }
        g.setFont(getFont(bold));
    }

    BufferedDrawer bufferedDrawer = new BufferedDrawer(true)
    {

        @Override
        protected void draw(int drawX, int drawY, boolean selected, Graphics g) throws Exception
        {
            drawInternal(selected, drawX, drawY, g);
        }
    };

    @Override
    public void draw(int drawX, int drawY, Graphics g) throws Exception
    {
        // Stored for contains and containsDraw, which add mX/mY to these values for hit tests.
        mLastDrawX = drawX;
        mLastDrawY = drawY;
        boolean actionComp = isActionComponent();
        if (mParent instanceof WmMenuList)
        {
            // A parent menu list with mNoSelectedItem set paints every item unselected.
            if (((WmMenuList)mParent).mNoSelectedItem)
                actionComp = false;
        }
        bufferedDrawer.drawChecked(mText, actionComp, g, mX + mLastDrawX, mY + mLastDrawY, mWidth, mHeight);
    }

    private void drawInternal(boolean actionComp, int drawX, int drawY, Graphics g) throws Exception
    {
        try
        {
            g.setFont(getFont(actionComp));
            drawBg(actionComp, drawX, drawY, g);

            g.setColor(TEXT_COLOR);
            // Text and image start 4 pixels inside the item.
            int x = drawX + 4;
            int maxXSize = 0;
            if (mParent instanceof WmMenuList)
            {
                maxXSize = ((WmMenuList)mParent).mMaxImageSizeX;
            }
            if (mImage != null)
            {
                int addX = 0;
                // When the parent menu list reports an image column width, each icon is centred in
                // that column so all texts line up. Example: column 32, icon 16 gives addX 8 and
                // text at x + 32 + 2.
                if (maxXSize == 0)
                    maxXSize = mImage.getWidth();
                else
                    addX = (maxXSize - mImage.getWidth()) / 2;
                g.drawImage(mImage, x + addX, drawY + mImgOffsetY, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString(
                mTextToDraw != null ? mTextToDraw : mText, x + maxXSize + IMAGE_TEXT_DISTANCE, drawY + mTxtOffsetY,
                Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception e)
        {
            // Drawing errors are printed and not rethrown, so one bad item does not abort painting
            // of the others.
            e.printStackTrace();
        }
    }

    @Override
    public int keyAction(int gameKey)
    {
        // Items handle no keys themselves.
        return 0;
    }

    @Override
    public String toString()
    {
        return mText;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof WmImageItem))
            return false;
        WmImageItem img = (WmImageItem)o;
        // Equality depends on the text alone; two items with null text are equal.
        return mText == null ? img.mText == null : mText.equals(img.mText);
    }
}
