package fendelor.statistic.filter;

import fendelor.statistic.AStatisticFilter;
import fendelor.statistic.IStatisticFilter;
import fendelor.util.Log;

/**
 * Filters standstill of user
 */
public class StatisticFilterStandstill extends AStatisticFilter implements IStatisticFilter {

    /**
     * These are the type codes passed to the constructors. They select which check method does the
     * work.
     */
    public static final int DISTANCE = 1;
    public static final int SPEED = 2;

    private int mType = -333333333;
    /**
	 * threshold for distance
	 */
    private int mIntCriterion = -333333333;

	/**
	 * threshold for speed
	 */
    private float mFloatCirterion = -3.3333334E08F;

    /**
     *  Creates a new instance of the standstill filter
     *
     * @param criterion Critation to filter standstill
     * @param type DISTANCE or SPEED
     */
    @SuppressWarnings("boxing")
    public StatisticFilterStandstill(int criterion, int type) {
        // Only the int criterion is set, so this instance is meant for checkIntValue with
        // DISTANCE.
        this.mIntCriterion = criterion;
        this.mType = type;
    }

    /**
     * Creates a new instance of the standstill filter
     *
     * @param criterion Critation to filter standstill
     * @param type DISTANCE or SPEED
     */
    @SuppressWarnings("boxing")
    public StatisticFilterStandstill(float criterion, int type) {
        // Only the float criterion is set, so this instance is meant for checkFloatValue with
        // SPEED.
        this.mFloatCirterion = criterion;
        this.mType = type;
    }

    /* (non-Javadoc)
     * @see fendelor.statistic.IStatisticFilter#checkIntValue(int)
     */
    public boolean checkIntValue(int current) {
        // A return of true means standstill. The test is strict, so a distance equal to the
        // criterion is not standstill.
        if(this.mType == DISTANCE) {
            if(current < this.mIntCriterion) {
                Log.println("FILTER: "+getClass().getName()+": Stillstand!");
                Log.println("FILTER: "+getClass().getName()+": current distance = "+current+", Threshold: "+this.mIntCriterion+", timestamp = "+System.currentTimeMillis());
                return true;
            }
            Log.println("FILTER: "+getClass().getName()+": current distance = "+current+", Threshold: "+this.mIntCriterion+", timestamp = "+System.currentTimeMillis());
            return false;
        }
        // An instance not of type DISTANCE reports every int value as standstill.
        Log.println("INFO: type speed is not implemented for "+getClass().getName());
        return true;
    }

    /* (non-Javadoc)
     * @see fendelor.statistic.IStatisticFilter#checkFloatValue(float)
     */
    public boolean checkFloatValue(float current) {
        if(this.mType == SPEED) {
            // Strict comparison: a speed equal to the criterion is not standstill.
            if(current < this.mFloatCirterion) {
                Log.println("FILTER: "+getClass().getName()+": Stillstand!");
                Log.println("FILTER: "+getClass().getName()+": current speed = "+current+", Threshold: "+this.mFloatCirterion);
                return true;
            }
            Log.println("FILTER: "+getClass().getName()+": current speed = "+current+", Threshold: "+this.mFloatCirterion);
            return false;
        }
        // An instance not of type SPEED reports every float value as standstill.
        Log.println("INFO: type distance is not implemented for "+getClass().getName());
        return true;

    }

}
