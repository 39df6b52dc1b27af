package fendelor.statistic;

import fendelor.apps.common.Application;
import fendelor.apps.common.IApplication;
import fendelor.apps.common.ITrack;
import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;
import fendelor.statistic.helper.IMovementType;
import fendelor.statistic.helper.MovementType;
import fendelor.statistic.helper.TestListener;
import fendelor.statistic.values.StatisticValueAltitude;
import fendelor.statistic.values.StatisticValueAltitudeAverage;
import fendelor.statistic.values.StatisticValueAltitudeGain;
import fendelor.statistic.values.StatisticValueAltitudeLoss;
import fendelor.statistic.values.StatisticValueAltitudeMax;
import fendelor.statistic.values.StatisticValueAltitudeMin;
import fendelor.statistic.values.StatisticValueCalories;
import fendelor.statistic.values.StatisticValueDistanceStart;
import fendelor.statistic.values.StatisticValuePace;
import fendelor.statistic.values.StatisticValuePaceAverage;
import fendelor.statistic.values.StatisticValuePaceMax;
import fendelor.statistic.values.StatisticValueSpeed;
import fendelor.statistic.values.StatisticValueSpeedAverage;
import fendelor.statistic.values.StatisticValueSpeedMax;
import fendelor.statistic.values.StatisticValueTime;
import fendelor.util.Log;
import fendelor.util.VectorNS;

/**
 * singleton class to provide different ...
 * 
 */
public class StatisticProvider implements IStatisticProvider, IStatisticManager
{
	// object to handle events from gps provider
	private ILocationListener mGPSListener = null;

	// static values which should be provide by statistic provider
	private IMovementType mMovementType = null;

	// pool to hold all registered listeners
	private VectorNS mListenerPool = null;

	// pool to hold all statistic values
	private VectorNS mStatisticValuePool = null;

	// counter for enabled values
	private int mEnabledCounter = 0;

	// last index value to manage vector mStatisticPool
	private int mLastIndex = 0;

	// suspend update counter to supress gps lunches while
	// application start
	private int mSuspendCounter = 0;

	// time of update
	private long mUpdateTime = 0;

	// track which holds all gps data
	private ITrack mCurrentTrack = null;
	
	// reference to main application
	private IApplication mMainApplication = null;

	// counter to hold number of elements
	private static final int STATISTICVALUES = 15;

	// suspend gps events on start up
	private static final int SUSPEND_UPDATE = 15;

	// enumeration for access methods
	public static final int ENABLED = 1;
	/**
	 * Selectors for getStatistcValues. Any other value makes it return null.
	 */
	public static final int ALL = 2;

	// singleton
	private static StatisticProvider mMe = null;

	// class object used as lock while creating the singleton
	static Class mProviderClass;

	/**
	 * method to get a instance of StatisticProvider
	 * 
	 * @return IStatisticProvider
	 */
	public static IStatisticProvider getInstance()
	{
		// Lazy singleton. The instance is stored by the constructor itself, not taken from the
		// result of new.
		if( mMe == null )
		{
			Class providerClass = null;
			if( mProviderClass == null )
			{
				// Looked up by name. A missing class surfaces as NoClassDefFoundError.
				providerClass = loadClass( "fendelor.statistic.StatisticProvider");
				mProviderClass = providerClass;
			}
			else
				providerClass = mProviderClass;
			synchronized( providerClass)
			{
				// Checked again while holding the lock, since another caller may have created the
				// instance meanwhile.
				if( mMe == null )
				{
					new StatisticProvider();
				}
			}
		}
		return mMe;
	}


	/**
	 * Constructor StatisticProvider.
	 */
	private StatisticProvider()
	{
		super();
		Log.println("INFO: Constructor StatisticProvider!");
		// Makes this object the singleton that getInstance returns.
		mMe = this;
		mGPSListener = new GPSListener();
		
		// see above for information about number of elements
		// increase if more elements will be added in future
		// value will add a threshold for location object
		// creation at receiving a new update
		mListenerPool = new VectorNS(10);
		// The capacity matches the fifteen values inserted below.
		mStatisticValuePool = new VectorNS(STATISTICVALUES);

		// add new statistic values
		mStatisticValuePool.insertElementAt(
			new StatisticValueAltitude(mLastIndex), mLastIndex);
		// Each value receives its pool index as its type, so getStatistcValue(type) is a plain
		// index lookup. Keep the insert position and the constructor argument equal.
		mLastIndex++;
		mStatisticValuePool.insertElementAt(
			new StatisticValueAltitudeMax(mLastIndex), mLastIndex);
		mLastIndex++;
		mStatisticValuePool.insertElementAt(
			new StatisticValueAltitudeMin(mLastIndex), mLastIndex);
		mLastIndex++;
		mStatisticValuePool.insertElementAt(
			new StatisticValueAltitudeAverage(mLastIndex), mLastIndex);
		mLastIndex++;
		mStatisticValuePool.insertElementAt(
			new StatisticValueAltitudeGain(mLastIndex), mLastIndex);
		mLastIndex++;
		mStatisticValuePool.insertElementAt(
			new StatisticValueAltitudeLoss(mLastIndex), mLastIndex);
		mLastIndex++;
		mStatisticValuePool.insertElementAt(
			new StatisticValueSpeed(mLastIndex), mLastIndex);
		mLastIndex++;
		mStatisticValuePool.insertElementAt(
			new StatisticValueSpeedAverage(mLastIndex), mLastIndex);
		mLastIndex++;
		mStatisticValuePool.insertElementAt(
			new StatisticValueSpeedMax(mLastIndex), mLastIndex);
		mLastIndex++;
		mStatisticValuePool.insertElementAt(
			new StatisticValueDistanceStart(mLastIndex), mLastIndex);
		mLastIndex++;
		mStatisticValuePool.insertElementAt(
			new StatisticValuePace(mLastIndex), mLastIndex);
		mLastIndex++;
		mStatisticValuePool.insertElementAt(
			new StatisticValuePaceAverage(mLastIndex), mLastIndex);
		mLastIndex++;
		mStatisticValuePool.insertElementAt(
			new StatisticValuePaceMax(mLastIndex), mLastIndex);
		mLastIndex++;
		mStatisticValuePool.insertElementAt(
			new StatisticValueTime(mLastIndex), mLastIndex);
		mLastIndex++;

		// body weight 80kg, height 180cm, age 26...
		mStatisticValuePool.insertElementAt(
			new StatisticValueCalories(mLastIndex, true, 80, 26, 180), mLastIndex);
		// mLastIndex is now 15, equal to the pool size, and marks the end of the valid types.
		mLastIndex++;

		// enable all adding values
		mEnabledCounter = mStatisticValuePool.size();

		// provide instances of non statistic values
		mMovementType = new MovementType();
		
		// add movementType as statistic listener
		addListener((IStatisticListener) mMovementType);
	}


	/**
	 * Method start
	 * @see fendelor.statistic.IStatisticProvider#start()
	 */
	public void start() throws Exception
	{
		// Clearing the counter means the first 16 updates after every start are skipped again.
		Log.println("INFO: StatisticProvider started!");
    	//reset suspend counter to supress gps lunches after gps fix
		mSuspendCounter = 0;
		
		// register gps provider
		LocationProvider.getInstance().addLocationListener(mGPSListener);
		
		new TestListener();
	}


	/**
	 * Method stop
	 * @see fendelor.statistic.IStatisticProvider#stop()
	 */
	public void stop() throws Exception
	{
		Log.println("INFO: StatisticProvider stopped!");
		
		// unregister gps provider
		LocationProvider.getInstance().removeLocationListener(mGPSListener);
	}


	/**
	 * Method addListener
	 * 
	 * @param sListener
	 */
	public void addListener(IStatisticListener sListener)
	{
		// Duplicates are ignored, so a listener is notified at most once per update.
		if (!mListenerPool.contains(sListener))
			mListenerPool.addElement(sListener);
	}


	/**
	 * Method removeListener
	 * 
	 * @param sListener
	 */
	public void removeListener(IStatisticListener sListener)
	{
		mListenerPool.removeElement(sListener);
	}


	/**
	 * Method getStatistcValue
	 * 
	 * @param valueType
	 * 
	 * @return AStatisticValue
	 */
	public AStatisticValue getStatistcValue(int valueType)
	{
		// return if valueType index is to high
		if(valueType >= mLastIndex) return null;
		
		// valueType is the pool index assigned in the constructor.
		return (AStatisticValue) mStatisticValuePool.elementAt(valueType);
	}


	/**
	 * Method enableStatisticValue
	 * 
	 * @param valueType
	 */
	public void enableStatisticValue(int valueType)
	{
		((AStatisticValue) mStatisticValuePool.elementAt(valueType))
			.enable(true);
		// The count changes whatever the previous state was, so enable a value only while it is
		// disabled. getStatistcValues sizes its array from this count.
		mEnabledCounter++;
	}


	/**
	 * Method disableStatisticValue
	 * 
	 * @param valueType
	 */
	public void disableStatisticValue(int valueType)
	{
		((AStatisticValue) mStatisticValuePool.elementAt(valueType))
			.enable(false);
		// Likewise, disable a value only while it is enabled.
		mEnabledCounter--;
	}


	/**
	 * Method getStatistcValues
	 * 
	 * @param type
	 * 
	 * @return Object[]
	 */
	public Object[] getStatistcValues(int type)
	{
		// return nothing if statistic value pool is empty
		if (mStatisticValuePool.isEmpty()) return null;
		
		// get all statistic values in pool
		if (type == ALL) return mStatisticValuePool.getAllElements();

		// get only enabled statistic values
		if (type == ENABLED)
		{
			// The array is sized from the counter. If more values are enabled than counted, the
			// extras are left out. If fewer, the trailing slots stay null.
			Object[] miniPool = new Object[mEnabledCounter];
			int counter = 0;
			for (int i = 0; i < mStatisticValuePool.size(); i++)
			{
				if (((AStatisticValue) mStatisticValuePool.elementAt(i))
					.isEnabled())
				{
					if(counter < miniPool.length){
						miniPool[counter] = mStatisticValuePool.elementAt(i);
					}
					counter++;
				}
			}
			// return only enabled values this could be empty if all values were disabled
			return miniPool;
		}
		return null;
	}


	/**
	 * Method getNumberOfValue
	 * 
	 * @return int
	 */
	public int getNumberOfValue()
	{
		// Returns the constant, not the pool size. Both are 15 and must be kept equal when values
		// are added.
		return STATISTICVALUES;
	}


	/**
	 * Method getUpdateTime
	 * 
	 * @return long
	 */
	public long getUpdateTime()
	{
		return mUpdateTime;
	}


	/**
	 * Method receivedGPSUpdate
	 * 
	 * @param actLocation
	 */
	public void receivedGPSUpdate(ILocation actLocation)
	{
		// don't use gps update in suspend mode
		if (mSuspendCounter > SUSPEND_UPDATE)
		{
			// Reached only after 16 skipped updates: the else branch counts from 0 to 15, and then
			// the counter exceeds SUSPEND_UPDATE.
			for (int i = 0; i < mStatisticValuePool.size(); i++)
			{
				if (((AStatisticValue) mStatisticValuePool.elementAt(i))
					.isEnabled())
				{
					((AStatisticValue) mStatisticValuePool.elementAt(i))
						.receiveLocationUpdate(actLocation);
				}
			}
			// Listeners run after all the values are updated, so they read the new state.
			notifyAllStatisticListener();
		}
		else
		{
			Log.println("INFO: suspend!");
			mSuspendCounter++;
		}
	}


	/**
	 * Method notifyAllStatisticListener
	 */
	private void notifyAllStatisticListener()
	{
		// Notified in registration order. mMovementType, added in the constructor, is first unless
		// it has been removed.
		for (int i = 0; i < mListenerPool.size(); i++)
			((IStatisticListener) mListenerPool.elementAt(i))
				.notifyStatisticValueChange();
	}


	/**
	 * Method setTrack
	 * 
	 * @param track
	 */
	public void setTrack(ITrack track)
	{
		mCurrentTrack = track;
	}

	
	/**
	 * Method getTrack
	 * @see fendelor.statistic.IStatisticManager#getTrack()
	 */
	public ITrack getTrack()
	{
		// On first use this falls back to the application's track and keeps it. setTrack replaces
		// it.
		if( mCurrentTrack == null){
			if( mMainApplication == null){
				mMainApplication = Application.getInstance();
			}
			mCurrentTrack = mMainApplication.getTrack();
		}
		return mCurrentTrack;
	}
	

	/**
	 * loads a class by its name
	 * @param name
	 * @return the loaded class
	 */
	static Class loadClass( String name)
	{
		try
		{
			return Class.forName( name);
		}
		catch( ClassNotFoundException ex)
		{
			// Turns the checked exception into an error so getInstance need not declare it.
			throw new NoClassDefFoundError( ex.getMessage());
       }
	}


	/**
	 * 
	 * @return Returns the movementTypeInstance.
	 */
	public IMovementType getMovementTypeInstance()
	{
		return mMovementType;
	}

	/**
	 * class to handle events of a gps provider
	 * @see ILocationListener
	 *
	 */
	public class GPSListener implements ILocationListener {

		/**
		 * method to pass gps information to the application
		 * @see ILocationListener
		 * @param provider
		 * @param locationInfo
		 */
		public void locationUpdated(LocationProvider provider, ILocation locationInfo)
		{
			
				// A null update is dropped and leaves the update time unchanged.
				if( locationInfo != null){
					// Stamped before the provider handles the update, so the time also changes for
					// updates skipped while suspended.
					mUpdateTime = System.currentTimeMillis();
					((IStatisticManager)StatisticProvider.getInstance()).receivedGPSUpdate(locationInfo);
				}
		}
		
		/**
		 * return the priority of this listener
		 * @return prioritiy
		 */
		public int getPriority(){
			return 0;
		}
	}

}
