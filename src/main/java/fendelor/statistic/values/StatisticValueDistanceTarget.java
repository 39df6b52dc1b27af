package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.IStatisticProvider;
import fendelor.statistic.StatisticProvider;
import fendelor.track.Track;

/**
 * This class implements the distance to the end of the track or to the end of the training.
 * This stv tries to find the nearest point to the training track the user rides and caluclate the distance to the last
 * point of the track.
 */
public class StatisticValueDistanceTarget extends AStatisticValue{

	/**
	 * No issue by assuming that this variable is just used withim the STP instance which calls it.
	 * Moreover it is needed to get the value within other STV classes.
	 */
	public static int KEY = -3000000;
	 
	
	/** The human readable name of this STV */
	private static final String NAME = "Distance to the end of the current track";
	
	/** Some words to describe this STV a little bit more in detail */
	private static final String DESCRIPTION = "This statistic value show the total distance to the end of the current track.";

	
	/** The track the GPS system tries to navigate the athlets. */
	private Track mCurrentTrack = null;
	
	/** The distance to the end of the track. */
	private int mDistanceToTarget = -3000000;
	
	/** The STP instance */
	private IStatisticProvider mStatisticManager = null;
	
	
	/**
	 * The constructor initialises the STV superclass.
	 * @param key The primary key within the STP instance
	 */
	protected StatisticValueDistanceTarget(int key) {
		super(key, NAME, DESCRIPTION);
		KEY = key;
		mStatisticManager = StatisticProvider.getInstance();
	}

	public void receiveLocationUpdate(ILocation location) {
		//Check if there is a current track. This check is necessary to avoid false navigation.
		// If the track is a mandatory variable a check to avoid a nullpointer exception is needed
		if (mCurrentTrack == null) {
			// The track is fetched lazily and then kept for the session. This needs the provider
			// to be a StatisticProvider. While no track exists, each update tries again and
			// reports invalid.
			mCurrentTrack = (Track) ( (StatisticProvider) mStatisticManager).getTrack();
			if(mCurrentTrack == null){
				mIsValid = false;
				return;	
			}
		}
		
		// If to the calling location the next track point could not be found
		if ( mCurrentTrack.getNearestPoint(location.getLocation()) == -1){
			// getNearestPoint returning -1 means no nearest point was found; the distance falls
			// back to -3000000.
			mDistanceToTarget = -3000000;
			mIsValid = false;
			return;
		}
		
		// There is no need to call mCurrentTrack.getNearestPoint, because the filter uses the nearest point anyway! Only
		// if there is no other need for this piece of information this call is nessessary. Add something like (int index) at the
		// calling place.
		mDistanceToTarget = mCurrentTrack.getTrackLength(location.getLocation());
		mIsValid = true;
	}

	public String getFromatedValue() {
		return String.valueOf(mDistanceToTarget);
	}

	public int getIntValue() {
		// The distance is already given in meter.
		return mDistanceToTarget;
	}
	
	public float getFloatValue() {
		// The distance is already given in meter.
		return (float)mDistanceToTarget;
	}

}
