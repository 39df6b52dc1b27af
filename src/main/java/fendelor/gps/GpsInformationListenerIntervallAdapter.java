package fendelor.gps;

import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;

/**
 * Diese Klasse erlaubt auf elegante Art und Weise seinen ILocationListener auf ein
 * definiertes Zeit- oder Distanzintervall eingrenzen.
 * 
 */
public class GpsInformationListenerIntervallAdapter implements
		ILocationListener {

	/**
	 * Milliseconds that must pass between two distance checks.
	 */
	private static final int MIN_TIME_INTERVAL_FOR_DISTANCE_CALCULATION = 1000;

	ILocationListener mListener;

	long mTimeUpdateIntervall;

	long mDistanceUpdateIntervall;

	long mLastUpdateTime;

	long mLastDistanceCheckTime;

	Coordinate mLastPosition;

	boolean mHasSatellites;

	/**
	 * 1000 means that side of the precision filter is off.
	 */
	float mMinQuality = 1000;

	float mMaxQuality = 1000;

	/**
	 * The time interval is in milliseconds. The distance is in the units of Coordinate.distance().
	 * Zero disables either check.
	 */
	public GpsInformationListenerIntervallAdapter(ILocationListener listener,
			int timeUpdateInterval, int distanceUpdateIntervall,
			float minQuality, float maxQuality) {
		mListener = listener;
		mTimeUpdateIntervall = timeUpdateInterval;
		mDistanceUpdateIntervall = distanceUpdateIntervall;
		mLastUpdateTime = 0;
		mMinQuality = minQuality;
		mMaxQuality = maxQuality;

		// check if this location provider will provide satellites
		mHasSatellites = LocationProvider.getType() == 1;
	}

	public GpsInformationListenerIntervallAdapter(ILocationListener listener,
			int timeUpdateInterval, int distanceUpdateIntervall) {
		this(listener, timeUpdateInterval, distanceUpdateIntervall, 1000, 1000);
	}

	public GpsInformationListenerIntervallAdapter(ILocationListener listener,
			int timeUpdateInterval) {
		this(listener, timeUpdateInterval, 0);
	}

	public void locationUpdated(LocationProvider provider, ILocation location) {

		if (provider == null)
			return;

		// Any state other than 1, or a null location, is forwarded at once, bypassing every
		// filter; it does not update the last time or position.
		if (provider.getState() != 1
				|| location == null) {
			// Connection is not available or has changed to something
			// different, so just forward it to the listener
			mListener.locationUpdated(provider, location);
			return;
		}

		// check quality filter (if needed)
		float precision = location.getPrecision();
		// A precision of -1 skips the quality filter.
		if (precision != -1.0F) {
			if (mMinQuality != 1000 && precision < mMinQuality) {
				return;
			}
			if (mMaxQuality != 1000 && precision > mMaxQuality) {
				return;
			}
		}

		if (location instanceof IGpsInformation) {
			// do not send updates if we have fewer than 3 satellites right now
			// (and we did have them at least once)
			IGpsInformation gpsLocation = (IGpsInformation) location;
			// Fixes with fewer than 3 satellites are dropped only once mHasSatellites is set;
			// before that they pass.
			if (gpsLocation.getSatelliteCount() < 3) {
				if (mHasSatellites)
					return;
			} else {
				mHasSatellites = true;
			}
		}

		// call the listener if the intervall's have been reached
		boolean sendLocation = false;

		long timeDiff = 0;
		long distanceDiff = 0;
		long now = System.currentTimeMillis();

		// first check time diff
		if (mTimeUpdateIntervall > 0) {
			timeDiff = now - mLastUpdateTime;

			// A last time of 0 forces the first fix through. Example: interval 1000 and last send
			// at 5000: now 6001 sends, 6000 does not.
			if (mLastUpdateTime == 0 || timeDiff > mTimeUpdateIntervall) {
				sendLocation = true;
			}
		}

		// update is not needed because of the time intervall => check
		// the distance (if needed)
		if (!sendLocation && mDistanceUpdateIntervall > 0) {
			if (mLastPosition == null) {
				sendLocation = true;
			} else {
				// but only check the distance once per
				// MIN_TIME_INTERVAL_FOR_DISTANCE_CALCULATION millis
				timeDiff = now - mLastDistanceCheckTime;

				if (!sendLocation
						&& timeDiff > MIN_TIME_INTERVAL_FOR_DISTANCE_CALCULATION) {
					// The check time advances even when nothing is sent, so distance is computed
					// at most once per 1000 ms.
					mLastDistanceCheckTime = now;

					// Measured from the last sent position, not the last checked one, so slow
					// drift still adds up. The int cast truncates.
					distanceDiff = (int) Math.abs(location.getLocation()
							.distance(mLastPosition));
					if (distanceDiff > mDistanceUpdateIntervall) {
						sendLocation = true;
					}
				}
			}
		}

		if (sendLocation) {
			// Any send resets both the time and the distance baselines.
			mLastUpdateTime = now;
			mLastPosition = location.getLocation();
			mListener.locationUpdated(provider, location);
		}
	}

	public int getPriority() {
		return 2;
	}
}
