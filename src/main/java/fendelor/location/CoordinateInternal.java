/*
 * Adapts the JSR-179 Coordinates object to the Coordinate type: getters and setters delegate to
 * the wrapped locCoor, with range checks added to the latitude and longitude setters. distance and
 * azimuthTo cast their argument, so they work only between two CoordinateInternal instances.
 */
package fendelor.location;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Location;

import fendelor.util.StringHelper;

public class CoordinateInternal extends Coordinate {
	
	private Coordinates locCoor = null;
	
	public CoordinateInternal(){
		super();
		locCoor = new Coordinates(0,0,-1);
		This = this;
	}

	public CoordinateInternal(Coordinates coor){
		
		locCoor = coor;
		This = this;
	}
	
	public CoordinateInternal(Location location) {
		this( location.getQualifiedCoordinates() );
	}

	public float getAltitude() {
		float alt = locCoor.getAltitude();
		// An unknown altitude (NaN) is reported as 0.
		if( Float.isNaN(alt)) return 0f;
		else return alt;
	}

	public double getLatitude() {

		return locCoor.getLatitude();
	}

	public double getLongitude() {

		return locCoor.getLongitude();
	}

	public void setAltitude(float alt) {

		locCoor.setAltitude(alt);
	}

	public void setLatitude(double lat) {
		if( Double.isNaN(lat)  || lat < -90 || lat > 90){
			throw new IllegalArgumentException( StringHelper.replaceVariables( "0052 Invalid latitude: @", new String[]{""+lat}));
		}
		locCoor.setLatitude(lat);
	}

	public void setLongitude(double lon) {
		// Longitude 180 is rejected while -180 is accepted, e.g. setLongitude(180) throws.
		if( Double.isNaN(lon)  || lon < -180 || lon >= 180){
			throw new IllegalArgumentException( StringHelper.replaceVariables( "0053 Invalid longitude: @", new String[]{""+lon}));
		}
		locCoor.setLongitude(lon);
	}

	/**
	 * Any latitude within 0.1 degrees of the equator counts as invalid, whatever the longitude.
	 */
	public boolean isValid() {
		return locCoor.getLatitude() > 0.1
		|| locCoor.getLatitude() <-0.1;
	}


	public double distance(Coordinate pos) {
		CoordinateInternal internal = (CoordinateInternal)pos;
		return locCoor.distance(internal.locCoor);
	}

	public float azimuthTo(Coordinate pos) {
		CoordinateInternal internal = (CoordinateInternal)pos;
		return locCoor.azimuthTo(internal.locCoor);
	}

	/**
	 * Copies through the setters, so the range checks run on the copied values.
	 */
	public Coordinate clone_2(){
		CoordinateInternal clone = new CoordinateInternal();
		clone.setLatitude(getLatitude());
		clone.setLongitude(getLongitude());
		clone.setAltitude(getAltitude());
		return clone;
	}
}
