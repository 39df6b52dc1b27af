/*
 * Stand-in for JSR-179 javax.microedition.location.QualifiedCoordinates: coordinates with their
 * accuracy in metres (NaN when unknown); only the members the program calls.
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
    private final float mHorizontal;
    private final float mVertical;

    public QualifiedCoordinates(double latitude, double longitude, float altitude,
                                float horizontalAccuracy, float verticalAccuracy) {
        super(latitude, longitude, altitude);
        mHorizontal = horizontalAccuracy;
        mVertical = verticalAccuracy;
    }

    public float getHorizontalAccuracy() { return mHorizontal; }

    public float getVerticalAccuracy() { return mVertical; }
}
