package fendelor.statistic.filter;

import fendelor.statistic.AStatisticFilter;
import fendelor.statistic.IStatisticFilter;
import fendelor.statistic.StatisticProvider;
import fendelor.statistic.helper.IMovementType;
import fendelor.statistic.helper.RingBuffer;
import fendelor.util.Log;

/**
 * <p>
 * This filter determines outlier in a sequence of speed measures. Simply
 * checks whether the current value is not more than the mean value +/-
 * some threshold. Furthermore, the class can distinguish between speed
 * measures generated while walking, biking, or driving.
 * </p>
 */
public class StatisticFilterSpeed extends AStatisticFilter implements IStatisticFilter {

    /**
     * Allowed difference from the mean speed while walking.
     */
    private static final float CRITERION_WALKING = 10;

    /**
     * Allowed difference from the mean speed using a bicycle.
     */
    private static final float CRITERION_BIKING = 25;

    /**
     * Allowed difference from the mean speed using a car.
     */
    private static final float CRITERION_DRIVING = 35;

    /**
     * Filter peforms it's task on this deviation of a sample
     */
    private static final float THRESHOLD_WALKING = 3;

    /**
     * Filter peforms its task on this deviation of a sample
     */
    private static final float THRESHOLD_BIKING = 8;

    /**
     * Filter peforms its task on this deviation of a sample
     */
    private static final float THRESHOLD_DRIVING = 10;

    /**
     * This is the capacity of the window used for the mean and standard deviation.
     */
    private static final int WINDOWSIZE = 35;

    /**
     * In case of too much outliers, the window will be deleted and
     * filled up again.
     */
    private static final int THRESHOLD_FILTERCOUNTER = 30;

    /**
     * In case of too much outliers, the window will be deleted and
     * filled up again.
     */
    private int mFilterCounter = 0;

    /**
     * Type of movement.
     */
    private int mMovementType = -333333333;

    /**
     * Movement of type walking.
     */
    private int mWalking = -333333333;

    /**
     * Movement of type biking.
     */
    private int mBiking = -333333333;

    /**
     * Movement of type driving/driving a car.
     */
    private int mDriving = -333333333;

    /**
     * Ring buffer for collecting previous values for the current window.
     */
    private RingBuffer mWindow = null;

    private float mMean = -3.3333334E08F, mStd = -3.3333334E08F;

    /**
     * mThreshold is the half-width of the band around the mean (the CRITERION constants).
     * mThreshold_Deviation is the standard deviation limit (the THRESHOLD constants).
     */
    private float mThreshold = -3.3333334E08F, mThreshold_Deviation = -3.3333334E08F;

    /**
     * Object for determining the type of movement.
     */
    private IMovementType mMovementTypeInst = null;

    /**
     * Creates a new instance of the speed filter
     *
     */
    @SuppressWarnings("boxing")
    public StatisticFilterSpeed() {
        this.mWindow = new RingBuffer(WINDOWSIZE);
        // mThreshold_Deviation keeps its sentinel until a known movement type has been seen.
        this.mThreshold = CRITERION_WALKING;

        // The ordering here is the implicit order of the MovementType-Interface
        // Do NOT change this order under no circumstance!
        this.mWalking = 1;
        this.mBiking = 2;
        this.mDriving = 3;
    }

    /* (non-Javadoc)
     * @see fendelor.statistic.IStatisticFilter#checkIntValue(int)
     */
    public boolean checkIntValue(int current) {
        // Int input is always accepted.
        Log.println("INFO: Filter's method checkIntValue not implemented: "+getClass().getName());
        return false;
    }

    /* (non-Javadoc)
     * @see fendelor.statistic.IStatisticFilter#checkFloatValue(float)
     */
    public boolean checkFloatValue(float current) {
        // The first value after construction or a reset is accepted unchecked.
        if(this.mWindow.isEmpty()) {
            Log.println("FILTER: "+getClass().getName()+", Window is Empty, added Speed: "+current);
            this.mMean = current;
            this.mWindow.insertElement(current);

            return false;
        }
        else {
            if(mMovementTypeInst == null) {
                StatisticProvider prov = (StatisticProvider) StatisticProvider.getInstance();
                mMovementTypeInst = prov.getMovementTypeInstance();
                if(mMovementTypeInst == null) {
                    Log.println("ERROR: "+getClass().getName()+" no instance of MovementType!");
                    return true;
                }
            }

            this.mMovementType = mMovementTypeInst.getMovementType();
            if(this.mMovementType == this.mWalking) {
                this.mThreshold = CRITERION_WALKING;
                this.mThreshold_Deviation = THRESHOLD_WALKING;
            }
            else if(this.mMovementType == this.mBiking) {
                this.mThreshold = CRITERION_BIKING;
                this.mThreshold_Deviation = THRESHOLD_BIKING;
            }
            else if(this.mMovementType == this.mDriving) {
                this.mThreshold = CRITERION_DRIVING;
                this.mThreshold_Deviation = THRESHOLD_DRIVING;
            }
            else {
                // An unknown type keeps the band and deviation limit from the previous call.
                Log.println("FILTER: "+getClass().getName()+", MovementType was = "+this.mMovementType);
            }

            // Current is inserted before the statistics, so it pulls the mean toward itself and
            // stays in the window even when rejected. For a window of 50 and 52, a value of 80
            // gives a mean of about 60.7. With a walking band of 10, only values in 50.7 to 70.7
            // are accepted.
            this.mWindow.insertElement(current);
            this.mStd = this.mWindow.calcDeviation();
            this.mMean = this.mWindow.calcMean();

            Log.println("FILTER: "+getClass().getName()+": mean = "+this.mMean+", current value = "+current+", difference = "+(this.mMean-current)+", std = "+mStd);

            // A window whose standard deviation is below the limit accepts any value, however far
            // it is from the mean.
            if(this.mStd < this.mThreshold_Deviation) {
                if(mFilterCounter > 0) {
                    mFilterCounter--;
                }
                return false;
            }
            // The band is open at both ends. A value exactly mean plus or minus the threshold is
            // an outlier.
            if( (this.mMean-this.mThreshold < current && current < this.mMean+this.mThreshold)) {
                    if(mFilterCounter > 0) {
                        mFilterCounter--;
                    }
                    return false;
            }
            mFilterCounter++;

            // Accepts lower the counter, so the reset happens after 30 more rejections than
            // accepts. The triggering value is still reported as an outlier.
            if(mFilterCounter == THRESHOLD_FILTERCOUNTER) {
                mWindow.deleteElements();
                mWindow.insertElement(current);
                mFilterCounter = 0;
            }
            Log.println("FILTER: "+getClass().getName()+" out of Range!");
            Log.println("FILTER: "+" "+getClass().getName()+", FilterCounter = "+mFilterCounter);
            return true;
        }
    }

}
