package fendelor.statistic.filter;

import fendelor.statistic.AStatisticFilter;
import fendelor.statistic.IStatisticFilter;
import fendelor.statistic.StatisticProvider;
import fendelor.statistic.helper.IMovementType;
import fendelor.statistic.helper.RingBuffer;
import fendelor.util.Log;

/**
 * <p>
 * This filter determines outlier in a sequence of distance measures.
 * Furthermore, the class can distinguish between distance
 * measures generated while walking, biking, or driving.
 * </p>
 * 
 * <p>
 * The filter implements an adaptive threshold mechanism. First, due to the
 * amount of distortion and jitter, the sample deviation is checked and a
 * certain threshold is not exceeded. Second, the speed is checked.
 * </p>
 */
public class StatisticFilterDistance extends AStatisticFilter implements IStatisticFilter {

    /**
     * Human walking speed in km/hour
     */
    private static final float THRESHOLD_WALKING = 30;

    /**
     * bicycle speed in km/hour
     */
    private static final float THRESHOLD_BIKING = 50;

    /**
     * Movement speed in car in km/hour
     */
    private static final float THRESHOLD_DRIVING = 200;

    /**
     * Conversion factore of kilometers per hour.
     */
    private static final float KM_PER_HOUR = 3600;
    
    /**
     * Filter peforms its task on this deviation of a sample
     */
    private static final int CRITERION_WALKING = 4;

    /**
     * Filter peforms its task on this deviation of a sample
     */
    private static final int CRITERION_BIKING = 8;

    /**
     * Filter peforms its task on this deviation of a sample
     */
    private static final int CRITERION_DRIVING = 36;

    /**
     * To ensure that the filter returns correct values even if there are jitter as
     * well as large outliers, this window-length can be used.
     */
    private static final int THRESHOLD_FILTERCOUNTER = 15;

    /**
     * This is the capacity of the window whose standard deviation is tested.
     */
    private static final int WINDOWSIZE = 20;

    /**
     * These variables store the values for the last time steps.
     */
    private long mNewTime = -333333333L, mOldTime = -333333333L, mDeltaTime = -333333333L;

    /**
     * Current speed in km per hour
     */
    private float mSpeed = -3.3333334E08F;

    /**
     * Speed threshold in km per hour
     */
    private float mThreshold = -3.3333334E08F;

    /**
     * This is the allowed standard deviation of the window in meters, before it is scaled by
     * elapsed seconds.
     */
    private int mDeviationCriterion = -333333333;

    /**
     * Standard deviation in meters
     */
    private int mStandardDeviation = -333333333;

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

    /**
     * Object for determining the type of movement.
     */
    private IMovementType mMovementTypeInst = null;

    /**
     * Creates a new instance of the distance filter
     */
    @SuppressWarnings("boxing")
    public StatisticFilterDistance() {
        mWindow = new RingBuffer(WINDOWSIZE);

        // This is overwritten on every call with a known movement type.
        this.mDeviationCriterion = CRITERION_WALKING;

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
        int deviation, criterion;

        this.mNewTime = System.currentTimeMillis();
        /*
         * If window is empty the insert the current value
         */
        if(mWindow.isEmpty()) {
            Log.println("FILTER: "+getClass().getName()+", Window is Empty, added Distance: "+current);
            this.mWindow.insertElement(current);
			this.mOldTime = this.mNewTime;
			return false;
		}
		else {
            /*
             * Get information about the movement type from the provider and initialize
             * variables.
             */
    		if(mMovementTypeInst == null) {
    		    StatisticProvider prov = (StatisticProvider) StatisticProvider.getInstance();
                this.mMovementTypeInst = prov.getMovementTypeInstance();
                if(this.mMovementTypeInst == null) {
                    Log.println("ERROR: "+getClass().getName()+" no instance of MovementType!");
                    return true;
                }
            }

			this.mMovementType = this.mMovementTypeInst.getMovementType();
	        if(this.mMovementType == mWalking) {
				this.mThreshold = THRESHOLD_WALKING;
				this.mDeviationCriterion = CRITERION_WALKING;
	        }
	        else if(this.mMovementType == mBiking) {
				this.mThreshold = THRESHOLD_BIKING;
				this.mDeviationCriterion = CRITERION_BIKING;
	    	}
	        else if(this.mMovementType == mDriving) {
				this.mThreshold = THRESHOLD_DRIVING;
				this.mDeviationCriterion = CRITERION_DRIVING;
	        }
	        else {
	            // An unknown type keeps the speed threshold and deviation criterion from the
	            // previous call.
	            Log.println("FILTER: UNDIFIENED "+getClass().getName()+", MovementType was = "+this.mMovementType);
	        }

	        /*
	         * Initialize local parameters and determine the standard deviation as well
	         * as the speed of the current movement.
	         */
	        this.mDeltaTime = this.mNewTime-this.mOldTime;
	        // Current is inserted before the deviation is computed, so the deviation includes it.
	        // It stays in the window even if it is then rejected.
	        this.mWindow.insertElement(current);
	
			// calcSpeed depends on mDeltaTime, so the delta must be set first.
			this.calcSpeed(current);
	
	        this.mStandardDeviation = this.mWindow.calcDeviation();
	        deviation = this.mStandardDeviation;

	        /* Scale the criterion with the elapsed seconds */
	        criterion = this.mDeviationCriterion;
	        if (this.mDeltaTime > 1000) {
	        	// Integer division gives whole seconds, so 3500 ms scales a criterion of 4 to 4 *
	        	// 3 = 12.
	        	criterion *= this.mDeltaTime / 1000;
	        }

	        Log.println("FILTER: "+getClass().getName()+", Deviation = "+this.mStandardDeviation
				+", Threshold = "+criterion+", deltaTime = "+(this.mNewTime - this.mOldTime));

			/*
			 * Check whether the current deviation is less than the threshold. If so, no outlier
			 * has occured. If not, check whether the speed of the current movement exceeds
			 * the threshold of maximum speed. If it does not, no outlier has occured.
			 * If it does, then the filter has detected a possible outlier.
			 */
			if(deviation <= criterion) { 									// accept
			    // Accepts lower the counter, so it counts net rejections. The window is reset
			    // after 15 more rejections than accepts.
			    if(this.mFilterCounter > 0) {
			        this.mFilterCounter--;
			    }
			    // mOldTime moves only on accept. After a rejection, the next delta is measured
			    // from the last accepted value.
			    this.mOldTime = this.mNewTime;
				return false;
			}
			else {
                Log.println("FILTER: "+getClass().getName()+", Type = "+this.mMovementType
                    +", Speed = "+this.mSpeed+", Threshold = "+this.mThreshold);

	            // A large deviation is still accepted if the implied speed is plausible for the
	            // movement type.
	            if(this.mSpeed <= this.mThreshold) {										// accept
                    if(this.mFilterCounter > 0) {
    	                this.mFilterCounter--;
    	            }
				    this.mOldTime = this.mNewTime;
					return false;
				}
			    this.mFilterCounter++;

                // Clearing the window and keeping only current lets the filter settle on a new
                // level after persistent outliers.
                if(this.mFilterCounter == THRESHOLD_FILTERCOUNTER) {
                    this.mWindow.deleteElements();
                    this.mWindow.insertElement(current);
                    this.mFilterCounter = 0;
                }
    			Log.println("FILTER: "+getClass().getName()+" out of Range!");
    	        Log.println("FILTER: "+" "+getClass().getName()+", FilterCounter = "+this.mFilterCounter);
	            return true;
			}
		}
    }

    /*
     * (non-Javadoc)
     * @see fendelor.statistic.IStatisticFilter#checkFloatValue(float)
     */
    public boolean checkFloatValue(float current) {
        // Float input is always accepted here, unlike the altitude filter.
        Log.println("INFO: Filter's method checkDobuleValue not implemented: "+getClass().getName());
        return false;
	}

    /**
     * @param current Current distance value in meters
     */
    private void calcSpeed(int current) {
        Log.println("FILTER: "+getClass().getName()+", TimeOld = "+mOldTime+", TimeNew = "+mNewTime+", Distance = "+current);
        // Current is in meters and the delta is in milliseconds, so 3600 * m / ms gives km/h. For
        // example, 50 m over 5000 ms gives 36 km/h. A delta of 0 or 1 ms yields speed 0, which
        // always passes the speed check.
        if(this.mDeltaTime > 1) {
        	this.mSpeed = (KM_PER_HOUR*current) / this.mDeltaTime;
        }
        else {
        	this.mSpeed = 0;
        }
        Log.println("FILTER: "+getClass().getName()+", SpeedDistance = "+this.mSpeed);
    }
}
