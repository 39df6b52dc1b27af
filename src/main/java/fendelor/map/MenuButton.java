/*
 * Shows a text label, "MENU" by default, in a rounded translucent box near the bottom of the map.
 * The constructor steps the font down to medium when large text would be as tall as the lupe1.png
 * icon. draw places the box from the component size, sets the click area on the first draw after
 * initSize or setTxt, and paints through a BufferedDrawer that calls drawInternal.
 */
package fendelor.map;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import fendelor.apps.common.PhoneInfo;
import fendelor.gui.BufferedDrawer;
import fendelor.gui.GraphicsEx;
import fendelor.gui.GraphicsImage;
import fendelor.gui.GuiMaster;
import fendelor.gui.WmImageItem;
import fendelor.util.Icons;

public class MenuButton extends MapComponentAdapter {
  /**
   * Both fields are static, so the text and the font choice are shared by every MenuButton; setTxt
   * on one instance changes the text for all of them.
   */
  private static String mMenuText="MENU";
  private static Font mMenuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
 
  private boolean mChangeSize=true;
  private int mTxtHeight;
  private int mBorderHeight;
  private int mTxtWidth;

  private Image mBg;


  public boolean contains(int x, int y) {
    // x must lie within mXOff of mX, and y from 6 above mY down to mHeight, which is the
    // component's full height rather than mY + mYOff.
    if ( mX<=x && x<=(mX+mXOff) && mY-6<=y && y<=mHeight) {
      GraphicsEx.click();
      return true;
    }
    return false;
  }

  public MenuButton() {
    super();

    mTxtHeight = mMenuFont.getHeight();
    mTxtWidth=mMenuFont.stringWidth(mMenuText);
    mBorderHeight = Icons.getIcon("lupe1.png").getHeight();
    if (mTxtHeight >= mBorderHeight) {
      mMenuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      mTxtHeight = mMenuFont.getHeight();
      mTxtWidth=mMenuFont.stringWidth(mMenuText);
    }

    setEnabled(true);
  }

  public void initSize() {
    mChangeSize=true;
  }

  public boolean useMapAnchor() {
    return false;
  }

  public boolean draw(Graphics g) throws Exception{
    if (!isEnabled()) {
      return false;
    }

    int calcYMenu = mHeight - mBorderHeight - 10;
    int calcHeigtMenu = mBorderHeight  + 6;
    int calcWidMenu = mTxtWidth + 6;
    int xAnchor;
    // A landscape screen wider than 500 centres the box. Otherwise its right edge sits one ninth
    // of the width plus 4 from the right: width 240 gives 240 - 26 - 4 = 210.
    if (mWidth > mHeight && mWidth > 500) {
      xAnchor = (mWidth+mTxtWidth)/2;
    } else {
      xAnchor = mWidth - (mWidth)/9 - 4;
    }

    if (mChangeSize) {
       mChangeSize = false;

      // click area is at least as large as a menu item
      int diameterWithBorders = mTxtHeight;
      int hMinimum = WmImageItem.getMinItemHeight();
      if (diameterWithBorders < hMinimum) {
        diameterWithBorders = hMinimum;
      }
      int wFullwidthText = mTxtWidth;
      // Text narrower than the minimum stays centred in the widened area, because mX moves left by
      // half the sum of both widths.
      if (wFullwidthText < hMinimum) {
        wFullwidthText = hMinimum;
        mX = xAnchor-hMinimum+(hMinimum-mTxtWidth)/2;
      } else {
        mX = xAnchor-wFullwidthText;
      }
      mY = calcYMenu;
      mXOff = wFullwidthText;
      mYOff = diameterWithBorders;
    }

    // The offset passed is the box's left edge; drawInternal adds calcWidMenu back to get the
    // right edge it anchors to.
    bufferedDrawer.draw(false, g, xAnchor-calcWidMenu, calcYMenu, calcWidMenu, calcHeigtMenu);

    return true;
  }

  BufferedDrawer bufferedDrawer= new BufferedDrawer(false) {
    protected void draw(int offsetX, int offsetY, boolean force, Graphics g) throws Exception{
      drawInternal(offsetX, offsetY, g);
    }
  };

  private boolean drawInternal(int xAnchor, int calcYMenu, Graphics g) throws Exception{
    int oldColor = g.getColor();
    g.setFont(mMenuFont);
    
    int calcHeigtMenu = mBorderHeight  + 7;
    int calcWidMenu = mTxtWidth + 6;

    xAnchor += calcWidMenu;

    int magnifyBackground = 0xc0e0e0e0;

    if (GuiMaster.ALPHA_SUPPORT) {
      GraphicsEx.setAlphaColor(g, magnifyBackground);
      g.fillRoundRect(xAnchor - calcWidMenu, calcYMenu, calcWidMenu, calcHeigtMenu, 10, 10);
    }
    else {
      // the cached image holds the upper half; the lower half is drawn rotated by 180 degrees
      if (mBg != null) {
        g.drawRegion(mBg, 0, 0, mBg.getWidth(), mBg.getHeight(), 0, xAnchor, calcYMenu, Graphics.TOP | Graphics.RIGHT);
        g.drawRegion(mBg, 0, 0, mBg.getWidth(), mBg.getHeight(), Sprite.TRANS_ROT180, xAnchor, calcYMenu + mBg.getHeight(), Graphics.TOP | Graphics.RIGHT);
      } else {
        // opaque option for devices not supporting alpha directly
        // using alpha-supporting canvas, create tmp image for drawing opaque rounded rectangle
        GraphicsImage imgOpaque = new GraphicsImage(calcWidMenu, calcHeigtMenu/2);
        imgOpaque.initAlpha();
        imgOpaque.setAlphaColor(magnifyBackground);
        // The full-height rectangle is clipped to the half-height image, so only the top rounded
        // corners remain. The image is cached in mBg until setTxt clears it.
        imgOpaque.fillRoundRect(0, 0, calcWidMenu, calcHeigtMenu, 10, 10);

        mBg = imgOpaque.createImage();
        g.drawRegion(mBg, 0, 0, mBg.getWidth(), mBg.getHeight(), 0, xAnchor, calcYMenu, Graphics.TOP | Graphics.RIGHT);
        g.drawRegion(mBg, 0, 0, mBg.getWidth(), mBg.getHeight(), Sprite.TRANS_ROT180, xAnchor, calcYMenu + mBg.getHeight(), Graphics.TOP | Graphics.RIGHT);
      }
    }

    g.setColor(PhoneInfo.isVendor(PhoneInfo.VENDOR_ANDROID) ? 0xffffff : magnifyBackground);
    g.drawRoundRect(xAnchor - calcWidMenu, calcYMenu, calcWidMenu, calcHeigtMenu, 10, 10);
    g.setColor(0x1010ff);
    // Vertically centred: with a box height of 30 and a text height of 20, the text starts 5
    // pixels below the top.
    g.drawString(mMenuText,xAnchor - calcWidMenu+3, calcYMenu+(calcHeigtMenu-mTxtHeight)/2, Graphics.TOP|Graphics.LEFT);
    
    g.setColor(oldColor);

    return true;
  }

  public int keyAction(int keyCode, int keyboardEventType) { return 0; }

  /**
   * Recomputes the width, forces the click area to be rebuilt on the next draw, and drops the
   * cached background, whose width depends on the text.
   */
  public void setTxt(String txt) {
    mMenuText=txt;
    mTxtWidth=mMenuFont.stringWidth(mMenuText);
    mChangeSize=true;
    mBg=null;
  }

  public String getTxt() {return mMenuText;}

  public String toString() {
    return "MenuButton";
  }
}
