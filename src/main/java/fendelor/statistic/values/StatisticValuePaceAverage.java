package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.StatisticProvider;
import fendelor.statistic.helper.RingBuffer;
import fendelor.util.Log;

/**
 * This class calculates the average pace of a training session.
 * <br>
 * This values stv doesn't use an accumulator, because the value transformed(pace) value is calculated on the spot.
 *
 */
public class StatisticValuePaceAverage extends AStatisticValue{

	/**
	 * No issue by assuming that this variable is just used withim the STP instance which calls it.
	 * Moreover it is needed to get the value within other STV classes.
	 */
	public static int KEY = -3000000;
	
	/** The human readable name of this STV */
	private static final String NAME = "Average Pace (min/km)";
	
	/** Some words to describe this STV a little bit more in detail */
	private static final String DESCRIPTION = "This statistic value shows the average pace in min per km!";

	/** The size of the ringbuffer */
	private static final int WINDOWSIZE = 18000;
	
	/** Holds the prerequisit value for this calculation*/
	private AStatisticValue mPaceValue = null;
	
	/** The buffer for the pace values*/
	private RingBuffer mWindow = null;
	
	/**
	 * Constructor 
	 */
	public StatisticValuePaceAverage(int key) {
		super(key, NAME, DESCRIPTION );
		KEY = key;
		// The window holds at most WINDOWSIZE pace samples.
		mWindow = new RingBuffer(WINDOWSIZE);
		
		
		if(KEY < StatisticValuePace.KEY)
			Log.println("ERROR: " + this.getClass().getName() + ", current Key is smaller than StatisticValuePace! " + KEY );

		
		// This can still be null if the pace STV is not registered yet; it is looked up again on
		// update.
		mPaceValue = StatisticProvider.getInstance().getStatistcValue(StatisticValuePace.KEY);
		
	}

	public void receiveLocationUpdate(ILocation location) {
				
		if( mPaceValue == null ){
			mPaceValue = StatisticProvider.getInstance().getStatistcValue(StatisticValuePace.KEY);
			if( mPaceValue == null ){
				Log.println("ERROR: " + this.getClass().getName() + ", no StatisticValuePace instance!");
				return;
			}
		}
		
		// Zero paces from standstill are left out, so stopping does not pull the mean down.
		if( mPaceValue.isValid() && mPaceValue.getFloatValue() > 0.0f ){ // pace value available and valid
			mWindow.insertElement(mPaceValue.getFloatValue());
		}
	}

	public String getFromatedValue() {
		return String.valueOf(mWindow.calcMean());
	}
	
	public int getIntValue(){
		// This uses calcMeanInt, while the other getters use calcMean.
		return mWindow.calcMeanInt();
	}

	public float getFloatValue() {
		return mWindow.calcMean();
	}


}
