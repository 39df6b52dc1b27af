/*
 * Opens the map management dialog as a UITask in three steps: create builds the dialog at the map
 * canvas's current location, init loads its maps, and show displays it or logs the stored error.
 * create must run before init and show, which both use dlg. The anonymous dialog subclass forwards
 * map opening, opened-map and closed queries, listener registration and hiding to the browser and
 * its map canvas.
 */
package fendelor.apps.navBrowser;

import fendelor.gui.GuiMaster;
import fendelor.location.Coordinate;
import fendelor.location.ILocationListener;
import fendelor.map.MapDescriptorBase;
import fendelor.map.MapManagementDialog;
import fendelor.util.Log;
import fendelor.util.UITask;

class NavBrowserMapDialogTask extends UITask
{
  final NavBrowser browser;

  NavBrowserMapDialogTask (NavBrowser navBrowser)
  {
    browser = navBrowser;
  }

  MapManagementDialog dlg;

  public void create ()
  {
    dlg = new MapManagementDialog (NavBrowser.This, browser.mMapCanvas.getLocation ())
    {
      public void openMap (MapDescriptorBase mapDesc) throws Exception
      {
        NavBrowser.This.openMapThrow (mapDesc, null, false);
      }

      public MapDescriptorBase getOpenedMap ()
      {
        return NavBrowser.This.mMapCanvas.getOpenedMap ();
      }

      public boolean isClosed ()
      {
        return NavBrowser.This.mMapCanvas.isClosed ();
      }

      // Acts as a toggle: an open map is closed, and a closed canvas reopens the last map; without
      // a canvas nothing happens.
      public void lastMap ()
      {
        if (browser.mMapCanvas != null)
          if (!browser.mMapCanvas.isClosed ())
            browser.closeMap ();
          else
            browser.openLastMap ();
      }

      public void addLocationListener (ILocationListener l)
      {
        browser.mLocationProvider.addLocationListener (l);
      }

      public void removeLocationListener (ILocationListener l)
      {
        browser.mLocationProvider.removeLocationListener (l);
      }
      // Removes the dialog's info listener from the browser's provider before the map canvas is
      // shown again.
      public void hide ()
      {
        removeLocationListener (mGpsInfoListener);
        GuiMaster.getDefaultDisplay().setCurrent (browser.mMapCanvas.getDisplayable());
      }
    };
  }

  public void init () throws Exception
  {
    dlg.initMaps ();
  }

  public void show ()
  {
    // mErr holds a failure from the earlier steps; when it is set, the dialog is not shown and
    // only the error is logged.
    if (mErr == null)
    {
      dlg.showDisplayable ();
      dlg.checkValidItems ();
    }
    else
    {
      Log.logError (
          "0006 Open MapManagementDialog failed!", mErr);
    }
  }
}
