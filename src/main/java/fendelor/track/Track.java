/*
 * Records, loads, saves and thins a route made of track points plus separate way points, and
 * derives its length, an altitude profile and map pixel positions from them. GPS fixes reach
 * locationUpdated or the adapter from getLocationListener, pass through addTrackPoint (bounds,
 * point limit, segment marking, optional outlier filter) and may trigger an appending auto save.
 * Loading reads the text format through a section state machine in loadString, GPX through
 * TrackLoaderGpx, or a binary stream; setMapDescriptor later recomputes pixel positions and may
 * reload the file when the map gets finer. Methods touching the point lists call waitForlock and
 * releaseLock as a pair, and these lock only when the track was created as dynamically changed.
 */
package fendelor.track;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

import fendelor.gps.GpsInformationListenerIntervallAdapter;
import fendelor.io.BufferedReader;
import fendelor.io.FileIo;
import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;
import fendelor.map.MapDescriptor;
import fendelor.map.MapUtil;
import fendelor.util.DateHelper;
import fendelor.util.Executor;
import fendelor.util.Lock;
import fendelor.util.Log;
import fendelor.util.MyHashtable;
import fendelor.util.PropertyManagerMe;
import fendelor.util.StringHelper;
import fendelor.util.VectorNS;
import fendelor.util.WmException;

/** record and playback of routes */
public class Track implements ILocationListener {

  /**
   * States of the loadString parser, visited in this order; each header state consumes exactly one
   * non-comment line, properties run until the "--start--" line and points run to the end of
   * input.
   */
  static final int READ_SECTION       = 1;
  static final int READ_TOP_LEFT      = 2;
  static final int READ_BOTTOM_RIGHT  = 3;
  static final int READ_PROPERTIES    = 4;
  static final int READ_POINTS        = 5;

  /**
   * Property keys read through PropertyManagerMe: recording interval and distance when the
   * location listener is built, auto-save thresholds in processAutoSave, and auto track length and
   * mode in getAutoSpurTrack.
   */
  public static final String PROPERTY_RECORD_INTERVALL_SECONDS     = "record intervall seconds";
  public static final String PROPERTY_RECORD_INTERVALL_METERS      = "record intervall meters";
  public static final String PROPERTY_AUTO_SAVE_INTERVALL_POINTS   = "auto save points";
  public static final String PROPERTY_AUTO_SAVE_INTERVALL_SECONDS  = "auto save seconds";
  public static final String PROPERTY_AUTO_TRACK_LENGTH_POINTS     = "auto track length";
  public static final String PROPERTY_USE_TRACK_FILTER              = "use filter";
  public static final String PROPERTY_AUTO_TRACK_MODE              = "auto track mode";
  public static final int PROPERTY_AUTO_TRACK_MODE_OFF             = 0;
  public static final int PROPERTY_AUTO_TRACK_MODE_NOT_WHEN_TRACK = 1;
  public static final int PROPERTY_AUTO_TRACK_MODE_ALWAYS         = 2;

  /** track type undefined */
  public static final int TYPE_UNDEF     = 0;
  /** track type way points */
  public static final int TYPE_POINTS    = 1;
  /** track type track record */
  public static final int TYPE_TRACK     = 2;
  /** if this flag is true you need a special license to use this track */
  public boolean mNeedLic;
  private boolean mAutoSave;
  private boolean mFilter;
  private boolean mInvDir;
  private boolean mHandMade;
  public boolean mEditable;
  /**
   * Countdown set to 10 by startSegment; while positive, each added point either lies close to the
   * previous one and counts it down, or ends it and is tagged as the start of a new segment.
   */
  private int mNewSegment;
  /**
   * Display index and direction, set together by setCurrentDisplIdx and read by
   * getNearestDisplPoint.
   */
  private int mCurrentDisplIdx;
  /**
   * Index of the first track point not yet written by an appending save; save starts there when
   * auto save is on and the value is positive, and loads set it to the loaded count so an append
   * does not rewrite the file's points.
   */
  private int mAutoSavePosition;
  private int mAutoSavePositionWaypoints;
  /**
   * Points added, and the time of the last write, since the last auto save; both reset only after
   * a write was actually issued.
   */
  private int mAutoSavePointCount;
  private long mAutoSaveTimeStamp;
  /**
   * Lines seen during a preview load, including lines skipped by sampling; above 300 a map-based
   * load starts trimming points that lie near a line.
   */
  private int mAllPoints;
  /**
   * Upper bound for track points, counting the live current point; 0 or a negative value disables
   * the bound in addTrackPoint.
   */
  private int mMaxPoints;
  private int mPointStyle = 4;
  /**
   * Cached result of getNearestPoint; -1 means nothing is cached.
   */
  private int mNearestPoint = -1;
  /** Track length */
  public float mTrackLength;
  /** Track altitude in meters */
  public float mTrackAltitude;
  private int mTrackLengthLastItemNr = 1;

  /**
   * Points accepted since the last outlier seen by filterTrackPoints; a run shorter than 5 is
   * dropped when the next outlier arrives.
   */
  private int mSequenceCounter;
  /**
   * Finest pixel-meter factor this track was built for; starting at the maximum makes the first
   * descriptor always trigger a full rebuild.
   */
  private double mMinPixelMeterFactor = Double.MAX_VALUE;
  /**
   * Live GPS position, kept outside mTrackData.mPoints but counted and returned as the last track
   * point by getTrackPointCount and getTrackPoint.
   */
  public TrackPoint mCurrentTrackPoint = null;
  public TrackPoint mMinAltTrackPoint = null;
  public TrackPoint mMaxAltTrackPoint = null;
  /**
   * Altitude profile entries packed by toInt, altitude in the high bits and length divided by 4 in
   * the low 17 bits; an empty graph makes loadString build it.
   */
  public VectorNS mGraph = new VectorNS();
  /**
   * Profile as Tuple2f pairs of running length and altitude; simplifyPoints replaces each altitude
   * with the cumulative ascent.
   */
  public VectorNS mSimplifyPoints = new VectorNS();
  /**
   * Marker points labelled "Start", "End", "Start(n)" and "End(n)" that loadString builds for each
   * segment.
   */
  public VectorNS mSegmentStartEndPoints = new VectorNS();
  public int mTypeIdx = -1;
  public boolean mDynamicallyChanged = false;

  public boolean mMinimized;
  /**
   * Loading lock, used only when mDynamicallyChanged is true, through waitForlock and releaseLock.
   */
  public final Lock SEM = new Lock();

  /** track file format (binary) */
  public static final int FORMAT_BINARY = 1;
  /** track file format (string) */
  public static final int FORMAT_STRING = 2;
  /** track file format (gpx) */
  public static final int FORMAT_GPX    = 3;

  // data for file write/read
  public TrackData mTrackData = new TrackData(TYPE_TRACK);
  public TrackData mWaypointData = new TrackData(TYPE_POINTS);

  private MapDescriptor mMapDescriptor = null;
  private String mTrackName = null;
  static int ref = 0;

  int counter;

  /**
   * One section of a track: its type, bounding corners, key-value properties and points. Track
   * keeps one instance for the recorded track and one for the way points.
   */
  public class TrackData {
    int          mType        = TYPE_UNDEF;
    TrackPoint   mTopLeft     = null;
    TrackPoint   mBottomRight = null;
    MyHashtable  mProperties  = null;
    public VectorNS mPoints      = new VectorNS();
    /** reduced point list for display (used only if not editable) */
    public VectorNS mSmartPoints      = null;

    TrackData(int type) {
      // Corners start at the opposite extremes from the ones they name; addTrackPoint and preview
      // loading update them through topleft and bottomright, and valid header lines of a text file
      // replace them.
      mTopLeft = new TrackPoint(new Coordinate("-89:00:00", "179:00:00"), null, null);
      mBottomRight = new TrackPoint(new Coordinate("89:00:00", "-179:00:00"), null, null);
      mType = type;
    }

    /**
     * Hash from the product of the four corner coordinates truncated to int, so sections with
     * equal bounds hash alike whatever their points; the point count is used only when a corner is
     * null.
     */
    public int hashCode() {
      if(mTopLeft != null && mBottomRight != null) {
        return (int) (mTopLeft.getLatitude() *
                      mTopLeft.getLongitude() *
                      mBottomRight.getLatitude() *
                      mBottomRight.getLongitude() );
      }
      return mPoints.size();
    }

  } // TrackData

  public boolean isDynamicallyChangedTrack(){
    return this.mDynamicallyChanged;
  }

  /**
   * Locks only dynamically changed tracks; callers pair it with releaseLock in a finally block,
   * and the pair stays balanced only if the flag does not change between the two calls.
   */
  public void waitForlock(){
    if(mDynamicallyChanged){
      SEM.waitForLoadingLock(this);
    }
  }

  public void releaseLock(){
    if(mDynamicallyChanged){
      SEM.relaseLoadingLock(this);
    }
  }

  public void enabledAutoSave(boolean enabled) {
    mAutoSave = enabled;
  }

  /** set a limit for the number of trackpoints. <code>0</code> is unlimited */
  public void setMaxPoints(int max) {
    mMaxPoints = max;
  }

  /**
   * Accepts only TYPE_POINTS and TYPE_TRACK; any other value, TYPE_UNDEF included, raises
   * WmException carrying the value.
   */
  public static void checkType(int type) throws Exception {
    if (type == TYPE_POINTS) {
    } else if (type == TYPE_TRACK) {
    } else
      throw new WmException("0085 Track::checkType(@) Invalid Type!", "" + type);
  }

  /**
   * Returns false only for a null descriptor, and the same descriptor again changes nothing. A
   * static track reloads its file when this is the first descriptor or a finer one (smaller
   * pixel-meter factor), otherwise it rebuilds the display list from the full points; a dynamic
   * track just recomputes each point's pixel position.
   */
  public boolean setMapDescriptor(MapDescriptor md) {
    if (md == null)
      return false;

    MapDescriptor oldMd = mMapDescriptor;
    mMapDescriptor = md;

    if (md == oldMd || mTrackData.mPoints == null)
      return true;

    if(!mDynamicallyChanged) {
      double up = 1.0;
      double mf = mMapDescriptor.getDetail().mPixelMeterFactor;

      // Example: factors 4.0 then 2.0 reload the file at the finer scale; a later 8.0 only
      // rebuilds mSmartPoints from the points already loaded.
      if(oldMd == null || mf < mMinPixelMeterFactor) {
        mMinPixelMeterFactor = mf;

        // calculate pos and trim
        mTrackData.mSmartPoints = null;
        // load(false) returns true whenever the track has a name, and the reload fills pixel
        // positions itself because mMapDescriptor is already set; an unnamed track falls through
        // with no smart list, so getSmartTrackPoints falls back to the full list.
        if(load(false)) {
          return true;
        }
      } else {

        // calculate new smart track
        int max = mTrackData.mPoints.size();
        Object[] points = mTrackData.mPoints.getAllElements();

        mTrackData.mSmartPoints = new VectorNS();

        // A point is kept only when it is more than 16 away by calcDis from the last kept one;
        // with more than 300 points each kept point also lets trim drop the one before it if that
        // lies near the line.
        TrackPoint o = null;
        for (int j = 0; j < max; j++) {
          TrackPoint pt = (TrackPoint) points[j];

          fillPixelPos(pt);

          if (pt != null && (o == null || pt.calcDis(o) > 16)) {
            o = pt;
            mTrackData.mSmartPoints.addElement(o);

            if (max > 300) {
              if (trim(mTrackData.mSmartPoints))
                mMinimized = true;
            }
          }
        }
      }
    } else {

      // calc new pixel pos
      int max = mTrackData.mPoints.size();
      Object[] points = mTrackData.mPoints.getAllElements();
      for (int j = 0; j < max; j++) {
        TrackPoint pt = (TrackPoint) points[j];
        fillPixelPos(pt);
      }
    }

    // calc new pixel pos for waypoints (e.g. timepoints)
    int max = mWaypointData.mPoints.size();
    Object[] points = mWaypointData.mPoints.getAllElements();
    for (int j = 0; j < max; j++) {
      TrackPoint pt = (TrackPoint) points[j];
      fillPixelPos(pt);
    }

    if(mCurrentTrackPoint != null) {
      fillPixelPos(mCurrentTrackPoint);
    }

    fillPixelPos(mTrackData.mTopLeft);
    fillPixelPos(mTrackData.mBottomRight);
    return true;
  }

  public MapDescriptor getMapDescriptor() {
    return mMapDescriptor;
  }

  public boolean isMinimized() {
    return mMinimized;
  }

  /**
   * Base constructor; creating the properties table here keeps isPreview false for new tracks.
   */
  public Track(boolean dynamicUpdate, String name) {
    mDynamicallyChanged = dynamicUpdate;
    mTrackData.mProperties = new MyHashtable();
    mTrackName = name;
    ref++;
  }

  /** create a track with a single point */
  public Track(Coordinate pt) {
    this(false, null);
    addTrackPoint(pt, null);
    ref++;
  }

  /** create a track with a single point */
  public Track(Coordinate pt, String metainfo) {
    this(false, null);
    addTrackPoint(pt, metainfo);
    ref++;
  }

  /** create from stream
   * @param preview  if <code>true</code> only a preview load is done.
   */
  public Track(boolean dynamicUpdate, int format, InputStream in, boolean preview) throws Exception {
    this(dynamicUpdate, format, in, preview, null);
  }

  /**
   * The descriptor is set before loading so the text loader thins points and builds the profile on
   * the fly; its factor becomes the baseline for later setMapDescriptor calls.
   */
  public Track(boolean dynamicUpdate, int format, InputStream in, boolean preview, MapDescriptor md) throws Exception {
    mMapDescriptor = md;
    if(mMapDescriptor != null) {
      mMinPixelMeterFactor = mMapDescriptor.getDetail().mPixelMeterFactor;
    }

    mDynamicallyChanged = dynamicUpdate;

    if (format == FORMAT_STRING) {
      loadString(in, preview, null, true);
    } else if (format == FORMAT_GPX) {
      loadGpx(in, preview);
    } else {
      loadBinary(in, preview);
    }
    ref++;
  }

  /** create from file
   * @param preview  if <code>true</code> only a preview load is done.
   */
  public Track(boolean dynamicUpdate, String name, boolean preview) throws Exception {
    // This constructor skips the base constructor, so the properties table exists only if loading
    // creates it (GPX, or a text file that reaches its bottom-right line).
    mDynamicallyChanged = dynamicUpdate;
    load(name, preview, null, true);

    // Names containing ".pk" mark the track as needing a license, and save refuses to write such
    // names.
    if (name != null && name.indexOf(".pk") != -1) {
      mNeedLic = true;
    }
    ref++;
  }

  /** create from file (with bin and str) */
  public Track(String name) throws Exception {
    load(name, false, null, true);
    ref++;
  }

  public String toString() {
    return mTrackName + " ref(" + ref + ") ";
  }

  /**
   * Builds a dynamic, unnamed track without auto save; returns null when the length property is 0,
   * the mode is off, or reading properties fails. A negative length leaves the track unlimited.
   */
  public static Track getAutoSpurTrack() {
    try {
      int max = PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_AUTO_TRACK_LENGTH_POINTS);
      int intervall = PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_AUTO_TRACK_MODE);
      if (max == 0 || PROPERTY_AUTO_TRACK_MODE_OFF == intervall)
        return null;
      Track trackRecord = new Track(true, null);
      trackRecord.enabledAutoSave(false);
      if (max >= 1) {
        trackRecord.setMaxPoints(max);
      }
      return trackRecord;
    } catch (Exception e) {
      return null;
    }

  }

  GpsInformationListenerIntervallAdapter mCurrentlyRecordingTrackAdapter = null;

  /**
   * Created once and cached; the interval, distance and filter properties are read only on the
   * first call, so later property changes need a new Track. Seconds are converted to milliseconds
   * for the adapter.
   */
  public ILocationListener getLocationListener() throws Exception {
    final Track self = this;
    if (mCurrentlyRecordingTrackAdapter == null) {

      final int millis = PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_RECORD_INTERVALL_SECONDS) * 1000;
      final int meters = PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_RECORD_INTERVALL_METERS);
      mFilter = PropertyManagerMe.getInstance().getPropertyBool(PROPERTY_USE_TRACK_FILTER);

      mCurrentlyRecordingTrackAdapter = new GpsInformationListenerIntervallAdapter(this, millis, meters, 0, 10) {
        public void locationUpdated(LocationProvider provider, ILocation pos) {
          if(provider != null) {
            // Each valid fix replaces the live current point under the track's monitor before the
            // adapter's own handling; updates with a null provider are dropped entirely.
            if (provider.getState() == 1 && pos != null && pos.hasLocation()) {
              synchronized (self) {
                mCurrentTrackPoint = new TrackPoint(pos.getLocation(), null, null);
                if (mMapDescriptor != null) {
                  fillPixelPos(mCurrentTrackPoint);
                }
              }
            }
            super.locationUpdated(provider, pos);
          }

        }

        public int getPriority() {
          return 2;
        }

      };
    }
    return mCurrentlyRecordingTrackAdapter;
  }

  public int getPriority() {
    return 2;
  }

  public int getType() {
    return mTrackData.mType;
  }

  public String getName() {
    return mTrackName;
  }

  public void setName(String name){
    mTrackName = name;
  }

  public TrackPoint getTopLeft() {
    return mTrackData.mTopLeft;
  }

  public TrackPoint getBottomRight() {
    return mTrackData.mBottomRight;
  }

  /**
   * The live point counts as one extra, last track point although it is not stored in mPoints.
   */
  public final int getTrackPointCount() {
    if (mCurrentTrackPoint != null)
      return mTrackData.mPoints.elementCount + 1;
    else
      return mTrackData.mPoints.elementCount;
  }

  public final int getWayPointCount() {
    if (mWaypointData != null)
      return mWaypointData.mPoints.elementCount;
    else
      return 0;
  }

  public TrackPoint getWayPoint(int nr) {
    if (mWaypointData != null && mWaypointData.mPoints.elementCount > nr) {
      return (TrackPoint) mWaypointData.mPoints.elementAt(nr);
    } else {
      return null;
    }
  }

  public final int getPointCount() {
    return getWayPointCount() + getTrackPointCount();
  }

  /**
   * Indices 0 to n-1 come from the stored points and n returns the live point if one exists;
   * anything else throws IllegalArgumentException reporting the highest valid index.
   */
  public TrackPoint getTrackPoint(int nr) {

    try {
      waitForlock();
      // current track point is the last point
      int n = mTrackData.mPoints.elementCount;
      if (nr >= n) {
        if ((nr == n) && (mCurrentTrackPoint != null)) {
          return mCurrentTrackPoint;
        }
        throw new IllegalArgumentException(StringHelper.replaceVariables("0086 getTrackPoint(nr=@) argument out of range, max:  @",
                                                   new String[] { "" + nr, "" + (getTrackPointCount() - 1) }));
      }
      return (TrackPoint) mTrackData.mPoints.elementAt(nr);
    } finally {
      releaseLock();
    }
  }


  public VectorNS getTrackPoints() {
    return mTrackData.mPoints;
  }

  /**
   * The thinned display list is used only for non-editable tracks that have one; otherwise the
   * full list is returned.
   */
  public VectorNS getSmartTrackPoints() {
    return (!mEditable && mTrackData.mSmartPoints != null) ? mTrackData.mSmartPoints : mTrackData.mPoints;
  }

  public VectorNS getWayPoints() {
    return mWaypointData.mPoints;
  }

  public void setWayPoints(VectorNS vn) {
    mWaypointData.mPoints = vn;
  }

  public TrackPoint getCurrentTrackPoint() {
    return mCurrentTrackPoint;
  }

  /**
   * Each point is re-added through addTrackPoint, which builds a new TrackPoint with the source's
   * metainfo and applies the target's bounds, point limit, segment handling and auto save. Only
   * the source track is locked.
   */
  public static void transferPoints(Track from, Track to) throws Exception {
    from.waitForlock();
    try {
      VectorNS tp = from.getTrackPoints();
      Object[] points = tp.getAllElements();
      int max = tp.size();

      for (int j = 0; j < max; j++) {
        TrackPoint pt = (TrackPoint) points[j];
        to.addTrackPoint(pt);
      }
    } catch(Exception e){
      throw e;
    } finally{
      from.releaseLock();
    }
  }

  public MyHashtable getProperties() {
    return mTrackData.mProperties;
  }

  /**
   * A track counts as preview while it has no properties table.
   */
  public boolean isPreview() {
    return mTrackData.mProperties == null;
  }

  /**
   * True for one track point with at most one way point, or for one way point alone.
   */
  public boolean isSinglePoint() {
    int tp = mTrackData.mPoints.size();
    int pp = mWaypointData.mPoints.size();
    return ((tp == 1 && pp == 0) || (tp == 1 && pp == 1) || (tp == 0 && pp == 1));
  }

  /**
   * Arms the segment check for the next 10 added points; has no effect on an empty track.
   */
  public void startSegment() {
    if (mTrackData.mPoints.size() > 0) {
      mNewSegment = 10;
    }
  }

  /** add the trackpoint and check top left and bottom right. If the point has a metainfo, it is added to the way points.
   * @param ptn the coordinate to add
   */
  public void addTrackPoint(Coordinate ptn, String metainfo, boolean filter) {
    // Bounds grow first, outside the lock; then the oldest points are dropped until one slot is
    // free under mMaxPoints, pixel positions are filled, and the point goes to the way points if
    // it has non-command metainfo, else to the track. Auto save runs after the lock is released.
    // Example: with mMaxPoints 3, two stored points and a live point, one stored point is removed
    // before adding.
    boolean TL = mTrackData.mTopLeft.topleft(ptn);
    boolean BR = mTrackData.mBottomRight.bottomright(ptn);
    TrackPoint pt = new TrackPoint(ptn, metainfo, mTrackName);
    // A TrackPoint passed without explicit metainfo keeps its own, so copied points keep their way
    // point and command tags.
    if (metainfo == null && ptn instanceof TrackPoint) {
      TrackPoint p = (TrackPoint) ptn;
      pt.setMetaInfo(p.getMetaInfo());
    }

    try {
      waitForlock();

      while (mMaxPoints > 0 && getTrackPointCount() >= mMaxPoints) {
        mTrackData.mPoints.removeElementAt(0);
      }

      if(mMapDescriptor != null) {
        if (TL)
          fillPixelPos(mTrackData.mTopLeft);
        if (BR)
          fillPixelPos(mTrackData.mBottomRight);
        fillPixelPos(pt);
      }

      if (pt.hasMetaInfoNoCommand()) {
        mWaypointData.mPoints.addElement(pt);
      } else {
        // While the countdown runs, a point 200 or more by distance from the last stored point
        // gets the new-segment command; closer points count down. The outlier filter is skipped
        // for these points either way.
        if (mNewSegment > 0 && mTrackData.mPoints.size() > 0) {
          TrackPoint tp = (TrackPoint) mTrackData.mPoints.lastElement();
          double dis = tp.distance(pt);
          if (dis < 200d)
            mNewSegment--;
          else {
            mNewSegment = 0;
            pt.mMetaInfo = TrackPointMetaInfo.createCommandMetaInfo("#CMDNewSegment");
          }
          filter = false;
        }
        mTrackData.mPoints.addElement(pt);
      }
      if(filter) {
        filterTrackPoints();
      }
    } finally {
      releaseLock();
    }

    // Fires only when auto save is enabled; getAutoSpurTrack disables it.
    if (mAutoSave) { // log to file
      processAutoSave();
    }
  }

  public void addTrackPoint(Coordinate point, String metainfo) {
    addTrackPoint(point, metainfo, false);
  }

  public void addTrackPoint(Coordinate ptn) {
    addTrackPoint(ptn, null, false);
  }

  public void addFilteredTrackPoint(Coordinate ptn) {
    addTrackPoint(ptn, null, true);
  }

  public void insertTrackPoint(TrackPoint pt, int nr) {
    try {
      waitForlock();
      mTrackData.mPoints.insertElementAt(pt, nr);
    } finally {
      releaseLock();
    }
  }

  public void delTrackPoint(TrackPoint pt) {
    try {
      waitForlock();
      mTrackData.mPoints.removeElement(pt);
    } finally {
      releaseLock();
    }
  }

  /**
   * The live point's index is the stored count, matching getTrackPoint; an unknown point gives -1.
   */
  public int idxTrackPoint(TrackPoint pt) {
    try {
      waitForlock();
      if (pt == mCurrentTrackPoint) {
        return mTrackData.mPoints.size();
      } else {
        return mTrackData.mPoints.indexOf(pt);
      }
    } finally{
      releaseLock();
    }
  }

  /**
   * Writes through save(OutputStream, int), so with auto save active and a positive position only
   * the unsaved tail is written; an empty track deletes the file instead. The style is kept for
   * later appends, and a ".pk" name throws.
   */
  public void save(int pointStyle) throws Exception {
    mPointStyle = pointStyle;
    if (mTrackName.indexOf(".pk") != -1) { throw new Exception("Touren sind nicht speicherbar!");
    }
    if (getPointCount() > 0) {
      new FileIo(mTrackName, 3) {
        protected void process(InputStream in, OutputStream out, Object cookie) throws Exception {
          Track.this.save(out, Track.this.mPointStyle);
        }
      }.process();
    } else {
      FileIo.delete(mTrackName);
    }
  }

  /**
   * Queued on the Executor instead of written in the calling thread; an empty track writes
   * nothing.
   */
  public void saveAppend() {
    if (getPointCount() > 0) {
      Executor.exec(new FileIo(mTrackName, 515) {
        protected void process(InputStream in, OutputStream out, Object cookie) throws Exception {
          Track.this.save(out, Track.this.mPointStyle);
        }
      }, 123);
    }
  }

  /**
   * Lines end in CR LF; loadString trims them when reading back.
   */
  private static void println(OutputStreamWriter osw, String string) throws Exception {
    osw.write(string, 0, string.length());
    osw.write("\r\n", 0, 2);
  }

  /**
   * Text format: section line, top-left and bottom-right lines padded with spaces, properties,
   * "--start--", then one line per track point (live point last) and per way point whose metainfo
   * is not temporary. With auto save active and a positive position the header is skipped and only
   * points from the saved positions on are written. Preview tracks throw.
   */
  public synchronized void save(OutputStream out, int pointStyle) throws Exception {
    if (isPreview()) {
      throw new RuntimeException("0088 Saving a track, which was loaded with preview is not allowed!");
    }
    OutputStreamWriter osw = new OutputStreamWriter(out, "ISO-8859-1");
    TrackData data = mTrackData;
    int N = getTrackPointCount();
    int startTrackPoint = 0;
    int startWayPoint = 0;
    if (!mAutoSave || mAutoSavePosition <= 0) {
      println(osw, sectiontype2str(data.mType));
      println(osw, data.mTopLeft.toString(2) + "            ");
      println(osw, data.mBottomRight.toString(2) + "            ");
      data.mProperties.save(osw);
      println(osw, "--start--");
    } else {
      startTrackPoint = mAutoSavePosition;
      startWayPoint = mAutoSavePositionWaypoints;
    }
    for (int i = startTrackPoint; i < N; i++) {
      TrackPoint pt = getTrackPoint(i);
      String line = pt.toString(pointStyle);
      println(osw, line);
    }

    // save the way points which contain a metainfo, which is not temp
    int max = mWaypointData.mPoints.size();
    Object[] pks = mWaypointData.mPoints.getAllElements();
    for (int j = startWayPoint; j < max; j++) {
      TrackPoint pt = (TrackPoint) pks[j];
      if (!pt.hasMetaInfoNotTemp())
        continue;
      String line = pt.toString(pointStyle);
      println(osw, line);
    }

    // The live point is left out of the saved position, so the next append writes that position
    // again along with new points. Example: 20 stored points plus a live one give N 21 and a
    // position of 20.
    mAutoSavePosition = (mCurrentTrackPoint != null) ? N - 1 : N;
    mAutoSavePositionWaypoints = max;
    osw.flush();
  }
  /**
   * Reloads from the track's own file name, optionally forcing dynamic mode for the duration;
   * returns false only for an unnamed track, and load errors are logged, not thrown.
   */
  public boolean load(boolean dynamicUpdate) {
    boolean ok = false;
    if (mTrackName != null) {
      try {
        boolean oldDyn = mDynamicallyChanged;
        if(dynamicUpdate) {
          mDynamicallyChanged = true;
        }
        load(mTrackName, false, null, true);
        if(dynamicUpdate) {
          mDynamicallyChanged = oldDyn;
        }
        ok = true;
      } catch (Exception e1) {
        Log.logErrorNoUi("load Track Err:", e1);
        ok = true;
      }
    }
    return ok;
  }

  /**
   * The name is stored first and the format chosen by a case-insensitive ".gpx" suffix; any other
   * name is parsed as the text format.
   */
  public void load(String name, final boolean preview, final ITrackLoadFilter undoF, final boolean clearTrack) throws Exception {
    final boolean gpx = name.toLowerCase().endsWith(".gpx");
    mTrackName = name;
    new FileIo(name) {
      protected void process(InputStream in, OutputStream out, Object cookie) throws Exception {
        if(gpx) {
          Track.this.loadGpx(in, preview);
        }
        else {
          Track.this.loadString(in, preview, undoF, clearTrack);
        }
      }
    }.process();
  }

  /**
   * Layout mirrors toStream: one type byte, an int count, then that many points read by the
   * TrackPoint stream constructor; way points are not part of it. A point that fails is logged and
   * skipped, and reading continues from wherever that point left the stream.
   */
  private synchronized void loadBinary(InputStream in, boolean preview) throws Exception {
    DataInputStream din = null;
    if (in instanceof DataInputStream)
      din = (DataInputStream) in;
    else
      din = new DataInputStream(in);

    mTrackData.mType = din.readByte();
    checkType(mTrackData.mType);
    int N = din.readInt();
    for (int i = 0; i < N; i++) {
      try {
        mTrackData.mPoints.addElement(new TrackPoint(din));
      } catch (Exception e) {
        Log.logError("0126 Ungültiger TrackPunkt! (binary)", e);
      }
    }
    // Everything loaded counts as already saved, so auto save appends only new points.
    mAutoSavePosition = getTrackPointCount();
    mAutoSavePositionWaypoints = mWaypointData.mPoints.size();
  }

  public void toStream(DataOutputStream dos) throws Exception {
    dos.writeByte(mTrackData.mType);
    int size = getTrackPointCount();
    dos.writeInt(size);
    for (int i = 0; i < size; i++) {
      TrackPoint point = getTrackPoint(i);
      point.toStream(dos);
    }
  }

  public void clearTrackInfo() {
    mGraph.removeAllElements();
  }

  private synchronized void loadGpx(InputStream in, boolean preview) throws Exception {
    mTrackData.mProperties = new MyHashtable();
    new TrackLoaderGpx().load(this, in);
  }

  /**
   * After the header sections, points are handled in one of three modes: with a map descriptor on
   * a static track, length and profile are accumulated and points thinned; in preview, lines are
   * sampled; otherwise every point is kept and way points split out. A filter can reject points,
   * and clearTrack starts from empty lists instead of appending.
   */
  public synchronized void loadString(InputStream in, boolean preview, ITrackLoadFilter trackFilter, boolean clearTrack) throws Exception {

    TrackPoint p = null;
    TrackPoint pself = new TrackPoint();
    TrackPoint pold = null;
    // minAlt starts far above real heights and maxAlt at zero so the first eligible point sets
    // both.
    float minAlt = 200000;
    float maxAlt = 0;
    float f2 = 0.0f;
    float f1 = 0.0f;
    float[] heights = new float[5];
    int heightsPos = 0;
    int minDis = 0;
    mTrackLength  = 0;
    if(preview) {
      mAllPoints = 0;
    }
    // The profile is built only while mGraph is empty; later loads keep mGraph and the altitude
    // extreme points.
    boolean dograth = mGraph.size() == 0;
    if (dograth) { // graph not yet built
      mMinAltTrackPoint = pself;
      mMaxAltTrackPoint = pself;
    }
    if(clearTrack) {
      mTrackData.mPoints = new VectorNS();
      mWaypointData.mPoints = new VectorNS();
      mSegmentStartEndPoints = new VectorNS();
    }
    int section = READ_SECTION;
    BufferedReader reader = new BufferedReader(in);
    String line = null;
    if(trackFilter != null) {
      trackFilter.beginTrackLoadFilter();
    }
    int segmentRound = 0;
    // Every line is trimmed, and blank lines or lines starting with ';' are skipped in all
    // sections.
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (isComment(line))
        continue;

      switch (section) {
      case READ_SECTION: { // read section start, e.g. [track]
        // Lines before the first '[' line are ignored; a '[' line other than track or points
        // throws through str2sectiontype.
        boolean found = isSectionStart(line);
        if (found) {
          int newSectionType = str2sectiontype(line);
          mTrackData.mType = newSectionType;
          section = READ_TOP_LEFT;
        }
        continue;
      }
      case READ_TOP_LEFT: { // read top left
        // An invalid corner line is still consumed, and the default corner stays.
        TrackPoint topLeft = new TrackPoint(line, mTrackName);
        if (topLeft.isValid()) {
          mTrackData.mTopLeft = topLeft;
        }
        section = READ_BOTTOM_RIGHT;
        continue;
      }
      case READ_BOTTOM_RIGHT: { // read bottom right
        TrackPoint bottomRight = new TrackPoint(line, mTrackName);
        if (bottomRight.isValid()) {
          mTrackData.mBottomRight = bottomRight;
        }
        // Recreating the properties table here is what makes a text load count as non-preview.
        mTrackData.mProperties = new MyHashtable();
        section = READ_PROPERTIES;
        continue;
      }
      case READ_PROPERTIES: { // read properties until start key
        if (isPointsStart(line)) {
          section = READ_POINTS;
        } else {
          mTrackData.mProperties.setValueString(line);
        }
        continue;
      }
      case READ_POINTS: { // read points until EOF
        try {
          TrackPoint np = new TrackPoint(line, mTrackName);
          if (trackFilter != null && !trackFilter.useTrackPoint(np)) continue;
          p = np;
          // The first accepted point opens segment 1 with a "Start" marker copied from it.
          if (segmentRound == 0) {
            mSegmentStartEndPoints.addElement(new TrackPoint(p, "Start", mTrackName));
            segmentRound++;
          }
          // With a map descriptor, a point carrying metainfo leaves the normal path: a new-segment
          // separator is stored as a track point, closes the previous segment with "End" or
          // "End(n)" and opens "Start(n+1)"; other metainfo points become way points. Without a
          // descriptor the later modes sort them.
          if (p.mMetaInfo != null && mMapDescriptor != null) {
            fillPixelPos(p);
            if (p.isNewSegmentSeparator() && segmentRound > 0 && mTrackData.mPoints.size() > 0) {
              TrackPoint lastPoint = (TrackPoint) mTrackData.mPoints.lastElement();
              mSegmentStartEndPoints.addElement(new TrackPoint(lastPoint, "End" + (segmentRound > 1 ? ("(" + segmentRound + ")") : ""), mTrackName));
              mSegmentStartEndPoints.addElement(new TrackPoint(p, "Start(" + (++segmentRound) + ")", mTrackName));
              mTrackData.mPoints.addElement(p);
              pold = p;
              continue;
            }
            mWaypointData.mPoints.addElement(p);
            continue;
          }

          if (mMapDescriptor != null && !mDynamicallyChanged) {
            if (pold != null) {
              // Points for which hasDiv is false are dropped without moving pold.
              if (p.hasDiv(pold)) {
                float div = (float) p.distance(pold);
                float c = p.getAltitude();
                float a = c - pold.getAltitude();
                float b = a / div;
                pold = p;
                // Steps count toward length when the track is hand-made, shorter than 1000, or
                // shorter than 10000 with no timestamp; longer steps are not counted but still
                // become the new previous point.
                if (mHandMade || (div < 1000.0f || ((div < 10000.0f) && (p.mTimeStamp <= 0)))) {
                  mTrackLength += div;
                  // Only plausible steps feed the profile: altitude above 1 and slope a/div above
                  // -1 and at most 4. Example: a rise of 50 over 20 gives 2.5 and counts; a rise
                  // of 100 over 20 gives 5 and is ignored.
                  if (c > 1.0f && b <= 4.f && b > -1.f) {
                    if (dograth) {
                      f1 += (a) * (a);
                      // f1 sums squared altitude changes, and an entry is added each time it has
                      // grown by 16 since the last one. Example: steady changes of 3 add 9 each,
                      // so entries appear at 18, 36 and so on, every second step.
                      if ((f1 - f2) >= 16) {
                        f2 = f1;
                        mGraph.addElement(new Integer(toInt(mTrackLength, c)));
                        mSimplifyPoints.addElement( new Tuple2f( mTrackLength, c));
                      }

                      // check min and max height
                      if (minAlt < 0 || minAlt > c) {
                        minAlt = c;
                        mMinAltTrackPoint = p;
                      }

                      if (maxAlt < c) {
                        maxAlt = c;
                        mMaxAltTrackPoint = p;
                      }
                    }
                  }
                  // Each counted point stores its running length, read later by
                  // getTrackLength(Coordinate).
                  p.mTrackAltLength = (int)mTrackLength;
                  fillPixelPos(p);
                  double dis = p.calcDis(pself);
                  // Points within 16 by calcDis of the last kept point are dropped and mark the
                  // track minimized; once more than 300 lines were seen, trim may also drop the
                  // previous kept point.
                  if (dis > 16) {
                    pself = p;
                    mTrackData.mPoints.addElement(pself);
                    if (mAllPoints > 300) {
                      boolean tr = trim(mTrackData.mPoints);
                      if (tr) mMinimized = true;
                    }
                  } else {
                    mMinimized = true;
                  }
                }
              }
            } else { // first point
              fillPixelPos(p);
              if(dograth) {
                // The first point seeds the profile with its altitude at length 0, packed as toInt
                // would.
                mGraph.addElement(new Integer((int)p.getAltitude()<<17));
              }
              mTrackData.mPoints.addElement(p);
              p.mTrackAltLength = (int)mTrackLength;
              pold = p;
              pself = p;
            }
          } else {
            if (preview) {
              // A point is kept when it moved more than 1e-4 from the last kept one, when minDis
              // is 0, or after 100 close points; then the next minDis raw lines are skipped
              // unparsed. A move above 3e-4 resets minDis to 1 first. Example: ten close points
              // raise minDis from 1 to 11, and a next point moving 2e-4 is kept and skips 11
              // lines.
              double div = pself.calDoubleDiv(p);
              if((div > 1e-4) || (minDis == 0) || (minDis >= 100)) {
                mTrackData.mPoints.addElement(p);
                mTrackData.mTopLeft.topleft(p);
                mTrackData.mBottomRight.bottomright(p);
                pself = p;
                if(div > (3e-4) || (minDis == 0)) {
                  minDis = 1;
                }
                for (int i = 0; i < minDis; i++){
                  line = reader.readLine();
                  if (line == null)
                    break;
                  mAllPoints++;
                }
              } else {
                minDis++;
              }
              mAllPoints++;
            } else {
              if (p.hasMetaInfoNoCommand()) { // extract way points
                mWaypointData.mPoints.addElement(p);
              } else {
                mTrackData.mPoints.addElement(p);
                
              }
            }
            mMinimized = false;
          }
        } catch (Exception e) {
          // In preview a bad line aborts the load; otherwise it is logged and skipped.
          if (preview)
            throw e;
          Log.logErrorNoUi("0127 Ungültiger TrackPunkt! (string)", e);
        }
        continue;
      }
      } // section switch

    } // line while loop

    // few points within a short time span => hand made track
    if (preview) {
      // Hand-made means fewer than 100 lines with first and last kept points less than 10 * 60
      // apart in mTimeStamp; a later map-based load then counts long steps toward length.
      if (mAllPoints > 1 && mTrackData.mPoints.size() > 0) {
        TrackPoint p1 = (TrackPoint) mTrackData.mPoints.firstElement();
        TrackPoint p2 = (TrackPoint) mTrackData.mPoints.lastElement();
        mHandMade = mAllPoints < 100 && Math.abs(p1.mTimeStamp - p2.mTimeStamp) < 10 * 60;
      }
    }
    if (dograth) {
      simplifyPoints(maxAlt - minAlt);
    }
    if(mTrackAltitude<0){mTrackAltitude=0;}
    // In the thinning and preview modes the last parsed point is appended if it was not kept, so
    // the track ends at the file's last point; a final profile entry at the full length follows
    // when the altitude is positive.
    if (p != null) {
      if (p != pself && (preview || (mMapDescriptor != null && !mDynamicallyChanged))) {
        fillPixelPos(p);
        if (!p.hasMetaInfoNotTemp()) {
          mTrackData.mPoints.addElement(p);
        }
        p.mTrackAltLength = (int)mTrackLength;
      }
      float c = p.getAltitude();
      if (dograth && mGraph.size() > 0 && mTrackLength > 0 && c > 0) {
        mGraph.addElement(new Integer(toInt(mTrackLength, c)));
      }
    }

    if(mMapDescriptor != null) {
      fillPixelPos(mTrackData.mTopLeft);
      fillPixelPos(mTrackData.mBottomRight);
    }

    // Loaded points count as saved for auto save, and the last segment gets its closing "End"
    // marker.
    mAutoSavePosition = getTrackPointCount();
    mAutoSavePositionWaypoints = mWaypointData.mPoints.size();
    if(trackFilter != null) {
      trackFilter.endTrackLoadFilter();
    }
    if (segmentRound > 0 && mTrackData.mPoints.size() > 0) {
      TrackPoint lastPoint = (TrackPoint) mTrackData.mPoints.lastElement();
      mSegmentStartEndPoints.addElement(new TrackPoint(lastPoint, "End" + (segmentRound > 1 ? ("(" + segmentRound + ")") : ""), mTrackName));
    }
    
   }
  
  /**
   * Returns the cached profile unless heights are recomputed. Unlike loadString it considers only
   * rising steps with slope from 0 to 2, and only rising steps update the altitude extremes; every
   * step still adds to the length and stamps mTrackAltLength.
   */
  public VectorNS calcAndSimplifyPoints(boolean calculateHeights) {
    if (calculateHeights) {
      mSimplifyPoints.removeAllElements();
    } else if (mSimplifyPoints.size() > 0) {
      return mSimplifyPoints;
    }
    Log.println("calcAndSimplifyPoints true");
    VectorNS vn = getTrackPoints();
    int max = vn.size();
    Object[] pk = vn.getAllElements();

    if (max > 1) {
      TrackPoint p = null;
      TrackPoint pself = (TrackPoint) vn.elementAt(0);
      float minAlt = 200000;
      float maxAlt = 0;
      float f1 = 0.0f;
      float f2 = 0.0f;
      mTrackLength = 0;
      float graphSum = 0;
      for (int i = 1; i < max; i++) {
        p = (TrackPoint) pk[i];
        float c = p.getAltitude();
        float a = c - pself.getAltitude();
        float div = (float) p.distance(pself);
        graphSum += div;
        mTrackLength += div;
        if (a > 0) {
          float b = a / div;
          if(c > 0 && b<=2.f&&b>=0.f){
            f1 += (a) * (a);
            if((f1 - f2) >= 16) {
              f2 = f1;
              mSimplifyPoints.addElement( new Tuple2f( graphSum, c));
            }}
          // check min and max height
          if (minAlt < 0 || minAlt > c) {
            minAlt = c;
            mMinAltTrackPoint = p;
          }

          if (maxAlt < c) {
            maxAlt = c;
            mMaxAltTrackPoint = p;
          }
        }
        p.mTrackAltLength = (int) graphSum;
        pself = p;
      }
      simplifyPoints(maxAlt - minAlt);
    }
    return mSimplifyPoints;
  }
  
  /**
   * Thins the profile with SGImplify only when it has more than 6 entries, with a tolerance chosen
   * by altitude range: below 125 gives 5, below 250 gives 20, below 500 gives 30, otherwise 35. It
   * then brackets the list with the first and last track points and turns each y into cumulative
   * ascent. Needs at least one track point.
   */
  public void simplifyPoints(float alt) {
    VectorNS vn = getTrackPoints();
    int max = mSimplifyPoints.size();
    float f = 35;
    if (max > 1) {
      TrackPoint p1 = (TrackPoint) vn.elementAt(0);
      TrackPoint p2 = (TrackPoint) vn.elementAt(vn.size() - 1);

      
      if(max>6){

        if (alt < 125) {
          f = 5;
        } else if (alt < 250) {
          f = 20;

        }else if(alt < 500) {
          f = 30;

        }
        mSimplifyPoints = SGImplify.simplifyLine2D(f, mSimplifyPoints);
      }
      Tuple2f start = new Tuple2f( p1.mTrackAltLength, p1.getAltitude());
      mSimplifyPoints.insertElementAt( start, 0);
      Tuple2f end = new Tuple2f( p2.mTrackAltLength, p2.getAltitude());
      mSimplifyPoints.addElement(end);
      // Only rises add to the ascent. Example: heights 100, 150, 120, 180 become 0, 50, 50, 110,
      // and mTrackAltitude ends at 110.
      mTrackAltitude=0;
      max = mSimplifyPoints.size();
      Object[] pk = mSimplifyPoints.getAllElements();
      Tuple2f first = (Tuple2f) mSimplifyPoints.elementAt(0);
      float h1 = first.y;
      float h2;
      first.y = mTrackAltitude;
      for(int i=1;i<max;i++){
        
        Tuple2f t = (Tuple2f) pk[i];
        h2= t.y;
        alt=h2-h1;
        h1=h2;
        if(alt>0){
          mTrackAltitude+=alt;
        }
        t.y=mTrackAltitude;
      }
    }
  }

  private boolean isSectionStart(String line) {
    return (line.charAt(0) == '[');
  }
  private boolean isComment(String line) {
    return (line.length() == 0 || line.charAt(0) == ';');
  }
  private boolean isPointsStart(String line) {
    return line.startsWith("--start--");
  }

  /**
   * Packs altitude into bits 17 and up and length/4 into the low 17 bits, so length has a step of
   * 4 and wraps past 524284. Example: length 1000, altitude 300 gives 300<<17 | 250 = 39321850;
   * toAlt returns 300 and toLen 1000.
   */
  public static int toInt(float l,float h){
    return ((((int)h)<<17)|(((1<<17)-1)&(((int)l))/4));
  } 
  public static int toAlt(int i){
    return i>>17;
  }
  public static int toLen(int i){
    return ((i&((1<<17)-1))*4);
  }
  private int str2sectiontype(String line) {
    if (line.startsWith("[track")) {
      return TYPE_TRACK;
    }
    if (line.startsWith("[points")) {
      return TYPE_POINTS;
    }
    throw new RuntimeException(StringHelper.replaceVariables("0089 Illegal token in start section \"@\"", new String[] { line }));
  }

  private String sectiontype2str(int type) {
    switch (type) {
      case TYPE_TRACK:
        return "[track]";
      case TYPE_POINTS:
        return "[points]";
	  case TYPE_UNDEF:
	  default:
	    throw new IllegalArgumentException(StringHelper.replaceVariables("0090 Track.sectiontype2str(@)", new String[] { "" + type }));
    }
  }

  /**
   * Static buffer filled by toXyPoint before its values are copied into the point; it is shared by
   * every Track.
   */
  static int[] pixel_pos = new int[2];

  public void fillPixelPos(TrackPoint pt) {
    fillPixelPos(pt, mMapDescriptor);
  }

  /**
   * A null descriptor or point does nothing and leaves the old pixel position.
   */
  public static void fillPixelPos(TrackPoint pt, MapDescriptor mMapDescriptor) {
    if (mMapDescriptor == null || pt == null)
      return;
    mMapDescriptor.toXyPoint(pt, pixel_pos, 10);
    pt.mPixelPosX = pixel_pos[0];
    pt.mPixelPosY = pixel_pos[1];
  }

  /**
   * Counts each added point and writes once the count reaches the points property or more seconds
   * than the seconds property have passed since the last write; the timer starts at the first
   * call. Unnamed tracks never write and keep counting, and errors are only logged.
   */
  private void processAutoSave() {

    // log to file
    mAutoSavePointCount++;

    boolean write = false;

    if (mAutoSaveTimeStamp == 0)
      mAutoSaveTimeStamp = System.currentTimeMillis();

    try {

      if (mAutoSavePointCount >= PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_AUTO_SAVE_INTERVALL_POINTS))
        write = true;
      else {
        int recNum = (int) (System.currentTimeMillis() - mAutoSaveTimeStamp) / 1000;
        if (recNum > PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_AUTO_SAVE_INTERVALL_SECONDS)) {
          write = true;
        }
      }

      if (write) {
        if (mTrackName != null && mTrackName.trim().length() > 0) {
          saveAppend();
          mAutoSavePointCount = 0;
          mAutoSaveTimeStamp = System.currentTimeMillis();
        }
      }
    } catch (Exception e1) {
      Log.logErrorNoUi("0091 Autosave failed!" + e1);
    }

  }

 /**
  * Records each valid fix, using the filter flag read in getLocationListener.
  */
 public void locationUpdated(LocationProvider provider, ILocation pos) {
    if(provider != null && pos != null) {
      if(provider.getState() == 1) {
        if (pos != null && pos.hasLocation()) {
          Coordinate ptn = pos.getLocation();
          addTrackPoint(ptn, null, this.mFilter);
        }
      }
    }
  }

 public float getTrackLength() {
   return mTrackLength;
 }

 /**
  * Length along the track up to the display position when one is known, otherwise up to the stored
  * point nearest pt; 0 when neither exists.
  */
 public int getTrackLength(Coordinate pt) {
   VectorNS points = getSmartTrackPoints();
   int p = getNearestDisplPoint();
   if(p == -1) {
     points = mTrackData.mPoints;
     p = getNearestPoint(pt);
   }
   if(p != -1) {
     TrackPoint tp = (TrackPoint)points.elementAt(p);
     return tp.mTrackAltLength;
   }
   return 0;
 }

 /**
  * Sum of distances between consecutive stored points, without thinning or jump skipping,
  * truncated to int; 0 for fewer than two points.
  */
 public int calcTrackLength() {
   VectorNS vn = mTrackData.mPoints;
   int max = vn.size();
   Object[] points = vn.getAllElements();
   double l = 0;
   if (max > 1) {
     TrackPoint pp = (TrackPoint) points[0];
     for (int j = 1; j < max; j++) {
       TrackPoint p1 = (TrackPoint) points[j];
       l += p1.distance(pp);
       pp = p1;
     }
   }
   return (int) l;
 }

 /**
  * Reuses the cached index while hasDiv is false between that point and pt; otherwise scans all
  * stored points for the smallest calDoubleDiv and caches it. Returns -1 for fewer than two points
  * or a null pt.
  */
 public int getNearestPoint(Coordinate pt) {
   if(mNearestPoint > -1) {
     TrackPoint tp = getTrackPoint(mNearestPoint);
     if(!tp.hasDiv(pt)) {
       return mNearestPoint;
     }
   }
   int max = mTrackData.mPoints.size();
   double dis, tdis = Double.MAX_VALUE;
   int mNearestDistPoint = -1;
   Object[] points = mTrackData.mPoints.getAllElements();
   if (max > 1) {
     if (pt != null) {
       for (int j = 0; j < max; j++) {
         TrackPoint p = (TrackPoint) points[j];
         dis = pt.calDoubleDiv(p);
         if(dis >= 0.000D && dis < tdis) {
           tdis = dis;
           mNearestDistPoint = j;
         }
       }
     }
   }
   mNearestPoint = mNearestDistPoint;
   return mNearestDistPoint;
 }

 /**
  * Forward direction returns the index set by setCurrentDisplIdx. Backward, it scans the display
  * list for runs of points within 1E-6 of the current one and returns the closest point of the
  * first run whose best index differs from the current one; otherwise the last best index found,
  * or -1 when the index is out of range.
  */
 public int getNearestDisplPoint() {
   int mNearestDistPoint = -1;
   double dis, tdis = Double.MAX_VALUE;
   boolean in = false;
   if(mInvDir) {
     int max = getSmartTrackPoints().size();
     Object[] points = getSmartTrackPoints().getAllElements();
     if (max > mCurrentDisplIdx) {
       TrackPoint pt = (TrackPoint)points[mCurrentDisplIdx];
       for (int j = 0; j < max; j++) {
         TrackPoint p = (TrackPoint) points[j];
         dis = pt.calDoubleDiv(p);
         if(dis >= 0.000D && dis < 1E-6) {
           if(dis < tdis) {
             tdis = dis;
             mNearestDistPoint = j;
           }
           in = true;
         } else if(in){
           // outside hysterese window
           if(mNearestDistPoint != mCurrentDisplIdx) {
             return mNearestDistPoint;
           }
           in = false;
           tdis = Double.MAX_VALUE;
         }
       }
     }
   } else {
     mNearestDistPoint = mCurrentDisplIdx;
   }
   return mNearestDistPoint;
 }

 public void setCurrentDisplIdx(boolean isBackward, int mCurrentDisplIdx) {
   this.mCurrentDisplIdx = mCurrentDisplIdx;
   this.mInvDir          = isBackward;
 }

 /**
  * Judged from the first track point only: its altitude must be above 0.1.
  */
 public boolean containsAltitudeInfo() {
   if (getTrackPointCount() > 0 && getTrackPoint(0).getAltitude() != -1 && getTrackPoint(0).getAltitude() > 0.1f)
     return true;
   else
     return false;
 }

 public boolean containsTimestampInfo() {
   if (getTrackPointCount() > 0 && getTrackPoint(0).getTimeStamp() != 0)
     return true;
   else
     return false;
 }

 /**
  * Seconds between the first and last track point, the live point included.
  */
 public long getTrackDurationSeconds() {
   if (getTrackPointCount() > 0) {
     return (getTrackPoint(getTrackPointCount() - 1).getDate().getTime() - getTrackPoint(0).getDate().getTime()) / 1000;
   }
   return 0;
 }

 public boolean isPointNearLineSegent(Coordinate point, TrackPoint p1, TrackPoint p2) {
   int[] ml = mMapDescriptor.toXyPoint(point);
   return isPointNearLineSegent(ml[0], ml[1], p1, p2);
 }

 /**
  * Tests whether the projection of (x1, y1) onto segment p1-p2, in pixel positions, falls strictly
  * between its ends; u is the dot product and something the squared length. Example: p1 (0,0), p2
  * (10,0), point (5,7) gives u 50 against 100, true; (-1,3) gives u -10, false.
  */
 public static boolean isPointNearLineSegent(int x1, int y1, TrackPoint p1, TrackPoint p2) {

   int x0 = p1.mPixelPosX;
   int y0 = p1.mPixelPosY;

   int x2 = p2.mPixelPosX;
   int y2 = p2.mPixelPosY;

   int px = x2 - x0;
   int py = y2 - y0;

   int something = px * px + py * py;

   // projection of the point onto the segment direction
   int u = ((x1 - x0) * px + (y1 - y0) * py);

   return (u > 0) && (u < something);

 }

 /**
  * State of trim shared by every track and list: the points removed in the current run of
  * removals, capped at 10.
  */
 private static int[] posxy = new int[3];
 private static int count;
 private static TrackPoint[] removeSequenz = new TrackPoint[10];
 
 /**
  * Looks only at the last three points: the middle one is removed when it lies under 4 from the
  * line between its neighbours, every point removed in the current run does too, and it has no
  * metainfo. A distant point ends the run; after 10 removals the run restarts without removing.
  * Returns whether a point was removed.
  */
 private static boolean trim(VectorNS p) {
   TrackPoint temp;

   Object[] points = p.getAllElements();
   int s = p.size() - 1;
   if (s < 3 || count == 10) {
     count = 0;
     return false;
   }
   TrackPoint p1 = (TrackPoint) points[s - 2];
   TrackPoint p2 = (TrackPoint) points[s - 1];
   TrackPoint p3 = (TrackPoint) points[s];

   int minPix = MapUtil.getNearestDis(p1, p2, p3, posxy);

   if (minPix >= 4) {
     count = 0;
     return false;
   }

   // the already removed points must stay near the line as well
   if (count != 0) for (int i = 0; i < count; i++) {
     temp = removeSequenz[i];
     minPix = MapUtil.getNearestDis(p1, temp, p3, posxy);
     if (minPix >= 4) {
       count = 0;
       return false;
     }
   }

   if (!p2.hasMetaInfo()) {
     p.removeElement(p2);
     removeSequenz[count++] = p2;
     return true;
   }

   return false;
 }

 /**
  * Rate of the last accepted step in filterTrackPoints; its start value makes the relative test
  * match the absolute limit of 1000000 at first.
  */
 private int ps = 10000;

 /**
  * Judges the newest step by distance (calDiv) and altitude change per timestamp difference, or
  * raw values when timestamps are missing. It is an outlier when the rate exceeds 100 times the
  * previous one, exceeds 1000000 or is negative, time runs backwards, or the climb exceeds 20 per
  * unit. A zero rate is ignored and not counted.
  */
 public void filterTrackPoints() {
   int max = mTrackData.mPoints.size();
   if (max > 1) {
     TrackPoint p1 = (TrackPoint) mTrackData.mPoints.elementAt(max - 1);
     TrackPoint p2 = (TrackPoint) mTrackData.mPoints.elementAt(max - 2);
     long s = (p1.mTimeStamp > 0 && p2.mTimeStamp > 0) ? p1.mTimeStamp - p2.mTimeStamp : 0;
     int ds = (int)s > 0 ? p1.calDiv(p2) / (int)s : p1.calDiv(p2);
     if(ds == 0) {
       return;
     }
     int a = (int)p1.getAltitude();
     int b = (int)p2.getAltitude();
     int cs = a > b? a - b : b - a;
     int dcs = (int)s > 0 ? cs / (int)s : cs;
     
     // On an outlier, a run of fewer than 5 points since the previous outlier is removed and the
     // newest point kept; a longer run is trusted and the new rate becomes the baseline. Example:
     // counter 2 with 10 points removes indices 8 and 7.
     if (((ps < 1000000 && ds > 100 * ps) || ds > 1000000 || ds < 0) || (int)s < 0 || dcs > 20) {
       if(mSequenceCounter < 5){
         for(int i = 0;i<mSequenceCounter;i++){
           mTrackData.mPoints.removeElementAt(max - i - 2);
         }
       }else{
         ps = ds;
       }
       mSequenceCounter = 1;
       return;
     } else {
       ps = ds;
     }
   }
   mSequenceCounter++;
 }


 /**
  * Builds a name from the current date with every non-digit replaced by '_'.
  */
 public static String getDefaultTrackName() {
   StringBuffer filename = new StringBuffer(DateHelper.date2stringReverse(new Date()));
   for (int i = 0; i < filename.length(); i++) {
     char c = filename.charAt(i);
     if (c < '0' || c > '9') {
       filename.setCharAt( i, '_');
     }
   }
   return filename.toString();
 }
 
 public int hashCode() {
   if (mTrackData != null) {
     return mTrackData.hashCode();
   }
   return 0;
 }

 /**
  * Everything before the last '/' of the name; unnamed tracks throw.
  */
 public String getTrackDirectory() throws Exception {
   String name = getName();
   if (name == null) {
     throw new Exception("Track.getTrackDirectory() must not be called for tracks without a name url!");
   }
   return name.substring(0, name.lastIndexOf('/'));
 }

 public String getFullPathUrl(String endUrl) throws Exception {
   return StringHelper.ensureSlashAtTheEnd(getTrackDirectory()) + endUrl;
 }

  /**
   * Resolves the "doc" property against the track's directory; null when it is missing or empty.
   */
  public String getFullPathDocumentUrl() throws Exception {
    String doc = getProperties().getString("doc");
    if (doc == null || doc.length() <= 0)
      return null;
    return getFullPathUrl(doc);
  }
 
}
