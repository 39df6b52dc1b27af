package fendelor.map;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.gui.BufferedDrawer;
import fendelor.gui.GraphicsEx;
import fendelor.gui.GraphicsImage;
import fendelor.gui.GuiMaster;
import fendelor.location.MapProjectionBase;
import fendelor.util.Icons;

/**
 * Shows the graphical representation of the current scale.
 */
public class ScaleOverlay extends MapComponentAdapter {
    /** Font for displaying text on the scale bar. */
    public static final Font mFont = Font.getFont(0, Font.STYLE_BOLD, 0);
    /** Background drawer. */
    private Image mBgDrawer;
    /** Scale is a map in 3d View Mode. */
    private boolean mIs3D;
    /** Map projection used for this scale. */
    private MapProjectionBase mProjection;
    /** Map to which this scale corresponds. */
    private MapDescriptorBase mDesc;
    /** Current scale. */
    private int mScale = 1;
    /** Width of the bar in real pixels. */
    private int mWidthPixel;
    /** Width of the bar in map units. */
    private int mWidthReal;
    /** Particular request for resize. */
    private boolean mChangeSize = true;
    /** Maximum width of the scale. */
    private int mMaxWidth;
    /** Unit used at this moment. */
    private String mEinheit;
    /** Text to write over the bar. */
    private String mText;
    /** Image for the increase button. */
    private Image img1 = Icons.getIcon("lupe1.png");
    /** Image for the decrease button. */
    private Image img2 = Icons.getIcon("lupe2.png");

    /** Can be buffered while not scale update. */
    BufferedDrawer bufferedDrawer = new BufferedDrawer(false) {
        protected void draw(int xx, int yy, boolean mipMapChanged, Graphics g) throws Exception {
            drawInternal(xx, yy, g);
        }
    };

    /** Creates a new {@code ScaleOverlay}. */
    public ScaleOverlay() {
        initSize();
    }

    /** Adjusts the size of this scale after any size change. */
    public void initSize() {
        // Shorter side, capped at 500. Example: 240 wide gives mX 240/4 - 240/5 = 12 and mXOff 96
        // with touch, or 20 and 80 without.
        mMaxWidth = mWidth > mHeight ? mHeight : mWidth;
        if (mMaxWidth > 500) {
            mMaxWidth = 500;
        }

        mX = GuiMaster.TOUCH_SUPPORT ? mMaxWidth / 4 - mMaxWidth / 5 : mMaxWidth / 4 - mMaxWidth / 6;
        mY = 0;
        mXOff = GuiMaster.TOUCH_SUPPORT ? mMaxWidth / 5 * 2 : mMaxWidth / 6 * 2;
        mYOff = 0;

        // Forces a recompute even if projection and scale are unchanged. Exceptions are ignored,
        // since the size can change before any map is set.
        mChangeSize = true;
        try {
            requestUpdateScaleOverlay(mDesc, mScale);
        } catch (Exception e) {
        }
    }

    /**
     * Largest power of ten not above invD, and at least 1. Example: 3456.7 gives 1000, and 0.5
     * gives 1.
     */
    private int cardinalLog(double invD) {
        int quotient = 1;
        int num = (int) invD;
        do {
            num /= 10;
            if (num < 1) {
                return quotient;
            }
            quotient *= 10;
        } while (true);
    }

    /** Update the content of this component to reflect the current map settings. */
    public void requestUpdateScaleOverlay(MapDescriptorBase desc, int scale) throws Exception {
        // Reset first so even the early returns below lead to a redraw.
        bufferedDrawer.reset();

        if (desc == null) {
            desc = mDesc;
            if (desc == null) {
                return;
            }
        }

        // mIs3D is updated only for atlases; other descriptors keep the previous flag. A non-atlas
        // descriptor must be a MapDescriptor for the cast below.
        if (desc instanceof MapAtlas) {
            mIs3D = (desc.mType & 0x10) != 0;
            desc = ((MapAtlas) desc).getMapDescriptor();
        }

        final MapProjectionBase projection = ((MapDescriptor) desc).getDetail().mMapProjection;
        if (projection == mProjection && scale == mScale && !mChangeSize) {
            return;
        }

        if (projection != null) {
            if (mIs3D) {
                int w = mXOff;
                mEinheit = "m";
                mText = "" + scale + mEinheit;
                mBgDrawer = null;
            } else {
                int w = mXOff;
                mEinheit = "m";
                // Distance covered by w pixels, rounded down to its leading digit. Example: 3456.7
                // over 96 px gives mDistProPx 36.0, 3000 m and 83 px, labelled 3 km at scale 1.
                double invD = projection.toCoordinate(0, 0).distance(projection.toCoordinate(w, 0));
                mDistProPx = (float) invD / w;
                int quotient = cardinalLog(invD);
                invD /= quotient;
                mWidthReal = (quotient * ((int) invD));
                // The pixel width is taken before dividing by scale, so only the label reflects
                // the scale.
                mWidthPixel = ((int) (mWidthReal / mDistProPx));
                mWidthReal /= scale;
                if (mWidthReal >= 1000) {
                    mWidthReal /= 1000;
                    mEinheit = "km";
                }
                mText = "" + mWidthReal + mEinheit;
                mBgDrawer = null;
            }
        }

        mProjection = projection;
        mDesc = desc;
        mScale = scale;
    }

    /* Returns a 0 if the coordinate is not on the scale bar, or a 1 or a -1 for detecting
     * the increase and decrease buttons. */
    public int contains(int x, int y) {
        // Left half of mMaxWidth from mY down. Beyond a quarter of mMaxWidth the result is -1,
        // before it is 1.
        if (0 <= x && x <= mMaxWidth / 2 && mY <= y && y <= mHeight) {
            return x > mMaxWidth / 4 ? -1 : 1;
        }
        return 0;
    }

    public boolean draw(Graphics g) throws Exception {
        // mY of 0 means not laid out yet, which also happens after initSize. The bar row is as
        // tall as the taller of icon and font and sits 11 px above the bottom.
        if (mY == 0) {
            mYOff = img1.getHeight() > mFont.getHeight() ? img1.getHeight() : mFont.getHeight();
            mY = mHeight - mYOff - 11;
        }

        int w = mXOff;
        int h = mYOff % 2 == 0 ? mYOff + 1 : mYOff + 6;
        // The extra 10 px cover the 6 px bar drawn below the text row.
        bufferedDrawer.draw(false, g, mX, mY, w, h + 10);

        return true;
    }

    private boolean drawInternal(int x, int y, Graphics g) throws Exception {
        if (mProjection == null) {
            return true;
        }

        g.setColor(0x1010ff);
        g.setFont(mFont);
        // An odd h keeps halfH centered. The background starts halfH in from the left and is w - h
        // wide.
        int h = mYOff % 2 == 0 ? mYOff + 1 : mYOff;
        int w = mXOff;
        int halfH = h / 2;
        if (GuiMaster.ALPHA_SUPPORT) {
            GraphicsEx.setAlphaColor(g, 0xc0e0e0e0);
            g.fillRect(x + halfH, y + 1, w - h, h - 3);
        } else {
            // Without alpha support, the translucent background is rendered once to an image. It
            // is rebuilt after a size change or when an update clears it.
            if (mBgDrawer == null || mChangeSize) {
                mChangeSize = false;
                GraphicsImage bg = new GraphicsImage(w, h);
                bg.initAlpha();
                bg.setAlphaColor(0xc0e0e0e0);
                bg.fillRect(0, 0, w - h, h);
                mBgDrawer = bg.createImage();
            }
        }
        if (mBgDrawer != null) {
            g.drawImage(mBgDrawer, x + halfH, y, Graphics.LEFT | Graphics.TOP);
        }

        if (GuiMaster.TOUCH_SUPPORT) {
            GraphicsEx.setAlphaColor(g, 0);
            g.drawImage(img1, x, y, Graphics.LEFT | Graphics.TOP);
            g.drawImage(img2, x + w - h, y, Graphics.LEFT | Graphics.TOP);
        }

        // Bars narrower than 10 px fall back to a quarter of mMaxWidth.
        final int endWidth = mWidthPixel < 10 ? mMaxWidth / 4 : mWidthPixel;

        final int endY = y + h;
        final int endX = x + (w - endWidth) / 2;

        // Truncation can make the four segments and the outline up to 3 px shorter than endWidth.
        // Example: 83 gives 4 * 20 = 80.
        final int qPxWidth = endWidth / 4;
        g.setColor(0x1010ff);
        g.fillRect(endX, endY, qPxWidth, 6);
        g.setColor(0xffffff);
        g.fillRect(endX + qPxWidth, endY, qPxWidth, 6);
        g.setColor(0x1010ff);
        g.fillRect(endX + 2 * qPxWidth, endY, qPxWidth, 6);
        g.setColor(0xffffff);
        g.fillRect(endX + 3 * qPxWidth, endY, qPxWidth, 6);
       
        g.setColor(0x1010ff);
        g.drawRect(endX, endY, 4 * qPxWidth, 6);

        // Bottom-anchored on the bar top and centered over endWidth.
        g.drawString(mText, endX + endWidth / 2, endY, Graphics.BOTTOM | Graphics.HCENTER);

        return true;
    }

    public int keyAction(int key, int repeated) {
        return -1;
    }

    public String getTxt() {
        return null;
    }

    public boolean useMapAnchor() {
        return false;
    }

}
