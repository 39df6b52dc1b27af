/*
 * Reacts to a property change on a new ThreadLight by reading the named property as a boolean:
 * true sends NMEA logging to nmea.txt in the app directory, false turns it off by passing null.
 */
package fendelor.apps.navBrowser;

import fendelor.util.IPropertyListener;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.ThreadLight;

class NavBrowserPropertyListener implements IPropertyListener
{
  private final NavBrowser browser;

  NavBrowserPropertyListener (NavBrowser navBrowser)
  {
    browser = navBrowser;
  }

  public void propertyChanged (final String name) throws Exception
  {
    ThreadLight tl = new ThreadLight ()
    {
      public void runProtected () throws Exception
      {
        if (PropertyManagerMe.getInstance().getPropertyBool (
              name))
          Log.setNmeaLogFile (NavBrowser.This.mDirectoryManager
            .getAppDirectory () + "nmea.txt");
        else
          Log.setNmeaLogFile (null);
      }
    };
    tl.start ();
  }
}
