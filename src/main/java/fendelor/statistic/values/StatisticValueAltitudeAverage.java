/*
 * Averages the absolute altitude over a sliding window. On each location update it asks the
 * provider for the altitude value by its key and, only when that value is valid, pushes its
 * integer altitude into a ring buffer. Every getter reports the buffer mean, which is 0 until a
 * valid reading arrives, and getIntValue truncates that mean.
 */
package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.IStatisticProvider;
import fendelor.statistic.StatisticProvider;
import fendelor.statistic.helper.RingBuffer;
import fendelor.util.Log;

public class StatisticValueAltitudeAverage extends AStatisticValue{
	
	// static
	public static int KEY = -3000000;
	
	// Const
	private static final String NAME = "Average Altitude (m)";
	private static final String DESCRIPTION = "The average altitude value is a accumlated value over a certain period of time.";
	
	private RingBuffer mWindow = null; // enter all entities here
	/**
	 * 18000 entries: once the window is full, the oldest reading drops out with each new one.
	 */
	private static final int WINDOWSIZE = 30 * 600; 
	
	private IStatisticProvider mStatisticProvider = null;
	
	// helper -- have prerequsits
	private int mKeyAltitude = -3000000;

	public StatisticValueAltitudeAverage(int pKey) {
		super(pKey, NAME, DESCRIPTION);
		KEY = pKey;
		mWindow = new RingBuffer(WINDOWSIZE);
		mKeyAltitude = StatisticValueAltitude.KEY;
		mStatisticProvider = StatisticProvider.getInstance();
		
		// The check only logs when this key is below the altitude key; construction goes on either
		// way.
		if (KEY < mKeyAltitude){
			Log.logError("EEROR: StatisticValue has a dependence to another value but has a false position in the vector! : "+NAME);
		}
		
	}

	public void receiveLocationUpdate(ILocation pLocation) {
		if(mStatisticProvider.getStatistcValue(mKeyAltitude).isValid()){
			mWindow.insertElement(mStatisticProvider.getStatistcValue(mKeyAltitude).getIntValue());
		}
	}

	public String getFromatedValue() {
		return String.valueOf(mWindow.calcMean());
	}
	public int getIntValue(){
		return (int)mWindow.calcMean();
	}
	
	public float getFloatValue(){
		return mWindow.calcMean();
	}
}
