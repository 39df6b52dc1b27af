/*
 * Supplies the browser's map canvas displayable as the viewer's back target, reading mMapCanvas on
 * each call so a replaced canvas is followed.
 */
package fendelor.apps.navBrowser;

import javax.microedition.lcdui.Displayable;

import fendelor.gui.PropertyViewerMe;

class NavBrowserPropertyViewer extends PropertyViewerMe
{
  private final NavBrowser browser;

  NavBrowserPropertyViewer (NavBrowser navBrowser)
  {
    browser = navBrowser;
  }

  public Displayable getBackDisplayable ()
  {
    return browser.mMapCanvas.getDisplayable();
  }
}
