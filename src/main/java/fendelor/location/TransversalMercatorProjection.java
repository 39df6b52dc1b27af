/*
 * Projects latitude and longitude to transverse Mercator grid coordinates and back on an
 * ellipsoid, with series coefficients that setEllipsoid must compute before any projection call.
 * An instance built for a map takes the ellipsoid and central meridian from projection parameters
 * or else searches for the meridian using the first reference section, then calls init. The static
 * UTM helpers share one lazily created WGS84 instance, with zone central meridians at zone*6-183
 * degrees and a 500000 false easting.
 */
package fendelor.location;

public class TransversalMercatorProjection extends MapProjectionBase{
	public static final double PI = 3.141592653589793;
	public static final double K0 = 0.9996; // scalefactor	
	
	private double mLat0 = 0.0; // Reference latitude
	private double mLon0 = 0.0; // Reference longitude
    private double mFE = 0.0; // False easting
	private double mFN = 0.0; // False northing
	
	private Ellipsoid mEllipsoid = null;
	private double m_factor1;
	private double m_factor2;
	private double m_factor3;
	private double m_factor4;
	
	public static double grad2rad(double a){return a * PI / 180.0;}
	public static double rad2grad(double a){return a * 180.0 / PI;}
	
	public static double p2(double a) {return a * a; }
	public static double p3(double a) {return a * a * a; }
	public static double p4(double a){ return a * a * a * a; }
	public static double p5(double a){ return a * a * a * a * a; }
	public static double p6(double a){ return a * a * a * a * a * a; }
	
	/**
	 * eccsq is used as the squared eccentricity; the four factors are the meridian arc series
	 * coefficients used by calcM.
	 */
	private void setEllipsoid(Ellipsoid ellipsoid){
		mEllipsoid = ellipsoid;
		double e = mEllipsoid.eccsq;
		double e2 = p2(e);
		double e3 = e2 * e;
		m_factor1 = 1.0 - e/4.0 - 3.0*e2/64.0 - 5.0*e3/256.0;
		m_factor2 = 3.0*e/8.0 + 3.0*e2/32.0 + 45.0*e3/1024.0;
		m_factor3 = 15.0*e2/256.0 + 45.0*e3/1024.0;
		m_factor4 = 35.0*e3/3072.0;
	}
	
	/**
	 * lat is in radians; the result is the meridian distance from the equator in the ellipsoid's
	 * radius units.
	 */
	private double calcM(double lat){
		double R = mEllipsoid.radius;
		return R * (m_factor1*lat - m_factor2*Math.sin(2.0*lat) + m_factor3*Math.sin(4.0*lat) - m_factor4*Math.sin(6.0*lat));
	}
	  
	
	
	public TransversalMercatorProjection(String[] projection, ReferenceSection[] map) throws Exception{
		super(map);
		if(projection==null || projection.length<3){
			// no projection parameters given: estimate the central meridian from the reference points
			setEllipsoid(ReferenceEllipsoids.getEllipsoid(0));
			findParameters(map[0]);
        }else{
        	setEllipsoid(ReferenceEllipsoids.getEllipsoid(projection[1])); // ellipsoid name
        	mLon0 = grad2rad(Double.valueOf(projection[2])); // central meridian in degrees
        }
		init();
	}
	
	///////////////////////////////// Projection ////////////////////////////////////
	
	private double findParametersOneTurn(ReferenceSection map, ReferencePoint p1, ReferencePoint p2, int l) throws Exception{
		// Sets mLon0 as a side effect and returns the difference in projected northing between the
		// top-left and top-right points, which is small when the top edge runs along a grid row.
		mLon0 = grad2rad(l);
		double[] xy1 = ll2xy(p1.mWorldCoordinate.getLatitude(), p1.mWorldCoordinate.getLongitude());
		double[] xy2 = ll2xy(p2.mWorldCoordinate.getLatitude(), p2.mWorldCoordinate.getLongitude());
		return Math.abs(xy1[1]-xy2[1]);
	}
	
	private void findParameters(ReferenceSection map) throws Exception{
		if(mEllipsoid==null){ throw new Exception("No reference Ellipsoid specified!"); }
		ReferencePoint p1 = map.mRefPoints[0];
		ReferencePoint p2 = map.mRefPoints[1];
		// Meridians 9 and 15 (UTM zones 32 and 33) are tried first; a difference under 2.0 keeps
		// the meridian the turn just set.
		if(findParametersOneTurn(map, p1, p2, 9)<2.0){
			return;
		}
		if(findParametersOneTurn(map, p1, p2, 15)<2.0){
			return;
		}
		
		
		int lon0 = -1;
		double best = 1E10;
		double current = 1E10;
		
		// try the central meridian of every UTM zone
		for(int l=-177; l<=177; l+=6){
			current = findParametersOneTurn(map, p1, p2, l);
			if(current<best){
				best = current;
				lon0 = l;
			}
		}
		// Each turn overwrote mLon0, so the best value is restored here; the loop tries -177 to
		// 177.
		mLon0 = grad2rad(lon0);
	}
	
	/**
	 * Used only by the static helpers, which set the ellipsoid themselves.
	 */
	private TransversalMercatorProjection(){ }
	
	public static String ll2utmString(double lat, double lon) throws Exception{
		// Eight-degree bands from -80, capped at 19; e.g. lat 48 gives 16, shifted to 18, letter
		// 'U'.
		int zone = Math.min(19, (int)((lat+80.0)/8.0));
		// latitude bands skip the letters I and O
		if(zone>=11){ zone+=2; }else if(zone>=6){ zone+=1; }
		char zone_letter = (char)('C'+zone);
		// The result reads zone, band letter, easting then E, northing then N, truncated to
		// integers; with false northing 0, southern latitudes give negative northings.
		double[] coord = ll2utm(lat, lon);
		
		StringBuffer b = new StringBuffer();
		b.append(String.valueOf((int)coord[2]));
		b.append(zone_letter);
		b.append(' ');
		b.append(String.valueOf((int)coord[0]));
		b.append("E ");
		b.append(String.valueOf((int)coord[1]));
		b.append('N');
		return b.toString();
	}

	public static int lon2zone(double lon){
		// Example: lon 10 gives ceil(190/6) = 32, central meridian 9; a border longitude such as 6
		// falls in the lower zone.
		return (int)Math.ceil((lon+180)/6.0);
	}
	
	public static double[] ll2utm(double lat, double lon) throws Exception{
		if(mTmProjection==null){
			mTmProjection = new TransversalMercatorProjection();
			mTmProjection.setEllipsoid(ReferenceEllipsoids.getEllipsoid("WGS84"));
		}
		double[] ret = new double[3];
		int zone = lon2zone(lon);
		// All projection parameters are passed explicitly, so the shared instance's fields stay
		// unchanged.
		double[] xy = mTmProjection.ll2xy(500000.0, 0.0, 0.0, grad2rad(zone*6-183), lat, lon);
		ret[0] = xy[0];
		ret[1] = xy[1];
		ret[2] = zone;
		return ret;
	}
	
	private static TransversalMercatorProjection mTmProjection = null;
	
	public static double[] utm2ll(double x, double y, int zone){
		if(mTmProjection==null){
			mTmProjection = new TransversalMercatorProjection();
			mTmProjection.setEllipsoid(ReferenceEllipsoids.getEllipsoid("WGS84"));
		}
		double[] ret = new double[2];
		// xy2ll reads the central meridian and false easting from the instance, so the shared one
		// is reconfigured on every call; mFN stays 0.
		mTmProjection.mLon0 = grad2rad(zone*6-183);
		mTmProjection.mFE = 500000.0;
		return mTmProjection.xy2ll(x, y);
	}
	
	/**
	 * lat and lon are in degrees, lat0 and lon0 in radians; returns easting and northing. E is the
	 * second eccentricity squared, n the prime-vertical radius of curvature.
	 */
	protected double[] ll2xy(double fe, double fn, double lat0, double lon0, double lat, double lon){
		if(mEllipsoid==null){ throw new RuntimeException("No reference Ellipsoid specified!"); }
		
		double R = mEllipsoid.radius;
		double e = mEllipsoid.eccsq;
		double E = e/(1.0-e);
		lat = grad2rad(lat);
		lon = grad2rad(lon);
	    
		double sinLat = Math.sin(lat);
	    double cosLat = Math.cos(lat);
	    double tanLat = Math.tan(lat);
		
	    double t = p2(tanLat);    
	    double c = E * p2(cosLat);    
	    double A = cosLat * (lon - lon0); 
	    
	    double m = calcM(lat);
	    double m0 = calcM(lat0);
	    
	    double n = R/Math.sqrt(1 - e * p2(sinLat));
	    
	    double x = fe + K0 * n * (A + (1.0 - t + c) * p3(A) / 6.0 + (5.0-18.0*t+p2(t)+72.0*c-58.0*E)*p5(A)/120.0);
	    double y = fn + K0 * (m - m0 + n*tanLat*(A*A/2.0 + (5.0-t+9.0*c+4.0*p2(c))*p4(A)/24.0 + (61.0-58.0*t+p2(t) + 600.0*c-330.0*E)*p6(A)/720.0));
	    return new double[] { x, y };
	}
	
	protected double[] ll2xy(double lat, double lon){
		if(mEllipsoid==null){ throw new RuntimeException("No reference Ellipsoid specified!"); }
		return ll2xy(mFE, mFN, mLat0, mLon0, lat, lon);
	}
	
	protected double[] xy2ll(double x, double y){
		if(mEllipsoid==null){ throw new RuntimeException("No reference Ellipsoid specified!"); }
		double R = mEllipsoid.radius;
		double e = mEllipsoid.eccsq;
	    double e2 = p2(e);
	    double e3 = e2 * e;
	    double E  = e/(1.0-e);
	    
		double fe = mFE;
		double fn = mFN;
	    double m0 = calcM(mLat0);
	    double n2 = (1.0 - Math.sqrt(1.0 - e)) / (1.0 + Math.sqrt(1.0 - e) );
	    double n3 = p2(n2) * n2;
	    double n4 = p3(n2) * n2;
	    
	    // The northing offset, unscaled by K0, plus m0 gives the footpoint's meridian distance; mu
	    // is its rectifying latitude and the series in n2 yields the footpoint latitude.
	    double Bf = m0 + (y-fn)/K0;
	    double mu = Bf / ( R * (1.0 - e/4.0 - 3.0*e2/64.0 - 5.0*e3/256.0) );
	    double lat = mu + (3.0*n2/2.0 - 27.0*n3/32.0) * Math.sin( 2.0*mu) 
	           	    + (21.0 * p2(n2)/16.0 - 55.0*n4/32.0) * Math.sin(4.0*mu)
	                +   151.0 * n3 / 96.0 *  Math.sin(6.0*mu)
	                +   1097.0 * n4 / 512.0  *Math.sin(8.0*mu);
	    
	    double sinLat = Math.sin(lat);
	    double cosLat = Math.cos(lat);
	    double tanLat = Math.tan(lat);
	    double n = R / Math.sqrt( 1.0 - e*p2(sinLat));
	    double rho = R * (1.0 - e) / Math.sqrt( p3((1.0 - e*p2(sinLat) )));
	    // rho is the meridional radius of curvature; the series below correct the footpoint
	    // latitude and add the longitude offset to mLon0.
	    double dd = (x - fe) / (n * K0) ;
	    double T1 = p2(tanLat);
	    double C1 = E*p2(cosLat);

	    lat = lat - ( (n * tanLat)/rho ) * (dd*dd/2.0 
	            - (5.0 + 3.0*T1 + 10.0*C1 - 4.0*p2(C1) -9.0*E)* p4(dd)/24.0
	            + (61.0 +90.0*T1+298*C1 +45*p2(T1) -252.0*E -3*p2(C1)) * p6(dd)/720.0 );
	    double lon = mLon0 + ( dd - ( (1.0+2.0 * T1 + C1)*p3(dd) )/6.0 
	            + (5.0-2.0*C1+ 28.0*T1-3*p2(C1)+ 8.0*E + 24.0*p2(T1)) * p5(dd) / 120.0) 
	            	/ cosLat ;
	    lat = rad2grad(lat);
	    lon = rad2grad(lon);
	    return new double[] { lat, lon };
	}

}
