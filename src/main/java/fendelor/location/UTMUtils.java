package fendelor.location;

/**
 * Umrechnung zwischen geographischen Koordinaten und UTM, auf der Transversalen Mercator
 * Projektion (Falscher Rechtswert 500000, falscher Hochwert 0).
 */
public class UTMUtils {

	private UTMUtils(){ }

	/**
	 * @param ellipsoid index into ReferenceEllipsoids, only WGS_84 is known
	 */
	public static UTMPoint LLtoUTM(int ellipsoid, float lat, float lon){
		if(ReferenceEllipsoids.getEllipsoid(ellipsoid)==null){
			throw new RuntimeException("Unkown Ellipsoid " + ellipsoid);
		}
		double[] xy;
		try{
			xy = TransversalMercatorProjection.ll2utm(lat, lon);
		}catch(Exception e){
			throw new RuntimeException(e.toString());
		}
		// latitude band letter, 8 degree bands from -80, skipping I and O
		int band = Math.min(19, (int)((lat+80.0)/8.0));
		if(band>=11){ band+=2; }else if(band>=6){ band+=1; }
		return new UTMPoint((float)xy[1], (float)xy[0], (int)xy[2], (char)('C'+band));
	}

	public static Coordinate UTMtoLL(int ellipsoid, UTMPoint p){
		if(ReferenceEllipsoids.getEllipsoid(ellipsoid)==null){
			throw new RuntimeException("Unkown Ellipsoid " + ellipsoid);
		}
		double[] ll = TransversalMercatorProjection.utm2ll(p.easting, p.northing, p.zone_number);
		return new Coordinate(ll[0], ll[1], 0.0F);
	}
}
