/*
 * Static helpers for map geometry on pixel coordinates: the angle between two points, a smoothed
 * travel direction from successive positions, a squared point-to-segment distance and an
 * approximate nearest point on a segment. getDirection keeps its state in static fields between
 * calls, and initStatic resets them. getNearestPos picks the segment's longer axis and delegates
 * to getNearestPosX or getNearestPosY, which write the point into the caller's two-element array.
 */
package fendelor.map;

import fendelor.location.Coordinate;
import fendelor.track.TrackPoint;
import fendelor.util.MathUtil;

public class MapUtil {

  /**
   * Angle from a1 to a2 in whole degrees, truncated; a negative result gets 360 added, so -90
   * becomes 270.
   */
  public static int getAngle(int a1_x, int a1_y, int a2_x, int a2_y) {
      int angle = (int) Math.toDegrees(MathUtil.atan2( (a2_y-a1_y), (a2_x-a1_x)));
      if (angle < 0) {
          return angle + 360;
      } else {
          return angle;
      }
  }

  public static void createSampleMap() {
  }

  private static Coordinate mPrevPoint;
  private static long mLastUpdatePointTime = 0;
  /**
   * mT[0] is the accepted heading and mT[1] a candidate that did not match it; both start at 0.
   */
  private static float[] mT = new float[2];

  public static void initStatic() {
    mPrevPoint = null;
    mT = new float[2];
  }

  /**
   * Returns -1 for a null point, for a heading not yet confirmed, or when there has been no
   * movement for over 40 seconds; the first point becomes its own predecessor.
   */
  public static double getDirection(Coordinate pt) {
    if (pt == null) return -1;

    if (mPrevPoint == null) {
      mPrevPoint = pt;
    }
    final long curTime = System.currentTimeMillis();
    double ret = -1;
    if (mPrevPoint.hasDiv(pt)) {
      float t = (mPrevPoint.azimuthTo(pt) + 270) % 360;

      // A heading within 15 degrees of the accepted one is averaged with it. One within 15 of the
      // candidate is averaged with it and confirms the candidate. Any other heading only becomes
      // the candidate. With mT = {100, 0}, t = 200 returns -1, then t = 205 returns 202.5 and sets
      // both to 205.
      if (mT[0] + 15  > t && mT[0] - 15 < t) {
        ret = (t + mT[0]) / 2;  // using the last, too small and the new heading to estimate the new heading
        mT[0] = t;
      } else if (mT[1] + 15  > t && mT[1] - 15  < t) {
        ret = (t + mT[1]) / 2;  // using the last, too small and the new heading to estimate the new heading
        mT[0] = t;
        mT[1] = t;
      } else {
        mT[1] = t;
      }
      mPrevPoint = pt;
      mLastUpdatePointTime = curTime;
    }
    if ((curTime - mLastUpdatePointTime) > 40 * 1000) {
      ret = -1;
    }
    
    return ret;
  }

  /**
   * Integer math: beyond either end the result is the squared distance to that end; otherwise it
   * is the squared distance to the end minus the squared projection. Segment (0,0)-(10,0) with
   * point (5,3) gives c2 = 50, c1 = 2500/100 = 25, and 25 + 9 - 25 = 9.
   */
  public static int ptSegDistSq(int x1, int y1, int x2, int y2, int px, int py) {
    int dx = x2 - x1;
    int dy = y2 - y1;
    int wx = px - x1;
    int wy = py - y1;

    int c1 = wx * dx + wy * dy;
    // A zero-length segment also lands here, so the division below never sees a zero denominator.
    if (c1 <= 0) {
      c1 = 0;
    }
    else {
      // from here on the vector is relative to the segment's end point
      wx = dx - wx;
      wy = dy - wy;
      int c2 = wx * dx + wy * dy;
      if (c2 <= 0) {
        c1 = 0;
      }
      else {
        c1 = c2 * c2 / (dx * dx + dy * dy);
      }
    }

    int pwx = wx * wx;
    int pwy = wy * wy;

    int dist2 = (pwx + pwy) - c1;
    if(dist2 < 0){
      return 0;
    }

    return dist2;
  }

  /**
   *getNearestDis - returns the squared pixel distance of curPoint to the segment spot-prevPoint
   * @param prevPoint TrackPoint
   * @param curPoint TrackPoint
   * @param spot TrackPoint
   * @param temp int[]
   * @return int
   */
  public static int getNearestDis(TrackPoint prevPoint, TrackPoint curPoint, TrackPoint spot, int[] temp) {
  	return ptSegDistSq(spot.mPixelPosX, spot.mPixelPosY, prevPoint.mPixelPosX, prevPoint.mPixelPosY,
  					   curPoint.mPixelPosX, curPoint.mPixelPosY);
  }

  /**
   *getNearestPos
   *IMPORTANT: all TrackPoints must be set to pictCoords!
   * @param refPtX int
   * @param refPtY int
   * @param prevPoint TrackPoint
   * @param curPoint TrackPoint
   * @param pos int[]
   */

  public static void getNearestPos(int refPtX, int refPtY, TrackPoint prevPoint, TrackPoint curPoint,
  				   int[] pos) {
  	double m_accent = (double) (prevPoint.mPixelPosX - curPoint.mPixelPosX);
  	double m = (double) (prevPoint.mPixelPosY - curPoint.mPixelPosY);

  	// This is a reference check only. Distinct points on the same pixel reach getNearestPosX with
  	// a NaN slope, but its loop never runs and pos stays at that point.
  	if (prevPoint == curPoint) {
  		pos[0] = -1;
  		pos[1] = -1;
  	}
    else if (Math.abs(m_accent) >= Math.abs(m)) {

  		// The longer axis is searched, and the slope passed is the other coordinate's change per
  		// pixel along it, at most 1 in magnitude.
  		getNearestPosX(refPtX, refPtY, prevPoint, curPoint, m / m_accent, pos);
  	}
    else {
  		getNearestPosY(refPtX, refPtY, prevPoint, curPoint, m_accent / m, pos);
  	}
  }


  /**
   *getNearestPosX - searches the segment along the x axis
   *
   * @param refPtX int
   * @param refPtY int
   * @param prevPoint TrackPoint
   * @param curPoint TrackPoint
   * @param m double
   * @param pos int[]
   * @return int
   */
  private static int getNearestPosX(int refPtX, int refPtY, TrackPoint prevPoint, TrackPoint curPoint,
                                    double m, int[] pos) {

  	int a = 0;
    int b = 0;
    int minDis = 0;
    int x = 0;
    int y = 0;
    int startX = 0;
    int startY = 0;

    if (prevPoint.mPixelPosX > curPoint.mPixelPosX) {
        a = curPoint.mPixelPosX;
        b = prevPoint.mPixelPosX;

        minDis = MathUtil.calcDis(refPtX, refPtY, curPoint.mPixelPosX, curPoint.mPixelPosY);

        x = b;
        startX = curPoint.mPixelPosX;
        startY = curPoint.mPixelPosY;
    }
    else {
        a = prevPoint.mPixelPosX;
        b = curPoint.mPixelPosX;
        minDis = MathUtil.calcDis(refPtX, refPtY, prevPoint.mPixelPosX, prevPoint.mPixelPosY);

        x = b;
        startX = prevPoint.mPixelPosX;
        startY = prevPoint.mPixelPosY;
    }
    pos[0] = startX;
    pos[1] = startY;
    int count = 0;

    // The far end b is measured first, and each improvement flips count, which picks the half kept
    // next. From a = 0, b = 10: improving at 10 gives a = 5; no gain at 5 gives a = 7; improving
    // at 7 gives b = 8, which ends the loop with 8 unmeasured.
    while (b - a > 1) {
        y = (int) ((x - startX) * m) + startY;
        int dis = MathUtil.calcDis(x, y, refPtX, refPtY);
        if (dis < minDis) {
          minDis = dis;
          pos[0] = x;
          pos[1] = y;
          if (count == 0) {
              count = 1;
          }
          else {
              count = 0;
          }
        }
        if (count == 0) {
            x = (a + b) >> 1;
            b = x;
        }
        else {
            x = (a + b) >> 1;
            a = x;
        }
    }
    return minDis;
  }

  /**
   * Same search as getNearestPosX with the axes swapped, used for segments taller than they are
   * wide.
   */
  private static int getNearestPosY(int refPtX, int refPtY, TrackPoint prevPoint, TrackPoint curPoint,
                                    double m_accent, int[] pos) {

    int a = 0;
    int b = 0;
    int minDis = 0;
    int x = 0;
    int y = 0;
    int startX = 0;
    int startY = 0;

    if (prevPoint.mPixelPosY > curPoint.mPixelPosY) {
        a = curPoint.mPixelPosY;
        b = prevPoint.mPixelPosY;
        minDis = MathUtil.calcDis(refPtX, refPtY, curPoint.mPixelPosX, curPoint.mPixelPosY);

        y = b;
        startX = curPoint.mPixelPosX;
        startY = curPoint.mPixelPosY;
    }
    else {
        a = prevPoint.mPixelPosY;
        b = curPoint.mPixelPosY;
        minDis = MathUtil.calcDis(refPtX, refPtY, prevPoint.mPixelPosX, prevPoint.mPixelPosY);

        y = b;
        startX = prevPoint.mPixelPosX;
        startY = prevPoint.mPixelPosY;
    }
    pos[0] = startX;
    pos[1] = startY;
    int count = 0;

    while (b - a > 1) {
        x = (int) ((y - startY) * m_accent) + startX;
        int dis = MathUtil.calcDis(x, y, refPtX, refPtY);
        if (dis < minDis) {
          minDis = dis;
          pos[0] = x;
          pos[1] = y;
          if (count == 0) {
              count = 1;
          }
          else {
              count = 0;
          }
        }

        if (count == 0) {
            y = (a + b) >> 1;
            b = y;
        }
        else {
            y = (a + b) >> 1;
            a = y;
        }
    }

    return minDis;
  }
}
