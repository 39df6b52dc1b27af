/*
 * Stand-in for JSR-179 javax.microedition.location.Location: one fix of the stand-in provider,
 * built from the NMEA sentences of one fix; only the members the program calls. getExtraInfo gives
 * those sentences for the MIME type "application/X-jsr179-location-nmea".
 */
package javax.microedition.location;

public class Location {
    private final QualifiedCoordinates mCoordinates;
    private final float mSpeed;
    private final float mCourse;
    private final boolean mValid;
    private final String mNmea;

    Location(QualifiedCoordinates coordinates, float speed, float course, boolean valid, String nmea) {
        mCoordinates = coordinates;
        mSpeed = speed;
        mCourse = course;
        mValid = valid;
        mNmea = nmea;
    }

    public QualifiedCoordinates getQualifiedCoordinates() { return mCoordinates; }

    public boolean isValid() { return mValid; }

    /** Speed over ground in m/s, NaN if unknown. */
    public float getSpeed() { return mSpeed; }

    /** Course over ground in degrees from true north, NaN if unknown. */
    public float getCourse() { return mCourse; }

    public String getExtraInfo(String mimetype) {
        return "application/X-jsr179-location-nmea".equals(mimetype) ? mNmea : null;
    }
}
