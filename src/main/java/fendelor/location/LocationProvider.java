package fendelor.location;

import java.util.Enumeration;
import java.util.Vector;

import fendelor.apps.common.Application;
import fendelor.apps.common.IProvider;
import fendelor.apps.common.PhoneInfo;
import fendelor.gps.GpsReceiver;
import fendelor.gui.GuiMaster;
import fendelor.lang.StringTable;
import fendelor.map.MapComponentAdapter;
import fendelor.util.IPropertyListener;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.PropertyValidatorChoice;

/**
 * Basic Class for providing location information.
 * <br>In order to get information, an ILocationListener has to be added
 * <pre> LocationProvider.addLocationListener(ILocationListener l);</pre>
 * <br>In order to start/stop a specific provider, use the singlton This for the active one.
 */
public abstract class LocationProvider implements IPropertyListener, IProvider {
    static final String PROPERTY_AGPS_ALLOWED = "agps";
    static final String PROPERTY_GPS_SOURCE = "gps source";
    static final String PROPERTY_COORDINATE_FORMAT = "coordinate format";
    static final String PROPERTY_GPS_ALT_ADJ   = "alt_adjustment";

    // provider states
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;
    public static final int UNKNOWN = 0;

    // provider types
    public static final int BLUETOOTH = 1;
    public static final int JSR179 = 2;
    public static final int SIMULATOR = 3;
    public static final int HGE = 4;

    public static int type = UNKNOWN;  // type of the active provider
    protected static int altAdjustment = 0;
    protected Vector mListeners = new Vector();

    public static LocationProvider This = null;
    protected static boolean mPropertiesInitialized = false;

    protected boolean mPause;

    public abstract int getState();

    /**
     * @return true if the provider delivers orientation information
     */
    public boolean hasOrientation() {
        return false;
    }

    /**
     * @return true if the provider is active
     */
    public boolean isActive() {
	return false;
    }

    /**
     * may be overwritten if needed
     * @param onOff
     */
    public void pause(boolean onOff) {
	mPause = onOff;
    }

    /**
     * re-initializsd stati
     */
    public static void initStatic() {
	mPropertiesInitialized = false;
	if (This != null) {
	    This.stop();
	    This = null;
	}
    }

    /**
     * Static constructor for getting provider instance using the default / app selected provider.
     * @return implementation for the default provider
     * @throws Exception
     */
    public static LocationProvider getInstance() throws Exception {
	init();
	return getInstance(type);
    }

    /**
     * Static constructor for getting provider instance.
     * @param provider type of implementation
     * @return implementation for the given type, or null if the type is not supported
     * @throws Exception if the provider could not be created
     */
    public static LocationProvider getInstance(int provider) throws Exception {
	Vector ll = null;
	// Switching type stops the old provider, and its listeners are handed to the new one below.
	if ((This != null) && (type != provider)) {
	    This.stop();
	    ll = This.mListeners;
	    This = null;
	}
	if (This == null) {
	    type = provider;
	    // Marks init as done so a later getInstance() keeps this explicitly chosen type instead of
	    // re-reading the source property.
	    mPropertiesInitialized = true;
	    switch (type) {
	    case JSR179:
		This = (LocationProvider)Class.forName("fendelor.location.LocationProviderInternal").newInstance();
		type = JSR179;
		break;
	    case BLUETOOTH:
		This = new GpsReceiver();
		type = BLUETOOTH;
		break;
	    case HGE:
		This = new GpsReceiver("comm:AT5;baudrate=9600", true);
		break;
	    }
	    // SIMULATOR and UNKNOWN leave This null, so no properties are registered and null is
	    // returned.
	    if (This != null) {
		// Old listeners are carried over only when the new provider has none of its own.
		if ((ll != null) && (This.mListeners.size() == 0)) {
		    This.mListeners = ll;
		}

		PropertyManagerMe.getInstance().setPropertyTypeInfo(
		    PROPERTY_GPS_ALT_ADJ, "0",
		    new PropertyTypeInfo(72, 3, 2, null, null, This, "Höhenkorrektur")
		    );
		This.propertyChanged(PROPERTY_GPS_ALT_ADJ);

                PropertyManagerMe.getInstance().setPropertyTypeInfo(
                    PROPERTY_AGPS_ALLOWED, "true",
                    new PropertyTypeInfo(8, 2, 2, "A-GPS Unterstützung", null, "A-GPS Unterstützung")
                    );

		PropertyManagerMe.getInstance().setPropertyTypeInfo(
		    PROPERTY_COORDINATE_FORMAT, "0",
		    new PropertyTypeInfo(72, 1, 2, "Legt das Standard GPS Koordinatenformat für die Anzeige von Koordinaten fest.",
			    new PropertyValidatorChoice(Coordinate.COORDINATE_FORMATS), This, "Koordinaten Format")
		    );
		// This sets the global Coordinate.STD_COORDINATE_FORMAT used by LocationFormat.
		This.propertyChanged(PROPERTY_COORDINATE_FORMAT);
	    }
	}

	return This;
    }

    public static int getType() {
	return type;
    }


    /**
     * LED status
     */
    private static long mTime;
    private static long mLastState;

    /**
     * Method to switch the LEDs.
     */
    public static void colorSwitch() {
	long time = System.currentTimeMillis();
	// Toggles at most once per 500 ms and only while mIsShown is set; clearing it blocks further
	// toggles until it is true again.
	if ((time - mTime > 500) && (MapComponentAdapter.mIsShown)) {
	    MapComponentAdapter.mColorSwitch = !MapComponentAdapter.mColorSwitch;
	    MapComponentAdapter.mIsShown = false;
	    mTime = time;
	}
    }

    /**
     * Adds a listener to receive location data.
     * @param l ILocationListener to notify of position changes.
     */
    public void addLocationListener(ILocationListener l) {
	synchronized (mListeners) {
	    // Duplicates are ignored. The list is kept in descending priority, and a new listener goes
	    // before the first one whose priority is lower or equal, so among equal priorities the
	    // newest is notified first.
	    if (!mListeners.contains(l)) {
		// insert following priority
		int i = 0;
		for (i = 0; i < mListeners.size(); i++) {
		    ILocationListener other = (ILocationListener)mListeners.elementAt(i);
		    if ((other != null) && (other.getPriority() <= l.getPriority())) {
			break;
		    }
		}
		mListeners.insertElementAt(l, i);
	    }
	}
    }

    /**
     * Removes a listener.
     * @param l ILocationListener to be removed.
     */
    public void removeLocationListener(ILocationListener l) {
	synchronized (mListeners) {
	    mListeners.removeElement(l);
	}
    }

    /**
     * Adjust altitude value.
     * @param loc Location holding the coordinate to be adjusted.
     */
    protected void adjustAltitude(ILocation loc) {
	if ((loc != null) && loc.hasLocation()) {
	    Coordinate c = loc.getLocation();
	    int alt = (int)c.getAltitude();
	    // Altitude is truncated to int and negative values are mirrored before the offset is
	    // added. For example, -30 with an adjustment of 5 becomes 35.
	    alt = (alt < 0 ? -1 * alt : alt);
	    c.setAltitude(alt + altAdjustment);
	}
    }

    /**
     * Method to fire last know position.
     */
    public static void fireLocation() {
	if (This != null) {
	    try {
		This.notifyLocationListeners(This.getLastKnownLocation());
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    private void signal() {
	int current = getState();
	// The sound plays only on the transition into AVAILABLE, not on every update while available.
	// mLastState is static and shared by all providers.
	if ((mLastState != current) && (current == AVAILABLE)) {
	    GuiMaster.soundInfo();
	}
	mLastState = current;
    }

    /**
     * Notify listeners about location update / non-update.
     * @param loc may be null (no update)
     */
    protected void notifyLocationListeners(LocationProvider loc) {
	signal();
	synchronized (mListeners) {
	    ILocationListener l;
	    for (Enumeration e = mListeners.elements(); e.hasMoreElements();) {
		l = (ILocationListener)e.nextElement();
		if (l != null) {
		    // This passes the provider as the first argument and no location. Unlike the other
		    // overload, an exception here ends the loop and propagates to the caller.
		    l.locationUpdated(loc, null);
		}
	    }
	}
    }

    /**
     * Notify listeners about location update
     * @param loc
     */
    protected void notifyLocationListeners(ILocation loc) {
	signal();
	synchronized (mListeners) {
	    ILocationListener l;
	    for (Enumeration e = mListeners.elements(); e.hasMoreElements();) {
		l = (ILocationListener)e.nextElement();
		if (l != null) {
		    // Each listener is guarded so one failing listener does not stop the others.
		    try {
			l.locationUpdated(this, loc);
		    } catch (Throwable t) {
			t.printStackTrace();
			Log.logErrorNoUi("Notify LocationListener failed! " + l, t);
		    }
		}
	    }
	}
    }

    public synchronized void propertyChanged(String key) throws Exception {
	if (key.equals(PROPERTY_GPS_ALT_ADJ)) {
	    int tmp = PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_GPS_ALT_ADJ);
	    // Only -99 to 99 is accepted; an out-of-range value keeps the previous adjustment.
	    if ((tmp < 100) && (tmp > -100)) {
		altAdjustment = tmp;
	    }
	}
	if (key.equals(PROPERTY_COORDINATE_FORMAT)) {
	    Coordinate.STD_COORDINATE_FORMAT = Coordinate.str2format(PropertyManagerMe.getInstance().getProperty(PROPERTY_COORDINATE_FORMAT));
	}
    }

    private static void init() {
	// Runs once; initStatic() clears the flag so the source property is read again.
	if (mPropertiesInitialized) return;
	type = UNKNOWN;

	try {
	    PropertyValidatorChoice validator = new PropertyValidatorChoice(
		    System.getProperty("com.sonyericsson.imei") == null ? StringTable.mPropGpsSourceValues : StringTable.mPropGpsSourceValues2);
	    PropertyManagerMe.getInstance().setPropertyTypeInfo(
		    PROPERTY_GPS_SOURCE, "0",
		    new PropertyTypeInfo(
			72,
			3, 2 | PhoneInfo.getPhone().PropertyHideFlag_GpsSource,
			"Gibt an, welche GPS Anbindung verwendet werden soll.",
			validator, "GPS Quelle", PropertyManagerMe.EXIT_REQUESTED)
		   );


	    int t = PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_GPS_SOURCE);
	    // On VENDOR_ANDROID without a Bluetooth MIDlet property, the stored choice is ignored and
	    // automatic detection runs.
	    if (PhoneInfo.isVendor(PhoneInfo.VENDOR_ANDROID)) {
	        if (Application.getInstance().getMidletProperty("Bluetooth") == null) {
	            // fall back to automatic detection
	            t = 0;
	        }
	    }
	    if (t == BLUETOOTH) {
		type = BLUETOOTH;
		return;
	    }

	    // choice value 2 selects the HGE receiver
	    if (t == 2) {
		type = HGE;
		return;
	    }

	    // Automatic detection prefers the location API over Bluetooth; Class.forName only probes
	    // whether the class exists.
	    if (type == UNKNOWN) {
		try {
		    Class.forName("javax.microedition.location.LocationProvider");
		    type = JSR179;
		} catch (Throwable e) {
		    // ignore
		}
	    }
	    if (type == UNKNOWN) {
		try {
		    Class.forName("javax.bluetooth.DiscoveryAgent");
		    type = BLUETOOTH;
		} catch (Throwable e) {
		    type = UNKNOWN;
		}
	    }
	    // Set only after success. A swallowed exception leaves the flag false so the next call
	    // retries, and type stays UNKNOWN, which yields a null provider.
	    mPropertiesInitialized = true;

	} catch (Exception e) {
	}
    }

    public abstract ILocation getLastKnownLocation() throws Exception;
    public abstract void start(int timeout) throws Exception;
    public abstract void stop();
    public abstract void reset();
}
