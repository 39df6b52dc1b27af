/*
 * Once the logo screen ends, runs the browser's first-start routine only when checkApp passes,
 * then always clears the browser's mIsNew flag.
 */
package fendelor.apps.navBrowser;

import fendelor.gui.LogoCanvas;

class NavBrowserLogoCanvas extends LogoCanvas
{
  private final NavBrowser browser;

  NavBrowserLogoCanvas (NavBrowser navBrowser, String s1, String s2)
  {
    super (s1, s2);
    browser = navBrowser;
  }

  public void postInvoke ()
  {
    if (browser.checkApp ())
    {
      browser.tryFirstStart ();
    }
    browser.mIsNew = false;

  }

}
