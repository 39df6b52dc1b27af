package fendelor.location;

/**
 * This is an abstraction of the JSR-179 location object
 * 
 */

public interface ILocation {
	/**
	 * Gets the location
	 * @return the location coordinate
	 */
	public Coordinate getLocation();
	/**
	 * gets the precision of the data
	 * @return the good value is small
	 */
	public abstract float getPrecision();

	public abstract boolean isComplete();
	
	public abstract boolean hasLocation();

	/**
	 * Gets the course of the movement 
	 * @return the azimuth(0-360) or NaN if no movement
	 */
	public abstract float getCourse();

	/**
	 * Gets the speed of movement
	 * @return the speed in km/h or 0 if no movement is detected or NaN if speed is not available
	 */
	public abstract float getSpeed();
	/**
	 * gets a quality indication
	 * @return the higher the better
	 */
	public abstract int getQualityLevel();
	/**
	 * Gets the number of available satellites
	 * @return the number of satellites visible or -1 if not available
	 */
	public abstract int getSatelliteCount();

}
