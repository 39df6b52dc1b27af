package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.StatisticProvider;
import fendelor.util.Log;

/**
 * This class describes the basic value class which transfers the speed in km/h into a pace value.
 * This value is just a transformation from the speed in km/h to min/km. 
 * Its declinated from the AStatisticValue.
 */
public class StatisticValuePace extends AStatisticValue {

	/**
	 * No issue by assuming that this variable is just used withim the STP instance which calls it.
	 * Moreover it is needed to get the value within other STV classes.
	 */
	public static int KEY = -3000000;
	
	/** The human readable name of this STV */
	private static final String NAME = "Absolute Pace (min/km)";

	/** Some words to describe this STV a little bit more in detail */
	private static final String DESCRIPTION = "This statistic value shows the current pace in min per km!";
	
	/** The STV which is the base of this calculation */
	private AStatisticValue mSpeedValue = null;
	
	/** Holds the current pace in min/km */
	private float mCurrentGain = -3E06F;

	/**
	 * Constructor
	 */
	public StatisticValuePace(int key) {
		super(key, NAME, DESCRIPTION);
		KEY = key;

		// If the speed STV is not registered yet, mSpeedValue stays null and is looked up again on
		// the first update.
		if(KEY < StatisticValueSpeed.KEY){
			Log.logError("EEROR: StatisticValue has a dependence to another value but has a false position in the vector! : "+ NAME);
		}
		else{
			mSpeedValue = StatisticProvider.getInstance().getStatistcValue(StatisticValueSpeed.KEY);
		}

	}

	public void receiveLocationUpdate(ILocation location) {
				
		if( mSpeedValue == null ){
			mSpeedValue = StatisticProvider.getInstance().getStatistcValue(StatisticValueSpeed.KEY);
			if( mSpeedValue == null ){
				Log.println("ERROR: " + this.getClass().getName() + ", no StatisticValueSpeed instance!");
				return;
			}
		}
		
		// Converts km/h to min/km, for example 12 km/h gives 1/12*60 = 5 min/km. An invalid speed
		// keeps the previous pace.
		if( mSpeedValue.isValid() && mSpeedValue.getFloatValue() > 0.0f ){
			mCurrentGain = mSpeedValue.getFloatValue(); //kmh
			mCurrentGain = 1/mCurrentGain*60;			//min/1km
		}
		else if ( mSpeedValue.isValid() && mSpeedValue.getFloatValue() == 0.0f){
			// A zero speed maps to pace 0 instead of dividing by zero.
			mCurrentGain = 0.0f;
		}
	}

	/* (non-Javadoc)
	 * @see fendelor.statistic.AStatisticValue#getFromatedValue()
	 */
	public String getFromatedValue() {
		return String.valueOf(mCurrentGain);
	}

	public int getIntValue(){
		// The cast truncates, so 5.9 min/km gives 5.
		return (int)mCurrentGain;
	}
	
	public float getFloatValue() {
		return mCurrentGain;
	}

}
