/*
 * NavBrowser variant that returns fixed values: plugin support 31 and menu item size 3.
 */
package fendelor.apps.navBrowserTour;

import fendelor.apps.navBrowser.NavBrowser;

public class NavBrowserTour extends NavBrowser {

	@Override
	public int getPluginSupport(){
		return(31);
	}
	
	@Override
	public int getMenuItemSize(){
		return(3);
	}

}
