/*
 * Stores points of interest in track files laid out on a grid of quarter-degree tiles, and loads
 * the ones near a position. createFileNameForCoordinate maps a coordinate to its tile file.
 * storePoi writes to that file and removePoi rewrites it, while POIs that are not storeable live
 * only in memory in mTempPois. getPois finds the tile range around the search radius through
 * calcValue and loads each existing tile with this object as the load filter, so useTrackPoint
 * drops distant points; the result is cached in mLastPois. requiresReload and mChanged tell
 * callers when getPois would load anew.
 */
package fendelor.poi;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import fendelor.io.FileIo;
import fendelor.location.Coordinate;
import fendelor.track.ITrackLoadFilter;
import fendelor.track.Track;
import fendelor.track.TrackPoint;
import fendelor.util.Log;
import fendelor.util.MathUtil;
import fendelor.util.StringHelper;
import fendelor.util.VectorNS;

public class PoiStorage implements ITrackLoadFilter
{
    /**
     * Center of the last real load; null forces the next getPois to load. useTrackPoint filters
     * against it while tiles load.
     */
    private Coordinate mCenterLocation;
    /**
     * Radius of the last load, in the units Coordinate.distance returns.
     */
    private double mMaxDistanceFromCenterLocation;
    /**
     * Moves shorter than this from the last load center reuse the cached POIs instead of
     * reloading.
     */
    private int mOverlapDistance = 2000;
    private String mBaseFolder;
    
    /**
     * Cache of the POIs from the last load plus those stored since; getPois empties it on a real
     * load and hands its entries to callers.
     */
    private Track      mLastPois = new Track(false, null);
    /**
     * POIs that are never written to disk; they are put back into the cache after every real load.
     */
    private VectorNS   mTempPois = new VectorNS();
    /**
     * Set by store and remove, cleared at the start of getPois; makes requiresReload report true.
     */
    private boolean    mChanged  = false;
    /**
     * Set when a tile failed to load; the next getPois serves the cache once and clears it.
     */
    private boolean    mNoFile   = false;
    
	private static final int DegreeSubDivider = 4;
	private static final int DegreeMultiplier = 100;
	private static final int DegreeSubValue = DegreeMultiplier/DegreeSubDivider;           // 25
	/**
	 * Tile size in degrees, equal to 1/DegreeSubDivider; also the step of the tile loops in
	 * getPois.
	 */
	private static final double DegreesSubValueRational = 0.25;
	
    public PoiStorage(String baseFolder)
    {
        mBaseFolder = baseFolder;
    }
    
    /**
     * Returns true when a POI was removed. For stored POIs the cached entry is left alone;
     * clearing mCenterLocation forces the next getPois to reload, which drops it.
     */
    public synchronized boolean removePoi(TrackPoint poi) throws Exception
    {
        mChanged = true;
        
        if ( poi.isNotStoreable())
        {
            mLastPois.getWayPoints().removeElement(poi);
            mTempPois.removeElement(poi);
            mCenterLocation=null;
            return true;
        }
        
        String baseFolder = StringHelper.ensureSlashAtTheEnd(mBaseFolder);
        String fileDst = baseFolder + createFileNameForCoordinate( poi.getLatitude(), poi.getLongitude());
        
        Track    track  = new Track(true, fileDst, false);
        VectorNS wps    = track.getWayPoints();
        
        int        cnt  = wps.size();
        Object     obj[] = wps.getAllElements();

        for ( int i=0; i<cnt; i++)
        {
            TrackPoint wp = (TrackPoint)obj[i];
            // A match needs the same text form and the same first meta info item, so points
            // without meta info never match; only the first match is removed.
            if ((wp.toString().equals( poi.toString()))
            && (wp.getMetaInfoItemCount()>0) 
            && (poi.getMetaInfoItemCount()>0) 
            && (wp.getMetaInfoItem(0).equals(poi.getMetaInfoItem(0))))
            {
                wps.removeElementAt(i);
                track.save(4);
                mCenterLocation=null;
                return true;
            }
        }
        return false;
    }
    
    public synchronized void storePoi(final TrackPoint wp) throws Exception
    {
        mChanged = true;

        String baseFolder = StringHelper.ensureSlashAtTheEnd(mBaseFolder);
        final String fileDst = baseFolder + createFileNameForCoordinate( wp.getLatitude(), wp.getLongitude());
        // Added to the cache at once, so the POI shows up without a reload.
        mLastPois.getWayPoints().addElement( wp);

        // Non-storeable POIs are kept only in mTempPois, from which getPois restores them after
        // clearing the cache.
        if ( wp.isNotStoreable())
        {
            mTempPois.addElement(wp);
            return;
        }
        
        FileIo fw = new FileIo(fileDst, 515)
        {
            protected void process(InputStream is, OutputStream os, Object userParam) throws Exception
            {
                // A tile without content gets a whole track holding just this point; otherwise
                // only the point's own line is written.
                if ( getFileSize() == 0)
                {
                    Track track = new Track(false, fileDst);
                    track.getWayPoints().addElement( wp);
                    track.save(os, 4);
                }
                else
                {
                    PrintStream ps = new PrintStream(os);
                    ps.println(wp.toString(4));
                }
            }
        };
        fw.process();
    }
    
    /**
     * True when there was no load yet, when the position moved far enough from the last load
     * center, or when POIs changed since the last getPois.
     */
    public boolean requiresReload(Coordinate centerLocation2)
    {
        return distanceCheck( centerLocation2) || mChanged;
    }
    
    /**
     * True means a reload is needed. The field is read once into a local, so the null check and
     * the distance use the same value. The int cast truncates: a distance of 1999.9 counts as 1999
     * and stays below 2000.
     */
    private boolean distanceCheck( Coordinate centerLocation2)
    {
        Coordinate center = mCenterLocation;
        if (( center != null) 
        && ((int)centerLocation2.distance( center)) < mOverlapDistance)
        {
            return false; // keine Aktion
        }
        return true;
    }
    
	public synchronized boolean getPois(Coordinate centerLocation, double maxDistanceFromCenterLocation, VectorNS pois) throws Exception
	{
        // Cleared here, so only store or remove calls after this point make requiresReload true
        // again.
        mChanged = false;
	    // After a failed load, the next call returns false with the POIs loaded so far and clears
	    // mNoFile.
	    if ( mNoFile)
	    {
	        mNoFile = false;
	        MathUtil.transferEntries( mLastPois.getWayPoints(), pois);
	        return false;
	    }
	    
        // Without a center, or while still near the last load center, the cached list is handed
        // out, and false tells the caller nothing was reloaded.
        if (( centerLocation == null) 
		||  ( distanceCheck( centerLocation) == false))
		{
            MathUtil.transferEntries( mLastPois.getWayPoints(), pois);
			return false; // keine Aktion
		}
        
        // Set before loading, because useTrackPoint filters against these values during
        // loadString.
        mCenterLocation = centerLocation;
        mMaxDistanceFromCenterLocation = maxDistanceFromCenterLocation;
        VectorNS wps = mLastPois.getWayPoints();
        wps.removeAllElements();
        
        // cLeft and cRight bound the latitude range, and cUp and cDown the longitude range; each
        // is the first tile boundary that calcValue finds beyond the radius.
        final Coordinate cLeft  = calcValue( true  , centerLocation, - DegreesSubValueRational,  maxDistanceFromCenterLocation);
        final Coordinate cRight = calcValue( true  , centerLocation, + DegreesSubValueRational,  maxDistanceFromCenterLocation);
        final Coordinate cUp    = calcValue( false , centerLocation, - DegreesSubValueRational,  maxDistanceFromCenterLocation);
        final Coordinate cDown  = calcValue( false , centerLocation, + DegreesSubValueRational,  maxDistanceFromCenterLocation);
        
        final Coordinate c1 = new Coordinate( cLeft.getLatitude(), centerLocation.getLongitude(), 0f);
        final Coordinate c2 = new Coordinate( cRight.getLatitude(), centerLocation.getLongitude(), 0f);
        
        // At or below zero the tile that a grid value names lies under it (the int cast truncates
        // toward zero), so there the stop moves one step on to also load the tile under the stop.
        final double cxStart = cLeft.getLatitude();
        final double cxStop  = cRight.getLatitude() + (cRight.getLatitude() <= 0 ? DegreesSubValueRational : 0);
        final double cxDelta = DegreesSubValueRational;
        final double cyStart = cUp.getLongitude();
        final double cyStop  = cDown.getLongitude() + (cDown.getLongitude() <= 0 ? DegreesSubValueRational : 0);
        final double cyDelta = DegreesSubValueRational;
        
        String baseFolder = StringHelper.ensureSlashAtTheEnd(mBaseFolder);
        
        // Visits every grid value in [start, stop). Example: a latitude range from 48.0 to 48.75
        // reads rows 48.0, 48.25 and 48.5 (N4800, N4825, N4850), but not 48.75.
        for ( double cltx=cxStart; cltx<cxStop; cltx+=cxDelta)
        for ( double clty=cyStart; clty<cyStop; clty+=cyDelta)
        {
            final String fileSrc = baseFolder + createFileNameForCoordinate( cltx, clty);
            try
            {
            	PoiStorage poiStorage = this;
            	
                // A missing tile is skipped without setting mNoFile; only exceptions set it.
                if ( FileIo.exists( fileSrc))
                {
	                FileIo fr = new FileIo(fileSrc, 1, 1)
	                {
	                    protected void process(InputStream is, OutputStream os, Object userParam) throws Exception
	                    {
			               // Loads into the cache with this object as the filter, so only points
			               // that useTrackPoint accepts are added.
			               mLastPois.loadString( is, false, poiStorage, false);
	                    }
	                };
	                fr.process();
                }
            }
            catch ( Exception ex)
            {
                // The loop moves on to the next tile, so one bad file leaves the other tiles
                // loaded.
                mNoFile = true;
                Log.logErrorNoUi("Load POI File \"" + fileSrc + "\" failed! " + ex);
                // ignore
            }
        }

		// Re-adds the temporary POIs, since clearing the cache dropped them and no file holds
		// them.
		int       cnt  = mTempPois.size();
		Object [] obj  = mTempPois.getAllElements();
		if ( cnt > 0)
		{
	        for ( int i=0; i<cnt; i++)
	        {
	            wps.addElement( obj[i]);
	        }
		}

		MathUtil.transferEntries( mLastPois.getWayPoints(), pois);
		return true;
	}
	
	public static double roundDown( double dValue)
	{
		// Truncates toward zero onto the quarter-degree grid. 48.3 gives 193 × 25 = 4825, that is
		// 48.25; -33.9 gives -135 × 25, that is -33.75.
		int iblieb = ((int)(dValue*DegreeSubDivider)) * DegreeSubValue;
		return ((double)iblieb) / DegreeMultiplier;
	}

	public static String createFileNameForCoordinate( double latitude, double longitude)
	{
		StringBuffer sb = new StringBuffer();
		// Both values become hundredths of a degree on the grid, truncated as in roundDown.
		// Example: 48.3 and 11.6 give 4825 and 1150, so the name is N4825E01150.trk. Any value
		// between -0.25 and 0.25 gives 0 with an N or E prefix.
		int lat = ((int)(latitude * DegreeSubDivider)) * DegreeSubValue;
		int lon = ((int)(longitude * DegreeSubDivider)) * DegreeSubValue;

		// Negative values are written as their magnitude after S or W: four digits for latitude,
		// five for longitude.
		if ( lat < 0)
		{
		    sb.append( "S");
	        appendIntZeroPadded(sb, -1*lat, 4);
		}
		else
		{
	        sb.append( "N");
	        appendIntZeroPadded(sb, lat, 4);
		}
		
		if ( lon < 0)
		{
		    sb.append( "W");
		    appendIntZeroPadded(sb, -1*lon, 5);
		}
		else
		{
            sb.append( "E");
            appendIntZeroPadded(sb, lon, 5);
		}
		sb.append( ".trk");
		return sb.toString();
	}
	
    /**
     * Pads on the left with zeros up to length; longer numbers are written whole. Example: 1150
     * with length 5 gives 01150.
     */
    private static void appendIntZeroPadded(StringBuffer sb, int num, int length)
    {
        String numx = String.valueOf(num);
        int space = length - numx.length();
        for ( int dp=0; dp<space; dp++)
        {
            sb.append(  "0");
        }
        sb.append( numx);
    }
	
	/**
	 * Steps along one axis, keeping the other axis at the base value, until a tile boundary lies
	 * farther than maxDistanceFromCenter. A negative step starts at the rounded-down boundary and
	 * a positive step at the next one up, so latitude 48.3 tests 48.25, 48.0 and so on, or 48.5,
	 * 48.75 and so on. At most five boundaries are tested; if none is far enough, the fifth is
	 * returned.
	 */
	private static Coordinate calcValue( boolean latitude, Coordinate baseCoord, double step, double maxDistanceFromCenter)
	{
		double cs_lat = latitude ? roundDown( baseCoord.getLatitude())  : baseCoord.getLatitude();
		double cs_lon = !latitude ? roundDown( baseCoord.getLongitude()) : baseCoord.getLongitude();
		
		if ( step > 0)
		{
			if ( latitude)
			{
				cs_lat += step;
			}
			else
			{
				cs_lon += step;
			}
		}
		
		Coordinate cx = new Coordinate(0,0,0); 
		for ( int i=0; i<5; i++)
		{
			cx.setLatitude(cs_lat);
			cx.setLongitude(cs_lon);
			if ( baseCoord.distance( cx) > maxDistanceFromCenter)
			{
				return cx;
			}

			if ( latitude)
			{
				cs_lat += step;
			}
			else
			{
				cs_lon += step;
			}
		}
		return cx;
	}

	/**
	 * Load-filter callback that keeps only points strictly inside the radius around the current
	 * load center; getPois sets both fields before loading.
	 */
	public boolean useTrackPoint( TrackPoint point)
	{
		double distance = point.distance( mCenterLocation);
		return ( distance < mMaxDistanceFromCenterLocation);
	}
	
	public void beginTrackLoadFilter()
	{
	}
	
	public void endTrackLoadFilter()
	{
	}
}
