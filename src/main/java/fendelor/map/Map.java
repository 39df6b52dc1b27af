/*
 * Displays a map made of image tiles, moves it in response to keys, pen drags and coordinates, and
 * draws it rotated, scaled and overlaid with a centre cross, end markers and an airway line.
 * Position changes store a requested top-left anchor and go through setAnchor, which runs run
 * either queued on the GUI thread or directly; run may make a first pass that only reports loading
 * and re-queues itself, then calls setAnchorInt, which asks TiledMap for the visible TiledView
 * set. draw reads that shared mTiledViews array. Loading and drawing exclude each other through
 * the static SEM lock, which both take, and through synchronizing on this. Subclasses react to
 * redraw, loading and map-change events by overriding notify.
 */
package fendelor.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import onyx.microedition.lcdui.IGraphicsEx;

import fendelor.apps.common.Application;
import fendelor.apps.common.PhoneInfo;
import fendelor.gui.Component;
import fendelor.gui.GraphicsEx;
import fendelor.gui.GraphicsImage;
import fendelor.gui.GuiMaster;
import fendelor.lang.StringTable;
import fendelor.location.Compass;
import fendelor.location.Coordinate;
import fendelor.util.IPropertyListener;
import fendelor.util.Lock;
import fendelor.util.Log;
import fendelor.util.MathUtil;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.PropertyValidatorChoice;

/**
 * public interface, which can be used by other classes to show a map.
 */
public class Map extends MapComponentAdapter implements Runnable, IPropertyListener {
    /**
     * Property key; when its boolean value is true, run fires NEXT_MAP once the view touches a map
     * edge.
     */
    private static final String PROPERTY_MAP_NEXT = "map next";
    /**
     * Shared by every Map instance: setAnchorInt holds it with this as owner while tiles load,
     * draw holds it with the Graphics as owner, and draw gives up when it cannot get it.
     */
    private static final Lock SEM = new Lock();
    public MapDescriptor.Details mDescDetails;
    public boolean mOpenMapMode;
    private TiledMap mTiledMap;
    /**
     * Views last returned by TiledMap.getViews; null means no map is shown, in which case draw
     * paints the default screen instead.
     */
    private TiledView[] mTiledViews;
    private int[] mXY = new int[2];
    /**
     * Current step in pixels for key scrolling, grown by getSkip while keys repeat quickly.
     */
    private int mSkip;
    /**
     * Last key code handed to keyAction, or -1 after a key it does not handle; requestRotation and
     * the centre cross read it.
     */
    private int mLastKey;
    /**
     * Airway target in map pixels; draw only considers it when both coordinates are above zero.
     */
    private int mXAirway;
    private int mYAirway;
    /**
     * Requested top-left anchor, written by setAnchor and read by run; setAnchorInt keeps the old
     * value on an axis where the new one would run past the tiled map.
     */
    public int mIntXAnchor;
    public int mIntYAnchor;
    private long mLastUpdateTime;
    private Component mDefaultScreen;
    private int mScale = 1;
    /**
     * Set by the first pass of run when tiles must load first; setAnchorInt only takes SEM and
     * clears the views when this is set.
     */
    private boolean mToLoad;
    /**
     * True while setAnchorInt holds SEM for a load; pen drags are ignored and getSkip does not
     * refresh its timestamp meanwhile.
     */
    private boolean mLoading;
    /**
     * Set from setAnchor until the anchor has been applied; while set, setAnchor returns false and
     * keyAction and requestRotation ignore input.
     */
    private boolean mSetAnchorLock;
    private boolean mAlways;
    private boolean mMapNext;
    /**
     * When true, setAnchor runs run on the calling thread instead of queueing it with
     * GuiMaster.callSerially.
     */
    private boolean mBlockRun;
    /**
     * False in animation mode, which suppresses notify calls, the separate loading pass in run and
     * the next-map check.
     */
    private boolean mNotifyDraw = true;
    /**
     * Set once a direction key has been handled; draw then passes mLastKey to drawCross instead of
     * 0.
     */
    public boolean mScrollDirection;
    /**
     * Offscreen image and row buffers for scaled drawing; clearBuffers drops them whenever draw
     * paints at scale 1.
     */
    private Image mTmpImage = null;
    private int[] mTmpBuffDst = null;
    private int[] mTmpBuffSrc = null;
    /**
     * Event codes passed to notify.
     */
    public static final int DRAW = 1;
    public static final int DRAW_LOADING_INFO = 2;
    public static final int DRAW_NO_LOADING_INFO = 3;
    public static final int NEXT_MAP = 4;
    /**
     * Base scroll step; getSkip caps the step at 16 times this value, and requestRotation only
     * acts above it.
     */
    public static final int SKIP = 2;
    public static final String PROPERTY_MAP_ROTATION = "map rotation";
    private static final String PROPERTY_MAP_BLOCKING = "map blocking";
    /**
     * Start of the current drag; -1 means unset, and the first drag event after pointerPressed
     * fills it in.
     */
    private int mLastDragStartX = -1;
    private int mLastDragStartY = -1;
    private int mLastYOffset;
    private int mLastXOffset;
    /**
     * Makes NEXT_MAP fire only once per visit to an edge; run sets it again whenever the view is
     * away from all edges.
     */
    private boolean mFirstNextMap;

    public Map(MapDescriptor mapDescriptor, Component defaultScreen) throws Exception {
        super(mapDescriptor);
        // width and height below are copies of the display size from the superclass, widened later
        // for square tiles.
        mDesc = mapDescriptor;
        mDescDetails = mDesc.getDetail();
        int width = mWidth, height = mHeight;
        // Registers the rotation setting with default "0", a choice validator and this as
        // listener, then applies it at once.
        PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_MAP_ROTATION, "0",
                new PropertyTypeInfo(80,
                        3, 2, null, new PropertyValidatorChoice(
                        StringTable.mMapCanvas_MapRotationValues), "Drehrichtungen der Karte",
                        this));
        // The blocking setting is not applied through propertyChanged here because mTiledMap is
        // still null and that branch would dereference it; its value is read directly when
        // TiledMap is built below.
        propertyChanged(PROPERTY_MAP_ROTATION);
        // The default stored for the blocking property is a string, so "true" or "false" is chosen
        // before registering it.
        String value = "true";
        // Blocking loading is off by default on pointer devices and on VENDOR_NOKIA_S60.
        if (GuiMaster.This.mLayerCanvas.hasPointerEvents() || PhoneInfo.isVendor(PhoneInfo.VENDOR_NOKIA_S60)) {
            value = "false";
        }
        PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_MAP_BLOCKING, value,
                new PropertyTypeInfo(16, 2, 2, null,
                        null, "Blockierendes Laden von Bildern", this));
        PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_MAP_NEXT, "false",
                new PropertyTypeInfo(16, 2, 2, null,
                        null, "Autom. Kartenwechsel", this));
        propertyChanged(PROPERTY_MAP_NEXT);
        mDefaultScreen = defaultScreen;
        // Equal tile width and height make the view square with the longer display side, e.g. a
        // 240x320 display gives a 320x320 view, and mark the map as mQuatTiled.
        if (mDescDetails.mTiledWidth == mDescDetails.mTiledHeight) {
            if (height > width) {
                width = height;
            } else {
                height = width;
            }
            mQuatTiled = true;
        } else {
            mQuatTiled = false;
        }
        Compass.setOrientation(0);
        // A map counts as tiled when it has any column or row count; nonblocking loading is used
        // only for tiled maps with the blocking property off.
        boolean tiled = (mDescDetails.mTiledColumns != 0 || mDescDetails.mTiledRows != 0);
        mTiledMap = new TiledMap(width, height, tiled, !PropertyManagerMe.getInstance()
                .getPropertyBool(PROPERTY_MAP_BLOCKING)
                && tiled, mDesc);
    }

    public void finalizes() {
        mTiledMap.finalizes();
    }

    public synchronized void setMap(MapDescriptor mapDescription) throws Exception {
        // With no valid anchor, setAnchorInt accepts only an anchor whose x ^ y equals mCurLocId
        // until one is accepted.
        mHasValidAnchor = false;
        // clear finalizes the TiledMap, which initMap below sets up again for the new descriptor.
        clear();
        mDesc = mapDescription;
        mDescDetails = mDesc.getDetail();
        // The map is never treated as smaller than the display on either axis.
        mMapHeight = mapDescription.mMapHeight < mHeight ? mHeight : mapDescription.mMapHeight;
        mMapWidth = mapDescription.mMapWidth < mWidth ? mWidth : mapDescription.mMapWidth;
        if (mDescDetails.mTiledWidth == mDescDetails.mTiledHeight) {
            if (mHeight > mWidth) {
                mTiledMap.mViewWidth = mHeight;
            } else {
                mTiledMap.mViewHeight = mWidth;
            }
            mQuatTiled = true;
        } else {
            // Non-square tiles reset the view to exactly the display size.
            mQuatTiled = false;
            mTiledMap.mViewWidth = mWidth;
            mTiledMap.mViewHeight = mHeight;
        }
        Compass.setOrientation(0);
        boolean tiled = (mDescDetails.mTiledColumns != 0 || mDescDetails.mTiledRows != 0);
        mTiledMap.initMap(tiled, !PropertyManagerMe.getInstance().getPropertyBool(
                PROPERTY_MAP_BLOCKING)
                && tiled, mapDescription);
    }

    /**
     * when changing size of display, the map size does not change, so we call
     * the basic init functions here and adjust to the new size of the map here
     *
     * @param width
     * @param height
     */
    public synchronized void initSize(int width, int height) {
        // Nothing to resize after clear, because mDesc is null then.
        if (mDesc == null) {
            return;
        }
        mDescDetails = mDesc.getDetail();
        // The current location is read before init changes the dimensions and is restored through
        // setLocation afterwards.
        int xl = getXLocation();
        int yl = getYLocation();
        init(width, height, mDesc);
        // Square tiles give a square view with the longer display side on both axes, as in the
        // constructor.
        if (mDescDetails.mTiledWidth == mDescDetails.mTiledHeight) {
            if (mHeight > mWidth) {
                mTiledMap.mViewWidth = mHeight;
                mTiledMap.mViewHeight = mHeight;
            } else {
                mTiledMap.mViewWidth = mWidth;
                mTiledMap.mViewHeight = mWidth;
            }
            mQuatTiled = true;
        } else {
            mQuatTiled = false;
            mTiledMap.mViewWidth = mWidth;
            mTiledMap.mViewHeight = mHeight;
        }
        // A non-square map image smaller than the view on either axis is rejected; the anchor lock
        // is released first so input is not left blocked.
        if (mTiledMap.mImageHeight != mTiledMap.mImageWidth) {
            if (mTiledMap.mImageHeight < mTiledMap.mViewHeight
                    || mTiledMap.mImageWidth < mTiledMap.mViewWidth) {
                mSetAnchorLock = false;
                throw new IllegalArgumentException(
                        "Die aktuelle Karte unterst\u00fctzt nicht die Displayabmessungen!");
            }
        }
        try {
            // mBlockRun keeps any setAnchor triggered by setLocation on this thread, so the anchor
            // is applied before the flags are reset; errors are logged, not thrown.
            mBlockRun = true;
            setLocation(xl, yl);
        } catch (Exception e) {
            Log.logError("0057 set map Anchor failed!", e);
        } finally {
            mBlockRun = false;
            mSetAnchorLock = false;
        }
    }

    /**
     * updates user-setting in class.
     */
    public synchronized void propertyChanged(String property) throws Exception {
        // Keys other than the three map properties are ignored.
        if (property.equals(PROPERTY_MAP_ROTATION)) {
            Compass.setOrientationMode(PropertyManagerMe.getInstance().getPropertyInt(property));
        } else if (property.equals(PROPERTY_MAP_BLOCKING)) {
            mTiledMap.setBlockingMode(PropertyManagerMe.getInstance().getPropertyBool(property));
        } else if (property.equals(PROPERTY_MAP_NEXT)) {
            mMapNext = PropertyManagerMe.getInstance().getPropertyBool(property);
        }
    }

    public boolean setBlockingMode(boolean b) {
        return mTiledMap.setBlockingMode(b);
    }

    public boolean getBlockingMode() {
        // Blocking mode is the inverse of the TiledMap nonblocking flag.
        return !mTiledMap.mNonBlocking;
    }

    public void waitForLocation(Coordinate coordinate) throws Exception {
        // toXyPoint gives an uncalibrated point, which is multiplied by the calibration factors
        // and truncated, e.g. x 100 with mXCal 1.5 becomes 150.
        int[] tmp = mDesc.toXyPoint(coordinate);
        waitForLocation((int) (tmp[0] * mDescDetails.mXCal), (int) (tmp[1] * mDescDetails.mYCal));
    }

    public void waitForLocation(Coordinate coord, boolean wait) throws Exception {
        waitForLocation(coord);
        if (wait) {
            // Extra wait until TiledMap reports all tiles handled.
            mTiledMap.waitForAll();
        }
    }

    /**
     * Sets the anchor point to the given coordinate value.
     *
     * @param xPosition x Point of coordinate
     * @param yPosition y Point of coordinate
     */
    public void waitForLocation(int xPosition, int yPosition) throws Exception {
        // Retries up to 100 times with 50 ms pauses, about five seconds, while setLocation returns
        // false; it then returns silently without an error.
        for (int counter = 0; counter < 100; counter++) {
            if (setLocation(xPosition, yPosition, true)) {
                break;
            }
            Thread.sleep(50);
        }
    }

    /**
     * Sets the anchor point to the given coordinate value.
     *
     * @param coordinate point to set.
     */
    public int[] setLocation(Coordinate coordinate) throws Exception {
        // Returns the uncalibrated point from toXyPoint, not the calibrated values passed to
        // setLocation.
        int[] tmp = mDesc.toXyPoint(coordinate);
        setLocation((int) (tmp[0] * mDescDetails.mXCal), (int) (tmp[1] * mDescDetails.mYCal), false);
        return tmp;
    }

    public boolean setLocation(int x, int y) throws Exception {
        return setLocation(x, y, false);
    }

    public void setAirway(int x, int y) {
        mXAirway = x;
        mYAirway = y;
    }

    /**
     * sets the equivalent to the _mAlways_ property for the case where you
     * only want to see the airway in case its out of bounds.. true-> always
     * draw it
     *
     * @param a
     */
    public void setAirway(int x, int y, boolean a) {
        mXAirway = x;
        mYAirway = y;
        mAlways = a;
    }

    /**
     * returns if we have to load to reach this new location (without problems,
     * that is without having to ask the user).
     *
     * @param xNew the new upper-left x location
     * @param yNew the new upper-left y location
     * @return
     */
    public boolean hasToLoad(int xNew, int yNew) {
        // In nonblocking mode tiles load in the background, so no blocking load is ever reported.
        if (mTiledMap.mNonBlocking) {
            return false;
        }
        // Same per-axis rule as setAnchorInt: e.g. display width 240, tiled width 1000, xNew 800
        // gives an end of 1040, which is not below 1000, so x keeps the current anchor.
        int x = mIntXAnchor, y = mIntYAnchor;
        int newXEnd = xNew + mWidth;
        int newYEnd = yNew + mHeight;
        if (newXEnd < mTiledMap.mWidth) {
            x = xNew;
        }
        if (newYEnd < mTiledMap.mHeight) {
            y = yNew;
        }
        // For square views the axis along the longer display side is moved back by mOffset,
        // clamped at 0, to get the load position.
        if (mQuatTiled) {
            if (mHeight > mWidth) {
                x = x > mOffset ? x - mOffset : 0;
            } else {
                y = y > mOffset ? y - mOffset : 0;
            }
        }
        // Offsets are added as in setAnchorInt so both ask TiledMap about the same region.
        return mTiledMap.hasToLoad(x + mXOffset, y + mYOffset, false);
    }

    public void setAnimationMode(boolean mode) {
        // Animation mode applies anchors synchronously and stops all notify calls until it is
        // switched off.
        if (mode) {
            mBlockRun = true;
            mNotifyDraw = false;
        } else {
            mBlockRun = false;
            mNotifyDraw = true;
        }
    }

    /**
     * sets the anchor point on the map and goes for running it.
     *
     * @see #setAnchorInt(int, int)
     */
    public boolean setAnchor(int x, int y) {
        // Only one anchor change may be pending; a second call before run finishes is refused and
        // returns false.
        if (!mSetAnchorLock) {
            mSetAnchorLock = true;
            mIntXAnchor = x;
            mIntYAnchor = y;
            if (!mBlockRun) {
                // Queued so that positioning and loading run on the GUI thread; run clears the
                // lock when done.
                GuiMaster.callSerially(this);
            } else {
                run();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * sets the anchor point on the map.
     *
     * @param x top-left x
     * @param y top-left y
     * @throws Exception
     */
    private void setAnchorInt(int x, int y) throws Exception {
        int xOverBorder = 0;
        int yOverBorder = 0;
        try {
            synchronized (this) {
                // The whole update is skipped, without error, while the anchor is not yet valid
                // and x ^ y differs from mCurLocId.
                if (mHasValidAnchor || (x ^ y) == mCurLocId) {
                    mHasValidAnchor = true;
                    int xEnd = x + mWidth;
                    int yEnd = y + mHeight;
                    // Each axis takes the new value only if the view end stays inside the tiled
                    // map; otherwise the previous anchor is kept on that axis.
                    if (xEnd < mTiledMap.mWidth) {
                        mIntXAnchor = x;
                    }
                    if (yEnd < mTiledMap.mHeight) {
                        mIntYAnchor = y;
                    }
                    int xLoad = mIntXAnchor, yLoad = mIntYAnchor;
                    // Unlike hasToLoad, the load position is not clamped at 0, but is forced to 0
                    // when mNavYOffset is 0 and the matching offset is negative.
                    if (mQuatTiled) {
                        if (mHeight > mWidth) {
                            xLoad = mIntXAnchor - mOffset;
                            if (mNavYOffset == 0 && mXOffset < 0) {
                                xLoad = 0;
                            }
                        } else {
                            yLoad = mIntYAnchor - mOffset;
                            if (mNavYOffset == 0 && mYOffset < 0) {
                                yLoad = 0;
                            }
                        }
                    }
                    // SEM is taken only when run flagged a load and TiledMap confirms it; dropping
                    // the views makes hasMapView report false and getViews start without the old
                    // array.
                    if (mToLoad && mTiledMap.hasToLoad(xLoad + mXOffset, yLoad + mYOffset, true)) {
                        SEM.waitForLoadingLock(this);
                        mLoading = true;
                        mTiledViews = null;
                    }
                    // getViews runs on every accepted anchor and receives the previous array.
                    mTiledViews = mTiledMap.getViews(xLoad + mXOffset, yLoad + mYOffset,
                            mTiledViews);
                    mLoading = false;
                    // The superclass gets the anchor after any per-axis clipping above.
                    super.setAnchor(mIntXAnchor, mIntYAnchor);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on every path, including exceptions, so the lock flags and SEM are reset and
            // the next setAnchor is accepted.
            SEM.relaseLoadingLock(this);
            mLoading = false;
            mSetAnchorLock = false;
        }
    }

    /**
     * clear current map.
     */
    public synchronized void clear() {
        // After this, hasMapView is false, getLocation returns null, initSize does nothing and
        // draw shows the default screen.
        mXOffset = mYOffset = 0;
        mTiledViews = null;
        mDescDetails = null;
        mDesc = null;
        if (mTiledMap != null) {
            mTiledMap.finalizes();
        }
        Application.gc();
        setScale(1);
    }

    public synchronized boolean hasMapView() {
        return mTiledViews != null;
    }

    /**
     * hook for subclasses; called with DRAW, DRAW_LOADING_INFO,
     * DRAW_NO_LOADING_INFO or NEXT_MAP.
     */
    public void notify(int what) {
    }

    public boolean isMapLoading() {
        return mTiledMap.isLoading();
    }

    public boolean isBlockingMode() {
        return !mTiledMap.mNonBlocking;
    }

    public boolean isLoading() {
        return mLoading;
    }

    public boolean isSingle() {
        return mTiledMap.isSingle();
    }

    public int keyAction(int keyCode, int gameAction) {
        // Uses the accelerating step from getSkip, so held or repeated keys scroll faster.
        return keyAction(keyCode, gameAction, getSkip());
    }

    /**
     * map panning using pen
     *
     * @param x
     * @param y
     * @param checkDistance
     * @return
     */
    private boolean pointerDragged(int x, int y, boolean checkDistance) {
        // The first drag after a press records the start point, so that event moves the map by
        // zero.
        if (mLastDragStartX < 0) {
            mLastDragStartX = x;
        }
        if (mLastDragStartY < 0) {
            mLastDragStartY = y;
        }
        // With checkDistance, drags are ignored while an anchor is pending, while loading, or
        // while calcDis from the start point is at most 6 * 6 = 36.
        if ((checkDistance && (mSetAnchorLock
                || mLoading || (6 * 6) >= MathUtil.calcDis(mLastDragStartX, mLastDragStartY, x, y)))) {
            return false;
        }
        int xl = getXLocation();
        int yl = getYLocation();
        int xInc = 0, yInc = 0;
        // The finger movement becomes a map movement depending on orientation: 0 moves against the
        // finger, 3 with it, 5 and 6 swap the axes; e.g. orientation 0 and a drag from (100,100)
        // to (130,90) give xInc -30 and yInc 10.
        switch (Compass.getOrientation()) {
            case 0:
                xInc = -1 * (x - mLastDragStartX);
                yInc = -1 * (y - mLastDragStartY);
                break;
            case 3:
                xInc = 1 * (x - mLastDragStartX);
                yInc = 1 * (y - mLastDragStartY);
                break;
            case 5:
                yInc = 1 * (x - mLastDragStartX);
                xInc = -1 * (y - mLastDragStartY);
                break;
            case 6:
                yInc = -1 * (x - mLastDragStartX);
                xInc = 1 * (y - mLastDragStartY);
                break;
            default:
                break;
        }
        // Divided by the zoom factor so the map follows the finger, e.g. a 40 pixel drag at scale
        // 2 moves 20 map pixels, then clamped to 50 per event.
        int b = getScale();
        xInc = xInc / b;
        yInc = yInc / b;
        if (xInc > 50) {
            xInc = 50;
        } else if (xInc < -50) {
            xInc = -50;
        }
        if (yInc > 50) {
            yInc = 50;
        } else if (yInc < -50) {
            yInc = -50;
        }
        xl += xInc;
        yl += yInc;
        try {
            setLocation(xl, yl);
            // The start point advances only after a successful move, so the next event is measured
            // from here.
            mLastDragStartX = x;
            mLastDragStartY = y;
        } catch (Exception e) {
            Log.logError("0057 set map Anchor failed!", e);
            return false;
        }
        return true;
    }

    public boolean pointerDragged(int x, int y) {
        return pointerDragged(x, y, true);
    }

    public boolean pointerReleased(int x, int y) {
        // The lock is cleared and the distance check skipped, so the release position is always
        // applied.
        mSetAnchorLock = false;
        return pointerDragged(x, y, false);
    }

    public boolean pointerPressed(int x, int y) {
        // Starts a new drag; returns false so the press is not treated as consumed.
        mLastDragStartX = mLastDragStartY = -1;
        return false;
    }

    public void requestRotation() {
        if (mSetAnchorLock) {
            return;
        }
        int dir = Compass.getOrientation();
        // getSkip also advances the step, so this only acts when the key before came less than a
        // second earlier and the step has grown past SKIP.
        if (getSkip() > SKIP) {
            // The last key picks a target orientation, 1 gives 0, 2 gives 6, 5 gives 5, 6 gives 3,
            // and the ROT_CROSS animation is started unless that orientation is already set.
            switch (mLastKey) {
                case 1:
                    if (dir == 0) {
                        break;
                    }
                    MapSymbols.ROT_CROSS.init(dir, 0, this);
                    setAnimation(MapSymbols.ROT_CROSS);
                    break;
                case 2:
                    if (dir == 6) {
                        break;
                    }
                    MapSymbols.ROT_CROSS.init(dir, 6, this);
                    setAnimation(MapSymbols.ROT_CROSS);
                    break;
                case 5:
                    if (dir == 5) {
                        break;
                    }
                    MapSymbols.ROT_CROSS.init(dir, 5, this);
                    setAnimation(MapSymbols.ROT_CROSS);
                    break;
                case 6:
                    if (dir == 3) {
                        break;
                    }
                    MapSymbols.ROT_CROSS.init(dir, 3, this);
                    setAnimation(MapSymbols.ROT_CROSS);
                    break;
            }
        }
    }

    public int keyAction(int keyCode, int gameAction, int skip) {
        // Returns -1 without moving while an anchor change is pending; -1 also means a handled
        // key, 0 a key this method does not handle.
        if (mSetAnchorLock) {
            return -1;
        }
        int key = keyCode;
        mLastKey = keyCode;
        // A skip of -1 only records the key without moving.
        if (skip != -1) {
            int orientation = Compass.getOrientation();
            int xl = getXLocation();
            int yl = getYLocation();
            mLastKey = key;
            // map the pressed direction onto the rotated map
            switch (keyCode) {
                case 1:
                    switch (orientation) {
                        case 3:
                            key = 6;
                            break;
                        case 5:
                            key = 2;
                            break;
                        case 6:
                            key = 5;
                            break;
                        default:
                            break;
                    }
                    mScrollDirection = true;
                    break;
                case 2:
                    switch (orientation) {
                        case 3:
                            key = 5;
                            break;
                        case 5:
                            key = 6;
                            break;
                        case 6:
                            key = 1;
                            break;
                        default:
                            break;
                    }
                    mScrollDirection = true;
                    break;
                case 5:
                    switch (orientation) {
                        case 3:
                            key = 2;
                            break;
                        case 5:
                            key = 1;
                            break;
                        case 6:
                            key = 6;
                            break;
                        default:
                            break;
                    }
                    mScrollDirection = true;
                    break;
                case 6:
                    switch (orientation) {
                        case 3:
                            key = 1;
                            break;
                        case 5:
                            key = 5;
                            break;
                        case 6:
                            key = 2;
                            break;
                        default:
                            break;
                    }
                    mScrollDirection = true;
                    break;
                default:
                    mLastKey = -1;
                    return 0;
            }
            // After remapping, key 1 lowers y, 6 raises y, 2 lowers x and 5 raises x by the step.
            switch (key) {
                case 1:
                    yl -= skip;
                    break;
                case 6:
                    yl += skip;
                    break;
                case 2:
                    xl -= skip;
                    break;
                case 5:
                    xl += skip;
                    break;
                default:
                    break;
            }
            // Errors from setLocation are swallowed here, so a failed move leaves the map where it
            // was.
            try {
                setLocation(xl, yl);
            } catch (Exception e) {
            }
        }
        return -1;
    }

    public void update() {
        run();
    }

    public void run() {
        try {
            // First pass: when a blocking load is needed, it only reports DRAW_LOADING_INFO and
            // queues itself again, so loading info can be painted before the load; mSetAnchorLock
            // stays set between the passes.
            if (mNotifyDraw && !mToLoad && hasToLoad(mIntXAnchor, mIntYAnchor)) {
                mToLoad = true;
                notify(DRAW_LOADING_INFO);
                GuiMaster.callSerially(this);
            } else {
                // Second pass, or no load needed: applies the anchor, then reports DRAW or, after
                // a load, DRAW_NO_LOADING_INFO.
                setAnchorInt(mIntXAnchor, mIntYAnchor);
                mSetAnchorLock = false;
                if (mNotifyDraw) {
                    if (mToLoad) {
                        notify(DRAW_NO_LOADING_INFO);
                    } else {
                        notify(DRAW);
                    }
                }
                mToLoad = false;
            }
            // The view counts as at an edge when the superclass end flags are set or the anchor is
            // at or below 0 on either axis.
            if (mNotifyDraw && mMapNext
                    && (mXEnd || mYEnd || mIntXAnchor <= 0 || mIntYAnchor <= 0)) {
                tryOpenNextMap();
            } else {
                mFirstNextMap = true;
            }
        } catch (Exception e) {
            // Any failure is logged and the lock released so scrolling keeps working.
            mSetAnchorLock = false;
            Log.logError("0057 set map Anchor failed!", e);
        }
    }

    public void tryOpenNextMap() {
        // NEXT_MAP fires once; run makes it possible again only after the view leaves all edges.
        if (mFirstNextMap && mMapNext) {
            notify(NEXT_MAP);
            mFirstNextMap = false;
        }
    }

    public Coordinate getLocation() {
        return mDesc == null ? null : mDesc.toCoordinate(getXLocation(), getYLocation());
    }

    public String getTxt() {
        Coordinate coordinate = getLocation();
        // Without a loaded map a fixed text is returned instead of a coordinate.
        return coordinate == null ? "ape@map 1.1.5" : coordinate.toString();
    }

    public synchronized Image getTmpImage(int scale, boolean abort, Image image) {
        // Renders the visible views into an offscreen image of the display size divided by scale,
        // centred, e.g. 240x320 at scale 2 gives 120x160 with offsets 60 and 80.
        int orientation = Compass.getOrientation();
        int width = mWidth / scale;
        int height = mHeight / scale;
        int xOffs = (mWidth - width) / 2;
        int yOffs = (mHeight - height) / 2;
        TiledView[] views = mTiledViews;
        // With abort set, returns null while views exist and TiledMap still has tiles to load.
        if (abort && views != null && mTiledMap.hasToLoad()) {
            return null;
        }
        // draw to buffer
        if (image == null) {
            // The cached image is reused as long as its size matches; a caller-supplied image is
            // used as given.
            if (mTmpImage == null || mTmpImage.getWidth() != width
                    || mTmpImage.getHeight() != height) {
                mTmpImage = GraphicsImage.createImage(width, height, false);
            }
            image = mTmpImage;
        }
        Graphics buffer = image.getGraphics();
        int oldColor = buffer.getColor();
        // The perspective view is only used at scale 1.
        boolean drawPerspective = (GuiMaster.PERSPECTIVE_VIEW && getScale() == 1);
        if (drawPerspective) {
            GraphicsEx.drawPerspectiveOn(buffer);
        }
        if (views != null) {
            // Views are transformed only when they are regions of one image (mSize 0) and the map
            // is rotated or square.
            if (mTiledMap.mSize == 0 && (orientation != 0 || mQuatTiled)) {
                TiledView.transform(views, mWidth, mHeight, mOffset, orientation, mQuatTiled);
            }
            for (int x = 0; x < views.length; x++) {
                TiledView view = views[x];
                if (view == null) {
                    continue;
                }
                if (scale != 1) {
                    // Sets the translation to exactly (-xOffs, -yOffs) by cancelling the current
                    // one, so views placed for the full display land in the smaller centred image.
                    buffer.translate(0 - xOffs - buffer.getTranslateX(), 0 - yOffs
                            - buffer.getTranslateY());
                }
                // Views without an image get the placeholder grid; the colour is restored
                // afterwards.
                if (view.mImage == null) {
                    drawCleanArea(buffer, view, orientation);
                    buffer.setColor(oldColor);
                } else if (mTiledMap.mSize != 0) {
                    buffer.drawImage(view.mImage, view.mXPosition, view.mYPosition, 0);
                } else {
                    // Regions are drawn with the orientation as the drawRegion transform.
                    buffer.drawRegion(view.mImage, view.mX, view.mY, view.mWidth, view.mHeight,
                            orientation, view.mXPosition, view.mYPosition, 0);
                }
            }
        }
        if (drawPerspective) {
            GraphicsEx.drawPerspectiveOff(buffer);
        }
        return image;
    }

    private int getSkip() {
        long now = System.currentTimeMillis();
        // A pause over one second resets the step to SKIP; otherwise each call adds SKIP up to 32,
        // giving steps 2, 4, 6 and so on.
        if (now - mLastUpdateTime > 1000) {
            mSkip = SKIP;
        } else if (mSkip < (SKIP * 16)) {
            mSkip += SKIP;
        }
        // The time is not refreshed during a load, so a long load can reset the step on the next
        // key.
        if (!isLoading()) {
            mLastUpdateTime = now;
        }
        return mSkip;
    }

    private void clearBuffers() {
        // All three buffers are dropped together, and only when the image exists.
        if (mTmpImage != null) {
            mTmpImage = null;
            mTmpBuffSrc = null;
            mTmpBuffDst = null;
        }
    }

    private void drawScaled(Graphics g, int s) {
        // Gets an unscaled image of the centre region, with no abort.
        Image buffer = getTmpImage(s, false, null);
        if (buffer == null) {
            return;
        }
        Graphics gBuffer = g;
        IGraphicsEx gBufferEx = null;
        if (gBuffer instanceof IGraphicsEx) {
            gBufferEx = (IGraphicsEx) gBuffer;
        }
        // Graphics with scaling support stretch the image to the display in one call.
        if (gBufferEx != null) {
            gBufferEx.drawImageScaled(buffer, 0, 0, mWidth, mHeight);
            return;
        }
        // Otherwise each pixel is repeated s times across and each row s times down; e.g. s 2 and
        // a 120 pixel row give a 240 pixel row drawn twice.
        int tmpWidth = buffer.getWidth();
        int tmpScaledWidth = tmpWidth * s;
        int tmpHeight = buffer.getHeight();
        int length = tmpWidth * s;
        // Buffers are reallocated when the row width changes, e.g. after a resize or another
        // scale.
        if (mTmpBuffDst == null || mTmpBuffDst.length != length
                || mTmpBuffSrc.length != tmpWidth) {
            mTmpBuffSrc = new int[tmpWidth];
            mTmpBuffDst = new int[length];
        }
        int y = 0;
        for (int y2src = 0; y2src < tmpHeight; y2src++) {
            buffer.getRGB(mTmpBuffSrc, 0, tmpWidth, 0, y2src, tmpWidth, 1);
            int x = 0;
            for (int x2src = 0; x2src < tmpWidth; x2src++) {
                int dst = mTmpBuffSrc[x2src];
                for (int i = 0; i < s; i++) {
                    mTmpBuffDst[x + i] = dst;
                }
                x += s;
            }
            for (int i = 0; i < s; i++) {
                g.drawRGB(mTmpBuffDst, 0, tmpScaledWidth, 0, y + i, tmpScaledWidth, 1, false);
            }
            y += s;
        }
    }

    /**
     * draws the white border for a non-square tiled map,
     * when it is turned sideways.
     */
    public void drawBorder(Graphics g) throws Exception {
        int dir = Compass.getOrientation();
        // Only for non-square maps under orientation 5 or 6; white strips of mOffset are filled
        // along both ends of the longer display side.
        if (!mQuatTiled && (dir == 6 || dir == 5)) {
            g.setColor(0xffffff);
            if (mWidth < mHeight) {
                g.fillRect(0, 0, mWidth, mOffset);
                g.fillRect(0, mHeight - mOffset - 1, mWidth, mHeight);
            } else {
                g.fillRect(0, 0, mOffset, mHeight);
                g.fillRect(mWidth - mOffset, 0, mWidth, mHeight);
            }
        }
    }

    private void drawCleanArea(Graphics g, TiledView view, int orientation) {
        int height = view.mHeight;
        int width = view.mWidth;
        // For orientation 5 or 6 the view is rotated, so its width and height swap on screen.
        if (orientation == 5 || orientation == 6) {
            height = view.mWidth;
            width = view.mHeight;
        }
        g.setColor(0xdddddd);
        g.fillRect(view.mXPosition, view.mYPosition, width, height);
        g.setColor(0xb0b0b0);
        // Grid spacing is 1/25 of the longer display side, e.g. 12 pixels for 320; lines stop once
        // less than half a cell remains.
        int size = mHeight > mWidth ? (mHeight / 25) : (mWidth / 25);
        int ye = view.mYPosition + height;
        int xe = view.mXPosition + width;
        for (int y = view.mYPosition, ye1 = ye - size / 2; y < ye1; y += size) {
            g.drawLine(view.mXPosition, y, xe, y);
        }
        for (int x = view.mXPosition, xe1 = xe - size / 2; x < xe1; x += size) {
            g.drawLine(x, view.mYPosition, x, ye);
        }
    }

    public Object getSEM() {
        // Current owner of SEM: a Map during a load or a Graphics during draw.
        return SEM.lockOwner;
    }

    public boolean draw(Graphics g) throws Exception {
        // Returns false without drawing when SEM cannot be taken, e.g. during a tile load.
        if (!SEM.getLoadingLock(g)) {
            return false;
        }
        Graphics gMain = g;
        IGraphicsEx gMainEx = null;
        if (gMain instanceof IGraphicsEx) {
            gMainEx = (IGraphicsEx) gMain;
        }
        int orientation = Compass.getOrientation();
        int oldColor = 0;
        boolean recover = false;
        TiledView[] views = null;
        oldColor = g.getColor();
        boolean hasMapView;
        try {
            synchronized (this) {
                views = mTiledViews;
                hasMapView = views != null;
                boolean drawMaps = true;
                int scale = getScale();
                if (hasMapView) {
                    // In open-map mode nothing is drawn until every view has its image; the mode
                    // then ends, and the return inside the try still releases SEM through the
                    // finally.
                    if (mOpenMapMode) {
                        for (int x = 0; x < views.length; x++) {
                            TiledView view = views[x];
                            if (view == null || view.mImage == null) {
                                drawMaps = false;
                                break;
                            }
                        }
                        if (drawMaps) {
                            mOpenMapMode = false;
                        } else {
                            return false;
                        }
                    }
                    // When the Graphics can rotate and scale itself, it is set up here and
                    // orientation and scale are reset, so the views below are drawn unrotated and
                    // unscaled.
                    if (gMainEx != null) {
                        if (orientation != 0) {
                            gMainEx.saveState();
                            int offsets = Compass.getOrientationOffset(orientation);
                            gMainEx.setRotationCentered(offsets);
                            recover = true;
                            orientation = 0;
                        }
                        if (scale > 1) {
                            // State is saved only once even when both rotation and scaling are
                            // applied, matching the single restore below.
                            if (!recover) {
                                gMainEx.saveState();
                                recover = true;
                            }
                            gMainEx.setScaleCentered(scale); // do scaling with g
                            gMainEx.setFilterBitmap(true);
                            scale = 1;
                        }
                    }
                    // transform map views
                    if (mTiledMap.mSize == 0 && (orientation != 0 || mQuatTiled)) {
                        TiledView.transform(views, mWidth, mHeight, mOffset, orientation,
                                mQuatTiled);
                    }
                    if (scale == 1) {
                        // Scaled buffers are only needed above scale 1, so they are freed here.
                        clearBuffers();
                        int length = views.length;
                        for (int x = 0; x < length; x++) {
                            TiledView view = views[x];
                            // Empty or missing views are skipped.
                            if (view == null || view.mWidth <= 0 || view.mHeight <= 0) {
                                continue;
                            }
                            if (view.mImage == null) {
                                drawCleanArea(g, view, orientation);
                                g.setColor(oldColor);
                            } else if (mTiledMap.mSize != 0) {
                                g.drawImage(view.mImage, view.mXPosition, view.mYPosition, 0);
                            } else {
                                g.drawRegion(view.mImage, view.mX, view.mY, view.mWidth,
                                        view.mHeight, orientation, view.mXPosition, view.mYPosition,
                                        0);
                            }
                        }
                    } else {
                        drawScaled(g, scale);
                    }
                    // Undoes the rotation and scale set up above before the overlays.
                    if (gMainEx != null && recover) {
                        gMainEx.setFilterBitmap(false);
                        gMainEx.restoreState();
                    }
                }
            }
        } catch (Exception e) {
            // Logs every view's geometry to help diagnose the failure, then rethrows.
            for (int x = 0; x < views.length; x++) {
                if (views[x] == null) {
                    continue;
                }
                Log.println("Err> " + x + " sc " + getScale() + "or " + orientation + "img "
                        + views[x].mImage + " " + views[x].mAnchor + " mX:" + views[x].mX + " mY:"
                        + views[x].mY + " mXa:" + views[x].mXPosition + " mYa:"
                        + views[x].mYPosition + " W:" + views[x].mWidth + " H:"
                        + views[x].mHeight);
            }
            throw e;
        } finally {
            // Colour and SEM are restored on every path, including the early return.
            g.setColor(oldColor);
            SEM.relaseLoadingLock(g);
        }
        // Overlays are drawn after SEM is released.
        if (hasMapView) {
            int clipX = g.getClipX();
            // Overlays are only drawn when the clip starts at x 0.
            if (clipX == 0) {
                // draw center of screen
                int xc = mXCenter;
                int yc = mYCenter;
                // With a navigation offset the cross moves off the display centre along the axis
                // that matches the orientation.
                if (mNavYOffset != 0) {
                    switch (orientation) {
                        case 0:
                            xc = mXCenter;
                            yc = mYCenter - mYOffset;
                            break;
                        case 3:
                            xc = mXCenter;
                            yc = mYCenter + mYOffset;
                            break;
                        case 5:
                            xc = mXCenter;
                            yc = mYCenter - mXOffset;
                            break;
                        case 6:
                            xc = mXCenter;
                            yc = mYCenter + mXOffset;
                            break;
                        default:
                    }
                }
                // Single-image maps get no cross; otherwise the cross shows the last scroll
                // direction once a direction key has been used.
                if (!mTiledMap.isSingle()) {
                    if (mScrollDirection) {
                        MapSymbols.drawCross(g, xc, yc, mLastKey);
                    } else {
                        MapSymbols.drawCross(g, xc, yc, 0);
                    }
                }
                g.setColor(0x0000ff);
                // A blue line and label mark the end: a vertical line for the x end, otherwise a
                // horizontal one.
                if (mXEnd || mYEnd) {
                    if (mXEnd) {
                        g.drawLine(xc, 0, xc, mHeight);
                    } else {
                        g.drawLine(0, yc, mWidth, yc);
                    }
                    g.drawString("Ende", xc + 7, yc + 7, Graphics.TOP | Graphics.LEFT);
                }
                if (mXAirway > 0 && mYAirway > 0) {
                    // Airway position relative to the current anchor; drawn only when it lies
                    // outside the display or mAlways is set.
                    int xDraw = mXAirway - getXAnchor();
                    int yDraw = mYAirway - getYAnchor();
                    if (xDraw < 0 || xDraw > mWidth || yDraw < 0 || yDraw > mHeight || mAlways) {
                        g.setColor(0xff0000);
                        int xA = xc - xDraw;
                        int yA = yc - yDraw;
                        // The vector from the centre is rotated to match the orientation before
                        // scaleX and scaleY convert the end point, and a line is drawn from the
                        // centre.
                        switch (orientation) {
                            case 6:
                                xDraw = xc - yA;
                                yDraw = yc + xA;
                                break;
                            case 5:
                                xDraw = xc + yA;
                                yDraw = yc - xA;
                                break;
                            case 3:
                                xDraw = xc + xA;
                                yDraw = yc + yA;
                                break;
                            default:
                        }
                        MapSymbols.drawLine(g, xc, yc, scaleX(xDraw), scaleY(yDraw), 2);
                    }
                }
            }
        } else {
            if (mDefaultScreen != null) {
                // The default screen is drawn enabled even if it is disabled, and its enabled
                // state is restored afterwards.
                boolean enabled = mDefaultScreen.isEnabled();
                mDefaultScreen.setEnabled(true);
                mDefaultScreen.draw(g);
                mDefaultScreen.setEnabled(enabled);
            } else {
                g.setColor(0x000000);
                // Without a default screen, the whole view area is filled black.
                g.fillRect(0, 0, mTiledMap.mViewWidth, mTiledMap.mViewHeight);
            }
        }
        g.setColor(oldColor);
        return true;
    }

    public String toString() {
        return "Map";
    }

    public boolean useMapAnchor() {
        return true;
    }
}
