/*
 * Adapts the generic GPS management dialog to the browser by routing connect, disconnect, device
 * search and listener calls to the browser's shared location provider and map canvas. Connecting
 * starts the provider and enables the canvas's satellite state display. The emulated connect first
 * replaces the browser's provider with the one LocationProvider returns for 3. GpsConnect and
 * GpsDisconnect record the state in the "gps connected" property. Provider state 3 counts as
 * stopped both here and in isGpsConnected.
 */
package fendelor.apps.navBrowser;

import fendelor.apps.common.IApplication;
import fendelor.gps.GpsManagementDialog;
import fendelor.gui.GuiMaster;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;
import fendelor.util.PropertyManagerMe;

class NavBrowserGpsDialog extends GpsManagementDialog
{
  private final NavBrowser browser;

  NavBrowserGpsDialog (NavBrowser navBrowser, IApplication app)
  {
    super (app);
    browser = navBrowser;
  }

  public void GpsConnect () throws Exception
  {
    browser.mLocationProvider.start(2);
    browser.mMapCanvas.mSatelliteStateInfo.setEnabled (true);
    PropertyManagerMe.getInstance().setProperty(
        "gps connected", "true");
  }
  public void GpsConnectEmu () throws Exception
  {
    // This replaces the provider for every part of the browser that reads mLocationProvider; if
    // getInstance yields null, the dialog just returns to the map.
    browser.mLocationProvider = LocationProvider.getInstance (
        3);
    if (browser.mLocationProvider != null)
    {
      browser.mLocationProvider.start(
          2);
      browser.mMapCanvas.mSatelliteStateInfo.setEnabled (true);
    }
    else
      hide ();
  }

  public void GpsDisconnect () throws Exception
  {
    // Only a named recording track is appended to storage, and this happens before the provider is
    // stopped.
    if (browser.mCurrentlyRecordingTrack != null
        && browser.mCurrentlyRecordingTrack.getName () != null)
    {
      browser.mCurrentlyRecordingTrack.saveAppend ();
    }
    try
    {
      browser.mLocationProvider.stop();
      PropertyManagerMe.getInstance().setProperty(
          "gps connected", "false");
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  public void GpsSearchDevices () throws Exception
  {
    // state 3: provider stopped
    if (browser.mLocationProvider.getState () == 3)
      browser.mLocationProvider.start(3);
  }

  /**
   * A null provider and a provider in state 3 both count as disconnected.
   */
  public boolean isGpsConnected ()
  {
    return (browser.mLocationProvider != null
        && browser.mLocationProvider.getState () != 3);
  }

  public void addGpsInformationListener (ILocationListener l)
  {
    if (browser.mLocationProvider != null) browser.mLocationProvider.addLocationListener (l);
  }

  public void removeLocationListener (ILocationListener l)
  {
    if (browser.mLocationProvider != null)
      browser.mLocationProvider.removeLocationListener (l);
  }

  /**
   * The info listener is detached before switching back, so the hidden dialog stops receiving
   * location updates.
   */
  public void hide ()
  {
    removeLocationListener (mGpsInfoListener);
    GuiMaster.getDefaultDisplay().setCurrent (browser.mMapCanvas.getDisplayable());
  }
}
