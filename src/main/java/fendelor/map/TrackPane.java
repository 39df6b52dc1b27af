/*
 * Shows a track over the map and, from the map's current location, works out which track segment
 * that location lies on, the direction of travel, whether the user has strayed too far from the
 * track, and which stretch of track ahead is marked for drawing paths. It also lets the user step
 * between track points that carry meta info and open their documents, and lets the user insert,
 * move or delete points when the pane is editable. All of this runs through the private setAnchor,
 * which initAnchor, the public setAnchor and keyAction call. It shares the indices mCurIdx,
 * mNextIdx and mEditIdx and the snapped position in mPosXY with the drawing superclass. run moves
 * the map to the current point, either directly or queued through Executor. The pane listens for
 * changes to the error-distance property so that the threshold can be changed at runtime.
 */
package fendelor.map;

import javax.microedition.lcdui.AlertType;

import fendelor.gui.CanvasLayer;
import fendelor.gui.GraphicsEx;
import fendelor.gui.GuiMaster;
import fendelor.gui.doc.Document;
import fendelor.location.Compass;
import fendelor.track.Track;
import fendelor.track.TrackPoint;
import fendelor.track.tour.TrackDB;
import fendelor.util.CallbackRunnable;
import fendelor.util.Executor;
import fendelor.util.IPropertyListener;
import fendelor.util.Log;
import fendelor.util.MathUtil;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.StringHelper;
import fendelor.util.VectorNS;

/**
 * Abstract pane that acts as the Runnable handed to Executor (run) and as the listener for its own
 * configuration property (propertyChanged).
 */
public abstract class TrackPane extends TrackDrawingPane implements CallbackRunnable,
		IPropertyListener 
{
	/**
	 * The constructor registers this key with the default "100" and with this pane as its
	 * listener.
	 */
	public static final String PROPERTY_TRACK_ERR_DISTANCE = "trk.error_distance";
	/**
	 * Index of the point that editing and getTxt act on; setAnchor sets it to the point nearest
	 * the pointer.
	 */
	private int mEditIdx;
	/**
	 * Set while run moves the map, so that keyAction ignores navigation keys until the move has
	 * finished.
	 */
	private boolean mMapInProgress;
	/**
	 * Taken from the track; when true, dragging and direction keys go to the map, as they do in
	 * edit mode.
	 */
	private boolean mSinglePoint;
	/**
	 * Press position, kept so that pointerReleased can tell a tap from a swipe.
	 */
	private int mPointerX;
	private int mPointerY;
	/**
	 * Last position snapped onto the track, in absolute pixels; setAnchor compares it with the new
	 * snapped position to decide the direction of travel.
	 */
	private int mLastPosX;
	private int mLastPosY;
	/**
	 * Square of the configured error distance; 0 or anything up to 2500 means the check is off.
	 */
	private int mErrDistance;
	/**
	 * Square of the length of track ahead that paths cover, in the same scaled units as the summed
	 * segment distances.
	 */
	private int mPathDistance;

	public TrackPane(Map map, int[] boundsTrk) throws Exception 
	{
		super(map, boundsTrk);

		// Registration must come before propertyChanged so that the property already has its
		// default when it is read.
		PropertyManagerMe.getInstance().setPropertyTypeInfo(
			PROPERTY_TRACK_ERR_DISTANCE, 
			"100", 
			new PropertyTypeInfo(
				2, 
				3, 
				2,
			"max. Fehlerdistanz (Meter) 0-50m = Aus",
				null, 
			"max. Fehlerdistanz (Meter) 0-50m = Aus", this));
		propertyChanged(PROPERTY_TRACK_ERR_DISTANCE);

		// For example, a height of 320 gives 20, which is stored as 400.
		mPathDistance = mHeight / 16;
		mPathDistance *= mPathDistance;
	}

	/**
	 * Reads the property as an int, raises values from 1 to 49 to 50 and stores the square; for
	 * example 30 becomes 2500 and 80 becomes 6400, while 0 stays 0.
	 */
	public void propertyChanged(final String key) throws Exception
	{
		int val = PropertyManagerMe.getInstance().getPropertyInt(key);
		if(val < 50 && val > 0)
		{
			val = 50;
		}
		mErrDistance = val * val;
	}
	
	public boolean hasErrDistance()
	{
		// The check is strict, so a setting of exactly 50 gives 2500 and counts as off, just like
		// 0.
		return mErrDistance > 2500; // = 50 m
	}

	/**
	 * With more than one point, editing snaps to any point. With zero or one point, expand mode is
	 * used: setAnchor then picks only the first or last point, so new points extend the track.
	 */
	public void setEditable(boolean editable) 
	{
		if (editable && mTrack != null) 
		{
			if (mTrack.getTrackPointCount() > 1) 
			{
				mExpandMode = false;
				mSelectable = false;
				mSinglePoint = false;
			} else 
			{
				mExpandMode = true;
				mSelectable = true;
				mSinglePoint = true;
			}

			mEditable = true;
			mMap.setAirway(0, 0);
		} else 
		{
			mEditable = false;
			mExpandMode = false;
			mSelectable = false;
		}
	}

	public boolean isEditable() 
	{
		return mEditable;
	}

	/**
	 * Resets both indices and returns true only when a track is present; expand mode follows
	 * whether the track is a single point.
	 */
	public synchronized boolean setTrack(Track track) 
	{
		super.setTrack(track);

		mCurIdx = 0;
		mNextIdx = 0;

		if (mTrack != null) 
		{
			setStartEndInfo();
			mSinglePoint = mTrack.isSinglePoint();
			mExpandMode = mSinglePoint;

			return true;
		}
		mExpandMode = false;

		return false;
	}

	/**
	 * Walks through the first half of the points, adding up the scaled segment distances. At the
	 * first point where the total exceeds mPathDistance, it sets the direction angle from the
	 * previous point to that point and keeps that point. If the total never exceeds it, the fields
	 * keep their old values. For example, 10 points give mid 5, so points 1 to 4 are checked.
	 */
	protected void setStartEndInfo() 
	{
		if (mTrack == null)
		{
			return;
		}
		TrackPoint lastTp;
		int dis = 0;
		final VectorNS trackPoints = mTrack.getTrackPoints();

		final int count = trackPoints.size();
		final Object[] points = trackPoints.getAllElements();
		if (count <= 1) 
		{
			return;
		}
		lastTp = (TrackPoint) points[0];
		TrackPoint nextTp = null;
		int mid = count / 2; 
		for (int i = 1; i < mid; i++) 
		{
			nextTp = (TrackPoint) points[i];
			dis += lastTp.calcDis(nextTp) * mScale;
			if (dis > mPathDistance) 
			{
				mTrackDirectionAngle = Compass.getOrientationAngle(
					MapUtil.getAngle(
						lastTp.mPixelPosX, 
						lastTp.mPixelPosY,
						nextTp.mPixelPosX, 
						nextTp.mPixelPosY));
				mTrackDirectionPoint = nextTp;

				return;
			}
			lastTp = nextTp;
		}
	}

	/**
	 * Distances in setStartEndInfo are multiplied by mScale, so the direction point is recomputed
	 * after every change of scale.
	 */
	public void setScale(int scale) 
	{
		super.setScale(scale);
		setStartEndInfo();
	}

	/**
	 * resets the meta info on the first and last trackpoint
	 */
	protected void resetStartEndInfo() 
	{
		int last;

		last = mTrack.getTrackPointCount();
		if (last > 1) 
		{
			mTrack.getTrackPoint(0).setMetaInfo(null);
			mTrack.getTrackPoint(last - 1).setMetaInfo(null);

		}
	}

	/**
	 * Calls the superclass directly, skipping the selectable and single-point updates in this
	 * class's setEnabled.
	 */
	public void finish() 
	{
		super.setEnabled(true);
	}

	/**
	 * Disabling, or having no track, also sets selectable to the given flag; enabling with a track
	 * refreshes the single-point flag instead.
	 */
	public void setEnabled(boolean enabled) 
	{
		if (mTrack == null || !enabled) 
		{
			setSelectable(enabled);
			super.setEnabled(enabled);
		} else 
		{
			super.setEnabled(enabled);

			mSinglePoint = mTrack.isSinglePoint();
		}
	}

	/**
	 * Runnable to move the map and the anchor to the current track point
	 */
	public void run() 
	{
		mMapInProgress = true;
		try 
		{
			TrackPoint trackPoint = getCurrentPoint();

			if (trackPoint != null && trackPoint.mPixelPosX > 0 && trackPoint.mPixelPosY > 0) 
			{
				mMap.setLocation(trackPoint.mPixelPosX, trackPoint.mPixelPosY);
				setLocation(trackPoint.mPixelPosX, trackPoint.mPixelPosY, false);
			}
		}
		catch (Exception ex) 
		{
			Log.logError("0072 set map Anchor failed!", ex);
		}
		mMapInProgress = false;
	}

	public int getTxtSlotNr() 
	{
		return 1;
	}

	/**
	 * Returns null while the pane is editable or not selectable; a selectable view shows the meta
	 * text of the point at mEditIdx, or the map's own text when that is empty.
	 */
	public String getTxt() 
	{
		TrackPoint trackpoint;
		String info;

		if (mTrack != null) 
		{
			if (mSelectable && !mEditable) 
			{
				trackpoint = mTrack.getTrackPoint(mEditIdx);
				info = trackpoint.getMetaInfoText();
				if (info != null && info.length() > 0) 
				{
					return info;
				} else 
				{
					return mMap.getTxt();
				}
			} else 
			{
				return null;
			}
		}
		return "ape@map 1.1.5";
	}

	public void setSelectable(boolean selectable) 
	{
		mSelectable = selectable;
	}
	
	public boolean isSelectable() 
	{
		return mSelectable;
	}

	public void setExpandMode(boolean expandMode) 
	{
		mExpandMode = expandMode;
	}

	public boolean isExpandMode() 
	{
		return mExpandMode;
	}

	/**
	 * Passing -1 for the location means there is no pointer location, so only the clipping and
	 * airway are updated and the pointer is cleared.
	 */
	public boolean setAnchor(int xAnchor, int yAnchor) 
	{
		return setAnchor(xAnchor, yAnchor, -1, -1);
	}

	/**
	 * 
	 * @return true if the map location has been set to the current point
	 */
	public synchronized boolean setCurrentLocation(boolean queued) 
	{
		try 
		{
			TrackPoint trackPoint = getCurrentPoint();
			if (trackPoint == null || contains(trackPoint)) 
			{
				return false;
			}
			if (queued) 
			{
				Executor.exec(this);
			}
			else 
			{
				run();
			}
			return true;
		}
		catch (Exception ex) 
		{
			Log.logErrorNoUi("TrackPane.setCurrentLocation() " + ex);
			return false;
		}
	}

	/**
	 * sets the anchor and the airway and pointer information
	 * for the current map location
	 */
	public void initAnchor() 
	{
		setAnchor(getXAnchor(), getYAnchor(), mMap.getXLocation(), mMap.getYLocation());
	}

	/**
	 * Finds the point nearest the given location and the nearest points in each half of the
	 * clipped range. It picks the adjacent segment and projects the location onto it, then updates
	 * the direction, the off-track alarm and the path range. It returns false when nothing is
	 * placed.
	 */
	private synchronized boolean setAnchor(int xAnchor, int yAnchor, int xLocMe, int yLocMe) 
	{
		int minDis = Integer.MAX_VALUE;
		int lDis;
		int minIdx = -1;
		int metaDis = Integer.MAX_VALUE;
		int metaIdx = -1;
		TrackPoint pointCurrent = null;
		int minAnchorDis = Integer.MAX_VALUE;
		int maxAnchorDis = Integer.MAX_VALUE;
		int minAnchorIdx1 = -1;
		int minAnchorIdx2 = -1;
		int midOfTrack = -1;
		VectorNS points;
		int count;
		int dir;

		if (mTrack == null || !isEnabled()) 
		{
			return false;
		}

		// The pointer is tracked only when a real location was given and the pane is not in
		// selection mode.
		mHasPointerLocation = (xLocMe != -1 && yLocMe != -1 && !mSelectable);
		mEditIdx = mCurIdx;
		pointCurrent = null;
		if (mEditable) 
		{
			mTrackClipping.Reset();
		}

		mTrack.mEditable = mEditable;
		// In path mode the whole smart-point list is viewed, with the range running from 0 to size
		// minus 1.
		points = mTrack.getSmartTrackPoints();
		if (GraphicsEx.hasPathMode()) 
		{
			mViewPoints = points;
			mRange[0] = 0;
			mRange[1] = mViewPoints.size() - 1;
		} 
		else 
		{
			// clip the track to the visible area depending on the orientation
			if (Compass.mOrientation != 0 && Compass.mOrientation != 3) 
			{
				mTrackClipping.clipTrack(mTrack, xAnchor - mOffset, xAnchor + mWidth + mOffset, yAnchor, yAnchor
						+ mHeight - mOffset, mViewPoints, mRange);
			} 
			else 
			{
				mTrackClipping.clipTrack(mTrack, xAnchor, xAnchor + mHeight, yAnchor, yAnchor + mHeight, mViewPoints, mRange);
			}
		}

		final Object[] trackPoints = points.getAllElements();

		count = points.size();
		// An empty list returns before the airway or the pointer is touched.
		if (count == 0) 
		{
			return false;
		}
		if (mHasPointerLocation) 
		{
			TrackPoint trkPoint;
			int startIdx;
			int endIdx;
			int skip = 1;

			// Both coordinates are shifted by one pixel before any distance is measured, and the
			// projection below uses the same shifted values.
			xLocMe++;
			yLocMe++;
			startIdx = mRange[0];
			endIdx = mRange[1];
			// For long tracks with no clipped view points, only every tenth point is sampled.
			if(count > 100 && mViewPoints.size() == 0 )
			{
				skip = 10; // speed up if there is no path
			}
			int range = endIdx - startIdx; // number of indices in the clipped range

			// For example, a range from 2 to 12 gives 10/2+2 = 7; results at 0 or beyond the list
			// fall back to the middle of the whole list.
			midOfTrack = range / 2 + startIdx;
			if (midOfTrack <= 0 || midOfTrack >= count) 
			{
				midOfTrack = count / 2; // fallback: 50% of the number of track points
			}
			for (int j = startIdx; j <= endIdx && j < count; j += skip) 
			{
				trkPoint = (TrackPoint) trackPoints[j];

				lDis = MathUtil.calcDis(
						xLocMe, yLocMe, 
						trkPoint.mPixelPosX, 
						trkPoint.mPixelPosY);

				if (minDis > lDis) 
				{
					// In expand mode only the endpoints can become nearest, so edits extend the
					// track at one end.
					if (!mExpandMode || (j == 0 || j == count - 1)) 
					{
						minDis = lDis;
						minIdx = j;
						mEditIdx = minIdx;
						mCurIdx = minIdx;
					}
				}
				if (j < midOfTrack) // nearest point in the first and in the second half of the range
				{
					if (minAnchorDis > lDis) 
					{
						minAnchorDis = lDis;
						minAnchorIdx1 = j;
					}
				} 
				else 
				{
					if (maxAnchorDis > lDis) 
					{
						maxAnchorDis = lDis;
						minAnchorIdx2 = j;
					}
				}

				if (trkPoint.mMetaInfo != null) 
				{
					if (metaDis > lDis) 
					{
						metaDis = lDis;
						metaIdx = j;
					}
				}
			}
		}

		TrackPoint point1 = (TrackPoint) points.elementAt(mEditIdx);
		// The last point is paired with itself.
		TrackPoint point2 = count > mEditIdx + 1 ? (TrackPoint) points.elementAt(mEditIdx + 1) : point1; // is last point
		if (point1.isNewSegmentSeparator() || point2.isNewSegmentSeparator()) 
		{
			// don't allow to show names, airway and paths for segment separators
			mHasPointerLocation = false;
		}

		// set selected airway point
		boolean singlePoint = mTrack.isSinglePoint();

		// The airway goes on point1 when not selecting, or always when the track is a single
		// point.
		if ((point1 != null && !isSelectable()) || singlePoint) 
		{
			mMap.setAirway(point1.mPixelPosX, point1.mPixelPosY, singlePoint);
		} 
		else 
		{
			mMap.setAirway(0, 0);
		}

		if (!mHasPointerLocation) 
		{
			clearPointer();
			return false;
		} 

		// idx1 is the preceding point, clamped at 0, and idx2 is the following point.
		int idx1 = minIdx == 0 ? minIdx : minIdx - 1;
		int idx2 = minIdx;

		if (minIdx == count - 1) 
		{
			// A closed loop, where the last point is within 50 of the first, continues from the
			// last point to index 1 instead of ending there.
			if (50 > ((TrackPoint) points.elementAt(minIdx)).calcDis((TrackPoint) points.elementAt(0))) // take "cycled tour" into account
			{
				idx2 = 1;
			} 
			else 
			{
				idx2 = minIdx;
			}
		} 
		else 
		{
			idx2 = minIdx + 1;
		}

		if (minDis != Integer.MAX_VALUE && idx1 >= 0 && idx2 < count) 
		{
			mCurIdx = minIdx;
			TrackPoint point3 = (TrackPoint) points.elementAt(idx1);
			TrackPoint point4 = (TrackPoint) points.elementAt(minIdx);
			TrackPoint point5 = (TrackPoint) points.elementAt(idx2); 
			int dis = MathUtil.calcDis(
								xLocMe, yLocMe, 
								point3.mPixelPosX, 
								point3.mPixelPosY);
			int dis1 = MathUtil.calcDis(
								xLocMe, yLocMe, 
								point5.mPixelPosX, 
								point5.mPixelPosY);

			int trackAngle;
			int trackAngle1;
			int trackAngle2;
			int len1;
			double angle1;
			double angle2;
			int len;

			len = 0;
			len1 = 0;
			angle1 = 0;
			angle2 = 0;
			dir = 0;
			// A zero distance would make the square roots in the angle formula zero and divide by
			// zero, so the pointer is cleared instead.
			if (dis == 0 || dis1 == 0 || minDis == 0) // exactly on the trackpoint
			{
				clearPointer();
				return false;
			}
			len = point3.calcDis(point4);
			len1 = point5.calcDis(point4);

			// The formula treats dis, minDis and len as squared lengths (law of cosines). It gives
			// the angle at the location between the directions to the nearest point and to each
			// neighbour, and a larger angle means the location lies more between that pair of
			// points.
			if (len != 0 && len1 != 0) 
			{
				angle1 = Math.sqrt(minDis);
				angle2 = MathUtil.acos((dis + minDis - len) / (2 * angle1 * Math.sqrt(dis)));
				angle1 = MathUtil.acos((dis1 + minDis - len1) / (2 * angle1 * Math.sqrt(dis1)));
			} 
			else if (len1 == 0) // on the track point
			{
				angle2 = 1;
			} 
			else 
			{
				angle1 = 1;
			}

			// The chosen segment sets mCurIdx and mNextIdx and the projection into mPosXY. It also
			// gives the segment length, the last position's distance to each end of the segment,
			// and the new position's distance to the segment's far end.
			if (angle2 > angle1) 
			{
				mCurIdx = idx1;
				mNextIdx = minIdx;
				// nearest is laying on the line between point a and b
				MapUtil.getNearestPos(xLocMe, yLocMe, point4, point3, mPosXY);
				trackAngle = MapUtil.getAngle(point3.mPixelPosX, point3.mPixelPosY, point4.mPixelPosX, point4.mPixelPosY);
				trackAngle = Compass.getOrientationAngle(trackAngle);
				trackAngle1 = MathUtil.calcDis(
										point3.mPixelPosX, point3.mPixelPosY, 
										point4.mPixelPosX, point4.mPixelPosY);
				trackAngle2 = MathUtil.calcDis( 
										mLastPosX, mLastPosY, 
										point4.mPixelPosX, 
										point4.mPixelPosY);
				dir = MathUtil.calcDis( 
										mLastPosX, mLastPosY, 
										point3.mPixelPosX, 
										point3.mPixelPosY);
				len1 = MathUtil.calcDis( 
										mPosXY[0], 
										mPosXY[1], 
										point4.mPixelPosX, 
										point4.mPixelPosY);
			} 
			else 
			{
				mCurIdx = minIdx;
				mNextIdx = idx2;
				// nearest is laying on the line between point a and b+1
				MapUtil.getNearestPos(xLocMe, yLocMe, point4, point5, mPosXY);
				trackAngle = MapUtil.getAngle(point4.mPixelPosX, point4.mPixelPosY, point5.mPixelPosX, point5.mPixelPosY);
				trackAngle = Compass.getOrientationAngle(trackAngle);
				trackAngle1 = MathUtil.calcDis(
										point4.mPixelPosX, point4.mPixelPosY, 
										point5.mPixelPosX, point5.mPixelPosY);
				trackAngle2 = MathUtil.calcDis(
										mLastPosX, mLastPosY, 
										point5.mPixelPosX, point5.mPixelPosY);
				dir = MathUtil.calcDis(
										mLastPosX, mLastPosY, 
										point4.mPixelPosX, point4.mPixelPosY);
				len1 = MathUtil.calcDis(
										mPosXY[0], mPosXY[1], 
										point5.mPixelPosX, point5.mPixelPosY);
			}

			boolean invAngle = mInvAngle;

			// The direction is reversed when the new snapped position is farther from the
			// segment's end than the last one was, or when the segment is shorter than the
			// distance from the last position to its start; equal distances keep the old
			// direction.
			if (trackAngle2 != len1) 
			{
				mInvAngle = len1 > trackAngle2 || trackAngle1 < dir;
			}

			mLastPosX = mPosXY[0];
			mLastPosY = mPosXY[1];
			// For example, a track angle of 350 becomes 170 when the direction is reversed.
			mPosXY[2] = mInvAngle ? (trackAngle + 180) % 360 : trackAngle;
			mTrack.setCurrentDisplIdx(mInvAngle, mCurIdx);
			// Both the snapped position and the location are converted to coordinates relative to
			// the pane before their distance is measured.
			if (mPosXY[0] != -1) 
			{
				mPosXY[0] -= xAnchor;
				mPosXY[1] -= yAnchor;

				xLocMe = xLocMe - getXAnchor();
				yLocMe = yLocMe - getYAnchor();
				
				final double m = mDistProPx * mDistProPx;
				final double dist = m *calcDis(mPosXY[0],mPosXY[1],xLocMe,yLocMe);
				// The alarm sounds once, on crossing the squared threshold, and only when dist is
				// below 1E6 and a compass is present. It resets when the check is turned off or
				// dist drops below half the threshold, so small movements around the limit do not
				// keep re-triggering it.
				if (!mMaxDistReached && hasErrDistance() && dist >  mErrDistance)
				{
					mMaxDistReached = true;
					// max_distance beep
					if(dist < 1E6 && Compass.hasCompass())
					{
						GuiMaster.soundInfo(AlertType.ERROR, true);
					}
				}
				else
				{
					if(mMaxDistReached && (!hasErrDistance() || dist < mErrDistance / 2))
					{
						mMaxDistReached = false;
					}
				}
			}

			// Path indices stay at 0 while off track or when there is no snapped position.
			mEndPathIdx = 0;
			mStartPathIdx = 0;
			if (!mMaxDistReached && mPosXY[0] != -1)
			{
				// don't handle paths if there are any errors
				if (mInvAngle) 
				{
					// After a reversal, the nearest index may switch to the nearest point of the
					// other half if the last position lies on that stretch.
					minIdx = checkNearest(points, trackPoints, minIdx, minAnchorIdx1, minAnchorIdx2, count);
				}
				// Both neighbours are needed, so the first and last points never start a path.
				if (minIdx > 0 && minIdx < count - 1) 
				{
					TrackPoint mPointCurrent = (TrackPoint) trackPoints[minIdx];
					TrackPoint mPoint3Next = (TrackPoint) trackPoints[minIdx + 1];
					if (mInvAngle) 
					{
						// inverse direction
						// change track direction if section is total different
						trackAngle = MapUtil.getAngle(
														mPointCurrent.mPixelPosX, 
														mPointCurrent.mPixelPosY,
														mPoint3Next.mPixelPosX, 
														mPoint3Next.mPixelPosY);
						trackAngle = Compass.getOrientationAngle(trackAngle);
						// If the section ahead turns more than 120 degrees away from the reversed
						// heading, the method returns early, and this is the only path that leaves
						// mInvDirection set.
						if (Compass.minAngle(mPosXY[2], trackAngle) > 120) 
						{
							mInvDirection = true;
							return true;
						}
					}

					int offsetOnSec;
					// If the last position already lies on the section from the current point to
					// the next one, within a thickness of 16/mScale, the path starts at the next
					// point.
					boolean afterCurrent = isPointNearLineSegent(mLastPosX, mLastPosY, 16 / mScale,
							mPointCurrent, mPoint3Next);
					if (afterCurrent) 
					{
						mStartPathIdx = minIdx + 1; // pathes will be drawn on the next section of the track
						pointCurrent = mPoint3Next;
						offsetOnSec = MathUtil.calcDis(mLastPosX, mLastPosY, mPoint3Next.mPixelPosX, mPoint3Next.mPixelPosY)
								* mScale;
					} else 
					{
						mStartPathIdx = minIdx;
						pointCurrent = (TrackPoint) trackPoints[minIdx];
						offsetOnSec = MathUtil.calcDis(mLastPosX, mLastPosY, pointCurrent.mPixelPosX, pointCurrent.mPixelPosY)
								* mScale;
					}
					// Scaled segment lengths are added until the total exceeds mPathDistance;
					// mEndPathIdx becomes the first index after that.
					for (int i = mStartPathIdx + 1; i < count; i++) 
					{
						if (offsetOnSec > mPathDistance) 
						{
							mEndPathIdx = i;
							break;
						}
						mPoint3Next = pointCurrent;
						pointCurrent = (TrackPoint) trackPoints[i];
						offsetOnSec += MathUtil.calcDis(mPoint3Next.mPixelPosX, mPoint3Next.mPixelPosY, pointCurrent.mPixelPosX,
								pointCurrent.mPixelPosY)
								* mScale;
					}
					// If the rest of the track is shorter than the path length, the path runs to
					// the last point.
					if (mPathDistance > offsetOnSec) 
					{
						mEndPathIdx = count - 1;
					}
					if (mStartPathIdx > mEndPathIdx) 
					{
						mStartPathIdx = mEndPathIdx;
					}
				}
			}
		}

		mInvDirection = false;

		return true;
	}

	/**
	 * called when direction has been changed
	 * to avoid that a wrong segment of the track is selected
	 */
	private int checkNearest(VectorNS points, Object[] trackPoints, int idx1, int idx2,
			int idx3, int count)
	{
		if (idx2 <= 0 || idx3 <= 0 || idx2 >= count - 1 || idx3 >= count - 1) 
		{
			return idx1;
		}

		if (idx1 == idx2) 
		{
			TrackPoint before = (TrackPoint) trackPoints[idx3 - 1];
			TrackPoint current = (TrackPoint) trackPoints[idx3];
			TrackPoint next = (TrackPoint) trackPoints[idx3 + 1];

			if (isPointNearLineSegent(mLastPosX, mLastPosY, before, current)
					|| isPointNearLineSegent(mLastPosX, mLastPosY, current, next)) 
			{
				idx1 = idx3;
			}
		} 
		else if (idx1 == idx3) 
		{
			TrackPoint before = (TrackPoint) trackPoints[idx2 - 1];
			TrackPoint current = (TrackPoint) trackPoints[idx2];
			TrackPoint next = (TrackPoint) trackPoints[idx2 + 1];

			if (isPointNearLineSegent(mLastPosX, mLastPosY, before, current)
					|| isPointNearLineSegent(mLastPosX, mLastPosY, current, next)) 
			{
				idx1 = idx2;
			}
		}

		return idx1;
	}

	/**
	 * default thickness of 100 / scale is used to calculate if point is near a line segment created by point1 and point2
	 */
	public boolean isPointNearLineSegent(final int x, final int y, final TrackPoint point1, final TrackPoint point2) 
	{
		return isPointNearLineSegent(x, y, 100 / mScale, point1, point2);
	}

	/**
	 * @param x,y is the coordinate of the point
	 * @param minDis thickness
	 * @param point1 border of line segment
	 * @param point2 border of line segment
	 * @return true if point is on the line segment defined by point1,point2
	 */
	public boolean isPointNearLineSegent(final int x, final int y, int minDis, final TrackPoint point1, final TrackPoint point2) 
	{
		int xt0 = point1.mPixelPosX;
		int yt0 = point1.mPixelPosY;
		int xt1 = point2.mPixelPosX;
		int yt1 = point2.mPixelPosY;

		int point1To = calcDis(x, y, xt0, yt0);
		int point2To = calcDis(x, y, xt1, yt1);
		int btwPoint = calcDis(xt0, yt0, xt1, yt1);

		if (point1To <= minDis || point2To <= minDis) 
		{
			return true;
		}
		if (point1To >= btwPoint || point2To >= btwPoint) 
		{
			return false;
		}

		if (point1To + point2To <= btwPoint + minDis) 
		{
			return true;
		}

		return false;
	}

	/**
	 * Searches forward from the point after the current one, wrapping to 0 past the last point,
	 * and stops at the end of the list without wrapping again. If no meta point is found, it
	 * restores the old index.
	 */
	public synchronized int nextInfo() 
	{
		TrackPoint trackPoint;
		int size;
		int cur;
		int current;

		cur = mCurIdx;
		current = incrementCurIdx(1);
		size = mTrack.getTrackPointCount();
		for (; current < size; current++) 
		{
			trackPoint = mTrack.getTrackPoint(current);
			if (trackPoint.hasMetaInfo()) 
			{
				mCurIdx = current;
				mEditIdx = mCurIdx;
				mCurrentNaviPointIdx = mCurIdx;
				return mCurIdx;
			}
		}

		mCurIdx = cur;
		mEditIdx = mCurIdx;
		return cur;
	}

	/**
	 * Mirror of nextInfo: it starts before the current point, wrapping to the last index when at
	 * 0, and searches down to 0.
	 */
	public synchronized int previousInfo() 
	{
		TrackPoint trackPoint;
		int cur;
		int current;

		cur = mCurIdx;
		for (current = incrementCurIdx(-1); current >= 0; current--) 
		{
			trackPoint = mTrack.getTrackPoint(current);
			if (trackPoint.hasMetaInfo()) 
			{
				mCurIdx = current;
				mEditIdx = mCurIdx;
				mCurrentNaviPointIdx = mCurIdx;
				return mCurIdx;
			}
		}

		mCurIdx = cur;
		mEditIdx = mCurIdx;
		return cur;
	}

	/**
	 * Returns -1 after starting the asynchronous document display and 0 otherwise. A track name
	 * without '/' makes substring throw, which is logged and gives 0.
	 */
	public synchronized int showNavigationPointInfo() 
	{
		int cur = mCurrentNaviPointIdx;

		if (cur < 0) 
		{
			cur = mCurIdx;
		}

		if (cur < 0) 
		{
			return 0;
		}

		try 
		{
			// Meta Information ?
			TrackPoint point = (TrackPoint) mTrack.getSmartTrackPoints().elementAt(cur);
			String metaInfoUrl = point.getMetaInfoDocumentUrl();
			// navidoc path ?
			if (metaInfoUrl == null) 
			{
				return 0;
			}
			String trackUrl = mTrack.getName();
			// The meta path is resolved relative to the part of the track name before its last
			// '/'.
			trackUrl = trackUrl.substring(0, trackUrl.lastIndexOf('/'));
			// navidoc full path
			metaInfoUrl = StringHelper.ensureSlashAtTheEnd(trackUrl) + metaInfoUrl;
			int anchorPosition = 1;
			// Anchor position 2 is used when the point lies in the upper half of the pane.
			if (point.mPixelPosY - mYAnchor < mHeight / 2) {
				anchorPosition = 2;
			}
			Document.buildAndShowDocumentAsync(
				metaInfoUrl,
				anchorPosition, 
				TrackDB.getTypeIcon(mTrack.mTypeIdx), 
				TrackDB.getTypeString(mTrack.mTypeIdx));
			return -1;
		} 
		catch (Exception e) 
		{
			Log.logErrorNoUi("0150 Öffnen des Waypoint Dokuments fehlgeschlagen!", e);
		}

		return 0;
	}

	/**
	 * Inclusive range test that works whichever bound is larger; for example isBetween(5, 2, 3) is
	 * true.
	 */
	private static boolean isBetween(int x, int y, int z) 
	{
		if (x < y) 
		{
			return x <= z && z <= y;
		} 
		else 
		{
			return y <= z && z <= x;
		}
	}

	private TrackPoint getNextPoint() 
	{
		if (mTrack == null) 
		{
			return null;
		}
		return mTrack.getTrackPoint(nextMatch());
	}

	/**
	 * Wraps in both directions; for example, with 5 points, index 4 plus 1 gives 0 and index 0
	 * minus 1 gives 4. Requires mTrack.
	 */
	protected int incrementCurIdx(int step) 
	{
		mCurIdx += step;
		if (step > 0 && mCurIdx >= mTrack.getTrackPointCount()) 
		{
			// next and no more TrackPoint in the list
			mCurIdx = 0;
			mEditIdx = mCurIdx;
		}

		if (step < 0 && mCurIdx < 0) 
		{
			// current is start and previous is requested
			// set current to the last index in the Track
			mCurIdx = mTrack.getTrackPointCount() - 1;
			mEditIdx = mCurIdx;
		}
		
		return mCurIdx;
	}

	public synchronized int next() 
	{
		if (mTrack == null) 
		{
			return mCurIdx;
		}

		return incrementCurIdx(1);
	}

	public synchronized int previous() 
	{
		if (mTrack == null) 
		{
			return mCurIdx;
		}

		return incrementCurIdx(-1);
	}

	protected int current() 
	{
		return mCurIdx;
	}

	protected int nextMatch() 
	{
		return mNextIdx;
	}

	/**
	 * deletes, moves or inserts a track point at the given location
	 */
	private synchronized void edit(int xLocMe, int yLocMe) 
	{
		TrackPoint trackPoint;
		TrackPoint nextTp;

		int size = mTrack.getTrackPointCount() - 1;

		trackPoint = mTrack.getTrackPoint(mEditIdx);

		if (mEditIdx > 0 && mEditIdx < size && size > 0 && !mExpandMode) 
		{
			nextTp = mTrack.getTrackPoint(mNextIdx);
			if (mPosXY[0] != -1) 
			{
				int nearestDis1 = MathUtil.calcDis(
										mPosXY[0], mPosXY[1], 
										trackPoint.mPixelPosX
										- getXAnchor(), trackPoint.mPixelPosY - getYAnchor());

				int nearestDis2 = MathUtil.calcDis(
										mPosXY[0], mPosXY[1], 
										nextTp.mPixelPosX
										- getXAnchor(), nextTp.mPixelPosY - getYAnchor());

				int currentDis = MathUtil.calcDis(
											xLocMe, yLocMe, 
											trackPoint.mPixelPosX,
											trackPoint.mPixelPosY);

				if (size > 0 && 256 > currentDis) 
				{
					mTrack.delTrackPoint(trackPoint);
					// After a deletion, the indices step back but never go below 0.
					if (mNextIdx > 0 )
					{
						mNextIdx--;
					}
					if (mCurIdx > 0) 
					{
						mCurIdx--;
					}
					mEditIdx = mCurIdx;

				} 
				else 
				{
					if (nearestDis1 >= 256 && nearestDis2 >= 256) 
					{
						// insert nevTrackPoint after selected point in list
						TrackPoint newpoint = new TrackPoint(mMap.getLocation(), null, null, 0L);
						newpoint.setPixelXYPos(xLocMe, yLocMe);
						mTrack.insertTrackPoint(newpoint, mNextIdx);
					} 
					else if (nearestDis2 > nearestDis1) 
					{
						trackPoint.setPixelXYPos(xLocMe, yLocMe);
					} 
					else 
					{
						nextTp.setPixelXYPos(xLocMe, yLocMe);
					}

				}
			} 
			else 
			{
				mTrack.delTrackPoint(trackPoint);
				if (mNextIdx > 0) 
				{
					mNextIdx--;
				}
				if (mCurIdx > 0) 
				{
					mCurIdx--;
				}
				mEditIdx = mCurIdx;
			}
		} 
		else 
		{
			if (size > 0 && 256 > MathUtil.calcDis(xLocMe, yLocMe, trackPoint.mPixelPosX, trackPoint.mPixelPosY)) 
			{
				mTrack.delTrackPoint(trackPoint);
				if (mNextIdx > 0) 
				{
					mNextIdx--;
				}
				if (mCurIdx > 0) 
				{
					mCurIdx--;
				}
				mEditIdx = mCurIdx;
			} 
			else 
			{
				// The old endpoint loses its meta info because it no longer ends the track.
				trackPoint.setMetaInfo(null);

				// insert nevTrackPoint after selected point in list or as first point if selected point is first point
				TrackPoint newpoint = new TrackPoint(mMap.getLocation(), null, null, 0L);
				newpoint.setPixelXYPos(xLocMe, yLocMe);
				if (mEditIdx == 0 && size > 0) 
				{
					mTrack.insertTrackPoint(newpoint, 0);
				} 
				else 
				{
					mTrack.addTrackPoint(newpoint);

					if (mNextIdx <= size) 
					{
						mNextIdx++;
					}
					mCurIdx++;
					mEditIdx = mCurIdx;
				}
			}
			// The first or last point has changed, so the direction point is recomputed.
			setStartEndInfo();
		}
	}

	public synchronized void clearPointer() 
	{
		// -1 marks that there is no snapped position; setAnchor and edit check for it.
		mPosXY[0] = -1;
		mPosXY[1] = -1;
	}

	public boolean pointerPressed(int x, int y) 
	{
		mMap.pointerPressed(x, y);

		mPointerX = x;
		mPointerY = y;

		return false;
	}

	/**
	 * Movement of under 10 pixels on both axes counts as a tap (fire). When not editing, a
	 * leftward swipe gives 5, a rightward one 2, an upward one 6 and a downward one 1. While
	 * editing, only taps count.
	 */
	public boolean pointerReleased(int x2, int y2) 
	{
		int xDis;
		int yDis;
		if(!mSinglePoint || mEditable)
		{
			xDis = mPointerX - x2;
			yDis = mPointerY - y2;
			int distSqr = xDis * xDis;
			int distSqr2 = yDis * yDis;
	
			// game actions: 1 = up, 2 = left, 5 = right, 6 = down, 8 = fire
			if (distSqr < 100 && distSqr2 < 100) 
			{
				keyAction(8, 0);
			}
			else if (distSqr > distSqr2 && !mEditable)
			{
				if(xDis > 0) 
				{
					keyAction(5, 0);
				}
				else 
				{
					keyAction(2, 0);
				}
			}
			else 
			{
				if(!mEditable)
				{
					if(yDis > 0) 
					{
						keyAction(6, 0);
					}
					else
					{
						keyAction(1, 0);
					}
				}
			}
		}
		return false;
	}

	public boolean pointerDragged(int x2, int y2) 
	{
		// Drags reach the map only when editable or when the track is a single point.
		if (!mEditable && !mSinglePoint) 
		{
			return false;
		}
		return mMap.pointerDragged(x2, y2);
	}

	/**
	 * handles user interaction
	 */
	public int keyAction(int action, int keyCode) 
	{
		// In view mode, soft keys return 0 so that others handle them, and navigation keys are
		// ignored while a map move is running. Other keys return -1 as consumed.
		if (!mEditable && !mSinglePoint) 
		{
			if (!(keyCode == CanvasLayer.SOFT1 || keyCode == CanvasLayer.SOFT2)) 
			{
				switch (action) 
				{
				case 1:
				case 2:
					if (!mMapInProgress) 
					{
						previousInfo();
						setCurrentLocation(true);
					}
				break;
				case 5:
				case 6:
					if (!mMapInProgress) 
					{
						nextInfo();
						setCurrentLocation(true);
					}
				break;
				case 8:
					return showNavigationPointInfo();
				default:
				break;
				}
				return -1;
			}
			return 0;
		} 
		// In edit mode, fire edits at the map location and then recomputes the anchor with that
		// location, so the indices match the changed track.
		if (action == 8) 
		{
			if (mEditable) 
			{
				int curX = mMap.getXLocation();
				int curY = mMap.getYLocation();

				edit(curX, curY);
				setAnchor(getXAnchor(), getYAnchor(), curX, curY);
				return -1;
			}
		} 
		else if (action == 2 || action == 5 || 
				 action == 6 || action == 1) 
		{
			mMap.keyAction(action, keyCode);

			initAnchor();
			return -1;
		}

		return 0;
	}

	public String toString() 
	{
		return "TrackPane";
	}
}
