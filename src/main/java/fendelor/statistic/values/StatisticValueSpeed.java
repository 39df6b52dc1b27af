package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.IStatisticFilter;
import fendelor.statistic.filter.StatisticFilterSpeed;
import fendelor.statistic.filter.StatisticFilterStandstill;

/**
 * This class implements the statistic value object of the speed of the location receiver device.
 * Just the actual speed value will be stored here because the location class itself will deliver 
 * the last received chagne in location and if two locations are just one or two seconds away 
 * there will be no differences which is of interest! So the average speed may be nicer than 
 * a frenetic changing speed value.
 */
public class StatisticValueSpeed extends AStatisticValue {

	
	/**
	 * No issue by assuming that this variable is just used withim the STP instance which calls it.
	 * Moreover it is needed to get the value within other STV classes.
	 */
	public static int KEY = -3000000;
	
	/** The scale of this statistical value */
	public static final int SCALE = 1000;
	
	/** The human readable name of this STV */
	private static final String NAME = "Absolute Speed (km/h)";

	/** Some words to describe this STV a little bit more in detail */
	private static final String DESCRIPTION = "The absolute Speed shows the current speed in km/h.";
	
	/**
	 * Define the threshold for the standstill test. If the device
	 * is standing streight the positioning accuracy is better.
	 * This accuracy is assumed as the incorrectnesse the STP assumes
	 * as a standstill.
	 */
	private static final float THRESHOLD_STILLSTAND = 1.0f;
	
	/** Factor to convert m/s into km/h */
	private static final float KM_PER_H = 3.6f;
	
	/** The speed filter tests the absolute speed value on correctness on an absolute level */
	private IStatisticFilter mFilterSpeed = null;
	
	/** The standstill filter discriminates between movement and standstill */
	private IStatisticFilter mFilterStandstill = null;
	
	/** The new calculated speed array content */
	private float mNewSpeed = -3E06F;
	
	/** The old calculated speed array content */
	private float mOldSpeed = -3E06F;	
	
	/**
	 * This constructor initialises the fields of it's parent class
	 * and set the important information for the speed statistic
	 * value. The important information is needed to out put the
	 * value itself, or the name in the right kind (e.g. the name
	 * in the selected language or the right unit of the value).
	 */
	public StatisticValueSpeed(int key){
		
		// SCALE is passed to the superclass; StatisticValueSpeedAverage and StatisticValueSpeedMax
		// read it back through getScale().
		super(key, NAME, DESCRIPTION, SCALE);
		KEY = key;
		
		// set filters
		mFilterStandstill = new StatisticFilterStandstill( THRESHOLD_STILLSTAND, 2 );
		// Both filters get values in km/h, so the standstill threshold of 1.0 means 1 km/h.
		mFilterSpeed = new StatisticFilterSpeed();
	}

	/**
	 * Converts the received speed into km/h and filters standstill and false values.
	 */
	public void receiveLocationUpdate(ILocation location) {
		// provider gives m/s speed
		mNewSpeed = location.getSpeed() * KM_PER_H;	// kmh		

		
		// new speed value is a standstill 
		if( mFilterStandstill.checkFloatValue( mNewSpeed ) ){
			// A standstill counts as a valid speed of 0. The averaging STVs skip it because it is
			// not positive, and pace turns it into 0.
			mIsValid = true;
			mNewSpeed = 0.0f;
			
			
		// false speed value
		}else if( mFilterSpeed.checkFloatValue(mNewSpeed) ){

			// A rejected value is reported as invalid, but the display keeps the last accepted
			// speed, or 0 before any was accepted.
			mIsValid = false;
			// old mean value is here valid!
			if(mOldSpeed != -3E06F)
				mNewSpeed = mOldSpeed;
			else
				mNewSpeed = 0.0f;
				
		// new speed value is OK
		}else{

			mIsValid = true;
			// Only accepted speeds update mOldSpeed.
			mOldSpeed = mNewSpeed;
		}

	}
	
	public float getFloatValue(){
		return mNewSpeed;
	}
	
	public int getIntValue(){
		float scale = SCALE;
		// The int value is in 1/SCALE km/h, for example 18.5 km/h gives 18500.
		return (int) ( mNewSpeed * scale);
	}
	
	
	public String getFromatedValue() {
		return String.valueOf(mNewSpeed);
	}
}
