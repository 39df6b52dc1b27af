/*
 * Draws a track as a polyline over a map viewport and adds markers for the current point, the
 * navigation point, the direction point and a pointer position. setTrack and updateMapDescriptor
 * reset the cached indices, the clipping state and the cached Path. initAnchor then fills
 * mViewPoints with the points to draw: either the track's smart points in path mode, or the subset
 * that TrackClipping keeps for the visible window. draw calls initAnchor again whenever the
 * track's point count changes or a reset is requested. It then either replays the cached Path or
 * walks mViewPoints, turning each pixel position into screen coordinates through the shared mXY
 * buffer and transform.
 */
package fendelor.map;

import javax.microedition.lcdui.Graphics;

import fendelor.gui.GraphicsEx;
import fendelor.gui.GuiMaster;
import fendelor.gui.Path;
import fendelor.location.Compass;
import fendelor.track.Track;
import fendelor.track.TrackClipping;
import fendelor.track.TrackPoint;
import fendelor.util.MathUtil;
import fendelor.util.PropertyManagerMe;
import fendelor.util.VectorNS;

public class TrackDrawingPane extends MapComponentAdapter {

    //===========================================================
    //= Fields
    //===========================================================

    public Track mTrack;
    protected Map mMap;
    /**
     * A value of -1 means no count has been recorded yet. draw compares this with the track's live
     * count and calls initAnchor again on any mismatch, so setting it to -1 forces a new clip on
     * the next draw.
     */
    private int mTrackPointCount = -1;
    protected boolean mBuildNew;
    protected boolean mEditable;
    protected boolean mSelectable;
    protected boolean mExpandMode;
    protected boolean mMaxDistReached;
    /**
     * A value of -1 means there is no navigation point. draw resolves this index, mCurIdx and
     * mNextIdx against mViewPoints and ignores any value outside 0..size-1.
     */
    protected int mCurrentNaviPointIdx = -1;
    protected int mStartPathIdx;
    protected int mEndPathIdx;
    protected int mCurIdx;
    protected int mNextIdx;
    protected TrackPoint mTrackDirectionPoint;
    protected int mTrackDirectionAngle;
    /**
     * Scratch buffer for one x/y pair, passed to transform in place. draw, drawPosition and
     * drawLastPosition all overwrite it, so its contents never survive from one call to the next.
     */
    protected int[] mXY = new int[2];
    /**
     * Holds the pointer x, the pointer y and the angle handed to POINTER_NAV.draw. An x of -1
     * makes draw place its ring on the current point instead.
     */
    protected int[] mPosXY = new int[] {-1, -1, -1};
    protected int mStartPosX;
    protected int mStartPosY;
    protected boolean mHasPointerLocation;
    public boolean mHideReticle;
    protected boolean mInvAngle;
    protected boolean mInvDirection;
    /**
     * Only element 0 is read, as the pen colour for the track line and for the dots.
     */
    protected int[] mTrackColor = null;

    /**
     * In path mode this holds the vector returned by getSmartTrackPoints. Otherwise it is this
     * pane's own vector, which clipTrack fills.
     */
    protected VectorNS mViewPoints;
    /**
     * Passed to clipTrack together with mViewPoints. This class never reads it back.
     */
    protected int[] mRange = new int[2];

    protected TrackClipping mTrackClipping = new TrackClipping();

    //===========================================================
    //= Constants
    //===========================================================

    private static final int DRAW_LINES_THRESHOLD = 8;

    //===========================================================
    //= Constructors
    //===========================================================

    public TrackDrawingPane(Map map, int[] trackColor) {
        // With buildnew false, trackHasChanged always returns false.
        this(map, trackColor, false);
    }

    public TrackDrawingPane(Map map, int[] trackColor, boolean buildnew) {
        mMap = map;
        mViewPoints = new VectorNS();
        mTrackColor = trackColor;
        mBuildNew = buildnew;

        // If the property lookup throws, mHideReticle keeps its default of false, so the reticle
        // stays visible. A property value of 0 hides it.
        try {
            PropertyManagerMe pm = PropertyManagerMe.getInstance();
            mHideReticle = pm.getPropertyInt("trk.navigation") == 0;
        } catch (Exception e) {
           // Ignore, no reaction on exc
        }
    }

    //===========================================================
    //= Inquiries
    //===========================================================

    public synchronized void updateMapDescriptor(MapDescriptor mapDescriptor) {
        if (mapDescriptor == null || mTrack == null) {
            return;
        }

        mTrack.setMapDescriptor(mapDescriptor);
        // Passing the same track back through setTrack drops the indices, clipping and cached path
        // that were computed under the old descriptor. initAnchor then clips again.
        setTrack(mTrack);
        initAnchor();
    }

    public synchronized boolean setTrack(Track track) {
        // These indices point into the previous view points, so they become meaningless once the
        // track changes.
        mCurIdx = -1;
        mNextIdx = -1;
        mCurrentNaviPointIdx = -1;
        mTrackDirectionPoint = null;

        if (track != null) {
            mTrack = track;
        } else {
            // A null track also disables the component, so draw returns at once.
            super.setEnabled(false);
            mTrack = null;
        }

        // In path mode mViewPoints may be the vector handed out by the track itself, so only the
        // pane's own vector is cleared.
        if (!GraphicsEx.hasPathMode()) {
            mViewPoints.removeAllElements();
        }

        mTrackClipping.Reset();
        // The track count is never -1, and draw needs a non-zero count. So the next draw always
        // reaches initAnchor.
        mTrackPointCount = -1;

        mStartPosX = 0;
        mStartPosY = 0;

        // The path stores screen coordinates, so it must be rebuilt from the new points.
        if (mPath != null) {
            mPath.clean();
        }

        mMap.setAirway(0, 0);

        // Returns false on every path.
        return false;
    }

    public void setScale(int scale) {
        // The screen coordinates cached in the path depend on the scale, so they are discarded.
        super.setScale(scale);
        if (mPath != null) {
            mPath.clean();
        }
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            mMap.setAirway(0, 0);
        }
    }


    public synchronized void setCurrentIdx(int idx) {
        mCurIdx = idx;
    }

    public synchronized int getCurrentIdx() {
        return mCurIdx;
    }

    /**
     * The index is resolved against the smart-point vector here, whereas draw resolves it against
     * mViewPoints. The two agree only when initAnchor has made them the same vector, which happens
     * in path mode.
     */
    public synchronized TrackPoint getCurrentPoint() {
        if (mTrack == null || mCurIdx == -1) {
            return null;
        }

        VectorNS accelTrackPoints = mTrack.getSmartTrackPoints();
        final int cnt = accelTrackPoints.size();
        if (cnt > mCurIdx) {
            return (TrackPoint) accelTrackPoints.elementAt(mCurIdx);
        }

        return null;
    }

    protected static int calcDis(TrackPoint c1, TrackPoint c2) {
        return calcDis(c1.mPixelPosX, c1.mPixelPosY, c2.mPixelPosX, c2.mPixelPosY);
    }

    /**
     * Returns the squared distance, with no square root. For example, (0,0) to (3,4) gives 25. The
     * result is held in a long and capped at 2,000,000,000 so that it fits in an int.
     */
    protected static int calcDis(int x1, int y1, int x2, int y2) {
        long returnValue;

        long dx = x1 - x2;
        long dy = y1 - y2;

        returnValue = dx * dx + dy * dy;

        if (returnValue > 2000000000) {
            returnValue = 2000000000;
        }

        return (int) returnValue;
    }

    /**
     * Only tp is read. Its position relative to the anchor goes through scaleX and scaleY only,
     * not through transform.
     */
    protected int[] getOuterPoint(TrackPoint map, TrackPoint tp) {
        // rel only
        int posX = scaleX(tp.mPixelPosX - getXAnchor());
        int posY = scaleY(tp.mPixelPosY - getYAnchor());
        return new int[] {posX, posY};
    }

    protected boolean contains(TrackPoint curPoint) {
        return contains(curPoint, getXAnchor(), getYAnchor());
    }

    protected boolean contains(TrackPoint curPoint, int anchorX, int anchorY) {
        // For orientations other than 0 and 3, the box grows by mOffset on the left and right and
        // shrinks by mOffset at the top and bottom. For 0 and 3 it is the plain box from the
        // anchor to the anchor plus width and height, edges included. A null point gives false.
        if (Compass.mOrientation != 0 && Compass.mOrientation != 3) {
            return curPoint == null ? false : (
                                            curPoint.mPixelPosX < anchorX - mOffset ||
                                            curPoint.mPixelPosX > anchorX + mWidth + mOffset ||
                                            curPoint.mPixelPosY < anchorY + mOffset ||
                                            curPoint.mPixelPosY > anchorY + mHeight - mOffset)
                                            ? false : true;
        }

        return curPoint == null ? false : (
                                        curPoint.mPixelPosX < anchorX ||
                                        curPoint.mPixelPosX > anchorX + mWidth ||
                                        curPoint.mPixelPosY < anchorY ||
                                        curPoint.mPixelPosY > anchorY + mHeight)
                                        ? false : true;
    }

    //===========================================================
    //= Path drawing
    //===========================================================

    private Path mPath;
    /**
     * Remembers the track's current point as it was when last appended to the path, so that
     * trackHasChanged can spot a new one.
     */
    private TrackPoint mLastCurrentTrackPoint = null;

    public synchronized void initAnchor() {
        if (mTrack == null) {
            return;
        }

        if (GraphicsEx.hasPathMode()) {
            mViewPoints = mTrack.getSmartTrackPoints();
        } else {
            mTrackPointCount = mTrack.getTrackPointCount();
            if (mTrackPointCount > 0) {
                int startX = getXAnchor();
                int startY = getYAnchor();
                int endX, endY;

                // Orientations 0 and 3 clip to the viewport exactly.
                if (Compass.mOrientation == 0
                    || Compass.mOrientation == 3) {
                    endX = startX + mWidth;
                    endY = startY + mHeight;

                    mTrackClipping.clipTrack(mTrack, startX, endX, startY, endY, mViewPoints, mRange);
                } else {
                    // Other orientations swap the clip window's extents. For a 240x320 pane,
                    // offset is 40, so x spans startX-40 to startX+280 (320 wide) and y spans
                    // startY+40 to startY+280 (240 tall).
                    int offset = 0;

                    if (mWidth > mHeight) {
                        offset = (mWidth - mHeight) / 2;
                    } else {
                        offset = (mHeight - mWidth) / 2;
                    }

                    mTrackClipping.clipTrack(mTrack, startX - offset, startX + mWidth + offset,
                                             startY + offset, startY + mHeight - offset,
                                             mViewPoints, mRange);
                }
            }
        }
    }

    /**
     * Uses the component's own anchor and does not force a new clip.
     */
    public boolean draw(Graphics gr) {
        return draw(gr, false, -1, -1);
    }

    /**
     * Returns true only in build-new mode, and only when the track's current point is not the one
     * last appended in path mode. This invalidates the cached path so that it grows with the
     * track.
     */
    private boolean trackHasChanged() {
        if (mBuildNew) {
            TrackPoint location = mTrack.getCurrentTrackPoint();
            if (mBuildNew &&
                location != null &&
                mLastCurrentTrackPoint != location) {

                return true;
            }
        }

        return  false;
    }

    /**
     * Returns true only when a pointer location is set and the ring is skipped near the end; every
     * other exit returns false. Passing onlyResetPos forces a new clip. An anchor of -1 means the
     * component's own anchor is used.
     */
    public synchronized boolean draw(Graphics gr, boolean onlyResetPos, int anchorX, int anchorY) {
        if (!mEnabled) {
            return false;
        }

        int cnt;

        if (mTrack != null && (cnt = mTrack.getTrackPointCount()) != 0) {
            // A new clip is needed when it is forced or when points have been added or removed
            // since the last draw.
            if (mMap != null && (onlyResetPos || mTrackPointCount != cnt)) {
                initAnchor();
                mTrackPointCount = cnt;
            }

            VectorNS polyPoints = mViewPoints;

            int size = polyPoints.size();
            Object[] arr = polyPoints.getAllElements();

            if (size == 0) {
                return false;
            }

            TrackPoint curPoint = null;
            // An index outside the view points leaves its marker point null, so that marker is not
            // drawn.
            if (mCurIdx >= 0 && mCurIdx < size) {
                curPoint = (TrackPoint) arr[mCurIdx];
            }

            TrackPoint navPoint = null;
            if (mCurrentNaviPointIdx >= 0 && mCurrentNaviPointIdx < size) {
                navPoint = (TrackPoint) arr[mCurrentNaviPointIdx];
            }

            TrackPoint nextPoint = null;
            if (mNextIdx >= 0 && mNextIdx < size) {
                nextPoint = (TrackPoint) arr[mNextIdx];
            }

            TrackPoint curTrackPoint = null;
            boolean inCur = false;
            boolean isPylon = false;
            int oldX = 0;
            int oldY = 0;
            int x = 0;
            int y = 0;

            // Half of the symbol size, used to centre the point images on their position.
            final int pointOffset = MapSymbols.getPointSize() / 2;

            final int bx = 4;
            final int ex = mWidth - 4;
            final int by = 4;
            final int ey = mHeight - 4;

            final int diametr = GuiMaster.TRACK_PEN_SIZE;
            final int radius = diametr / 2;
            final int color = mTrackColor[0];

            // The previous pen size is kept so it can be restored once the track line is finished.
            int oldDiameter = GraphicsEx.setPenSize(gr, diametr);
            GraphicsEx.setAntiAlias(gr, true);

            boolean modeWithPathObject = GraphicsEx.hasPathMode();

            boolean firstElem = true;
            boolean firstIteration = true;
            TrackPoint firstPoint = null;

            if (anchorX == -1) {
                anchorX = getXAnchor();
            }

            if (anchorY == -1) {
                anchorY = getYAnchor();
            }

            int oldColor = gr.getColor();

            gr.setColor(color);

            TrackPoint startPoint = (TrackPoint) arr[0];

            mXY[0] = startPoint.mPixelPosX - anchorX;
            mXY[1] = startPoint.mPixelPosY - anchorY;

            // The first view point's screen position serves as the reference origin when the
            // cached path is replayed.
            boolean outside = transform(mXY);

            // The cached path is thrown away when transform reports the first point, when the pane
            // is editable (its markers are drawn per point), or when a new current point has
            // appeared.
            if ((outside || mEditable || trackHasChanged()) && mPath != null) {
                mPath.clean();
            }

            x = mXY[0];
            y = mXY[1];

            // Replays the cached path from the first point's screen position. In this branch inCur
            // depends only on whether curPoint exists; there is no per-point matching.
            if (modeWithPathObject && mPath != null && !mPath.isClean()) {
                gr.setColor(color);

                mPath.draw(gr, x, y);

                inCur = curPoint != null;
            } else {
                for (int i = 0; i < size; i++) {
                    TrackPoint tp = (TrackPoint) arr[i];
                    if (tp == null) {
                        continue;
                    }

                    // Points carrying meta info are candidates for the red endpoint image and for
                    // segment separators.
                    boolean createPoint = tp.mMetaInfo != null;

                    if (createPoint && tp.isNewSegmentSeparator()) {
                        // A separator with x at or below 0 breaks the line: clearing firstPoint
                        // makes the next point start a fresh segment.
                        if (tp.mPixelPosX <= 0) {
                            firstPoint = null;
                            continue;
                        }

                        mXY[0] = tp.mPixelPosX - anchorX;
                        mXY[1] = tp.mPixelPosY - anchorY;
                        transform(mXY);

                        oldX = mXY[0];
                        oldY = mXY[1];

                        // Starts a new subpath at the separator, except before the path has been
                        // initialised.
                        if (modeWithPathObject && !firstElem) {
                            mPath.moveTo(oldX, oldY);
                        }
                    }

                    mXY[0] = tp.mPixelPosX - anchorX;
                    mXY[1] = tp.mPixelPosY - anchorY;

                    transform(mXY);

                    x = mXY[0];
                    y = mXY[1];

                    // The first drawn point records the start position and creates or resets the
                    // path.
                    if (firstElem) {
                        firstElem = false;
                        mStartPosX = x;
                        mStartPosY = y;

                        if (modeWithPathObject) {
                            if (mPath == null) {
                                mPath = new Path();
                            } else {
                                mPath.clean();
                            }

                            mPath.initTo(x, y);
                        }
                    }

                    // Without a predecessor, old and new positions coincide, so no line is drawn
                    // to this point.
                    if ((firstPoint == null)) {
                        oldX = x;
                        oldY = y;

                        if (modeWithPathObject) {
                            mPath.moveTo(oldX, oldY);
                        }
                    }

                    // oldX and oldY advance on every point, even when no line is drawn. A run of
                    // close points therefore shows only dots, never the lines between them.
                    boolean drawLine = MathUtil.calcDis(x, y, oldX, oldY) > DRAW_LINES_THRESHOLD;
                    if (drawLine && firstPoint != null) {
                        if (modeWithPathObject) {
                            mPath.lineTo(x, y);
                        } else {
                            // Without a path, the line is drawn from the previous screen position
                            // when the previous point lies inside the anchor box. Otherwise it is
                            // drawn from the previous point's recomputed position when the current
                            // point lies inside. When both lie outside, nothing is drawn.
                            if (contains(firstPoint, anchorX, anchorY)) {
                                if (modeWithPathObject) {
                                    mPath.lineTo(x, y);
                                } else {
                                    GraphicsEx.drawLine(gr, oldX, oldY, x, y);
                                }
                            } else if (contains(tp, anchorX, anchorY)) {
                                mXY[0] = firstPoint.mPixelPosX - anchorX;
                                mXY[1] = firstPoint.mPixelPosY - anchorY;
                                transform(mXY);

                                GraphicsEx.drawLine(gr, mXY[0], mXY[1], x, y);
                            }
                        }
                    }

                    oldX = x;
                    oldY = y;

                    // When the pane is not selectable, the ring appears if the current point
                    // matches this point, the next point or the previous point. When it is
                    // selectable, only an exact match counts.
                    if (!inCur && curPoint != null) {
                        if (!mSelectable && (curPoint == tp || nextPoint == tp || firstPoint == tp)
                            || mSelectable && curPoint == tp) {
                            inCur = true;
                        }
                    }

                    // Meta-info points at either end get the red image. Editable panes show a 6x6
                    // blue square at each point. Otherwise a dot is drawn only where no line was
                    // drawn and no path is in use.
                    if (createPoint && (i == 0 || i == size - 1)) {
                        gr.drawImage(MapSymbols.POINT_RED, x - pointOffset, y - pointOffset, 20);
                    } else if (mEditable) {
                        gr.setColor(0x0000FF);
                        gr.fillRect(x - 2, y - 2, 6, 6);

                        gr.setColor(color);
                    } else {
                        if (!drawLine && !modeWithPathObject) {
                            gr.fillArc(x - radius, y - radius, diametr, diametr, 0, 360);
                        }
                    }

                    firstPoint = tp;
                }

                // In path mode, the path is extended to the track's live current point, which is
                // then remembered for trackHasChanged. A single point is never stroked.
                if (modeWithPathObject) {
                    curTrackPoint = mTrack.getCurrentTrackPoint();
                    if (curTrackPoint != null) {
                        mXY[0] = curTrackPoint.mPixelPosX - anchorX;
                        mXY[1] = curTrackPoint.mPixelPosY - anchorY;
                        transform(mXY);

                        mPath.lineTo(mXY[0], mXY[1]);

                        mLastCurrentTrackPoint = curTrackPoint;
                    }

                    if (size > 1) {
                        gr.setColor(color);
                        mPath.draw(gr);
                    }
                }
            }

            GraphicsEx.setPenSize(gr, oldDiameter);

            if (navPoint != null) {
                mXY[0] = navPoint.mPixelPosX - anchorX;
                mXY[1] = navPoint.mPixelPosY - anchorY;
                transform(mXY);
                gr.drawImage(MapSymbols.POINT_BLUE, mXY[0] - pointOffset, mXY[1] - pointOffset, 20);
            }

            // The direction point is a filled circle twice the pen's diameter.
            if (mTrackDirectionPoint != null) {
                mXY[0] = mTrackDirectionPoint.mPixelPosX - anchorX;
                mXY[1] = mTrackDirectionPoint.mPixelPosY - anchorY;
                transform(mXY);
                int directionDiameter = diametr * 2;
                gr.setColor(0xFF0000F0);
                gr.fillArc(mXY[0] - diametr, mXY[1] - diametr, directionDiameter, directionDiameter, 0, 360);
            }

            if (inCur) {
                // Without a pointer location, the ring is centred on the current point.
                if (!mHasPointerLocation || mPosXY[0] == -1)  {
                    mXY[0] = curPoint.mPixelPosX - anchorX;
                    mXY[1] = curPoint.mPixelPosY - anchorY;

                    transform(mXY);
                } else {
                    // Draws a thinner trail from the pointer position along the smart points
                    // mStartPathIdx..mEndPathIdx. It stops at the first null point, meta-info
                    // point or separator, and indexes at or past the vector's end are skipped.
                    if (!mEditable && mEndPathIdx > 0 && mEndPathIdx >= mStartPathIdx) {
                        mXY[0] = mPosXY[0];
                        mXY[1] = mPosXY[1];

                        transform(mXY);

                        int oldPosX = mXY[0];
                        int oldPosY = mXY[1];

                        gr.setColor(0xFF0000F0);

                        VectorNS accelTrackPoints = mTrack.getSmartTrackPoints();
                        final int cnt2 = accelTrackPoints.size();

                        GraphicsEx.setPenSize(gr, diametr - 2);

                        int idx = mStartPathIdx;
                        for (; idx <= mEndPathIdx; idx++) {
                            if (idx < cnt2) {
                                TrackPoint p = (TrackPoint) accelTrackPoints.elementAt(idx);
                                if (p == null) {
                                    break;
                                }

                                if (p.mMetaInfo != null) {
                                    break;
                                }

                                if (p.isNewSegmentSeparator()) {
                                    break;
                                }

                                mXY[0] = p.mPixelPosX - anchorX;
                                mXY[1] = p.mPixelPosY - anchorY;
                                transform(mXY);

                                oldX = mXY[0];
                                oldY = mXY[1];

                                GraphicsEx.drawLine(gr, oldPosX, oldPosY, oldX, oldY);

                                oldPosX = oldX;
                                oldPosY = oldY;
                            }
                        }

                        GraphicsEx.setPenSize(gr, oldDiameter);
                    }

                    // In a plain navigating view with a pointer icon available, the method returns
                    // early with true and skips the ring and the colour restore.
                    if (mMaxDistReached || mSelectable || mEditable || MapSymbols.POINTER_NAV == null) {
                        mXY[0] = mPosXY[0];
                        mXY[1] = mPosXY[1];

                        transform(mXY);
                    } else {
                        GraphicsEx.setAntiAlias(gr, false);
                        return true;
                    }
                }

                // The ring uses a translucent blue in expand mode and the track colour otherwise.
                // MapSymbols.MODE 0 gives two rings of radius 10 and 12; any other mode gives
                // rings of radius 14 and 16.
                gr.setColor(mExpandMode ? 0x700000F0 : color);
                if (MapSymbols.MODE == 0) {
                    gr.drawArc(mXY[0] - 10, mXY[1] - 10, 20, 20, 0, 360);
                    gr.drawArc(mXY[0] - 12, mXY[1] - 12, 24, 24, 0, 360);
                } else {
                    gr.drawArc(mXY[0] - 14, mXY[1] - 14, 28, 28, 0, 360);
                    gr.drawArc(mXY[0] - 16, mXY[1] - 16, 32, 32, 0, 360);
                }
            }

            GraphicsEx.setAntiAlias(gr, false);

            gr.setColor(oldColor);
        }

        return false;
    }

    //===========================================================
    //= Pointer drawing
    //===========================================================

    public void drawPosition(Graphics graphics) {

            // Draws the pointer icon at mPosXY, rotated by mPosXY[2]. The colour depends on
            // mColorSwitch and, when that is set, on mInvDirection.
            mXY[0] = mPosXY[0];
            mXY[1] = mPosXY[1];

            transform(mXY);

            GraphicsEx.setAntiAlias(graphics, true);

            if (mColorSwitch) {
                if (mInvDirection) {
                    MapSymbols.POINTER_NAV.draw(graphics, mXY[0], mXY[1], mPosXY[2], true, 0xf00000);
                } else {
                    MapSymbols.POINTER_NAV.draw(graphics, mXY[0], mXY[1], mPosXY[2], true, 0xf0);
                }
            } else {
                MapSymbols.POINTER_NAV.draw(graphics, mXY[0], mXY[1], mPosXY[2], true, 0x00);
            }

            GraphicsEx.setAntiAlias(graphics, false);
    }

    public void drawLastPosition(Graphics graphics, int anchorX, int anchorY) {
        // onlyResetPos forces a new clip at the given anchor before the track is drawn.
        draw(graphics, true, anchorX, anchorY);

        if (mTrack == null) {
            return;
        }

        if (mColorSwitch) {
            TrackPoint curPoint = mTrack.getCurrentTrackPoint();
            if (curPoint != null) {
                mXY[0] = curPoint.mPixelPosX - anchorX;
                mXY[1] = curPoint.mPixelPosY - anchorY;
                transform(mXY);
                GraphicsEx.setAntiAlias(graphics, true);
               
                // The blue point image is placed so that the current track point sits at offset RP
                // from its top-left corner.
                graphics.drawImage(MapSymbols.POINT_BLUE, mXY[0] - MapSymbols.RP, mXY[1] - MapSymbols.RP, Graphics.TOP | Graphics.LEFT);
                
                GraphicsEx.setAntiAlias(graphics, false);
            }
        }
    }

    //===========================================================
    //= Implementation of MapComponent
    //===========================================================

    public String getTxt() {
        return "";
    }

    public int keyAction(int keyCode, int type) {
        return 0;
    }

    public void finish() {
    }

    public Track getTrack() {
        return mTrack;
    }

    /**
     * Tells the map to supply its own anchor for this pane.
     */
    public boolean useMapAnchor() {
        return true;
    }

}
