package fendelor.apps.common;

import fendelor.location.Coordinate;
import fendelor.map.MapDescriptor;
import fendelor.map.MapDescriptorBase;
import fendelor.track.TrackPoint;

public interface IMap
{
	public MapDescriptorBase getOpenedMap();
	public MapDescriptor getOpenedMapZoom();
	public void enableReticle(boolean b);
	
	public void disableMenu();
	public boolean isReticleEnabled();
    public Coordinate getLocation();
    public int[] getLocationPixel();
    
    public void repaintApp();
    
    /**
     * Force map to given coord, return pixel location
     * @param coord    new coord where the map should navigate to
     * @return         pixel location
     */
    public int[] setLocation(Coordinate coord);
    
    /**
     * Show trackpoint on map
     * @param tp
     */
    public void setAirway(TrackPoint tp, boolean animate);
    
    /**
     * Show trackpoint on map
     * @param x
     * @param y
     */
    public void setAirway(int x, int y, boolean animate);
    
    /**
     * returns screen width of map. 0 if not open
     * @return
     */
    public int getWidth();
    /**
     * returns screen height of map. 0 if not open
     * @return
     */
    public int getHeight() ;


}
