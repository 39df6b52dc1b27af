/*
 * Shows the build information through BuildInfo.about on a ThreadLight worker, which receives the
 * given message for failures.
 */
package fendelor.apps.navBrowser;

import fendelor.util.BuildInfo;
import fendelor.util.ThreadLight;

class NavBrowserAboutThread extends ThreadLight
{
  private final NavBrowser browser;

  NavBrowserAboutThread (NavBrowser navBrowser, String exceptionMessage)
  {
    super (exceptionMessage);
    browser = navBrowser;
  }

  public void runProtected () throws Exception
  {
    BuildInfo.about ();
  }
}
