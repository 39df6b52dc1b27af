/*
 * Flags outlier altitude readings by comparing each int value with the mean of up to 35 earlier
 * accepted readings. The allowed band depends on the movement type reported by the provider's
 * movement-type source, and it widens with the seconds elapsed since the previous call. The first
 * call only seeds the window and returns false. Each accepted value is added to the window and
 * resets a miss counter. After 30 consecutive outliers the window restarts from the current value,
 * so a lasting change in altitude is eventually accepted.
 */
package fendelor.statistic.filter;

import fendelor.statistic.AStatisticFilter;
import fendelor.statistic.IStatisticFilter;
import fendelor.statistic.StatisticProvider;
import fendelor.statistic.helper.IMovementType;
import fendelor.statistic.helper.RingBuffer;
import fendelor.util.Log;

/**
 * Filter for altitude of user
 */
public class StatisticFilterAltitude extends AStatisticFilter implements IStatisticFilter {
    private static final int WINDOWSIZE = 35;
    private static final int THRESHOLD_WALKING = 12;
    private static final int THRESHOLD_BIKING = 14;
    private static final int THRESHOLD_DRIVING = 20;

    private static final int THRESHOLD_FILTERCOUNTER = 30;

    /**
     * -333333333 marks a field as not yet set, and mMean keeps it until the first call.
     */
    private int mMean = -333333333;
    private int mTimeDif = -333333333;
    private int mFilterCounter = 0;

    private int mThreshold = -333333333;
    private int mMovementType = -333333333;

    /**
     * Types of MovementType
     */
    private int mWalking = -333333333;
    private int mBiking = -333333333;
    private int mDriving = -333333333;

    private long mNewTime = -333333333L;
    private long mOldTime = -333333333L;

    private IMovementType mMovementTypeInst = null;
    /**
     * Ring buffer for collecting previous values for the current window.
     */
    private RingBuffer mWindow = null;

    public StatisticFilterAltitude() {
        this.mWindow = new RingBuffer(WINDOWSIZE);

        this.mWalking = 1;
        this.mBiking = 2;
        this.mDriving = 3;
    }

    /* (non-Javadoc)
     * @see fendelor.statistic.IStatisticFilter#checkIntValue(int)
     */
    public boolean checkIntValue(int current) {
        // The time is read before the first-call branch so that mOldTime is seeded from the very
        // first reading.
        mNewTime = System.currentTimeMillis();

        /*
         * Initialize variables.
         */
        if(mMean == -333333333) {
            mMean = current;
            mOldTime = mNewTime;
            mWindow.insertElement(current);
            return false;
        }
        if(mMovementTypeInst == null) {
            StatisticProvider prov = (StatisticProvider) StatisticProvider.getInstance();
            mMovementTypeInst = prov.getMovementTypeInstance();
            if(mMovementTypeInst == null) {
                Log.println("ERROR: "+getClass().getName()+" no instance of MovementType!");
                // This counts as an outlier but leaves the window and counter untouched, and the
                // lookup is retried on the next call because the field is still null.
                return true;
            }
        }

        mMovementType = mMovementTypeInst.getMovementType();
        if(mMovementType == mWalking) {
            mThreshold = THRESHOLD_WALKING;
        }
        else if(mMovementType == mBiking) {
            mThreshold = THRESHOLD_BIKING;
        }
        else if(mMovementType == mDriving) {
            mThreshold = THRESHOLD_DRIVING;
        }
        else {
            // For an unknown type, mThreshold keeps the base value set on an earlier call, or the
            // widest band while none is known yet.
            if(mThreshold == -333333333) {
                mThreshold = THRESHOLD_DRIVING;
            }
            Log.println("FILTER: "+getClass().getName()+", MovementType was = "+mMovementType);
        }

        // Truncated to whole seconds: a gap of 2.7 s gives 2, so walking's 12 becomes 24. A gap
        // under one second gives 0 and keeps the base band.
        mTimeDif = (int) ((mNewTime - mOldTime) / 1000);
        mOldTime = mNewTime;
        int threshold = mThreshold;
        if(mTimeDif > 0) {
            threshold *= mTimeDif;
        }

        // The mean is taken before current is inserted, so a reading is judged only against
        // earlier accepted values.
        mMean = mWindow.calcMeanInt();


        Log.println("FILTER: "+getClass().getName()+", mean = "+mMean
                +", current = "+current
                +", Threshold = "+threshold
                +", timdif = "+mTimeDif);

        // The bounds are exclusive: with mean 100 and threshold 24, values 77 to 123 pass, while
        // 76 and 124 are outliers.
        if( (mMean-threshold < current && current < mMean+threshold) ) { // not outlier
            mWindow.insertElement(current);
            mFilterCounter = 0;
            return false;
        }
        // watch for non-convergence
        mFilterCounter++;
        if(mFilterCounter == THRESHOLD_FILTERCOUNTER) {
            // clear buffer, insert current value
            mWindow.deleteElements();
            // Seeding with the rejected value makes it the new reference mean for the readings
            // that follow.
            mWindow.insertElement(current);
            mFilterCounter = 0;
        }
        Log.println("FILTER: "+getClass().getName()+" out of Range!");
        Log.println("FILTER: "+" "+getClass().getName()+", FilterCounter = "+mFilterCounter);
        return true;

    }

    /* (non-Javadoc)
     * @see fendelor.statistic.IStatisticFilter#checkFloatValue(float)
     */
    public boolean checkFloatValue(float current) {
        Log.println("INFO: "+getClass().getName()+", checkFloatValue method is not implemented!");
        // Float input is never checked, so every float value is reported as an outlier.
        return true;
    }


}
