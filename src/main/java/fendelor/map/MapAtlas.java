package fendelor.map;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import fendelor.apps.common.Application;
import fendelor.location.Coordinate;
import fendelor.util.LoadableObject;
import fendelor.util.Log;
import fendelor.util.MyHashtable;
import fendelor.util.VectorNS;
import fendelor.util.WmException;

/**
 * Contains Maps for one "reference Flight".<BR>
 * Warning:<BR>
 *   if a MapAtlas is loaded, its mapnames are resolved to Maps by name.
 *   It doesn't matter if there are more Maps with the same Name, so it
 *   may be a problem for some special Atlanten.
 */
public class MapAtlas extends MapDescriptorBase {
	/**
	 * Keys in the atlas file are these prefixes plus a running index from 0, e.g. mapType0 and
	 * mapName0 for the first reference.
	 */
	private static final String MAP_NAME = "mapName";
	private static final String MAP_TYPE = "mapType";
    private static final String DEFAULT_TYPE = "default";

	/**
	 * Holds MapReference entries in file order; after resolveMapnames only the ones whose name
	 * matched a MapDescriptor remain.
	 */
	public Vector mMaps = new Vector (); // of type MapReference
	/**
	 * Index into mMaps that selects the sub-map used by getMapDescriptor(), canOpen and
	 * getCurrentMapType.
	 */
	public int mCurrentMapIdx = 0;
    //* Options for caller ---------------------------
	public final static int INCLUDE_ATLANTEN = 1;
	public final static int INCLUDE_MAPS = 2;
	public final static int FORCE_RELOAD = 4;
	public final static int SORT_ASCENDING = 8;
	public final static int INCLUDE_USED_MAPS = 16;
    public final static int INCLUDE_ONLINE = 32;
    public final static int ONLY_ONLINE = 64;
    public final static int ONLY_3D = 128;

    /**
     * Create and load an Atlas.
     * @param filename full URL of the file
     * @throws Exception
     */
	public MapAtlas(String filename) throws Exception {
        // A URL containing "/net/" passes 14 to the base and any other passes 2; 2 is also the
        // record store number the atlas list is saved to and loaded from.
        super(filename.indexOf("/net/") == -1 ? 2 : 14);
        load(true, filename);
	}

    /**
     * Builds an atlas from a record store entry; the record id is kept in mRsId after loading.
     */
    public MapAtlas(byte[] buffer, int rsid) throws Exception {
        super(2);
        load(false, buffer, "");
        mRsId = rsid;
    }

	/**
	 * Reads references until the first index with no mapType key. With mapType0, mapType1 and
	 * mapType3 present, only two references are read.
	 */
	protected void load(boolean useRS, MyHashtable install, String filename) throws Exception {
		super.load(useRS, install, filename);
		int index = 0;
		// A type without its matching mapName makes getThrow throw; reading then stops and the
		// references read so far are kept.
		try {
			/* read the map references into mMaps */
			String tmapType;
			String tmapName;
			while (true) {
				tmapType = (String)install.get(MAP_TYPE + index);
                if (tmapType == null) {
					break;
				}
                tmapName = install.getThrow(MAP_NAME + index);
				MapReference tmapref = new MapReference(tmapType, tmapName);
				mMaps.addElement(tmapref);
				index++;
			}
		} catch (Exception e) {	}
	}

	/**
	 * Rebuilds the list of atlases from the given net atlases and the atlas
	 * directory and stores it in the record store.
	 * @param tRootDir the atlas directory
	 * @param tNetMapList URLs of online atlases, may be null
	 * @return the loaded atlases
	 * @throws Exception
	 */
	private static MapDescriptorBase[] reload(String tRootDir, Vector tNetMapList) throws Exception {
		Vector tAtlases  = new Vector();
		FileConnection tFile = (FileConnection)Connector.open(tRootDir, Connector.READ);
		try {

		// Online atlases are added first, so they come before the directory's atlases in the saved
		// list.
		if (tNetMapList != null) {
			for (int i = 0; i < tNetMapList.size(); i++) {
				tAtlases.addElement(new MapAtlas((String)tNetMapList.elementAt(i)));
			}
		}
		// A missing atlas directory is not an error; only the online atlases are then saved.
		if (tFile.exists() == true) {
			if (tFile.isDirectory() == false)
				throw new WmException("0058 MapAtlas.reload() - Root must be a diretory!");
			String          tAtl = null;
			Enumeration tFiles = tFile.list("*", true/*inclhidden*/);
			while(tFiles.hasMoreElements()){
				// File names are lowercased before being appended to the directory URL.
				tAtl = tFiles.nextElement().toString().toLowerCase();
				if (tAtl.charAt(0) == '.') continue;
				// Directory URLs from FileConnection end with '/', so concatenation yields the
				// file URL.
				tAtl = tFile.getURL() + tAtl;
				tAtlases.addElement(new MapAtlas(tAtl));
			}
		}
		} finally {
		tFile.close();
		}
      MapDescriptorBase[] tAtls = MapDescriptorBase.convert(tAtlases);
      // Replaces the stored atlas list, so load() returns it without scanning the directory.
      MapDescriptorBase.saveRS(2, tAtls);
        return tAtls;
    }

    /**
     * Loads all atlases from the record store.
	 * @return an array containing a MapAtlas object for each stored Atlas
	 * @throws Exception
	 */
	public static MapDescriptorBase[] load() throws Exception {
			return MapDescriptorBase.loadRS(2);
    }

    /**
     * Maps must already be loaded, because every atlas resolves its names against tMapDescr.
     */
    private static void resolveMapnames(MapDescriptorBase[] tMapDescr, MapDescriptorBase[] tAtlanten) throws Exception
    {
        Hashtable tHash = LoadableObject.array2hash(tMapDescr);
        for (int i=0; i<tAtlanten.length; i++)
        {
            MapAtlas tAtlas = (MapAtlas) tAtlanten[i];
            tAtlas.resolveMapnames(tHash);
        }
    }

	/**
	 * Drops references whose name has no MapDescriptor, also when the name belongs to an atlas,
	 * and binds the rest. Each call raises the usage count of every bound map once more.
	 */
	private void resolveMapnames(Hashtable tHash) throws Exception {
		int i = 0;
		while (i < mMaps.size()) {
			MapReference tMapRef = (MapReference)mMaps.elementAt(i);
			Object tObj = tHash.get(tMapRef.mMapName.toLowerCase());
			if (tObj == null || (tObj instanceof MapDescriptor)==false) {
                // not all Atlas-Maps are available on this Device
				mMaps.removeElementAt(i);
				// Offsets the i++ below, so the element shifted into slot i is examined next.
				i--;
			} else {
				tMapRef.mMap = (MapDescriptor)tObj;
				tMapRef.mMap.mUsageCount++;
			}
			i++;
		}
	}

    /**
     * Writes the same mapNameN and mapTypeN keys that load reads, renumbered from 0 over the
     * remaining references.
     */
    public String toString(boolean tShort) {
        StringBuffer tReturn = new StringBuffer(512);
		tReturn.append(super.toString(tShort)).append("\n");
		Enumeration tEnum = mMaps.elements();
		int tCnt = 0;
		while (tEnum.hasMoreElements()) {
			MapReference tMapRef = (MapReference)tEnum.nextElement();
			tReturn.append(MAP_NAME + tCnt + "=").append(tMapRef.mMapName).append("\n");
			tReturn.append(MAP_TYPE + tCnt + "=").append(tMapRef.mMapType).append("\n");
			tCnt++;
		}
		return tReturn.toString();
	}

    /**
     * Loads only the atlas at the given record index of the atlas store; its map names are left
     * unresolved.
     */
    public static MapDescriptorBase getMap(int index) throws Exception {
        MapDescriptorBase[] atlas = MapDescriptorBase.
                loadRS(2, index); 
        return atlas[0];
    }

    /*
     * Gibt den Map-Descriptor zur Id zurück.
     * Ein Atlas wird durch ein '@' am Anfang gekennzeichnet.
     */
    public static MapDescriptorBase getMap(String nickName) throws Exception {

        boolean onlyAtlas = false;
        if (nickName.startsWith("@")) {
            onlyAtlas = true;
            nickName = nickName.substring(1, nickName.length());
        }
        // Ids are record numbers: "@3" gives atlas record 3 with its maps resolved, "3" gives map
        // record 3. A non-numeric id throws NumberFormatException.
        int rsRecord = Integer.parseInt(nickName);
        if (onlyAtlas == true) {
            MapAtlas atlas = (MapAtlas)getMap(rsRecord);
            if (atlas != null) {
                atlas.resolveMapnames(LoadableObject.array2hash(MapDescriptor.load()));
            }
            return atlas;
        } else {
			return MapDescriptor.getMap(rsRecord);
        }
                 
    }
 
    /**
     * Searches the map that contains the current position, is not equivalent
     * to the current map and has the biggest difference to it.
     * @param currentMap the current map
     * @param currentPos the current position
     * @param maps the maps to search, all maps and atlases if null
     * @return the found map or null
     */
    public static MapDescriptorBase findNextMap(MapDescriptorBase currentMap, 
                    Coordinate currentPos, MapDescriptorBase[] maps) {
        MapDescriptorBase tMap = null;
        // Starting at 0 means a candidate is chosen only if its difference is positive; if every
        // difference is 0 the result is null.
        double tMaxDiff = 0;
        // Any exception, including one from a null currentMap, is logged and the best map found up
        // to that point is returned.
        try {            
            MapDescriptor tCurrentMapDescr = currentMap.getMapDescriptor(); // get current map
            if (maps == null)
                maps = MapAtlas.getMaps(INCLUDE_ATLANTEN | INCLUDE_MAPS);
            for (int i=0; i<maps.length; i++) {
                MapDescriptor tMapDescr = maps[i].getMapDescriptor();
                // Prefix match: a candidate is skipped when the current nickname starts with its
                // nickname, e.g. current "AB12" skips candidate "AB".
                if (currentMap.mMapNickName.startsWith(tMapDescr.mMapNickName)) {
                    continue; // map is equivalent => take next map
                }                
                if (tMapDescr.containsPosition(currentPos) != null)
                {               
                    double tDiff = tCurrentMapDescr.getDiff(tMapDescr);
                    if (tMaxDiff<tDiff) {
                        tMaxDiff = tDiff;
                        tMap = maps[i];
                    }
                }
            }
        } catch (Exception e) {
            Log.logErrorNoUi("", e);
        }
        
        return tMap;
    }

    
    /**
     * Keeps the input order and drops maps that do not contain pCenterPos.
     */
    public static MapDescriptorBase[] filterMaps(MapDescriptorBase[] pMaps, Coordinate pCenterPos) {
            
        Vector tFiltered = new Vector();
        for (int i=0; i<pMaps.length; i++) {
            if (pMaps[i].containsLocation(pCenterPos)) {
                tFiltered.addElement(pMaps[i]);
            }
        }
        return MapDescriptorBase.convert(tFiltered);
    }
    
    /**
     * Filter maps from array that contain one of the given positionen
     * @param pMaps the identified maps
     * @param pVecNS the positions
     * @return array with matching maps
     */
    public static MapDescriptorBase[] filterMaps(MapDescriptorBase[] pMaps, VectorNS pVecNS) {
        
        Vector tFiltered = new Vector();
        int tRouteLen = pVecNS.size();
        // An empty route yields null, not an empty array.
        if (tRouteLen == 0)
            return null;
        Object[] tRoute = pVecNS.getAllElements();
        
        // Each map is added once, at the first route point it contains, and mMatchedPosition
        // records that point. The result is ordered by route point, then by input position.
        for (int j=0; j<tRouteLen; j++) {
            Coordinate tPos = (Coordinate)tRoute[j];
            for (int i=0; i<pMaps.length; i++) {
				if (!tFiltered.contains(pMaps[i])) {
					if (pMaps[i].containsLocation(tPos)) {
						pMaps[i].mMatchedPosition = tPos;
						tFiltered.addElement(pMaps[i]);
                    }
                }
            }
        }
        Coordinate tPos = (Coordinate)pVecNS.elementAt(tRouteLen - 1);
        for (int i=0; i<pMaps.length; i++)
            if (!tFiltered.contains(pMaps[i])) {
                if (pMaps[i].containsLocation(tPos)) {
                	pMaps[i].mMatchedPosition = tPos;
                	tFiltered.addElement(pMaps[i]);
                }
            }
        return MapDescriptorBase.convert(tFiltered);
    }
    
    /**
     * Gets all installes Maps and Atlanten in the approperiate list depending
     * on the options given by the caller.
     * @param aOptions definitated in this class: INCLUDE_MAPS, 
     *                 INCLUDE_ATLANTEN, FORCE_RELOAD or SORT_ASCENDING
     * @return an Array containing all Maps and Atlanten found
     * @throws Exception
     */
    public static MapDescriptorBase[] getMaps(int aOptions) throws Exception {
        return getMaps(aOptions, null);
    }

    /**
     * The message buffer is passed only to MapDescriptor.reload, so it stays untouched when
     * loading from the record store.
     */
    public static MapDescriptorBase[] getMaps(int aOptions, StringBuffer message) throws Exception {
        MapDescriptorBase[] tAtlanten = null;
        MapDescriptorBase[] tRet = null;
        boolean reload = (aOptions & FORCE_RELOAD) > 0;
        boolean reloadMaps = (aOptions & INCLUDE_MAPS) > 0;
        boolean reloadAtlanten = (aOptions & INCLUDE_ATLANTEN) > 0;
        boolean reloadUsed = (aOptions & INCLUDE_USED_MAPS) > 0;
        boolean include_online = (aOptions & INCLUDE_ONLINE) > 0;
        boolean only_online = (aOptions & ONLY_ONLINE) > 0;
        boolean only3D = (aOptions & ONLY_3D) > 0;
        Vector tNetMapList = null;

        //FGR: preload the atlas-maps
        if (include_online && reload) {
            MapLoader.MapEntry[] maps = MapLoader.getMapNames();
            if (maps != null) {
                for (int i=0; i<maps.length; i++) {
                    MapLoader.getAtlasNet(maps[i]);
                }
            }
        }

        // tNetMapList stays null unless atlases are reloaded. It is handed to MapDescriptor.reload
        // first and then read by MapAtlas.reload, so the two calls must keep this order.
        if (reloadAtlanten && reload) {
            tNetMapList = new Vector();
        }
        // either refresh the list of Maps, or load them from rms
        if (reload) {
            try {
                tRet = MapDescriptor.reload(Application.getInstance().getDirectory("maps"),
                        message, tNetMapList, include_online);
            } catch (Exception e) {
                throw e;
            }
        } else {
            tRet = MapDescriptor.load();
        }
        
        // Maps are loaded before this block because resolveMapnames binds atlas references to them
        // and raises their usage counts.
        if (reloadAtlanten) {
            // either refresh the list of Atlanten (= Maps composed of others), or load them from cache
        	if (reload) {
        		tAtlanten = MapAtlas.reload(Application.getInstance().getDirectory("atlas"),
        				tNetMapList);
        	}
        	else {
        		tAtlanten = MapAtlas.load();
            }
        	MapAtlas.resolveMapnames(tRet, tAtlanten);
        }
        MapDescriptorBase[] results = null;
        // The combined result lists atlases first, then maps.
        if (reloadMaps && reloadAtlanten) {// both
            results = new MapDescriptorBase[tRet.length + tAtlanten.length];
            System.arraycopy(tAtlanten, 0, results, 0, tAtlanten.length); //- atlanten
            System.arraycopy(tRet, 0, results, tAtlanten.length, tRet.length); //- maps
        } else {
            if (reloadMaps)  // just maps
                results = tRet;
            else // just atlanten
                if (reloadAtlanten) results = tAtlanten;
                else // Maps as wells as Atlanten aren't requested, should not happen
                    throw new Exception("Neither Maps nor Atlanten are requested, ??");
        }

        // Requesting SORT_ASCENDING always fails.
        if ((aOptions & SORT_ASCENDING) > 0) {
            throw new Exception("Sorting is not implemented!");
        }
        
        // return only maps that are flagged with 3D
        if (only3D && results!= null) {
            // Type bit 0x10 marks 3D entries. If none matches, results are returned unfiltered
            // rather than empty.
            int countMaps = 0;
            for (int i=0; i<results.length; i++) {
                if ((results[i].mType & 0x10) > 0) {
                    countMaps++;
                }
            }
            if (countMaps > 0) {
                MapDescriptorBase[] tMaps = new MapDescriptorBase[countMaps];
                int index=0;
                for (int i=0; i<results.length; i++) {
                    if ((results[i].mType & 0x10) > 0) {
                        tMaps[index++] = results[i];
                    }
                }
                results = tMaps;
            }
        }

        // return only online-components if requested
        if (only_online && results!= null) {
            // Type bit 4 marks online entries; as above, no match leaves results unchanged.
            int countMaps = 0;
            for (int i=0; i<results.length; i++) {
                if ((results[i].mType & 4) > 0) {
                    countMaps++;
                }
            }
            if (countMaps > 0) {
                MapDescriptorBase[] tMaps = new MapDescriptorBase[countMaps];
                int index=0;
                for (int i=0; i<results.length; i++) {
                    if ((results[i].mType & 4) > 0) {
                        tMaps[index++] = results[i];
                    }
                }
                results = tMaps;
            }
        }
        
        // return only Maps that are currently not used
        if (!reloadUsed && results != null) {
        	// Unless INCLUDE_USED_MAPS is set, entries with a usage count above 0 are dropped:
        	// with 5 results of which 2 are used, 3 remain. Unlike the filters above, this can
        	// leave an empty array.
        	int countMaps = 0;
        	for (int i=0; i<results.length; i++) {
        		if (results[i].mUsageCount > 0) {
        			countMaps++;
        		}
        	}
        	if (countMaps > 0) {
        		MapDescriptorBase[] tMaps = new MapDescriptorBase[results.length - countMaps];
        		int index=0;
        		for (int i=0; i<results.length; i++) {
        			if (results[i].mUsageCount == 0) {
        				tMaps[index++] = results[i];
        			}
        		}
        		results = tMaps;
        	}
        }
        return results;
    }

    
    /**
     * Returns a new array, but the MapReference objects are shared with mMaps.
     */
    public MapReference[] getMapReferences() {
        MapReference[] ret = new MapReference[mMaps.size()];
        for (int i=0; i<mMaps.size(); i++) {		
            ret[i]=(MapReference)mMaps.elementAt(i);
        }
        
        return ret;
    }
    
    /**
     * Sets currentMapIdx to idx. This is a sub-Map of this Atlas.
     * First Idx is 0.
     * @see getCurrentMapIdx
     */
    public void setCurrentMapIdx(int i) {
        if (i >= mMaps.size()) return; // wrong index ignore
        mCurrentMapIdx = i;
    }
    
    public int size() {
        return mMaps.size();
    }
    
    /**
     * Index to current MapReference in Atlas.
     * @return the currentMapIdx
     */
    public int getCurrentMapIdx() {
        return mCurrentMapIdx;
    }
    
    public String getCurrentMapType() {
    	return ((MapReference)mMaps.elementAt(mCurrentMapIdx)).mMapType;
    }
    
    
    /**
     * Increases the current MapIdx of a Map, depending on increment incIdx.
     * the new index is between 0 and the Number of maps in the atlas.
     * @param incIdx
     * @return false if there is no next Map, in this case the Index isn't changed 
     */
    public boolean incCurrentMapIndex(int incIdx) {
        // Clamps rather than wraps. With 3 maps at index 1, an increment of 5 moves to 2 and
        // returns true; at index 2 a further +1 returns false.
        if (incIdx > 0 && mCurrentMapIdx >= mMaps.size() -1 ) return false;
        if (incIdx < 0 && mCurrentMapIdx == 0) return false;
        mCurrentMapIdx += incIdx;
        if (mCurrentMapIdx >= mMaps.size()) mCurrentMapIdx = mMaps.size()-1;
        if (mCurrentMapIdx < 0) mCurrentMapIdx = 0;
        return true;
    }
    
    public MapDescriptor getMapDescriptor(int mapIdx) {
        if (mMaps == null) return null;
        // An index past the end gives null; a negative index reaches Vector.elementAt and throws.
        if (mMaps.size() > mapIdx) 
            return ((MapReference)mMaps.elementAt(mapIdx)).mMap;
        else return null;
    }
    
    public MapDescriptor getMapDescriptor() {
        return getMapDescriptor(mCurrentMapIdx);
    }
    
    /**
     * Atlases that are equal have the same nickname and the same number of references, so they
     * share a hash code.
     */
    public int hashCode()
    {
    	return mMapNickName.hashCode() ^ mMaps.size();
    }
    
    public boolean equals(Object obj)
    {
    	// With equal nicknames the hash codes match only when the reference counts match, so this
    	// also compares map counts.
    	return (obj instanceof MapAtlas) &&
    	((MapAtlas)obj).mMapNickName.equals(mMapNickName) &&
    	hashCode() == ((MapAtlas)obj).hashCode();
    }

    /**
     * @see fendelor.map.MapDescriptorBase#canOpen(java.lang.StringBuffer)
     */
    public int canOpen(StringBuffer fail) {
        // Delegates to the current sub-map.
        return getMapDescriptor().canOpen(fail);
    }

    /**
     * @see fendelor.map.MapDescriptorBase#setMapIndex(fendelor.location.Coordinate)
     */
    public void setMapIndex(Coordinate mapIndex) {
        // Selects the first sub-map containing the point; if none does, the index is left
        // unchanged.
        if (mapIndex == null) return;
        for (int i=0; i < mMaps.size(); i++) {
            if (((MapReference)mMaps.elementAt(i)).mMap.containsLocation(mapIndex)) {
                mCurrentMapIdx = i;
                return;
            }
        }
    }

    /**
     * @see fendelor.map.MapDescriptorBase#containsLocation(fendelor.location.Coordinate)
     */
    public boolean containsLocation(Coordinate pCenterPos) {
        if (pCenterPos == null) return false;
        for (int i=0; i < mMaps.size(); i++) {
            MapReference tCurRef = (MapReference)mMaps.elementAt(i);
            // The atlas's own type bit 0x10, not the sub-map's, chooses the 3D containment test.
            if ((mType & 0x10) != 0) {
                if (tCurRef.mMap.contains3DLocation(pCenterPos)) return true;
            } else {
                if (tCurRef.mMap.containsLocation(pCenterPos)) return true;
            }
        }
        return false;
    }

    /**
     * @see fendelor.map.MapDescriptorBase#containsPosition(fendelor.location.Coordinate)
     */
    public int[] containsPosition(Coordinate tPos) {
        if (tPos == null) return null;
        int[] ret = null;
        for (int i=0; i < mMaps.size(); i++) {
            // Returns the result of the first sub-map that contains the position.
            ret = ((MapReference)mMaps.elementAt(i)).mMap.containsPosition(tPos);
            if ((ret) != null) return ret;
        }
        return null;
    }

    
    public String getMapId() {
    	// The '@' prefix is what getMap(String) uses to tell an atlas id from a map id.
    	return "@" + super.getMapId();
    }

	/**
	 * Search in an array of Map Descriptor for a MapAtlas with a identic NickName
	 * @param nickname	the name of the atlas
	 * @param all	reload and include maps too
	 * @return	MapAtlas
	 * @throws Exception	
	 */
	static MapAtlas findAtlasByName(String nickname, boolean all) throws Exception {
		// Without all, the stored atlas list is used and maps are neither reloaded nor included.
		// Because INCLUDE_USED_MAPS is not set, atlases with a usage count above 0 are left out.
		int actions = INCLUDE_ATLANTEN;
		if (all) {
			actions |= FORCE_RELOAD | INCLUDE_MAPS;
		}
		MapDescriptorBase[] tMapAtls = MapAtlas.getMaps(actions);
		if (tMapAtls != null) {
			for (int i = 0; i < tMapAtls.length; i++) {
				if (tMapAtls[i] instanceof MapAtlas) {
					MapAtlas tAtlas = (MapAtlas)tMapAtls[i]; 
					// Exact, case-sensitive comparison; the first matching atlas wins.
					if (tAtlas.getName().equals(nickname)) return tAtlas;
				}
			}
		}
		return null;
	}


} //- Class: MapAtlas
