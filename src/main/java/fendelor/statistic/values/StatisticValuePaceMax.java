package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.StatisticProvider;
import fendelor.util.Log;

public class StatisticValuePaceMax extends AStatisticValue {

	/**
	 * No issue by assuming that this variable is just used withim the STP instance which calls it.
	 * Moreover it is needed to get the value within other STV classes.
	 */
	public static int KEY = -3000000;

	/** The human readable name of this STV */
	private static final String NAME = "Max. Pace (min/km)";

	/** Some words to describe this STV a little bit more in detail */
	private static final String DESCRIPTION = "This statistic value shows the max. pace in min per km!";

	/** The current pace value of this session */
	private float mNewValue = -3E06F;
	
	/** The last pace value of this session */
	private float mOldValue = -3E06F;

	/** Holds the prerequisit value for this calculation */
	private AStatisticValue mPaceValue = null;
	
	/**
	 * The constructor initialises the STV superclass.
	 * @param key The primary key within the STP instance
	 */
	public StatisticValuePaceMax(int key) {
		super(key, NAME, DESCRIPTION);
		KEY = key;

		if (KEY < StatisticValuePace.KEY) {
			Log.println("EEROR: StatisticValue has a dependence to another value but has a false position in the vector! : "
							+ NAME);
		}
		
		mPaceValue = StatisticProvider.getInstance().getStatistcValue(StatisticValuePace.KEY);
		
	}

	/**
	 * Get the current pace from the prerequisit pace value and keep the fastest one, the smallest
	 * min/km number.
	 */
	public void receiveLocationUpdate(ILocation location) {
		
		if( mPaceValue == null ){
			mPaceValue = StatisticProvider.getInstance().getStatistcValue(StatisticValuePace.KEY);
			if( mPaceValue == null ){
				Log.println("ERROR: " + this.getClass().getName() + ", no StatisticValuePace instance!");
				return;
			}
		}

		mNewValue = mPaceValue.getFloatValue();

		// This keeps the smallest min/km number seen. Only a valid pace above 0 counts, so
		// standstill (0) and no pace yet (-3E06F) are left out; the first such pace replaces the
		// initial -3E06F.
		if( mPaceValue.isValid() && mNewValue > 0.0f && ((mOldValue > mNewValue) || mOldValue == -3E06F)){
			mOldValue = mNewValue;
		}else{
			// mNewValue is reset to the kept maximum so that all getters report it.
			mNewValue = mOldValue;
		}
	}

	public String getFromatedValue() {
		return String.valueOf(mNewValue);
	}
	
	public int getIntValue(){
		return (int)mNewValue;
	}

	public float getFloatValue() {
		return mNewValue;
	}

}
