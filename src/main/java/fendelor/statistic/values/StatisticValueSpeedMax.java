package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.IStatisticProvider;
import fendelor.statistic.StatisticProvider;
import fendelor.util.Log;

public class StatisticValueSpeedMax extends AStatisticValue{

	/**
	 * No issue by assuming that this variable is just used withim the STP instance which calls it.
	 * Moreover it is needed to get the value within other STV classes.
	 */
	public static int KEY = -3000000;

	/** The human readable name of this STV */
	private static final String NAME = "Max. Speed (km/h)";

	/** Some words to describe this STV a little bit more in detail */
	private static final String DESCRIPTION = "The max. speed shows the fastest speed value which was recorded.";

	/** Holds the key of the pointer to the speed STV */
	private int mKeySpeed = -3000000;

	/** The STP instance we get the pointer to the speed STV and get the SCALE value of this STV */
	private IStatisticProvider mStatisticProvider = null;

	/** Stors the biggest speed value which was get from the prerequisit component*/
	private float mMaxSpeed = -3E06F;

	/** The current speed value which will be tested to be the fastest of the segment */
	private float mCurrentSpeed = -3E06F;

	/**
	 * Constructor
	 */
	public StatisticValueSpeedMax(int key) {
		// The speed STV must already be registered, because its scale is read here.
		super(key, NAME, DESCRIPTION, StatisticProvider.getInstance().getStatistcValue(StatisticValueSpeed.KEY).getScale());
		KEY = key;

		mStatisticProvider = StatisticProvider.getInstance();
		mKeySpeed = StatisticValueSpeed.KEY;	

		// A wrong order is only logged; construction goes on.
		if(KEY < mKeySpeed)
			Log.logError("EEROR: StatisticValue has a dependence to another value but has a false position in the vector! : "+ NAME);
	}

	public void receiveLocationUpdate(ILocation location) {
		// Invalid speeds are ignored. A valid standstill 0 is read but never beats a positive
		// maximum.
		if( mStatisticProvider.getStatistcValue(mKeySpeed).isValid() ){
			mCurrentSpeed = mStatisticProvider.getStatistcValue(mKeySpeed).getFloatValue();

			// The first valid speed replaces the initial -3E06F; after that, equal or larger
			// speeds replace the maximum.
			if((mMaxSpeed <= mCurrentSpeed)||(mMaxSpeed == -3E06F))
				mMaxSpeed = mCurrentSpeed;		
		}
	}

	public String getFromatedValue() {
		return String.valueOf(mMaxSpeed);
	}
	
	public int getIntValue(){
		// This is scaled by the SCALE of the speed STV.
		return (int)(mMaxSpeed * mStatisticProvider.getStatistcValue(mKeySpeed).getScale());
	}

	public float getFloatValue() {
		return mMaxSpeed;
	}
}
