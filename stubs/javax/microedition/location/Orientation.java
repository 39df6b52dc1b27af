/*
 * Stand-in for JSR-179 javax.microedition.location.Orientation; only the members the program calls.
 */
package javax.microedition.location;

public class Orientation {
    private final float mAzimuth;
    private final boolean mMagnetic;

    public Orientation(float azimuth, boolean isMagnetic, float pitch, float roll) {
        mAzimuth = azimuth;
        mMagnetic = isMagnetic;
    }

    /** The emulated phone has no compass: its orientation can't be determined. */
    public static Orientation getOrientation() { return null; }

    public boolean isOrientationMagnetic() { return mMagnetic; }
}
