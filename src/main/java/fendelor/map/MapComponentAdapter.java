package fendelor.map;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import fendelor.gui.Animation;
import fendelor.gui.GuiMaster;
import fendelor.location.Compass;
import fendelor.location.Coordinate;
import fendelor.util.Log;

/** handles all MapComponent subclasses, each instance registers itself on construction */
public abstract class MapComponentAdapter implements MapComponent {
    /** display dimensions */
    public static int mHeight, mWidth;
    /** offset between display HEIGHT and WIDTH if orientation changed */
    protected static int mOffset;
    /** display center */
    public static int mXCenter, mYCenter;
    /** map anchor defines current position in map */
    protected static int mXAnchor, mYAnchor;
    /** map anchor offset if nav active */
    protected static int mXOffset, mYOffset;
    /** current map size, at least the display size */
    protected static int mMapHeight, mMapWidth;
    /** distance represented by one pixel in the map (km / x pixel) */
    protected static float mDistProPx;
    /** MapComponentAdapters off all mapComponentSubImpl, registered automatically */
    protected static Vector mMapComponentAdapters;
    /** offset for nav mode */
    public static int mNavYOffset = 0;
    public static boolean mColorSwitch = true;
    /** currently in shown in this component */
    public static boolean mIsShown = false;

    public static boolean mHasValidAnchor = true;
    public static MapDescriptor mDesc;
    public static boolean mXEnd, mYEnd;
    public static int mScale = 1;
    public static int mCurLocId;
    protected boolean mEnabled;
    private int mLastOrientation;
    protected int mX;
    protected int mY;
    protected static boolean mQuatTiled = false;
    protected int mXOff;
    protected int mYOff;

    /**
     * called on each registered @ref MapComponentAdapter when the dimensions change
     */
    public void initSize() {
	return;
    }

    public static void init(int pWidth, int pHeight) {
	mHeight = pHeight;
	mWidth = pWidth;
	return;
    }

    /** setting display dimensions */
    public void initSize(int pWidth, int pHeight) {
	init(pWidth, pHeight);
    }

    protected MapComponentAdapter() {
	if (mMapComponentAdapters == null) {
	    mMapComponentAdapters = new Vector();
	}
	// Each instance is registered at most once.
	if (!mMapComponentAdapters.contains(this)) {
	    mMapComponentAdapters.addElement(this);
	}
    }

    /**
     * Uses init(0, 0, pDesc) so the display dimensions are kept and the registry exists.
     * Components already registered are notified before this one is added.
     */
    protected MapComponentAdapter(MapDescriptor pDesc) {
	init(0, 0, pDesc);
	if (!mMapComponentAdapters.contains(this)) {
	    mMapComponentAdapters.addElement(this);
	}
    }

    /**
     * sets the current map
     * 
     * @param pDesc
     * @throws Exception
     */
    public void setMap(MapDescriptor pDesc) throws Exception {
	mDesc = pDesc;
    }

    /**
     * @param pWidth
     *            new WIDHT
     * @param pHeight
     *            new HEIGTH
     */
    public static void init(int pWidth, int pHeight, MapDescriptor pDesc) {
	if (mMapComponentAdapters == null) {
	    mMapComponentAdapters = new Vector();
	}

	// A zero width or height keeps the previous display dimensions and centre. Only the map size
	// is updated and the components are notified.
	if ((pWidth != 0) && (pHeight != 0)) {
	    mWidth = pWidth;
	    mHeight = pHeight;

	    mXCenter = mWidth / 2;
	    mYCenter = mHeight / 2;
	    // Half the difference between the display sides. For 240x320 this is (320 - 240) / 2 = 40,
	    // the same in either orientation.
	    mOffset = mHeight > mWidth ? (mHeight - mWidth) / 2 : (mWidth - mHeight) / 2;
	}

	// new MapDescriptor -> map size is at least the display size
	if (pDesc != null) {
	    // The map is never smaller than the display. A 100 px high map on a 320 px display is
	    // treated as 320 px high.
	    mMapHeight = pDesc.mMapHeight < mHeight ? mHeight : pDesc.mMapHeight;
	    mMapWidth = pDesc.mMapWidth < mWidth ? mWidth : pDesc.mMapWidth;
	}

	// setting new dimensions
	for (int i = 0, size = mMapComponentAdapters.size(); i < size; ++i) {
	    MapComponentAdapter mc = (MapComponentAdapter) mMapComponentAdapters.elementAt(i);
	    if (mc != null) {
		mc.initSize();
	    }
	}
    }

    /**
     * Drops the registry. initScale and anchorChanged need it again, so a component has to be
     * constructed before they are called.
     */
    public static void initStatic() {
	if (mMapComponentAdapters != null) {
	    mMapComponentAdapters.removeAllElements();
	    mMapComponentAdapters = null;
	    mDesc = null;
	}
    }

    public static void initScale() {
	for (int i = 0, size = mMapComponentAdapters.size(); i < size; ++i) {
	    MapComponentAdapter mc = (MapComponentAdapter) mMapComponentAdapters.elementAt(i);
	    mc.setScale(1);
	}
    }

    /** search for new map anchor position, notify and finish */
    protected synchronized void anchorChanged() {
	int size = mMapComponentAdapters.size();

	if (size == 0) {
	    return;
	}
	// While an exclusive animation is running, nothing is propagated. Components keep their old
	// mX/mY until the next anchor change.
	if (GuiMaster.This.mLayerCanvas.isAnimationExclusive() && GuiMaster.This.mLayerCanvas.isAnimationRunning()) {
	    return;
	}
	for (int i = 0; i < size; ++i) {
	    MapComponentAdapter mc = (MapComponentAdapter) mMapComponentAdapters.elementAt(i);

	    // Only other enabled components that follow the shared anchor are updated. Copying only on
	    // a difference ends the chain: initAnchor calls setAnchor with the same anchor, which
	    // calls anchorChanged again, and components already updated are then skipped.
	    if (mc != this && mc.isEnabled() && mc.useMapAnchor()) {
		if (mXAnchor != mc.mX || mYAnchor != mc.mY || mXOffset != mc.mXOff || mYOffset != mc.mYOff) {
		    mc.mX = mXAnchor;
		    mc.mY = mYAnchor;
		    mc.mXOff = mXOffset;
		    mc.mYOff = mYOffset;
		    mc.initAnchor();
		}
	    }
	}
    }

    /** @return true if this component follows the shared map anchor */
    public boolean useMapAnchor() {
	return false;
    }

    /** has map anchor an offset */
    public boolean hasOffset() {
	return mYOffset != 0 || mXOffset != 0;
    }

    /**
     * if true -> ignore pending inputs (like overwrite anchor or location)
     * */
    public boolean isLoading() {
	return false;
    }

    /** @return mouse location or null */
    public Coordinate getLocation() {
	return null;
    }

    /**
     * @return mouse location in pixel or null
     */
    public int[] getLocationPixel() {
	return null;
    }

    /** set (mouse) location to navaid (e.g. Gps navaids) */
    public int[] setLocation(Coordinate pCo) throws Exception {
	return null;
    }

    /**
     * registers an new location. A new location id is generated and the anchor is set.
     * 
     * @param pX
     *            new X location in pixel
     * @param pY
     *            new Y location in pixel
     * @param pIsPanel
     *            only true with Panels
     * @return true if the anchor was set, else false
     */
    public boolean setLocation(int pX, int pY, boolean pIsPanel) throws Exception {
	// always on top/left if negative
	if (pX < 0) {
	    pX = 0;
	}
	if (pY < 0) {
	    pY = 0;
	}

	// is end of map in X
	if (mXEnd = (pX > mMapWidth)) {
	    pX = mMapWidth;
	}
	// is end of map in Y
	if (mYEnd = (pY > mMapHeight)) {
	    pY = mMapHeight;
	}

	// screen anchor position starts top left
	int anchorX = pX - mXCenter;
	int anchorY = pY - mYCenter;

	// screen anchor position END of screen
	int maxXBorder = pX + mXCenter;
	int maxYBorder = pY + mYCenter;

	int newX = -1;
	int newY = 0;

	// map borders
	int mtmpw = mMapWidth;
	int mtmph = mMapHeight;

	// if miniquaded we have to substract one quaterpart of the screen
	int mOffXMQ = 0;
	int mOffYMQ = 0;
	int wtmp = mWidth;
	int htmp = mHeight;

	if (mQuatTiled) {
	    if (mHeight > mWidth) {
		mtmpw -= mOffset;
		htmp = mHeight;
		mOffXMQ = mOffset;
	    } else {
		mtmph -= mOffset;
		wtmp = mWidth;
		mOffYMQ = mOffset;
	    }
	}

	// The anchor is taken as is only if the whole screen window around the point lies inside the
	// map. In quat tiled mode the longer axis border is reduced by mOffset.
	if ((anchorX >= 0)        // left
		  && (anchorY >= 0)    // top
		  && (maxXBorder <= (mtmpw)) // right
		  && (maxYBorder <= (mtmph))) // bottom
	{
	    newX = anchorX;
	    newY = anchorY;
	    // The nav offset is applied on the axis and with the sign chosen by the current
	    // orientation. Any other orientation value gives no offset.
	    if (mNavYOffset != 0) {
		// get uptodate orientation
		switch (Compass.getOrientation()) {
		    // default orientation -> Y off, X on center
		case 0:
		    mYOffset = -mNavYOffset;
		    mXOffset = 0;
		    break;
		    // Y off, X on center
		case 3:
		    mYOffset = mNavYOffset;
		    mXOffset = 0;
		    break;
		    // Y on center, X off
		case 5:
		    mXOffset = -mNavYOffset;
		    mYOffset = 0;
		    break;
		    // Y on center, X off
		case 6:
		    mXOffset = mNavYOffset;
		    mYOffset = 0;
		    break;
		// in doubt no offset
		default:
		    mXOffset = mYOffset = 0;
		    break;
		}
	    } else {
		// no offset
		mXOffset = mYOffset = 0;
	    }
	} else if (anchorX < 0 && anchorY < 0) {
	    // X and Y is negativ -> left above
	    newX = newY = 0;
	    // Near the top left the anchor is held at 0 and the remainder is kept as a negative
	    // offset, so the location is drawn off centre. With mXCenter 120 and pX 50, anchorX is
	    // -70, giving newX 0 and mXOffset -70. In quat tiled portrait mode with mOffset 40 it
	    // becomes -110.
	    mXOffset = anchorX - mOffXMQ;
	    mYOffset = anchorY - mOffYMQ;
	} else if (anchorX < 0) {
	    // only X is negariv -> left
	    newX = 0;
	    newY = anchorY;
	    mXOffset = anchorX - mOffXMQ;
	    mYOffset = 0;
	} else if (anchorY < 0) {
	    // only Y is negativ -> above
	    newX = anchorX;
	    newY = 0;
	    mXOffset = 0;
	    mYOffset = anchorY - mOffYMQ;
	} else {
	    // all other cases (e.g. right or below)
	    newX = anchorX;
	    newY = anchorY;
	    mXOffset = mYOffset = 0;
	}

	// set current pos in mc/navaid
	if (pIsPanel) {
	    // Only panels update the current location id. It is set even when no anchor is applied.
	    mCurLocId = newX ^ newY;
	}
	if (newX == -1) {
	    return false;
	}
	return setAnchor(newX, newY);
    }

    /**
     * getXLocation, yLocation not in the World/ from the Panels. Returns only the current ScreenPosition
     * 
     * @return current ScreenPosition
     */
    public int getXLocation() {
	if (mXOffset == 0) {
	    return mXAnchor + mXCenter;
	} else if (mXOffset < 0) {
	    if (mHeight > mWidth && mQuatTiled) {
		// Adds back the mOffset that setLocation subtracted in quat tiled portrait mode. With
		// anchor 0, centre 120, offset -110 and mOffset 40, this returns 50, the original pX.
		return mXAnchor + mXCenter + mXOffset + mOffset;
	    }

	    return mXAnchor + mXCenter + mXOffset;
	} else {
	    return mXAnchor + mXCenter + mXOffset;
	}
    }

    public int getYLocation() {
	if (mYOffset == 0) {
	    return mYAnchor + mYCenter;
	} else if (mYOffset < 0) {
	    if (mHeight < mWidth && mQuatTiled) {
		return mYAnchor + mYCenter + mYOffset + mOffset;
	    }

	    return mYAnchor + mYCenter + mYOffset;
	} else {
	    return mYAnchor + mYCenter + mYOffset;
	}
    }

    /**
     * Errors are logged, not thrown, so one failing component does not stop the anchorChanged
     * loop.
     */
    public synchronized void initAnchor() {
	try {
	    setAnchor(mXAnchor, mYAnchor);
	} catch (Exception e) {
	    Log.logErrorNoUi("setAnchor faild X:" + mXAnchor + ", Y:" + mYAnchor, e);
	}
    }

    /**
     * @param pXAnchor
     * @param pYAnchor
     * @return true if new navaid is in range (screen), else false
     * @throws @ref
     *             Exception if navaid is out of range of used map implementation
     */
    public synchronized boolean setAnchor(int pXAnchor, int pYAnchor) throws Exception {
	// The base implementation accepts every anchor and always returns true after propagating it.
	mXAnchor = pXAnchor;
	mYAnchor = pYAnchor;

	anchorChanged();
	return true;
    }

    public static void setAnimation(Animation pAnimation) {
	GuiMaster.getInstance().mLayerCanvas.setAnimation(pAnimation);
    }

    public static void setAnimationEx(Animation pAnimation) {
	GuiMaster.getInstance().mLayerCanvas.setAnimation(pAnimation, true);
    }

    /**
     * 
     * @return current map anchor, if used
     */
    public static int getXAnchor() {
	if (mXOffset == 0) {
	    return mXAnchor;
	} else if (mXOffset < 0) {
	    if (mHeight < mWidth) {
		return mXAnchor + mXOffset;
	    }
	    return mXAnchor + mXOffset + mOffset;
	} else {
	    return mXAnchor + mXOffset;
	}
    }

    public static int getYAnchor() {
	if (mYOffset == 0) {
	    return mYAnchor;
	} else if (mYOffset < 0) {
	    if (mHeight > mWidth) {
		return mYAnchor + mYOffset;
	    }
	    return mYAnchor + mYOffset + mOffset;

	} else {
	    return mYAnchor + mYOffset;
	}
    }

    /** @return width of the active map */
    public final int getWidth() {
	return mMapWidth;
    }

    /** @return height of the active map */
    public final int getHeight() {
	return mMapHeight;
    }

    /** @return display width */
    public int getScreenWidth() {
	return mWidth;
    }

    /** @return display height */
    public int getScreenHeight() {
	return mHeight;
    }

    /** @return weather mouse input is handled by this */
    public boolean pointerPressed(int x, int y) {
	return false;
    }

    public boolean pointerReleased(int x, int y) {
	return false;
    }

    public boolean pointerDragged(int x, int y) {
	return false;
    }

    public void pointerPressed(int start_x, int start_y, int touchArea, int fingers) {
    }

    public void pointerReleased(int start_x, int start_y, int touchArea, int fingers) {
    }

    public void pointerDragged(int start_x, int start_y, int touchArea, int fingers) {
    }

    public void setEnabled(boolean mNavActive) {
	mEnabled = mNavActive;
    }

    public boolean isEnabled() {
	return mEnabled;
    }

    /** @return -slot for stacked text output */
    public int getTxtSlotNr() {
	return 0;
    }

    public abstract boolean draw(Graphics g) throws Exception;

    /** dynamic text content of this component */
    public abstract String getTxt();

    public void setScale(int pScale) {
	// Scales of 16 or more are ignored. A scale of 1 or less leaves coordinates unscaled.
	if (pScale < 16) {
	    mScale = pScale;
	}
    }

    public int getScale() {
	return mScale;
    }

    /**
     * transforms given orientation to the current display orientation
     * 
     * @param pCoords
     *            x, y
     * @return true if new transformation active
     */
    public boolean transform(final int[] pCoords) {
	final int x = pCoords[0];
	final int y = pCoords[1];

	// Orientation is read once, so rotation and change detection use the same value. True is
	// returned only on the first call after the orientation changes, tracked per instance.
	final int orientation = Compass.getOrientation();

	switch (orientation) {
	case 3: {
	    // Orien 270
	    pCoords[0] = mWidth - x;
	    pCoords[1] = mHeight - y;
	    break;
	}
	case 5: {
	    if (mHeight > mWidth) {
		// Orien 90 x = y und y = width - x
		pCoords[0] = mHeight - y - mOffset;
		pCoords[1] = x + mOffset;
	    } else {
		// Orien 90 x = y und y = width - x
		pCoords[0] = mHeight - y + mOffset;
		pCoords[1] = x - mOffset;
	    }
	    break;
	}
	case 6: {
	    if (mHeight > mWidth) {
		// Orien 180 x = height - y und y = x
		pCoords[0] = y - mOffset;
		pCoords[1] = mWidth - x + mOffset;
	    } else {
		// Orien 180 x = height - y und y = x
		pCoords[0] = y + mOffset;
		pCoords[1] = mWidth - x - mOffset;
	    }

	    break;
	}
	default:
	    break;
	}

	// Scaling is applied after rotation, in display coordinates.
	if (mScale > 1) {
	    pCoords[0] = transformXY(pCoords[0], mWidth);
	    pCoords[1] = transformXY(pCoords[1], mHeight);
	}

	if (mLastOrientation != orientation) {
	    mLastOrientation = orientation;
	    return true;
	}
	return false;
    }

    public abstract int keyAction(int pBtn, int pLongFlag);

    public void setAirway(int pX, int pY, boolean pTRP) {
    }

    public void update() {
    }

    /**
     * @return weather mouse input is handled by this or pending
     */
    public boolean isBlockingMode() {
	return false;
    }

    public int scaleX(int x) {
	return transformXY(x, mWidth);
    }

    public int scaleY(int y) {
	return transformXY(y, mHeight);
    }

    /** scales a coordinate around the center of the given dimension */
    private int transformXY(final int xy, final int dim) {
	if (mScale <= 1) {
	    return xy;
	}
	final int _x = dim / 2;
	// Scales around the centre of the dimension, so the centre pixel stays fixed. With dim 240 and
	// mScale 2, xy 150 becomes (150 - 120) * 2 + 120 = 180, and xy 120 stays 120.
	return (xy - _x) * mScale + _x;
    }

    /**
     * When the last component unregisters, the shared map descriptor is cleared as well.
     */
    public void finalizes() {
	if (mMapComponentAdapters != null) {
	    mMapComponentAdapters.removeElement(this);
	    if (mMapComponentAdapters.isEmpty()) {
		mDesc = null;
	    }
	}
    }
}
