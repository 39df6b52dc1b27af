package fendelor.track;

import fendelor.apps.common.Application;
import fendelor.apps.common.IApplication;
import fendelor.location.Coordinate;
import fendelor.util.IComparator;
import fendelor.util.MathUtil;
import fendelor.util.VectorNS;

/**
 * <code>TrackPointWithDistance</code> defines a distance between the
 * current position and a track point of the current track. If distance is
 * undefined it's -1.
 */
public class TrackPointWithDistance
{
	/* Track point */
	public TrackPoint mTrackPoint;

	/* Distance to current position or undefined (-1) */
	public double mDistance;

	public TrackPointWithDistance(TrackPoint trackPoint, double distance)
	{
		this.mTrackPoint = trackPoint;
		this.mDistance = distance;
	}

	public TrackPointWithDistance(TrackPoint trackPoint)
	{
		this(trackPoint, -1);
	}

	/**
	 * Wraps each point with its distance to the map location. Without a location, every distance
	 * is -1 and input order is kept.
	 */
	public static TrackPointWithDistance[] getTrackPointsWithDistance(
			VectorNS trackPoints, boolean isOrderedByDistance)
	{
		TrackPointWithDistance[] tpArray = new TrackPointWithDistance[trackPoints.size()];
		TrackPointWithDistance tpos = null;

		// Get current position from application. OK - that's not nice...
		IApplication app = Application.getInstance();
		Coordinate location = null;
		if (app != null && app.getMap() != null)
		{
			location = app.getMap().getLocation();
		}

		int size = trackPoints.size();
		for (int i = 0; i < size; i++)
		{
			TrackPoint tp = (TrackPoint) trackPoints.elementAt(i);
			if (location != null)
			{
				tpos = new TrackPointWithDistance(tp, tp.distance(location));
			}
			else
			{
				tpos = new TrackPointWithDistance(tp);
			}
			tpArray[i] = tpos;
		}

		// Sort the array by the distance of each track point to the current position
		if (location != null && isOrderedByDistance)
		{
			// When the first point's text is "Track-Start", 2 is passed to the sort so the start
			// and end entries are not reordered.
			int dontSortAt = 0;
			if (tpArray.length > 0 && TrackPoint.TrackStartText.equals(
					tpArray[0].mTrackPoint.getMetaInfoText()))
			{
				// Don't sort the "Track-Start" and "Track-Ende"
				dontSortAt = 2;
			}

			TrackPointWithDistance[] tpsd =
					new TrackPointWithDistance[tpArray.length];
			MathUtil.mergeSort(tpArray, tpsd, dontSortAt,
					new IComparator()
					{
						public int compare(Object o1, Object o2)
						{
							// The difference is cast to int, so distances less than 1 apart
							// compare equal: 0.4 vs 0.9 gives 0.
							return (int) (((TrackPointWithDistance) o1).mDistance -
									((TrackPointWithDistance) o2).mDistance);
						}
					});
			// The sorted copy replaces the unsorted array.
			tpArray = tpsd;
		}
		return tpArray;
	}
}
