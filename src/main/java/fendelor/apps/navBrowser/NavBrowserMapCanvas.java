package fendelor.apps.navBrowser;

import fendelor.map.MapCanvas2D;

/**
 * Map canvas of the navbr browser that forwards closing a track to the browser.
 */
class NavBrowserMapCanvas extends MapCanvas2D   {

	private final NavBrowser navBrowser;
	
	NavBrowserMapCanvas(NavBrowser navBrowser) throws Exception{
		this.navBrowser=navBrowser;
	}


	/**
	 * Closing a track is handled by the browser, not by the canvas itself.
	 */
	public void closeTrack() {
		navBrowser.closeTrackApp();
	}
	
}
