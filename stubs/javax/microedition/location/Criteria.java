/*
 * Stand-in for JSR-179 javax.microedition.location.Criteria; only the members the program calls.
 * The stand-in provider (LocationProvider) serves every criteria.
 */
package javax.microedition.location;

public class Criteria {
    public static final int POWER_USAGE_HIGH = 3;

    private boolean mCostAllowed = true;
    private boolean mSpeedAndCourseRequired;
    private boolean mAltitudeRequired;
    private int mPowerConsumption;

    public void setCostAllowed(boolean costAllowed) { mCostAllowed = costAllowed; }

    public void setSpeedAndCourseRequired(boolean required) { mSpeedAndCourseRequired = required; }

    public void setAltitudeRequired(boolean required) { mAltitudeRequired = required; }

    public void setPreferredPowerConsumption(int level) { mPowerConsumption = level; }
}
