/*
 * Holds a UTM position as northing, easting, zone number and letter, and gives the straight-line
 * grid distance to another position.
 */
package fendelor.location;

/**
 * UTM Koordinaten
 **/
	public class UTMPoint{
		public float northing;
		public float easting;
		public int zone_number;
		public char zone_letter;
		public UTMPoint(float n, float e, int zn, char zl){
			northing = n;
			easting = e;
			zone_number = zn;
			zone_letter = zl;
		}
		public double distance(UTMPoint p){
			// Different zone numbers throw, as their grids have different origins; zone letters
			// are not compared.
			if(p.zone_number!=zone_number){
				throw new RuntimeException(new StringBuffer().append("zone_number does not match! ").append(zone_number).append(" / ").append(p.zone_number).toString());
			}
			double a = this.northing-p.northing;
			double b = this.easting-p.easting;
			return Math.sqrt(a*a+b*b);
		}
		public String toString(){
			return new StringBuffer().append(northing).append(',').append(easting).append(',').append(zone_number).append(',').append(zone_letter).toString();
		}
	}
