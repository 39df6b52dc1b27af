/*
 * Records the lowest altitude seen. On each location update it reads the current integer altitude
 * from the provider by the altitude key. If that value is valid, the stored minimum is lowered
 * when the reading is equal or lower. -3000000 marks that no valid reading has been stored, and
 * the getters return it until then.
 */
package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.IStatisticProvider;
import fendelor.statistic.StatisticProvider;
import fendelor.util.Log;

public class StatisticValueAltitudeMin extends AStatisticValue{

	
	// static
	public static int KEY = -3000000;
	
	// Const
	private static final String NAME = "Min. Altitude (m)";
	private static final String DESCRIPTION = "The min. altitude value shows the lowest point which was recorded.";
	
	// local
	private IStatisticProvider mStatisticProvider = null;
	private int mKeyAltitude = -3000000;
	private int mMinAltitude = -3000000;
	
	private int mCurrentAltitude = -3000000;
	
	public StatisticValueAltitudeMin(int pKey) {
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
			// The marker check is needed here: -3000000 lies below any real altitude, so without
			// it the first valid reading would never replace it.
			if(mMinAltitude >= mCurrentAltitude || mMinAltitude == -3000000){
				mMinAltitude = mCurrentAltitude;
			}
		}
	}

	public String getFromatedValue() {
		return String.valueOf(mMinAltitude);
	}
	
	public int getIntValue(){
		return mMinAltitude;
	}
	
	public float getFloatValue(){
		return 0;
	}

}
