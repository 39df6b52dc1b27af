package fendelor.plugins.Waypoints;

import fendelor.apps.common.Application;
import fendelor.apps.common.IApplication;
import fendelor.apps.common.IApplicationCallback;
import fendelor.apps.common.IMenuCallback;
import fendelor.lang.StringTable;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.PropertyValidatorChoice;
import fendelor.util.StringHelper;

/**
 * Plugin providing the way point menu entries and settings.
 */
public class Waypoints implements IMenuCallback, IApplicationCallback, Runnable
{
	// ==========================================================
	// Constants
	// ==========================================================
	/** Id of menu entry in the applications context menu */
	private static final int MENU_ID_START = 1;

	// ==========================================================
	// Members
	// ==========================================================
	/** Reference to the application interface */
	static IApplication mApp;
	
	/** Only instance of this plugin */
	private static Waypoints mInst = null;
	
	// ==========================================================
	// Properties
	// ==========================================================
	/** Indicates the search environment for way points */
	static final String PROPERTY_SEARCH_MODE = "waypoints.searchmode";
	/** Constant to avoid or reduce search overhead. */
	public static final int mWaypoints_SearchMode_Off = 0;
	/** Constant to search only in the track. */
	public static final int mWaypoints_SearchMode_TrackOnly = 1;
	/** Constant to search within a certain range. */
	public static final int mWaypoints_SearchMode_10km = 2;
	/** Constant to search within a certain range. */
	public static final int mWaypoints_SearchMode_20km = 3;
	/** Constant to search within a certain range. */
	public static final int mWaypoints_SearchMode_50km = 4;
	
	/** Indicates when a way point pops up automatically */
	static final String PROPERTY_AUTO_POPUP_MODE = "waypoints.autopopupmode";
	/**
	 * Values of PROPERTY_AUTO_POPUP_MODE: off, NaviPoints only, or always.
	 */
	public static final int mWaypoints_AutoPopupMode_Off = 0;
	public static final int mWaypoints_AutoPopupMode_NaviPoints = 1;
	public static final int mWaypoints_AutoPopupMode_Always = 2;
	

	/** Indicates the minimal distance between marker and gps location */
	static final String PROPERTY_AUTO_POPUP_DISTANCE = "waypoints.autopopupdistance";
	/**
	 * Values of PROPERTY_AUTO_POPUP_DISTANCE. A value is an option number, not a distance, so 4
	 * stands for 1 km and not 4 m.
	 */
	public static final int mWaypoints_AutoPopupDistance_10m = 0;
	public static final int mWaypoints_AutoPopupDistance_50m = 1;
	public static final int mWaypoints_AutoPopupDistance_100m = 2;
	public static final int mWaypoints_AutoPopupDistance_500m = 3;
	public static final int mWaypoints_AutoPopupDistance_1km = 4;
	
	/** Indicates the time when the active dialog has to be closed */
	static final String PROPERTY_AUTO_CLOSE_MODE = "waypoints.autoclosemode";
	/**
	 * Values of PROPERTY_AUTO_CLOSE_MODE. These are also option numbers, so 3 stands for 30
	 * seconds.
	 */
	public static final int mWaypoints_AutoCloseMode_Off = 0;
	public static final int mWaypoints_AutoCloseMode_5s = 1;
	public static final int mWaypoints_AutoCloseMode_10s = 2;
	public static final int mWaypoints_AutoCloseMode_30s = 3;
	public static final int mWaypoints_AutoCloseMode_60s = 4;

	// ==========================================================
	// Methods
	// ==========================================================
	/**
	 * @return The name of this plugin.
	 */
	public static String getPluginName()
	{
		return "Wegpunkte";
	}

	/**
	 * Initializes the plugin: properties, menu entries and component registration.
	 * @param app The application interface.
	 * @throws Exception Something went wrong.
	 */
	public static void init(IApplication app) throws Exception
	{
		// mApp and mInst are set first because the menu entries below register mInst as their
		// callback.
		mApp = app;
		// create instance of this singleton
		mInst = new Waypoints();
		
		// init properties
		PropertyTypeInfo propSearchMode =  new PropertyTypeInfo(4, 3, 2,
				"Suchumkreis f\u00fcr Wegpunkte (aus dem globalen Wegpunkt Speicher). Bei \"nur vom Track\" werden keine Punkte des " +
				"globalen Wegpunktspeichers abgefragt. Bei gro\u00dfen Umkreisen kann dieser Wert die Performance negativ beeinflussen.", 
				new PropertyValidatorChoice(StringTable.mWaypoints_SearchMode_Values),
				"Suchumkreis");
		// The default is stored as the string form of the constant, here "2" for the 10 km radius.
		PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_SEARCH_MODE, String.valueOf(mWaypoints_SearchMode_10km), propSearchMode);

		// init menu entries
		mApp.getWpMenu().addMenuItem("Wegpunkt hinzuf\u00FCgen", "add.png", Waypoints.mInst, "Wegpunkt hinzuf\u00FCgen");
		// The last argument comes back as arg in onMenuItemSelected and must be the same literal
		// tested there.
		mApp.getWpMenu().addMenuItem("Wegpunkte", "wp_list.png", Waypoints.mInst, "Wegpunkte");
		
		// update app menu
		mApp.getWpMenu().updateItems();

		// register component in the applications component manager
		mApp.registerComponent(getPluginName(), mInst);
	}

	/**
	 * Releases the plugin.
	 * @param app The application interface.
	 */
	public static void uninit(IApplication app)
	{
		// Clears both statics, so init must run again before the menu callbacks can use mApp.
		mApp = null;
		// destroy instance of this singleton
		mInst = null;
	}

	/**
	 * Constructor.
	 * @throws Exception
	 */
	private Waypoints() throws Exception
	{
	}

	/**
	 * Gets the plugins directory on disk.
	 * @return The directory name in terminating with a '/'
	 * @throws Exception Something went wrong.
	 */
	private static String getPluginDir() throws Exception
	{
		String dir = mApp.getDirectory("app");
		// Adds the trailing '/' so callers can append file names directly.
		dir = StringHelper.ensureSlashAtTheEnd(dir);
		return dir;
	}

	public void onApplicationChanged(int reason, Object arg)
	{
		// No reason is handled, so every notification is ignored.
		switch(reason)
		{
			default:
				break;
		}
	}

	/**
	 * {@inheritDoc}
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		// The map may not exist yet, and then nothing is repainted.
		if(Application.getInstance().getMap() != null)
		{
			Application.getInstance().getMap().repaintApp();
		}
	}
	
	public void onMenuItemSelected(Object arg)
	{
		// Compared by identity. Java interns string literals, so this matches the identical
		// literals passed in init.
		if(arg == "Wegpunkte")
		{
			try
			{
				// A new list is built on every selection, and its constructor fills it from the
				// cached POI result.
				new WaypointList(mApp).showDisplayable();
			}
			catch (Exception e)
			{
				Log.logErrorNoUi("Waypoints.onMenuItemSelected", e);
			}
		}
		else if(arg == "Wegpunkt hinzuf\u00FCgen")
		{
			// This plugin is passed as the Runnable, and its run() repaints the map.
			Application.getInstance().getPois().addPoiGui(this);
		}
	}
}
