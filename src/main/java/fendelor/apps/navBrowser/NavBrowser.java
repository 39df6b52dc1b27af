/*
 * Runs a navigation MIDlet that ties together a map canvas, a location provider, opened and
 * recorded tracks, app commands and optional NMS messaging, and keeps their state across launches
 * in PropertyManagerMe. Startup happens in stages. The constructor shows a splash screen, and
 * startApp leads to tryFirstStart, which builds the menu items and calls initDir. After the
 * storage and terms checks, initDir calls initApp, which runs init, reopens the last map and GPS,
 * and restores track recording. Menu picks arrive in commandAction and registered app commands in
 * execute, and both work on the shared track fields and mMapCanvas. Shutdown runs exitApplication,
 * run and destroyApp, which saves or clears the restore properties and finally resets the static
 * singletons through initStatic.
 */
package fendelor.apps.navBrowser;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import fendelor.apps.common.AppCommandProxy;
import fendelor.apps.common.Application;
import fendelor.apps.common.IAppCommand;
import fendelor.apps.common.IApplication;
import fendelor.apps.common.IApplicationCallback;
import fendelor.apps.common.IMap;
import fendelor.apps.common.IMenu;
import fendelor.apps.common.INms;
import fendelor.apps.common.IPoi;
import fendelor.apps.common.IProvider;
import fendelor.apps.common.ITrack;
import fendelor.apps.common.IinfoPane;
import fendelor.apps.common.MenuItems;
import fendelor.apps.common.Permissions;
import fendelor.apps.common.PhoneInfo;
import fendelor.db.simple.FileRecordStore;
import fendelor.gps.GpsManagementDialog;
import fendelor.gps.GpsReceiver;
import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;
import fendelor.gui.LogoCanvas;
import fendelor.gui.ProgressDlg;
import fendelor.gui.PropertyViewerMe;
import fendelor.gui.WmImageItem;
import fendelor.gui.WmMenuList;
import fendelor.gui.doc.Document;
import fendelor.io.BufferedReader;
import fendelor.io.HttpConnectionEx;
import fendelor.io.NetContentLoader;
import fendelor.license.LicenseManager;
import fendelor.location.Coordinate;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;
import fendelor.location.LocationSearchDialog;
import fendelor.map.MapAtlas;
import fendelor.map.MapCanvas;
import fendelor.map.MapCanvas2D;
import fendelor.map.MapCanvas3D;
import fendelor.map.MapComponentAdapter;
import fendelor.map.MapDescriptorBase;
import fendelor.map.MapLoader;
import fendelor.map.MapManagementDialog;
import fendelor.nms.NMS;
import fendelor.nms.NmsAdrSearchDialog;
import fendelor.nms.NmsManagementDialog;
import fendelor.nms.NmsManager;
import fendelor.nms.NmsSendDialog;
import fendelor.plugins.PluginManager;
import fendelor.poi.PoiProvider;
import fendelor.track.Track;
import fendelor.track.TrackManagementDialog;
import fendelor.track.TrackPoint;
import fendelor.track.tour.TrackDB;
import fendelor.track.tour.TrackItem;
import fendelor.util.BuildInfo;
import fendelor.util.DirectoryManager;
import fendelor.util.Executor;
import fendelor.util.IPropertyListener;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.RunnableWithParams;
import fendelor.util.StringHelper;
import fendelor.util.UITask;
import fendelor.util.WmException;

/**
 * Navigation MIDlet: maps, GPS, tracks and NMS messaging.
 */
public class NavBrowser extends MIDlet
        implements  IApplication,
		    ITrack, IAppCommand, IPropertyListener {

    /**
     * Set to true in createApp. While it is true, startApp returns at once without starting
     * anything.
     */
    boolean mIsNew;
    /**
     * Guards the one-time setup in tryFirstStart, which clears it on its first call. Later calls
     * only re-show the screen and reconnect GPS, and startApp shows the splash screen only while
     * this is still set.
     */
    private boolean mRunOnce = true;
    /**
     * Used when the JAD or manifest has no "SMS-Port" property. A port of "0" turns NMS off
     * instead (see init).
     */
    private static final String NMS_DEFAULT_PORT = "7500";
    
    /**
     * Main-menu items, created in tryFirstStart and set back to null by initStatic. commandAction
     * compares the chosen object against them by identity, so they must exist before initMainMenu
     * and createTrackManagementDialog use them.
     */
    private  static WmImageItem CMD_DB;
    
    static WmImageItem CMD_DB_RESULT;
    private  static WmImageItem CMD_GPS;
    private  static WmImageItem CMD_MAPS;
    public static WmImageItem CMD_POS;
    private  static WmImageItem CMD_TRACKS;
    static WmImageItem CMD_NMS;
    
    private  static WmImageItem CMD_PROPERTIES;
    private  static WmImageItem CMD_ABOUT;
    /**
     * Its text and image switch between setting and clearing the destination point
     * (updateZielpunkButton). commandAction reads the text to decide which action runs.
     */
    public   static WmImageItem CMD_SET_DEST_PT;
    private  static WmImageItem CMD_EXIT;

    /**
     * Submenus built in initMainMenu and attached to items of the map canvas main menu. Every
     * later add or remove on them is followed by doItemAutoSize.
     */
    WmMenuList mSearchSubMenu;
    private WmMenuList mTrackSubMenu;
    WmMenuList mWpSubMenu;
    WmMenuList mMainMenu;

    /**
     * Keys of the persisted restore state. storeFinalData and openMapThrow write them, and
     * openLastMap, openGPSLast and initApp read them. An empty string means "nothing to restore".
     * The last-map value may carry a "_n" map index suffix.
     */
    private static final String PROPERTY_LAST_MAP = "last map";
    private static final String PROPERTY_LAST_LOCATION = "last location";
    private static final String PROPERTY_GPS_CONNECTED = "gps connected";
    private static final String PROPERTY_NMEA_LOG = "Nmea Log";
    private static final String PROPERTY_DISP_FORMAT = "disp.format";
    private static final String PROPERTY_LAST_TRACK = "last track";
    private static final String PROPERTY_LAST_RTRACK = "last rtrack";

    NavBrowserDirectoryManager mDirectoryManager;
    /**
     * Name-to-component registry filled by registerComponent and walked by notifyComponents. The
     * first registration of a name wins; a second one throws.
     */
    private Hashtable mComponents = new Hashtable();

    Display mDisplay;

    private LogoCanvas mSplashScreen;
    /**
     * Points to the 2D or 3D canvas, and openMapThrow switches between them. storeFinalData and
     * destroyApp set it to null, so methods that run late in shutdown check it first.
     */
    MapCanvas mMapCanvas;
    private MapCanvas2D mMap2D;
    private MapCanvas3D mMap3D;
    private NmsManager mNmsManager;
    LocationProvider mLocationProvider;
    /**
     * The user-started recording track, which getRecordingTrackApp returns. After a stop it is
     * null even while an automatic spur keeps collecting points (see stopRecordTrackAppInternal).
     */
    Track mCurrentlyRecordingTrack;
    /**
     * Automatic spur track started by stopRecordTrackAppInternal(true). startRecordTrackApp can
     * move its points into a new recording and then clears it.
     */
    Track mCurrentSpurTrack = null;
    
    /**
     * Track shown on the map. It is set by openTrackApp, cleared by closeTrackApp and reopened by
     * name from PROPERTY_LAST_TRACK on the next start.
     */
    Track mCurrentlyOpenedTrack;
    /**
     * Location listener taken from the recording track and registered with mLocationProvider.
     * pauseRecordTrackApp removes it but keeps the reference, so startRecordTrackApp() can
     * re-register it to resume.
     */
    private ILocationListener mCurrentlyRecordingTrackAdapter;
    /**
     * Static self reference set in createApp and init. initStatic sets it back to null.
     */
    public static NavBrowser This = null;
    private boolean mApiOk;
    private StringBuffer mApiOkInfo;
    private static boolean mPermissionOk;

    private Throwable mStartupException;
    /**
     * Progress marker set at each startup step and printed in the startup error messages, so a
     * failure can be traced to the step it happened in. createApp uses 1–4, checkApp 6, 7, 124 and
     * 125, init 100–123, checkPermissions 201–203, initProperties 301–307, and initApp 127–153.
     */
    private static int mStartupPositionNr;

    private boolean mNmsSupport;

    /* memory properties */
    private static Coordinate mCurrentLastPoint;
    private static int mCurrentMapIdx;
    /* end of memory properties */

    private static int mCurrentOrientation=1;

    /**
     * Menu items handed to the track management dialog and returned by getTrackManagementMenu.
     */
    private MenuItems mTrackManagementDialogMenuItems=new MenuItems();

    /**
     * Reacts to changes of the "Nmea Log" property. init also calls it once so the stored value
     * takes effect at startup.
     */
    private IPropertyListener mNmeaLogChanged = new NavBrowserPropertyListener(this);

    private TrackManagementDialog mTrackManagementDialog;
    /**
     * App commands created in initApp. execute tells them apart by identity.
     */
    private IAppCommand mCmdGpsOnOff;
    private IAppCommand mCmdMapOnOff;
    private IAppCommand mCmdSearchDB;
    private IAppCommand mCmdSpurReset;
    private IAppCommand mCmdAddPunkt;

    /**
     * Needs mMapCanvas, which init creates just before calling this, and the CMD_* items, which
     * tryFirstStart creates before initDir leads here. Running it earlier would hit null objects.
     */
    private void initMainMenu() {
		mMainMenu=new NavBrowserMenuList(this);
		mMainMenu.setBorder(true,BuildInfo.getVersionsInfo());
		mMainMenu.add(CMD_POS, 0);
		mMainMenu.add(CMD_MAPS, 0);
		mMainMenu.add(CMD_GPS, 0);
		mMainMenu.add(CMD_PROPERTIES, 0);

		// CMD_EXIT is added only when FLAG_NO_EXIT_BUTTON is not set.
		if(!PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_NO_EXIT_BUTTON))mMainMenu.add(CMD_EXIT, 0);

		mMapCanvas.getMainMenu().getHideMenuItem().setSubMenu(mMainMenu);

		mTrackSubMenu=new NavBrowserMenuList(this);

		mTrackSubMenu.add(CMD_TRACKS);
		mMapCanvas.getMainMenu().getTrackMenuItem().setSubMenu(mTrackSubMenu);

		mSearchSubMenu=new NavBrowserMenuList(this);

		mSearchSubMenu.add(CMD_DB);
		// Recomputes item sizes after the content changed. The same call follows every submenu
		// change in this class.
		mSearchSubMenu.doItemAutoSize();
		mMapCanvas.getMainMenu().getSearchMenuItem().setSubMenu(mSearchSubMenu);

		mWpSubMenu=new NavBrowserMenuList(this);
		mWpSubMenu.add(CMD_SET_DEST_PT);
		mMapCanvas.getMainMenu().getWpMenuItem().setSubMenu(mWpSubMenu);

		// Passes getMenuItemSize() unchanged to the canvas, so a subclass can override that method
		// to change the menu size.
		mMapCanvas.setMenuSize(getMenuItemSize());

    }

    /**
     * Default Größe für Items in Pixeln.
     * Wer es groß oder kleiner mag, kann diesen Werte hier setzen
     * @return int Menuegröße in Pixeln
     */
    public int getMenuItemSize() {return -1;}

    /**
     * The constructor is done very early. That way, the Application instance
     * can be used in other member functions for initialization.
     */
    public NavBrowser() {
		// Registers the instance before createApp so that code reached during creation can already
		// use Application.getInstance().
		Application.setInstance(this);
		createApp();
    }

    
    /**
     * Shows the splash screen. Any Throwable is stored in mStartupException instead of being
     * thrown, so the MIDlet still gets constructed. checkApp later reports the error together with
     * the last position marker reached (1–4).
     */
    protected void createApp() {
		try {

		    // Clears statics left over from an earlier instance in the same VM. initStatic also
		    // sets This to null, so the instance references are set only afterwards.
		    initStatic();
		    Application.setInstance(this);
		    
		    This = this;
		    mStartupPositionNr = 1;

		    mDisplay = Display.getDisplay(this);
		    mStartupPositionNr = 2;

		    GuiMaster.setDefaultDisplay(mDisplay);
		    mStartupPositionNr = 3;

		    mIsNew = true;

		    mSplashScreen = new NavBrowserLogoCanvas(this, null, "l_LOGO.png");
		    mStartupPositionNr = 4;
		    GuiMaster.getDefaultDisplay().setCurrent(mSplashScreen);
		    mSplashScreen.repaint();

		} catch(Throwable t) {
		    mStartupException = t;
		}
    }

    /**
     * Delegates to mDirectoryManager, which only initDir assigns. Calls made before initDir has
     * run fail with a NullPointerException.
     */
    public String getDirectory(String dirIdentifier) throws Exception {
		return mDirectoryManager.getDirectory(dirIdentifier);
    }

    /**
     * The method, wich will shut down the Application.
     */
    public void run()
    {
		// Reached through Executor from exitApplication. Negating mStoreFinal makes destroyApp
		// call storeFinalData(mStoreFinal): exitApplication(true) leads to destroyApp(false) and
		// then storeFinalData(true).
		destroyApp(!mStoreFinal);
		notifyDestroyed();
    }

    /**
     * With store true, saves the names of the opened and recording tracks, the GPS flag, the last
     * map with its index and the last location. With false, it clears all of them so the next
     * start restores nothing. Both paths finalize the map canvas and set it to null.
     */
    private void storeFinalData(boolean store)
    {
		if(store){
			try {
			   // A name is kept only for a track with points. An empty track stores "", which
			   // openLastMap treats as no track.
			   if(mCurrentlyOpenedTrack!=null && mCurrentlyOpenedTrack.getPointCount()>0)
			   {
				   PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_TRACK,mCurrentlyOpenedTrack.getName());
			   }
			   else
			   {
				   PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_TRACK,"");
			   }
			   // The recording name is saved before stopRecordTrackApp runs, because that call
			   // clears mCurrentlyRecordingTrack. Exceptions while stopping are ignored so the
			   // remaining properties still get written.
			   if(mCurrentlyRecordingTrack!=null) {
				   if(mCurrentlyRecordingTrack.getPointCount()>0) {
					   PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_RTRACK,mCurrentlyRecordingTrack.getName());
				   }
				   else {
					   PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_RTRACK,"");
				   }
				   
				   try { stopRecordTrackApp(); } catch (Exception ex) {}
			   } else {
				   PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_RTRACK,"");
			   }
			    
			    // Any provider state other than 3 stores "true" and stops the provider.
			    // openGPSLast reconnects on the next start when it reads "true".
			    if (mLocationProvider.getState()!=3){
				    PropertyManagerMe.getInstance().setProperty(PROPERTY_GPS_CONNECTED, "true");
				    try { mLocationProvider.stop(); } catch (Exception ex) {}
				} else {
				    PropertyManagerMe.getInstance().setProperty(PROPERTY_GPS_CONNECTED, "false");
				}

                String prop=PropertyManagerMe.getInstance().getProperty(PROPERTY_LAST_MAP);
			    // The map entry is only updated when a last map was recorded. A closed canvas
			    // clears it so nothing is reopened.
			    if(mMapCanvas!=null && prop!=null && prop.length()>0) {
					if (mMapCanvas.isClosed()) {
						PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_MAP, "");
					} else if (mMapCanvas.mCurrentPoint!=null){
						String p = PropertyManagerMe.getInstance().getProperty(PROPERTY_LAST_MAP);
						mCurrentMapIdx=mMapCanvas.getCurrentMapIdx();
						// The index suffix is appended only when the stored id has no '_' and the
						// index is above 0. For example, "alps" with index 2 becomes "alps_2",
						// while a value that already holds a '_' is left as it is.
						if((p.indexOf('_')==-1)&&(mCurrentMapIdx>0)) {
							PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_MAP, p
									+ '_'
									+ mCurrentMapIdx);
						}
						// Saved as mCurrentPoint.toString(1). openLastMap reads it back through
						// new Coordinate(String).
						PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_LOCATION,
						mMapCanvas.mCurrentPoint.toString(1));
					}

				}
			} catch (Exception ex) {}
		} else {
			// Exit without storing: the recording is stopped and every restore property is
			// blanked, so the next start opens no map, track or GPS.
			try { if(mCurrentlyRecordingTrack!=null) stopRecordTrackApp(); } catch (Exception ex) {}
			try {
			    PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_MAP,"");
			    PropertyManagerMe.getInstance().setProperty(PROPERTY_GPS_CONNECTED,"false");
			    PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_TRACK,"");
			    PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_RTRACK,"");
			} catch (Exception ex) {}
		}
		// After this the canvas is null, so the block in destroyApp that copies mCurrentPoint into
		// the statics runs only when storeFinalData was not called.
		if(mMapCanvas!=null) {
			mMapCanvas.finalizes();
			mMapCanvas = null;
		}
    }
    /**
     * Carries the store choice from exitApplication to run across the Executor hop.
     */
    boolean mStoreFinal;
    /**
     * Exits the Application.
     */
    public void exitApplication(boolean storeFinalData)
    {
		mStoreFinal=storeFinalData;
		Executor.exec(this);
    }

    /**
     * @return the MIDlet
     */
    public MIDlet getMidlet() {
		return this;
    }

    public INms getNms() {
		return mNmsManager;
    }

    public IMap getMap() {
		return mMapCanvas;
    }

    public ITrack getTrack() {
		return this;
    }

    public IMenu getMenu() {
		return mMainMenu;
    }

    public IMenu getPropertyMenu() {
		// Builds a new viewer on each call. If initialising its property manager fails, the error
		// is logged and the viewer is still returned.
		final PropertyViewerMe pvm = new PropertyViewerMe() {
		};
		try {
			pvm.initPropertyManager();
		} catch(Exception e) {
		    Log.logError("0045 Failed to create PropertyViewerMe!", e);
		}
		return pvm;

    }

    public IMenu getTrackManagementMenu(){
		return mTrackManagementDialogMenuItems;
    }

    public IMenu getSearchMenu(){
		return mSearchSubMenu;
    }

    public IMenu getTrackMenu(){
		return this.mTrackSubMenu;
    }

    public IMenu getWpMenu(){
		return this.mWpSubMenu;
    }

    public IProvider getProvider() {
		return mLocationProvider;
    }

    public IPoi getPois() {
		return PoiProvider.getInstance();
    }

    public IinfoPane getInfoPane() {
    // Returns null while there is no canvas, for example after shutdown.
    return mMapCanvas!=null?mMapCanvas.mInfoPane:null;
    }

    public void setInfoText(String text)
    {
    // Silently ignored when the canvas is gone.
    if(mMapCanvas!=null)
    {
        mMapCanvas.mInfoPane.setText(text, 1);
    }
    }

    /**
     * These four methods delegate to the static AppCommandProxy registry, which initStatic resets
     * on shutdown.
     */
    public void registerAppCommand(IAppCommand appCmd) {
		AppCommandProxy.registerAppCommand(appCmd);
    }

    public int getAppCommandCount() {
		return AppCommandProxy.getAppCommandCount();
    }

    public IAppCommand getAppCommand(int idx) {
		return AppCommandProxy.getAppCommand(idx);
    }

    public IAppCommand findAppCommand(int type) {
		return AppCommandProxy.findAppCommand(type);
    }

    public Object findComponent(final String name) {
		return mComponents.get(name);
    }

    /**
     * A null component is ignored. A name that is already registered raises a WmException with the
     * name, and the first registration stays.
     */
    public void registerComponent(final String name, final Object component) throws Exception {
        if (component == null) return;

        final Object obj = findComponent(name);

        if (obj != null) {
            throw new WmException("0001 registerComponent(\"@\") failed, already registered!", name);
		}

		mComponents.put(name, component);
    }

    /**
     * The map canvas is notified first and explicitly. The loop skips it so it never gets the
     * event twice even when registered. Call sites here send 1 with the opened track, 2 with the
     * closed track, 3 with the recording track and 4 with null on stop. Requires a non-null
     * mMapCanvas. The Hashtable gives no fixed order for the other components.
     */
    public void notifyComponents(int what, Object param) {
    	mMapCanvas.onApplicationChanged(what, param);
        Enumeration enumer = mComponents.elements();
        while (enumer.hasMoreElements()) {
            Object obj = enumer.nextElement();
            if (obj instanceof IApplicationCallback && obj != mMapCanvas) {
                IApplicationCallback callback = (IApplicationCallback)obj;
                callback.onApplicationChanged(what, param);
            }
        }
    }

    public String getMidletProperty(String name)
    {
        // Reads a JAD or manifest attribute through MIDlet.getAppProperty, which returns null when
        // the attribute is absent.
        return getAppProperty(name);
    }


    /**
     * Opens md in the right canvas, re-attaches the opened track and the recording or spur track,
     * optionally delays updates for the legend, and records the map id as the last map. Exceptions
     * propagate; openMap(…, boolean) turns them into a false result.
     */
    final void openMapThrow(MapDescriptorBase md, Coordinate location, boolean invokeMapLegend) throws Exception
    {

		Application.initPermissions(md.mVersion <= 7);

	       if(md instanceof MapAtlas){
	           MapAtlas atlas = (MapAtlas)md;
	       }

	       // Bit 0x10 of mType selects the 3D canvas, where one exists (this device has none);
	       // otherwise the 2D canvas is used. When
	       // switching, the old canvas is hidden, closed and removed as a location listener before
	       // the other one becomes mMapCanvas.
	       boolean load3D = (md.mType & 0x10) != 0 && mMap3D != null;
	       if(load3D){
	               if(mMapCanvas instanceof MapCanvas2D){
	                    mMapCanvas.hideDisplayable();
	                    mMapCanvas.close();
	                    mLocationProvider.removeLocationListener(mMapCanvas);
	                    mMapCanvas = mMap3D;
		         mMap3D.init3D();
		         mMapCanvas.showDisplayable();
	               }

	       } else {
	               if(mMapCanvas instanceof MapCanvas3D){
	                    mMapCanvas.hideDisplayable();
	                    mMapCanvas.close();
	                    mLocationProvider.removeLocationListener(mMapCanvas);
	                    mMapCanvas = mMap2D;
		         mMapCanvas.showDisplayable();
	               }
	       }

	       // Tracks are re-attached only when the canvas reports a successful open. A user
	       // recording takes precedence over the automatic spur.
	       if(mMapCanvas.open(md, location)){
	       		if(mCurrentlyOpenedTrack!=null) {
	       			mMapCanvas.setTrack(mCurrentlyOpenedTrack);
	       		}

	   	    	if(mCurrentlyRecordingTrack!=null) {
	   	    		mMapCanvas.setTrackRecording(mCurrentlyRecordingTrack);
	   	    	} else if(mCurrentSpurTrack!=null) {
	   	    		mMapCanvas.setTrackRecording(mCurrentSpurTrack);
	   	    	}

	       }

	       if(invokeMapLegend) mMapCanvas.setUpdateDelay();

	       // Written even when open returned false, so the next start tries this map again.
	       PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_MAP, md.getMapId());
    }

    private boolean openMap(MapDescriptorBase md) {
    	return openMap(md, null);
    }
    
    public boolean openMap(MapDescriptorBase md, Coordinate location) {
    	return openMap(md, location, false);
    }
    
    /**
     * Non-throwing wrapper: logs without UI and returns false on any exception from openMapThrow.
     */
    final boolean openMap(MapDescriptorBase md, Coordinate location, boolean invokeMapLegend) {
		try {
		    openMapThrow(md, location, invokeMapLegend);
		    return true;
		} catch(Exception ex) {
		    Log.logErrorNoUi("0002 Öffnen der Karte \"@\" fehlgeschlagen! " + md.mMapNickName, ex);
		}
		return false;
    }
    
    final void closeMap()
    {
		mMapCanvas.close();
		mMapCanvas.repaint();
    }

    /**
     * Restores the last opened track and map from the properties. Any failure sets
     * MapManagementDialog.ForceReload, clears the last-map property and logs without UI.
     */
    final void openLastMap()
    {
		try {
			String mapIdProperty = PropertyManagerMe.getInstance().getProperty(PROPERTY_LAST_MAP);
			String locationProperty =
			    PropertyManagerMe.getInstance().getProperty(PROPERTY_LAST_LOCATION);
			String trackProperty =
			    PropertyManagerMe.getInstance().getProperty(PROPERTY_LAST_TRACK);
			if (trackProperty != null && trackProperty.length() > 0) {
				try{
					int ts;
					// For a name containing ".pk" after its first character, the part up to and
					// including ".pk" is checked. For example, "a.pk/t" gives "a.pk". Such a track
					// is reopened only if it is a free tour or the map licence check passes;
					// otherwise no track is opened.
					if ((ts=trackProperty.indexOf(".pk"))>0){
						TrackItem track=new TrackItem(trackProperty.substring(0,ts+3),"");
						if (!track.isFreeTour() && !Permissions.getPERMISSION_MAP_LIC(0))
							mCurrentlyOpenedTrack = null;
						else
							mCurrentlyOpenedTrack = new Track(false,trackProperty,true);
					} else
						mCurrentlyOpenedTrack = new Track(false,trackProperty,true);
					if (mCurrentlyOpenedTrack!=null) {
						// A multi-point track hides the set-destination item, as openTrackApp
						// does.
						if (mWpSubMenu!=null && !mCurrentlyOpenedTrack.isSinglePoint()) {
							mWpSubMenu.removeMenuItem(CMD_SET_DEST_PT);
							mWpSubMenu.doItemAutoSize();
						}
					}
				} catch (Exception e) {
					// A track that fails to load is dropped from the properties so the next start
					// does not try it again.
					try { PropertyManagerMe.getInstance().setProperty(
							PROPERTY_LAST_TRACK, ""); } catch (Exception ex) {}
				}
			}

		if(mapIdProperty != null && mapIdProperty.length() > 0) {
	            // Splits at the first '_'. For example, "alps_3" sets mCurrentMapIdx to 3 and
	            // looks up "alps". A suffix that does not parse leaves mCurrentMapIdx unchanged.
	            int index = mapIdProperty.indexOf('_');

		    if(index != -1){
		           try{
		                  mCurrentMapIdx = Integer.parseInt(mapIdProperty.substring(index+1));
	                    }
	                    catch(Exception e){
	                      }
			mapIdProperty = mapIdProperty.substring(0, index);
		    }


		    MapDescriptorBase mapDescriptor = MapAtlas.getMap(mapIdProperty);
		    if(mapDescriptor != null){
		        if(locationProperty != null && locationProperty.length() > 0) {
		        	// A live canvas position replaces the static one. It is used only if the map
		        	// contains it; otherwise the stored location string is parsed.
		        	if(mMapCanvas.mCurrentPoint!=null) mCurrentLastPoint=mMapCanvas.mCurrentPoint;
		            if(mapDescriptor instanceof MapAtlas){
		                 // Restores the sub-map index on an atlas before opening, so the atlas
		                 // opens at the saved index.
		                 if(mCurrentMapIdx > 0) ((MapAtlas)mapDescriptor).setCurrentMapIdx(mCurrentMapIdx);
		            }
		            openMapThrow(mapDescriptor,mCurrentLastPoint!=null && mapDescriptor.containsLocation(mCurrentLastPoint)?mCurrentLastPoint:
		                new Coordinate(locationProperty),false);
		        } else {
		            openMapThrow(mapDescriptor, null,false);
		        }
		    }
		}
		} catch(Exception e) {
			MapManagementDialog.ForceReload = true;
		    try { PropertyManagerMe.getInstance().setProperty(PROPERTY_LAST_MAP, ""); } catch (Exception ex) {}
		    Log.logErrorNoUi("load last map failed!", e);
		}
    }

    /**
     * Starts the provider on an Executor task so the caller is not blocked. On failure the GPS
     * flag is set to "false", so later starts do not try to reconnect automatically.
     */
    public void openGPS() throws Exception {
		Executor.exec(new Runnable() {
		    public void run() {
				try {
				    mLocationProvider.start(1);
					mMapCanvas.mSatelliteStateInfo.setEnabled(true);
				} catch(Exception e) {
				    try {
					PropertyManagerMe.getInstance().setProperty(PROPERTY_GPS_CONNECTED, "false");
				    } catch (Exception ex) {}
				    Log.logErrorNoUi("reconnect to GPS failed!", e);
				}
		    }
		});
    }

    /**
     * Always registers the map canvas as a location listener when both exist. Because && binds
     * tighter than ||, GPS is opened when the stored flag is "true" or the provider is already
     * active.
     */
    private void openGPSLast() throws Exception
    {
        if(mMapCanvas!=null && mLocationProvider!=null)
        {
            mLocationProvider.addLocationListener(mMapCanvas);
		String value =
		    PropertyManagerMe.getInstance().getProperty(PROPERTY_GPS_CONNECTED);

		if(value != null && value.equals("true")  || mLocationProvider.isActive())
			openGPS();
        }
    }

    private boolean mPropertiesInitialized = false;
    /**
     * Registers the property types of the application directory, track management, GPS and
     * licence. The flag makes repeated calls return after the first, though the marker is still
     * set to 301.
     */
    private void initProperties() throws Exception
    {
    mStartupPositionNr=301;

    if(mPropertiesInitialized) return;

    PropertyManagerMe.getInstance().setPropertyTypeInfo("app",
		"",
		new PropertyTypeInfo(64,
				    1,
				    12,
				    "Anwendungs Verzeichnis",null,"Apemap-Verzeichnis",null)
	);

    mStartupPositionNr=302;

    //------------------- track management
    TrackManagementDialog.initProperties();

    mStartupPositionNr=303;

    //-------------------- GPS
    GpsReceiver.initProperties();
    mStartupPositionNr=304;
    mStartupPositionNr=305;

    LicenseManager.initProperties();

    mStartupPositionNr=306;


    mPropertiesInitialized = true;

    mStartupPositionNr=307;

    }

    /**
     * Main initialisation, called from initApp. It registers the restore and NMS/PIM property
     * types, opens the log, gets the location provider, creates the 2D map canvas and menus, and
     * sets up NMS. It must run only once per instance, because registering the location provider a
     * second time throws.
     */
    public void init() throws Exception
    {

    mStartupPositionNr=100;


    PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_LAST_MAP,
            null,
            new PropertyTypeInfo(0,
			1,
			4,
			"Speichert die zuletzt geöffnete Karte.")
	);
    mStartupPositionNr=101;
    PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_LAST_LOCATION,
            null,
            new PropertyTypeInfo(0,
			1,
			4,
			"Speichert die letzte Position")
	);
    PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_LAST_TRACK,
            null,
            new PropertyTypeInfo(0,
			1,
			4)
	);


    PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_LAST_RTRACK,
            null,
            new PropertyTypeInfo(0,
			1,
			4)
	);
    mStartupPositionNr=102;

    PropertyManagerMe.getInstance().setPropertyTypeInfo("use NMS",
            PhoneInfo.getPhone().PropertyUseNmsDefault,
            new PropertyTypeInfo(32,
			2,
			2,
			null,null,"NMS verwenden",
			PropertyManagerMe.EXIT_REQUESTED)
	);
    PropertyManagerMe.getInstance().setPropertyTypeInfo("use PIM",
            "true",
            new PropertyTypeInfo(32,
			2,
			2,
			null,null,"Eigene Kontakte verwenden", PropertyManagerMe.EXIT_REQUESTED)
	);
    // This is registered as the listener for "sync PIM", so propertyChanged reacts when it is
    // switched on.
    PropertyManagerMe.getInstance().setPropertyTypeInfo("sync PIM",
            "false",
            new PropertyTypeInfo(32,
			2,
			2,
			"Eigene Kontakte synchronisieren",null,This,"Eigene Kontakte synchronisieren")
	);
    mStartupPositionNr=103;

    PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_NMEA_LOG,
    		"",
            new PropertyTypeInfo(8,
			2,
			0,
			"",
			null,mNmeaLogChanged)
    );

    mStartupPositionNr=104;
    // Captured once here. Later changes to "use NMS" do not affect NMS in this run.
    mNmsSupport = "true".equals(PropertyManagerMe.getInstance().getProperty("use NMS"));
    boolean usePIM= "true".equals(PropertyManagerMe.getInstance().getProperty("use PIM"));

    This=this;

    mStartupPositionNr=106;
	// Needs mDirectoryManager, which initDir sets before calling initApp.
	Log.setLogFile(mDirectoryManager.getAppDirectory() + "navlog.txt");


	mStartupPositionNr=107;
	// Applies the stored NMEA log setting now, not only when it changes later.
	mNmeaLogChanged.propertyChanged(PROPERTY_NMEA_LOG);

	mStartupPositionNr=108;

    mStartupPositionNr=109;
    mLocationProvider = LocationProvider.getInstance();
    mStartupPositionNr=110;

    registerComponent("fendelor.location.LocationProvider", mLocationProvider);
    mStartupPositionNr=111;
    initProperties();

    mStartupPositionNr=112;


    GuiMaster.getInstance().init();

    mStartupPositionNr=113;


    // The 2D canvas is always the starting canvas. openMapThrow may swap it later.
    mMap2D = new NavBrowserMapCanvas(this);



    mMapCanvas = mMap2D;

    mMapCanvas.showDisplayable();

    mStartupPositionNr=114;
    initMainMenu();


    mStartupPositionNr=116;

		/**
		 * SMS port "0" disables NMS, a missing port falls back to the default port
		 */

    String turn  = getAppProperty("SMS-Port");

		// Port selection: an absent "SMS-Port" gives "7500"; "0" turns NMS off and stores "use
		// NMS" as "false"; any other value is used when NMS is enabled.
		if (turn == null) {
		turn = NMS_DEFAULT_PORT;

		}

		mStartupPositionNr = 117;
		    if (turn.equals("0")) {
			    mStartupPositionNr = 118;
			    PropertyManagerMe.getInstance().setProperty("use NMS", "false");
			    mStartupPositionNr =119;
		}
		else
		    if(mNmsSupport)
			    {
				mStartupPositionNr = 120;
				// Runs outside the inner try, so a failure to get the "nms" directory leaves init
				// with an exception instead of only turning NMS off.
				Application.getInstance().getDirectory("nms");
				try {
				    mNmsManager = new NavBrowserNmsManager(this, turn, this);
				    mStartupPositionNr = 121;
				    new NavBrowserNmsDialog(this);
				    mStartupPositionNr = 122;
				    NMS.setUsePIM(usePIM);
				} catch (Exception e) {
				    // A failed NMS setup stores "use NMS" as "false", so later starts skip it.
				    PropertyManagerMe.getInstance().setProperty("use NMS", "false");
				    Log.logErrorNoUi("NMS Err", e);
				}
			    }
    mStartupPositionNr = 123;

	// End of NMS turn on logic

    }

    public void propertyChanged(String propertyName) throws Exception
    {
      // Only "sync PIM" switched on is handled. It loads the PIM address list in UITask.init, then
      // show resets the property to "false" so it acts as a one-shot trigger. If a property viewer
      // is on screen it is refreshed; errors are logged.
      if(propertyName.equals("sync PIM")
	    && PropertyManagerMe.getInstance().getPropertyBool(propertyName))
      {

        Executor.exec(new UITask()
                {
                public void init() throws Exception
                    {
                    NMS.loadPIMAdrList(true);
                    }
                    public void show()
                    {
                    try
                    {
                    PropertyManagerMe.getInstance().setProperty(propertyName,"false");
                    } catch (Exception e)
                    {
                    mErr=e;
                    }
                    if(mErr == null) {
                    	Displayable currentScreen = GuiMaster.getDefaultDisplay().getCurrent();
                    	if(currentScreen instanceof PropertyViewerMe)
                    		((PropertyViewerMe)currentScreen).show(32);
                    } else {
                        Log.logError("PIM Error!",mErr);
		    }
                    }
                }
                );
      }
    }
	/**
     * Invoked when the midlet resumes by a startApp call
     */
    protected void startApp() {
		// Does nothing while mIsNew is set. Otherwise the splash screen is shown once while it is
		// hidden and mRunOnce is still set, and every other resume goes to tryFirstStart.
		if(mIsNew == true) {
		    return;
		}
		
		if(mSplashScreen != null && mSplashScreen.isShown() == false
		        && mRunOnce){
		    mSplashScreen.showPostInvoke();
		}
		else{
		    tryFirstStart();
		}
    }

    /**
     * Check if all prerequsites to run the application about are met.
     * @return true if everything is met, otherwise false;
     */
    protected boolean checkApp()
    {
		// Saves the creation marker before the checks overwrite mStartupPositionNr, so the error
		// shows where createApp stopped. Problems are reported in this order: creation exception,
		// missing APIs, missing permissions. Each shows an exit dialog and returns false.
		int createPos = mStartupPositionNr;
		mApiOkInfo = new StringBuffer();

		mApiOk = checkRequiredApi(mApiOkInfo);
		mStartupPositionNr = 6;

		mPermissionOk = checkPermissions();
		mStartupPositionNr = 7;

		if(mStartupException != null) {
		    AlertBox.showInfoExit("Fehler",
			    "0003 ape@map NavBrowser konnte nicht erzeugt werden! "
			    	+ createPos + " " + mStartupException.toString(),
			    GuiMaster.getDefaultDisplay().getCurrent(), false,
			    false);
		    return false;
		}
		mStartupPositionNr = 124;

		if(mApiOk == false) {
	    	AlertBox.showInfoExit("Fehler",
			    "0122 Dein Telefon unterstützt nicht alle erofderlichen Java APIs!" +
					"\nJSR75,JSR82,JSR120(205), tut uns leid.",
			    GuiMaster.getDefaultDisplay().getCurrent(), false,
			    false);
		    return false;
		}
		mStartupPositionNr = 125;

		if(mPermissionOk == false) {
		    AlertBox.showInfoExit("Wichtig",
			    "Bitte alle Programm-Rechte auf 'Immer erlauben' setzen! Falls dies nicht möglich ist, " +
			    		"müssen die Rechte vor dem Programm-Start gesetzt werden (Hinweise dazu findest Du unter www.mapapp.example/rights.shtml).",
				new CommandListener()
				{
				    // EXIT ends the MIDlet. Any other command re-checks permissions in a
				    // background task, up to two more times. show then continues with
				    // tryFirstStart, or ends the MIDlet if both checks fail.
				    public void commandAction(Command cmd, Displayable displayable)
				    {
						if(cmd == AlertBox.EXIT) {
						    NavBrowser.this.destroyApp(true);
						    NavBrowser.this.notifyDestroyed();
						}
						else {
						    if(mPermissionOk == false) {
								Executor.exec(
									new UITask()
									{
									    public void init() {
										mPermissionOk = checkPermissions();
										if(mPermissionOk == false)
										{
										    mPermissionOk = checkPermissions();
										    if(mPermissionOk == false){
											mErr= new Exception("No Permissions");
										    }
										}
									    }

									    public void show() {
									    if(mErr == null)
									    {
												tryFirstStart();
									    }
									    else{
												NavBrowser.this.destroyApp(true);
												NavBrowser.this.notifyDestroyed();
									    }
									}});
						    }
						    else
							tryFirstStart();
						}
				    }
				});

		    return false;
		}
		return true;
    }

    final void tryFirstStart()
    {
		// The first call creates all menu items and starts the directory and terms chain through
		// initDir. Later calls only bring the current screen back and reconnect GPS.
		if(mRunOnce) {
		    mRunOnce = false;

		    CMD_DB = new WmImageItem(
		    		WmImageItem.imageOnlyIfLargeIcons( "lsearch.png"),
		            "Ortsuche", null);
		    CMD_DB_RESULT = new WmImageItem(
		    		WmImageItem.imageOnlyIfLargeIcons( "search_res.png"),
		            "Suchergebnis", null);
		    CMD_GPS = new WmImageItem(
		    		WmImageItem.imageOnlyIfLargeIcons( "gps.png"),
		            "Gps Verwaltung", null);
		    CMD_MAPS = new WmImageItem(
		    		WmImageItem.imageOnlyIfLargeIcons( "l_MAP.png"),
		            "Karten", null);
		    CMD_POS = new WmImageItem(
		    		WmImageItem.imageOnlyIfLargeIcons( "s_GPS.png"),
		            "Position", null);
		    CMD_TRACKS = new WmImageItem(
		    WmImageItem.imageOnlyIfLargeIcons( "file.png"),
		            "Track Verwaltung", null);
		    CMD_NMS = new WmImageItem(
		    WmImageItem.imageOnlyIfLargeIcons( "a_NMS.png"),
		            "NMS Verwaltung", null);
		    CMD_PROPERTIES = new WmImageItem(
		    WmImageItem.imageOnlyIfLargeIcons( "props.png"),
		            "Eigenschaften", null);
		    CMD_ABOUT = new WmImageItem(null,
		            "Über ape@map", null);
		    CMD_SET_DEST_PT = new WmImageItem(
		    WmImageItem.imageOnlyIfLargeIcons( "zielpunkt_set.png"),
		            "Zielpunkt setzen", new Integer(-1));
		    CMD_EXIT = new WmImageItem(
		    WmImageItem.imageOnlyIfLargeIcons( "exit.png"),
		            "Exit", null);

		    // Startup continues in initDir, possibly after the user answers a root-selection,
		    // storage or terms dialog.
		    initDir(false);
			
		}
		else
		{
	        // Setting the current displayable again brings it back to the front after a resume. If
	        // there is none, the map canvas is shown.
	        if(GuiMaster.getDefaultDisplay().getCurrent() != null) {
	            GuiMaster.getDefaultDisplay().setCurrent(
	                    GuiMaster.getDefaultDisplay().getCurrent());
	        }
	        else{
	            GuiMaster.getDefaultDisplay().setCurrent(mMapCanvas.getDisplayable());
	        }
			try {
			    openGPSLast();
			} catch (Exception ex) {
			    Log.logErrorNoUi(" GPSStart_err:",ex);
			}

		}
    }


    /**
     * Picks the storage root, checks that the roots can be used, and shows the terms of use until
     * "navbr.info" exists in the application directory, then runs initApp. Each dialog path calls
     * initDir or initApp again from its handler, so this method returns early while a dialog is
     * up.
     */
    protected void initDir(boolean errorHandled)
    {
		try {

		    if(DirectoryManager.getInstance()==null) {
		        mDirectoryManager = new NavBrowserDirectoryManager();
		        if(DirectoryManager.doesFileExist(mDirectoryManager.getAppDirectory()) == false) {
		            final DirectoryManager.DirectoryItem[] roots = DirectoryManager.getFileSystemRoots();
		            // The user is asked only when the application directory does not exist yet and
		            // there is more than one file system root. With a single root startup
		            // continues directly.
		            if(roots.length > 1) {
		                final String[] list = new String[roots.length];
		                for(int i=0;i< list.length;++i) {
		                    list[i] = roots[i].mPath;
		                }

		                AlertBox.showList("Karten Verzeichnis wählen", list,
		                    new CommandListener(){
		                    public void commandAction(Command cmd, Displayable displayable) {
		                        int index = ((List)displayable).getSelectedIndex();
		                        if(index > -1 && index < list.length) {
                                    // Moves the chosen root into slot 0. For example, roots
                                    // [A,B,C] with C picked become [C,B,A]. initDir is then run
                                    // again.
                                    if(index != 0) {
                                        DirectoryManager.DirectoryItem item = roots[0];
                                        roots[0] = roots[index];
                                        roots[index] = item;
                                    }
                                }
                                initDir(false);
                    }
                },Icons.getDialogIcon("up.png"));
		            return;
				    		    }

		        }
		    }
		    else{
		        mDirectoryManager = (NavBrowserDirectoryManager) DirectoryManager.getInstance();
		    }


		    // errorHandled is true only when the user chose "Ignorieren" in the storage alert
		    // below.
		    if(mDirectoryManager.initRoots(errorHandled) == true){
		        if(DirectoryManager.doesFileExist(mDirectoryManager.getAppDirectory() + "navbr.info")
		                == false) {
		            try {

		                InputStream reader = getClass().getResourceAsStream("/nutz.txt");
		                if(reader != null) {
		                    try {
		                    final StringBuffer msgText = new StringBuffer();

		                    final BufferedReader buffReader =
		                        new BufferedReader(reader);
		                    final Displayable dis = GuiMaster.getDefaultDisplay().getCurrent();
		                   

		                    final Form form = new Form("Nutzungsbedingungen");
		                    String line;
		                    int lineCount = 10;
		                    // Reads the terms text from the "/nutz.txt" resource line by line into
		                    // one StringItem. It uses a small font on devices without pointer
		                    // events.
		                    while((line = buffReader.readLine()) != null) {
		                        msgText.append(line + "\n");
		                        ++lineCount;
		                    }

							if(msgText.length() > 0) {
							    StringItem item = new StringItem(null, msgText.toString());
							    if(mSplashScreen.hasPointerEvents() == false)
	                                item.setFont(GuiMaster.FONT_SMALL);
							    form.append(item);
							}

		                    form.addCommand(new Command("Ablehnen", Command.EXIT, 1));
		                    form.addCommand(new Command("Zustimmen", Command.ITEM, 2));

		                    form.setCommandListener(new CommandListener() {
		                        public void commandAction(Command cmd, Displayable dispable) {
		                            // Rejecting calls exitApplication(false), so no restore state
		                            // is kept.
		                            if(cmd.getCommandType() == Command.EXIT)
		                            {
		                                Application.getInstance().exitApplication(false);
		                            }
		                            else
		                            {
		                                if(dis != null) {
		                                    GuiMaster.getDefaultDisplay().setCurrent(dis);
		                                }

		                                // On acceptance the previous screen comes back and initApp
		                                // runs queued on the UI thread. On touch devices the
		                                // network map list is loaded afterwards, and its first
		                                // descriptor is opened.
		                                GuiMaster.callSeriallyEnforceQueuing(new Runnable() {
		                                    public void run() {
		                		        initApp();
		                				if(GuiMaster.TOUCH_SUPPORT)
		                				    {
		                				        MapLoader.loadNetMaps(null, new RunnableWithParams(){
		                				            public void run(Object params) {
		                				                MapDescriptorBase[] items =
		                				                    (MapDescriptorBase[])params;
		                				                openMap(items[0], null);
		                				            }
		                				        });
		                				    }
		                                    }
		                                });
		                            }

		                        }
		                    });

		                    GuiMaster.getDefaultDisplay().setCurrent(form);
		                    } finally {
		                        // The resource stream is closed even if building the form fails.
		                        reader.close();
		                    }
		                }
				
				
		                else
		                {
		                    // Without the terms resource the application exits without storing.
		                    Application.getInstance().exitApplication(false);
		                }

		            } catch(Exception e) {
				    AlertBox.showInfoExit("Fehler",
					    "Nutzungsbedingungen",
					    GuiMaster.getDefaultDisplay().getCurrent(), false,
					    false);

		            }

		        }
		        else{
		        	{
		            initApp();
		        	}
		        }


		    }
		    else
		    {
				// Shown when initRoots fails. "Exit" quits without storing, and the other command
				// reruns initDir with errorHandled true.
				Alert alert = new Alert("Keine Speicherkarte!", "Falls das Handy mit dem PC verbunden ist, bitte trennen " +
						"und apemap neu starten.Bei 'Ignorieren' werden die Daten auf den internen(kleinen) Speicher geschrieben!",
							null, AlertType.CONFIRMATION );
			 alert.addCommand(new Command("Exit", Command.EXIT, 1));
			 alert.addCommand(new Command("Ignorieren", Command.ITEM, 2));
			 alert.setCommandListener(new CommandListener() {
                   public void commandAction(Command cmd, Displayable dispable) {
                       if(cmd.getCommandType() == Command.EXIT)
                       {
                           Application.getInstance().exitApplication(false);
                       }
                       else
                       {
                    	   initDir(true);
                       }

                   }
               });
			 // FOREVER keeps the alert up until one of its commands is chosen.
			 alert.setTimeout(Alert.FOREVER);
			 GuiMaster.getDefaultDisplay().setCurrent(alert,GuiMaster.getDefaultDisplay().getCurrent());
		    }
		}
		catch(Throwable t2) {
		    AlertBox.showInfoExit("Fehler",
			    t2.getMessage());

		}
    }

    /**
     * Runs init, requests info publishing and the licence import, restores the last map and GPS,
     * creates the app commands, starts the plugins, shows the map canvas, starts NMS and restores
     * track recording. Any Throwable shows an exit dialog with the last position marker and stops
     * the remaining steps.
     */
    protected void initApp()
    {
		try{
			init();
			mStartupPositionNr=127;
		NavBrowserInfoPublisher.requestPublishInfo();
			mStartupPositionNr=130;
		LicenseManager.me().requestImportApemapLicense();

			Application.initPermissions(false);

		mStartupPositionNr=152;
		openLastMap();
		openGPSLast();

		mStartupPositionNr=153;

			// These proxies register themselves with this object as handler. execute tells them
			// apart by identity.
			mCmdGpsOnOff = new AppCommandProxy(this, 3,
			        "GPS ein/aus", "Trennt die GPS Verbindung wenn verbunden und umgekehrt");

			mCmdMapOnOff = new AppCommandProxy(this, 4,
			        "Karte ein/aus", "Schließt die Karte wenn geöffnet und umgekehrt");

			mCmdSearchDB = new AppCommandProxy(this, 5,
			        "Ortsuche", "Ortsuche");

			mCmdSpurReset = new AppCommandProxy(this, 7,
			        "Spur zurücksetzen", "Spur zurücksetzen");

			mCmdAddPunkt = new AppCommandProxy(this, 11,
			        "Wegpunkt hinzufügen", "Wegpunkt hinzufügen");

		PluginManager.init(this);

		mMapCanvas.initKeyHandler();
			
		GuiMaster.getDefaultDisplay().setCurrent(mMapCanvas.getDisplayable());
	        
			// An NMS start failure stores "use NMS" as "false" instead of aborting startup.
			try { if(mNmsManager != null) mNmsManager.start(); } catch (Exception e) {
			PropertyManagerMe.getInstance().setProperty("use NMS", "false");
		    }


		  boolean startSpur = true;
			// A previous recording with points is reopened, starts a new segment and is recorded
			// again, so points from this run go into their own segment.
			String value = PropertyManagerMe.getInstance().getProperty(PROPERTY_LAST_RTRACK);
		    if(value!= null && value.length() > 0)
		    {
		        try {
					Track tr = new Track(true, value, false);
					if ( tr.getTrackPointCount() > 0 ) {
						tr.startSegment();
						startRecordTrackApp( tr, false );
						startSpur = false;
					}

		        } catch (Exception e) {
		        }
		    }

		    // With nothing to resume, stopRecordTrackApp starts the automatic spur, so points are
		    // always collected.
		    if (startSpur) stopRecordTrackApp();

		}
		catch(Throwable t)
		{
		    AlertBox.showInfoExit("Fehler",
			    "0004 ape@map Start fehlgeschlagen! " + t.getMessage()
			    	+ " (errId:" + mStartupPositionNr + ")",

			    GuiMaster.getDefaultDisplay().getCurrent(), false,
			    false);
		    Log.logErrorNoUi("0004 ape@map Start fehlgeschlagen! errId:" + mStartupPositionNr, t);
		    return;
		}
		// Leaves the screen alone when NMS start-up has brought up its management dialog.
		if(!
			(GuiMaster.getDefaultDisplay().getCurrent() instanceof NmsManagementDialog)){
			GuiMaster.getDefaultDisplay().setCurrent(
        		mMapCanvas.getDisplayable());
		}
    }





    public int getPluginSupport()
    {
	return 31;
    }

    public void closeTrackApp()
    {
		// For a multi-point track, moves the track entry back and restores the set-destination
		// item that openTrackApp removed.
		if (mCurrentlyOpenedTrack!=null && !mCurrentlyOpenedTrack.isSinglePoint()) {
			mTrackSubMenu.removeMenuItem(CMD_TRACKS);
			mTrackSubMenu.add(CMD_TRACKS, 0);
			mTrackSubMenu.doItemAutoSize();
			mWpSubMenu.add(CMD_SET_DEST_PT, 0);
			mWpSubMenu.doItemAutoSize();

		}

    	// Listeners get the closing track before the field is cleared. The destination airway is
    	// then removed, and the button goes back to "set".
    	notifyComponents(2,
    			mCurrentlyOpenedTrack);
    	mCurrentlyOpenedTrack = null;
    	mMapCanvas.setTrack(mCurrentlyOpenedTrack);
       	mMapCanvas.setAirway(0, 0, false);
       	updateZielpunkButton(true);
    }

    public void openTrackGuiApp() {
        try {
            // Opens a track through the track dialog's own open flow. Errors are only logged.
            createTrackManagementDialog().simulateOpenTrack();
        } catch(Exception e) {
            Log.logErrorNoUi("openTrackGuiApp", e);
        }
    }

    /**
     * Shows the track and centres the map. A null track just removes the track from the canvas.
     */
    public void openTrackApp(Track track) throws Exception {
		mCurrentlyOpenedTrack = track;
		if(mCurrentlyOpenedTrack==null) {
			mMapCanvas.setTrack(null);
			return;
		}

		// Start position in order of preference: the track's current point, then its first track
		// point, then its first waypoint. If the track has none of these, setLocation receives
		// null.
		TrackPoint position = null;
		if(track.mCurrentTrackPoint != null) {
		    position = track.mCurrentTrackPoint;
		}
		else if (track.getTrackPointCount() > 0) {
			position = track.getTrackPoint(0);
		}
		else if (track.getWayPointCount() > 0) {
            position = track.getWayPoint(0);
        }

		// Clearing the current point makes the next open start from the beginning unless it is set
		// again.
		track.mCurrentTrackPoint = null;

		String url = track.getFullPathDocumentUrl();
		// When the track has a document URL, docSup always ends false. The track is set inside the
		// branch only for free tours or with a map licence; otherwise the track only gets the
		// current map zoom. The document is shown either way. Without a URL, the track is set
		// after the branch.
		boolean docSup = true;
		if (url != null) {
			try	{
				if (new TrackItem(track.getTrackDirectory()).isFreeTour() || Permissions.getPERMISSION_MAP_LIC(0)){
					mMapCanvas.setTrack(mCurrentlyOpenedTrack);
				} else {
					 docSup=false;
					 mCurrentlyOpenedTrack.setMapDescriptor(
							mMapCanvas.getOpenedMapZoom());
				}
				docSup = false;
				Document.buildAndShowDocumentAsync(url, 0,
						TrackDB.getTypeIcon(track.mTypeIdx),
						TrackDB.getTypeString(track.mTypeIdx));
			} catch (Exception exce){
				 Log.logErrorNoUi("0149 Track Dokument öffnen fehlgeschlagen!", exce);
			 }
		}
    	if(docSup) mMapCanvas.setTrack(this.mCurrentlyOpenedTrack);
    	mMapCanvas.setLocation(position);
		if (!track.isSinglePoint()) {
			mWpSubMenu.removeMenuItem(CMD_SET_DEST_PT);
			mWpSubMenu.doItemAutoSize();
		}

		notifyComponents(1, track);


    }

    public Track getOpenedTrackApp() {
    	return mCurrentlyOpenedTrack;
    }

    /**
     * Returns -1 while there is no canvas.
     */
    public int getOpenedTrackCurrentPositionApp() {
		 if(mMapCanvas != null) {
			return mMapCanvas.getCurrentTrackPointIdx();
		}
		return -1;
    }

    public Track getRecordingTrackApp()
    {
		return mCurrentlyRecordingTrack;
    }

    /**
     * Resumes a paused recording by re-registering its kept listener. Otherwise the track dialog
     * starts a new recording.
     */
    public void startRecordTrackApp()
    {
		if(mCurrentlyRecordingTrack != null && mCurrentlyRecordingTrackAdapter != null) {
		    mLocationProvider.addLocationListener(mCurrentlyRecordingTrackAdapter);
		} else {
			createTrackManagementDialog().startRecordTrack();
		}

    }

    /**
     * Makes recordingTrack the active recording. The spur's points are moved into it first when
     * isUseEmptySpur is set, and the spur reference is always dropped. Switching to a different
     * track stops the old one without starting a spur. The listener is registered, listeners get
     * event 3, and the start/stop button is updated.
     */
    public void startRecordTrackApp(Track recordingTrack, boolean isUseEmptySpur) throws Exception
    {

    if(isUseEmptySpur && mCurrentSpurTrack != null)
    {
        Track.transferPoints(mCurrentSpurTrack, recordingTrack);
    }

    mCurrentSpurTrack = null;

    if(mCurrentlyRecordingTrack != recordingTrack)
    {
		    if(mCurrentlyRecordingTrack != null || mCurrentlyRecordingTrackAdapter != null)
	        stopRecordTrackAppInternal(false);

		mCurrentlyRecordingTrack = recordingTrack;
    }

    if(mCurrentlyRecordingTrack!=null) {
    	mCurrentlyRecordingTrack.enabledAutoSave(true);
    	mCurrentlyRecordingTrackAdapter = mCurrentlyRecordingTrack.getLocationListener();
	    mLocationProvider.addLocationListener(mCurrentlyRecordingTrackAdapter);
    }

    mMapCanvas.setTrackRecording(recordingTrack);

    notifyComponents(3,
            (mCurrentlyRecordingTrack));
    // A named track gets updateStartStopTrackButton(false). A null or unnamed track, such as the
    // automatic spur, gets true.
    if (recordingTrack!=null &&
    		recordingTrack.getName()!=null)
    	mMapCanvas.updateStartStopTrackButton(false);
    else
    	mMapCanvas.updateStartStopTrackButton(true);
    }

    /**
     * Stops feeding fixes but keeps the adapter, so startRecordTrackApp() can resume. A named
     * track appends its points to storage.
     */
    public void pauseRecordTrackApp()
    {
        if(mCurrentlyRecordingTrack!=null && mCurrentlyRecordingTrackAdapter!=null) {
		    mLocationProvider.removeLocationListener(mCurrentlyRecordingTrackAdapter);
            if (mCurrentlyRecordingTrack.getName()!=null)
            	mCurrentlyRecordingTrack.saveAppend();
        }
    }


    /**
     * Updates the button, sends event 4, then stops the recording and starts the automatic spur.
     */
    public void stopRecordTrackApp() throws Exception
    {
    mMapCanvas.updateStartStopTrackButton(true);
    notifyComponents(4,
	null);

	stopRecordTrackAppInternal(true);
    }

    /**
     * Unregisters the listener and appends a named track's points to storage. With isStartSpoor
     * true, startRecordTrackApp registers Track.getAutoSpurTrack() as a listener, and it is kept
     * as mCurrentSpurTrack. mCurrentlyRecordingTrack then ends null, so the spur keeps collecting
     * points while getRecordingTrackApp reports no recording.
     */
    private void stopRecordTrackAppInternal(boolean isStartSpoor) throws Exception
    {
    if(mCurrentlyRecordingTrackAdapter != null)
    {
    mLocationProvider.removeLocationListener(mCurrentlyRecordingTrackAdapter);
    mCurrentlyRecordingTrackAdapter = null;
    }


    if(mCurrentlyRecordingTrack != null) {
	    if (mCurrentlyRecordingTrack.getName() != null)
	    	mCurrentlyRecordingTrack.saveAppend();
	}
    if(isStartSpoor) {
    	Track spurTrack = Track.getAutoSpurTrack();
        startRecordTrackApp(spurTrack, false);
        mCurrentSpurTrack = spurTrack;
    }
    else
        mCurrentSpurTrack = null;
    mCurrentlyRecordingTrack = null;
    }

    /**
     * Appends the full path of every entry under path to fileItems. The second argument of list
     * includes hidden entries, and ensureSlashAtTheEnd avoids a missing separator. A missing path
     * adds nothing, and the connection is closed in all cases.
     */
    static void dir2Vector(String path, Vector fileItems) throws Exception
    {
        FileConnection fConn = (FileConnection)Connector.open(path);
        try {
        if(fConn.exists()) {
            Enumeration enumer = fConn.list("*", true);
            if(enumer != null) {
                while(enumer.hasMoreElements()) {
                    fileItems.addElement(StringHelper.ensureSlashAtTheEnd(path) +
                            (String)enumer.nextElement());
                }
            }
        }
        } finally {
        fConn.close();
        }
    }

    /**
     * true shows the "set destination" label and icon, false the "remove destination" ones.
     * commandAction decides between the two actions by this label.
     */
    private void updateZielpunkButton(boolean isSetDestination)
    {
       if(isSetDestination)
       {
         CMD_SET_DEST_PT.setImage(WmImageItem.imageOnlyIfLargeIcons( "zielpunkt_set.png"));
         CMD_SET_DEST_PT.setText("Zielpunkt setzen");
       }
       else
       {
         CMD_SET_DEST_PT.setImage(WmImageItem.imageOnlyIfLargeIcons( "zielpunkt_remove.png"));
         CMD_SET_DEST_PT.setText("Zielpunkt löschen");
       }

       mWpSubMenu.doItemAutoSize();

    }


    TrackManagementDialog createTrackManagementDialog()
    {
	    // Created once and reused. Its override reorders the track and waypoint submenus whenever
	    // the dialog shows or hides its track commands.
	    if(mTrackManagementDialog == null)
	    {
	    	mTrackManagementDialog =
			new NavBrowserTrackDialog(this, mTrackManagementDialogMenuItems, This)
	    {
    		protected void setTrackAppCommandsVisible(boolean visible) {
		    	if ( visible ) {
		    		mTrackSubMenu.add(CMD_GPS, 0);
		    		mTrackSubMenu.removeMenuItem(CMD_TRACKS);
		    		mTrackSubMenu.add(CMD_TRACKS);
		    		mTrackSubMenu.removeMenuItem(CMD_SET_DEST_PT);
		    		mWpSubMenu.add(CMD_SET_DEST_PT, 0);
		    	} else {
		    		mTrackSubMenu.removeMenuItem(CMD_GPS);
		    		mWpSubMenu.removeMenuItem(CMD_SET_DEST_PT);
		    	}
		    	if ( mTrackSubMenu!=null )
		    		mTrackSubMenu.doItemAutoSize();
		    	if ( mWpSubMenu !=null )
		    		mWpSubMenu.doItemAutoSize();
		    }
			};
	    }
	    return mTrackManagementDialog;
    }


    /**
     * Dispatches menu picks by comparing against the CMD_* items. Slow work, such as dialogs for
     * maps, search, tracks and properties, runs through Executor tasks.
     */
    public void commandAction(Object cmd)
    {

    if(cmd == CMD_MAPS) {
	Executor.exec(new NavBrowserMapDialogTask(this));

    }
    else if(cmd == CMD_POS) {
		// Toggles the reticle on an open map. When the provider type is 2 and the state is 3, it
		// also calls start(2) and enables the satellite info.
		if(mMapCanvas!=null){
			if ( mMapCanvas.isClosed()	){
				AlertBox.showInfo("Position","Keine Karte für Position offen.");
			} else {
				if (!mMapCanvas.isReticleEnabled())
					mMapCanvas.enableReticle(true);
				else
					mMapCanvas.enableReticle(false);

		   		if(mLocationProvider!=null && 2==LocationProvider.getType()
						&& mLocationProvider.getState()==3){
							try {
								mLocationProvider.start(2);
								mMapCanvas.mSatelliteStateInfo.setEnabled(true);
							} catch (Exception e){ Log.logErrorNoUi("GPS Connect",e);}
		   		}
			}


		}
    }
    else if(cmd == CMD_GPS) {
        GpsManagementDialog gmd = GpsManagementDialog.getInstance();
        // Reuses the existing GPS dialog and creates one only when there is none yet.
        if(gmd==null)gmd = new NavBrowserGpsDialog(This, This);
        gmd.showDisplayable();
    }
    else if(cmd == CMD_TRACKS) {
        Executor.exec(new UITask() {
            // The track dialog is created when the task is built. UITask.init only resolves the
            // tracks directory, and errors are logged in show.
            TrackManagementDialog mDialog = createTrackManagementDialog();
            public void init() throws Exception {
                TrackManagementDialog.getTracksDir();
            }

            public void show() {
                if(mErr == null) {
                    mDialog.showDisplayable();
                }
                else{
                    Log.logError("0008 Open TrackManagementDialog failed!", mErr);
                }

            }
        });
    }
    else if(cmd == CMD_DB_RESULT) {
        List resultsList = LocationSearchDialog.getResultsList();
        if(resultsList != null) {
            GuiMaster.getDefaultDisplay().setCurrent(resultsList);
        }
    }
    else if(cmd == CMD_DB) {
	Executor.exec(new NavBrowserSearchTask(this));
    }
    else if (cmd == CMD_NMS) {
	    NmsManagementDialog nmd = NmsManagementDialog.getInstance();
	    nmd.setLocation(null);
	    nmd.showDisplayable();
    }
    else if(cmd == CMD_PROPERTIES) {
        Executor.exec(new UITask() {
            PropertyViewerMe dlg = new PropertyViewerMe();
            public void init() throws Exception {
                dlg.initPropertyManager();
            }

            public void show() {
                if(mErr == null) {
                    dlg.showDisplayable();
                }
                else{
                    Log.logError("0045 Failed to create PropertyViewerMe!", mErr);
                }

            }
        });
    }
    else if(cmd == NavBrowser.CMD_SET_DEST_PT) {
    	if(mMapCanvas!=null){
    		// The label decides: the "set" label makes the current map location the destination;
    		// otherwise the destination track is closed.
    		if(NavBrowser.CMD_SET_DEST_PT.getText()=="Zielpunkt setzen"){
    			this.getTrack().getOpenedTrackApp();
    			currentLocationAsDestination();
    		} else {
    			closeTrackApp();
    		}
    	}
    }
    else if(cmd == CMD_ABOUT) {
        new NavBrowserAboutThread(this, "0011 Open AboutDialog failed!").start();

    }
    else if(cmd == CMD_EXIT) {
	    exitApplication(true);
    }

    }

 /**
  * Only works on an open map with no track opened. It builds a one-point track at the map
  * location, opens it, draws the airway to that point and switches the button to "remove". Errors
  * are only logged.
  */
 public void currentLocationAsDestination(){
 	try{
 	if (!mMapCanvas.isClosed() && mCurrentlyOpenedTrack==null){
 		Track toZielPunkt = new Track(false,null);
 	    Coordinate mCoordinateIcon = this.getMap().getLocation();
 		toZielPunkt.addTrackPoint(mCoordinateIcon,"Zielpunkt",false);
 		TrackPoint wp=toZielPunkt.getWayPoint(0);
 		openTrackApp(toZielPunkt);
 		mMapCanvas.setAirway(wp,true);
 		updateZielpunkButton(false);
 	}} catch(Exception e) {
	    	Log.logErrorNoUi("currentLocationAsDestination",e);
	}
   }

    /**
     * Probes the Bluetooth, file and messaging classes by name. A message is appended for each
     * missing API, and true is returned only when all three are present.
     */
    protected boolean checkRequiredApi(StringBuffer apiInfoOut)
    {
		boolean bluetooth = Application.testClass("javax.bluetooth.UUID");
		boolean file = Application.testClass("javax.microedition.io.file.FileConnection");
		boolean sms = Application.testClass("javax.wireless.messaging.MessageConnection");
		if(apiInfoOut != null) {

		    if(bluetooth == false)
			    apiInfoOut.append("Bluetooth API fehlt!\n");

		    if(file == false)
			    apiInfoOut.append("File API fehlt!\n");

		    if(sms == false)
			    apiInfoOut.append("SMS API fehlt!\n");
		}
		return bluetooth && file && sms;
    }
    /**
     * Reads the MIDP file read and write permission states. If both are unknown (-1), the file
     * system is probed and its timing judged. Otherwise it passes unless either state is 0
     * (denied).
     */
    protected boolean checkPermissions()
    {
		final String fileReadPerm =
		    "javax.microedition.io.Connector.file.read";
		final String fileWritePerm =
		    "javax.microedition.io.Connector.file.write";

		mStartupPositionNr = 201;
		int readPerm = checkPermission(fileReadPerm);
		mStartupPositionNr=202;
		int writePerm = checkPermission(fileWritePerm);
		mStartupPositionNr=203;

		// Listing the roots must take at most 1000 ms, and listing plus opening the first root
		// less than 1500 ms. For example, 200 ms and 400 ms give 600 ms and pass; any exception
		// fails.
		if(readPerm == -1 && writePerm==-1) // both permissions unknown
		{
		    // probe the file system and judge by how long it takes
		    long startTicks = System.currentTimeMillis();
		    try{
				Enumeration enumer = FileSystemRegistry.listRoots();
				if((System.currentTimeMillis() - startTicks) > 1000L) {
				    return false;
				}
				if(enumer.hasMoreElements()){

				    Connector.open("file:///" +enumer.nextElement()).close();
				}
		    }
		    catch(Exception e) {
				return false;
		    }
		    return (System.currentTimeMillis() - startTicks) < 1500L;
		}
		else {
			// An unknown state (-1) counts as allowed when the other is known. For example, read 1
			// and write -1 pass, while read 0 fails.
			return readPerm != 0 && writePerm != 0;
		}
    }

    /**
     * Shuts down the Application.
     */
    protected void destroyApp(boolean unconditional)
    {

	    if(mMapCanvas != null) {
	        // Sets HttpConnectionEx.mBreak before storing state.
	        HttpConnectionEx.mBreak = true;
	        storeFinalData(!unconditional);
	    }

	    Permissions.setCurrentTimeMillis();
		if(mCurrentlyRecordingTrack!=null) { try {stopRecordTrackApp();
			} catch (Exception e) {}
		}
		if(mLocationProvider!=null && mLocationProvider.getState()!=3){
		mLocationProvider.stop();
		}
		if(mMapCanvas!=null) {

			// Reached only when storeFinalData did not run. It keeps the position and map index in
			// statics for a new instance in the same VM.
			mCurrentLastPoint=mMapCanvas.mCurrentPoint;
			mCurrentMapIdx=mMapCanvas.getCurrentMapIdx();
			mMapCanvas.finalizes();
			mMapCanvas=null;
		}
	    if(mNmsManager != null) {
	        NmsManager.close();
	        try {
	            // NMS is unregistered only when "use NMS" is stored as "false"; otherwise only the
	            // manager is closed.
	            if("false".equals(PropertyManagerMe.getInstance().
	                    getProperty("use NMS")) ){
	                NmsManager.unregister();
	            }
	        }
	        catch(Exception e) {
	            Log.logErrorNoUi("NMS unregister failed", e);
	        }
	    }

        
		Log.close();
		// Runs last, after everything that still uses the singletons.
		initStatic();
    }


    /**
     * Middlet callback function, wich is called, when the MIDlet
     * is removed from active use
     */
    protected void pauseApp()
    {
        // The map canvas stops receiving fixes only when it shows no track.
        if(mMapCanvas != null  && mLocationProvider != null) {
        	if(mMapCanvas.getTrack()==null)
        		mLocationProvider.removeLocationListener(mMapCanvas);
        }
    }

    /**
     * Handles the five app commands created in initApp, matched by identity. GPS and map toggle on
     * and off. Search runs the CMD_DB path. Spur reset restarts the spur only when no user
     * recording is active. The last command adds a track point. The result is always null.
     */
    public Object execute(IAppCommand cmd) throws Exception
    {
    if(cmd == mCmdGpsOnOff)
    {
	// A state other than 3 stops the provider; state 3 calls start(2).
	if(mLocationProvider.getState() != 3) {
	    mLocationProvider.stop();
	}
	else{
	    mLocationProvider.start(2);
	}
    }
    else if(cmd == mCmdMapOnOff)
    {
	if(mMapCanvas.isClosed()) {
	    openLastMap();
	}
	else{
	    closeMap();
	}
    }
    else if(cmd == mCmdSearchDB)
    {
	    commandAction(NavBrowser.CMD_DB);
    }
    else if(cmd == mCmdSpurReset)
    {
    	if(mCurrentlyRecordingTrack==null) {
    		stopRecordTrackApp();
    	}

    }
    else if(cmd == mCmdAddPunkt)
    {
       	TrackManagementDialog.addTrackPoint();
    }
    return null;
    }


    /**
     * Resets the singletons and static state of the listed classes so the next instance in the
     * same VM starts fresh. The main menu items are set to null as well, and tryFirstStart
     * rebuilds them.
     */
    public static void initStatic()
    {
        This = null;

        GuiMaster.initStatic();
        Executor.initStatic();
        MapComponentAdapter.initStatic();
        AppCommandProxy.initStatic();
        FileRecordStore.initStatic();
        GpsManagementDialog.initStatic();
        GpsReceiver.initStatic();
        ProgressDlg.initStatic();
        PropertyViewerMe.initStatic();
        LicenseManager.initStatic();
        LocationProvider.initStatic();
        LocationSearchDialog.initStatic();
        NmsAdrSearchDialog.initStatic();
        NmsManagementDialog.initStatic();
        NmsManager.initStatic();
        NmsSendDialog.initStatic();
        TrackManagementDialog.initStatic();
        PropertyTypeInfo.initStatic();
        PropertyManagerMe.initStatic();
        WmImageItem.initStatic();
        PoiProvider.initStatic();
        HttpConnectionEx.initStatic();
        NetContentLoader.initStatic();
        DirectoryManager.initStatic();
        NMS.initStatic();
        Permissions.initStatic();
        PluginManager.initStatic();

        CMD_DB = null;
        CMD_GPS = null;
        CMD_MAPS = null;
        CMD_POS = null;
        CMD_TRACKS = null;
        CMD_NMS = null;
        CMD_PROPERTIES = null;
        CMD_ABOUT = null;
        CMD_SET_DEST_PT = null;
        CMD_EXIT = null;

    }


	    /**
	     * These three IAppCommand methods return null or 0 for this object.
	     */
	    public String getName() {

	    	return null;
	    }


	    public String getInfo() {

	    	return null;
	    }


	    public int getId() {

	    	return 0;
	    }

}
