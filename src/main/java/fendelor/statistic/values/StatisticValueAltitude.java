/*
 * Tracks the absolute altitude from location updates and rejects readings that its altitude filter
 * flags. It keeps the last accepted value and the change between accepted readings, with -3000000
 * marking that no reading exists yet. The constructor overwrites the static KEY, which the
 * dependent altitude values use to find this one in the statistic provider.
 */
package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.IStatisticFilter;
import fendelor.statistic.filter.StatisticFilterAltitude;

public class StatisticValueAltitude extends AStatisticValue{

	// static
	public static int KEY = -3000000;
	
	// Const
	private static final String NAME = "Absolute Altitude (m)";
	private static final String DESCRIPTION = "The absolute altitude refers to the distance between see level and you current position.";
	
	// local
	private IStatisticFilter mAltitudeFilter = null;
	
	private int mNewAltitude = -3000000;
	private int mOldAltitude = -3000000;
	private int mDeltaAltitude = -3000000; // z.B. + oder - 100m
	
	public StatisticValueAltitude(int pKey) {
		super(pKey, NAME, DESCRIPTION);
		KEY = pKey;
		mAltitudeFilter = new StatisticFilterAltitude();
		
	}

	public void receiveLocationUpdate(ILocation pLocation) {
		mNewAltitude = (int) pLocation.getLocation().getAltitude();
		
		if(mAltitudeFilter.checkIntValue(mNewAltitude)){
			// we should filter this value
			mIsValid = false;
			// A rejected reading restores the last accepted altitude and clears the delta, so the
			// getters keep reporting the previous value.
			mNewAltitude = mOldAltitude;
			mDeltaAltitude = -3000000;
		}else{
			// The first accepted reading only becomes the baseline; validity and a delta appear
			// from the second accepted reading on.
			if(mOldAltitude != -3000000){
				mDeltaAltitude = mNewAltitude - mOldAltitude;
				mIsValid = true;
			}
			mOldAltitude = mNewAltitude;
		}
	}

	public String getFromatedValue() {
		return String.valueOf(mNewAltitude);
	}
	
	public int getIntValue(){
		return mNewAltitude;
	}
	
	public float getFloatValue(){
		return (float)mNewAltitude;
	}

	public int getDeltaAltitude(){
		return mDeltaAltitude;
	}
}
