/*
 * Singleton that merges the opened track's segment start/end points and waypoints, the recording
 * track's waypoints and the global PoiStorage's points near the map location into one cached
 * result Track. getPois returns the cache at once and, when the storage, the opened map or either
 * track's waypoint count has changed, schedules a rebuild on the Executor. run(Object) is the
 * worker and dispatches on the Integer action id in params[0]. Store and remove also run there,
 * rebuild the cache and then pass their optional callback to GuiMaster.callSerially. The mLast*
 * fields record the state of the last rebuild and are shared by every reload check.
 */
package fendelor.poi;

import fendelor.apps.common.Application;
import fendelor.apps.common.IApplication;
import fendelor.apps.common.IMap;
import fendelor.apps.common.IPoi;
import fendelor.apps.common.ITrack;
import fendelor.gui.GuiMaster;
import fendelor.location.Coordinate;
import fendelor.map.MapDescriptor;
import fendelor.map.PoiDrawingPane;
import fendelor.track.Track;
import fendelor.track.TrackClipping;
import fendelor.track.TrackManagementDialog;
import fendelor.track.TrackPoint;
import fendelor.util.Executor;
import fendelor.util.Log;
import fendelor.util.Runnable2RunnableWithParams;
import fendelor.util.RunnableWithParams;
import fendelor.util.VectorNS;

public class PoiProvider implements IPoi, RunnableWithParams
{
    // ==========================================================
    // Singleton
    // ==========================================================
    /** Instance to <code>this</code>. */
    private static PoiProvider mInstance;
    
    /**
     * One prepared wrapper is reused for every asynchronous reload, so getPois allocates nothing
     * per call.
     */
    private Runnable2RunnableWithParams mParamsGetPois = new Runnable2RunnableWithParams(this, new Object[]{new Integer(ACTION_GET_POIS)});
    
    /**
     * Posted through GuiMaster.callSerially after a rebuild that changed the result, so the
     * repaint runs outside the worker.
     */
    private Runnable2RunnableWithParams mParamsRepaint = new Runnable2RunnableWithParams(this, new Object[]{new Integer(ACTION_REPAINT)});
    
    // ==========================================================
    // Members
    // ==========================================================
    private TrackClipping mClipOpenedTrack = new TrackClipping();
    
    private int[] mResultRange;
    
    /** Cached result of the last POI search */
    private Track mResultTrack = new Track(true, null);
    
    /** Global POI storage */
    private PoiStorage mGlobalPoiStorage;
    
    /** Radius in Meter */
    private int mPoiSearchDistance = 10000;
    
    /** Counter used to name new way points */
    private int mWaypointCount = 0;

    /**
     * Filled on the first repaint action that finds the application's map non-null.
     */
    private IMap mMap;
    
    // ==========================================================
    // Constants
    // ==========================================================
    /** Internal id */
    private static final int ACTION_NO = 0;
    /** Internal id for simple thread handling */
    private static final int ACTION_REMOVE_POI = 1;
    /** Internal id for simple thread handling */
    private static final int ACTION_STORE_POI = 2;
    /** Internal id for simple thread handling */
    private static final int ACTION_GET_POIS = 3;
    /** Internal id for simple thread handling */
    private static final int ACTION_REPAINT = 4;
    
    // ==========================================================
    // Settings
    // ==========================================================
    private Track mLastOpenedTrack;
    /**
     * Waypoint count of the opened track at the last rebuild. When the track object is unchanged,
     * comparing it with the current size detects added or removed points.
     */
    private int mLastOpenedTrackWaypointCount;
    /**
     * Map of the last rebuild. A null value makes every reload check return true, which
     * enforceReloadPois relies on.
     */
    private MapDescriptor mLastOpenedMap;
    private Track mLastRecordingTrack;
    private int mLastRecordingTrackWaypointCount;
    
    /**
     * Constructor
     */
    public PoiProvider()
    {
        // If the storage cannot be created, the field stays null, and getPois and getPoisInternal
        // then skip the global storage.
        try
        {
            mGlobalPoiStorage = new PoiStorage(Application.getInstance().getDirectory("pois"));
        }
        catch (Exception e)
        {
            Log.logErrorNoUi("ERROR: Creating Global Poi Storage! " + e);
        }
    }
    
    public void run(Object arg)
    {
        // For store and remove, the layout is [0] action Integer, [1] TrackPoint and [2] optional
        // Runnable. Reload and repaint carry only [0].
        Object[] allParams = (Object[]) arg;
        // Stays ACTION_NO if reading the id fails, so the log line then shows 0.
        int action = ACTION_NO;
        try
        {
            action = ((Integer)allParams[0]).intValue();
            switch(action)
            {
                case ACTION_REMOVE_POI:
                    removePoiInternal((TrackPoint)allParams[1]); // allParams[2]: Runnable
                    if(allParams[2] != null) GuiMaster.callSerially((Runnable)allParams[2]);
                    break;
                case ACTION_STORE_POI:
                    storePoiInternal((TrackPoint)allParams[1]); // allParams[2]: Runnable
                    if(allParams[2] != null) GuiMaster.callSerially((Runnable)allParams[2]);
                    break;
                case ACTION_GET_POIS:
                {
                    // Repaints after the first or a forced rebuild, or when the count changes. For
                    // example, 5 points before and 6 after queues a repaint.
                    boolean wasNullPreviously = mLastOpenedMap == null;
                    int size = mResultTrack.getWayPoints().size();
                    getPoisInternal();
                    if(wasNullPreviously || size != mResultTrack.getWayPoints().size())
                    {
                        GuiMaster.callSerially(mParamsRepaint);
                    }
                    break;
                }
                case ACTION_REPAINT:
                    if(mMap != null)
                    {
                        mMap.repaintApp();
                    }
                    else
                    {
                        // Fetches the map lazily, because it may not exist yet when the provider
                        // is created.
                        mMap = Application.getInstance().getMap();
                        if(mMap != null)
                        {
                            mMap.repaintApp();
                        }
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            Log.logErrorNoUi("ERROR: Action " + action + " " + e);
        }
    }

    /** @return The cached result of the last POI search. */
    public Track getLastPois()
    {
        return mResultTrack;
    }
    
    /**
     * Clearing the map snapshot makes both track checks return true. getPois then schedules a
     * rebuild, provided the application, map and track are available.
     */
    public void enforceReloadPois()
    {
        // simply don't try to optimize anything
        mLastOpenedMap = null;
        getPois();
        
    }
    
    public void removePoi(TrackPoint wp, Runnable runnable)
    {
        // The callback runs on the UI queue only after the removal and the cache rebuild have
        // finished.
        Executor.exec(new Runnable2RunnableWithParams(this, new Object[]{new Integer(ACTION_REMOVE_POI), wp, runnable}));
    }
    
    public Track getPois()
    {
        IApplication app = Application.getInstance();
        // Without an application, map or track, nothing is scheduled and the current cache is
        // returned.
        if(app != null && app.getMap() != null && app.getTrack() != null)
        {
            IMap map = app.getMap();
            ITrack track = Application.getInstance().getTrack();
            Coordinate coord = map.getLocation();
            Track openedTrack = track.getOpenedTrackApp();
            MapDescriptor mapDescriptor = map.getOpenedMapZoom();
            Track recordingTrack = track.getRecordingTrackApp();
            
            // getPoisInternal evaluates the same conditions again on the worker and returns early
            // if by then nothing differs from the snapshot.
            if((mGlobalPoiStorage != null && mGlobalPoiStorage.requiresReload(coord))
                    || doesTrackOrMapRequireReload(openedTrack, mLastOpenedTrack, mLastOpenedTrackWaypointCount, mapDescriptor)
                    || doesTrackOrMapRequireReload(recordingTrack, mLastRecordingTrack, mLastRecordingTrackWaypointCount, mapDescriptor)
                    )
            {
                // Do retrieve asynchronously
                Executor.exec(mParamsGetPois);
            }
        }
        
        // used cached values
        return mResultTrack;
    }
    
    public void storePoi(TrackPoint wp, Runnable runnable)
    {
        // The point is added to the cached vector right away so it is visible before the worker
        // finishes. It stays unsorted until a rebuild replaces the vector.
        Executor.exec(new Runnable2RunnableWithParams(this, new Object[]{new Integer(ACTION_STORE_POI), wp, runnable}));
        // simulate insert but don't resort
        mResultTrack.getWayPoints().addElement(wp);
    }

    public void addPoiGui(Runnable runnable)
    {
        // Forwards with a null first argument and the caller's Runnable.
        TrackManagementDialog.addTrackPoint(null, runnable);
    }
    
    public boolean requestShowWaypoint(TrackPoint wp)
    {
        return PoiDrawingPane.requestShowWaypoint(wp);
    }
    
    /**
     * @param wp The way point to remove.
     * @return The result of the storage removal.
     * @throws Exception
     */
    private boolean removePoiInternal(TrackPoint wp) throws Exception
    {
        boolean stored = mGlobalPoiStorage.removePoi(wp);
        getPoisInternal();
        return stored;
    }
    
    /**
     * @param wp The way point to store.
     * @throws Exception
     */
    private void storePoiInternal(TrackPoint wp) throws Exception
    {
        // Unnamed points get "Wegpunkt 1", "Wegpunkt 2" and so on. The counter lives in this
        // instance, so a provider created after initStatic starts again at 1.
        if(!wp.hasMetaInfo())
        {
            mWaypointCount++;
            wp.setMetaInfoString("Wegpunkt " + mWaypointCount);
        }
        
        Track recordingTrack = Application.getInstance().getTrack().getRecordingTrackApp();
        // While recording, the point belongs to the recording track. Otherwise it goes into the
        // global storage.
        if(recordingTrack != null)
        {
            // store poi with current track
            recordingTrack.addTrackPoint(wp);
        }
        else
        {
            mGlobalPoiStorage.storePoi(wp);
        }
        // For the recording track, the higher waypoint count makes the reload check fire, so the
        // rebuild picks up the new point.
        getPoisInternal();
    }
    
    /**
     * 
     * @param recordingTrack The current track.
     * @param lastRecordingTrack The track of the last reload.
     * @param lastRecordingTrackWaypointCount The way point count of the last reload.
     * @param mapDescriptor The current map.
     * @return <code>true</code> if requires reload
     */
    public boolean doesTrackOrMapRequireReload(Track recordingTrack, Track lastRecordingTrack, int lastRecordingTrackWaypointCount, MapDescriptor mapDescriptor)
    {
        // Compares against the mLastOpenedMap field, not a parameter, so a map change triggers
        // both the opened and recording track checks.
        if(mapDescriptor == null || mapDescriptor != mLastOpenedMap)
        {
            return true;
        }
        // If both tracks exist, a reload is needed only when the count differs (3 before, 4 now
        // gives true). If exactly one is null, the track changed and a reload is needed. If both
        // are null, none is needed.
        if(lastRecordingTrack != null && recordingTrack != null)
        {
            return lastRecordingTrackWaypointCount != recordingTrack.getWayPoints().size();
        }
        return lastRecordingTrack != recordingTrack;
    }
    
    /**
     * Collects the POIs of the current location, the opened and the recording track. First checks if the POIs for
     * this location were already requested.
     * @return The result track holding the POIs.
     */
    private Track getPoisInternal()
    {
        try
        {
            IMap map = Application.getInstance().getMap();
            if(map == null)
            {
                return mResultTrack;
            }
            
            Coordinate coord = map.getLocation();
            Track openedTrack = Application.getInstance().getTrack().getOpenedTrackApp();
            MapDescriptor mapDescriptor = map.getOpenedMapZoom();
            Track recordingTrack = Application.getInstance().getTrack().getRecordingTrackApp();
            
            // The cache stays valid only if the storage is absent or satisfied and neither track
            // check fires.
            boolean cacheValid = (mGlobalPoiStorage == null || !mGlobalPoiStorage.requiresReload(coord)) 
            && !doesTrackOrMapRequireReload(openedTrack, mLastOpenedTrack, mLastOpenedTrackWaypointCount, mapDescriptor)
            && !doesTrackOrMapRequireReload(recordingTrack, mLastRecordingTrack, mLastRecordingTrackWaypointCount, mapDescriptor);
            
            if(cacheValid)
            {
                return mResultTrack;
            }
            
            // store last values for location and tracks
            mLastOpenedTrack = openedTrack;
            // The snapshot is taken before collecting, so the next check compares against the
            // state this rebuild is based on.
            mLastOpenedTrackWaypointCount = mLastOpenedTrack != null ? mLastOpenedTrack.getWayPoints().size() : 0;
            mLastOpenedMap = mapDescriptor;
            mLastRecordingTrack = recordingTrack;
            mLastRecordingTrackWaypointCount = mLastRecordingTrack != null ? mLastRecordingTrack.getWayPoints().size() : 0;
            
            // collect way points of the opened and the recording track
            VectorNS wayPoints = new VectorNS();
            // The points are gathered in a new vector and set on mResultTrack only at the end, so
            // readers keep the previous vector until then.
            mResultTrack.setMapDescriptor(mapDescriptor);
            if(openedTrack != null)
            {
                // add start and endpoint of tracks
                requestInsertStartEnd(openedTrack, wayPoints);
                Object[] elements = openedTrack.getWayPoints().getAllElements();
                for(int i=0, to=openedTrack.getWayPoints().size(); i < to; ++i)
                {
                    wayPoints.addElement(elements[i]);
                }
            }
            if(recordingTrack != null)
            {
                Object[] elements = recordingTrack.getWayPoints().getAllElements();
                for(int i=0, to=recordingTrack.getWayPoints().size(); i < to; ++i)
                {
                    wayPoints.addElement(elements[i]);
                }
            }
            
            // add POIs from other storage
            if(mGlobalPoiStorage != null) mGlobalPoiStorage.getPois(coord, mPoiSearchDistance, wayPoints);

            // fill pixel positions
            Object[] elements = wayPoints.getAllElements();
            for(int i=0, to=wayPoints.size(); i < to; ++i)
            {
                // Runs after the map descriptor was set on mResultTrack above.
                mResultTrack.fillPixelPos((TrackPoint)elements[i]);
            }
            
            mResultTrack.setWayPoints(wayPoints);
        }
        catch (Exception e)
        {
            Log.logErrorNoUi("ERROR: getPois(...) " + e);
        }
        return mResultTrack;
    }
    
    /**
     * Adds the segment start and end points of the track.
     * @param track
     * @param wayPoints
     */
    private static void requestInsertStartEnd(Track track, VectorNS wayPoints)
    {
        // Adds each segment boundary point in order, with the document URL attached to entry 0
        // when one is available.
        Object[] tps = track.mSegmentStartEndPoints.getAllElements();
        for(int i=0, to=track.mSegmentStartEndPoints.size(); i<to; ++i)
        {
            // attach the track's document url to the first point
            if(i == 0)
            {
                TrackPoint tp0 = (TrackPoint)tps[0];
                if(!tp0.hasMetaInfoDocumentUrl())
                {
                    String docUrl = track.getProperties().getString("doc");
                    if(docUrl != null && docUrl.length() > 0)
                    {
                        docUrl = "doc" + "=" + docUrl + ";";
                        tps[0] = new TrackPoint(tp0, docUrl + tp0.getMetaInfoText(), track.getName());
                    }
                }
            }
            
            wayPoints.addElement(tps[i]);
        }
    }
    
    public static void initStatic()
    {
        // Drops the singleton, so the next getInstance builds a fresh provider with new storage,
        // counters and empty snapshots.
        mInstance = null;
    }
    
    /**
     * Gets the only instance of <code>this</code> for singleton pattern.
     * @return The intance.
     */
    public static PoiProvider getInstance()
    {
        // Created on first use. All callers then share this instance and its cache.
        if(mInstance == null)
        {
            mInstance = new PoiProvider();
        }
        return mInstance;
    }
}
