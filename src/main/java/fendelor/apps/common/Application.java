/*
 * Holds process-wide application state as statics: the single IApplication instance set through
 * setInstance, the names of the data directories, and whether commercial licenses are present.
 * initPermissions asks the license manager for that flag and turns it into a permission mask for
 * Permissions. There are also small helpers for the touch-screen check, probing whether a class
 * can be loaded, and requesting garbage collection.
 */
package fendelor.apps.common;

import fendelor.gui.GuiMaster;
import fendelor.license.LicenseManager;

public class Application
{
    //################################################################
    //###============ attributes =====================================
    //################################################################
    public static IApplication mApp;
    
    /**
     * Written only by initPermissions and false until that runs.
     */
    public static boolean mHasCommercialLicenses = false;
    
    //################################################################
    //###============ static ==========================================
    //################################################################

    public static final String DIR_APP    = "app";
    public static final String DIR_MAPS   = "maps";
    public static final String DIR_ATLAS  = "atlas";
    public static final String DIR_TRACKS = "tracks";
    public static final String DIR_TOUR   = "touren";
    public static final String DIR_NMS    = "nms";
    public static final String DIR_POIS    = "pois";

    //################################################################
    //###============ static ==========================================
    //################################################################
    public static void setInstance(IApplication app)
    {
        mApp = app;
    }
    
    public static IApplication getInstance()
    {
        return mApp;
    }
    
    public static boolean isTouchSrceen()
    {
        return GuiMaster.TOUCH_SUPPORT;
    }
    
    public static boolean testClass(String classname)
    {
        try
        {
            Class c = Class.forName(classname);
            // Class.forName loads and initializes the class, and every Throwable is caught,
            // including linkage errors for missing classes, so any failure reports false.
            return true;
        }
        catch (Throwable thr)
        {
            return false;
        }
    }
    
    
    //################################################################
    //###============ methods =========================================
    //################################################################
    public static final void gc()
    {
        // On touch builds no explicit collection is requested.
        if (!isTouchSrceen()) 
            System.gc( );
    }
    
  public static void initPermissions( boolean full ) {
     mHasCommercialLicenses = LicenseManager.me().isApemapLicense() ;
  	// A full request or a commercial license grants rotate, POI search and zoom (2|4|1 = 7);
  	// otherwise the mask is 0. Either way setPermission may also start the trial timer.
  	if (full || mHasCommercialLicenses) { 
  	   Permissions.setPermission(Permissions.PERMISSION_MAP_ROTATE  |
	                                     Permissions.PERMISSION_POI_SEARCH  |
	                                     Permissions.PERMISSION_ZOOM_BIGGER_THAN_TWO); 
    } else {
         Permissions.setPermission(0);
    }
  }
}
