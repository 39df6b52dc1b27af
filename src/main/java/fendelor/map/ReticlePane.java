/*
 * Draws the map's center reticle: crosshair lines around the point at mXCenter, mYCenter plus
 * mNavYOffset, a ring, an optional center dot, a direction arrow and an optional compass rose.
 * Three choice properties are registered and read in the constructor and reread through
 * propertyChanged. They select which course source the arrow uses and which rose variant draw
 * shows. The constructor also prebuilds a translucent disc to sit behind each rose letter on
 * non-Android devices, and measures a drawn "N" glyph to get the vertical offset that centers the
 * letters on those discs. Keys 1, 2, 5 and 6 toggle a map-move mode, and enabling the pane also
 * switches the compass on and, in perspective view, shifts the center down.
 */
package fendelor.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.apps.common.Permissions;
import fendelor.apps.common.PhoneInfo;
import fendelor.gui.GraphicsEx;
import fendelor.gui.GraphicsImage;
import fendelor.gui.GuiMaster;
import fendelor.lang.StringTable;
import fendelor.location.Compass;
import fendelor.util.IPropertyListener;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.PropertyValidatorChoice;

public class ReticlePane extends MapComponentAdapter implements IPropertyListener {
    /**
     * Set when a move key enters map-move mode; cleared by a second move key or by initAnchor.
     */
    private boolean mMapMove;
    /**
     * Central point choice: 0 hides the dot, 1 shows it whenever the map scale allows, and other
     * positive values show it only while mColorSwitch is set.
     */
    private int mCentralPoint;
    /**
     * Direction pointer choice from 0 to 4: none, direct course, course, compass or geomagnetic
     * course, as selected by the switch in draw.
     */
    private int mLocPointer;
    /**
     * Compared with Compass.getOrientation() in draw; nothing in this class assigns it, so any
     * nonzero orientation leads to the permission check.
     */
    private int mOrientation = 0;
    /**
     * Compass rose choice: 0 is none, 1 and 3 use Compass.getCompass(), and 2 and 4 use the
     * geomagnetic course; 3 and 4 also turn on the colour cue in drawCompass.
     */
    private int mCompass;
    // boolean für User-Einstellbarkeit
    private boolean mUserEnabled = true;
    /**
     * Disc with a crosshair that is drawn behind each rose letter; it stays null on Android, and
     * null selects the fill-based fallbacks in drawCompass and draw.
     */
    private Image mBg;
    /**
     * Half the medium bold font height, used as the radius of the letter discs.
     */
    private int mH;
    /**
     * Baseline offset added to each rose letter so the measured N glyph sits vertically centered
     * on its disc.
     */
    private int mTxtH;
    /**
     * Point of the last press, compared with the release point to detect a tap.
     */
    private int mPointerX;
    private int mPointerY;
    private static final String PROPERTY_CENTRAL_POINT_SWITCH = "central point";
    private static final String PROPERTY_DIRECTION_POINTER = "direction pointer";
    private static final String PROPERTY_COMPASS = "compass";
    Image mNorthIcon = null;

    public ReticlePane() {
        try {
            // Each property is registered with default "2" and then loaded into its field by
            // propertyChanged. If any step throws, the catch skips everything after it, leaving
            // mBg null and mTxtH at 0.
            PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_DIRECTION_POINTER, "2",
                    new PropertyTypeInfo(80, 3, 2, null, new PropertyValidatorChoice(StringTable.mMapCanvas_DirectionPointerValues), "Richtungszeiger", this));
            propertyChanged(PROPERTY_DIRECTION_POINTER);
            PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_COMPASS, "2",
                    new PropertyTypeInfo(16, 3, 2, null, new PropertyValidatorChoice(StringTable.mMapCanvas_CompassPointerValues), "Richtungszeiger(Kompass)", this));
            propertyChanged(PROPERTY_COMPASS);
            PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_CENTRAL_POINT_SWITCH, "2",
                    new PropertyTypeInfo(16, 3, 2, null, new PropertyValidatorChoice(StringTable.mMapCanvas_CentralPointValues), "Mittelpunkt", this));
            propertyChanged(PROPERTY_CENTRAL_POINT_SWITCH);

            int fontHeight = GuiMaster.FONT_MEDIUM_BOLD.getHeight();
            mH = fontHeight / 2;
            if (!PhoneInfo.isVendor(PhoneInfo.VENDOR_ANDROID)) {
                GraphicsImage bg = new GraphicsImage(fontHeight, fontHeight);
                bg.initAlpha();
                bg.setAlphaColor(0xA0ffffff);
                bg.fillArc(0, 0, fontHeight, fontHeight, 0, 360);
                bg.setAlphaColor(0xC0efefef);

                bg.drawLine(0, mH, fontHeight, mH);
                bg.drawLine(mH, 0, mH, fontHeight);
                mBg = bg.createImage();
            }
            // Black square with a blue N on it; only its pixels are read below, to find the rows
            // the glyph actually covers.
            mNorthIcon = Image.createImage(fontHeight, fontHeight);
            Graphics g = mNorthIcon.getGraphics();
            g.setFont(GuiMaster.FONT_MEDIUM_BOLD);
            g.setColor(0x000000);
            g.fillRect(0, 0, fontHeight, fontHeight);
            g.setColor(0x0000ff);
            final String north = "N";
            g.drawString(north, 0, fontHeight, Graphics.BASELINE | Graphics.LEFT);

            // Top scan: numberAddedPxTop becomes one less than the first row that holds text, or
            // stays 0 if no row does.
            int numberAddedPxTop = 0;
            int numberAddedPxBot = 0;
            int width = mNorthIcon.getWidth();
            int[] imageData = new int[width];
            for (int ii = 0; ii < fontHeight; ii++) {
                mNorthIcon.getRGB(imageData, 0, width, 0, ii, width, 1);
                boolean tmp = false;
                for (int jj = 0; jj < width; jj++) {
                    // check whether the pixel belongs to the drawn (blue) text
                    if ((imageData[jj] & 0xFF) != 0) {
                        tmp = true;
                        break;
                    }
                }
                if (tmp) {
                    numberAddedPxTop = ii - 1;
                    break;
                }
            }
            // Bottom scan stops above row 0; numberAddedPxBot counts the empty rows below the last
            // text row.
            for (int ii = fontHeight - 1; ii > 0; ii--) {
                mNorthIcon.getRGB(imageData, 0, width, 0, ii, width, 1);
                boolean tmp = false;
                for (int jj = 0; jj < width; jj++) {
                    // check whether the pixel belongs to the drawn (blue) text
                    if ((imageData[jj] & 0xFF) != 0) {
                        tmp = true;
                        break;
                    }
                }
                if (tmp) {
                    numberAddedPxBot = fontHeight - (ii + 1);
                    break;
                }
            }
            // Example: fontHeight 20 with text on rows 4 to 17 gives top 3 and bottom 2, so mTxtH
            // is 20 - (3 - 2) = 19, which the odd branch turns into 19 / 2 + 1 = 10.
            mTxtH = fontHeight - (numberAddedPxTop - numberAddedPxBot);
            if (mTxtH % 2 == 0) {
                mTxtH /= 2;
            } else {
                mTxtH = mTxtH / 2 + 1;
            }

        } catch (Exception e1) {
            Log.logErrorNoUi("Can't init Reticle properties", e1);
        }
    }

    /**
     * Any id other than the first two falls through and reloads the central point setting,
     * whatever id was passed. Synchronized, so concurrent notifications update the fields one at a
     * time.
     */
    public synchronized void propertyChanged(String id) throws Exception {
        if (id.equals(PROPERTY_DIRECTION_POINTER)) {
            mLocPointer = PropertyManagerMe.getInstance().getPropertyInt(id);
        } else if (id.equals(PROPERTY_COMPASS)) {
            mCompass = PropertyManagerMe.getInstance().getPropertyInt(id);
        } else {
            mCentralPoint = PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_CENTRAL_POINT_SWITCH);
        }
    }

    public void initAnchor() {
        mMapMove = false;
    }

    /**
     * Bounds are strict, so a point on the pane's edge counts as outside.
     */
    private boolean contains(int x, int y) {
        int xx = getXAnchor();
        int yy = getYAnchor();
        return x > xx && x < xx + mWidth && y > yy && y < yy + mHeight;
    }

    /**
     * Directions are in degrees clockwise from screen-up. The sine gives the x offset, and the
     * cosine term is subtracted from y because screen y grows downward. For direction 90 and
     * length 10 the point is mXCenter + 10 at height mYCenter. Neither method adds mNavYOffset;
     * the callers do.
     */
    private static int getHandX(double direction, double handLength) {
        double a = Math.toRadians(direction);
        return mXCenter + (int) (Math.sin(a) * handLength);
    }

    private static int getHandY(double direction, double handLength) {
        double a = Math.toRadians(direction);
        return mYCenter - (int) (Math.cos(a) * handLength);
    }

    public void drawCompass(Graphics g, double course) {
        // Radius of the rose circle is the center coordinate along the shorter side, less 7.
        // Letters sit dist from the center; for smaller 107 that is 107 / 4 * 3 - 10 = 68, with
        // the integer division done before the multiplication.
        int smaller = (mWidth < mHeight) ? mXCenter : mYCenter;
        smaller -= 7;
        int dist = smaller / 4 * 3;
        dist -= 10;
        int center = mYCenter + mNavYOffset;

        g.setFont(GuiMaster.FONT_MEDIUM_BOLD);

        // Without the prebuilt disc image, four translucent filled circles of radius mH are drawn
        // at the letter positions instead.
        if (mBg == null) {
            int h2 = mH * 2;
            g.setColor(0xa0ffffff);
            g.fillArc(mXCenter - mH, center - dist - mH, h2, h2, 0, 360);
            g.fillArc(mXCenter - mH, center + dist - mH, h2, h2, 0, 360);
            g.fillArc(mXCenter - dist - mH, center - mH, h2, h2, 0, 360);
            g.fillArc(mXCenter + dist - mH, center - mH, h2, h2, 0, 360);

        } else {
            g.drawImage(mBg, mXCenter, center - dist, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(mBg, mXCenter, center + dist, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(mBg, mXCenter - dist, center, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(mBg, mXCenter + dist, center, Graphics.HCENTER | Graphics.VCENTER);
        }

        g.setColor(0x0000f0);
        // draw N S W O
        g.drawString(Compass.getOrientationPoint(0), 1 + mXCenter, -dist + mTxtH + center, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(Compass.getOrientationPoint(2), 1 + mXCenter, +dist + mTxtH + center, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(Compass.getOrientationPoint(3), 1 - dist + mXCenter, mTxtH + center, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(Compass.getOrientationPoint(1), 1 + dist + mXCenter, mTxtH + center, Graphics.BASELINE | Graphics.HCENTER);
        g.drawArc(mXCenter - smaller, center - smaller, smaller * 2, smaller * 2, 0, 360);
        // Needle: the two base corners sit 7 degrees either side of the course at radius smaller -
        // 25, and the tip lies on the course at smaller - 5. The % 360 keeps the sign, so a course
        // of 3 gives -4, which sin and cos treat the same as 356.
        int dSpitze = 25;
        int r1 = smaller - dSpitze;
        double c1 = course - 7;
        int x1 = getHandX(c1 % 360, r1);
        int y1 = getHandY(c1 % 360, r1) + mNavYOffset;
        double c2 = course + 7;
        int x2 = getHandX(c2 % 360, r1);
        int y2 = getHandY(c2 % 360, r1) + mNavYOffset;
        double m = course;
        int x3 = getHandX(m, smaller - 5);
        int y3 = getHandY(m, smaller - 5) + mNavYOffset;

        // Rose modes 3 and 4 tint the needle when mColorSwitch is set: one colour when Compass
        // reports geomagnetic data with mhasSpeed 0, another otherwise. All other cases use
        // translucent blue.
        if (mCompass > 2 && mColorSwitch) {
            if (Compass.mGeomagnetic && Compass.mhasSpeed == 0) {
                g.setColor(0xa0a0ff40);
            } else {
                g.setColor(0xa0ffa040);
            }
        } else {
            g.setColor(0x700000f0);
        }
        g.fillTriangle(x1, y1, x2, y2, x3, y3);

        g.setColor(0xf0a040);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x3, y3, x2, y2);
        g.drawLine(x1, y1, x3, y3);
    }

    /**
     * Hides the center dot for this one pass by zeroing mCentralPoint and restoring it afterwards.
     */
    public boolean drawTrackView(Graphics g) {
         int tmp = mCentralPoint;
        mCentralPoint = 0;
        draw(g);
        mCentralPoint = tmp;
        return true;
    }

    public boolean draw(Graphics g) {
        int x = mXCenter;
        int y = mYCenter + mNavYOffset;

        // A nonzero orientation while a rotating orientation mode is active falls back to mode 0
        // unless the map-rotate permission is granted.
        if (Compass.getOrientation() != mOrientation && Compass.mOrientationMode != 0) {
            if (!Permissions.getPERMISSION_MAP_ROTATE(true)) {
                Compass.setOrientationMode(0);
            }
        }

        GraphicsEx.setAntiAlias(g, true);
        g.setColor(0x700000f0);
        // The pointer symbol's first vertex serves as its length. The crosshair lines stop that
        // far from the center, and the ring uses twice that length as its diameter.
        int pointerLenght = (MapSymbols.POINTER.mVertex[0]);
        int pointerCenter = pointerLenght * 2;


        // Without a rose, the lines run edge to edge; with one, they reach only to the rose circle
        // radius. Each axis is drawn only if the center lies on screen along that axis.
        if (mCompass == 0) {

            if (x >= 0 && x <= mWidth) {
                g.drawLine(x, 0, x, y - pointerLenght);
                g.drawLine(x, y + pointerLenght, x, mHeight);
            }
            if (y >= 0 && y <= mHeight) {
                g.drawLine(0, y, x - pointerLenght, y);
                g.drawLine(x + pointerLenght, y, mWidth, y);
            }
        } else {
            int smaller = (mWidth < mHeight) ? mXCenter : mYCenter;
            smaller -= 7;

            if (x >= 0 && x <= mWidth) {
                g.drawLine(x, y - smaller, x, y - pointerLenght);
                g.drawLine(x, y + pointerLenght, x, y + smaller);
            }
            if (y >= 0 && y <= mHeight) {
                g.drawLine(x - smaller, y, x - pointerLenght, y);
                g.drawLine(x + pointerLenght, y, x + smaller, y);
            }
        }
        // Dot, ring, arrow and rose are drawn only while the center is more than 7 pixels inside
        // every edge.
        if (x > 7 && x < mWidth - 7 && y > 7 && y < mHeight - 7) {
            // The dot also needs the map's distance per pixel, mDistProPx, to be under 16.
            if (mCentralPoint > 0 && mDistProPx < 16f && (mColorSwitch || mCentralPoint == 1)) {
                int mRp = MapSymbols.RP;
                if (mBg == null) {
                    g.fillArc(x - mRp, y - mRp, 2 * mRp, 2 * mRp, 0, 360);
                } else {
                    g.drawImage(MapSymbols.POINT_BLUE, x - mRp, y - mRp, Graphics.LEFT | Graphics.TOP);
                }
            }
            // The Android path draws one ring with a 2-pixel pen; otherwise two 1-pixel rings are
            // drawn 2 pixels apart.
            if (mBg == null) {
                GraphicsEx.setPenSize(g, 2);
                g.drawArc(x - pointerLenght, y - pointerLenght, pointerCenter, pointerCenter, 0, 360);
                GraphicsEx.setPenSize(g, 1);
            } else {
                g.drawArc(x - pointerLenght, y - pointerLenght, pointerCenter, pointerCenter, 0, 360);
                g.drawArc(x - pointerLenght - 2, y - pointerLenght - 2, pointerCenter + 4, pointerCenter + 4, 0, 360);
            }
            // Arrow and rose are both skipped when Compass.hasCompass() is false.
            if (Compass.hasCompass()) {
                // Pfeil berechnen
                switch (mLocPointer) {
                    case 0:
                        break;
                    case 1:
                        MapSymbols.POINTER.draw(g, x, y, Compass.getDirectCourse());
                        break;
                    case 2:
                        MapSymbols.POINTER.draw(g, x, y, Compass.getCourse());
                        break;
                    case 3:
                        MapSymbols.POINTER.draw(g, x, y, Compass.getCompass());
                        break;
                    case 4:
                        MapSymbols.POINTER.draw(g, x, y, Compass.getGeomagneticCourse());
                }
                // Kompassrose berechnen
                switch (mCompass) {
                    case 0:
                        break;
                    case 1:
                        drawCompass(g, Compass.getCompass());
                        break;
                    case 2:
                        drawCompass(g, Compass.getGeomagneticCourse());
                        break;
                    case 3:
                        drawCompass(g, Compass.getCompass());
                        break;
                    case 4:
                        drawCompass(g, Compass.getGeomagneticCourse());
                        break;
                }
            }
        }
        GraphicsEx.setAntiAlias(g, false);
        mIsShown = true;
        return true;
    }

    public boolean pointerPressed(int localX, int localY) {
        mPointerX = localX;
        mPointerY = localY;
        return false;
    }

    /**
     * A tap needs both offsets within 5 pixels: an offset of 5 squares to 25, under 26, while 6
     * squares to 36. The result from keyAction is not passed on; both pointer methods return
     * false.
     */
    public boolean pointerReleased(int localX, int localY) {
        int x = mPointerX - localX;
        int y = mPointerY - localY;
        // a release close to the press counts as a click
        if (x * x < 26 && y * y < 26) {
            keyAction(8, 0);
        }
        return false;
    }

    /**
     * Keys 1, 2, 5 and 6 toggle map-move mode, returning -1 on entering it and 3 on leaving it.
     * Every other key, 8 included, returns 0 without changing state.
     */
    public int keyAction(int key, int repeated) {
        switch (key) {
            case 1:
            case 2:
            case 5:
            case 6:
                if (mMapMove) {
                    mMapMove = false;
                    return 3;
                } else {
                    mMapMove = true;
                    return -1;
                }
            case 8:
                return 0;
        }
        return 0;
    }

    public String getTxt() {
        return null;
    }

    public String toString() {
        return "ReticlePane";
    }

    public boolean useMapAnchor() {
        return true;
    }

    public void setUserEnabled(boolean b) {
        mUserEnabled = b;
    }

    /**
     * Enabling also switches the compass on. In perspective view at scale 1 the center moves down
     * by a third of the larger side, for example 266 for an 800-pixel height. Otherwise any such
     * shift is undone, and the map offsets are reset with it.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        Compass.enableCompass(enabled);

        if (enabled && GuiMaster.PERSPECTIVE_VIEW && mScale == 1) {
            // if 3d -> show navigation in a good perspective
            mNavYOffset = mHeight > mWidth ? mHeight / 3 : mWidth / 3;
        } else {
            if (mNavYOffset != 0) {
                mXOffset = 0;
                mYOffset = 0;
                mNavYOffset = 0;
            }
        }
    }

    /**
     * True only when both the superclass and the user setting allow it.
     */
    public boolean isEnabled() {
        if (!super.isEnabled()) {
            return false;
        }

        return mUserEnabled;
    }
}
