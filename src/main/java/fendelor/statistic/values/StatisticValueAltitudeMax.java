/*
 * Records the highest altitude seen. On each location update it reads the current integer altitude
 * from the provider by the altitude key. If that value is valid, the stored maximum is raised when
 * the reading is equal or higher. -3000000 marks that no valid reading has been stored, and the
 * getters return it until then.
 */
package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.IStatisticProvider;
import fendelor.statistic.StatisticProvider;
import fendelor.util.Log;

public class StatisticValueAltitudeMax extends AStatisticValue{

	// static
	public static int KEY = -3000000;
	
	// Const
	private static final String NAME = "Max. Altitude (m)";
	private static final String DESCRIPTION = "The max. altitude shows the highest point which was recorded.";
	
	// local
	private IStatisticProvider mStatisticProvider = null;
	private int mKeyAltitude = -3000000;
	private int mMaxAltitude = -3000000; 
	
	private int mCurrentAltitude = -3000000;
	
	public StatisticValueAltitudeMax(int pKey) {
		super(pKey, NAME, DESCRIPTION);
		KEY = pKey;
		
		mKeyAltitude = StatisticValueAltitude.KEY;
		mStatisticProvider = StatisticProvider.getInstance();
		
		if (KEY < mKeyAltitude){
			Log.logError("EEROR: StatisticValue has a dependence to another value but has a false position in the vector! : "+NAME);
		}
		
	}

	public void receiveLocationUpdate(ILocation pLocation) {
		
		mCurrentAltitude = mStatisticProvider.getStatistcValue(mKeyAltitude).getIntValue();
		if(mStatisticProvider.getStatistcValue(mKeyAltitude).isValid()){
			// Example: with a maximum of 120, a reading of 118 keeps 120 and a reading of 125
			// replaces it.
			if(mMaxAltitude <= mCurrentAltitude || mMaxAltitude == -3000000){
				mMaxAltitude = mCurrentAltitude;
			}
		}
	}

	public String getFromatedValue() {
		return String.valueOf(mMaxAltitude);
	}
	
	public int getIntValue(){
		return mMaxAltitude;
	}
	
	public float getFloatValue(){
		return 0;
	}
}
