/*
 * Computes statistics for a track (length, altitude climbed, minimum and maximum altitude,
 * duration) and formats them as strings. update remembers the last track, its map descriptor and
 * its last point index, and calls reset when the track or, unless mStatic is set, the descriptor
 * changes. In static mode with the same track it recalculates only when new points arrived. When a
 * current position is given, length and climb count only up to that point. The calculation runs
 * between the track's waitForlock and releaseLock.
 */
package fendelor.plugins.TrackStatistic;

import java.util.Calendar;
import java.util.Date;

import fendelor.map.MapDescriptor;
import fendelor.track.Track;
import fendelor.track.TrackPoint;
import fendelor.track.Tuple2f;
import fendelor.util.Log;
import fendelor.util.VectorNS;

class TrackInformation
{
    public float mLength;
    public int mAltitude;
    public int mMaxAltitude;
    public int mMinAltitude;
    public int mDuration;

	private Track mLastTrack;
	private MapDescriptor mLastMapDescriptor;
	private int mLastTrackSize;
	
	public boolean mStatic = false;
	
	public TrackInformation()
	{
	}
	
	public String getLength()
    {
        // The cast applies to mLength alone: 12345.6 becomes 12345, integer division by 10 gives
        // 1234, and dividing by 100.0 gives 12.34.
        return String.valueOf((int) mLength / 10 / 100.0);
    }
	
    /**
     * Returns the current local time as zero-padded HH:MM:SS.
     */
    public static String getCurrentTimeString()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        StringBuffer sb = new StringBuffer();
        if (hour < 10)
            sb.append('0');
        sb.append(String.valueOf(hour));
        sb.append(':');
        if (minute < 10)
            sb.append('0');
        sb.append(String.valueOf(minute));
        sb.append(':');
        if (second < 10)
            sb.append('0');
        sb.append(String.valueOf(second));

        return sb.toString();
    }
    
    /**
     * With a full hour the result is HH:MM without seconds, otherwise MM:SS; 3725 seconds gives
     * "01:02" and 125 seconds gives "02:05".
     */
    public String getDuration()
    {
        int secsLeft = mDuration;
        int hours = secsLeft / 3600;
        secsLeft -= hours * 3600;
        int mins = secsLeft / 60;
        secsLeft -= mins * 60;
        int secs = secsLeft;

        StringBuffer sb = new StringBuffer();
        if (hours > 0)
        {
            if (hours < 10)
                sb.append('0');
            sb.append(String.valueOf(hours));
            sb.append(':');
        }
       
        if (mins < 10)
            sb.append('0');
        sb.append(String.valueOf(mins));

        if (hours == 0)
        {
            sb.append(':');
            if (secs < 10)
                sb.append('0');
            sb.append(String.valueOf(secs));
        }

        return sb.toString();
    }

    public void update(Track track)
    {
    	update(track, -1);
    }
    
	public void update(Track track, int currentPos)
	{
		boolean recalc = false;
		if (mLastTrack != track)
		{
			recalc = true;
			reset();
		}
		
		// check dynamic track changing
		if (!mStatic)
		{
			if (track != null && mLastMapDescriptor != track.getMapDescriptor())
			{
				recalc = true;
				reset();
			}
		}

		// In static mode with an unchanged track, recalculates only when the last point index
		// passes the remembered one; otherwise keeps the old values.
		if (!recalc && mStatic)
		{
			// check if the track has new points
			if (mLastTrackSize < (track.getTrackPointCount() - 1))
			{
				reset();
			}
			else
			{
				// nothing to do
				return;
			}
		}
		
		// find statistic information
		try
		{
			track.waitForlock();
			calcTrackInfo(track, mLastTrackSize, currentPos);

			// remember last track point count
			mLastTrackSize = track.getTrackPointCount() - 1;
			// With a current position, the remembered index is capped at it.
			if (mLastTrackSize > currentPos && currentPos >= 0)
			{
				// only up to the current position
				mLastTrackSize = currentPos;
			}
			mLastTrack = track;
			mLastMapDescriptor = track.getMapDescriptor();
		}
		catch (Exception e)
		{
			Log.logErrorNoUi("TrackInformation.update ", e);
		}
		finally
		{
			track.releaseLock();
		}
	}
	
	/**
	 * Clears the cache so the next update recalculates; duration and the altitude extremes are
	 * kept until calcTrackInfo overwrites them.
	 */
	public void reset()
	{
        mLastTrack = null;
		mLastMapDescriptor = null;
		mLastTrackSize = 0;
		
		mLength = 0;
		mAltitude = 0;
	}
    
    private void calcTrackInfo(Track track, int startindex, int stopindex) throws Exception
    {
    	MapDescriptor mapDescriptor = null;
        
		VectorNS tempVector = track.getTrackPoints();
		
		if (track.getTrackPointCount() > 0)
		{
	    	// Difference between the last and first timestamps, divided by 1000 and truncated.
	    	mDuration = (int) ((track.getTrackPoint(track.getTrackPointCount() - 1).getTimeStamp() - track.getTrackPoint(0).getTimeStamp()) / 1000L);
		}

		// calculate up and down information.
        // get track statistics
        if (stopindex < 0)
        {
        	// A negative stop index means the whole track, so the track's own totals are used.
        	track.calcAndSimplifyPoints(track.mDynamicallyChanged);
        	mLength = track.mTrackLength;
        	mAltitude = (int) track.mTrackAltitude;
        }
        else
        {
        	// calculate up-slope only up to current position
			
    		VectorNS vecTemp = track.calcAndSimplifyPoints(false);
    		
        	// also calculate the current length up until stopindex.
        	mLength = track.getTrackLength((TrackPoint) tempVector.elementAt(stopindex));
        	
			// Each simplified point holds a distance in x and an altitude in y; the loop adds
			// every rise until a point reaches mLength, then adds that segment's rise scaled to
			// the part before mLength. With 30 summed and a segment from (100, 50) to (200, 70)
			// with mLength 150, the rise of 20 is scaled by 50/100 to 10, giving 40. The first
			// step compares point 0 with itself, adding nothing.
			Object[] points = vecTemp.getAllElements();
			float diffAlt;
			float curAltitude;
			float sumAlt = 0;
			Tuple2f p2f1;
			Tuple2f p2f2;
			
			int ptcount = vecTemp.size();
			mAltitude = 0;
			if (ptcount > 0)
			{
				p2f1 = (Tuple2f) points[0];
				for (int i = 0; i < ptcount; ++i)
				{
					p2f2 = (Tuple2f) points[i];
					
					diffAlt = p2f2.y - p2f1.y;
					curAltitude = p2f2.x - p2f1.x;
					
					if (p2f2.x >= mLength)
					{
						if (diffAlt > 0)
						{
							// interpolate altitude without adding the whole segment, using the x values
							diffAlt = diffAlt / curAltitude * (mLength - p2f1.x);
						}
						mAltitude = (int) (sumAlt + (diffAlt > 0 ? diffAlt : 0));
						break;
					}

					if (diffAlt > 0)
					{
						sumAlt += diffAlt;
					}

					p2f1 = p2f2;
				}

				// last point
				p2f2 = (Tuple2f) vecTemp.elementAt(ptcount - 1);
			}
        }

		// Altitude extremes are updated only when the track has both extreme points.
		if (track.mMaxAltTrackPoint != null && track.mMinAltTrackPoint != null)
		{
			mMaxAltitude = (int)track.mMaxAltTrackPoint.getAltitude();
			mMinAltitude = (int)track.mMinAltTrackPoint.getAltitude();
		}
        
    }
    
}
