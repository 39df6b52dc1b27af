package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;

/**
 * Placeholder STV for the absolute slope; it does not calculate anything yet.
 */
public class StatisticValueSlopeAverage extends AStatisticValue {

	/**
	 * No issue by assuming that this variable is just used withim the STP instance which calls it.
	 * Moreover it is needed to get the value within other STV classes.
	 */
	public static int KEY = -3000000;
	
	/** The human readable name of this STV */
	private static final String NAME = "Absolute Slope";
	
	/** Some words to describe this STV a little bit more in detail */
	private static final String DESCRIPTION = "The absolute slope value shows the current slope in degree";
	
	public StatisticValueSlopeAverage(int key) {
		// This constructor does not set the static KEY, so StatisticValueSlopeAverage.KEY keeps
		// its initial value.
		super(key, NAME, DESCRIPTION);
	}

	public void receiveLocationUpdate(ILocation location) {

	}

	public String getFromatedValue() {
		return null;
	}
	
	public int getIntValue(){
		return 0;
	}

	public float getFloatValue() {
		return 0;
	}

}
