/*
 * Describes one map read from a key/value manifest ("map.mf") and lists the maps found on the file
 * system. Each load parses the version-dependent reference sections and the pixel size; a details
 * load also fills a Details object with tiling, projection and encryption fields, and getDetail()
 * triggers it on first use. Pixel/coordinate conversions and containment tests rely on those
 * sections and on the Details projection. The static reload walks directories recursively, then
 * application roots and the local net map path, and saves every descriptor found to record store
 * group 1; canOpen checks license and content-key rules before a map is opened.
 */
package fendelor.map;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import fendelor.apps.common.ApplicationKey;
import fendelor.apps.common.ApplicationKeyBase;
import fendelor.io.NetContentLoader;
import fendelor.license.LicenseManager;
import fendelor.license.LicenseRS;
import fendelor.location.Coordinate;
import fendelor.location.GeoProjection;
import fendelor.location.MapProjectionBase;
import fendelor.location.ReferenceSection;
import fendelor.util.DirectoryManager;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.MyHashtable;
import fendelor.util.StringHelper;
import fendelor.util.VectorNS;

public class MapDescriptor extends MapDescriptorBase
{
    public static final int       RESTRICTION_MAX_MAP_WIDTH   =     0;
    public static final int       RESTRICTION_MAX_MAP_HEIGHT  =     0;
    
    /**
     * Compared against Details.mEncryptionMode, which comes from the EncryptionMode key for
     * manifest version 5 and up, or is set to HANDY_SPEC for older manifests with a nonzero
     * content key id.
     */
    public static final int       ENCRYPTION_MODE_NO          =     0;
    public static final int       ENCRYPTION_MODE_HANDY_SPEC  =     1;
    public static final int       ENCRYPTION_MODE_USER_SPEC   =     2;
    public static final int       ENCRYPTION_MODE_LICENSE     =     3;
    public static final int       ENCRYPTION_MODE_PROF        =     4;
    

    public static final int       MAP_MODE_LEGACY             = 0;
    public static final int       MAP_MODE_UTM                = 1;


    /**
     * Any file whose name contains this string is parsed as a map by reload; ATLAS_MANIFEST files
     * are only collected into the caller's atlasFiles vector.
     */
    private static final String  MAP_MANIFEST    		 = "map.mf";
    private static final String  ATLAS_MANIFEST    		 = "atlas.mf";
    private static final String  X_CAL                   = "XCal";
    private static final String  Y_CAL                   = "YCal";
    private static final String  MAP_NAME                = "MapName";
    private static final String  MAP_PREFIX              = "MapPrefix";
    private static final String  MAP_PATH                = "MapPath";
    private static final String  MAP_WIDTH               = "MapWidth";
    private static final String  MAP_HEIGHT              = "MapHeight";
    /**
     * The legacy corner keys are read only for manifest version 2 or lower; the "BottomRight" pair
     * becomes the third reference point at pixel (width, height).
     */
    private static final String  REF_POINT_TOP_LEFT_LAT  = "RefPointTopLeftLat";
    private static final String  REF_POINT_TOP_LEFT_LON  = "RefPointTopLeftLon";
    private static final String  REF_POINT_TOP_RIGHT_LAT = "RefPointTopRightLat";
    private static final String  REF_POINT_TOP_RIGHT_LON = "RefPointTopRightLon";
    private static final String  REF_POINT_BOTTOM_RIGHT_LAT = "RefPointBottomRightLat";
    private static final String  REF_POINT_BOTTON_RIGHT_LON = "RefPointBottomRightLon";
    private static final String  TILED_COL               = "TiledColumns";
    private static final String  TILED_ROW               = "TiledRows";
    private static final String  TILED_WIDTH             = "TiledWidth";
    private static final String  TILED_HEIGHT            = "TiledHeight";
    private static final String  TILED_DELIMITER         = "TiledDelimiter";
    private static final String  CONTENT_KEY_ID          = "ContentKeyId";
    
    /**
     * Version 6+ keys; content and license ids are stored as hex strings and decoded into bytes.
     */
    private static final String  CONTENT_ID              = "ContentId";
    private static final String  LICENSE_ID              = "LicenseId";    
    private static final String  REMOTEKEY_NR    		 = "Remotekeynr";
    private static final String  PROJECTION    			 = "Projection";
    private static final String  ENCRYPTION_MODE_ID      = "EncryptionMode";

    /**
     * Each section carries three reference points; the contains methods treat index 0 as top-left,
     * 1 as top-right and 2 as bottom-right.
     */
    private ReferenceSection[]   mReferenceSections        = null;

    /**
     * Read by every load, with or without details; hashCode, equals and containsPosition depend on
     * them.
     */
    public int                   mMapWidth;
    public int                   mMapHeight;

    /**
     * Stays null until a details load runs; getDetail() fills it lazily from getFilePath().
     */
    public Details               Detail;

    /**
     * The base constructor gets one of two values depending on whether the path contains "/net/";
     * the manifest is then loaded from pPath.
     */
    public MapDescriptor(String pPath, boolean pLoadDetails) throws  Exception
    {
        super(pPath.indexOf("/net/") == -1 ? 0x1 : 0xD );
        load(pLoadDetails, pPath);
    }

    public MapDescriptor(String pPath)  throws  Exception
    {
        this(pPath, true);
    }

    /**
     * Builds a descriptor from record-store bytes without details; the empty URL makes error
     * messages fall back to the nickname, and mRsId keeps the record id.
     */
    public MapDescriptor(byte[] pMap, int pRsId) throws  Exception
    {
        super(1);
        load(false, pMap, "");
        mRsId = pRsId;
    }

    /**
     * Returns 1 for manifest version 7 or higher, otherwise 0.
     */
    public int getPatchMode()
    {
        return mVersion >= 7 ? 0x1 : 0x0;
    }


    /**
     * Lazy details load; a checked failure is rethrown as a RuntimeException carrying only the
     * original message.
     */
    public Details getDetail()
    {
        try
        {
            if (Detail==null)
                load(true, getFilePath());
        }
        catch (Exception ex)
        {
            throw new RuntimeException( ex.getMessage());
        }
        return Detail;
    }

    /**
     * Reads record store group 1 for the given record id and returns the first descriptor.
     */
    public static MapDescriptorBase getMap(int rsId) throws  Exception {
        return MapDescriptorBase.loadRS(1, rsId)[0];
    }


    /**
     * Ratio of the ground distance spanned by 100 horizontal pixels on this map to the same span
     * on the other map: 50 m here against 25 m there gives 2.0. Both maps load their details if
     * needed.
     */
    public double getDiff(MapDescriptor map)
    {
        MapProjectionBase my = getDetail().mMapProjection;
        MapProjectionBase their = map.getDetail().mMapProjection;

        double k0 = my.toCoordinate(0, 0).distance(my.toCoordinate(100, 0));
        double k1 = their.toCoordinate(0, 0).distance(their.toCoordinate(100, 0));

        return k0 / k1;
    }

    /**
     * Returns null when the projection cannot be loaded or fails, logging without a UI message.
     */
    public Coordinate toCoordinate(int x, int y)
    {
        try
        {
        return getDetail().mMapProjection.toCoordinate(x, y);
        }
        catch (Exception ex)
        {
        	Log.logErrorNoUi( "toCoordinate() " + ex);
            return null;
        }
    }


    /**
     * On failure all three toXyPoint variants return a new array {0, 0}, so callers receive the
     * pixel origin rather than an exception.
     */
    public int[] toXyPoint(Coordinate worldCoordinate)
    {
        try
        {
            return getDetail().mMapProjection.toXyPoint(worldCoordinate);
        }
        catch (Exception ex)
        {
        	Log.logError( "toXyPoint() " + ex);
            return new int[] { 0, 0 };
        }
    }
    
    /**
     * The xy array is handed to the projection; on failure a fresh array is returned instead of
     * xy.
     */
    public int[] toXyPoint(Coordinate worldCoordinate, int[] xy)
    {
        try
        {
            return getDetail().mMapProjection.toXyPoint(worldCoordinate, xy);
        }
        catch (Exception ex)
        {
        	Log.logError( "toXyPoint() " + ex);
            return new int[] { 0, 0 };
        }
    }   
     
    public int[] toXyPoint(Coordinate worldCoordinate, int[] xy, int prec)
    {
        try
        {
        	return getDetail().mMapProjection.toXyPoint(worldCoordinate, xy, prec);
        }
        catch (Exception ex)
        {
        	Log.logError( "toXyPoint() " + ex);
            return new int[] { 0, 0 };
        }
    }     

    /**
     * Mixes the nickname hash with width and height by XOR; mMapNickName must be non-null here.
     */
    @Override
    public int hashCode()
    {
        return mMapNickName.hashCode() ^ mMapHeight ^ mMapWidth;
    }

    /**
     * Two descriptors are equal when their nicknames match and their hash codes match, i.e. the
     * same nickname and the same width XOR height.
     */
    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof MapDescriptor && ((MapDescriptor) obj).mMapNickName.equals(mMapNickName) && hashCode() == ((MapDescriptor) obj).hashCode();
    }

    /**
     * The base load runs first, and the version checks below read mVersion afterwards.
     */
    @Override
    protected void load(boolean details, MyHashtable keyValues, String mapUrl) throws Exception
    {
        super.load(details, keyValues, mapUrl);
        // Label for error messages: the URL, or the nickname when the URL is empty, as with the
        // byte-array constructor.
        String errorMessage = mapUrl != null ? mapUrl : "";

        if (errorMessage.equals("") && mMapNickName != null)
        {
            errorMessage = mMapNickName;
        }

        // Missing or malformed required keys surface as RuntimeExceptions and are rethrown as
        // checked exceptions prefixed with "MapDescriptor1".
        try
        {
            mMapWidth = keyValues.getIntThrow(MAP_WIDTH);
            mMapHeight = keyValues.getIntThrow(MAP_HEIGHT);

            // For a 1000x800 map the legacy section gets pixel x values {0, 1000, 1000} and y
            // values {0, 0, 800} for the three corners.
            if (mVersion <= 2)
            {
                Coordinate refPointTopLeft = new Coordinate(keyValues.getThrow(REF_POINT_TOP_LEFT_LAT), keyValues.getThrow(REF_POINT_TOP_LEFT_LON));
                Coordinate refPointTopRight = new Coordinate(keyValues.getThrow(REF_POINT_TOP_RIGHT_LAT), keyValues.getThrow(REF_POINT_TOP_RIGHT_LON));
                Coordinate refPointBottomLeft = new Coordinate(keyValues.getThrow(REF_POINT_BOTTOM_RIGHT_LAT), keyValues.getThrow(REF_POINT_BOTTON_RIGHT_LON));

                mReferenceSections = new ReferenceSection[] {new ReferenceSection(new int[] { 0, mMapWidth, mMapWidth }, new int[] { 0, 0, mMapHeight }, new Coordinate[] { refPointTopLeft, refPointTopRight, refPointBottomLeft })};
            }

            // RefSection0, RefSection1, ... are read in order until the first missing index, so a
            // gap ends the list; finding none at all is an error.
            if (mVersion >= 3)
            {
                Vector lVec = new Vector();

                for (int i = 0; ; i++)
                {
                    String txt = (String) keyValues.get("RefSection" + i);

                    if (txt == null)
                        break;

                    lVec.addElement(new ReferenceSection(txt));
                }
                mReferenceSections = new ReferenceSection[lVec.size()];
                for (int i = 0; i < mReferenceSections.length; i++)
                    mReferenceSections[i] = (ReferenceSection) lVec.elementAt(i);

                if (mReferenceSections.length <= 0) throw new Exception("No Reference Section found!");
            }
        }
        catch (RuntimeException ex)
        {
            throw new Exception ( "MapDescriptor1(\"" + errorMessage + "\") " + ex.getMessage());
        }

        // Without details the method stops here, and Detail keeps whatever it held before.
        if (!details)
            return;

        // An existing Detail is reused, so a repeated details load overwrites its fields in place.
        if (Detail==null)
            Detail = new Details();

        try
        {
            Detail.mMapName = keyValues.getThrow(MAP_NAME).toString();
            Detail.mMapPrefix = keyValues.getThrow(MAP_PREFIX).toString();

            Detail.mMapPath = keyValues.getThrow(MAP_PATH).toString();
            // The Projection key exists only from version 4; older manifests pass null to the
            // projection factory.
            if (mVersion >= 4)
            {
                Detail.mMapProjection = MapProjectionBase.create(keyValues.getThrow(PROJECTION), mReferenceSections);
            }
            else
            {
                Detail.mMapProjection = MapProjectionBase.create(null, mReferenceSections);
            }

            Detail.mTiledColumns = keyValues.getIntThrow(TILED_COL);
            Detail.mTiledRows = keyValues.getIntThrow(TILED_ROW);
            Detail.mTiledWidth = keyValues.getIntThrow(TILED_WIDTH);
            Detail.mTiledHeight = keyValues.getIntThrow(TILED_HEIGHT);

            // Read with getInt rather than getIntThrow; a zero delimiter makes getImageName build
            // flat tile names.
            Detail.mTiledDelimiter = keyValues.getInt(TILED_DELIMITER);

            Detail.mContentKeyId = keyValues.getInt(CONTENT_KEY_ID);
            // Version 5+ states the mode directly; older manifests imply HANDY_SPEC whenever a
            // content key id is set.
            if (mVersion >= 5) {
            	Detail.mEncryptionMode = keyValues.getInt(ENCRYPTION_MODE_ID);
            } else {
            	if (Detail.mContentKeyId != 0)
            		Detail.mEncryptionMode = ENCRYPTION_MODE_HANDY_SPEC;
            }

            // Blank or missing hex ids leave mContentId and mLicenseId null, which canOpen passes
            // on to the license lookup.
            if (mVersion >= 6) {
                String contentId = keyValues.getString(CONTENT_ID);
                if (contentId != null && contentId.trim().length() > 0)
                	Detail.mContentId = StringHelper.hex2bytes(contentId);
                
                String licenseId = keyValues.getString(LICENSE_ID);
                if (licenseId != null && licenseId.trim().length() > 0)
                	Detail.mLicenseId = StringHelper.hex2bytes(licenseId);
                
                Detail.mRemotekeynr = keyValues.getInt(REMOTEKEY_NR);
            }
            
            
            

            // Meters per pixel: a GeoProjection supplies its cell size; otherwise the ground
            // distance from pixel (0,0) to (0, mMapWidth) is divided by the width, so 2000 m over
            // 1000 px gives 2.0.
            if (Detail.mMapProjection instanceof GeoProjection)
            {
                Detail.mPixelMeterFactor = ((GeoProjection) Detail.mMapProjection).mCelSize;
            }
            else
            {
                double laenge = Detail.mMapProjection.toCoordinate(0, 0).distance(Detail.mMapProjection.toCoordinate(0, mMapWidth));
                Detail.mPixelMeterFactor = laenge / mMapWidth;
            }

            
        }
        catch (RuntimeException ex)
        {
            // Failures in the details part are prefixed with "MapDescriptor2" to tell them apart
            // from the first stage.
            throw new Exception ( "MapDescriptor2(\"" + errorMessage + "\") " + ex.getMessage());
        }
    }


    public String getMapIconName()
    {
        if (mMapIconName.indexOf(".") > 0)
        {
            String mapIconName = mMapPath + mMapIconName;
            if (Icons.getIcon(mapIconName, false) != null)
            {
                return mapIconName;
            }

            int pos = mMapPath.lastIndexOf('/');
            if (pos != -1)
            {
                pos = mMapPath.substring(0, pos).lastIndexOf('/') + 1;
                if (pos > 1)
                {
                    mapIconName = mMapPath.substring(0, pos) + mMapIconName;
                    if (Icons.getIcon(mapIconName, false) != null)
                    {
                        return mapIconName;
                    }
                }
            }
        }

        return "l_MAP.png";
    }

    /**
     * mMapPath is expected to end with a slash so the manifest name can be appended directly.
     */
    public String getFilePath()
    {
        if (mMapPath != null)
        {
            return mMapPath + MAP_MANIFEST;
        }

        return MAP_MANIFEST;
    }

    /**
     * FileConnection.getPath() gives the containing directory with a trailing slash, so mMapPath
     * becomes that directory's file URL.
     */
    public void load(boolean details, FileConnection file) throws Exception
    {
        super.load(details, file);
        mMapPath = "file://" + file.getPath();
    }

    /**
     * Versions 2 and lower are bumped to 3 before serializing, because the reference points are
     * written as RefSectionN lines that only the version 3+ parser reads. Including details forces
     * a details load.
     */
    public String toString(boolean includeDetails)
    {
        StringBuffer b = new StringBuffer(512);

        if (mVersion <= 2)
        {
            mVersion = 3;
        }
        b.append(super.toString(includeDetails));
        b.append("\n");

        b.append(MAP_WIDTH).append("=").append(mMapWidth).append("\n");
        b.append(MAP_HEIGHT).append("=").append(mMapHeight).append("\n");

        if (mReferenceSections != null)
        {
            for (int i = 0; i < mReferenceSections.length; i++)
            {
                b.append("RefSection" + i).append("=").append(mReferenceSections[i].toString()).append("\n");
            }
        }

        if (includeDetails == false)
        {
            return b.toString();
        }

        Details det = getDetail();
        b.append("\n");
        b.append(MAP_NAME).append("=").append(det.mMapName).append("\n");
        b.append(MAP_PREFIX).append("=").append(det.mMapPrefix).append("\n");

        b.append(TILED_COL).append("=").append(det.mTiledColumns).append("\n");
        b.append(TILED_ROW).append("=").append(det.mTiledRows).append("\n");

        b.append(TILED_WIDTH).append("=").append(det.mTiledWidth).append("\n");
        b.append(TILED_HEIGHT).append("=").append(det.mTiledHeight);

        return b.toString();
    }



    /**
     * Recursive scan over one URL. A directory holding map.mf yields only that manifest. Otherwise
     * atlas.mf is recorded when atlasFiles is given, and the directory's entries are scanned. A
     * file whose name contains map.mf becomes a descriptor without details, and its parse errors
     * are appended to pErrors.
     */
    private static void reload(String pAtlasPath, StringBuffer pErrors, Vector pResult, Vector atlasFiles) throws  Exception
    {
        final String MANIFEST_SUFFIX = MAP_MANIFEST;

        String name;
        FileConnection file = (FileConnection) Connector.open(pAtlasPath, Connector.READ);
        try
        {

        if (file.exists())
        {
            if (file.isDirectory())
            {
                String manifestUrl = file.getURL() + MANIFEST_SUFFIX;
                if (DirectoryManager.doesFileExist(manifestUrl))
                {
                    reload(manifestUrl, pErrors, pResult, atlasFiles);
                }
                else
                {
                	String waManifestUrl = file.getURL() + ATLAS_MANIFEST;
                	if (atlasFiles != null)
                		if (DirectoryManager.doesFileExist(waManifestUrl)) {
                			atlasFiles.addElement(waManifestUrl);
                		}
                		
                    // Listing includes hidden entries; JSR-75 returns directory names with a
                    // trailing slash, so appending a name to the directory URL forms the child
                    // URL.
                    Enumeration subFiles = file.list("*", true);

                    while (subFiles.hasMoreElements())
                    {
                        name = subFiles.nextElement().toString().toLowerCase();
                        // descend into directories and map manifests only
                        if (name.indexOf('.') == -1 || name.indexOf(MANIFEST_SUFFIX) != -1)
                        {
                            reload(file.getURL() + name, pErrors, pResult, atlasFiles);
                        }
                    }
                }
            }
            else if (file.getName().indexOf(MAP_MANIFEST) != -1)
            {
                try
                {
                    String mapUrl = file.getURL();
                    MapDescriptor mapdesc = new MapDescriptor(mapUrl, false);
                    pResult.addElement(mapdesc);
                }
                catch (Exception ex)
                {
                    if (pErrors != null)
                    {
                        pErrors.append("\n\n");
                        pErrors.append(ex.getMessage());
                    }
                }
            }
        }
        }
        finally
        {
            // The connection is closed even when recursion or parsing throws.
            file.close();
        }
    }


    private static boolean isLogicalPath(String pUrl) {
    	return pUrl.indexOf(':', 5) > 0;
    }


    /**
     * Scans the given path, then each root's application path plus "maps/" of the same
     * logical/physical kind, then the local net map path. All results are saved to record store
     * group 1 and returned.
     */
    public static MapDescriptorBase[] reload(String pAtlasPath, StringBuffer pErrors, Vector atlasFiles, boolean reloadFromNet) throws Exception
    {
        Vector result = new Vector();
        reload(pAtlasPath, pErrors, result, atlasFiles);

        boolean isLogical = isLogicalPath(pAtlasPath);
        
        DirectoryManager.DirectoryItem[] appDirs = DirectoryManager.getFileSystemRoots();
        for (int i = 0; i < appDirs.length; i++)
		{
			try 
			{
				if (appDirs[i].mAppPath != null) {
					String path = StringHelper.ensureSlashAtTheEnd(appDirs[i].mAppPath) + "maps/";
					// Only the exact given path is skipped, and a failing root is logged without
					// stopping the scan of the others.
					if (isLogical == isLogicalPath(path) && !path.equals(pAtlasPath))
						reload(path, pErrors, result, atlasFiles);
				}
			} catch (Exception e) {
				Log.println("E = " +  e.toString());
			}
		}

        try
        {
        	NetContentLoader loader=NetContentLoader.getInstance();
        	// Network access is allowed only when reloadFromNet is set, and the previous setting
        	// is restored in the finally block.
        	boolean old = loader.isDontConnect();
        	try
        	{
        	if (reloadFromNet)
        		loader.dontConnect(false);
        	else
        		loader.dontConnect(true);
        	String netPath = MapLoader.getLocalMapPath();
        	if (netPath != null) {
                String path = StringHelper.ensureSlashAtTheEnd(netPath);
                Vector netAtlasFiles = new Vector();
                reload(path, pErrors, result, atlasFiles);                	
        	}
        	}
        	finally
        	{
        	loader.dontConnect(old);
        	}
        }
        catch (Exception ex)
        {
        	Log.logErrorNoUi("Net reload", ex);
        }


        MapDescriptorBase[] descriptors = convert(result);
        saveRS(1, descriptors);

        return descriptors;
    }


    /**
     * Returns the descriptors saved by the last reload without scanning the file system.
     */
    public static MapDescriptorBase[] load() throws  Exception
    {
        return loadRS(1);
    }

    public MapDescriptor getMapDescriptor()
    {
        return this;
    }

    /**
     * Returns 0 when the map may be opened, 1 on a content-key failure (with a message appended to
     * msg if given) and 2 when the required license is missing, has a different remote key number
     * or cannot be looked up.
     */
    public int canOpen(StringBuffer msg)
    {
    	Details details = getDetail();
    	boolean maybe = true;
        if (details.mEncryptionMode == ENCRYPTION_MODE_LICENSE) {
        	try {
            	LicenseRS licenseRS = LicenseManager.me().findLicense(details.mContentId);
            	if (licenseRS == null)
            		return 2;
            	if (licenseRS.mRemoteKeyNr != details.mRemotekeynr)
            		return 2;
            }catch(Exception e){
            	return 2;
            }
        	maybe = false;
        }
        
        // PROF mode with remote key number 0 is accepted outright; a nonzero number is logged and
        // falls through to the content-key check.
        if (details.mEncryptionMode == ENCRYPTION_MODE_PROF) {
        	if (details.mRemotekeynr == 0) {
        		maybe = false;
            } else {
            	Log.logErrorNoUi("EncryptionMode: ENCRYPTION_MODE_PROF with remotekeynr!=0 ist not implemented yet!" + 
            			details.mRemotekeynr);
            	
            }
        }

        if (!maybe)
        	return 0;
        
    	// A content key id of 0 means the map is not bound to a device key.
    	if (details.mContentKeyId == 0)
    		return 0;

    	ApplicationKeyBase.KeyPair keyPair = null;
    	try {
        	keyPair = ApplicationKey.createContentKey(null, details.mRemotekeynr); 
        }
        catch (Exception ex)
        {
        	Log.logErrorNoUi("Could not create ContentKey!");
            if (msg != null)
                msg.append("0118 ContentKey konnte nicht erzeugt werden!");

            return 0x1;
        }
		// The key created for the map's remote key number must carry the same id the map was built
		// with.
		if (keyPair.KeyId != details.mContentKeyId) {
			Log.logErrorNoUi("ContentkeyId (device): " + keyPair.KeyId);
			Log.logErrorNoUi("mContentKeyId(device): " + details.mContentKeyId);
			if (msg != null)
                msg.append("0117 Karte wurde f\u00fcr ein anderes Telefon erzeugt!");
			return 0x1;
		}

        return 0x0;
    }


    /**
     * Returns the pixel only when it lies strictly inside the map: with width 1000, x = 0 and x =
     * 1000 are rejected, while x = 999 is accepted.
     */
    public int[] containsPosition(Coordinate pPosition)
    {
		int[] pixel = null; 
		try {
	    	pixel = getDetail().mMapProjection.toXyPoint(pPosition);
		}
		catch (Exception ex)
		{
			Log.logError( "toXyPoint() " + ex);
	    	return null;
		}
		
    	return (pixel != null && pixel[0] > 0 && pixel[1] > 0 && mMapWidth > pixel[0] && mMapHeight > pixel[1]) ? pixel:null;
    }


    /**
     * Tests against the box spanned by points 0 and 2 of each section; a map without sections
     * accepts every position.
     */
    public boolean contains3DLocation(Coordinate pPosition)
    {
        if (mReferenceSections == null || mReferenceSections.length < 1)
            return true;

        for (int i = 0; i < mReferenceSections.length; i++)
        {
            ReferenceSection section = mReferenceSections[i];
            Coordinate tl = section.mRefPoints[0].mWorldCoordinate;
            Coordinate br = section.mRefPoints[2].mWorldCoordinate;

            if (pPosition.contains(tl, br)) return true;
        }
        return false;
    }

    /**
     * Like contains3DLocation but passes all three reference points to the containment test.
     */
    public boolean containsLocation(Coordinate pos)
    {
        if (mReferenceSections == null || mReferenceSections.length < 1)
            return true;

        for (int i = 0; i < mReferenceSections.length; i++)
        {
            ReferenceSection section = mReferenceSections[i];
            Coordinate tl = section.mRefPoints[0].mWorldCoordinate;
            Coordinate tr = section.mRefPoints[1].mWorldCoordinate;
            Coordinate br = section.mRefPoints[2].mWorldCoordinate;

            if (pos.contains(tl, tr, br)) return true;
        }
        return false;
    }

    /**
     * Samples long tracks: with 100 coordinates the step is 32, so indices 0, 32, 64 and 96 are
     * tested, followed by the last element, 99.
     */
    public boolean containsLocation(VectorNS pos)
    {
    	int size = pos.size();
    	int modulo = 1;
    	
    	if (size > 32)
    		modulo = 32;
    	
    	Object[] elements = pos.getAllElements();
		for (int i = 0; i < size; i+=modulo)
    	{
    		if (containsLocation((Coordinate) elements[i]))
    			return true;
    	}
		
    	return containsLocation((Coordinate) pos.elementAt(size - 1));
    }


    /**
     * Fields filled by a details load of the manifest; the tile helpers assume nonzero tile sizes.
     */
    public static class Details
    {
        public String    mMapName;
        public String    mMapPrefix;
        public String    mMapPath;

        public int       mTiledColumns;
        public int       mTiledRows;

        public int       mTiledWidth;
        public int       mTiledHeight;

        /**
         * Defaults of 1.0 that load does not change.
         */
        public float     mXCal = 1.0f;
        public float     mYCal = 1.0f;
        public int       mTiledDelimiter;
        public int       mContentKeyId;
        public int		 mEncryptionMode;
        public byte[]	 mContentId;
        public byte[]	 mLicenseId;
        public int 		 mRemotekeynr;
        
        public MapProjectionBase mMapProjection = null;
        /**
         * Meters per pixel, as computed at the end of the details load.
         */
        public double mPixelMeterFactor;
        
        /**
         * Integer division: with a tile width of 256, pixel x 600 falls in column 2.
         */
        public int toCol(int pX)
        {
        	return pX/mTiledWidth;
        }
        
        public int toRow(int pY)
        {
        	return pY/mTiledHeight;
        }
            

        /**
         * Converts pixel positions to tile column and row before building the name.
         */
        public String getImageNameFromXY(String pPath, int pX, int pY)
        {
            return getImageName(pPath, ((pX / mTiledWidth)), ((pY / mTiledHeight)), "");
        }
        
        public String getImageNameFromXY(String pPath, int pX, int pY, String szSuffix)
        {
            return getImageName(pPath, ((pX / mTiledWidth)), ((pY / mTiledHeight)), szSuffix);
        }        
        
        /**
         * The default suffix is ".npg", and the map's own path is used when no path is given.
         */
        public String getImageName(int x, int y)
        {
            return getImageName(null, x, y, ".npg");
        }

        public String getImageName(String pPath, int pCol, int pRow)
        {
            return getImageName(pPath, pCol, pRow, ".npg");
        }

        /**
         * With delimiter t two subdirectory levels are added: for t = 10, col 123 and row 47 the
         * name is "2_0/12_4/map_123_47.npg" after the path. With t = 0 it is just
         * "map_123_47.npg".
         */
        public String getImageName(String pPath, int pCol, int pRow, String szSuffix)
        {

            StringBuffer strBuff = new StringBuffer();
            int dl = mTiledDelimiter * 5;
            int t = mTiledDelimiter;

            if (pPath == null) pPath = mMapPath;

            strBuff.append(pPath);

            if (dl != 0)
            {
                strBuff.append((pCol / dl)).append("_");
                strBuff.append((pRow / dl)).append("/");

                strBuff.append((pCol / t)).append("_");
                strBuff.append((pRow / t)).append("/");
            }

            strBuff.append("map_").append(pCol).append("_").append(pRow);

            strBuff.append(szSuffix);

            return strBuff.toString();
        }

    }

}
