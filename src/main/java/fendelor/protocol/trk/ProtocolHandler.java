/*
 * Replays a stored track as if it were a live GPS source. setReader or setInputStream must run
 * first to build the Track; until then readGpsInformation returns null. Each read either steps to
 * the next stored point once the current one-second slot has elapsed, or returns a position
 * linearly interpolated toward the next point by wall-clock time. After the last point it restarts
 * at the first, and each result wraps a TrackPoint in TrkGpsInformation.
 */
package fendelor.protocol.trk;

import java.io.InputStream;

import fendelor.gps.IGpsInformation;
import fendelor.gps.IGpsProtocolHandler;
import fendelor.gps.IGpsReader;
import fendelor.location.Coordinate;
import fendelor.track.Track;
import fendelor.track.TrackPoint;
import fendelor.util.Log;

public class ProtocolHandler implements IGpsProtocolHandler
{
	private static final int DEFAULT_INTERVALL = 20000;
	
	private Track mTrack;
	/**
	 * Index of the next point to fetch; mCurTp holds the point just before it.
	 */
	private int mCurrentPos = 0;
	private long mTimeForCurPoint = 0;
	/**
	 * Wall-clock deadline in milliseconds for stepping on; zero forces a step on the next call.
	 */
	private long mTimeForNextPoint = 0;
	private TrackPoint mCurTp = null;

	public ProtocolHandler()
	{
		super();
	}

	public void setReader( IGpsReader reader)
	{
		setInputStream( reader.getInputStream());
	}

	public void setInputStream(InputStream fis)
	{
		try
		{
			// If loading throws, mTrack keeps its previous value, null on first use, and the error
			// is only logged.
			mTrack = new Track( false, 2, fis, false);
		}
		catch (Exception e)
		{
			Log.logError("trk.ProtocolHandler.setInputStream" + e);
		}
	}

	public IGpsInformation readGpsInformation() throws Exception
	{
		if( mTrack == null)
			return null;
		int count = mTrack.getTrackPointCount();
		// Wraps to the first point after the last. An empty or missing track yields null.
		if( mCurrentPos >= count)
		{
			mCurrentPos = 0;
			if( mCurrentPos >= count)
				return null;
		}
			
		IGpsInformation ret = null;
		// Steps on at the first point, when no deadline is set, or once the deadline has passed.
		if( mCurrentPos == 0 || mTimeForNextPoint == 0 || System.currentTimeMillis() > mTimeForNextPoint)
		{
			mCurTp = mTrack.getTrackPoint( mCurrentPos);
			mCurrentPos++;
			// For the last point no new deadline is set; the next call wraps to index 0, which
			// always steps.
			if( mCurrentPos < count)
			{
				long duration = mTrack.getTrackPoint( mCurrentPos).getTimeStamp() - mCurTp.getTimeStamp(); 
				if( duration < 10)	// default
				{
					long intervall = DEFAULT_INTERVALL;
				}
				mTimeForCurPoint = System.currentTimeMillis();
				// Each point is held for a fixed 1000 ms from now.
				mTimeForNextPoint = mTimeForCurPoint + 1000;
			}
		}
		else if( mCurrentPos < count)
		{
			// interpolate between the current and the next track point
			TrackPoint tp2 = mTrack.getTrackPoint( mCurrentPos);
			// This branch runs only before the deadline, so the factor stays within 0..1; 400 ms
			// into a 1000 ms slot gives 0.4, moving 40% of the way toward tp2.
			double factor = (System.currentTimeMillis()-mTimeForCurPoint) 
					/ (double) ( mTimeForNextPoint - mTimeForCurPoint);
			
			double actLat = mCurTp.getLatitude() 
					+ (tp2.getLatitude() - mCurTp.getLatitude())*factor;
			double actLon = mCurTp.getLongitude() 
					+ (tp2.getLongitude() - mCurTp.getLongitude())*factor;
			float actAlt = (float) (mCurTp.getAltitude() 
					+ (tp2.getAltitude() - mCurTp.getAltitude())*factor);
			
			TrackPoint actTp = new TrackPoint
				( new Coordinate( actLat, actLon, actAlt), null, null);
			ret = new TrkGpsInformation( actTp);
		}
		// After a step ret is still null, so the point just fetched is returned as is.
		if( ret == null)
			ret = new TrkGpsInformation( mCurTp);
		
		return ret;
	}

	/**
	 * Reports the wrapped point's position; course, speed and quality level are -1, and precision,
	 * quality and satellite count are fixed constants.
	 */
	static class TrkGpsInformation implements IGpsInformation
	{
		private TrackPoint mTrackPoint;

		TrkGpsInformation( TrackPoint tp)
		{
			mTrackPoint = tp;
		}
		
		public Coordinate getLocation()
		{
			// A new Coordinate is built on every call from the point's fields.
			return new Coordinate( mTrackPoint.getLatitude(), mTrackPoint.getLongitude(), mTrackPoint.getAltitude());
		}

		public float getPrecision()
		{
			return 1;
		}

		public boolean isComplete()
		{
			return true;
		}

		public boolean hasLocation()
		{
			return true;
		}

		public float getCourse()
		{
			return -1;
		}

		public float getSpeed()
		{
			return -1;
		}

		public int getQualityLevel()
		{
			return -1;
		}

		public int getQuality()
		{
			return 2;
		}

		public int getSatelliteCount()
		{
			return 4;
		}

		public boolean isNewGpRmc()
		{
			return true;
		}

		public boolean isNewGpGga()
		{
			return true;
		}

		public IGpsInformation clone_2()
		{
			return new TrkGpsInformation( mTrackPoint);
		}
		
	}
}
