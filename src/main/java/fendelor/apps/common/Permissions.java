/*
 * Holds the feature-permission bit mask and a ten-minute trial window. setPermission stores the
 * mask and starts a one-shot Timer when no timestamp is stored or the stored one is at least
 * TRY_TIME old. While that timer is pending, checks made with inform=true pass whatever the mask
 * says; when it fires, run clears mTimer and the mask alone decides. setCurrentTimeMillis writes
 * the timestamp that setPermission compares against, and the map-license check can rewrite the
 * mask from a content license.
 */
package fendelor.apps.common;

import java.util.Timer;
import java.util.TimerTask;

import fendelor.gui.AlertBox;
import fendelor.license.LicenseManager;
import fendelor.util.PropertyManagerMe;
import fendelor.util.StringHelper;

public class Permissions extends TimerTask
{

   /**
    * Single-bit flags that are ORed together into the mask.
    */
   public static final int PERMISSION_ZOOM_BIGGER_THAN_TWO = 1;
   public static final int PERMISSION_MAP_ROTATE = 2;
   public static final int PERMISSION_POI_SEARCH = 4;
   public static final int PERMISSION_MAP_LIC = 8;
   
   /**
    * 600000 ms.
    */
   public static final int TRY_TIME = 10 * 60 * 1000; // 10 Minuten
   static private Timer mTimer;
   static private int mPermissions;

   static public boolean getPERMISSION_ZOOM_BIGGER_THAN_TWO(int zoomLevel, boolean inform) 
   {
      // Zoom levels below 2 are always allowed; from 2 upward the zoom bit or a running trial with
      // inform set is needed.
      if (zoomLevel >= 2 && !testPermission(PERMISSION_ZOOM_BIGGER_THAN_TWO, inform))
      {
         if (inform)
         {
            String txt = "Diese Funktion benötigt die TrailNav 1.0 Vollversion (mehr dazu unter www.trailnav.example).";
            AlertBox.showInfo2("Version Info", txt, 5000);
         }
         return false;
      }
      return true;
   }

   static public boolean getPERMISSION_MAP_ROTATE(boolean inform)
   {
     return true;
   }

   static public boolean getPERMISSION_POI_SEARCH(boolean inform)
   {
      if (testPermission(PERMISSION_POI_SEARCH, inform))
         return true;
      else
      {
         if (inform)
         {
            String txt = "Diese Funktion benötigt die TrailNav 1.0 Vollversion (mehr dazu unter www.trailnav.example).";
            AlertBox.showInfo2("Version Info", txt, 5000);
         }
         return false;
      }
   }
   
   static public boolean getPERMISSION_MAP_LIC(int zoomLevel)
   {
  	 // When the content license is present, the mask becomes all four bits (15); otherwise only
  	 // the map-license bit is cleared and the other bits stay.
  	 if( LicenseManager.me().hasLicenseForContent(StringHelper.hex2bytes("030000002CA04B70EA670FCE95E9339A0AA47408")) ){ 
		   mPermissions = PERMISSION_MAP_LIC  | 
	    	              PERMISSION_MAP_ROTATE  |
	                      PERMISSION_POI_SEARCH  |
	                      PERMISSION_ZOOM_BIGGER_THAN_TWO;
		 } else mPermissions &= ~PERMISSION_MAP_LIC;
		 
     // Below zoom level 2 the map-license bit is required, and passing inform=false keeps the
     // trial from counting; level 2 and above always pass here.
     if (zoomLevel < 2 && !testPermission(PERMISSION_MAP_LIC, false)) 
		    return  false;
		 
      return true;
	 }

   static private boolean testPermission(int value, boolean inform)
   {
	  if (inform)
	  {
	        // The running trial grants permission only for checks made with inform=true.
	        if (mTimer != null) return true; // wants to know request but if trial has started the permission is granted
	  }
      return (mPermissions & value) != 0;
   }
   
   static public void setPermission(int permInfo)
   {
      mPermissions = permInfo;
      // Starting from TRY_TIME means a missing or unparsable timestamp starts the trial; a
      // timestamp 4 minutes old gives 240000 < 600000, and then no timer is started.
      long time = TRY_TIME;
      try
      {
         String currentTimeStr = PropertyManagerMe.getInstance().getProperty(PROPERTY_PERMISSION_TIME);
         if (currentTimeStr != null)
         {
            time = System.currentTimeMillis() - Long.parseLong(currentTimeStr);
         }
      }
      catch (Exception ex)
      {
      }

      if (time >= TRY_TIME)
      {
         mTimer = new Timer();
         // One-shot task; its run clears mTimer once TRY_TIME has passed.
         mTimer.schedule(new Permissions(), TRY_TIME);
      }
   }
   
   public static boolean hasAllPermissions() 
   {
      // The map-license bit is not needed for this to be true.
      return (mPermissions & PERMISSION_ZOOM_BIGGER_THAN_TWO) > 0 && 
              (mPermissions & PERMISSION_MAP_ROTATE) > 0 &&
              (mPermissions & PERMISSION_POI_SEARCH) > 0;
   }
   public static void setCurrentTimeMillis()
   {
     try
      {
        PropertyManagerMe.getInstance().setProperty(PROPERTY_PERMISSION_TIME, ""+System.currentTimeMillis());
      }
      catch (Exception ex)
      {
      }
   }
   
   
   public void run()
   {
      // Runs on the timer thread and ends the trial grant in testPermission.
      mTimer = null;
   }
   
   static public void initStatic()
   {
      // Cancels a pending trial, so inform checks go back to depending on the mask alone.
      if (mTimer != null) 
      {
         mTimer.cancel();
         mTimer = null;
      }
   }
   
   final static public String PROPERTY_PERMISSION_TIME = "PTIME";
}
