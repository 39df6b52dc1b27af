/*
 * Shows the GPS antenna state as an icon in the lower right corner, with REC or PAU next to it
 * while a track is recorded or paused. stateUpdated turns the provider's state into an icon state
 * and keeps it as mLastState. It passes that state on to mNewState only while the component is
 * enabled, or when the state is 3. draw swaps the cached icon only when mNewState changes, and
 * state 3 hides the icon. setEnabled restores the last state on enabling and otherwise picks the
 * disabled icon or none.
 */
package fendelor.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.gui.GuiMaster;
import fendelor.location.ILocation;
import fendelor.location.LocationProvider;
import fendelor.util.Icons;

/**
 * The {@code Satellite} screen component.
 */
public class Satellite extends MapComponentAdapter {
    /** Cached satellite image. */
    private Image mImage = Icons.getIcon("d_SAT.png");
    /** The height of the image that is cached. */
    private int mImageHeight;
    /** Antenna state currently in use. */
    private int mState;
    /** Antenna state to show on the next draw. */
    private int mNewState;
    /** Last received/generated antenna state. */
    private int mLastState;
    /** On while recording a track. */
    public boolean mRecording;
    /** On while recording is paused. */
    public boolean mPause;
    /** State for a valid location that is not on a valid map. */
    private static final int NO_VALID_MAP = 99;

    /** Creates the satellite component. */
    public Satellite() {
        // Only the first icon's height is kept, and it positions every later icon.
        if (mImage != null) mImageHeight = mImage.getHeight();
        mNewState = 3;
        mLastState = mNewState;
        setEnabled(true);
    }

    public void initAnchor() {}

    public void stateUpdated(int state, ILocation location, boolean valid) {
        // State 1 becomes 2 when there is no usable location, and becomes NO_VALID_MAP when the
        // location is valid but valid is false.
        if (state == 1) {
            if (location == null || !location.getLocation().isValid()) {
                state = 2;
            } else {
                if (!valid) {
                    state = NO_VALID_MAP;
                }
            }
        }
        mLastState = state;
        // While disabled, only state 3 takes effect at once; other states wait in mLastState until
        // setEnabled(true).
        if (mEnabled || (mLastState == 3)) {
            mNewState = mLastState;
        }
    }

    public boolean draw(Graphics g) throws Exception {
        // Icons load only on a state change; a state with no case keeps the previous image.
        if (mState != mNewState) {
            mState = mNewState;
            switch (mState) {
                case 0:
                    mImage = Icons.getIcon("d_SAT.png");
                    break;
                case 1:
                    mImage = Icons.getIcon("ae_SAT.png");
                    break;
                case 2:
                    mImage = Icons.getIcon("e_SAT.png");
                    break;
                case 3:
                    mImage = null;
                    break;
                case NO_VALID_MAP:
                    mImage = Icons.getIcon("ad_SAT.png");
                    break;
            }
        }
        if (mImage != null) {
            // Height is used for both offsets: the icon's left edge sits mImageHeight from the
            // right edge, and its bottom sits 5 pixels above the bottom edge.
            final int x = mWidth - mImageHeight;
            final int y = mHeight - mImageHeight - 5;
            g.drawImage(mImage, x, y, Graphics.LEFT | Graphics.TOP);
            if (mRecording) {
                g.setColor(0xff0000);
                g.setFont(GuiMaster.FONT_SMALL_BOLD);
                g.drawString(mPause ? "PAU" : "REC", mWidth - 2, y, Graphics.BASELINE | Graphics.RIGHT);
            }
        }
        return true;
    }

    public int keyAction(int key, int repeated) {
        return 0;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            LocationProvider.fireLocation();
            mNewState = mLastState;
        } else {
            // When disabled, states 1, 2 and NO_VALID_MAP show the d_SAT icon, and any other state
            // hides it.
            if (mLastState == 1 || mLastState == 2) {
                mNewState = 0;
            } else if (mLastState == NO_VALID_MAP) {
                mNewState = 0;
            } else {
                mNewState = 3;
            }
        }
    }

    public String getTxt() {
        return null;
    }

    public String toString() {
        return "Satellite";
    }

    public boolean useMapAnchor() {
        return false;
    }

}
