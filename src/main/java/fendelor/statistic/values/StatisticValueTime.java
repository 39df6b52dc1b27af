package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.StatisticProvider;
import fendelor.util.Log;

/**
 * Statistic value for the time usage for a track.
 */
public class StatisticValueTime extends AStatisticValue {

    /** key to identify this value */
    public static int KEY = -3000000;

    /**
     * Durations in this class are milliseconds, so MINUTE is 60000 and HOUR is 3600000.
     */
    protected static final int SECOND = 1000;

    protected static final int MINUTE = 60 * SECOND;

    protected static final int HOUR = 60 * MINUTE;

    private static final String NAME = "Time";

    private static final String DESCRIPTION = "Total time used for the track!";

    // ===========================================================
    // Fields
    // ===========================================================

    private final static int THRESHOLD_COUNTER = 20;

    /**
     * A standstill must last longer than 5 minutes (300000 ms) before it counts as a break.
     */
    private final static long THRESHOLD_BREAK = 5 * MINUTE;

    /** start time of the track */
    private long mTimeStart = 0;

    /** new time */
    private long mTimeNew = 0;

    /** old time */
    private long mTimeOld = 0;

    /** the time elapsed since the start */
    private long mTimeDifference = 0;

    /** total break time */
    private long mTimeBreak = 0;

    /** time buffer for the standstill counter */
    private long mTimeBreakBuffer = -3000000;

    /** time for the standstill delta calculation */
    private long mTimeBreakDelta = -3000000;

    /** threshold for the standstill */
    private int mThreshold_Standstill = -3000000;

    /** standstill counter */
    private int mCounter = 0;

    /** new delta distance */
    private int mDeltaDistance = -3000000;

    /** reference to the distance */
    private AStatisticValue mDistanceValue;

    // ===========================================================
    // Constructors
    // ===========================================================

    /**
     * Default constructor.
     */
    public StatisticValueTime(int _key) {
        super(_key, NAME, DESCRIPTION);
        // KEY is static, so every construction overwrites it for all instances.
        KEY = _key;
        // This only logs. The object is still built and the distance value may be null.
        if(KEY < StatisticValueDistanceStart.KEY) {
            Log.println("EEROR: StatisticValue has a dependence to another value but has a " +
                    "false position in the vector! : " + NAME);
        }
        
        mDistanceValue = null;

        /* set standstill threshold */
        mThreshold_Standstill = 10;

        /* get distance */
        mDistanceValue = StatisticProvider.getInstance().getStatistcValue(StatisticValueDistanceStart.KEY);

        // The elapsed time is measured from construction, not from the first location update.
        mTimeStart = System.currentTimeMillis();
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    /**
     * Receives a new location to work with.<br>
     * All values are the most important ones of the GPS. 
     */
    public void receiveLocationUpdate(final ILocation _location) {
        // If the constructor got no distance value, the lookup is retried on every update. Until
        // it succeeds, the time is not updated.
        if(null == mDistanceValue) {
            mDistanceValue = StatisticProvider.getInstance().getStatistcValue(StatisticValueDistanceStart.KEY);
            if(null == mDistanceValue) {
                Log.println("ERROR: Couldn't get wanted statistic value instance! " + this.getClass().getName());
                return;
            }
        }

        // mTimeDifference only changes here, so getTimePeriod() returns the value from the last
        // update.
        mTimeNew = System.currentTimeMillis();
        mTimeDifference = mTimeNew - mTimeStart;

        // The value registered under that key must be a StatisticValueDistanceStart, or this cast
        // throws.
        mDeltaDistance = ((StatisticValueDistanceStart) mDistanceValue).getDeltaDistance();

        /* standstill counter */
        /* not correct when someone drives slow!! */
        if ((mDeltaDistance < mThreshold_Standstill) && (mDeltaDistance != -3000000)) {
            // -3000000 means no standstill is in progress. The first slow update only records its
            // time and adds nothing.
            if(mTimeBreakBuffer == -3000000) {
                mTimeBreakBuffer = 0;
                mTimeBreakDelta = mTimeNew;
            } else {
                long delta = mTimeNew - mTimeBreakDelta;
                mTimeBreakBuffer += delta;
                mTimeBreakDelta = mTimeNew;
                if(mTimeBreakBuffer > THRESHOLD_BREAK) {
                    /* add counter */
                    mTimeBreak += (mTimeBreakBuffer - delta > THRESHOLD_BREAK) ? delta : mTimeBreakBuffer;
                }
            }
        }        
        else {
            // reset counter
            mTimeBreakBuffer = -3000000;
        }
    }

    @Override
    public String getFromatedValue()
    {
        // Each field divides the whole total and is not a remainder. For example, 3725000 ms gives
        // h: 1, min: 62, sec: 3725.
        return "h: " + String.valueOf(mTimeDifference/HOUR) + ", min: " + String.valueOf(mTimeDifference/MINUTE)
            + ", sec: " +  String.valueOf(mTimeDifference/SECOND) + ", Break (sec): " + String.valueOf(mTimeBreak/SECOND);
    }

    /**
     * Returns the calculated time period.
     * Time is in [ms].
     *
     * @return time period as long long [ms]
     */
    public long getTimePeriod() {
        return mTimeDifference;
    }

    /**
     * Returns the calculated break time.
     * Time is in [ms].
     *
     * @return break time as long long [ms]
     */
    public long getBreak() {
        return mTimeBreak;
    }

    @Override
    public int getIntValue() {
        // Truncated to int, which holds up to 2^31-1 ms, about 24.8 days.
        return (int)mTimeDifference;
    }

    @Override
    public float getFloatValue() {
        return -3000000.0f;
    }
}
