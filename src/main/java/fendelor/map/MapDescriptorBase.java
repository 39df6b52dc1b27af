package fendelor.map;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import fendelor.apps.common.Application;
import fendelor.location.Coordinate;
import fendelor.util.LoadableObject;
import fendelor.util.Log;
import fendelor.util.MyHashtable;
import fendelor.util.WmException;

/**
 * Basisklasse der verschiedenen MapDescriptoren
 */
public abstract class  MapDescriptorBase extends LoadableObject {

	public static final int OPEN_OK = 0;
	public static final int OPEN_FAILED = 1;
	public static final int OPEN_NO_LICENSE = 2;
	public static final int OPEN_EXPIRED = 3;


	/**
	 * Type values are bit flags and may be combined; for example TYPE_NET_MAP is 0x0004 | 0x0001 =
	 * 0x0005, and TYPE_NET_LIC_ATLAS is 0x0004 | 0x0008 | 0x0002 = 0x000E.
	 */
	public static final int TYPE_MAP = 0x0001;
	public static final int TYPE_ATLAS = 0x0002;
	public static final int TYPE_NET = 0x0004;
	public static final int TYPE_LIC = 0x0008;
	public static final int TYPE_3D = 0x0010;

	public static final int TYPE_NET_MAP = TYPE_NET | TYPE_MAP;
	public static final int TYPE_NET_ATLAS = TYPE_NET | TYPE_ATLAS;

	public static final int TYPE_NET_LIC_MAP = TYPE_NET | TYPE_LIC | TYPE_MAP;
	public static final int TYPE_NET_LIC_ATLAS = TYPE_NET | TYPE_LIC | TYPE_ATLAS;

	

	private static final String REC_STORE_NAME_ATLAS = "GPS_ATLAS";
	private static final String REC_STORE_NAME_MAP = "GPS_MAPS";

	private static final String VERSION = "Version";
	private static final String MAP_TYPE = "Type";
	private static final String MAP_NICK_NAME = "MapNickName";
	private static final String MAP_ICON = "MapIcon";
	

	
	/**
	* Version
	*/
	public int mVersion;
  /**
  *  Kartentyp: siehe TYPE_...
  *  
  *  MAP: reine Bitmap oder NetMap (online)
	*  ATLAS: MapAtlas, nicht gerechnet (Kartenfiles) oder gerechnet (online, Bitmap temp.)
  *  LIC: ist verschlüsselt und muss freigeschaltet werden
  */
  public int mType = TYPE_MAP;
	/**
	* Fantasie-Name (taucht in der Liste auf)
	*/
	public String mMapNickName;
	public String mMapIconName;
	


	/**
	* Index if this mapDescriptor is saved inside the RS 
	* If the MapDescriptor is from a File the value is -1
	*/
	protected int mRsId = -1;
	public Image mMapIcon;

	/**
	* Anzahl der Verwendungen
	*/
	public int mUsageCount = 0;
	/** Die zu diesem Zeitpunkt möglichste Position (nur für Netmaps)
	*/
	public Coordinate mMatchedPosition;

	public MapDescriptorBase(int type) {
		super();
		mType = type;
	}
	
	public abstract int canOpen(StringBuffer error);
	/** Liste von [Karte][in Kartencoord] 
	*/
	public abstract int[] containsPosition(Coordinate pos);
	/** Lage im globalen Bereich (LIS)? 
	* @param pos Position (WGS84)
	* @return Karte mit dieser Position?
	*/
	public abstract boolean containsLocation(Coordinate pos);

	/** Anzeigefreundlicher Name
	 * @return Name 
	 */
	public String getName(){
		return mMapNickName;
	}

	/**
	 * Übernimmt die Werte
	 */
	public void transferValues(MapDescriptorBase md){
		// Only these fields are copied; mRsId, mUsageCount and mMatchedPosition keep this object's
		// own values.
		super.transferValues(md);
		
		mVersion = md.mVersion;
		mType = md.mType;
		mMapNickName = md.mMapNickName;
		mMapIconName = md.mMapIconName;
		mMapIcon = md.mMapIcon;
	}

	// ************* FROM STORE OR FILE ****************************
	
	protected  void load(boolean computedValues, MyHashtable namesValues, String errPrefix) throws Exception
	{
		super.load(computedValues, namesValues, errPrefix);
		// A null prefix becomes empty, and the nick name is then used in the message, but only if
		// it was read before the failure.
		String id = errPrefix != null ? errPrefix : "";
		try {
			mVersion = namesValues.getIntThrow(VERSION);
			mMapNickName = namesValues.getThrow(MAP_NICK_NAME).toString();
			mMapIconName = namesValues.getThrow(MAP_ICON).toString();
			// Type is optional; when absent, mType keeps the value given to the constructor.
			if (namesValues.containsKey(MAP_TYPE))
				mType = namesValues.getIntThrow(MAP_TYPE);
			if (id.equals(""))
				id = mMapNickName;
		} catch (RuntimeException e) {
			// Runtime failures such as a missing key are rethrown as a checked Exception tagged
			// with the descriptor id.
			throw new Exception("MapDescriptor(\"" + id + "\") " + e.getMessage());
		}
	}
	

	/**
	 *
	 * @param asProperties True if output for Properties-File is reqired
	 * @return Werte als Text, eine Zeile je Wert
	 */
	public String toString(boolean asProperties)
	{
		// The base class values come first; the last line here has no trailing newline.
		String ret = super.toString(asProperties); // is added at the begin
		StringBuffer sb = new StringBuffer(512);
		sb.append(ret);
		sb.append(VERSION); sb.append("="); sb.append(mVersion); sb.append("\n");
		sb.append(MAP_TYPE); sb.append("="); sb.append(mType); sb.append("\n");
		sb.append(MAP_NICK_NAME); sb.append("="); sb.append(mMapNickName); sb.append("\n");
		sb.append(MAP_ICON); sb.append("="); sb.append(mMapIconName);
		return sb.toString();
	}
	
	
	public abstract MapDescriptor getMapDescriptor();

	
//***************** Record Store **************************

	/**
	 * Meine RS-ID
	 */
	public int getRsId(){
		return mRsId;
	}

	public String getMapId() {
		// Gives "-1" for a descriptor that was not stored in the RecordStore.
		return String.valueOf(getRsId());
	}

  /**
   * dient als ToString
   */
	public String toString() {
		return getName();
	}

	public static MapDescriptorBase[] convert(Vector maps) {
        MapDescriptorBase[] arr = new MapDescriptorBase[maps.size()];
		for (int i = 0; i < maps.size(); i++) {
			arr[i] = (MapDescriptorBase)maps.elementAt(i);
		}
		return arr;
	}
	
  /**
   * @return RecordStore-Name abhängig vom Typ
	 */
	private static String getRecordStoreName(int type) {
		// Only the exact values TYPE_ATLAS or TYPE_MAP match; any combined flags, e.g.
		// TYPE_NET_MAP (0x0005), give null.
		if (type == TYPE_ATLAS)
			return REC_STORE_NAME_ATLAS;
		else if (type == TYPE_MAP)
			return REC_STORE_NAME_MAP;
		else
			return null;
	}
 /**
  * Erzeuge EIN neues MD aus "byte-store"
	* @param bytes
	* @param rsId RS-ID
	* @param type aus REC_STORE_NAME_ATLAS oder REC_STORE_NAME_MAP bzw. TYPE_ATLAS oder TYPE_MAP (sollte identisch sein)
  * @return neues MapDescripor
	*/
	private static MapDescriptorBase create(int type, byte[] bytes, int rsId) throws Exception {
		// Any type other than exactly TYPE_ATLAS or TYPE_MAP gives null.
		if (type == TYPE_ATLAS)
			return new MapAtlas(bytes, rsId);
		else if (type == TYPE_MAP)
			return new MapDescriptor(bytes, rsId);
		else
			return null;
	}
  
  /**
   * @param type TYPE_ATLAS oder TYPE_MAP
	 * @param rsId wenn >=0, nur das entsprechende rsId einlesen, sonst alle
   * @return alle MapDescriptoren aus dem RecordStore
   */
	public static MapDescriptorBase[] loadRS(int type, int rsId) throws Exception
	{
		String recordStoreName = getRecordStoreName(type);
		RecordStore rs = null;
		RecordEnumeration en = null;
		MapDescriptorBase[] mapDescriptors = null;
		try {
			rs = RecordStore.openRecordStore(recordStoreName, true );

			// No filter, no comparator, and the enumeration tracks changes to the store.
			en = rs.enumerateRecords(null, null, true);
		
			if (rsId < 0) {
				// alle lesen
				mapDescriptors = new MapDescriptorBase[rs.getNumRecords()];
				int insertIndex = 0;

				while(en.hasNextElement())
				{
					int id = en.nextRecordId();
					mapDescriptors[insertIndex++] = create(type, rs.getRecord(id), id);
				}
			} else {
				mapDescriptors = new MapDescriptorBase[1];
				// rsId must name an existing record, otherwise the catch below handles the
				// failure.
				mapDescriptors[0] = create(type, rs.getRecord(rsId), rsId);
			}
		} catch (Exception e ) {
			// Errors are logged, not thrown, so the result is null if opening failed, or an array
			// with trailing null entries if reading stopped early.
			Log.logErrorNoUi("Load Descriptor", e);
		} finally {
			// Each cleanup step is guarded on its own, so a failing destroy still lets the store
			// be closed.
			try{ if (en != null) en.destroy(); } catch (Exception e) { }
      try{ if (rs != null) rs.closeRecordStore(); } catch (Exception e) {  }
			en = null; 
			rs = null; 
			Application.gc();
		}
		return mapDescriptors;
	}
	
	/**
	 * Lädt ALLE verfügbaren Descriptoren
	 * @param type Typ von record store (TYPE_ATLAS oder TYPE_MAP)
	 * @return MapDescriptorBase[]
	 */
	public static MapDescriptorBase[] loadRS(int type) throws Exception {
		return loadRS(type, -1);
	}
	
	
  /**
   * @param descriptors Werden alle in den Store geschrieben
	 */
	public static void saveRS(int type, MapDescriptorBase[] descriptors) throws Exception	{
	
		String recordStoreName = getRecordStoreName(type);
		try { 
			// Removing the whole store drops old records, so only the given descriptors remain; a
			// store that does not exist yet just raises an ignored exception.
			RecordStore.deleteRecordStore(recordStoreName);
		} catch (Exception e) {
			// Nix um RS rauszufinden, ob er da ist
		}

		RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
		try{
			for (int i = 0; i < descriptors.length; i++) {
				byte[] rms = descriptors[i].getBytes(false);
				// Each descriptor takes the id assigned by the new store.
				descriptors[i].mRsId = rs.addRecord(rms, 0, rms.length);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * Schreibt mich in den RecordStore.
	 * Hat man kein Rsid, wird neu angelegt
	 */
	public void saveRS() throws Exception {
		RecordStore rs = RecordStore.openRecordStore(getRecordStoreName(mType), true);

		try {
			byte[] rms = getBytes(false);
			// -1 means not yet stored, so a new record is added and its id kept.
			if (mRsId != -1) {
				rs.setRecord(mRsId, rms, 0, rms.length);
			} else {
				mRsId = rs.addRecord(rms, 0, rms.length);
			}
		} catch (Exception e) {
			throw new WmException("0063 Write MapDescriptor to RS failed" + e.getMessage());
		} finally{
			try{ rs.closeRecordStore(); } catch(Exception e) { }
		}

	}

}
