package fendelor.apps.navBrowser;

import fendelor.gui.WmMenuList;

class NavBrowserMenuList2 extends WmMenuList
{
  private final NavBrowser browser;

  NavBrowserMenuList2 (NavBrowser navBrowser)
  {
    browser = navBrowser;
  }

  /**
   * Menu items the base list does not handle go to the browser; the event always counts as
   * consumed.
   */
  public boolean onItemSelected (boolean isMenuItem, Object item, int index)
  {
    if (super.onItemSelected (isMenuItem, item, index) == false)
    {
      if (isMenuItem)
        browser.commandAction (item);
    }
    return true;
  }
}
