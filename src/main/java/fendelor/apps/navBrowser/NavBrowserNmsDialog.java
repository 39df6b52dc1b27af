/*
 * Ties the NMS management dialog to the browser: hiding rebuilds the map canvas's NMS menu when
 * NMS reports changes, closing clears the opened track on both browser and canvas, and opening a
 * map for a message passes the message's location along.
 */
package fendelor.apps.navBrowser;

import fendelor.gui.GuiMaster;
import fendelor.location.Coordinate;
import fendelor.map.MapDescriptorBase;
import fendelor.nms.NMS;
import fendelor.nms.NmsManagementDialog;
import fendelor.poi.PoiProvider;
import fendelor.track.TrackPoint;

class NavBrowserNmsDialog extends NmsManagementDialog
{
  private final NavBrowser browser;

  NavBrowserNmsDialog (NavBrowser navBrowser) throws Exception
  {
    browser = navBrowser;
  }

  public void hide ()
  {
    if (NMS.hasChanged ())
      browser.mMapCanvas.initNMSMenu ();
    GuiMaster.getDefaultDisplay().setCurrent (browser.mMapCanvas.getDisplayable());

  }

  public void closeNMS ()
  {
    browser.mCurrentlyOpenedTrack = null;
    browser.mMapCanvas.setTrack (browser.mCurrentlyOpenedTrack);
  }

  /**
   * A message with a location becomes a non-storeable TrackPoint carrying its text, is stored as a
   * POI, and then replaces loc so the map opens with that point; a message without a location
   * passes null.
   */
  public boolean openMap (MapDescriptorBase mapDesc, NMS nms)
  {
    Coordinate loc = nms.getLocation ();
    if (loc != null)
    {
      TrackPoint tp = new TrackPoint (loc, nms.getMessage (), null);
      tp.setNotStoreable (true);
      PoiProvider.getInstance().storePoi (tp, (Runnable) null);
      loc = tp;
    }
    return NavBrowser.This.openMap (mapDesc, loc, true);
  }

  public MapDescriptorBase getOpenedMap ()
  {
    return browser.mMapCanvas.getOpenedMap ();
  }

}
