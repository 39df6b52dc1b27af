package fendelor.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.apps.common.Application;
import fendelor.apps.common.IMap;
import fendelor.apps.common.IMenuCallback;
import fendelor.apps.common.IinfoPane;
import fendelor.gui.GraphicsEx;
import fendelor.gui.WmImageItem;
import fendelor.gui.doc.Document;
import fendelor.poi.PoiProvider;
import fendelor.track.Track;
import fendelor.track.TrackClipping;
import fendelor.track.TrackPoint;
import fendelor.util.IPropertyListener;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.MathUtil;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.StringHelper;
import fendelor.util.VectorNS;

public class PoiDrawingPane extends MapComponentAdapter implements IMenuCallback, IPropertyListener
{
	protected VectorNS		mViewPoints;
	protected int[]				mRange									= new int[2];
	protected Track				mTrack;
	private int						mTrackPointCount				= -1;
	protected int					mCurrentNaviPointIdx		= -1;
	protected int[]				mXY											= new int[2];
	protected TrackClipping mTrackClipping					= new TrackClipping();
	private Object				mOverlayButtonId				= null;
	private boolean				mEnabledAnchor					= true;
	private boolean				mEnabledInfoTxt;
	private int						mPoiShowDistancePixelSquare;
	/**
	 * Property key for the reach distance in metres; the constructor registers it with a default
	 * of "300".
	 */
	public static final String	PROPERTY_WAYPOINT_SHOW_DISCTANCE		= "wpt.show_distance";
	private int						mWaypointDistanceM;
	private Image					mPoiImage;
	private Image					mPoiImageSelected;
	private int						mPoiImageOffsetX;
	private int						mPoiImageOffsetY;

	public PoiDrawingPane()
	{
		try
		{
			setEnabled(true);
			PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_WAYPOINT_SHOW_DISCTANCE, "300", new PropertyTypeInfo(4, 3, 2,
					"Der nächste Wegpunkt der näher als diese eingestellte Entfernung ist wird markiert und sein Titel in der Info-Zeile angezeigt",
					null, "Wegpunkt Markier-Distanz (Meter)", this));
			// Read once right away so mWaypointDistanceM is set before the first initAnchor, not
			// only after a later change.
			propertyChanged(PROPERTY_WAYPOINT_SHOW_DISCTANCE);
		}
		catch (Exception ex)
		{
			Log.logErrorNoUi("PoiDrawingPane creation failed " + ex);
		}
	}

	public void propertyChanged(String key) throws Exception
	{
		mWaypointDistanceM = PropertyManagerMe.getInstance().getPropertyInt(key);
		// Stored squared, e.g. 300 m becomes 90000, matching the squared scale used in
		// isWaypointWithinReach.
		mWaypointDistanceM *= mWaypointDistanceM;
	}

	public synchronized void updateMapDescriptor(MapDescriptor pDesc)
	{
		if (pDesc != null && mTrack != null)
			initAnchor();
	}

	public void setEnabledAnchor(boolean enable)
	{
		mEnabledAnchor = enable;
	}

	private TrackPoint getCurrentWaypoint()
	{
		// The bounds check covers an index left over after mViewPoints was replaced by a shorter
		// list.
		if (mCurrentNaviPointIdx >= 0 && mViewPoints.size() > mCurrentNaviPointIdx)
		{
			return (TrackPoint) mViewPoints.elementAt(mCurrentNaviPointIdx);
		}
		return null;
	}

	public synchronized void initAnchor()
	{

		PoiProvider provider = PoiProvider.getInstance();
		if (mEnabledAnchor)
		{
			// Anchor mode shows the provider's POIs; otherwise the currently held track is
			// re-evaluated.
			initAnchor(provider.getPois());
		}
		else
		{
			initAnchor(this.mTrack);
		}
	}

	public void initAnchor(Track r)
	{
		this.mTrack = r;
		IinfoPane infoPane = Application.getInstance().getInfoPane();
		if (mTrack != null)
		{
			mViewPoints = mTrack.getWayPoints();
			int minDistance = Integer.MAX_VALUE;
			int index = -1;
			int size = mViewPoints.size();
			for (int i = 0; i < size; i++)
			{
				TrackPoint tp = (TrackPoint) mViewPoints.elementAt(i);
				// Distance is taken from the map centre (anchor plus centre offset) to each
				// waypoint; strict less-than keeps the first of several equal distances.
				int distance = MathUtil.calcDis(getXAnchor() + mXCenter, getYAnchor() + mYCenter, tp.mPixelPosX, tp.mPixelPosY);
				if (distance < minDistance)
				{
					minDistance = distance;
					index = i;
				}
			}
			if (index >= 0)
			{
				if (isWaypointWithinReach(minDistance))
				{
					mCurrentNaviPointIdx = index;
					TrackPoint wp = getCurrentWaypoint();
					IMap map = Application.getInstance().getMap();
					String distanceText = "";
					// Rounds to tens of metres, e.g. 1234 m gives 123.4 + 0.5, then 123, shown as
					// 1230 m; since that exceeds 1000 it becomes " (1.23km)".
					int distance10 = (int) ((map.getLocation().distance(wp) / 10) + .5);
					distanceText = " (" + (distance10 * 10) + "m)";
					if (distance10 * 10 > 1000)
					{
						distanceText = " (" + (distance10 * 10d / 1000) + "km)";
					}
					if (infoPane != null)
					{
						infoPane.setText(wp.getMetaInfoText() + distanceText, 1);
						mEnabledInfoTxt = true;
					}

					String url = getCurrentWaypoint().getMetaInfoDocumentUrl();
					// Any earlier button is removed first, so at most one Details button is
					// registered by this pane.
					if (mOverlayButtonId != null)
					{
						Application.getInstance().getInfoPane().removeButton(mOverlayButtonId);
						mOverlayButtonId = null;
					}
					if (url != null && infoPane != null)
					{
						mOverlayButtonId = infoPane.addButton("Details...", "poi.png", this, null);
					}

				}
				else
				{
					mCurrentNaviPointIdx = -1;
				}
			}
			else
			{
				mCurrentNaviPointIdx = -1;
			}
		}
		else
		{
			mViewPoints = null;
			mCurrentNaviPointIdx = -1;
		}
		if (mCurrentNaviPointIdx < 0 && infoPane != null)
		{
			if (mEnabledInfoTxt)
			{
				infoPane.setText(null, 1);
				mEnabledInfoTxt = false;
			}

			if (mOverlayButtonId != null)
			{
				infoPane.removeButton(mOverlayButtonId);
				mOverlayButtonId = null;
			}
		}
	}

	public boolean draw(Graphics pGraphics)
	{

		return draw(pGraphics, -1, -1);
	}

	public synchronized boolean draw(Graphics pGraphics, int refx, int refy)
	{
		// Reference comparison: a new waypoint vector on the same track triggers a fresh
		// nearest-point selection.
		if (mTrack != null && mViewPoints != mTrack.getWayPoints())
			initAnchor(mTrack);
		int x = getXAnchor();
		int y = getYAnchor();

		// A refx of -1 means "use the map anchor"; refy is then ignored as well.
		if (refx != -1)
		{
			x = refx;
			y = refy;
		}

		if (mViewPoints == null)
			return false;
		try
		{
			int sz = mViewPoints.size();
			if (sz == 0)
				return false;

			VectorNS v = mViewPoints;

			// Iterates a snapshot array up to the size read above rather than calling elementAt
			// per point.
			Object[] elements = v.getAllElements();

			GraphicsEx.setAntiAlias(pGraphics, true);
			TrackPoint tp;
			pGraphics.setColor(0xffffff);
			for (int i = 0; i < sz; i++)
			{
				tp = (TrackPoint) elements[i];
				drawPoi(pGraphics, false, tp.mPixelPosX - x, tp.mPixelPosY - y);
			}
			// The selected point is drawn last so its icon lies over the unselected ones.
			if (mCurrentNaviPointIdx >= 0 && mCurrentNaviPointIdx < v.size())
			{
				tp = (TrackPoint) v.elementAt(mCurrentNaviPointIdx);

				drawPoi(pGraphics, true, tp.mPixelPosX - x, tp.mPixelPosY - y);
			}
		}
		catch (Exception ex)
		{
			return false;
		}
		finally
		{
			GraphicsEx.setAntiAlias(pGraphics, false);
		}
		// Every path returns false.
		return false;
	}

	private void drawPoi(Graphics g, boolean selected, int x, int y)
	{
		mXY[0] = x;
		mXY[1] = y;
		// Offsets go through transform in the shared mXY buffer before the icon is placed.
		transform(mXY);
		x = mXY[0];
		y = mXY[1];

		// Icons are loaded lazily on the first draw. Fallback symbols are centred on the point,
		// while a loaded icon is anchored bottom-centre so its tip marks the position.
		if (mPoiImage == null)
		{
			mPoiImage = Icons.getIcon("poi.png");
			mPoiImageSelected = Icons.getIcon("poi_selected.png");
			if (mPoiImage == null)
			{
				mPoiImage = MapSymbols.POINT_RED;
				mPoiImageSelected = MapSymbols.POINT_BLUE;
				mPoiImageOffsetX = mPoiImage.getWidth() / 2;
				mPoiImageOffsetY = mPoiImage.getHeight() / 2;
			}
			else
			{
				mPoiImageOffsetX = mPoiImage.getWidth() / 2 - 1;
				mPoiImageOffsetY = mPoiImage.getHeight();
			}
		}
		if (selected)
		{
			g.drawImage(mPoiImageSelected, x - mPoiImageOffsetX, y - mPoiImageOffsetY, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.drawImage(mPoiImage, x - mPoiImageOffsetX, y - mPoiImageOffsetY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public String getTxt()
	{
		return "";
	}

	public int keyAction(int keyCode, int gameAction)
	{
		// class does not consume any key
		return 0;
	}

	public void finish()
	{}

	public Track getTrack()
	{
		return mTrack;
	}

	public boolean useMapAnchor()
	{
		return true;
	}

	private boolean isWaypointWithinReach(int distance)
	{
		// Any vertical navigation offset disables selection entirely.
		if (mNavYOffset != 0)
		{
			mCurrentNaviPointIdx = -1;
			return false;
		}
		// The pixel-to-metre factor is squared like the distance, e.g. distance 400 with f = 10
		// gives 40000, which is within a 300 m reach (90000).
		double f = 1;
		if (mDesc != null)
			f = mDesc.getDetail().mPixelMeterFactor;
		return ((int) (distance * f * f)) <= mWaypointDistanceM;
	}

	public boolean isWaypointSelectedAndClicked(int posX, int posY)
	{
		TrackPoint wp = getCurrentWaypoint();
		if (wp != null)
		{
			// The click position is compared with the waypoint relative to the anchor; the hit
			// radius is the minimum item height, squared to match.
			int distance = MathUtil.calcDis(posX, posY, wp.mPixelPosX - getXAnchor(), wp.mPixelPosY - getYAnchor());
			int bb = WmImageItem.getMinItemHeight();
			bb = bb * bb;
			return distance < bb;
		}
		return false;
	}

	public static boolean requestShowWaypoint(TrackPoint pWaypoint)
	{
		try
		{
			if (pWaypoint == null)
				return false;
			String docUrl = pWaypoint.getMetaInfoDocumentUrl();
			if (docUrl == null)
				return false;

			String trackPath = pWaypoint.getMetaInfo().mTrackPath;
			// Strips the file name so the document URL resolves relative to the track's folder,
			// e.g. "a/b/t.gpx" becomes "a/b/"; a path with no slash makes substring throw, which
			// is caught and returns false.
			int idx1 = trackPath.lastIndexOf('/');
			trackPath = trackPath.substring(0, idx1);

			trackPath = StringHelper.ensureSlashAtTheEnd(trackPath);
			String url = trackPath + docUrl;
			// placement depends on which half of the screen the waypoint is in
			int y = pWaypoint.mPixelPosY - mYAnchor;
			// A waypoint in the upper half of the screen gets placement 2, otherwise 1.
			int placement = 1;
			if (y < mHeight / 2)
			{
				placement = 2;
			}

			Document.buildAndShowDocumentAsync(url, placement, null, "");
		}
		catch (Exception ex)
		{
			Log.logErrorNoUi("0150 Öffnen des Waypoint Dokuments fehlgeschlagen!", ex);
			return false;
		}
		return true;
	}

	public synchronized boolean requestShowWaypoint()
	{
		return requestShowWaypoint(getCurrentWaypoint());
	}

	/**
	 * Invoked by the Details button added in initAnchor; it opens the document of the currently
	 * selected waypoint.
	 */
	public void onMenuItemSelected(Object menuId)
	{
		requestShowWaypoint();
	}

}
