/*
 * Displays a map with a recorded-track overlay, a track-drawing pane, a POI pane and a reticle,
 * and routes key and pointer input to whichever component is currently the action component.
 * openMap is the central entry: it closes the previous map, waits for the worker threads counted
 * in mThCounter, and builds the Map together with its TrackPane, TrackDrawingPane and
 * PoiDrawingPane on the first open. It then centres the map and restores the action component.
 * Held keys and long presses run a KeyRepeatedTask on one shared Timer that scrolls the Map.
 * Pointer releases either tap, fling or end a scroll. setScale, pointerPressed and the zoom paths
 * dereference the panes, so they need a map opened first. Flags such as mClosed, mNoLocUpdate,
 * mIngnorReleased and mInSetLocationAnimation coordinate these paths.
 */
package fendelor.map;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import fendelor.apps.common.Application;
import fendelor.apps.common.IAppCommand;
import fendelor.apps.common.Permissions;
import fendelor.gui.Animation;
import fendelor.gui.AlertBox;
import fendelor.gui.Component;
import fendelor.gui.GraphicsEx;
import fendelor.gui.GuiMaster;
import fendelor.gui.Viewable;
import fendelor.gui.WmImageItem;
import fendelor.gui.WmMenuList;
import fendelor.io.HttpConnectionEx;
import fendelor.location.Compass;
import fendelor.location.Coordinate;
import fendelor.location.LocationProvider;
import fendelor.nms.NMS;
import fendelor.nms.NmsManagementDialog;
import fendelor.nms.NmsSendDialog;
import fendelor.track.Track;
import fendelor.track.TrackPoint;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.MathUtil;
import fendelor.util.PropertyManagerMe;
import fendelor.util.StringHelper;
import fendelor.util.ThreadLight;

/**
 * Displays the map.
 * <p>
 * MapCanvas has the capability to display tracks and POIs.
 */
public abstract class MapCanvas2D extends MapCanvas
{

	/** Display for tracks. */
	TrackPane mTrack;
	/**
	 * Drawing pane for the track being recorded, fed by setTrackRecording. It is created next to
	 * the Map in openMap, and configureTrackDisplay decides whether it is shown.
	 */
	private TrackDrawingPane mTrackDisplay;
	/**
	 * POI overlay. Its anchor is switched off while the map scrolls or animates and switched back
	 * on when a release or the end of an animation occurs.
	 */
	PoiDrawingPane mPoiDisplay;
	/**
	 * One timer serves every key-repeat task. finalizes is the only place that cancels it; after
	 * that, scheduling a new task fails.
	 */
	private Timer mKeyRepeatedTimer = new Timer();
	/**
	 * At most one pending repeat task. startKeyRepeatedTask creates one only when this is null,
	 * and stopKeyRepeatedTask cancels it and sets it back to null.
	 */
	private KeyRepeatedTask mKeyRepeatedTask;
	/**
	 * Started from the map's notify event 4 with the current location. close clears its mMaps.
	 */
	NextMap mNextMap;
	/**
	 * Guard shared by setLocationAnimated and moveAnimated. It is set at start and cleared in each
	 * animation's release, so a second call made while one animation is running returns at once.
	 */
	boolean mInSetLocationAnimation = false;
	/**
	 * Holds the coordinates of the last tap release, after pointerReleased has mapped them for the
	 * compass orientation.
	 */
	private int[] mLastReleasedLocation = new int[2];
	/**
	 * Re-entry flag for immediatelyRepaint. It is true only while that method is inside repaint
	 * and serviceRepaints.
	 */
	private boolean exit = false;
	
	/**
	 * Timer task for one key press or gesture. It runs on the timer thread and reads the canvas
	 * fields directly, so each tick sees the current action component.
	 */
	private final class KeyRepeatedTask extends TimerTask
    {

        /**
         * Game action the task reacts to: FIRE for a long press, or a direction for scrolling.
         */
        int mKey;
        /**
         * Counts direction ticks. stopKeyRepeatedTask treats a count above 20 as a finished scroll
         * rather than a tap; at 25 ms per tick that is roughly half a second after the initial
         * delay.
         */
        int mCounter;

        public KeyRepeatedTask(int key, int timeout)
        {
            mKey = key;
            // FIRE is scheduled once, as a long-press timeout. Every other key repeats every 25 ms
            // after the delay. A TimerTask can be scheduled only once, so each press needs a new
            // task. Timer.schedule throws IllegalStateException once finalizes() has
            // cancelled mKeyRepeatedTimer.
            if (key == GameCanvas.FIRE) mKeyRepeatedTimer.schedule(KeyRepeatedTask.this, timeout);
            else mKeyRepeatedTimer.schedule(KeyRepeatedTask.this, timeout, 25L);
        }

        /**
         * For FIRE, a single timeout switches into reticle mode unless the reticle or the menu is
         * already active. For directions, each tick scrolls the map by one step, provided the map
         * or track is the action component, the map is open and not loading, and no animation is
         * running.
         */
        public void run()
        {
        	Component actionComp = getActionComp();
            if (mKey == GameCanvas.FIRE)
            {
                if (actionComp != mReticle && actionComp != mMenu)
                {
                    resetUpdateDelay();
                    enableReticle(true);
                }
            }
            else
            {
                // When the reticle is the action component, each tick flips reticle mode. Leaving
                // reticle mode makes the map the action component, so following ticks can scroll.
                if (actionComp == mReticle) enableReticle(!mReticle.isEnabled());
                if (!mClosed && (actionComp == mMap || actionComp == mTrack)
                    &&  !mMap.isLoading() && !isAnimationRunning())
                {

                    // Marks the coming release as handled, so the end of a scroll is not taken for
                    // a tap.
                    mIngnorReleased = true;
                    ((Map) mMap).keyAction(mKey, -1, 12);
                    // Keeps the info pane showing the new centre location after every scroll step.
                    mInfoPane.setText(getLocation(), mLocationFormat);
                    setUpdateDelay();
                }
                // Incremented on every direction tick, including ticks where no scrolling
                // happened.
                mCounter++;
            }
        }
    }


	/** Create a new map canvas. */
    public MapCanvas2D() throws Exception {
        // Chains to the parent constructor with no parent canvas.
        this (null);
    }

    public MapCanvas2D(MapCanvas parent) throws Exception {
        super(parent);
        // NextMap is created before initNMSMenu, and both rely on the state set up by the
        // superclass constructor, such as mMenu.
        mNextMap = new NextMap(this);
        
        initNMSMenu();
    }

	/**
	 * Tags are compared with ==, so only the identical String instances match, such as the
	 * interned literals used when the menu items were created.
	 */
	public void onMenuItemSelected(Object tag)
	{
		if (tag == "Start Track") 
			Application.getInstance().getTrack().startRecordTrackApp();
		else if (tag == "Stop Track")
		{
			// Stopping the recording runs on its own ThreadLight, so the menu callback returns
			// without waiting for it. The string passed in is the thread's label.
			new ThreadLight("0093 Stop track failed!") {
				public void runProtected() throws Exception
				{
					Application.getInstance().getTrack().stopRecordTrackApp();
				}}.start();
		} 
		else if (tag == "Edit Track" && mTrack != null)
		{
			mTrack.setEditable(true);			
		}
		else if (tag == "Track öffnen")
		{
			Application.getInstance().getTrack().openTrackGuiApp();
		}
		else if (tag == "Schließe Track")
		{
			// After the track is closed, the open/close button is switched back to its open state.
			closeTrack();
			updateOpenCloseTrackButton(true);
		}
		else if (tag == "Auswahl ein/aus")
		{
			toggleTrackStepMode();
		}
	}
	
	/**
	 * Dispatches app commands by identity against the command fields. It returns null in every
	 * handled and unhandled case.
	 */
	public Object execute(IAppCommand cmd) throws Exception 
	{
		if (cmd == mCmdZoomIn) zoomIn();
		else if (cmd == mCmdZoomOut) zoomOut();
		else if (cmd == mCmdSpurOnOff) 
		{
			// Shows or hides the recording-track pane, then repaints so the change is visible at
			// once.
			mTrackDisplay.setEnabled(!mTrackDisplay.isEnabled()); 
			repaint(); 
		}
		else if (cmd == mCmdToggleReticle)
		{
			enableReticle(!mReticle.isEnabled());
			repaint();
		}
		else if (cmd == mCmdRequestRotation)
		{
			((Map) mMap).requestRotation();
		}
		return null;
	}
	
	/**
	 * Steps through the track modes. In edit mode it toggles selection and expand mode together.
	 * In selection mode it leaves selection and restores the reticle state saved on entry.
	 * Otherwise it enters selection mode, saving the reticle state in mPreReticleState. When the
	 * track pane is disabled, the menu takes the input instead.
	 */
	private void toggleTrackStepMode()
	{
		if (mTrack.isEnabled())
		{
			if (mTrack.isEditable()) 
			{
				mTrack.setSelectable(!mTrack.isSelectable()); 
				mTrack.setExpandMode(!mTrack.isExpandMode());
			}	
			else if (mTrack.isSelectable()) 
			{
				// When selection mode was entered from reticle mode, the reticle becomes the
				// action component again and satellite info is re-shown; otherwise the map takes
				// input.
				if (mPreReticleState) 
				{
					setActionComp(mReticle);
					mSatelliteStateInfo.setEnabled(true);
				}
				else setActionComp(mMap);
				mReticle.setEnabled(mPreReticleState);
				mTrack.setSelectable(false);
			}
			else
			{
				// Saved here so the selection-mode exit above can return to the same reticle
				// state.
				mPreReticleState = mReticle.isEnabled();
				mReticle.setEnabled(false);
				mTrack.setSelectable(true);
				mTrack.next();
				mTrack.previousInfo();
				mTrack.setCurrentLocation(true);
				setActionComp(mTrack);
			}
		}
		else setActionComp(mMenu);
	}
	
    /**
     * Progress callback for the HTTP tile loader, registered in openMap for atlases with type bit
     * 4. The text is shown only while the map or reticle has input. 0 and 100 clear it; 45, for
     * example, shows the loading text with 45%.
     */
    @Override
	public void onStatusChanged(int newStatus)
    {
		Component actionComp = getActionComp();
    	if (actionComp == mMap || actionComp == mReticle)
    	{
		    String status;
		    if (newStatus == 100 || newStatus == 0) status = null;
		    else status = "Lade Karteteile(" + newStatus + "%)";
		    mInfoPane.setText(status, 1);
            repaint();
    	}
    }

	public boolean hasErrDistance()
	{
		// Without a track pane there is no error distance to report.
		return mTrack != null? mTrack.hasErrDistance(): false;
	}
    
	/** Setup the display size, resets the locator and causes repaint. */
	protected void initSize()
	{
		// After the base class sizes the display, the adapter is re-initialised with the current
		// canvas size whenever no map is open.
		super.initSize();
		if (mMap == null || mClosed)
			MapComponentAdapter.init(getWidth(), getHeight(), null);
	}

    /**
     * Configure the TrackDisplay based on the settings of the properties.
     */
    private void configureTrackDisplay() {
        boolean trackEnabled = true;
        try {
            switch(PropertyManagerMe.getInstance().getPropertyInt("auto track mode")) {
            case 0:
                trackEnabled = false;
                break;
            case 1:
                trackEnabled = (mTrack == null || mTrack.getTrack() == null);
                break;
            case 2:
                trackEnabled = true;
                break;
            }
        } catch (Exception e) {}
        mTrackDisplay.setEnabled(trackEnabled);
    }

    /**
     * Shows the dialog for sending a NMS with the given location.
     */
	@Override
	protected void showNms(Coordinate location) {
		// The dialog's Viewable returns the display to this canvas in full-screen mode when the
		// dialog hides. Track selection is ended so the track pane does not keep input after the
		// dialog.
		NmsSendDialog.create(new Viewable() {
            public void hide() {
                This.setFullScreenMode(GuiMaster.FULL_DISPLAY);
                GuiMaster.getDefaultDisplay().setCurrent(This);
            }}, location).showDisplayable();
        if(mTrack != null)
        	mTrack.setSelectable(false);
	}

    public String getName() {
        return null;
    }

    public String getInfo() {
        return null;
    }

    public int getId() {
        return 0;
    }
    
	/**
	 * Looks for maps in MapAtlas.getMaps(131) that cover mCurrentPoint. If any are found, the
	 * first is opened through the application; otherwise the perspective view flag is switched on
	 * and GuiMaster sets up perspective. It returns true whenever it returns.
	 */
	protected boolean openPerspective()
	{
	    MapDescriptorBase[] mapDesc = null;
	    try
	    {
            mapDesc = MapAtlas.filterMaps(MapAtlas.getMaps(131), mCurrentPoint);
        }
        catch (Exception e)
        {
            // A failing map lookup only prints the trace. mapDesc stays null, so the perspective
            // branch runs.
            e.printStackTrace();
        }
        if(mapDesc != null && mapDesc.length > 0)
        {
        	Log.println(" " + mapDesc.length);
        	Application.getInstance().openMap(mapDesc[0],mCurrentPoint);
        }
        else
        {
            GuiMaster.PERSPECTIVE_VIEW = true;
            GuiMaster.getInstance().initPerspective();
            // The reticle is given its own current state again after perspective is initialised.
            mReticle.setEnabled(mReticle.isEnabled());
        }
        
        return true;
	}
	
    public String toString()
    {
        return "MapCanvas 2D";
    }
    
	/**
	 * Switches the perspective flag off and re-applies the reticle state. drawMap reads the flag
	 * on its next paint. It returns true.
	 */
	protected boolean closePerspective()
	{
        GuiMaster.PERSPECTIVE_VIEW = false;
        mReticle.setEnabled(mReticle.isEnabled());
        Log.println("closexxx");
		
		return true;
	}
		
	/**
	 * Switches the POI anchor off while the map may move. A new task is created only when none is
	 * pending, so a second press while one runs keeps the first key.
	 */
	private void startKeyRepeatedTask(int key, int timeout)
	{
		if (mPoiDisplay != null) mPoiDisplay.setEnabledAnchor(false);
    	if (mKeyRepeatedTask == null) mKeyRepeatedTask = new KeyRepeatedTask(key, timeout);
	}

	/**
	 * Ends any pending repeat task and re-enables the POI anchor. It returns true only when a task
	 * existed and had counted more than 20 ticks; pointerReleased uses this to tell a finished
	 * scroll from a tap. The map's scroll direction flag is reset even when no task was pending.
	 */
	private boolean stopKeyRepeatedTask()
	{
		if (mPoiDisplay != null) mPoiDisplay.setEnabledAnchor(true);
		if (mMap != null) ((Map) mMap).mScrollDirection = false;
    	if (mKeyRepeatedTask != null)
    	{
    		mKeyRepeatedTask.cancel();
    		if (mKeyRepeatedTask.mCounter > 20)
    		{
    			mKeyRepeatedTask = null;
    			repaint();
    			return true;
    		}
    		mKeyRepeatedTask = null;
    	}
    	return false;
	}
	
	/**
	 * Glides the map centre from its current location towards (xp, yp) using a cosine-eased
	 * progress value. The delta is divided by the scale with integer division before easing: from
	 * xl = 1000 to xp = 1200 at scale 2, the last frame sets x = 1100.
	 */
	public void setLocationAnimated(final int xp, final int yp)
	{
		if (mInSetLocationAnimation) return;
		mInSetLocationAnimation = true;
		final int xl = mMap.getXLocation();
		final int yl = mMap.getYLocation();
		final int scale = getScale();
		// Local cast of the field so that the anonymous animation works with the Map type.
		final Map mMap = (Map) this.mMap;
		mPoiDisplay.setEnabledAnchor(false);
		final Animation anim = new Animation(0, 0, 0, 0, 40, 600, 2, false) {
			public void draw(Graphics g) throws Exception
			{
				double v = getProgressCos();
				int xi = (int) (v * ((xp - xl) / scale)) + xl;
				int yi = (int) (v * ((yp - yl) / scale)) + yl;
				mMap.setLocation(xi, yi); 
				This.repaint();
			}
			// Turns animation mode off before the base release, then clears the guard and
			// re-enables the POI anchor. It returns the base release callback unchanged.
			public Runnable release()
			{
				mMap.setAnimationMode(false);
				Runnable cb = super.release();
				mInSetLocationAnimation = false;
				mPoiDisplay.setEnabledAnchor(true);
				return cb;
			}};
		// Animation mode is switched on before the animation is handed to the Executor, so the
		// first frame already runs in that mode.
		mMap.setAnimationMode(true);
		anim.setCanvas(getDisplayable());
		Executor.exec(anim);
	}
	
	/**
	 * Flings the map after a fast drag along the dominant axis of (x, y). The initial speed is 0.7
	 * × pointer speed, capped at 2, then divided by the map scale. The distance v·t − f·t²/2 peaks
	 * at t = v/f; for example, speed 1 at scale 1 gives v = 0.7, a peak at 350 ms and 122.5 px of
	 * travel.
	 */
	public void moveAnimated(final float x, final float y, float xSpeed, float ySpeed)
	{
		if (mInSetLocationAnimation) return;
		mInSetLocationAnimation = true;
		mPoiDisplay.setEnabledAnchor(false);
		final boolean horizontal = (x*x) > (y*y);
		float speed = horizontal? xSpeed: ySpeed;
		final float initialSpeed = speed * 0.7f > 2? 2.0f / mMap.getScale(): speed * 0.7f / mMap.getScale();
		final float friction = 0.002f;
		
		final int xl = mMap.getXLocation();
		final int yl = mMap.getYLocation();
		// The start time is backdated by 30 ms, so the first frame already moves a little instead
		// of drawing zero distance.
		final long startTime = Animation.time() - 30;
		
		Map.setAnimation(new Animation(0, 0, 0, 0, 30, 600, 2, true) {
				float lastDistance;
				public void draw(Graphics g) throws Exception
				{
					float elapsed = Animation.time() - startTime;
					float distance = initialSpeed * elapsed - friction * (elapsed * elapsed / 2);
					
					// Once the distance starts to fall (past t = v/f), rendering stops and one
					// final paint is drawn.
					if (distance < lastDistance) {stopRendering(); This.paint(g); return;}
					lastDistance = distance;
					
					if (horizontal)
					{
						// The minor-axis offset keeps the drag's slope. The map location moves
						// opposite to the drag sign, so the content follows the finger.
						float r = (y / x) * distance;
						if (x > 0) 
						{
							mMap.setLocation((int) -distance + xl, (int) -r + yl, false);
						}
						else 
						{
							mMap.setLocation((int) +distance + xl, (int) +r + yl, false);
						} 
					}
					else
					{
						float r = (x / y) * distance;
						if (y > 0) {
							mMap.setLocation((int) -r + xl, (int) -distance + yl, false);
						}
						else {
							mMap.setLocation((int) +r + xl, (int) +distance + yl, false);
						} 
					}
					This.paint(g);
				}
				// Clears the guard and re-enables the POI anchor after the base release. The
				// callback from super is passed through.
				public Runnable release()
				{
					Runnable cb = super.release();
					mInSetLocationAnimation = false;
					mPoiDisplay.setEnabledAnchor(true);
					return cb;
				}});
	}
	
	
	
	/**
	 * Check pointer movement.
	 *
	 * @param xp1 the start x coordinate
	 * @param yp1 the start y coordinate
	 * @param xp2 the end x coordinate
	 * @param yp2 the end y coordinate
	 * @return a hit, if the distance between the coordinates is less
	 *   	the reference distance
	 */
	private boolean checkPointerDistance(int xp1, int yp1, int xp2, int yp2, int refDistance)
	{
		// Hit test on both axes separately, so the accepted area is a square, not a circle. With
		// refDistance 20, (0,0) to (19,19) is a hit, but (0,0) to (20,0) is not.
		if (Math.abs(xp1 - xp2) < refDistance && 
			Math.abs(yp1 - yp2) < refDistance)
			return true;
		return false;
	}
	
	/**
	 * A gesture starts a repeat task with a 750 ms delay. This happens only when the release is
	 * not already being ignored, and the reticle, map or a track that is neither editable nor
	 * selectable holds input.
	 */
	private void processGesture(Component actionComp, int gesture)
	{
		if (!mIngnorReleased && (actionComp == mReticle || actionComp == mMap ||
				(actionComp == mTrack && !mTrack.isEditable() && !mTrack.isSelectable())))
        {
			startKeyRepeatedTask(gesture, 750);
        }
	}
	
	/**
	 * Converts the canvas gesture constants to game actions. For FIRE without click-event support,
	 * it arms a long-press timer for the map or a plain track. With click events, the first FIRE
	 * opens the menu popup and marks the release as ignored. A FIRE while the menu holds input
	 * sets mClickEvent, so the next release reaches the menu.
	 */
	protected void pointerGesture(int gesture) 
	{
		Component actionComp = getActionComp();
		switch (gesture)
		{
		case Canvas.LEFT:
			processGesture(actionComp, GameCanvas.LEFT);
			break;
		case Canvas.RIGHT:
			processGesture(actionComp, GameCanvas.RIGHT);
			break;
		case Canvas.UP:
			processGesture(actionComp, GameCanvas.UP);
			break;
		case Canvas.DOWN:
			processGesture(actionComp, GameCanvas.DOWN);
			break;
		case Canvas.FIRE:
			if (!hasPointerClickEvents())
			{
	            if (actionComp == mMap || (actionComp == mTrack && 
	            	(!mTrack.isEditable() && !mTrack.isSelectable())))
	            {
	            	startKeyRepeatedTask(gesture, 750);
	            }
			}
			else
			{
				if (mMenu != getActionComp())
				{
				    mIngnorReleased = true;
					mMenu.showHidePopup(false);
					setActionComp(mMenu);
					Executor.exec(this);
				}
				else mClickEvent = true;
			}
			break;
		default:
		}
	}

	/**
	 * Release handling after the superclass has had its chance. The repeat task is stopped first.
	 * If neither a long scroll nor an ignored release is pending, the release is treated as a tap
	 * on the info pane, menu, map or track. Otherwise the ignore flag is cleared, and a release on
	 * the map may start a fling.
	 */
	public boolean pointerReleased(int xp, int yp)
	{
		if (super.pointerReleased(xp, yp)) return true;
		
		Component actionComp = getActionComp();
		if (mPoiDisplay != null) mPoiDisplay.setEnabledAnchor(true);
	    boolean hasMovedStop = stopKeyRepeatedTask();
		if (hasMovedStop == false && mIngnorReleased == false)
		{
			// A tap consumed by the info pane returns false, and the map does not react to it.
			if(actionComp != mMenu && mInfoPane.pointerReleased(xp, yp))
			{
				return false;
			}
			if (actionComp == null) return true;
			
			if (actionComp == mMenu)
			{
				// Without click-event support, every release reaches the menu. With it, only a
				// release that follows a FIRE gesture (mClickEvent) does.
				if (!hasPointerClickEvents() || mClickEvent)
				{
					if (actionComp.pointerReleased(xp, yp))
					{
						// the menu handled the release, so it is disabled
						requestDisableMenu();
						repaint();
						return true;
					}
				}
			}
			if (mMap != null && (actionComp == mMap || actionComp == mReticle))
			{
				// A release within 20 px on both axes of the press counts as a tap on the map; a
				// longer movement goes to the drag handling below.
				if (checkPointerDistance(mLastPointerPressedLocationX, 
					mLastPointerPressedLocationY, xp, yp, 20)) 
				{
                    // Maps the screen position onto the rotated map. Orientation 3 turns it 180°:
                    // with a 240×320 adapter, (10, 20) becomes (230, 300). Orientations 5 and 6
                    // swap the axes in opposite directions, and any other value leaves the point
                    // unchanged.
                    int orientation = Compass.getOrientation();
                    // map the pointer position to the rotated map
                    switch (orientation) 
                    {
                    case 3:
                        xp = MapComponentAdapter.mWidth - xp;
                        yp = MapComponentAdapter.mHeight - yp;
                        break;

                    case 5:
                        int tmp = xp;
                        xp = MapComponentAdapter.mHeight - yp;
                        yp = tmp;
                        break;
                        
                    case 6:
                        tmp = xp;
                        xp = yp;
                        yp = MapComponentAdapter.mWidth - tmp;
                        break;
                    }
		            // A tap on the selected waypoint opens its details. Otherwise, outside reticle
		            // mode and with a map open, the map glides to the tapped point (anchor plus
		            // screen offset).
		            if (mPoiDisplay.isWaypointSelectedAndClicked(xp, yp))
		            {
		                mPoiDisplay.requestShowWaypoint();
		            }
		            else if (!mReticle.isEnabled() && mDesc != null)
		            {
			            setLocationAnimated(MapComponentAdapter.getXAnchor() +
				 				xp, MapComponentAdapter.getYAnchor() + yp);
		            }
				}	
				else if (actionComp == mMap) actionComp.pointerReleased(xp, yp);
				else if (actionComp == mReticle) enableReticle(false);
			}
			else if (actionComp == mTrack) actionComp.pointerReleased(xp, yp);
			
			mLastReleasedLocation[0] = xp;
			mLastReleasedLocation[1] = yp;

			Executor.exec(this);
		}
		else
		{
			// The release that ended a scroll, drag or popup is consumed here, so the next one is
			// handled normally.
			mIngnorReleased = false;
			if (!hasMovedStop && mMap != null && actionComp == mMap)
			{
				// A fling starts only when the pointer speed on either axis exceeds 0.1, and only
				// when this release did not end a key-repeat scroll. Its direction is the
				// press-to-release vector.
				float xSpeed = Math.abs(pointerXSpeed());
				float ySpeed = Math.abs(pointerYSpeed());
				if (xSpeed > 0.1f || ySpeed > 0.1f)
				{
					float dX = (xp - mLastPointerPressedLocationX);
					float dY = (yp - mLastPointerPressedLocationY);
					moveAnimated(dX, dY, xSpeed, ySpeed);
				}
			}
		}
		return true;
	}

	
	/**
	 * Pinch-style zoom start, handled only when the map or reticle holds input. The track,
	 * recording and POI panes are switched off around getTmpImage and restored afterwards,
	 * whatever the result. With an image, the logo takes input and stores the current scale and
	 * map index for openZoom.
	 */
	protected void pointerPressed(int xp, int yp, int xs, int ys)
	{
		Component actionComp = getActionComp();
		if (mMap == null || !(actionComp == mMap 
				|| actionComp == mReticle)) return;
		boolean poiState = mPoiDisplay.mEnabled; 
		boolean trackState = mTrack.mEnabled; 
		boolean trackDispalyState = mTrackDisplay.mEnabled;
        mPoiDisplay.mEnabled = false;
        mTrack.mEnabled = false;
        mTrackDisplay.mEnabled = false;
        
		Map map = ((Map) mMap);
		// A background image is requested only when the logo already has an animation image to
		// draw over.
		Image bg = mLogo.mAnimation != null ? map.getTmpImage(1, false, mLogo.mAnimation.mImg) : null;
		if (bg != null && mLogo != null)
		{
			mLogo.mHasAnimation = true;
			mLogo.setCallback(mLogoDelay);
            float[] scrOffset = getCurrentMapScales();
		    mLogo.mPreScale = getScale();
		    mLogo.mMapIdx = getCurrentMapIdx();
		    mLogo.setAnimation(bg, scrOffset);
		    setActionComp(mLogo);
		    mLogo.pointerPressed(xp, yp, xs, ys);
		}
		mPoiDisplay.mEnabled = poiState; 
		mTrack.mEnabled = trackState; 
		mTrackDisplay.mEnabled = trackDispalyState;
	}
	
	/**
	 * Ends any repeat and clears the ignore flag. If the logo zoom gesture had input, the index
	 * chosen on the logo is opened through openZoom.
	 */
	protected void pointerReleased(int xp, int yp, int xs, int ys) 
	{
		Component actionComp = getActionComp();
		stopKeyRepeatedTask();
		mIngnorReleased = false;
		
	    if (actionComp == mLogo) 
	    {
	        mLogo.pointerReleased(xp, yp, xs, ys);
	        openZoom(mLogo.mMapIdx);
	    }
	}
	
	protected void pointerDragged(int xp, int yp, int xs, int ys) 
	{
	    mLogo.pointerDragged(xp, yp, xs, ys);
	}
	
	public boolean pointerPressed(int xp, int yp) 
	{
		return super.pointerPressed(xp, yp);
	}
	
	/**
	 * The menu consumes drags. A drag leaving the hot menu closes it and restores the previous
	 * component. Map and track drags may first be taken by the info pane; outside the scale
	 * overlay they move the component. Once the distance calcDis reports from the press exceeds 25
	 * * 100, any repeat is stopped and the release is ignored, so it is not taken for a tap.
	 */
	public boolean pointerDragged(int xp, int yp)
	{
		Component actionComp = getActionComp();
		if (actionComp == mMenu)
		{
			actionComp.pointerDragged(xp, yp);
			return true;
		}
		if (actionComp == mHotMenu && !mHotMenu.contains(xp, yp))
		{
			mHotMenu.setEnabled(false);
			// actionComp keeps its earlier value, so the map and track check below uses the
			// component from before this switch.
			setActionComp(mPrevActionComp);
		}
		if (actionComp == mMap || actionComp == mTrack)
		{
			if (mInfoPane.pointerDragged(xp, yp)) return false;
			mPoiDisplay.setEnabledAnchor(false);
			if (mScaleOverlay.contains(xp, yp) == 0)
			{
				 if (actionComp.pointerDragged(xp, yp))
				 {
					 float dis = MathUtil.calcDis(mLastPointerPressedLocationX, 
							 mLastPointerPressedLocationY, xp, yp);
					 if (25 * 100 < dis)
					 {
						if (mKeyRepeatedTask != null) stopKeyRepeatedTask();
						 mIngnorReleased = true;	
					 }
				 }		
			}
		}

		return true;
	}
	
	/**
	 * Change map to reticle mode. 
	 * @param enabled
	 */
	public void enableReticle(boolean enabled)
	{
	    if (!mClosed)
        {
	        mMenu.showHidePopup();
		    if (!mValidDataExists && !mReticle.isEnabled())
		    {
		        mIngnorReleased = true;
		        setActionComp(mLogo);
			    mLogo.setMapInfo(true);
			    mLogo.setEnabledAnimation(false);
			    mSatelliteStateInfo.setEnabled(true);
		    }
		    else
		    {
		    	// Leaving reticle mode hands input to the map and resets the track index. When the
		    	// compass reports a non-zero orientation, the rotation cross animation is shown.
		    	// The map anchor is then re-initialised.
		    	if (enabled == false && mMap != null)
		    	{
		    		mReticle.setEnabled(false);
		    		setActionComp(mMap);
		        	mSatelliteStateInfo.setEnabled(false);
		        	mTrack.setCurrentIdx(0);
		        	Map map = (Map) mMap;
		        	int currentOrientation = Compass.getOrientation();
		        	if (currentOrientation != 0)
		        	{
                        MapSymbols.ROT_CROSS.init(currentOrientation, 0, map);
    		        	setAnimation(MapSymbols.ROT_CROSS);
		        	}
		        	map.initAnchor();
		    	}
		    	else
		    	{
		            // Entering reticle mode registers this canvas with the location provider so
		            // position updates can move the reticle.
		            setActionComp(mReticle);
		            mSatelliteStateInfo.setEnabled(true);
					LocationProvider.This.addLocationListener(This);
		    	}
		    	// Remembered for toggleTrackStepMode, which restores this state when track
		    	// selection ends.
		    	mPreReticleState = mReticle.isEnabled();
		    }
		    mTrack.setSelectable(false);
		}
	    else
	    {
	    	mSatelliteStateInfo.setEnabled(true);
	    }
	}
		
    /**
     * Builds the NMS submenu under main menu item 5 on the first call and refreshes its entries on
     * every call. Emergency templates are listed first, followed by two fixed entries. Without NMS
     * support, the menu's NMS flag is cleared instead.
     */
    public void initNMSMenu() {
        if(mNmsSupport) {
            WmMenuList nmsMenu = mMenu.getItem(5).getSubMenu();
            if(nmsMenu == null) {
                nmsMenu = new WmMenuList() {
                    public boolean onItemSelected(boolean wasChanged, Object obj, int idx) {
                        WmImageItem item = (WmImageItem) obj;
                        if(wasChanged) {
                            // The last entry opens the management dialog with no preset location.
                            if(idx == size() - 1) {
                                NmsManagementDialog nmd = NmsManagementDialog.getInstance();
                                nmd.setLocation(null);
                                nmd.showDisplayable();
                            } else if(item.mContext != null && item.mContext instanceof NMS) {
                                NMS nms = (NMS) item.mContext;
                                Coordinate location = MapCanvas2D.this.getLocation();
                                if(location != null && location.isValid()) {
                                    NmsSendDialog nmsSendDialog = NmsSendDialog.create(new Viewable() {
                                        public void hide() {
                                            This.setFullScreenMode(GuiMaster.FULL_DISPLAY);
                                            GuiMaster.getDefaultDisplay().setCurrent(This);
                                        }

                                        public void showDisplayable() {
                                            This.setFullScreenMode(GuiMaster.FULL_DISPLAY);
                                            GuiMaster.getDefaultDisplay().setCurrent(This);
                                        }
                                    }, location);
                                    nmsSendDialog.setNMS(nms);
                                    nmsSendDialog.showDisplayable();
                                } else {
                                    AlertBox.showInfo("NMS", "Keine gültige Position zum Versenden vorhanden!");
                                }
                            } else {
                                Coordinate loc = null;
                                Viewable viewable;
                                // The remaining entries open the send dialog. Above index 0, the
                                // location is the current GPS point when the map is closed or in
                                // reticle mode with data, and the map centre otherwise. At index 0
                                // no location is given, and hiding the dialog rebuilds this menu
                                // so a newly created template appears.
                                if(idx > 0) {
                                    if(mClosed || (mReticle.isEnabled() && mValidDataExists)) {
                                        loc = mCurrentPoint;
                                    } else {
                                        loc = mMap.getLocation();
                                    }
                                    viewable = new Viewable() {
                                        public void hide() {
                                            This.setFullScreenMode(GuiMaster.FULL_DISPLAY);
                                            GuiMaster.getDefaultDisplay().setCurrent(This);
                                        }
                                    };
                                } else {
                                    viewable = new Viewable() {
                                        public void hide() {
                                            This.setFullScreenMode(GuiMaster.FULL_DISPLAY);
                                            GuiMaster.getDefaultDisplay().setCurrent(This);
                                            initNMSMenu();
                                        }
                                    };
                                }
                                NmsSendDialog nmsSendDialog = NmsSendDialog.create(viewable, loc);
                                nmsSendDialog.showDisplayable();
                            }
                        }
                        return true;
                    }

                    public void setEnabled(boolean enabled) {
                        super.setEnabled(enabled);
                    }
                };
                mMenu.getItem(5).setSubMenu(nmsMenu);
            }
            try
            {
                NMS[] nms = NMS.load(256);
                // Existing entries are removed only when getSelectedIndex is not -1.
                if(nmsMenu.getSelectedIndex() != -1)
                    nmsMenu.removeAll();
                if(nms != null) {
                    for(int i = 0; i < nms.length; i++) {
                        if(nms[i].isTemplate()) {
                            if(nms[i].isEmergency()) {
                                nmsMenu.add(Icons.getIcon("a_ENMS.png"), nms[i].getName(), nms[i]);
                            }
                        }
                    }
                }
                // The extra entry is added only when getSelectedIndex is still -1 after the
                // templates were added.
                if(nmsMenu.getSelectedIndex() == -1) {
                    nmsMenu.add(Icons.getIcon("a_ENMS.png"), "Hilferuf erstellen", null);
                }
                nmsMenu.add(Icons.getIcon("a_NMS.png"), "Position versenden", null);
                nmsMenu.add(Icons.getIcon("file.png"), "NMS Verwaltung", null);
            } catch(Exception e) {
            	// If loading throws, the fixed entries in this block are skipped as well; the menu
            	// is still auto-sized below.
            	Log.logErrorNoUi("NMS not found!", e);
            }
            nmsMenu.doItemAutoSize();
        } else {
        	mMenu.clearFlag(MenuBarPane_Main.NMS_ID, MenuBarItem.MENU_STATE_ACTIVE);
        }
	}

	/**
	 * Starts an asynchronous tile download for atlas map idx around the given track, passing true
	 * and 3000 through to MapLoader.
	 */
	private boolean requestDownloadTileds(MapAtlas atlas, int idx, Track track)
	{
		return MapLoader.downloadTrackTiledsAsync(atlas, idx, track, true, 3000);
	}
	
	/**
	 * Open next bigger map of the atlas. If the map index cannot be
	 * decreased, the scale is doubled instead.
	 */
	protected void zoomIn() throws Exception
	{
        final int scale = getScale();
        if (scale >= 4) return;

		if (mDescBase instanceof MapAtlas)
		{
		    final MapAtlas mDescBase = ((MapAtlas) this.mDescBase);
		    int currIndex = mDescBase.getCurrentMapIdx();
		    ThreadLight t = new ThreadLight("Open Zoom Map") {
				public void runProtected() throws Exception
				{
					boolean fastMode = false;
					if (!mDescBase.incCurrentMapIndex(-1)) fastMode = true;
					
		            openMap(true, mDescBase.getMapDescriptor(), getLocation(), 1);
		            
	                // if the map index could not be decreased,
	                // increase the scale instead
			        if (fastMode) 
			        {
			        	setScale(scale*2);
			        }
		            
		            mMenu.zoomIdx(mDescBase.size() - mDescBase.getCurrentMapIdx() - 1);
		        }};

		    if (currIndex > 0)
		    {
    			// For atlases with type bit 8, tiles of the next finer map around the track are
    			// requested before it opens.
    			if ((mDescBase.mType & 8) != 0)
			    {			        
				    requestDownloadTileds(mDescBase, currIndex - 1, getTrack());
			    }
		    }
			t.run();
		}
	}
	/**
	 * Decreases the scale, or opens the next smaller map of the atlas.
	 */
	protected void zoomOut() throws Exception
	{
		int scale = getScale();
		if (scale > 1)
		{
			setScale(scale/2);
			return;
		}

		if (mDescBase instanceof MapAtlas)
		{
			MapAtlas canvas = (MapAtlas) mDescBase;  
		    int currIndex = canvas.getCurrentMapIdx();
			if ((canvas.mType & 8) != 0)
			{
				canvas.incCurrentMapIndex(1);
	            openMap(true, canvas.getMapDescriptor(), getLocation(), 1);
	            mMenu.zoomIdx(canvas.size() - canvas.getCurrentMapIdx() - 1);
			}
			else
			{
				if (Permissions.getPERMISSION_ZOOM_BIGGER_THAN_TWO(currIndex + 1, true))
				{
					canvas.incCurrentMapIndex(1);
		            openMap(true, canvas.getMapDescriptor(), getLocation(), 1);
		            mMenu.zoomIdx(canvas.size() - canvas.getCurrentMapIdx() - 1);
				}
			}
		}
	}

	/**
	 * A negative idx selects map 0 at scale −idx; idx −3, for example, gives scale 3. A
	 * non-negative idx opens that map at scale 1. Opening runs on a started thread, and a failure
	 * restores the previous index. It returns false only when the permission check denies a
	 * non-bit-8 atlas.
	 */
	public boolean openZoom(final int idx)
	{
		if (mDescBase instanceof MapAtlas)
		{
			final MapAtlas canvas = (MapAtlas) mDescBase;
			canvas.getCurrentMapIdx();
			ThreadLight t = new ThreadLight() { public void runProtected() throws Exception {
				int mapIndex = idx;
				int scaleIndex;
		        if (mapIndex < 0)
		        {
		        	scaleIndex = -1 * mapIndex;
		        	mapIndex = 0;
		        }
		        else scaleIndex = 1;
		        
		        // Scales of 8 and above leave both the map and the menu unchanged.
		        if (scaleIndex < 8)
		        {
			        setScale(scaleIndex);
			        if (MapCanvas2D.this.mDescBase instanceof MapAtlas)
			        {
			            MapAtlas mDescBase = ((MapAtlas) MapCanvas2D.this.mDescBase);
			            int currIndex = mDescBase.getCurrentMapIdx();
			            try
			            {
				            mDescBase.setCurrentMapIdx(mapIndex);
				            MapDescriptor map = mDescBase.getMapDescriptor();
				            openMap(true, map, getLocation(), scaleIndex);
			            }
			            catch (Exception e)
			            {
			            	Log.logError(StringHelper.replaceVariables(
				    				"0128 Öffnen der Karte \"@\" aus Atlas fehlgeschlagen!", new String[] {"zoom_" + currIndex}), e);
			            	mDescBase.setCurrentMapIdx(currIndex);
			            }
			        }
		            mMenu.zoomIdx(canvas.size() - canvas.getCurrentMapIdx() - 1);
		        }}
			};
	        // Bit-8 atlases prefetch tiles along the track for a real map index; the other atlases
	        // need the zoom permission for idx.
	        if ((canvas.mType & 8) != 0)
	        {
	        	if (idx >= 0) requestDownloadTileds(canvas, idx, getTrack());
	        }
			else if (!Permissions.getPERMISSION_ZOOM_BIGGER_THAN_TWO(idx, true)) return false;
	        t.start();
		}
		return true;
	}
			
    /** 
     * Open a new map.
     */
    protected boolean openMap(boolean animated, MapDescriptorBase mapDesc, Coordinate location, int infoIndex) throws Exception
    {
    	setBg(null);
    	
    	if (lockOpen(true)) return false;
    	try
    	{
    	
    	MapDescriptor desc = null;
    	
    	// If the new map is part of the current atlas
    	boolean isInAtlas = false;
        // If valid data exist (and could stored for the next open)
    	boolean validData = mValidDataExists;
		
    	// Check the MapAtlas type, get the MapDescriptor from the 
    	// internal current map, that might be changed by the MapAtlas.
    	if (mapDesc instanceof MapDescriptor)
    	{
    		desc = (MapDescriptor) mapDesc;
    		// A plain map becomes the opened map, unless it is the current map of the opened atlas (zoom).
    		if (mDescBase == null || mDescBase.getMapDescriptor() != desc) mDescBase = desc;
    	}
    	else 
    	{
    		if (mapDesc instanceof MapAtlas)
    		{
                // An atlas with the same name as the open one counts as a zoom within it.
                if (mDescBase != null && mapDesc.getName().equals(mDescBase.getName())) isInAtlas = true; 
    			mDescBase = (MapAtlas) mapDesc;
    			desc = mDescBase.getMapDescriptor();
            }
    		else
    		{
    			lockOpen(false);
    			return false;
    		}
    	}

    	
    	final MapCanvas2D canvas = this;
    	// A track point gets its pixel position for the new descriptor before containment tests
    	// use it.
    	if (location instanceof TrackPoint)
    		Track.fillPixelPos((TrackPoint) location, desc);
    	
    	if (desc.equals(mDesc) == false)
    	{
    		Image bg = null;
            float diff = 0.0f;
            mInfoPane.setText(null, 1);
            // A plain (non-animated) open resets scales, valid data, menu, reticle and adapter
            // scale, as a fresh start.
            if (!animated) 
    		{
                mScales = null;
                mValidDataExists = false;
                mMenu.setEnabled(false);
                mReticle.setEnabled(false);
    		    MapComponentAdapter.initScale();
    		}
            else if (mLogo.mAnimation != null)
            {
                // A zoom animation runs only when the size ratio between the maps lies outside
                // 0.7–1.3 and the logo is idle. For example, a ratio of 2.0 animates, while 1.1
                // does not.
                diff = (float) mDesc.getDiff(desc);
                if ((diff > 1.3f || diff < 0.7f) && !mLogo.isEnabled() && !mLogo.mHasAnimation)
                {
    	            Map map = (Map) mMap;
    	            bg = map.getTmpImage(1, true, mLogo.mAnimation.mImg);
    	            if (bg != null)
    	            {
    	            	map.mOpenMapMode = true;
    	            	mLogo.mHasAnimation = true;
    	                setActionComp(mLogo);
    	                mLogo.setCallback(mLogoDelay);
    	                mLogo.setAnimation(bg, 1, diff);
    	            }
    	            else
    	            {
        		        mLogo.setMapInfo(true);
        		        mLogo.setEnabledAnimation(false);
        		        repaint();	            	
    	            }
                }
            }
    		// Location updates are held back while the map is swapped. They are released at the
    		// end of this block or in the catch.
    		mNoLocUpdate = true;
    		
    		// If the map is open, close it. The track is kept, if its
    		// current point lies on the new map.
            if (!mClosed)
            {
            	if (mTrack != null)
            	{
                    TrackPoint point = mTrack.getCurrentPoint();
	                if (point != null && desc.containsLocation(point))
	                {
		                // The second argument false keeps the opened track, because its current
		                // point lies on the new map.
		                close(animated, false);
	                }
	                else close(animated, true);
            	}
            	else close(animated, true);
            }
            
            mDesc = desc;
            
    		// It he same MapAtlas is still opened, restore
    		// the valid data for possibly quick open
        	if (isInAtlas) mValidDataExists = validData;
    		MapDescriptor.Details details = desc.getDetail();

            if(mDescBase instanceof MapAtlas)
    	    {
    	    	MapAtlas base = (MapAtlas) mDescBase;
    	    	mLogo.setLogo(desc.getMapIconName(), details.mMapName + " " + base.getCurrentMapType());
    	    	// Atlases with type bit 4 report download progress to onStatusChanged. For the
    	    	// others, the listener is removed only if the HTTP instance already exists.
    	    	if ((base.mType & 4) != 0) HttpConnectionEx.getInstance().setProgressListener(this);
    	    	else if (HttpConnectionEx.mInstance != null) HttpConnectionEx.getInstance().setProgressListener(null);
    	    }
    	    else mLogo.setLogo(desc.getMapIconName(), details.mMapName);
    	    // Without a zoom animation, the logo takes input and is painted while the map loads.
    	    if (bg == null)
    	    {
	            setActionComp(mLogo);
	            repaint();
    	    }

    	    mScaleOverlay.requestUpdateScaleOverlay(desc, 1);
            Map map = (Map) mMap;
            
    	    // The first open builds the Map, the track menu and all overlay panes. Later opens
    	    // only hand the new descriptor to the existing Map.
    	    if (map == null)
    	    {
    		    map = new Map(desc, mLogo) {

    		        @Override
                    public void notify(int event) {
                        switch(event) {
                        case 1:
                            This.repaint();
                            break;

                        case 2:
                            if (!mClosed)
                            {
                                This.mInfoPane.setText("Laden...", 1);
                                immediatelyRepaint();
                            }
                            break;
                            
                        case 3:
                            if (!mClosed)
                            {
                                This.mInfoPane.setText(null, 1);
                                This.repaint();
                            }
                            break;
                        
                        case 4:
                        	synchronized (This)
                        	{
                        		if (mThCounter > 1 || mClosed || mDuringOpen) return;
                        		if (!mReticle.isEnabled()) return;
                        	}
                    		mNextMap.mLocation = getLocation();
                            mNextMap.start();
                            break;
                        } // switch
                    } // notify
    		    }; // map

	    		mMap = map;
	    		// Submenu shown while the track is edited. Any changed selection leaves edit mode.
	    		// Choice 0 first saves a named track in the background, with start/end info reset
	    		// around the save. Then the pointer and index are cleared, the map takes input and
	    		// POIs reload.
	    		final WmMenuList trackMenuBase = new WmMenuList() {
	    			public boolean onItemSelected(boolean wasChanged, Object menuItemTag, int nextMenuId)
	    			{
	    				if (!wasChanged) return false;
	                    if (mTrack != null)
	                    {
		                    mTrack.setEditable(false);
		    				if (nextMenuId == 0)
		    				{
		    				    new ThreadLight("0091 Autosave failed!") {public void runProtected() throws Exception
			    				{
		    				        if (mTrack.getTrack().getName() != null)
					                {
		    				        	mTrack.resetStartEndInfo();
		    				            mTrack.getTrack().save(4);
		    				        	mTrack.setStartEndInfo();
					                }
		    				}}.start();
		    				}
		    				mTrack.clearPointer();
		    				mTrack.setCurrentIdx(0);
		                    canvas.setActionComp(mMap);
		    				Application.getInstance().getPois().enforceReloadPois();
	                    }
	    				return true;
	    			}};
		    		trackMenuBase.add(new WmImageItem(WmImageItem.imageOnlyIfLargeIcons("file.png"), "Speichern", null), 0);
		    		trackMenuBase.add(new WmImageItem(WmImageItem.imageOnlyIfLargeIcons("exit.png"), "Zurück", null), 0);

		    		// The hide menu item and its original submenu are captured when the pane is
		    		// created. setEditable swaps that submenu for the track menu and back, and
		    		// restores the NMS flag on leaving edit mode.
		    		mTrack = new TrackPane(map, GuiMaster.TRACK_COLOR_REFERENCE) {
		    		    MenuBarItem item = getMainMenu().getHideMenuItem();
		    		    WmMenuList preMainMenu = item.getSubMenu();
		    		    
		    			public void setEditable(boolean editable)
		    			{
		                    super.setEditable(editable);
		    				if (editable)
		    				{
		                        MapCanvas2D.this.setActionComp(This.mTrack);
		                        setCurrentLocation(true);
		                        mReticle.setEnabled(false);
		                        mMenu.showOptions(true);
			                    item.setSubMenu(trackMenuBase);
		    				}
		    				else 
		    				{
		    					mMenu.showOptions(false);
			    				if (mNmsSupport)
								{
									mMenu.setFlag(MenuBarPane_Main.NMS_ID, MenuBarItem.MENU_STATE_ACTIVE);
								}
			                    item.setSubMenu(preMainMenu);
		    				}
		    			}
		    		};
		    	    
		    		// The recording pane is created after the track pane, because
		    		// configureTrackDisplay reads mTrack.
		    		mTrackDisplay = new TrackDrawingPane(map, GuiMaster.TRACE_COLOR_REFERENCE, true);

		    		this.configureTrackDisplay();
		    		
		    		
		            mPoiDisplay = new PoiDrawingPane();            
    	    	}
	    		else mMap.setMap(desc);
    	    	if(!animated) 
    	    	{
    	    	    mMap.setEnabled(true);
    	    	    mSatelliteStateInfo.setEnabled(true);
    	    	}
    	    	// Centre priority for multi-part maps: the requested location if it lies on the
    	    	// map, then mCurrentPoint, then the map middle (a 4000×3000 map gives 2000, 1500).
    	    	// The requested location becomes mCurrentPoint. infoIndex then sets the scale.
    	    	if (map.isSingle() == false)
    	        {
	                if (location != null && desc.containsLocation(location))
		            {
	                	boolean scale = false;
	                	if (mLogo.hasScaleAnimation() && animated) scale = true;
	            	    map.waitForLocation(location, scale);
	            	    mCurrentPoint = location;
	            	}
		            else if (mCurrentPoint != null && desc.containsLocation(mCurrentPoint))
		            {
		                map.waitForLocation(mCurrentPoint);
		            }
		            else 
		            {
		                map.waitForLocation(desc.mMapWidth / 2, desc.mMapHeight / 2);
		            }
	                mLogo.setEnabledAnimation(false);
    	        	mClosed = false;
                    setScale(infoIndex);
                    repaint();
		            
    	        }
    	        else
    	        {
    	            mLogo.setEnabledAnimation(false);
    	            // Single maps are always placed at their origin.
    	            map.waitForLocation(0, 0);
    	    		mClosed = false;
    	        }
                // The opened track is re-applied with internal = true to pick up the new
                // descriptor without changing input focus. Its enabled state is kept.
                if (mTrack != null && mTrack.getTrack() != null)
                {
      		        boolean state = mTrack.isEnabled();
      		        mTrack.setEnabled(false);
  		            setTrackInternal(mTrack.getTrack(), true, false);
      		        mTrack.setEnabled(state);
                }

                if(mTrackDisplay != null) {
                    mTrackDisplay.updateMapDescriptor(mDesc);
                }                
                if (mPoiDisplay != null)
                {
                	mPoiDisplay.updateMapDescriptor(mDesc);
                }
                if ((mTrack == null || mTrack.mTrack == null || !mTrack.isEditable())
                && mNmsSupport)
                {
                    mMenu.setFlag(MenuBarPane_Main.NMS_ID, MenuBarItem.MENU_STATE_ACTIVE);
                }
                
                // If the first waypoint is on this map and its meta text equals "Zielpunkt"
                // (ignoring case), it is set as the airway target.
                if (mTrack != null && mTrack.mTrack != null)
                {
                	TrackPoint b = mTrack.mTrack.getWayPoint(0);
                	if (b != null)
                	{
    	                if (desc.containsLocation(b) && b.getMetaInfoText().equalsIgnoreCase("Zielpunkt"))
    	                	setAirway(b, true);
                	}
                }
                mMenu.setFlag(MenuBarPane_Main.ZOOM_ID, MenuBarItem.MENU_STATE_ACTIVE);
                mPoiDisplay.initAnchor();
                map.mOpenMapMode = false;
                
                // Input goes back to the reticle, then the track, then the previous component
                // unless that was the menu or logo, and otherwise the map.
                if (mReticle.isEnabled()) setActionComp(mReticle);
                else
                {
                    if (mCurActionUIComp == mTrack) setActionComp(mTrack);
        			else if (mPrevActionComp != null && mPrevActionComp != mMenu && 
    				mPrevActionComp != mLogo) setActionComp(mPrevActionComp);
                    else setActionComp(mMap);
                }
                
                repaint();
                // when every thing is done, release the noLocationUpdates lock
                mNoLocUpdate = false;
                lockOpen(false);
                // After a plain open, the logo animation is prepared and the current map scales
                // are computed.
                if (!animated) 
                {
                	mLogo.initAnimation();
                	getCurrentMapScales();
	            }
                return true;
    	    }
    	    // Same descriptor: the map only recentres on a location it contains, and the info pane
    	    // shows that location.
    	    if (location != null && desc.containsLocation(location))
            {
    	    	mPoiDisplay.initAnchor();
    	    	mMap.setLocation(location);
            }
    	    if (location != null) mInfoPane.setText(location, mLocationFormat);
            lockOpen(false);
            return false;
    	}
    	catch (Exception e)
    	{
    		// On failure, location updates and the open lock are released before rethrowing, so
    		// later opens are not blocked.
    		mNoLocUpdate = false;
    		lockOpen(false);
    		throw e;
    	}
    }
	
	/**
	 * Forces a synchronous repaint. A nested call made while serviceRepaints is running does
	 * nothing.
	 */
	final void immediatelyRepaint()
	{
	    if (!exit)
	    {
			exit = true;
			repaint();
		    serviceRepaints();
			exit = false;
	    }
	}
	
	/**
	 * Closes the map and stops the key repeat task.
	 */
	public void close()
	{
	    mInfoPane.setText(null, 1);
		close(false, true);
	    mSatelliteStateInfo.setEnabled(true);
        
        if (mKeyRepeatedTask != null)
        {
            // Cancels only the task, so the timer can schedule again after a reopen.
            mKeyRepeatedTask.cancel();
            mKeyRepeatedTask = null;
        }
        mNoLocUpdate = false;
        
	}
	
	/**
	 * Waits for the running map threads to finish and clears the map.
	 * If not animated, the component state is reset as well.
	 */ 
	public synchronized void close(boolean animated, boolean waitForTrack)
	{
		mClosed = true;
		mNextMap.mMaps = null;
		if (!animated) 
		{
			mMenu.clearFlag(MenuBarPane_Main.ZOOM_ID, MenuBarItem.MENU_STATE_ACTIVE);
			mMenu.clearFlag(MenuBarPane_Main.NMS_ID, MenuBarItem.MENU_STATE_ACTIVE);
		}
		int count = 40;
		while (mThCounter > 0 && count-- > 0)
		{
			try {
				wait(100L);
			}
			catch (InterruptedException e) {}
		}
		
		if (count <= 0) 
		{
			mThCounter = 0;
		    Log.logErrorNoUi("MapCanvas sync. Error!");
		}
		
		if (mMap != null) ((Map) mMap).clear();
		mDesc = null;
		if (!animated)
		{
			mValidDataExists = false;
			mPrevActionComp = null;
			mCurActionUIComp = null;
			
			mLogo.setLogo(null, null);
			mLogo.setMapInfo(true);
			setActionComp(mLogo);
			
			if (mMap != null) mMap.setEnabled(false);
			mMenu.setEnabled(false);
			mReticle.setEnabled(false);
			if (waitForTrack && mTrack != null) 
			{
				mTrack.setEnabled(false);
		        closeTrack();
		    }
			mInfoPane.setText("ape@map 1.1.5");
		}
	}
		
	public Track getTrack()
	{
		// Returns null when no track pane exists yet, before the first open.
		return mTrack == null? null : mTrack.mTrack;
	}
	
	/**
	 * Track currently being recorded. setTrackRecording stores it even while no map is open.
	 */
	private Track mCurrentlyRecordingTrack;

	/**
	 * Stores the recording track. When a map is open and the pane exists, it hands the track the
	 * map descriptor and shows it in the recording pane. Satellite info is unpaused in every case.
	 */
	public void setTrackRecording(Track track)
	{
		mCurrentlyRecordingTrack = track;
        if (mDesc != null && mTrackDisplay != null)
        {
            if (mCurrentlyRecordingTrack != null) mCurrentlyRecordingTrack.setMapDescriptor(mDesc);
            mTrackDisplay.setTrack(track);
            mTrackDisplay.initAnchor();
        }
		mSatelliteStateInfo.mPause = false;
	}
	
	/** 
	 * Sets the track.
	 * 
	 * @param track the track or null to close.
	 */
	protected void setTrackInternal(final Track track, final boolean internal, final boolean editable)
	{
		if (mClosed || mMap == null) return;
		mNoLocUpdate = true;
		synchronized (this)
		{
			int count = 40;
			while (mThCounter > 0 && count-- > 0)
			{
				try {
					wait(100L);
				}
				catch (InterruptedException e) {}
			}
			
			if (count <= 0) 
			{
				mThCounter = 0;
			    Log.logErrorNoUi("MapCanvas sync. Error!");
			}
		}
        
		if (mDesc != null && track != null) track.setMapDescriptor(mDesc);
        else mInfoPane.setText(null, 1);
        
		// When setTrack reports false, an external call hides the track. Input is restored to the
		// previous component, or to the map when that was the menu or track. Edit mode always
		// ends.
		if (mTrack.setTrack(track) == false)
		{
			if (internal == false && (getActionComp() == mTrack || 
		           mTrack.isSelectable() || mPrevActionComp == mTrack))
            {
				mTrack.setEnabled(false);
    			if (mPrevActionComp != mMenu && mPrevActionComp != mTrack)
    				setActionComp(mPrevActionComp);
    			else setActionComp(mMap);
            }
			mTrack.setEditable(false);
		}
        else
        {
			// show the track only, if it has track points
			// lying on the current map
	    	if (mDesc != null && track.getTrackPointCount() > 0 &&
	    		mDesc.containsLocation(track.getTrackPoints()) == true)
	    	{
        		Executor.exec(new Runnable() { public void run() {
	    			// External calls switch focus: editable tracks go into edit mode, single-point
	    			// tracks with an author in meta item 0 become selectable, and other tracks are
	    			// shown with the map taking input.
	    			if (!internal)
	    			{
			    	    mSatelliteStateInfo.setEnabled(false);
			    	    mReticle.setEnabled(false);
			            mMenu.setEnabled(false);
			            mTrack.setSelectable(false);
		
			            String author = track.getTrackPoint(0).getMetaInfoItem(0);
			    		if (editable) 
			    		{
			    			setActionComp(mTrack);
			    			mTrack.setEditable(true);
			    		}
		    		    else if (track.isSinglePoint() == true && 
		    			         author != null) 
		    		    {
		                    setActionComp(mTrack);
		                    mTrack.setSelectable(true);
		    		    }
			    		else 
			    		{
			                setActionComp(mMap);
			                mTrack.setEnabled(true);
			    		}
	    			}
	    			mTrack.initAnchor();
	                repaint();  
        		}});
    		}
        }
		
		// A single-point track becomes navigation point 0 for the POI pane.
		if (track != null && track.isSinglePoint()) mPoiDisplay.mCurrentNaviPointIdx = 0;
		Application.getInstance().getPois().enforceReloadPois();
        Executor.exec(this);
        
        // when every thing is done, release the noLocationUpdates lock
		mNoLocUpdate = false;
		// Re-evaluated here because mode 1 of "auto track mode" depends on whether a track is
		// open.
		configureTrackDisplay();
        return;
	}
	
    /** 
     * Draws the map of the MapManager, the POI, track and
     * reticle. 
     * 
	 * @param g the graphics object to draw this component
	 * @return true, if any map image draw operation was invoked 
	 */
	protected boolean drawMap(Graphics g) throws Exception
	{		
        if (mMap != null)
        {
            Map map = (Map) mMap;

            int xAnchor = MapComponentAdapter.getXAnchor(); 
            int yAnchor = MapComponentAdapter.getYAnchor(); 
            
            boolean hasPerspective = GuiMaster.PERSPECTIVE_VIEW;
            if(hasPerspective) {
                if(getScale() != 1) {
                    hasPerspective = false;
                }
            }
            
            if(hasPerspective) {
                GraphicsEx.drawPerspectiveOn(g);
            }
            
			if (map.draw(g) == false)
            {
                if (mLogo.mAnimation != null) mLogo.mAnimation.draw(g);
            	mInfoPane.draw(g);
            	
                if(hasPerspective) {
                    GraphicsEx.drawPerspectiveOff(g);
                }
            	return false;
            }
            

            // if the map view is visible
            if (map.hasMapView())
            {
    			boolean hasTrack = false;
                boolean drawReticle = mReticle.isEnabled();
                boolean isTrackVisible = mTrack.isEnabled();
    			if (isTrackVisible)
    			{
    				hasTrack = mTrack.draw(g, false, xAnchor, yAnchor);
    			}

    	        if (mTrackDisplay != null && mTrackDisplay.isEnabled()) {
    	            // In reticle mode the recording pane draws its full trace; otherwise it draws
    	            // only the last position.
    	            if (drawReticle) {
                        mTrackDisplay.draw(g, false, xAnchor, yAnchor);
    	            } else {
    	                mTrackDisplay.drawLastPosition(g, xAnchor, yAnchor);
    	            }
    	        }
    			
				if (mPoiDisplay != null && mPoiDisplay.isEnabled() && !mTrack.isEditable())
				{
					mPoiDisplay.draw(g, xAnchor, yAnchor);
				}
    			
    		    if (hasTrack)
    			{
    		    	mTrack.drawPosition(g);
            	    // A drawn track that wants the reticle hidden suppresses it for this frame.
            	    if (mTrack.mHideReticle) drawReticle = false;
    			}
    			
                if (drawReticle)
                {
                    ReticlePane reticle = (ReticlePane) mReticle;
                    if (hasPerspective)
                        mReticle.setEnabled(true);    
                    // When a track is drawn, the reticle uses its track view.
                    if (isTrackVisible && hasTrack) reticle.drawTrackView(g);
                    else reticle.draw(g);
                }
                
            	map.drawBorder(g);
                
                if(hasPerspective) {
                    GraphicsEx.drawPerspectiveOff(g);
                }
            
                // remember: map view is visible
                MapComponentAdapter.mIsShown = true;
                return true;
            }
            
            if(hasPerspective) {
                GraphicsEx.drawPerspectiveOff(g);
            }
        }
        return false;
	}
	
    /**
     * Starts a repeat without delay, so scrolling begins with the first tick; this happens only
     * while the map or track holds input.
     */
    private void processKeyRepeated(int gameAction)
    {
        Component actionComp = getActionComp();
		if (actionComp == mMap || actionComp == mTrack)
		{
			startKeyRepeatedTask(gameAction, 0);
		}
    }

	/**
	 * Only the four direction keys repeat; every other key is ignored here.
	 */
	protected void keyRepeated(int keyCode)
	{
		int gameAction = getGameAction(keyCode);
		switch (gameAction)
		{
		case GameCanvas.LEFT:
        	processKeyRepeated(gameAction);
			break;
		case GameCanvas.RIGHT:
        	processKeyRepeated(gameAction);
			break;
		case GameCanvas.UP:
        	processKeyRepeated(gameAction);
			break;
		case GameCanvas.DOWN:
        	processKeyRepeated(gameAction);
			break;
		default:
		}
	}
	
	protected void keyReleased(int keyCode)
	{
	    // Any key release ends scrolling and re-enables the POI anchor.
	    stopKeyRepeatedTask();    
	}
	
	/**
	 * Ignored while the map loads or opens, or when the key handler consumes the key. The action
	 * component's result then decides: −1 means it handled nothing, 0 shows a waypoint or moves to
	 * the menu, and 3 with the reticle now holding input toggles reticle mode, unless
	 * requestDisableMenu returns true.
	 */
	protected void keyPressed(int keyCode) 
	{
        if ((mMap != null && mMap.isLoading()) || mDuringOpen) return;

		int result = -1;
		
		if (mKeyHandler != null && mKeyHandler.keyAction(keyCode) != 0) return;
        
        int gameAction = getGameAction(keyCode);
	    Component actionComp = getActionComp();
	    
        resetUpdateDelay();
        
		result = actionComp.keyAction(gameAction, keyCode);
        Component actionCompAfter = getActionComp();
	
		if (result >= 0)
        {
	        mMenu.setEnabled(false);

	        switch (result) 
	    	{
	        case 0:
	        	// Soft keys skip the waypoint check and go straight to the menu.
	        	if (!(keyCode == MenuBarPane.SOFT1) && !(keyCode == MenuBarPane.SOFT2))
	        	{
	        		if(mPoiDisplay != null && mPoiDisplay.isEnabled() && mPoiDisplay.requestShowWaypoint()) break; 
	        	}
	        	
	    		if (MenuBarPane.isMenuKey(keyCode)) mMenu.showHidePopup();
	    		setActionComp(mMenu);
	    		break;
	
	    	default:
                // map mode was changed to reticle
                if(!requestDisableMenu() && result == 3 && actionCompAfter == mReticle) {
                    enableReticle(!mReticle.isEnabled());
                    setUpdateDelay();
                }
            	break;
            }
        }

		// A plain map key only refreshes the location text; every other outcome repaints serially
		// through the Executor.
		if (actionCompAfter == mMap && result ==  -1) 
        {
            mInfoPane.setText(getLocation(), mLocationFormat);
        }
        else 
        {
        	mPaintSerially = true;
        	Executor.exec(this);
        }
	}

	/** Sets the display scaling of the map, Track and POI.
	 * @param scaling should be a value divided by 2
	 */
	public void setScale(int scale)
	{
		try
		{
			mScaleOverlay.requestUpdateScaleOverlay(null, scale);	
		}
		catch (Exception e) 
		{
			Log.logErrorNoUi("setScale", e);
		}
		mMap.setScale(scale);
		mTrack.setScale(scale);
		mTrackDisplay.setScale(scale);
		mPoiDisplay.setScale(scale);
		mReticle.setScale(scale);
		repaint();
	}

	/**
	 * Returns the index of the current track point.
	 *
	 * @return the index of the trackpoint list, or -1 if there is no track
	 */
	public int getCurrentTrackPointIdx()
	{
		// Returns -1 when no track pane exists.
		return mTrack != null? mTrack.getCurrentIdx(): -1;
	}
	
	/**
	 * Closes an open map first and then cancels the shared timer for good, dropping any pending
	 * task reference.
	 */
	public void finalizes()
	{
		if (!mClosed) close();

		if (mKeyRepeatedTimer != null)
		{
    	    mKeyRepeatedTimer.cancel();
		    mKeyRepeatedTask = null;
	    }
	}
	
}
