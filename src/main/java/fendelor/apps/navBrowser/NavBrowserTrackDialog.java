/*
 * Binds the track management dialog to the browser's track state. Starting and stopping a
 * recording run browser methods on separate ThreadLight workers, so the dialog returns at once. If
 * the current spur has more than two points, starting first asks a yes/no question whether the
 * spur's data goes into the new track. newTrack creates an editable track at the map canvas
 * location, removes the destination-point menu item and notifies the browser's components. Open,
 * close, map and location queries pass straight to the browser, its map canvas or NavBrowser.This.
 */
package fendelor.apps.navBrowser;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import fendelor.apps.common.IApplication;
import fendelor.apps.common.MenuItems;
import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;
import fendelor.location.Coordinate;
import fendelor.map.MapDescriptorBase;
import fendelor.track.Track;
import fendelor.track.TrackManagementDialog;
import fendelor.util.ThreadLight;

class NavBrowserTrackDialog extends TrackManagementDialog
{
  final NavBrowser browser;

  NavBrowserTrackDialog (NavBrowser navBrowser, MenuItems menu, IApplication app)
  {
    super (menu, app);
    browser = navBrowser;
  }

  public void startTrack (final String name, final Track track)
  {
    // A null track is replaced by a new one with the given name, and the same object is used
    // whether or not the question is asked.
    final Track actualTrack = track != null ? track : new Track (true, name);
    // Spurs of two or fewer points skip the question and start without the spur; e.g. 3 points
    // ask, 2 do not.
    if (browser.mCurrentSpurTrack != null
        && browser.mCurrentSpurTrack.getTrackPointCount () > 2)
    {
      AlertBox.showYesNo ("Frage",
           "Willst du die Daten aus der Spur in den Track übernehmen?",
           new CommandListener ()
           {
             public void commandAction (Command cmd, Displayable disp)
             {
               // YES sets addSpur to true and any other command to false; the map canvas is shown
               // again afterwards.
               startTrack (name, actualTrack, cmd == AlertBox.YES);
               GuiMaster.getDefaultDisplay().setCurrent (
                    browser.mMapCanvas.getDisplayable());
             }
           });
    }
    else
      startTrack (name, actualTrack, false);

  }

  public void startTrack (String name, final Track track, final boolean addSpur)
  {
    // Recording starts on a ThreadLight, so the caller returns before startRecordTrackApp runs.
    ThreadLight tl = new ThreadLight ("0092 Start track failed!")
    {
      public void runProtected () throws Exception
      {
        browser.startRecordTrackApp (track, addSpur);
      }
    };
    tl.start ();
  }

  public void stopTrack ()
  {
    ThreadLight tl = new ThreadLight ("0093 Stop track failed!")
    {
      public void runProtected () throws Exception
      {
        browser.stopRecordTrackApp ();
      }
    };
    tl.start ();
  }

  public void editTrack ()
  {
    // Single-point tracks are never passed to the track editor.
    if (browser.mCurrentlyOpenedTrack != null
        && browser.mCurrentlyOpenedTrack.isSinglePoint () == false)
      browser.mMapCanvas.editTrack (browser.mCurrentlyOpenedTrack);
  }

  public void newTrack (final String name)
  {
    // Without an open map nothing happens and no track is created.
    if (browser.mMapCanvas.hasOpenMap ())
    {
      // The field is set before the worker starts; the worker reads it again when it runs and adds
      // the first point at the canvas location.
      browser.mCurrentlyOpenedTrack = new Track (true, name);
      ThreadLight tl = new ThreadLight ("0094 Open track failed!")
      {
        public void runProtected () throws Exception
        {

          browser.mCurrentlyOpenedTrack.addTrackPoint (
              browser.mMapCanvas.getLocation (), null);
          browser.mMapCanvas.editTrack (browser.mCurrentlyOpenedTrack);
        }
      };
      tl.start ();
      // These menu and notify steps run on the calling thread right away, without waiting for the
      // worker to add its first point.
      browser.mWpSubMenu.removeMenuItem (NavBrowser.CMD_SET_DEST_PT);
      browser.mWpSubMenu.doItemAutoSize ();
      browser.notifyComponents (
          1, browser.mCurrentlyOpenedTrack);
    }
  }

  public void openTrack (Track track) throws Exception
  {
    browser.openTrackApp (track);
  }

  public void closeTrack ()
  {
    browser.closeTrackApp ();
  }

  public Track getRecordingTrack ()
  {
    return browser.mCurrentlyRecordingTrack;
  }

  public boolean isTrackOpened ()
  {
    return browser.mCurrentlyOpenedTrack != null;
  }

  public Coordinate getLocation ()
  {
    return browser.mMapCanvas.getLocation ();
  }

  public boolean openMap (MapDescriptorBase mapDesc, Coordinate center)
  {
    return NavBrowser.This.openMap (mapDesc, center, true);
  }

  public MapDescriptorBase getOpenedMap ()
  {
    return NavBrowser.This.mMapCanvas.getOpenedMap ();
  }

  public void hide ()
  {
    GuiMaster.getDefaultDisplay().setCurrent (browser.mMapCanvas.getDisplayable());

  }

}
