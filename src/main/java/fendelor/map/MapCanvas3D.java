/*
 * Every 3D map operation here is an empty body or a fixed result. Opening a map gives false,
 * drawing only paints a notice, zooming gives true and command execution gives null, so callers
 * get no 3D map behaviour from this class.
 */
package fendelor.map;

import javax.microedition.lcdui.Graphics;

import fendelor.apps.common.IAppCommand;
import fendelor.location.Coordinate;
import fendelor.track.Track;

/**
 * Canvas for 3D Maps; on this device 3D Maps are not supported,
 * so the methods do nothing.
 */
public abstract class MapCanvas3D extends MapCanvas	{

	private int[] mLastReleasedLocation = new int[2];
	public MapCanvas3D() throws Exception {
		// Passes null to the other constructor, so the base class gets no existing MapCanvas.
		this(null);
	}

	public MapCanvas3D(MapCanvas aMapCanvas) throws Exception {
        super(aMapCanvas);
	}

    protected boolean openMap(boolean in3DMode, MapDescriptorBase aMap, Coordinate pCenterPos, int anOffsetDeg) throws Exception {
        return false;
    }
	
    public void close() {
	}
    public void init3D() {
	}

    protected boolean drawMap(Graphics aGr) throws Exception {
        // An anchor of 0 is treated by MIDP Graphics as TOP|LEFT, so the notice starts at (10,
        // 100).
        aGr.drawString("3D Maps not supported on this Device", 10, 100, 0);
        return false;
    }

	
    public void closeTrack() {
    }
    public void setTrackRecording(Track aTrack) {
    }

    protected void setTrackInternal(Track aTrack, boolean RefreshFromTrack, boolean askGpsChange) {
    }
	
    public void onMenuItemSelected(Object comp) {
    }

    public boolean openZoom(int aZoom) {
        // Reports success even though no zoom level is opened.
        return true; 
    }

   protected void initSize() {
   }

	public void onStatusChanged(int statusChange)
	{
	}

	protected void showNms(Coordinate aLocation) {
    }

   public Object execute(IAppCommand command) throws Exception {
	   return null;
   }
}
