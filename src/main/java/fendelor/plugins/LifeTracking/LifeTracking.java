/*
 * Sends the device's position to a configurable address while live tracking is switched on. init
 * registers the plugin's settings and applies the stored on/off value through propertyChanged.
 * propertyChanged attaches or detaches an interval-filtered GPS listener on the application's
 * provider. Each accepted location becomes an NMS message held in mNms, which run sends
 * asynchronously via Executor. uninit, propertyChanged and the handoff of mNms all synchronize on
 * this instance.
 */
package fendelor.plugins.LifeTracking;

import fendelor.apps.common.IApplication;
import fendelor.apps.common.IProvider;
import fendelor.gps.GpsInformationListenerIntervallAdapter;
import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;
import fendelor.nms.NMS;
import fendelor.util.Executor;
import fendelor.util.IPropertyListener;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.PropertyValidatorInteger;

public class LifeTracking implements IPropertyListener, ILocationListener, Runnable
{
    static final String PLUGIN_NAME = "Live Tracking";
    static final String PROPERTY_LIFE_TRACK = "live track";
    static final String PROPERTY_LIFE_TRACK_INTERVALL_SECONDS = "live intervall seconds";
    static final String PROPERTY_LIFE_TRACK_INTERVALL_METERS = "live intervall meters";
    static final String PROPERTY_LIFE_TRACK_ADDRESS = "live address";
    static final String PROPERTY_LIFE_TRACK_NAME = "live name";
    /**
     * Group id returned by the property menu and shared by all five settings.
     */
    private static int GRP_LIFE_TRACK;
    private static IApplication mApp;
    private static LifeTracking mThis;

    public static String getPluginName()
    {
        return PLUGIN_NAME;
    }

    /**
     * Legt die Einstellungen für das Live Tracking an.
     * 
     * @throws Exception
     */
    public static void init(IApplication app) throws Exception
    {
        mApp = app;
        mThis = new LifeTracking();
        // The menu's return value is cast to Integer, so it must be one here.
        GRP_LIFE_TRACK = ((Integer) mApp.getPropertyMenu().addMenuItem(getPluginName(), null, null, null)).intValue(); //$NON-NLS-1$
        // A single validator limits both interval settings to 1..100000; at the upper bound the
        // seconds value becomes 100000000 ms, which still fits in an int.
        PropertyValidatorInteger validator = new PropertyValidatorInteger(1, 100000);
        // Only this on/off entry is given the instance, which implements IPropertyListener;
        // propertyChanged reacts only to this property name.
        PropertyManagerMe.getInstance().setPropertyTypeInfo(
            PROPERTY_LIFE_TRACK,
            "0", new PropertyTypeInfo(GRP_LIFE_TRACK, 2, 2, null, //$NON-NLS-1$
                null, mThis, getPluginName()));
        PropertyManagerMe.getInstance().setPropertyTypeInfo(
            PROPERTY_LIFE_TRACK_NAME,
            "Hello, here I am!", new PropertyTypeInfo(GRP_LIFE_TRACK, 1, 0, null, //$NON-NLS-1$
                null, "Name:")); //$NON-NLS-1$
        PropertyManagerMe.getInstance().setPropertyTypeInfo(
            PROPERTY_LIFE_TRACK_ADDRESS,
            "www.tracking.example/live/lifetrack.jsp", new PropertyTypeInfo(GRP_LIFE_TRACK, 1, 0, null, //$NON-NLS-1$
                null, "Adresse:")); //$NON-NLS-1$
        PropertyManagerMe.getInstance().setPropertyTypeInfo(
            PROPERTY_LIFE_TRACK_INTERVALL_SECONDS,
            "20", new PropertyTypeInfo(GRP_LIFE_TRACK, 3, 2, //$NON-NLS-1$
                "Track Punkte werden in diesem Zeitintervall aufgezeichnet.", validator, "Trackpunkt alle XX Sekunden")); //$NON-NLS-1$ //$NON-NLS-2$
        PropertyManagerMe.getInstance().setPropertyTypeInfo(
            PROPERTY_LIFE_TRACK_INTERVALL_METERS,
            "50", new PropertyTypeInfo(GRP_LIFE_TRACK, 3, 2, //$NON-NLS-1$
                "Track Punkte werden in diesem Längenintervall aufgezeichnet.", validator, "Trackpunkt alle XX Meter")); //$NON-NLS-1$ //$NON-NLS-2$
        // Applies the stored value at once, so tracking starts during init if the property already
        // reads "true".
        mThis.propertyChanged(PROPERTY_LIFE_TRACK);
        mApp.registerComponent(getPluginName(), mThis);
    }

    public static void uninit(IApplication app)
    {
        // If init never ran or no application is given there is nothing to detach, but the static
        // references are cleared in every case.
        if ((mThis != null) && (app != null))
        {
            synchronized (mThis)
            {
                // Clearing mRun under the lock stops locationUpdated from queuing further
                // messages, even if the provider still delivers updates.
                mThis.mRun = false;
                IProvider provider = app.getProvider();
                if ((provider != null) && (mThis.mListener != null))
                {
                    try
                    {
                        provider.removeLocationListener(mThis.mListener);
                    }
                    catch (Exception e)
                    {
                        Log.logErrorNoUi("Live tracking error", e); //$NON-NLS-1$
                    }
                }
            }
        }
        mApp = null;
        mThis = null;
    }

    /**
     * True only while the "live track" property reads exactly "true"; any other value, null
     * included, means off.
     */
    private boolean mRun;
    private String mAddress;
    private String mName;
    /**
     * Latest message built by locationUpdated and sent by run; only the most recent one is held.
     */
    private NMS mNms;
    /**
     * Created lazily by getLocationListener and reused afterwards, so the same object is added and
     * removed.
     */
    private GpsInformationListenerIntervallAdapter mListener = null;

    public synchronized void propertyChanged(String name) throws Exception
    {
        if (name.equals(PROPERTY_LIFE_TRACK))
        {
            // Name and address are re-read only here, so edits to them take effect the next time
            // the on/off property changes.
            mRun = "true".equals(PropertyManagerMe.getInstance().getProperty(name)); //$NON-NLS-1$
            mName = PropertyManagerMe.getInstance().getProperty(PROPERTY_LIFE_TRACK_NAME);
            mAddress = PropertyManagerMe.getInstance().getProperty(PROPERTY_LIFE_TRACK_ADDRESS);
            IProvider provider = mApp.getProvider();
            // Without a provider only the fields are updated and no listener is attached.
            if (provider != null)
            {
                if (mRun)
                {
                    // hole listener
                    getLocationListener();
                    // trage listener ein
                    provider.addLocationListener(mListener);
                }
                else
                {
                    // trage listener aus
                    provider.removeLocationListener(mListener);
                }
            }
        }
    }

    public void locationUpdated(LocationProvider provider, ILocation location)
    {
        // Ignores the update unless the provider reports state 1 and the location carries a valid
        // coordinate.
        if ((provider == null) || (provider.getState() != 1))
            return;
        if ((location == null) || (!location.hasLocation()))
            return;
        Coordinate coord = location.getLocation();
        if (!coord.isValid())
            return;
        // sende koordinate
        if (mRun)
        {
            if ((mAddress != null) && (mAddress.length() > 0))
            {
                synchronized (this)
                {
                    // run reads mNms under the same lock; if several updates arrive before a
                    // queued run executes, it sends whichever message mNms holds by then.
                    mNms = new NMS(2, null, mAddress, mName, coord);
                }
                // async senden
                Executor.exec(this, 3457);
            }
        }
    }

    public int getPriority()
    {
        return 1;
    }

    /**
     * Wird verwendet fuer async. Senden von NMS
     */
    public void run()
    {
        try
        {
            synchronized (this)
            {
                if (mNms != null)
                    mNms.send();
            }
        }
        catch (Exception e)
        {
            Log.logErrorNoUi("Live tracking error", e); //$NON-NLS-1$
        }
    }

    /**
     * The seconds setting is converted to milliseconds, so the default "20" gives 20000. Later
     * changes to either interval do not affect an adapter that already exists.
     */
    public ILocationListener getLocationListener() throws Exception
    {
        if (mListener == null)
        {
            int intervall = 1000 * PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_LIFE_TRACK_INTERVALL_SECONDS);
            int meters = PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_LIFE_TRACK_INTERVALL_METERS);
            mListener = new GpsInformationListenerIntervallAdapter(this, intervall, meters);
        }
        return mListener;
    }
}
