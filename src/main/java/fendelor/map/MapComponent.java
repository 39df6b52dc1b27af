package fendelor.map;

import fendelor.gui.Component;
import fendelor.location.Coordinate;

/**
 * Contract for components that show a map and position it either by coordinate or by screen pixel.
 */
public interface MapComponent extends Component {
	public boolean useMapAnchor();
	public void setAirway(int position, int click, boolean noAnchor);
	/**
	 * Die Map wird gesetzt.
	 * @param pMap die zu setzende Map.
	 * @throws Exception
	 */
	public void setMap(MapDescriptor pMap) throws Exception;
	/**
	 * Setzt den Ort mit <code>pos</code> auf den Bildschirm.
	 * @param pos Position.
	 * @throws Exception
	 */
	public int[] setLocation(Coordinate pos) throws Exception;
	
	/**
	 * Screen-pixel counterpart of setLocation(Coordinate); implementations define the airway flag
	 * and the result.
	 */
	public boolean setLocation(int x, int y, boolean airway) throws Exception;
	
	/**
	 * Bring den aktuellen X-Wert des zentralen Location auf dem Bildschirm zurück.
	 * @return den X-Wert.
	 */
    public int getXLocation();
	/**
	 * Bring den aktuellen Y-Wert des zentralen Location auf dem Bildschirm zurück.
	 * @return den Y-Wert.
	 */
    public int getYLocation();

	public void setScale(int scale);
	
	public int getScale();
	
	public Coordinate getLocation();
	public boolean isLoading();
	public boolean hasOffset();
    public boolean isBlockingMode();
}
