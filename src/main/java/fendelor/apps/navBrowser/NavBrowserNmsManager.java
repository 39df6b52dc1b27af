/*
 * Handles incoming NMS messages and raw payloads for the browser. A parsed message is saved and
 * dispatched to its receivers on a ThreadLight. A responseable message is answered with the
 * device's last known location; otherwise the PIM address list may be reloaded and, when no
 * receiver took the message, the NMS command is issued. A raw payload of type 1024 is unpacked as
 * a license container on an Executor and added to the license manager; any other type is reported
 * as unhandled.
 */
package fendelor.apps.navBrowser;

import javax.microedition.lcdui.AlertType;

import fendelor.apps.common.IApplication;
import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;
import fendelor.license.LicenseManager;
import fendelor.license.LicenseMimeContainer;
import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.nms.NMS;
import fendelor.nms.NmsManager;
import fendelor.util.Executor;
import fendelor.util.Log;
import fendelor.util.ThreadLight;

class NavBrowserNmsManager extends NmsManager
{
  final NavBrowser browser;

  NavBrowserNmsManager (NavBrowser navBrowser, String appName, IApplication app)
      throws Exception
  {
    super (appName, app);
    browser = navBrowser;
  }

  public boolean notifyMessage (final NMS nms)
  {
    ThreadLight tl = new ThreadLight ("0005 Save NMS failed!", true)
    {
      public void runProtected () throws Exception
      {
        nms.setViewed (false);
        nms.save ();
        // The clone is taken after saving but before the receivers run, so the reply is built from
        // the message as received even if processNmsReceivers alters nms.
        NMS originalNms = (NMS) nms.clone ();
        int cntrs = processNmsReceivers (nms);
        if (originalNms.isResponseable ())
        {
          GuiMaster.soundInfo (AlertType.ALARM, true);
          ILocation tloc = browser.mLocationProvider.getLastKnownLocation ();
          // Without a last known location, the reply carries Coordinate(0.0, 0.0, -1.0f), and it
          // is marked not responseable before sending.
          originalNms.setLocation (tloc == null ? new Coordinate (0.0, 0.0, -1.0f)
              : tloc.getLocation ());
          originalNms.setResponseable (false);
          originalNms.send ();
        }
        else
        {
          if (!NMS.hasPIMList () && NMS.mNewPimNms)
          {
            NMS.mNewPimNms = false;
            NMS.loadPIMAdrList ();
          }
          GuiMaster.soundInfo (AlertType.ALARM, true);
          // cntrs is the count returned by processNmsReceivers; only when it is 0 does the browser
          // get CMD_NMS.
          if (cntrs == 0)
          {
            NavBrowser.This.commandAction (NavBrowser.CMD_NMS);
          }
        }
      }
    };
    tl.start ();
    return true;
  }

  public boolean notifyMessage (final byte[] bytes, String from)
  {
    // The result is decided from the type alone; unpacking runs later on the Executor, so its
    // failures only reach the log and never change the returned value.
    boolean handled = false;
    final int msgType = NmsManager.getType (bytes);
    // 1024 marks a license container
    if (msgType == 1024)
    {
      handled = true;
      Executor.exec (new Runnable ()
      {
        public void run ()
        {
          try
          {
            AlertType.ALARM.playSound (browser.mDisplay);
            browser.mDisplay.vibrate (1000);
            LicenseMimeContainer container = LicenseMimeContainer.unpackageData (bytes);
            // The container's own magic must match the outer type 1024; a mismatch throws and ends
            // up in the log like any other failure here.
            if (container.mMagic != msgType)
              throw new Exception ("Invalid Mimetype: " + container.mMagic);
            String msg = LicenseManager.me ().addLicense (container.mData);
            Log.logInfo ("License received!", 0);
            AlertBox.showInfo ("Lizenz", msg);
          }
          catch (Exception e)
          {
            Log.logError ("0005 Save NMS failed!", e);
          }
        }
      });
    }
    return handled;
  }
}
