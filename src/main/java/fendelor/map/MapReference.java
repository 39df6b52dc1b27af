/*
 * Pairs a map type and name; mMap stays null until a caller assigns a descriptor.
 */
package fendelor.map;

public class MapReference {
	public String mMapType;
	public String mMapName;
	public MapDescriptor mMap;
	public MapReference(String mapType,String mapName){
		mMapType = mapType;
		mMapName = mapName;
	}
	public String toString(){
		return "type="+mMapType+";name="+mMapName;
	}
}
