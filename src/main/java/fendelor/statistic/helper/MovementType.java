/*
 * Classifies how the user is moving by averaging recent speed readings. On construction it
 * registers itself with the statistic provider and looks up the speed value. Each notification
 * pushes the current speed into a 30-entry ring buffer, then maps the window mean onto walking,
 * biking, driving or error by fixed thresholds. getMovementType returns that category.
 */
package fendelor.statistic.helper;

import fendelor.statistic.IStatisticListener;
import fendelor.statistic.IStatisticProvider;
import fendelor.statistic.StatisticProvider;
import fendelor.statistic.values.StatisticValueSpeed;
import fendelor.util.Log;

public class MovementType implements IStatisticListener, IMovementType{

	
	// consts
	public static final int WALKING = 0x01;
	public static final int BIKING =0x02;
	public static final int DRIVING = 0x03;
	public static final int ERROR = 0x04;
	
	public static final float THRESHOLD_WALKING = 15;
	public static final float THRESHOLD_BIKING = 30;
	public static final float THRESHOLD_DRIVING = 130;
	
	private static final int WINDOWSIZE_MOVEMENT = 30;
	
	private float mUpdate = 0;
	private int mMovementType = -1;
	private IStatisticProvider mStatisticProvider = null;
	private RingBuffer mWindowMovement = null;
	private StatisticValueSpeed mStatisticSpeed = null;
	
	public MovementType(){
		mStatisticProvider = StatisticProvider.getInstance();
		mStatisticProvider.addListener(this);
		mWindowMovement = new RingBuffer(WINDOWSIZE_MOVEMENT);
		// Starts as WALKING, so a query made before the first notification still gets a defined
		// category.
		mMovementType = WALKING;
		mStatisticSpeed = (StatisticValueSpeed)mStatisticProvider.getStatistcValue(StatisticValueSpeed.KEY);
		if(mStatisticSpeed == null){
			Log.println("ERROR: " + this.getClass().getName() + ", no StatisticValueSpeed available!");
		}
	}
	

	public void notifyStatisticValueChange() {
		mUpdate = mStatisticSpeed.getFloatValue();
		// only moving speeds go into the window
		if(mUpdate > 0){
			mWindowMovement.insertElement(mUpdate);
		}
		mUpdate = mWindowMovement.calcMean();
		
		Log.println("MOVEMENT: Movementspeed =  " + mUpdate + ", wert = " + mStatisticSpeed.getFloatValue());
		
		// The thresholds are checked in rising order and each is exclusive: a mean of 20 is not
		// below 15 but is below 30, so it gives BIKING, and 130 or more gives ERROR.
		if(mUpdate < THRESHOLD_WALKING){
			mMovementType = WALKING;
		}else{
			if(mUpdate< THRESHOLD_BIKING){
				mMovementType = BIKING;
			}else{
				if(mUpdate< THRESHOLD_DRIVING){
					mMovementType = DRIVING;
				}else{
					mMovementType = ERROR;
				}
			}
		}
		
		Log.println("MOVEMENT: MovementType = " + mMovementType);
		
	}
	
	public int getMovementType(){
		return mMovementType;
	}

}
