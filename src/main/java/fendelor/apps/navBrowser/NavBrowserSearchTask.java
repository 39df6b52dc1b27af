/*
 * Prepares and shows the location search dialog. The constructor reuses the existing
 * LocationSearchDialog instance or creates one whose hide keeps the search submenu's result entry
 * in step with the stored results. init collects database paths from the app's db directory and
 * from the db folder beside the opened map, appends "/net", loads them into the dialog and sets
 * its location from the open map. show then displays the dialog or logs the error from init.
 */
package fendelor.apps.navBrowser;

import java.util.Vector;

import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;
import fendelor.location.Coordinate;
import fendelor.location.LocationSearchDialog;
import fendelor.map.MapDescriptor;
import fendelor.map.MapDescriptorBase;
import fendelor.util.Log;
import fendelor.util.UITask;

class NavBrowserSearchTask extends UITask
{
  int mShowOption;
  final NavBrowser browser;

  NavBrowserSearchTask (NavBrowser navBrowser)
  {
    browser = navBrowser;

    // The anonymous subclass is built only when no instance exists yet; a reused instance keeps
    // the hide and openMap it was created with.
    dlg = LocationSearchDialog.getInstance () == null ? new LocationSearchDialog ()
    {
      public void hide ()
      {
        if (LocationSearchDialog.getResultsList () == null)
        {
          if (browser.mSearchSubMenu.contains (NavBrowser.CMD_DB_RESULT))
          {
            browser.mSearchSubMenu.remove (NavBrowser.CMD_DB_RESULT);
            browser.mSearchSubMenu.doItemAutoSize ();
          }
        }
        else
        {
          browser.mSearchSubMenu.addMenuItem (NavBrowser.CMD_DB_RESULT);
          browser.mSearchSubMenu.doItemAutoSize ();
        }
        GuiMaster.getDefaultDisplay().setCurrent (
            browser.mMapCanvas.getDisplayable());
      }

      public boolean openMap (MapDescriptorBase m, Coordinate loc)
      {
        // The update delay and reticle change apply only after a successful open with a canvas
        // present.
        boolean ok = NavBrowser.This.openMap (m, loc, true);
        if (ok && browser.mMapCanvas != null)
        {
          browser.mMapCanvas.setUpdateDelay ();
          browser.mMapCanvas.enableReticle (false);
        }
        return ok;
      }

      public MapDescriptorBase getOpenedMap ()
      {
        return browser.mMapCanvas.getOpenedMap ();
      }
    }
    : LocationSearchDialog.getInstance ();
  }

  LocationSearchDialog dlg;

  public void init () throws Exception
  {
    Vector db = new Vector ();
    String dbDir = new StringBuffer ()
        .append (browser.mDirectoryManager.getAppDirectory ())
        .append ("db").toString ();
    NavBrowser.dir2Vector (dbDir, db);

    // Lade zusätzlich die DB-Dateien aus dem Verzeichnis der geöffneten Karte
    MapDescriptor zoom = browser.mMapCanvas.getOpenedMapZoom ();
    if (zoom != null)
    {
      String zoomPath = zoom.mMapPath;
      String zoomDir = zoomPath.substring (0, zoomPath.indexOf("maps"));
      zoomDir = new StringBuffer ()
          .append (zoomDir).append ("db").toString ();
      if (zoomDir.length () < dbDir.length () && dbDir.endsWith (
           zoomDir.substring (dbDir.indexOf (':') + 1)))
        zoomDir = null;
      else if (dbDir.length () <= zoomDir.length () && zoomDir
               .endsWith (dbDir.substring (zoomDir.indexOf (':') + 1)))
        zoomDir = null;
      if (zoomDir != null) NavBrowser.dir2Vector (zoomDir, db);
    }
    if (db == null) db = new Vector ();
    // "/net" is added after the directory scan, so it comes last in the list passed to load.
    db.addElement ("/net");
    if (db != null && db.size () > 0)
    {
      dlg.load (db);
      if (browser.mMapCanvas.mMap != null) dlg.setLocation (
            browser.mMapCanvas.mMap.getLocation ());
      mShowOption = 1;
    }
    else
      mShowOption = 2;
  }

  public void show ()
  {
    // A failure in init arrives here through mErr and is only logged, with nothing shown.
    if (mErr == null)
    {
      if (mShowOption == 2)
        AlertBox.showInfo2 ("Info", "Keine Ortsdaten vorhanden!");
      else
        dlg.showDisplayable ();
    }
    else Log.logError ("Open LocationSearchDialog failed!", mErr);
  }

}
