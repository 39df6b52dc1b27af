/*
 * Maps directory keys of the navbr application to directory paths. The constructor binds the
 * manager to the navbr directory name and the shared PropertyManagerMe instance. Lookups go first
 * to the inherited DirectoryManager and then resolve the keys maps, atlas, tracks, touren, nms and
 * pois as subdirectories of the application directory through getXxxDirectory. A key that neither
 * level handles raises a WmException.
 */
package fendelor.apps.navBrowser;

import fendelor.util.DirectoryManager;
import fendelor.util.PropertyManagerMe;
import fendelor.util.WmException;

/**
 * Handle directories for application navbr browser
 * 
 *
 */
public class NavBrowserDirectoryManager extends DirectoryManager{

	/**
	 * Name of the application &gt;directory in filesystem&lt;.
	 */
	public static final String DIR_APP_NAME="navbr";
	
	/**
	 * Directory names for id of directories.
	 */
	public static final String DIR_APP="app";
	public static final String DIR_MAPS="maps";
	public static final String DIR_ATLAS="atlas";
	public static final String DIR_TRACKS="tracks";
	public static final String DIR_TOUR="touren";
	public static final String DIR_NMS="nms";
	public static final String DIR_POIS="pois";

	/**
	 * Standard constructor
	 */
	public NavBrowserDirectoryManager() throws Exception{
		super(DIR_APP_NAME, PropertyManagerMe.getInstance());
	}
	
	/**
	 * Get necessary directory.
	 * @param pDirKey key for directory
	 * @return appropriate filename
	 * @throws Exception
	 */
	public String getDirectory(String pDirKey) throws Exception{
		// The base class result wins whenever it is non-null; the application keys below are only
		// compared when the base returns null for the key.
		String dirName=super.getDirectory(pDirKey);
		if(dirName!=null)
			return(dirName);
		if(pDirKey.equals(DIR_MAPS))
			return getXxxDirectory("maps", getAppDirectory(), DIR_MAPS, false, true);
		if(pDirKey.equals(DIR_ATLAS))
			return getXxxDirectory("atlas", getAppDirectory(), DIR_ATLAS, false);
		if(pDirKey.equals(DIR_TRACKS))
			return getXxxDirectory("tracks", getAppDirectory(), DIR_TRACKS, false);
		if(pDirKey.equals(DIR_NMS))
			return getXxxDirectory("nms", getAppDirectory(), DIR_NMS, false);
		if(pDirKey.equals(DIR_TOUR))
			return getXxxDirectory("touren", getAppDirectory(), DIR_TOUR, false);
		if(pDirKey.equals(DIR_POIS))
			return getXxxDirectory("pois", getAppDirectory(), DIR_POIS, false);		
		throw new WmException("0012 NavBrowserApplication.getDirectory(\"@\") Unkown directory!", pDirKey);
		
	}

}
