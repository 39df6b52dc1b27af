package fendelor.statistic.values;

import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.IStatisticFilter;
import fendelor.statistic.filter.StatisticFilterDistance;
import fendelor.statistic.filter.StatisticFilterStandstill;
import fendelor.util.Log;

/**
 * Implementation for the value class of the distance statistic.
 */
public class StatisticValueDistanceStart extends AStatisticValue {

	/**
	 * No issue by assuming that this variable is just used withim the STP instance which calls it.
	 * Moreover it is needed to get the value within other STV classes.
	 */
	public static int KEY = -3000000;
	
	/** The human readable name of this STV */
	private static final String NAME = "Distance (m)";
	
	/** Some words to describe this STV a little bit more in detail */
	private static final String DESCRIPTION = "Total distance from a start location to the current location";
	
	/**
	 * Define the threshold for the standstill test. If the device
	 * is standing streight the positioning accuracy is better.
	 * This accuracy is assumed as the incorrectnesse the STP assumes
	 * as a standstill.
	 */
	protected static final int THRESHOLD_STILLSTAND = 10;
	
	/** The old location just needed to calc the distance between two locations */
	private Coordinate mOldLocation = null;
	
	/** The new location just needed to calc the distance between two locations */
	private Coordinate mNewLocation = null;
	
	/** The total distance since the start of the session */
	private int mDistance = -3000000;
	
	/** The distance between to locations */
	private int mDeltaDistance = -3000000;
	
	/** Distance filter to find false GPS values */
	private IStatisticFilter mFilterDistance = null;
	
	/** Discriminate standstill and movement */
	private IStatisticFilter mFilterStandstill = null;

	/**
	 * This constructor initialises the fields of it's parent class
	 * and set the important information for the distance statistic
	 * value. The important information is needed to out put the
	 * value itself, or the name in the right kind (e.g. the name
	 * in the selected language or the right unit of the value).
	 */
	public StatisticValueDistanceStart(int key){
		super(key, NAME, DESCRIPTION);
		// The last instance built sets the class-wide static KEY.
		KEY = key;
	
		// The threshold of 10 is compared against the metre delta between fixes.
		mFilterStandstill = new StatisticFilterStandstill(THRESHOLD_STILLSTAND, 1);
		mFilterDistance = new StatisticFilterDistance();
		
		// This STV must come after the altitude STV; a wrong order is only logged.
		if(KEY < StatisticValueAltitude.KEY)
			Log.logError("EEROR: StatisticValue has a dependence to another value but has a false position in the vector! : "+ NAME);
		
	}
	
	/**
	 * This function gets the new and the old location object
	 * and compares these objects to get the difference between
	 * both positions, which is the distance between these to
	 * points on the earth coordinates.
	 */
	public void receiveLocationUpdate(ILocation location) {
		mNewLocation = location.getLocation();
				
		// The first fix only sets the anchor and starts the distance at 0. mIsValid is left
		// unchanged here.
		if(mOldLocation == null){	
			mOldLocation = mNewLocation;
			mDistance = 0;
		}else{
			// calc distance		
			mDeltaDistance = (int) mOldLocation.distance(mNewLocation);
			
			// calc standstill filter
			if(mFilterStandstill.checkIntValue(mDeltaDistance)){
				
				// On standstill the anchor stays put, so small jitter is not added up. The raw
				// delta stays readable through getDeltaDistance.
				mIsValid = true;
			
			// calc distance filter
			}else if(mFilterDistance.checkIntValue(mDeltaDistance)){
				
				// A rejected delta is set to -3000000, which StatisticValueSlope checks for before
				// it calculates.
				mDeltaDistance = -3000000;
				mIsValid = false;
				
			}else{
				
				// Only accepted deltas move the anchor and add to the total.
				mDistance +=  mDeltaDistance;
				mOldLocation = mNewLocation;
				mIsValid = true;
			}
		
		}
	}


	public String getFromatedValue() {
		return String.valueOf(mDistance);
	}
	
	public int getIntValue() {
		return mDistance;
	}
	
	public float getFloatValue() {
		return -3E06F;
	}
	
	/** Get the distance between two locations */
	public int getDeltaDistance(){
		// StatisticValueSlope reads this value, so it must update after this STV.
		return mDeltaDistance;
	}
}
