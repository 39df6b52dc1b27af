/*
 * Accumulates the total climb from the absolute altitude value. On each location update it reads
 * that value's integer altitude while it is valid, and it adds only rising steps measured against
 * the previous valid reading. Descents are ignored, so the sum never decreases. If the altitude
 * instance was missing at construction, the update fetches it lazily and skips the update while it
 * is still absent.
 */
package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.StatisticProvider;
import fendelor.util.Log;

public class StatisticValueAltitudeGain extends AStatisticValue{

	// static
	public static int KEY = -3000000;
	
	// const
	private static final String NAME = "Altitude Gain (m)";
	private static final String DESCRIPTION = "";
	
	// local
	private AStatisticValue mAltitudeValue = null;
	private int mNewAltitudeValue = -3000000;
	private int mOldAltitudeValue = -3000000;
	private int mAltitudeGain = 0;
	
	
	public StatisticValueAltitudeGain(int pKey) {
		super(pKey, NAME, DESCRIPTION);
		KEY = pKey;
		
		// The altitude instance is fetched up front only when the keys are in the expected order;
		// otherwise the first update fetches it.
		if (KEY < StatisticValueAltitude.KEY){
			Log.logError("EEROR: StatisticValue has a dependence to another value but has a false position in the vector! : "+NAME);
		} else {
			mAltitudeValue = StatisticProvider.getInstance().getStatistcValue(StatisticValueAltitude.KEY);
		}
	}

	public void receiveLocationUpdate(ILocation pLocation) {
		
		if(mAltitudeValue == null){
			// try to fetch a instatnce of it --> if it has been created later on
			mAltitudeValue = StatisticProvider.getInstance().getStatistcValue(StatisticValueAltitude.KEY);
			if(mAltitudeValue == null){
				Log.println("ERROR: " + this.getClass().getName() + ", no instance of StatisticValueAltitude!");
				return;
			}
		}
		
		if(mAltitudeValue.isValid()){
			mNewAltitudeValue = mAltitudeValue.getIntValue();
			// The first valid reading only sets the baseline, so nothing is added for it.
			if(mOldAltitudeValue == -3000000){
				// do nothing
			}else{
				
				// Example: readings of 100, 110, 105 and 120 add 10 and then 15, for a gain of 25;
				// the drop to 105 still becomes the new baseline.
				if(mOldAltitudeValue < mNewAltitudeValue){
					// we have gain +++
					mAltitudeGain += (mNewAltitudeValue-mOldAltitudeValue);
				}
			}
			
			mOldAltitudeValue = mNewAltitudeValue;				
		}
	}

	public String getFromatedValue() {
		return String.valueOf(mAltitudeGain);
	}
	
	public int getIntValue(){
		return mAltitudeGain;
	}
	
	public float getFloatValue(){
		return ((float)mAltitudeGain);
	}
}
