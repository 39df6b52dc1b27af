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

    public boolean isOrientationMagnetic() { return mMagnetic; }
}
