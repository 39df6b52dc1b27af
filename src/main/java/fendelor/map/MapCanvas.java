/*
 * Base canvas for a map screen: it layers a map component, reticle, logo, info pane, scale
 * overlay, satellite indicator, a main menu and a hot menu, and routes GPS fixes, touch events and
 * menu choices between them. Subclasses supply the map-specific parts: opening maps and zoom
 * levels, drawing, perspective switching, track handling and command execution. One action
 * component, held in mCurActionUIComp, receives pointer input and supplies the info text.
 * setActionComp also remembers the previous one, so the menus and the logo can hand control back.
 * locationUpdated drops a fix while mThCounter is above zero, and run() waits for the counter to
 * clear. A fix outside the open map can start the NextMap thread, which reopens the canvas on a
 * map covering that position.
 */
package fendelor.map;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import fendelor.apps.common.AppCommandProxy;
import fendelor.apps.common.Application;
import fendelor.apps.common.IAppCommand;
import fendelor.apps.common.IApplicationCallback;
import fendelor.apps.common.IMap;
import fendelor.apps.common.IMenuCallback;
import fendelor.apps.navBrowser.NavBrowser;
import fendelor.gps.GpsWatchDialog;
import fendelor.gui.AlertBox;
import fendelor.gui.CanvasLayer;
import fendelor.gui.Component;
import fendelor.gui.GuiMaster;
import fendelor.gui.IKeyHandler;
import fendelor.gui.MenuBar;
import fendelor.gui.Viewable;
import fendelor.gui.WmImageItem;
import fendelor.gui.WmMenuList;
import fendelor.io.ProgressListener;
import fendelor.location.Compass;
import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationFormat;
import fendelor.location.LocationProvider;
import fendelor.nms.NMS;
import fendelor.nms.NmsManagementDialog;
import fendelor.nms.NmsSendDialog;
import fendelor.statistic.gui.StatisticOverlay;
import fendelor.track.Track;
import fendelor.track.TrackPoint;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.MathUtil;
import fendelor.util.PropertyManagerMe;
import fendelor.util.ThreadLight;

public abstract class MapCanvas extends CanvasLayer implements Runnable, ProgressListener, ILocationListener, IMap, IAppCommand, IMenuCallback, IApplicationCallback	{
	/**
	 * Default info pane text, shown whenever no location or component text applies.
	 */
	public static final String APE_MAP_STR	= "ape@map 1.1.5";

	public static final String LOAD_MAP_STR	= "Laden...";
	public static final String DIS_CONN_STR	= "GPS getrennt";
	public static final String CONN_STR 	= "GPS verbunden";

	/**
	 * True while the last GPS fix lies on the open map. locationUpdated sets it from
	 * getValidPosition and clears it for states 2 and 3. It decides whether the reticle is
	 * re-enabled and which location the NMS entries use.
	 */
	protected boolean mValidDataExists;
	/**
	 * Only ever cleared in this class: when the fix leaves the map and on state 3.
	 */
	protected boolean mPreReticleState;

	/**
	 * Moved by locationUpdated only when the fix maps to a pixel of the open map, and also by
	 * getLocation and setLocation(Coordinate). It is the fallback location for NMS and the info
	 * pane.
	 */
	public Coordinate mCurrentPoint;					// last location of GPS
	protected MapDescriptorBase mDescBase;		// real map description
	protected MapDescriptor		mDesc;			// map zoom level description
	public InfoPane				mInfoPane;
	protected Logo mLogo;							// logo of map
	protected MenuButton mMenuButton;
	protected ScaleOverlay mScaleOverlay;			// map scale and zoom scale controller
	protected MenuBarPane_Main mMenu;			// original menu
	public Satellite	mSatelliteStateInfo;
	protected MenuBar	mHotMenu;				// hot track menu
	protected StatisticOverlay mStatisticOverlay = null;

	protected MapComponent mTrack;
	protected MapComponent mReticle;
	public MapComponent mMap;

	/**
	 * Starts true, so until a subclass opens a map, paint draws the logo and location updates only
	 * refresh the info area.
	 */
	protected boolean mClosed			= true;			// identify open/closed state
	/**
	 * When true, locationUpdated enters the locked path but returns after a repaint without
	 * touching the map, even with no map open.
	 */
	protected boolean mNoLocUpdate		= false;
	protected boolean mLocPointer		= false;
	protected boolean mNmsSupport		= false;		// do we need support for NMS?
	protected boolean mIngnorReleased	= false;		// ignore release button
	/**
	 * Consumed by the next run(): it is cleared and repaintSerially is used once instead of
	 * repaint.
	 */
	protected boolean mPaintSerially	= false;		// use repaintSerially() on next update
	/**
	 * Set by pointerPressed when the main menu consumes a press, so the matching release can close
	 * the menu.
	 */
	protected boolean mRequestDisableMenu = false;	// was disable menu required?

	/**
	 * Public self reference; showDisplayable registers it as the location listener.
	 */
	public MapCanvas This = this;

	protected NmsSendDialog mNmsDialog;				// NMS dialog

	protected GpsWatchDialog mWatchDlg;

	protected Runnable mLogoDelay;

	/**
	 * Counts updates in progress, always changed under the canvas lock. locationUpdated skips a
	 * fix while it is above zero, run() waits for it to reach zero, and both decrement it in
	 * finally and notify waiters.
	 */
	protected int mThCounter	= 0;			// thread counter inside location update
	protected long mLastUpdateTime	= 0;		// last location update time

	protected LocationFormat mLocationFormat;	// location text format
	protected Vector mMenuCommandList	= new Vector();
	protected Vector mMenuCommands;
	
	/**
	 * Positive values pause location processing, one checkUpdateAndMenu call per step. Zero and
	 * negative values count down toward -16, where open menus are closed and the map regains
	 * control.
	 */
	protected int mUpdateDelay;

	/**
	 * Cache for getCurrentMapScales, one entry per atlas map. It is rebuilt only when the atlas
	 * size differs from its length.
	 */
	protected float[]		mScales;
	protected boolean		mClickEvent;

	protected Component mCurActionUIComp;			// currently selected component
	/**
	 * Target when a menu, the hot menu or the logo gives up control. setActionComp fills it; the
	 * menu handlers and requestDisableMenu read it.
	 */
	protected Component mPrevActionComp;			// previous component

	protected Track mCurrentlyRecordingTrack;

	/**
	 * One helper per canvas. Its fields are set and start() is called whenever a fix falls outside
	 * a map that has an offset.
	 */
	protected NextMap mNextMap;

	protected IKeyHandler mKeyHandler;
	
	public abstract void closeTrack();

	/**
	 * Delegates with no canvas to reuse, which also initialises MapComponentAdapter and
	 * MapSymbols.
	 */
	public MapCanvas() throws Exception	{
		this(null);
	}
	
	/**
	 * Takes the logo, info pane, menu button, scale overlay, satellite indicator, reticle,
	 * statistic overlay and main menu from mapCanvasToResue where that canvas has them, so these
	 * objects and their state are shared with it. The hot menu, watch dialog and logo callback are
	 * always new.
	 */
	public MapCanvas(MapCanvas mapCanvasToResue) throws Exception	{
		mNextMap	= new NextMap(this);

		int height	= getHeight();
		int width	= getWidth();

		// handle GUI max dimension support
		if (!GuiMaster.FULL_DISPLAY)	{	// use correct height if full screen is not used
			// When full screen is not used, positive dimensions stored in MapComponentAdapter
			// override the canvas size. For example, stored 240 by 0 on a 240 by 320 canvas gives
			// width 240 from the adapter and height 320 from the canvas.
			height	= MapComponentAdapter.mHeight > 0 ? MapComponentAdapter.mHeight : height;
			width	= MapComponentAdapter.mWidth > 0 ? MapComponentAdapter.mWidth : width;
		}

		mLocationFormat	= new LocationFormat();

		// Global layout state is only initialised for a fresh canvas; a reusing canvas keeps the
		// sizes already set.
		if ( mapCanvasToResue == null ) {
			MapComponentAdapter.init(width, height, null);
			MapSymbols.init(width, height);
		}

		mLogo				= ( ( mapCanvasToResue != null ) && ( mapCanvasToResue.mLogo != null ) )	? mapCanvasToResue.mLogo			: new Logo("l_LOGO.png", null, width, height);
		mInfoPane			= ( ( mapCanvasToResue != null ) && ( mapCanvasToResue.mInfoPane != null ) )	? mapCanvasToResue.mInfoPane			: new InfoPane();
		mMenuButton			= ( ( mapCanvasToResue != null ) && ( mapCanvasToResue.mMenuButton != null ) )	? mapCanvasToResue.mMenuButton		: new MenuButton();
		mScaleOverlay		= ( ( mapCanvasToResue != null ) && ( mapCanvasToResue.mScaleOverlay != null ) )	? mapCanvasToResue.mScaleOverlay	: new ScaleOverlay();
		mSatelliteStateInfo = ( ( mapCanvasToResue != null ) && ( mapCanvasToResue.mSatelliteStateInfo != null ) )	? mapCanvasToResue.mSatelliteStateInfo	: new Satellite();
		mReticle			= ( ( mapCanvasToResue != null ) && ( mapCanvasToResue.mReticle != null ) ) ? mapCanvasToResue.mReticle : new ReticlePane();
		mStatisticOverlay	= ( ( mapCanvasToResue != null ) && ( mapCanvasToResue.mStatisticOverlay != null ) ) ? mapCanvasToResue.mStatisticOverlay : new StatisticOverlay();

		try	{	// check if NMS is active
			// Only the exact string "true" enables NMS. A failed lookup is logged and leaves NMS
			// support off.
			mNmsSupport = "true".equals(PropertyManagerMe.getInstance().getProperty("use NMS"));
		} catch (Exception e)	{
			Log.logError("0047 Edit Property \"@\" failed!", new String[] { "use NMS" }, e);
		}

		// Local alias that shadows the field for the anonymous classes below.
		final MapCanvas This	= this;

		// track menu feature - hot menu on the upper line of map
		mHotMenu = new MenuBar(new MenuBarItem[] { mHotTrack, mHotStat, mHot3D }, 16) {
			// Dispatches on the id of the three static hot items and always returns 0. Id 1 starts
			// recording through the track app when the item is alive and pauses it otherwise,
			// mirroring this in the satellite indicator's pause flag. Id 2 invokes the track info
			// entry of the track menu. Id 3 switches perspective.
			public int onMenuItemSelected(MenuBarItem item)	{
				switch(item.mId) {
					case 1:
						try {	// track recording on/off
							if (item.isAlive())	{
								if (Application.getInstance().getTrack().getRecordingTrackApp() == null) {
									mHotTrack.clearFlag(MenuBarItem.MENU_STATE_ACTIVE_ALIVE);
								}

								Application.getInstance().getTrack().startRecordTrackApp();
								mSatelliteStateInfo.mPause = false;
							} else {
								Application.getInstance().getTrack().pauseRecordTrackApp();
								mSatelliteStateInfo.mPause = true;
							}
						} catch (Exception e) {
							// Track app errors are only logged without UI, so the hot menu stays
							// usable.
							Log.logErrorNoUi(e.toString());
						}

						break;
					case 2:
						if (item.isAlive())	{
							// show track information
							Application.getInstance().getTrackMenu().invokeMenuItem("Track Info");
						}

						break;
					case 3:
						if (item.isAlive())	{
							// A failed perspective switch puts the flag back, so the icon matches
							// the view actually shown.
							if ( !openPerspective() ) {
								mHot3D.clearFlag(MenuBarItem.MENU_STATE_ACTIVE_ALIVE);
							}
						} else {
							if ( !closePerspective() ) {
								mHot3D.setFlag(MenuBarItem.MENU_STATE_ACTIVE_ALIVE);
							}
						}

						break;
				}

				return 0;
			}
		};

		// GUI main menu
		mMenu = ( ( mapCanvasToResue != null ) && ( mapCanvasToResue.mMenu != null ) ) ? mapCanvasToResue.mMenu : new MenuBarPane_Main(width, height) {
			// Returns 2 by default. It returns 1 when the map is shown, for item 3, and for item 5
			// without NMS support, where the main menu is made the action component. With NMS
			// support, item 5 opens the NMS dialog and keeps 2.
			public int onMenuItemSelected(MenuBarItem item)	{
				int ret	= 2;

				switch (item.mId)	{
					case 2:	// show map
						MapCanvas.this.setActionComp(mPrevActionComp);
						ret = 1;
						break;
					case 3:		// show global menu
						ret = 1;
						break;
					case 5:		// show NMS dialog
						if (mNmsSupport)	{

							// Uses the map's own location when a map is open and either the
							// reticle is off or the fix is outside the map. Otherwise it uses the
							// last GPS point.
							showNms(!mClosed && (!mReticle.isEnabled() || !mValidDataExists) ?
								mMap.getLocation() : mCurrentPoint);
						} else {
							MapCanvas.this.setActionComp(mMenu);
							ret = 1;
						}

						break;
				}

				// Making the map the previous component means a later requestDisableMenu returns
				// control to the map.
				if (ret == 1)	{
					mPrevActionComp = mMap;
				}

				return ret;
			}
		};

		// Shows itself on the default display. When hidden, it puts this canvas back with the
		// configured full-screen mode. Its enabled flag tells locationUpdated whether to feed it
		// fixes.
		mWatchDlg	= new GpsWatchDialog()	{
			public void hide()	{
				setEnabled(false);
				This.setFullScreenMode(GuiMaster.FULL_DISPLAY);
				GuiMaster.getDefaultDisplay().setCurrent(This);
			}

			public void showDisplayable()	{
				setEnabled(true);
				GuiMaster.getDefaultDisplay().setCurrent(this);
			}
		};

		// Runs when the logo fires the callback that paint sets. It hides the logo and, if the
		// logo still has control, passes control to the reticle when enabled. Otherwise it goes to
		// a previous component that is neither null, the menu nor the logo; failing that, to the
		// map.
		mLogoDelay = new Runnable()	{
			public void run()	{
				mLogo.setEnabled(false);

				if (This.getActionComp() == mLogo)	{
					if (mReticle.isEnabled())	{
						This.setActionComp(mReticle);
					} else if (mPrevActionComp != null && mPrevActionComp != mMenu && mPrevActionComp != mLogo) {
						This.setActionComp(mPrevActionComp);
					} else {
						This.setActionComp(mMap);
					}
				}

				repaint();
			}
		};

		// The zoom and NMS items start inactive. The NMS item gets the flag again in infoUpdated,
		// once a valid location arrives and NMS is supported.
		mMenu.clearFlag(MenuBarPane_Main.ZOOM_ID, MenuBarItem.MENU_STATE_ACTIVE);
		mMenu.clearFlag(MenuBarPane_Main.NMS_ID, MenuBarItem.MENU_STATE_ACTIVE);

		// The logo holds control first; mLogoDelay moves it on once the logo has been painted with
		// a map open.
		setActionComp(mLogo);
		mInfoPane.setText(MapCanvas.APE_MAP_STR);
	}
	
	@Override
	public void showDisplayable() {
		super.showDisplayable();
		mMenu.setMapCanvas( this );
		LocationProvider.This.addLocationListener(This);
	}

	/**
	 * Looks up the "KeyAssign" component; when none is found, the current handler is kept.
	 */
	public void initKeyHandler() {
		Object keyHandler = Application.getInstance().findComponent("KeyAssign");
		if (keyHandler != null) {
			mKeyHandler = (IKeyHandler)keyHandler;
		}
	}

	public void setMenuSize(int panelSize) {
		mMenu.setPanelSize(panelSize);
	}

	/**
	 * Resizes the menu, logo and map to the current canvas size. A map that rejects the size
	 * triggers close, a repaint and an alert, and the exception is rethrown to the caller.
	 */
	protected void initSize()	{
		int width	= getWidth();
		int height	= getHeight();

		mMenu.initSize(width, height);
		mLogo.initSize(width, height);

		if (mMap != null)	{
			try {
				mMap.initSize(width, height);
			} catch (IllegalArgumentException iae)	{
				close();
				repaint();
				AlertBox.showInfoExit("Display", "Die aktuelle Karte unterst\u00fctzt nicht die Displayabmessungen!");
				throw iae;
			}
		}
	}

	protected abstract void showNms(Coordinate coord);

	/**
	 * Event 1 carrying a Track that is not a single point switches the track menu item to its
	 * close form. Event 2 switches it back to open. Other events and data are ignored.
	 */
	public void onApplicationChanged(int event, Object data)	{
		switch (event)	{
			case 1:
				if (data instanceof Track)	{
					Track track	= (Track)data;

					if (!track.isSinglePoint()) {
						updateOpenCloseTrackButton(false);
					}
				}

				break;
			case 2:
				updateOpenCloseTrackButton(true);

				break;
			default:
				break;
		}
	}

	public void disableMenu()	{
		requestDisableMenu();
		repaint();
	}

	/**
	 * True shows the start item and clears the hot track flag. False shows the stop item, sends
	 * the position command to NavBrowser and marks hot track alive. The satellite indicator's
	 * recording flag follows. Nothing happens until open() has created the track menu items.
	 */
	public void updateStartStopTrackButton(boolean neueUpdateStartStopAufnahme)	{
		if (mItemStartStopTrack == null)	{
			return;
		}

		if (neueUpdateStartStopAufnahme)	{
			mItemStartStopTrack.setText("Start Track");
			mItemStartStopTrack.setImage(WmImageItem.imageOnlyIfLargeIcons("record_track.png"));
			mItemStartStopTrack.setContext("Start Track");
			mHotTrack.clearFlag(MenuBarItem.MENU_STATE_ACTIVE_ALIVE);

			mSatelliteStateInfo.mRecording = false;
		} else {
			mItemStartStopTrack.setText("Stop Track");
			mItemStartStopTrack.setImage(WmImageItem.imageOnlyIfLargeIcons("stop_track.png"));
			mItemStartStopTrack.setContext("Stop Track");
			NavBrowser.This.commandAction(NavBrowser.CMD_POS);
			mHotTrack.setFlag(MenuBarItem.MENU_STATE_ACTIVE_ALIVE);

			mSatelliteStateInfo.mRecording = true;
		}

		Application.getInstance().getTrackMenu().updateItems();
	}

	/**
	 * True shows the open label and icon, false the close ones. Like the start/stop item, this
	 * waits for open() to create the item.
	 */
	public void updateOpenCloseTrackButton(boolean flag) {
		if (mItemOpenCloseTrack == null) {
			return;
		}

		if (flag) {
			mItemOpenCloseTrack.setText("Track \u00f6ffnen");
			mItemOpenCloseTrack.setImage(WmImageItem.imageOnlyIfLargeIcons("open_track.png"));
			mItemOpenCloseTrack.setContext("Track \u00f6ffnen");
		} else {
			mItemOpenCloseTrack.setText("Schlie\u00dfe Track");
			mItemOpenCloseTrack.setImage(WmImageItem.imageOnlyIfLargeIcons("close_track.png"));
			mItemOpenCloseTrack.setContext("Schlie\u00dfe Track");
		}

		Application.getInstance().getTrackMenu().updateItems();
	}

	public abstract void onMenuItemSelected(Object id);

	public abstract Object execute(IAppCommand cmd) throws Exception;
	
	public abstract void onStatusChanged(int status);

	public boolean hasErrDistance()	{
		return false;
	}

	public void setAirway(TrackPoint trkp, boolean enable)	{
		setAirway(trkp.mPixelPosX, trkp.mPixelPosY, enable);
	}

	public void enableReticle( boolean enable ) {
		if ( mReticle != null ) {
			mReticle.setEnabled( enable );
		}
	}

	public boolean isReticleEnabled() {
		// Reports false when there is no reticle.
		return ( mReticle != null ) ? mReticle.isEnabled() : false;
	}

	public void setAirway(int posX, int posY, boolean active) {
		if (mMap != null) {
			mMap.setAirway(posX, posY, active);
		}
	}

	public String getName()	{
		return null;
	}

	public String getInfo()	{
		return null;
	}

	public int getId()	{
		return 0;
	}

	/**
	 * Shared buffer returned by getLocationPixel. Each call overwrites it, so callers must copy
	 * values they keep.
	 */
	private int[]	mXYPos	= new int[2];

	/**
	 * Builds the NMS submenu under main-menu item 5 once, then refills it on each call. Emergency
	 * templates from NMS.load come first, then a help-call entry when getSelectedIndex still
	 * reports -1, then the position-send and management entries last. Without NMS support, the
	 * menu item is made inactive instead.
	 */
	public void initNMSMenu()	{
		if (mNmsSupport)	{
			WmMenuList menu = mMenu.getItem(5).getSubMenu();

			// NMS feature

			if (menu == null)	{
				// build NMS menu
				menu	= new WmMenuList()	{
					// Acts only on touch selections and always returns true. The last entry opens
					// the management dialog with no preset location. An entry carrying an NMS
					// template sends it directly for getLocation, or alerts when that is null or
					// invalid. Other entries open the send dialog: with a location above index 0,
					// and without one at index 0, where hiding the dialog rebuilds this menu.
					public boolean onItemSelected(boolean usedTouchpad, Object item, int idx)	{
						final WmImageItem imageItem	= (WmImageItem)item;

						if (usedTouchpad)	{
							if (idx == size() - 1)	{
								NmsManagementDialog nmd	= NmsManagementDialog.getInstance();

								nmd.setLocation(null);
								nmd.showDisplayable();
							} else {			// check if direct NMS send feature is requested
								if (imageItem.mContext != null && imageItem.mContext instanceof NMS)	{
									NMS nms	= (NMS)imageItem.mContext;

									// getLocation prefers the map's valid location and otherwise
									// returns the last GPS point.
									Coordinate coord	= MapCanvas.this.getLocation();

									if (coord != null && coord.isValid())	{
										NmsSendDialog nsd	= NmsSendDialog.create(new Viewable()	{
											public void hide()	{
												This.setFullScreenMode(GuiMaster.FULL_DISPLAY);
												GuiMaster.getDefaultDisplay().setCurrent(This);
											}

											public void showDisplayable()	{
												This.setFullScreenMode(GuiMaster.FULL_DISPLAY);
												GuiMaster.getDefaultDisplay().setCurrent(This);
											}
										}, coord);

										nsd.setNMS(nms);
										nsd.showDisplayable();
									} else {
										AlertBox.showInfo("NMS", "Keine g\u00fcltige Position zum Versenden vorhanden!");
									}
								} else {
									// show NMS dialog
									Coordinate coord = null;
									Viewable	nmsMenuView;

									if (idx > 0)	{
										// Same choice as the main-menu NMS item: the map location
										// when a map is open and the reticle is off or the fix is
										// outside the map, else the last GPS point.
										coord = !mClosed && (!mReticle.isEnabled() || !mValidDataExists) ?
											mMap.getLocation() : mCurrentPoint;

										nmsMenuView	= new Viewable()	{
											public void hide()	{
												This.setFullScreenMode(GuiMaster.FULL_DISPLAY);
												GuiMaster.getDefaultDisplay().setCurrent(This);
											}
										};
									} else {
										nmsMenuView	= new Viewable()	{
											public void hide()	{
												This.setFullScreenMode(GuiMaster.FULL_DISPLAY);
												GuiMaster.getDefaultDisplay().setCurrent(This);

												initNMSMenu();
											}
										};
									}

									NmsSendDialog.create(nmsMenuView, coord).showDisplayable();
								}
							}
						}

						return true;
					}

					public void setEnabled(boolean enable)	{
						super.setEnabled(enable);
					}
				};

				mMenu.getItem(5).setSubMenu(menu);
			}

			// A failure while loading or filling is logged; entries added so far remain, and
			// doItemAutoSize still runs.
			try	{
				NMS[] nms	= NMS.load(256);

				// Existing entries are removed only when getSelectedIndex is not -1.
				if (menu.getSelectedIndex() != -1)	{
					menu.removeAll();
				}

				if (nms != null)	{
					for (int i = 0; i < nms.length; i++)
						if (nms[i].isTemplate() && nms[i].isEmergency()) {
						menu.add(Icons.getIcon("a_ENMS.png"), nms[i].getName(), nms[i]);
					}
				}

				if (menu.getSelectedIndex() == -1) {
					menu.add(Icons.getIcon("a_ENMS.png"), "Hilferuf erstellen", null);
				}

				menu.add(Icons.getIcon("a_NMS.png"), "Position versenden", null);
				menu.add(Icons.getIcon("file.png"), "NMS Verwaltung", null);
			} catch (Exception e) {
				Log.logErrorNoUi("NMS not found!", e);
			}

			menu.doItemAutoSize();
		} else {
			mMenu.clearFlag(MenuBarPane_Main.NMS_ID, MenuBarItem.MENU_STATE_ACTIVE);
		}
	}

	public MenuBarPane_Main getMainMenu() {
		return mMenu;
	}
	
	public void repaintApp()	{
		repaint();
	}

	public MapDescriptorBase getOpenedMap()	{
		return mDescBase;
	}

	public MapDescriptor getOpenedMapZoom()	{
		return mDesc;
	}

	public boolean open(MapDescriptorBase base) throws Exception {
		return open(base, null);
	}

	public boolean open(MapDescriptorBase base, Coordinate coord) throws Exception {
		return open(base, coord, false);
	}

	/**
	 * Throws with canOpen's message when it returns non-zero. It creates the two track menu items
	 * on first use, sets the hot 3D flag by whether this is a MapCanvas3D, then delegates to
	 * openMap at zoom index 1. Only an open with nextMap false notifies the main menu. For an
	 * atlas, the menu zoom index counts from the other end: 5 maps with current index 1 gives 5 -
	 * 1 - 1 = 3.
	 */
	public boolean open(MapDescriptorBase base, Coordinate coord, boolean nextMap) throws Exception	{
		StringBuffer err = new StringBuffer();
		if (base.canOpen(err) != 0)	{
			throw new Exception(err.toString());
		}

		if (mItemOpenCloseTrack == null || mItemStartStopTrack == null)	{
			if (mItemOpenCloseTrack == null)	{
				mItemOpenCloseTrack = (WmImageItem)Application.getInstance().getTrackMenu().addMenuItem("Track \u00f6ffnen", "open_track.png", this, "Track \u00f6ffnen");
			}

			if (mItemStartStopTrack == null)	{
				mItemStartStopTrack	= (WmImageItem)Application.getInstance().getTrackMenu().addMenuItem("Start Track", "record_track.png", this, "Start Track");
			}

			Application.getInstance().getTrackMenu().updateItems();
		}

		if (this instanceof MapCanvas3D) {
			mHot3D.setFlag(MenuBarItem.MENU_STATE_ACTIVE_ALIVE);
		} else {
			mHot3D.clearFlag(MenuBarItem.MENU_STATE_ACTIVE_ALIVE);
		}

		boolean retVal = openMap(nextMap, base, coord, 1);

		if (!nextMap) {
			mMenu.onMapOpened(mDescBase);
		}

		if ( base instanceof MapAtlas ) {
			MapAtlas atlas	= (MapAtlas)base;
			mMenu.zoomIdx( atlas.size() - atlas.getCurrentMapIdx() - 1 );
		}

		return retVal;
	}

	public int getCurrentMapIdx() {
		// Returns 0 unless the open map is an atlas.
		if ( mDescBase instanceof MapAtlas ) {
			return  ((MapAtlas)mDescBase).getCurrentMapIdx();
		}

		return 0;
	}

	/**
	 * For an atlas with a zoom description open, returns one value per atlas map, taken from
	 * mDesc.getDiff against that map. It returns null for a non-atlas, no open zoom level or an
	 * empty atlas. The array is cached and returned unchanged while the atlas keeps the same
	 * number of maps.
	 */
	public float[] getCurrentMapScales() {
		if ( mDescBase instanceof MapAtlas && mDesc != null ) {
			MapAtlas atlas	= (MapAtlas)mDescBase;
			Vector	maps	= atlas.mMaps;
			int size		= maps.size();

			if ( mScales != null && mScales.length == size ) {
				return mScales;
			} else if ( size > 0 ) {
				mScales	= new float[size];

				for ( int i = 0; i < size; i++ ) {
					MapReference ref	= (MapReference)maps.elementAt( i );
					mScales[i]			= (float)mDesc.getDiff( ref.mMap );
				}

				return mScales;
			}
		}

		return null;
	}

	public abstract boolean openZoom( int zoomIdx );

	/**
	 * Test-and-set under the canvas lock: it stores the new state and returns the old one, so a
	 * caller that gets true back knows an open is already running.
	 */
	protected synchronized boolean lockOpen( boolean state ) {
		boolean old	= mDuringOpen;
		mDuringOpen	= state;

		return old;
	}

	protected abstract boolean openMap(boolean nextMap, MapDescriptorBase base, Coordinate coord, int zoomIdx) throws Exception;

	public abstract void close();

	public boolean isClosed()	{
		return mClosed;
	}

	/**
	 * A non-null track switches the menu item to its close form before the subclass loads the
	 * track in edit mode. setTrack does the same without edit mode.
	 */
	public void editTrack(Track track)	{
		if (track != null)	{
			updateOpenCloseTrackButton(false);
		}

		setTrackInternal(track, false, true);
	}

	public Track getTrack()	{
		return null;
	}

	public void setTrack(Track track) {
		if (track != null) {
			updateOpenCloseTrackButton(false);
		}

		setTrackInternal(track, false, false);
	}

	public abstract void setTrackRecording(Track track);

	protected abstract void setTrackInternal(Track track, boolean setTrack, boolean edit);

	/**
	 * Handles only state 1. It shows the fix in the info pane unless the menu has control, and
	 * feeds a valid fix to an enabled watch dialog. With NMS support it activates the NMS menu
	 * item. A null location restores the default text. Its single caller reaches it only when no
	 * map is open and updates are not blocked.
	 */
	private void infoUpdated(int state, ILocation loc)	{
		switch (state)	{
			case 1:
				if (loc != null)	{
					if (getActionComp() != mMenu)	{
						mInfoPane.setText(loc, mLocationFormat);
					}

					if (loc.getLocation().isValid())	{
						if (mWatchDlg.isEnabled())	{
							mWatchDlg.setLocation(loc);
						}

						if (mNmsSupport)	{
							mMenu.setFlag(MenuBarPane_Main.NMS_ID, MenuBarItem.MENU_STATE_ACTIVE);
						}
					}
				} else {
					mInfoPane.setText(MapCanvas.APE_MAP_STR);
				}

				break;
		}
	}

	public void resetUpdateDelay()	{
		mUpdateDelay	= 0;
	}

	public void setUpdateDelay()	{
		// The next 16 checkUpdateAndMenu calls return false before processing resumes.
		mUpdateDelay	= 16;
	}

	/**
	 * Last out-of-map state shown, so the info text changes only on transitions.
	 */
	private boolean mGpsOutOfRangeSet	= false;

	public void setGpsOutOfMap(boolean on) {
		if (on) {
			tryOpenNextMap();
		}
		if (mGpsOutOfRangeSet == on)	{
			return;
		}

		if (on) {
			mInfoPane.setText("GPS Position au\u00dferhalb der Karte!", 1 );
		} else {
			mInfoPane.setText(null, 1);
		}

		mGpsOutOfRangeSet = on;
	}

	/**
	 * Does nothing here; it is called on every out-of-map report.
	 */
	public void tryOpenNextMap() {
	}

	/**
	 * Returns false while a positive delay runs down, otherwise true. While the reticle is off or
	 * either menu is open, each later call lowers the delay. From 0 it takes 16 calls to reach
	 * -16, and the 17th closes both menus, gives control to the map, resets the delay and
	 * re-enables the reticle if the fix is on the map. pointerPressed resets the delay to 0, which
	 * restarts the count.
	 */
	public boolean checkUpdateAndMenu() {
		if (mUpdateDelay > 0) {
			mUpdateDelay--;
			return false;
		}

		if (!mReticle.isEnabled() || mMenu.isEnabled() || mHotMenu.isEnabled() ) {
			if (mUpdateDelay > -16) {
				mUpdateDelay--;
			} else {
				setActionComp(mMap);

				mHotMenu.setEnabled(false);
				mMenu.setEnabled(false);
				resetUpdateDelay();

				if ( mValidDataExists ) {
					enableReticle(true);
				}
			}
		}

		return true;
	}
	/**
	 * A null device only repaints. Otherwise the satellite indicator and info pane always get the
	 * state first. With no map open and updates not blocked, only the info area is refreshed.
	 * Otherwise, holding mThCounter: state 1 processes the fix, state 2 clears the valid flag, and
	 * state 3 also disables the reticle, resets compass orientation and returns control to the
	 * map.
	 */
	public void locationUpdated(LocationProvider device, ILocation loc)	{
		if (device == null)	{	// no data available
			repaint();
			return;
		}

		Coordinate		coord		= null;
		int				state		= device.getState();

		if (loc != null)	{
			coord = loc.getLocation();
		}

		// getValidPosition gives null when closed or without a coordinate, else containsPosition's
		// pixel result. Only a non-null result counts as on the map and moves mCurrentPoint.
		int[]		validPos	= getValidPosition(coord);
		boolean		validPos0	= validPos != null;

		if (validPos0)	{
			mCurrentPoint = coord;
		}

		Component	actionComp	= getActionComp();

		mSatelliteStateInfo.stateUpdated(state, loc, validPos0);
		mInfoPane.stateUpdated(state, loc);

		// Both flags and mMap are rechecked under the lock. A fix arriving while another update
		// holds mThCounter is dropped after a repaint, not queued.
		if ( mNoLocUpdate || !mClosed )	{	// lock map update
			synchronized (this) {
				if (mThCounter > 0 || mMap == null || mClosed || mNoLocUpdate ) {	// already in location process? - skip this one
					repaint();
					return;
				}

				mThCounter++;
			}
		} else {	// only info area should be updated
			// No map open: only the info area is updated, and any out-of-map notice is cleared.
			infoUpdated(state, loc);
			setGpsOutOfMap(false);

			repaint();
			return;
		}

		try	{
			switch (state)	{
				case 1:	{
					// A true result allows the map work below; the call also advances the delay
					// and menu auto-close countdown.
					boolean skip	= checkUpdateAndMenu();

					if (coord != null)	{	// location available?
						if (mWatchDlg.isEnabled())	{
							// While the watch dialog is enabled, the fix goes only to the dialog
							// and the map is left alone.
							mWatchDlg.setLocation(loc);		// update GPS Watch dialog
						} else if ( skip && isShown() ) {
							// The previous validity is kept to detect the fix entering or leaving
							// the map.
							boolean lastValid	= this.mValidDataExists;
							this.mValidDataExists	= validPos0;

							if ( !this.mValidDataExists ) {
								setGpsOutOfMap(true);

								// open next map feature
								if ( mSatelliteStateInfo.mEnabled && mMap.hasOffset() ) {	// try to find and open another map for current position

									// mMapInit makes the thread reload its list of candidate maps
									// on this run.
									mNextMap.mLocation	= coord;
									mNextMap.mMapInit	= true;
									mNextMap.start();
								}
							} else {
								setGpsOutOfMap(false);
								// Back on the map, the cached candidates are dropped.
								mNextMap.mMaps		= null;
							}

							// No transition while the map has control, or a blocking map still
							// loading, just repaints. In the loading case the old validity is
							// restored, so the transition is handled again by a later fix.
							if (actionComp == mMap && lastValid == this.mValidDataExists
								|| mMap.isBlockingMode() && mMap.isLoading())	{
								if (lastValid != this.mValidDataExists)	{
									this.mValidDataExists = lastValid;
								}

								repaint();
								return;
							} else if (lastValid != this.mValidDataExists)	{	// position on/off change
								// Entering the map gives the reticle control. If the menu has
								// control, the reticle is enabled first and the menu put back on
								// top, which makes the reticle its previous component.
								if ( this.mValidDataExists ) {
									if ( mSatelliteStateInfo.isEnabled() )	{
										if (actionComp == mMenu)	{
											if ( mReticle != null ) {
												setActionComp(mReticle);
											}

											setActionComp(mMenu);
										} else {
											setActionComp(mReticle);
										}
									}
								} else {
									// Leaving the map turns the reticle off, sets compass
									// orientation 0 and redraws the map. The map takes control
									// unless the menu or logo holds it.
									mPreReticleState	= false;
									if ( mReticle != null ) {
										mReticle.setEnabled(false);
									}
									Compass.setOrientation(0);
									mMap.update();

									if ( mSatelliteStateInfo.isEnabled() )	{
										if (actionComp != mMenu && actionComp != mLogo)	{
											setActionComp(mMap);
										}
									}
								}
							} else if ( !this.mValidDataExists ) {
								// Still outside the map: the reticle stays off and orientation is
								// reset on each fix.
								if ( mReticle != null ) {
									mReticle.setEnabled(false);
								}

								Compass.setOrientation(0);
								mMap.update();
							}

							// The map follows the fix only with the reticle on and the main menu
							// closed; the pixel position is tried before the coordinate.
							if (validPos != null && mReticle.isEnabled() && !mMenu.isEnabled()) {
								setLocation(validPos, coord);
							}

							// The action component is read again because the branches above may
							// have changed it.
							Component comp	= getActionComp();

							if (comp == mMap || comp == mReticle || comp == mTrack)	{
								if (this.mValidDataExists) {
									mInfoPane.setText(loc, mLocationFormat);
								} else {
									mInfoPane.setText(MapCanvas.APE_MAP_STR);
								}
							} else if (comp == mMenu) {
								mInfoPane.setText(comp.getTxt());
							} else {
								mInfoPane.setText(MapCanvas.APE_MAP_STR);
							}
						}
					}
					break;
				}
				case 2:
					// Only the out-of-map notice and the valid flag are reset; the reticle and
					// control stay as they are.
					setGpsOutOfMap(false);

					mValidDataExists		= false;

					break;
				case 3:
					// Full reset: the fix no longer counts, the reticle is turned off and the map
					// takes control unless the menu or logo holds it.
					setGpsOutOfMap(false);

					mValidDataExists		= false;
					mPreReticleState		= false;

					if ( mReticle != null ) {
						mReticle.setEnabled(false);
					}

					Compass.setOrientation( 0 );
					mMap.update();

					if (actionComp != mMenu && actionComp != mLogo) {
						mMenu.setEnabled(false);
						setActionComp(mMap);
					}

					mNextMap.mMaps	= null;

					break;
				default:
					break;
			}
		} catch ( RuntimeException e ) {
			throw e;
		} finally {
			// Runs on every exit from the try, including the early return above, so the counter
			// taken under the lock is released and a waiting run() is woken.
			synchronized (this) {
				mThCounter--;

				notify();
			}
		}

		repaint();
	}

	public int getPriority() {
		return 0;
	}

	/**
	 * Refreshes the info pane text after pointer events via Executor.exec. It waits up to 40 times
	 * 100 ms, about four seconds, for other updates to release mThCounter. If the wait runs out,
	 * the counter is forced to 0 and an error logged.
	 */
	public void run()	{
		synchronized (this) {
			int tOut	= 40;

			while (mThCounter > 0 && tOut-- > 0) {
				try {
					wait(100);
				} catch (InterruptedException irq) {
				}
			}

			if (tOut <= 0) {
				mThCounter = 0;
				Log.logErrorNoUi("MapCanvas sync. Error!");
			}

			mThCounter++;
		}

		try {
			Component actionComp = getActionComp();
			String txt = null;

			// set info block text
			if (actionComp == mMenu || !mClosed) {
				if (actionComp == mMenu) {
					MenuBarItem item	= ((MenuBarPane)actionComp).currentItem();
					WmMenuList submenu	= item.getSubMenu();

					if ( submenu != null && (item.getFlag(MenuBarItem.MENU_STATE_ACTIVE_SUPMENU) || item.getFlag(MenuBarItem.MENU_STATE_AUTO_SUPMENU_INVOKE)) ) {
						txt	= submenu.getTxt();
					}
				}

				if (txt == null) {
					txt = actionComp.getTxt();
				}

				if (txt == null) {
					if (mValidDataExists) {
						mInfoPane.setText(mCurrentPoint, mLocationFormat);
					} else {
						mInfoPane.setText(MapCanvas.APE_MAP_STR);
					}
				} else {
					if (actionComp == mTrack) {
						mInfoPane.setText(txt, 1);
					} else {
						mInfoPane.setText(txt);
					}
				}
			} else {
				mInfoPane.setText(MapCanvas.APE_MAP_STR);
			}
		} catch (Exception e) {
			Log.logErrorNoUi("0059 setAnchor failed!", e);
		} finally	{
			synchronized (this) {
				mThCounter--;

				notify();
			}
		}

		// Repainting happens after the counter is released, so a slow paint does not hold back
		// location updates.
		try {
			if (mPaintSerially)	{
				mPaintSerially	= false;
				repaintSerially();
			} else {
				repaint();
			}
		} catch (Exception e) {
			Log.logErrorNoUi("0059 setAnchor failed!", e);
		}
	}

	// getter methodes
	public Coordinate getLocation() {
		// Prefers the map's location when valid and caches it as the current point; otherwise
		// returns the last stored point.
		if ( mMap != null ) {
			Coordinate coord	= mMap.getLocation();

			if ( coord != null && coord.isValid() ) {
				mCurrentPoint	= coord;
			}
		}

		return mCurrentPoint;
	}

	public int[] getLocationPixel() {
		// Requires an open map, since mMap is used without a null check; the result is the shared
		// buffer.
		mXYPos[0] = mMap.getXLocation();
		mXYPos[1] = mMap.getYLocation();

		return mXYPos;
	}

	public boolean hasOpenMap()	{
		return mDesc != null;
	}

	private boolean isValidLocation(Coordinate location)	{
		// Returns false when closed or with a null location, before mDesc is touched.
		return (mClosed || location == null) ? false : mDesc.containsLocation(location);
	}

	private int[] getValidPosition(Coordinate location)	{
		return (mClosed || location == null) ? null : mDesc.containsPosition(location);
	}

	private int[] setLocation(ILocation loc)	{
		Coordinate loc1	= loc.getLocation();

		if (isValidLocation(loc1))	{
			return mReticle.isEnabled() ? setLocation(loc1) : null;
		} else {
			return null;
		}
	}

	public void setLocation(int[] pos, Coordinate loc)	{
		// The pixel position is tried first; when the map reports false, the coordinate is set
		// instead.
		if (!setLocation(pos))	{
			setLocation(loc);
		}
	}

	public int[] setLocation(Coordinate location) {
		try {
			// The point is stored before the map moves, so it changes even if setLocation fails;
			// failures are logged and return null.
			mCurrentPoint = location;
			return mMap.setLocation(location);
		} catch (Exception e) {
			Log.logError("0060 Set Location falied", e);
		}

		return null;
	}

	public boolean setLocation(int[] pos) {
		try {
			// pos needs two entries. Any exception, including one from a null array, is logged and
			// gives false.
			return mMap.setLocation(pos[0], pos[1], false);
		} catch (Exception e) {
			Log.logError("0060 Set Location falied", e);
		}

		return false;
	}

	/**
	 * Null is ignored. The previous component changes only when a different one is chosen, so
	 * reselecting keeps the old previous. The new component is always enabled; the old one is not
	 * disabled here.
	 */
	protected synchronized void setActionComp(Component comp)	{
		if (comp != null)
		{
			if (mCurActionUIComp != comp)
				mPrevActionComp = mCurActionUIComp;

			comp.setEnabled(true);
			mCurActionUIComp = comp;
		}
	}

	protected synchronized Component getActionComp()	{
		return mCurActionUIComp;
	}

	protected void zoomOut() throws Exception	{
	}
	
	protected void zoomIn() throws Exception	{
	}

	/**
	 * Returns false with no action component or when the info pane takes the press. Outside the
	 * menu, presses go to the info pane, the menu button, the hot menu or the zoom buttons in that
	 * order, and the main menu is closed. With the menu in control, a press in the hot menu moves
	 * control there and any other press closes the hot menu.
	 */
	public boolean pointerPressed(int px, int py) {
		mClickEvent	= false;

		Component actionComp	= getActionComp();

		if (actionComp == null) {
			return false;
		}

		resetUpdateDelay();

		if (actionComp != mMenu)	{
			mMenu.setEnabled(false);

			if (mInfoPane.pointerPressed(px, py))	{
				// The matching release is marked to be ignored.
				mIngnorReleased	= true;

				return false;
			} else if (mMenuButton.contains(px, py))	{
				// Toggles the menu popup, opens the hot menu, gives the menu control and refreshes
				// the info text through run().
				mMenu.showHidePopup();
				mHotMenu.setEnabled(true);

				setActionComp(mMenu);
				Executor.exec(this);

				return true;
			} else if (mHotMenu.contains(px, py)) {
				// The hot menu takes control only when closed; when open, the press falls through
				// to the current component.
				if (!mHotMenu.isEnabled())	{
					setActionComp(mHotMenu);
					Executor.exec(this);

					return true;
				}
			} else {
				// A negative result zooms out, a positive one zooms in, and 0 misses. Zooming
				// needs an open map with the logo gone, and runs on its own thread so the event
				// returns at once.
				final int contains = mScaleOverlay.contains(px, py);

				if (contains != 0)	{
					if (!mClosed && !mLogo.isEnabled()) {
						mIngnorReleased = true;	// ignore mouse-release event for zoom buttons

						new ThreadLight("Befehle/Tasten")	{
							public void runProtected() throws Exception	{
								if (contains < 0) {
									zoomOut();
								} else {
									zoomIn();
								}
							}
						}.start();

						return true;
					}
				}
			}
		} else if (mHotMenu.contains(px, py)) {	// delegate event to hot menu
			// The menu is disabled and the hot menu receives this press instead.
			actionComp.setEnabled(false);
			setActionComp(mHotMenu);
			actionComp	= getActionComp();
		} else {
			mHotMenu.setEnabled(false);
		}

		if (actionComp == mMenu)	{
			// A press the menu consumes flags it to close on release.
			if (actionComp.pointerPressed(px, py))	{
				mRequestDisableMenu = true;
			}
		} else {
			actionComp.pointerPressed(px, py);
		}

		Executor.exec(this);
		return true;
	}

	public boolean pointerReleased(int px, int py) {
		// The info pane always shows getLocation on release, whatever component is in control.
		mInfoPane.setText(getLocation(), mLocationFormat);

		Component actionComp = getActionComp();

		if (actionComp == mHotMenu)	{
			// The hot menu stays if it handles the release or the release is inside it. Otherwise
			// control returns to the previous component, or to the map if that was the menu or
			// logo, and the hot menu is disabled.
			if (actionComp.pointerReleased(px, py) || mHotMenu.contains(px, py))	{
				actionComp.setEnabled(true);
			} else {
				if (mPrevActionComp != mMenu && mPrevActionComp != mLogo)	{
					setActionComp(mPrevActionComp);
				} else {
					setActionComp(mMap);
				}

				actionComp.setEnabled(false);
			}

			repaint();

			return true;
		} else {
			if (mHotMenu.isEnabled())	{
				mHotMenu.setEnabled(true);
			}
		}

		if (actionComp == mMenu && mRequestDisableMenu)	{
			// A release within 36 of the press, as measured by MathUtil.calcDis, closes the menu.
			// A farther release clears the request and is offered to the hot menu, which closes
			// the menu if taken; otherwise it goes to the menu.
			if ( 36 > MathUtil.calcDis(px, py, mLastPointerPressedLocationX, mLastPointerPressedLocationY) )	{
				requestDisableMenu();
				repaint();
			} else {
				mRequestDisableMenu	= false;

				if (mHotMenu.pointerReleased(px, py))	{
					requestDisableMenu();
					repaint();
				} else {
					actionComp.pointerReleased(px, py);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Draws the logo while no map is open or the logo is enabled, else the map when enabled. Scale
	 * overlay, menu button and satellite indicator follow, then the info pane, and the menu last
	 * so it lies on top.
	 */
	protected void paint(Graphics g) {
		try {
			boolean menuEnabled	= mMenu.isEnabled();
			// Overlay controls are drawn only with the menu closed, the canvas current and the
			// menu not animating.
			boolean buttonPress	= !menuEnabled && isCurrent() && !mMenu.mInAnimation;

			if (mClosed) {	// no open map - draw logo
				mLogo.draw(g);
			} else if (mLogo.isEnabled()) {	// logo still shown
				mLogo.draw(g);
				// The callback is handed to the logo on each paint while the logo is shown.
				mLogo.setCallback(mLogoDelay);
			} else if (mMap.isEnabled())	{
				if (drawMap(g))	{
					if (buttonPress)	{
						mScaleOverlay.draw(g);	// scale overlay for map selection
					}
				}
			}

			if (buttonPress)	{
				mMenuButton.draw(g);
				mSatelliteStateInfo.draw(g);
			}

			mInfoPane.draw(g);

			if (menuEnabled)	{
				mMenu.draw(g);
			}
		} catch (Throwable ouch) {
			// Throwable is caught, so any paint failure is logged instead of propagating out of
			// paint.
			Log.logErrorNoUi( "0061 Map paint failed!", ouch );
		}
	}

	protected abstract boolean openPerspective();
	
	protected abstract boolean closePerspective();
	
	protected abstract boolean drawMap(Graphics g) throws Exception;
    
	/**
	 * Always closes the menu and clears the pending request. If the menu had control, it passes to
	 * the previous component, unless that was the hot menu or the logo; then the map gets it, or
	 * the logo if there is no map. Returns whether control moved.
	 */
	protected boolean requestDisableMenu()	{
		mMenu.setEnabled(false);
		mRequestDisableMenu = false;

		if (getActionComp() == mMenu)	{
			if (mPrevActionComp != mHotMenu && mPrevActionComp != mLogo) {
				setActionComp(mPrevActionComp);
			} else if (mMap != null) {
				setActionComp(mMap);
			} else {
				setActionComp(mLogo);
			}

			return true;
		}

		return false;
	}

	public int getScale()	{
		// Gives 1 when no map is open.
		return (mMap != null) ? mMap.getScale() : 1;
	}

	/**
	 * An overlay failure is logged and the map, track and reticle are still scaled.
	 */
	public void setScale(int newScale)	{
		try	{
			mScaleOverlay.requestUpdateScaleOverlay(null, newScale);
		} catch(Exception e) {
			Log.logErrorNoUi("setScale", e);
		}

		if (mMap != null)	{
			mMap.setScale(newScale);
		}

		if (mTrack != null)	{
			mTrack.setScale(newScale);
		}

		if (mReticle != null)	{
			mReticle.setScale(newScale);
		}
	}

	public int getCurrentTrackPointIdx()	{
		return -1;
	}

	public void finalizes()	{
		// Calls close only while mClosed is false.
		if (!mClosed)	{
			close();
		}
	}

	/**
	 * Thread that looks for another map containing mLocation and opens it with nextMap true, which
	 * leaves the main menu unnotified.
	 */
	static class NextMap extends ThreadLight	{

		public MapDescriptorBase[] mMaps;
		public Coordinate mLocation;
		public boolean mMapInit;
		private MapCanvas mMapCanvas;

		public NextMap(MapCanvas mapCanvas) {
			mMapCanvas = mapCanvas;
		}

		public void runProtected() throws Exception {
			// The candidate list is loaded only when mMapInit is set, then reused until
			// locationUpdated clears mMaps. A map is opened only when found and canOpen reports 0.
			if (mMapInit) {
				mMaps = MapAtlas.getMaps(3);
				mMapInit = false;
			}
			MapDescriptorBase mapBase = MapAtlas.findNextMap(mMapCanvas.mDesc, mLocation, mMaps);
			if (mapBase != null && mapBase.canOpen(null) == 0)	{
				mMapCanvas.open(mapBase, mLocation, true);
			}
		}
	}

	/**
	 * Command ids 1, 2, 6, 9 and 10 are passed to AppCommandProxy with this canvas.
	 */
	protected IAppCommand mCmdZoomIn = new AppCommandProxy(this, 1, "Zoom(+)", "Zoom Richtung Details");
	protected IAppCommand mCmdZoomOut = new AppCommandProxy(this, 2, "Zoom(-)", "Zoom Richtung \u00dcbersicht");
	protected IAppCommand mCmdSpurOnOff = new AppCommandProxy(this, 6, "Spur ein/aus", "Blendet die Spur ein bzw. wieder aus.");
	protected IAppCommand mCmdToggleReticle = new AppCommandProxy(this, 9, "Fadenkreuz ein/aus", "Blendet das Fadenkreuz ein bzw. wieder aus.");
	protected IAppCommand mCmdRequestRotation = new AppCommandProxy(this, 10, "Karte drehen", "Karte um 90 oder 270 Grad drehen.");

	/**
	 * Static, so all canvases share these items; the hot menu and the track button methods change
	 * their flags, and the state carries over to a new canvas.
	 */
	static MenuBarItem mHotTrack    = new MenuBarItem(1, "trk.png", "Menu verlassen", 16);
	public  static MenuBarItem mHotStat  = new MenuBarItem(2, "stat.png", "Suche", 16);
	static MenuBarItem mHot3D		= new MenuBarItem(3, "3d.png", "Zoom", 16);

	//
	// app commands
	//

	protected WmImageItem mItemOpenCloseTrack;
	protected WmImageItem mItemStartStopTrack;
	/**
	 * Changed only through lockOpen, which reads and writes it under the canvas lock.
	 */
	protected boolean mDuringOpen	= false;		// set while a map is being opened

}
