package fendelor.location;

import java.util.Date;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.Orientation;
import javax.microedition.location.QualifiedCoordinates;

import fendelor.apps.common.Application;
import fendelor.apps.common.PhoneInfo;
import fendelor.protocol.nmea0183.ProtocolHandler;
import fendelor.protocol.nmea0183.SentenceBase;
import fendelor.util.DateHelper;
import fendelor.util.Executor;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.StringTokenizer;

/**
 * Location provider.
 */
public class LocationProviderInternal extends LocationProvider implements Runnable {
	private static final String NMEA = "application/X-jsr179-location-nmea";
	/**
	 * Location provider JSR179
	 */
	private javax.microedition.location.LocationProvider provider;
	/**
	 * Location listener
	 */
	private LocationListener mListener;
	/**
	 * Location state
	 */
	private int mState;
	/**
	 * Location invalid counter
	 */
	private int mValidlyCounter;
	/**
	 * Location last valid location
	 */
	private ILocation mLastLocation;
	/**
	 * Location qualifiedCoordinates
	 */
	private QualifiedCoordinates mNewQc;
	/**
	 * Whether the provider delivers usable course information
	 */
	private boolean hasCourseInfo;
	/**
	 * Whether the provider has reported a state change
	 */
	private boolean hasStateInfo;
	/**
	 * Location has orientation
	 */
	private boolean mHasOrientation;
	/**
	 * Location Protocol handler
	 */
	private ProtocolHandler nmeaSentence;
	/**
	 * Flag for compass support
	 */
	public static boolean needOrientation;
	/**
	 * Valid counter, we try 3 times to get correct
	 * Location data from JSR179 (if we have problems!).
	 */
	public int mValidCounter=0;


	/**
	 * Constructor
	 */
	public LocationProviderInternal() {
		mState=3;
		nmeaSentence = new ProtocolHandler();
		// phones exposing the Sony Ericsson IMEI property get no course information
		hasCourseInfo=(System.getProperty("com.sonyericsson.imei") == null);
	}

	/**
	 * @see fendelor.location.LocationProvider#getState()
	 */
	public int getState() {
		synchronized(mListeners) {
			// mState uses the same values as the JSR179 provider state. After the first
			// providerStateChanged the provider's own state is reported; without a provider it is
			// always 3.
			return (provider==null)?3:
				(hasStateInfo)?provider.getState():
					mState;
		}
	}

	public void setState(int state) {
		synchronized (mListeners) {
			mState=state;
		}
	}

	/**
	 * @see fendelor.location.LocationProvider#getLastKnownLocation()
	 */
	public ILocation getLastKnownLocation() throws Exception {
		if (provider==null) {
			return null;
		}
		Location l=javax.microedition.location.LocationProvider.getLastKnownLocation();
		if (l==null || !l.isValid()) {
			return null;
		}
		return getLocation(l);
	}
	/**
	 * @see fendelor.location.LocationProvider#hasOrientation()
	 */
	public boolean hasOrientation() {
		return this.mHasOrientation;
	}

	/**
	 * @see fendelor.location.LocationProvider#isActive()
	 */
	public boolean isActive() {
		return mListener!=null;
	}

	/**
	 * Start the location provider.
	 *
	 * @param interval not used, the provider is always asked every second
	 */
	public void start(int interval)	throws Exception	{
		// Check if we create the provider or we need to reset
		if (provider==null) {
			Criteria cr = new Criteria();
			mListener = new LocationListener(){
				public void locationUpdated(javax.microedition.location.LocationProvider provider, Location location) {
					colorSwitch();
					if (location != null) {
						// would have a valid location info
						if (location.getQualifiedCoordinates() == null || !location.isValid()) {
							// this is invalid, let it go on the third time!
							if(mValidCounter<2) {
								//wait to locate the device
								mValidCounter++;
								try{Thread.sleep(10);}catch(Exception e){}
							} else {
								// we got three invalid locations in a row,
								// report the provider as out of service
								mValidCounter=0;
								mState=2;
								Executor.exec((LocationProviderInternal)LocationProvider.This,123);
							}
						} else {
							// valid location, thus we reset the counter
							mValidCounter=0;
							// mState must be 1 before the notifier is built, because its
							// constructor drops any location whose quality level is -1, and that
							// happens whenever the state is not 1.
							mState=1;
							Executor.exec(new LocationNotifier(location),123);
						}
					} else {
						if (provider==null) {
							LocationProvider.This.notifyLocationListeners((LocationProvider)null);
						} else {
							LocationProvider.This.notifyLocationListeners(LocationProvider.This);
						}
					}
				}
				public void providerStateChanged(javax.microedition.location.LocationProvider provider, int state) {
					LocationProviderInternal.this.hasStateInfo=true;
					Executor.exec((LocationProviderInternal)LocationProvider.This,123);
				}
			};
			Orientation orientation = null;
			if	((4==PropertyManagerMe.getInstance().getPropertyInt("direction pointer"))
					|| (4==PropertyManagerMe.getInstance().getPropertyInt("compass"))
					|| (2==PropertyManagerMe.getInstance().getPropertyInt("compass"))) {
				try {
					orientation = Orientation.getOrientation();
				} catch (Exception e) {
					orientation = null;
				}
			}
			// only request speed and course where the device provides them
			if (hasCourseInfo) {
				cr.setCostAllowed(PropertyManagerMe.getInstance().getPropertyBool("agps"));
				cr.setSpeedAndCourseRequired(true);
				cr.setAltitudeRequired(true);
				if (PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_POWER_USAGE_HIGH)) {
					cr.setPreferredPowerConsumption(Criteria.POWER_USAGE_HIGH);
				}
				provider=javax.microedition.location.LocationProvider.getInstance(cr);
			}

			// Fall back to any provider without criteria; course is then no longer trusted.
			if (provider==null) {
				provider=javax.microedition.location.LocationProvider.getInstance(null);
				hasCourseInfo=false; // and we have to do it in anyway
			}

			if (provider==null) {
				mListener=null;
				throw new Exception("No LocationProvider found!");
			}
			// JSR179 interval of 1 second; -1 for timeout and max age selects the provider
			// defaults.
			provider.setLocationListener(mListener,1,-1,-1);
			mState=2;
			mHasOrientation=(orientation!=null && orientation.isOrientationMagnetic());
			Compass.setGeomagnetic(mHasOrientation);
		} else {
			// A second start only re-registers the listener and leaves state 3 for 2, keeping any
			// other state.
			provider.setLocationListener(mListener,1,-1,-1);
			if (mState==3) {
				mState=2;
			}
		}
	}
	/**
	 * Run notfication
	 */
	public void run() {
		LocationProvider.This.notifyLocationListeners((ILocation)null);
	}
	/**
	 * Reset the location provider.
	 */
	public void reset() {
		if (mListeners!=null) {
			if (provider!=null) {
				synchronized (mListeners) {
					if (!PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_PROVIDER_RESET)) {
						provider.reset();
					}
				}
			}
		}
	}
	/**
	 * Stop the location provider.
	 *
	 */
	public void stop() {
		synchronized (mListeners) {
			if (provider!=null) {
				// Reset runs before the listener is detached and the provider cleared, since reset
				// does nothing once provider is null.
				reset();
				provider.setLocationListener(null,0,0,0);
				mState=3;
				mListener=null;
				provider=null;
				LocationProvider.This.notifyLocationListeners((ILocation)null);
				Application.gc();
			}
		}
	}

	/**
	 * Transfers basic information to internal location
	 * transferLocation, used when we had more detailed info
	 * from NMEA than the JSR179 has !
	 *
	 *The location has already been parsed into loc
	 *now also copy the location information into sentence
	 */
	private ILocation transferLocation(ILocation loc,SentenceBase sentence) {
		sentence.setLocation(loc.getLocation());
		float course=loc.getCourse();
		float speed=loc.getSpeed();
		// Only a course in (0,360] and a positive speed replace the sentence's values. NaN, zero,
		// or the -1 used when course is unsupported leave the NMEA values in place.
		if (!Float.isNaN(course) && course > 0 && course<=360) {
			sentence.setCourse(course);
		}
		if (!Float.isNaN(speed) && speed > 0) {
			sentence.setSpeed(speed);
		}
		return sentence;
	}

	/**
	 * Make valid location from
	 *
	 * @param location located
	 *
	 */
	private ILocation getLocation(Location location) {
		final QualifiedCoordinates qc = location.getQualifiedCoordinates();
		double lat = qc.getLatitude();
		double lon = qc.getLongitude();
		// A latitude or longitude within ±0.1 degrees is treated as an unset fix and rejected, so
		// lat 0.05 gives null.
		if ((lat<.1 && lat>-.1) || (lon<.1 && lon>-.1)) {
			return null;
		}

		int satellites;
		String tmp = null;
		float accuracy;
		if (tmp!=null) {
			try	{
				satellites = Integer.parseInt(tmp);
			} catch(Exception e) {
				satellites = -1;
			}
		} else {
			satellites = -1;
		}
		final Coordinate coord = new Coordinate((mNewQc!=qc && mNewQc!=null)
				?new CoordinateInternal(qc)
				:new CoordinateInternal(qc).clone_2());
		// The course is -1 when the provider was obtained without speed and course criteria.
		final float course = hasCourseInfo?location.getCourse():-1;
		final float speed = location.getSpeed();
		final float hori = qc.getHorizontalAccuracy();
		final float vert = qc.getVerticalAccuracy();
		final float avghacc=Float.isNaN(hori)?0f:hori;
		final float avgvacc=Float.isNaN(vert)?0f:vert;
		// The larger of the two accuracies, divided by 20, with NaN counted as 0. For example,
		// h=100 and v=40 give 5.
		accuracy = (avghacc>avgvacc?avghacc:avgvacc)/20f;
		final int _satellites = satellites;
		mNewQc=qc;
		// else return an location!
		return new ILocation() {

			public float getPrecision() {
				return accuracy;
			}
			public Coordinate getLocation() {
				return coord;
			}
			public boolean isComplete() {
				return true;
			}
			public boolean hasLocation() {
				return true;
			}
			public float getCourse() {
				return course;
			}
			public float getSpeed() {
				return speed;
			}
			public int getQualityLevel() {
				boolean hasV = accuracy > 0;
					if (_satellites != -1) {
					if (mState == 1) {
					if (hasV && accuracy < 10 && _satellites > 4) {
						Log.println("q=4");
						return 4;
					}
					if (hasV && accuracy < 30 && _satellites > 3) {
						Log.println("q=3");
						return 3;
					}
					if (hasV && accuracy < 60 && _satellites > 3) {
						Log.println("q=2");
						return 2;
					}
					if (hasV && accuracy < 300 || _satellites > 2) {
						Log.println("q=1");
						return 1;
					}
					Log.println("q=0");
					return 0;
					}
				}
					else {
					// Without a satellite count, quality depends only on accuracy: below 10 gives
					// 4, below 30 gives 3, below 60 gives 2, below 300 gives 1, otherwise 0.
					// Outside state 1 it is -1.
					if (mState == 1) {
					if (hasV && accuracy < 10) {
						return 4;
					}
					if (hasV && accuracy < 30) {
						return 3;
					}
					if (hasV && accuracy < 60) {
						return 2;
					}
					if (hasV && accuracy < 300) {
						return 1;
					}
					return 0;
					}
				}
				return -1;
			}
			public int getSatelliteCount() {
				return _satellites;
			}
			public String toString() {
				return coord+" accuracy: " + accuracy+ " course: "+course+" speed: "+speed + " satellites: "+_satellites + " state: "+mState;
			}

		};
	}

	private class LocationNotifier implements Runnable {
		private ILocation loc=null;
		private String extraInfo=null;
		/**
		 * Constructor build up valid location
		 * @param l JSR179 location data
		 */
		public LocationNotifier(Location l) {
			if (l!=null) {
				loc=getLocation(l);
				// extraInfo is only fetched for locations that will be kept.
				if (loc!=null && loc.getQualityLevel()!=-1) {
					extraInfo=l.getExtraInfo(NMEA);
				} else {
					loc = null;
				}
			}
		}

		/**
		 * Notify location listeners
		 */
		public void run() {
			if (loc!=null) {
				try {
					// Extra info is split on '$' into separate NMEA sentences for the protocol
					// handler.
					if (extraInfo!=null && extraInfo.length()>10) { // currently this a primitive check!
						Log.logNmeaInfo(extraInfo);
						StringTokenizer tokenizer=new StringTokenizer(extraInfo,"$");
						String[] nmeaSentences = new String[tokenizer.countTokens()];
						int cnt=0;
						while ( tokenizer.hasMoreTokens() ) {
							nmeaSentences[cnt] = tokenizer.nextToken();cnt++;
						}
						SentenceBase sent=nmeaSentence.readSentence(nmeaSentences);
						if (loc!=null && sent!=null)	{
							loc=transferLocation(loc,sent);
						}
					}
				} catch(Exception e) {
					// drop the location when the NMEA data can not be parsed
					Log.logErrorNoUi("ERROR:", e);
					// A failure while reading NMEA data drops the whole fix, so it is counted as a
					// failed location below.
					loc=null;
				}
				if (Log.isNmeaLog()) {
					Log.logNmeaInfo(""+DateHelper.date2string(new Date())+" LOC: "+loc);
				}
				// When the new fix has no NMEA detail but the previous one did, it is written into
				// the previous sentence so that sentence's extra data stays available to
				// listeners.
				if (loc!=null && !(loc instanceof SentenceBase)&& mLastLocation instanceof SentenceBase) {
					loc=transferLocation(loc,(SentenceBase)mLastLocation);
				}
			}
			if (loc!=null) {
				// valid location reseet valid counter
				mValidlyCounter=0;
				mLastLocation=loc;
				Compass.evalCompass(loc);
				LocationProvider.This.adjustAltitude(loc);
				LocationProvider.This.notifyLocationListeners(loc);
			}	 else {
				// Failed fixes repeat the last good location to listeners; on the 11th failure in
				// a row it is forgotten and listeners get null.
				mValidlyCounter++;
				if (mValidlyCounter>10) {
					mValidlyCounter=0;
					mLastLocation=null;
				}
				LocationProvider.This.notifyLocationListeners(mLastLocation);
			}
		}
	}

}
