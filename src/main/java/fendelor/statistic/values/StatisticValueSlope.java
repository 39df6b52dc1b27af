package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.IStatisticProvider;
import fendelor.statistic.StatisticProvider;
import fendelor.util.Log;
import fendelor.util.MathUtil;

public class StatisticValueSlope extends AStatisticValue {

	/**
	 * No issue by assuming that this variable is just used withim the STP instance which calls it.
	 * Moreover it is needed to get the value within other STV classes.
	 */
	public static int KEY = -3000000;
	
	/** The human readable name of this STV */
	private static final String NAME = "Slope";
	
	/** Some words to describe this STV a little bit more in detail */
	private static final String DESCRIPTION = "Current Altitude";
	
	/** The provider for the STP */
	private IStatisticProvider mStatisticProvider = null;

	/** Position of the altitude statistic value within the STP */
	private int mKeyAltitude = -3000000;
	
	/** Position of the distance statistic value within the STP */
	private int mKeyDistance = -3000000;

	/** The altitude difference between two track points */
	private double mDeltaAltitude = -3E06;
	
	/** The distance between two track points */
	private double mDeltaDistance = -3E06;
	
	/** The calculated slope */
	private int mSlope = 0;
	
	/** The ratio between the delta altitude and delta distance */
	private double mK = -3E06;

	
	/**
	 * The constructor initialises the STV superclass.
	 *  @param key The primary key for this STV in the STP
	 */
	public StatisticValueSlope(int key) {
		super(key, NAME, DESCRIPTION);
		KEY = key;
		mStatisticProvider = StatisticProvider.getInstance();
		// Both keys are copied once, so the altitude and distance STVs must be constructed before
		// this one.
		mKeyAltitude = StatisticValueAltitude.KEY;
		mKeyDistance = StatisticValueDistanceStart.KEY;
		
		// Only the order against the altitude STV is checked, and a wrong order is only logged.
		if(KEY < mKeyAltitude)
			Log.logError("EEROR: StatisticValue has a dependence to another value but has a false position in the vector! : "+ NAME);
			
	}

	/**
	 * Receive the new location update and get the altitude and distance difference. Calc the status of the 
	 * distance and set the result.
	 */
	public void receiveLocationUpdate(ILocation location) {
		// The values under these keys must be StatisticValueAltitude and
		// StatisticValueDistanceStart, or the casts fail.
		mDeltaAltitude = ((StatisticValueAltitude)mStatisticProvider.getStatistcValue(mKeyAltitude)).getDeltaAltitude();
		mDeltaDistance = ((StatisticValueDistanceStart)mStatisticProvider.getStatistcValue(mKeyDistance)).getDeltaDistance();	
		
		// This STV needs information from two STV, if any of them is not valid the STV is invalid also!
		// Check the distance or the altitude value!
		if(mDeltaAltitude == -3E06 ||
		   mDeltaDistance == -3E06	) {
			
			// If either delta is -3E06, the slope keeps its previous value.
			Log.println("SLOPE: no calc " + mStatisticProvider.getStatistcValue(mKeyAltitude).isValid()+ ":" + mStatisticProvider.getStatistcValue(mKeyDistance).isValid() );

			return;
		}
		
		// check if height or position is still the same
		if(mDeltaAltitude == 0 || mDeltaDistance == 0){
			// A zero altitude or distance change gives slope 0 without dividing.
			mSlope = 0;
			return;
		}
			
		// For example, 5 m of rise over 100 m gives k = 0.05. atan of that is about 0.04996 rad,
		// or 2.86 degrees, which is stored as 2.
		mK = mDeltaAltitude / mDeltaDistance;
		
		Log.println("SLOPE: deltaAlti: " + mDeltaAltitude + ", deltaDis: " + mDeltaDistance + ", k: " + mK + ", " + mStatisticProvider.getStatistcValue(mKeyAltitude).isValid()+ ":" + mStatisticProvider.getStatistcValue(mKeyDistance).isValid() );

		/*
		 * mK (calculated slope ratio) = mDeltaAltitude / mDeltaDistance 			-> always != 0
		 * mSlope (calculated slope) = atan(k) 				-> the result is in arc. The slope is in degree... 
		 * 															-> the slope_angle must be multiplied by 180/Pi!
		 */
		mSlope = (int) (MathUtil.atan(mK)*180/Math.PI);
		
		
	}

	public String getFromatedValue() {
		return String.valueOf(mSlope);
	}
	
	public int getIntValue(){
		return mSlope;
	}

	public float getFloatValue() {
		// Only the int and string getters carry the slope.
		return 0;
	}
	
}
