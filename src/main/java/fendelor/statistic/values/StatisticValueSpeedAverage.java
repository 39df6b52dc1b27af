package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.IStatisticProvider;
import fendelor.statistic.StatisticProvider;
import fendelor.statistic.helper.RingBuffer;
import fendelor.util.Log;

/**
 * This class is the STV class which implements the calulation of the average speed over the
 * values stored in a ring buffer.
 *
 */
public class StatisticValueSpeedAverage extends AStatisticValue {

	
	/**
	 * No issue by assuming that this variable is just used withim the STP instance which calls it.
	 * Moreover it is needed to get the value within other STV classes.
	 */
	public static int KEY = -3000000;
	
	/** The human readable name of this STV */
	private static final String NAME = "Average Speed (km/h)";

	/** Some words to describe this STV a little bit more in detail */
	private static final String DESCRIPTION = "The average speed value shows the accumlated speed values over a certain period of time.";
	
	/** The size of the ringbuffer */
	private static final int WINDOWSIZE = 18000;
	
	/** The buffer to store the values of the input STV */
	private RingBuffer mWindow = null;	
	
	/** Holds the key of the pointer to the speed STV */
	private int mKeySpeed = -3000000;
	
	/** The STP instance we get the pointer to the speed STV and get the SCALE value of this STV */
	private IStatisticProvider mStatisticProvider = null;
	

	/**
	 * Constructor
	 */
	public StatisticValueSpeedAverage(int key) {
		
		// The speed STV must already be registered, because its scale is read before this object
		// is set up.
		super(key, NAME, DESCRIPTION, StatisticProvider.getInstance().getStatistcValue(StatisticValueSpeed.KEY).getScale());
		KEY = key;
		mWindow = new RingBuffer(WINDOWSIZE);
		
		mStatisticProvider = StatisticProvider.getInstance();
		mKeySpeed = StatisticValueSpeed.KEY;	
			
		if(KEY < mKeySpeed)
			Log.logError("EEROR: StatisticValue has a dependence to another value but has a false position in the vector! : "+ NAME);
			
	}

	public void receiveLocationUpdate(ILocation location) {
		
		// Only valid, positive speeds enter the window, so standstill periods are not part of the
		// mean.
		if(mStatisticProvider.getStatistcValue(mKeySpeed).isValid() == true &&
		   mStatisticProvider.getStatistcValue(mKeySpeed).getFloatValue() > 0.0f ){
			
			// The window stores plain km/h floats, not values scaled by SCALE.
			mWindow.insertElement(mStatisticProvider.getStatistcValue(mKeySpeed).getFloatValue());

		}
	}

	public String getFromatedValue() {
		return String.valueOf(mWindow.calcMean());
	}
	
	public int getIntValue(){
		// This is the mean multiplied by SCALE and truncated, like
		// StatisticValueSpeed.getIntValue.
		return (int)(mWindow.calcMean() * mStatisticProvider.getStatistcValue(mKeySpeed).getScale());
	}

	public float getFloatValue() {
		return mWindow.calcMean();
	}

}
