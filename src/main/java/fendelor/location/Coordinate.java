package fendelor.location;

import fendelor.util.Log;
import fendelor.util.MathUtil;
import fendelor.util.StringHelper;

public class Coordinate {

    public static final int DD_MM_SS = 1;
    public static final int DD_MM = 2;
    public static final int DD = 3;
    public static final int DD_MM_SS_F = 4;
    public static final int UTM = 5;
    public static final int CH1903 = 6;

    public static final float NOT_SET_F = -1;
    public static final String NOT_DEF = "Undefined";  //$NON-NLS-1$

    /**
     * Index i names the format whose constant is i + 1, using the same strings str2format accepts.
     */
    public static String[] COORDINATE_FORMATS = { "DD:MM:SS", "DD:MM.MMMMM", "DD.DDDD", "DD:MM:SS.SSS", "UTM", "CH1903" };
    public static String[] COORDINATE_FORMATS_COMPRESSED = { "DDMMSS", "DDMM.MMMMM", "DD.DDDD", "DDMMSS.SSS", "UTM", "CH1903" };
    /**
     * Global and mutable; toString() reads it on every call.
     */
    public static int STD_COORDINATE_FORMAT = DD_MM_SS;

    /**
     * Evaluated once, when the class loads. When true, every accessor forwards to This and the m*
     * fields are not used. When false, This is this object and the fields hold the values.
     */
    protected static final boolean useLocApi = LocationProvider.getType() == 2;

    protected Coordinate This;
    protected double mLatitude = 0;
    protected double mLongitude = 0;
    protected float mAltitude = NOT_SET_F;
    
    /**
     * Unmatched strings fall back to DD_MM_SS. The returned numbers equal the format constants
     * above.
     */
    public static int str2format(String s) {
    	if (s.equals("DD:MM:SS"))
    		return 1;
    	if (s.equals("DD:MM.MMMMM"))
    		return 2;
    	if (s.equals("DD.DDDD"))
    		return 3;
    	if (s.equals("DD:MM:SS.SSS"))
    		return 4;
    	if (s.equals("UTM"))
    		return 5;
    	if (s.equals("CH1903"))
    		return 6;
    	return DD_MM_SS;
    }

    private static Class mCoordinateInternal;

    /**
     * In location-API mode This becomes a new CoordinateInternal created by reflection. If that
     * fails the error is only logged and This stays null, so the first getter or setter call
     * throws NullPointerException.
     */
    public Coordinate(boolean internal){
    	if (useLocApi) {
    		try
    		{
    			if (mCoordinateInternal == null){
    				mCoordinateInternal = Class.forName("fendelor.location.CoordinateInternal");
    			}
    			This = (Coordinate) mCoordinateInternal.newInstance();
    		}
    		catch (Throwable e)
    		{
    			Log.logErrorNoUi("No CoordinateInternal found!", e); //$NON-NLS-1$
    		}
    	} else {
    		This = this;
    	}
    }
    
    /**
     * With 5 digit precision, a maximum of 8 digits is needed.
     * xxx.xxxxx = 8
     *
     * @param latitude  format dd.ddddd
     * @param longitude format ddd.ddddd
     * @param altitude
     */

    public Coordinate(double latitude, double longitude, float altitude) {
    	// Must run first so This exists before the setters forward to it.
    	this(true);
        setLatitude(latitude);
        setLongitude(longitude);
        setAltitude(altitude);
    }

    public Coordinate(String latitude, String longitude) {
        // Both strings go through convert(String), which throws IllegalArgumentException on bad
        // input. Altitude stays unset.
        this(Coordinate.convert(latitude), Coordinate.convert(longitude), NOT_SET_F);
    }
    
    public Coordinate(String s) {
    	// Without a comma after the first character the coordinate stays at 0,0, which isValid
    	// reports as invalid. The parts go through the looser convert2, and out-of-range results
    	// throw from the setters.
    	this(0, 0, NOT_SET_F);
        int commaIndex = s.indexOf(",");
        if (commaIndex > 0) {
        	String latStr = s.substring(0, commaIndex);
        	String lonStr = s.substring(commaIndex + 1);
            setLatitude(Coordinate.convert2(latStr));
            setLongitude(Coordinate.convert2(lonStr));
        }
    }

    protected Coordinate() {
    }

    /**
     * Uses the given object itself as the delegate.
     */
    Coordinate(Coordinate aDelegate) {
        This = aDelegate;
    }

    /**
     * Transfers the given values to this coordinate
     *
     * @param fix
     */
    public void transferValues(Coordinate fix) {
        setLatitude(fix.getLatitude());
        setLongitude(fix.getLongitude());
        setAltitude(fix.getAltitude());
    }

    /**
     * Checks if the current fix is more the the parameter more on the top left side
     * if so sets the current fix to the values of the paramter
     *
     * @param aCoor
     * @return
     */
    public boolean topleft(Coordinate aCoor) {
    	boolean changed = false;
    	// Grows a bounding corner by keeping the larger latitude and the smaller longitude
    	// independently. The result may therefore mix values from different points.
    	if (aCoor.getLatitude() > this.getLatitude()){
    		setLatitude(aCoor.getLatitude());
    		changed = true;
    	}
    	if (aCoor.getLongitude() < this.getLongitude()){
    		setLongitude(aCoor.getLongitude());
    		changed = true;
    	}
    	return changed;
    }

    /**
     * Checks if the current fix is more the the parameter more on the bottom right side
     * if so sets the current fix to the values of the paramter
     *
     * @param aCoor
     * @return
     */
    public boolean bottomright(Coordinate aCoor) {
    	boolean changed = false;
    	// Mirror of topleft: keeps the smaller latitude and the larger longitude.
    	if (aCoor.getLatitude() < this.getLatitude()){
    		setLatitude(aCoor.getLatitude());
    		changed = true;
    	}
    	if (aCoor.getLongitude() > this.getLongitude()){
    		setLongitude(aCoor.getLongitude());
    		changed = true;
    	}
    	return changed;
    }

    /**
     * Getter
     *
     * @return
     */
    public float getAltitude() {
    	if (!useLocApi){
    		// A NaN altitude reads as 0. The unset marker NOT_SET_F (-1) is returned as is.
    		return Float.isNaN(mAltitude) ? 0 : mAltitude;
    	} else {
    		return This.getAltitude();
    	}
    }

    /**
     * Getter
     *
     * @return
     */
    public double getLatitude() {
    	
    	if (!useLocApi){
    		return mLatitude;
    	} else {
    		return (This.getLatitude());
    	}
    }

    /**
     * Getter
     *
     * @return
     */
    public double getLongitude() {
    	if (!useLocApi){
    		return mLongitude;
    	} else {
    		return This.getLongitude();
    	}
    }

    /**
     * Setter for Altitude
     *
     * @param aAltitude
     */
    public void setAltitude(float aAltitude) {
        if (!useLocApi){
        	mAltitude = aAltitude;
        } else {
        	This.setAltitude(aAltitude);
        }
    }

    /**
     * Setter for the latitude
     *
     * @param aLatitude
     */
    public void setLatitude(double aLatitude) {
        if ((Double.isNaN(aLatitude)) || (aLatitude < -90) || (aLatitude > 90)) throw new IllegalArgumentException(StringHelper.replaceVariables("0052 Invalid latitude: @", new String[]{String.valueOf(aLatitude)})); //$NON-NLS-1$
        if (!useLocApi){
        	mLatitude = aLatitude;
        } else {
        	This.setLatitude(aLatitude);
        }

    }

    /**
     * Setter for the longitude
     *
     * @param aLongitude
     */
    public void setLongitude(double aLongitude) {
        // Longitude is half-open, [-180, 180), matching convert(double, int); latitude above is
        // closed, [-90, 90]. Both checks run before delegation, so both modes validate.
        if ((Double.isNaN(aLongitude)) || (aLongitude < -180) || (aLongitude >= 180)) throw new IllegalArgumentException(StringHelper.replaceVariables("0053 Invalid longitude: @", new String[]{String.valueOf(aLongitude)})); //$NON-NLS-1$
        if (!useLocApi){
        	mLongitude = aLongitude;
        } else {
        	This.setLongitude(aLongitude);
        }
    }

    /**
     * Returns true if the longitude and latitude are set, false otherwise.
     *
     * @return
     */
    public boolean isValid() {
        // Reads the raw values, so altitude plays no part. Any latitude or longitude within 0.1
        // degrees of zero counts as unset, so a real point such as (0.05, 8.5) is reported
        // invalid. A longitude of exactly 179 or -179 is refused too.
        double lat = useLocApi ? This.getLatitude() : mLatitude;
        double lon = useLocApi ? This.getLongitude() : mLongitude;
        return !(Double.isNaN(lat) || Double.isNaN(lon))
                && !((lat >= -0.1) && (lat <= 0.1))
                && !((lon >= -0.1) && (lon <= 0.1))
                && lon != -179
                && lon != 179;
    }

    /**
     * Returns true if the longitude and/or latitude has a deviation bigger
     * than 0.00003 degrees
     */
    public boolean hasDiv(Coordinate fix) {

        double longDif = Math.abs(this.getLongitude() - fix.getLongitude());
        double latDif = Math.abs(this.getLatitude() - fix.getLatitude());

        // 0.00003 degrees of latitude is roughly 3.3 m. The same step in longitude shrinks with
        // the cosine of latitude.
        if (longDif > 0.00003 || latDif > 0.00003)
            return true;
        else return false;
    }

    /**
     * Returns true if the longitude and/or latitude has a deviation bigger
     * than 0.001 degrees
     */
    public boolean hasDiv25(Coordinate fix) {

        double longDif = Math.abs(this.getLongitude() - fix.getLongitude());
        double latDif = Math.abs(this.getLatitude() - fix.getLatitude());

        // 0.001 degrees of latitude is roughly 111 m.
        if (longDif > 0.001 || latDif > 0.001)
            return true;
        else return false;
    }

    /**
     * Returns the sum of the squared latitude and longitude differences
     * in millionths of a degree, or 0 if the given coordinate is null.
     */
    public int calDiv(Coordinate aCoor) {
        int result = 0;
        if (aCoor == null) return result;
        // Each difference is truncated toward zero in millionths of a degree. The sum stays inside
        // int range only while lat*lat + lon*lon is below 2^31. That holds when both differences
        // are under 32,768 millionths (about 0.033 degrees).
        int lat = (int) ((this.getLatitude() - aCoor.getLatitude()) * 1000000);
        int lon = (int) ((this.getLongitude() - aCoor.getLongitude()) * 1000000);
        result = lat * lat + lon * lon;
        return result;
    }

    /**
     * Returns the sum of the squared latitude and longitude differences
     * in degrees, or 0 if the given coordinate is null.
     */
    public double calDoubleDiv(Coordinate aCoor) {
        double result = 0;
        if (aCoor == null) return result;
        double lat = this.getLatitude() - aCoor.getLatitude();
        double lon = this.getLongitude() - aCoor.getLongitude();
        result = lat * lat + lon * lon;
        return result;
    }

    /**
     * This function evaluates the distance on the surface of
     * the earth.
     *
     * @return Distance in meters
     */
    public double distance(Coordinate aFix) {
        double lat1 = 0;
        double lat2 = 0;
        double alt = 0;
        double fd = 0;

        if (!useLocApi){
	        lat1 = Math.sin(Math.toRadians(this.getLatitude())) *
	                Math.sin(Math.toRadians(aFix.getLatitude())) +
	                Math.cos(Math.toRadians(this.getLatitude())) *
	                Math.cos(Math.toRadians(aFix.getLatitude())) *
	                Math.cos(Math.toRadians(this.getLongitude() - aFix.getLongitude()));
	
	        // Rounding can push the cosine just past 1 for identical or nearly identical points.
	        // Those return 0 without considering altitude.
	        if ((lat1 > 1) || (lat1 < -1)) {
	            // this is an precision error!!!!
	            return 0;
	        }
	
	        lat2 = MathUtil.acos(lat1);
	
	        // result in miles
	        fd = (Math.toDegrees(lat2)) * 60 * 1.1515;
	        // result in meters
	        fd *= 1609.344;
	
	        // The altitude difference is combined as a right-angle leg. Two unset altitudes (-1
	        // each) cancel, while one unset and one real altitude adds their gap.
	        alt = this.getAltitude() - aFix.getAltitude();
	        return Math.sqrt(fd * fd + alt * alt);
        } else {
        	// Passes the other coordinate's delegate, so aFix must have been built in the same
        	// mode.
        	return This.distance(aFix.This);
        }
    }

    /**
     * Computes an azimuth between two fixes 
     *
     * @param aFix
     * @return
     */
    public float azimuthTo(Coordinate aFix) {
    	if (!useLocApi){
    		// Uses the bearing-only calculation, which ignores altitude.
    		return computeDistanceAndDirection(aFix);
    	} else {
    		return This.azimuthTo(aFix.This);
    	}
    }
    
    /**
     * Computes the direction (360 degree) between two locations
     * 
     * @param aFix
     * @return bearing in degrees
     */
    public float computeDistanceAndDirection(Coordinate aFix) {
        double latStart = this.getLatitude();
        double lonStart = this.getLongitude();
        double latEnd = aFix.getLatitude();
        double lonEnd = aFix.getLongitude();
        
        // flattening of the WGS84 ellipsoid
        double f = 0.0033528106647474805;
        double eps = 0.5e-12;
        // Degrees-to-radians factor, pi/180 to about ten decimals.
        double piMal = 0.01745329252;

        // to radians
        double lonStartRad = lonStart * piMal;
        double latStartRad = latStart * piMal;
        double lonEndRad = lonEnd * piMal;
        double latEndRad = latEnd * piMal;

        // reduced latitudes
        double oneMinusF = 1.0 - f;
        double tanU1 = oneMinusF * Math.sin(latStartRad) / Math.cos(latStartRad);
        double tanU2 = oneMinusF * Math.sin(latEndRad) / Math.cos(latEndRad);
        double cosU1 = 1.0 / Math.sqrt(1.0 + tanU1 * tanU1);
        double sinU1 = cosU1 * tanU1;
        double cosU2 = 1.0 / Math.sqrt(1.0 + tanU2 * tanU2);
        double cosU1cosU2 = cosU1 * cosU2;
        double cosU1sinU2 = cosU1cosU2 * tanU2;
        double sinU1sinU2 = cosU1sinU2 * tanU1;
        double longSK = lonEndRad - lonStartRad;
        double longSKpr = 0;
        double A;
        double B;
        // near-antipodal points need not converge: the iteration stops after 100 passes
        int passes = 0;

        do {
            double sinSK = Math.sin(longSK);
            double cosSK = Math.cos(longSK);
            A = cosU2 * sinSK;
            B = cosU1sinU2 - sinU1 * cosU2 * cosSK;
            double sinSigma = Math.sqrt(A * A + B * B);
            double cosSigma = cosU1cosU2 * cosSK + sinU1sinU2;
            double sigma = MathUtil.atan2(sinSigma, cosSigma);
            double sinAlpha = cosU1cosU2 * sinSK / sinSigma;
            double cosSqAlpha = -sinAlpha * sinAlpha + 1.0;
            double cos2sm = sinU1sinU2 + sinU1sinU2;
            if (cosSqAlpha > 0.0) {
                cos2sm = -cos2sm / cosSqAlpha + cosSigma;
            }
            double cos2smSq = cos2sm * cos2sm * 2.0 - 1.0;
            double C = ((-3.0 * cosSqAlpha + 4.0) * f + 4.0) * cosSqAlpha * f / 16.0;
            longSKpr = longSK;
            longSK = (1.0 - C) * (((cos2smSq * cosSigma * C + cos2sm) * sinSigma * C + sigma) * sinAlpha) * f
                    + lonEndRad - lonStartRad;
        } while (Math.abs(longSKpr - longSK) > eps && ++passes < 100);

        // atan2 gives (-180, 180] in degrees; the step below moves negatives into [0, 360).
        double bearing = MathUtil.atan2(A, B) / piMal;

        if (bearing < 0) {
            bearing = bearing + 360;
        }
        
        // treat special case of North/South Pole
        if (latStart == 90){
        	bearing = 180;
        } else if (latStart == -90){
        	bearing = 0;
        }
        return (float) bearing;
    }

    /**
     * Checks id the current fix is between the two given fixes
     *
     * @param aFix1
     * @param aFix2
     * @return true or false
     */
    public boolean contains(Coordinate aFix1, Coordinate aFix2) {
        double y = this.getLatitude();
        double x = this.getLongitude();

        // aFix1 is the upper-left corner and aFix2 the lower-right. Edges are exclusive, and a
        // null corner gives false.
        return aFix1 != null
                && aFix2 != null
                && aFix1.getLatitude() > y
                && aFix2.getLatitude() < y
                && aFix1.getLongitude() < x
                && aFix2.getLongitude() > x;
    }

    /**
     * Checks id the current fix is between the two given fixes
     *
     * @param aFix1
     * @param aFix2
     * @return true or false
     */
    public boolean contains2(Coordinate aFix1, Coordinate aFix2) {
        double y = this.getLatitude();
        double x = this.getLongitude();

        // Same box test with longitudes reversed: aFix1 must lie east of this point and aFix2 west
        // of it.
        return aFix1 != null
                && aFix2 != null
                && aFix1.getLatitude() > y
                && aFix2.getLatitude() < y
                && aFix1.getLongitude() > x
                && aFix2.getLongitude() < x;
    }

    /**
     * Checks if the current fix is within a triangle which is described by
     * the given fix points.
     * The easy variant, does not take care of the curvature of the earth!!!!!
     * So it should only be used for "small" areas
     * Point fl is the point 90° counter clockwise viewed from Point fm
     * Point fr is the point 90° clockwise viewed from Point fm
     *
     * @param fl
     * @param fm
     * @param fr
     * @return
     */
    public boolean contains(Coordinate fl, Coordinate fm, Coordinate fr) {
        double by = this.getLatitude();
        double bx = this.getLongitude();
        double ay = fl.getLatitude();
        double ax = fl.getLongitude();
        double cy = fm.getLatitude();
        double cx = fm.getLongitude();
        double dy = fr.getLatitude();
        double dx = fr.getLongitude();
        double ay1;
        double dx1;

        // Check for p1 on acute angle ?
        if (ay < cy)
            ay1 = ay + (Math.abs(ay - cy)) / (Math.abs(ax - cx)) * (Math.abs(cx - bx));
        else
            ay1 = ay;

        // Check for p3 on acute angle ?
        if (dx < cx)
            dx1 = dx + (Math.abs(dx - cx)) / (Math.abs(cy - dy)) * (Math.abs(cy - by));
        else
            dx1 = dx;

        //Now check
        if (ay1 > by && dy < by && ax < bx && dx1 > bx)
            return true;
        else
            return false;
    }

    /**
     * compares the values of 2 coordinate fixes
     *
     * @param aCoor
     * @return true or false
     */
    public boolean compareTo(Coordinate aCoor) {
        // Exact double equality on latitude and longitude; altitude is ignored. It returns a
        // boolean and does not order coordinates.
        return (aCoor.getLatitude() == this.getLatitude()
                && aCoor.getLongitude() == this.getLongitude());
    }

    /**
     * Convert this gps position to a string
     *
     * @return String
     */
    public String toString() {
        // Output depends on the global STD_COORDINATE_FORMAT. Projection failures return a marker
        // string instead of throwing.
        if (isValid()) {
            if (STD_COORDINATE_FORMAT == UTM){
            	try {
            		return TransversalMercatorProjection.ll2utmString(this.getLatitude(), this.getLongitude());
            	} catch (Exception e){
            		return "ERR-UTM!";
            	}
            } else
            if (STD_COORDINATE_FORMAT == CH1903){
            	try {
            		return Ch1903Projection.ll2ch1903String(this.getLatitude(), this.getLongitude());
            	} catch (Exception e){
            		return "ERR-CH1903!";
            	}
            } else {
	            StringBuffer sb = new StringBuffer(32);
	            sb.append("La "); //$NON-NLS-1$
	            sb.append(Coordinate.convert(this.getLatitude(), STD_COORDINATE_FORMAT));
	            sb.append(" Lo "); //$NON-NLS-1$
	            sb.append(Coordinate.convert(this.getLongitude(), STD_COORDINATE_FORMAT));
	            return sb.toString();
            }
        } else {
            return NOT_DEF;
        }
    }

    /**
     * Convert this gps position to a string
     *
     * @return String
     */
    public String toString(int format) {
        StringBuffer sb = new StringBuffer();
        try
        {
	        if (format == UTM){
	
	            	// Projected values are truncated to whole units and written as index 1, then
	            	// index 0.
	            	double[] coords = TransversalMercatorProjection.ll2utm(this.getLatitude(), this.getLongitude());
	
	            	sb.append(String.valueOf((int)coords[1]));
	            	sb.append(",");
	            	sb.append(String.valueOf((int)coords[0]));
	
	        } else if (format == CH1903){
	
	            	double[] coords = Ch1903Projection.ll2ch1903(this.getLatitude(), this.getLongitude());
	
	            	sb.append(String.valueOf((int)coords[1]));
	            	sb.append(",");
	            	sb.append(String.valueOf((int)coords[0]));
	
	        } else {
		        
		        sb.append(Coordinate.convert(this.getLatitude(), format));
	            sb.append(",");
	            sb.append(Coordinate.convert(this.getLongitude(), format));
	        }
	    } catch (Exception e)
	    {
	    		// Failures are only logged, and the text built so far is returned. For an unknown
	    		// format that text is empty, since convert throws before anything is appended.
	    		Log.logErrorNoUi("Format Err",e);
	    }

        return sb.toString();
    }

    /**
     * Creates an exact copy of this coordinate object
     *
     * @return
     */
    public Coordinate clone_2() {
        // Values are copied through the getters, so a NaN altitude is copied as 0 when the
        // location API is off.
        Coordinate result = new Coordinate(0, 0, 0);
        result.setLatitude(this.getLatitude());
        result.setLongitude(this.getLongitude());
        result.setAltitude(this.getAltitude());
        return result;
    }

    /**
     * Converts a string into a latitude or longitude in degrees
     * This is using the new format:
     * !!!!!!! +-dd:mm:ss.ss or !!!!!!! +-dd:mm.mmmmm!!!!!!!!!!
     *
     * @param aValue string in DDD:MM:SS.ss or DDD:MM.MMMMM format. DDD : MM : SS.ss
     * @return the degree number
     */
    public static double convert2(String aValue) {
        float dd = 0;
        float mi = 0;
        float se = 0;

        // sign of the value
        float mulFactor = 1;

        // split the string
        String[] sa = StringHelper.split(aValue, ':', 3);

        // no '-' in front of the attributes allowed we just use the '-' as indication of the sign
        dd = Float.valueOf(sa[0]);
        // The sign comes only from the degree part. "-0:30" parses degrees as -0.0, which is not
        // less than 0, so it yields +0.5. convert(String) gives -0.5 for the same text.
        if (dd < 0) {
            dd *= -1;
            mulFactor = -1;
        }

        if (sa.length >= 2) {
            mi = Float.valueOf(sa[1]);
        }

        if (sa.length >= 3) {
            se = Float.valueOf(sa[2]);
        }

        // Float arithmetic keeps about seven significant digits. "47:24:45" gives about 47 + 24/60
        // + 45/3600 = 47.4125. There is no range check here; the setters reject out-of-range
        // results.
        return (dd + mi / 60f + se / 3600f) * mulFactor;
    }

    /**
     * Converts a string into a latitude or longitude in degrees
     * This is using the new format:
     * +-dd:mm:ss.ss oder +-dd:mm.mmmmm
     *
     * @param str string in DD:MM:SS.ss or DD:MM.MMMMM format. DDD : MM : SS.ss
     * @return the degree number
     * @throws IllegalArgumentException if the string can not be parsed
     */
    public static double convert(String str) throws IllegalArgumentException {
        if (str == null) throw new NullPointerException();
        String s = str.trim();
        // At least four characters are needed, e.g. "0:30".
        if (s.length() < 4) throw new IllegalArgumentException("Coordinate should have 3 parts, actual: " + s.length() + " : " + s); //$NON-NLS-1$
        char lc = s.charAt(s.length() - 1);    // last character
        if (lc >= '0' && lc <= '9') {
            double result = 0;
            int tp = s.indexOf(':', 0);
            if (tp < 1) throw new IllegalArgumentException("S1"); //$NON-NLS-1$
            // Degrees with a leading zero are refused, so "07:30" and "-07:30" fail. "0:30" and
            // "-0:30" pass because the colon sits too close to the start.
            if (tp > 1 && s.charAt(0) == '0' || tp > 2 && s.charAt(0) == '-' && s.charAt(1) == '0')
                throw new IllegalArgumentException("S2"); //$NON-NLS-1$
            int sign = 1;
            try {
                // deg keeps the minus sign from parseInt. It is flipped back to positive below and
                // the sign is applied to the whole sum, so "-47:24.75" gives -(47 + 24.75/60) =
                // -47.4125.
                int deg = Integer.parseInt(s.substring(0, tp));
                if (deg > 180 || deg < -180)
                    throw new IllegalArgumentException("Value should be between -180 and 180! : " + deg); //$NON-NLS-1$
                if (s.startsWith("-")) {
                    deg = -deg;
                    sign = -1;
                }
                int format = 1;
                String minS = null;
                String secS = null;
                int tpm = s.indexOf(':', tp + 1);
                if (tpm < 1) {
                    tpm = s.length();
                    format = 2;
                }
                // Minutes-only form: "MM" or "MM.fraction", with two integer digits and at most 8
                // characters. "47:24.75" gives 47 + 24.75/60 = 47.4125. Here the total may equal
                // 180; the seconds form below stops just short of it.
                if (format == 2) {
                    minS = s.substring(tp + 1, s.length());
                    // something like 47:24.75
                    if (minS.length() < 2) throw new IllegalArgumentException("Length < 2 \"" + minS + "\""); //$NON-NLS-1$
                    if (minS.length() > 2 && minS.charAt(2) != '.')
                        throw new IllegalArgumentException("Missing . at 2 " + minS); //$NON-NLS-1$
                    char minIntChar1 = minS.charAt(0);
                    if (minIntChar1 < '0' || minIntChar1 > '9')
                        throw new IllegalArgumentException("minIntChar1 character is not between 0-9! " + lc); //$NON-NLS-1$
                    char minIntChar2 = minS.charAt(1);
                    if (minIntChar2 < '0' || minIntChar2 > '9')
                        throw new IllegalArgumentException("minIntChar2 character is not between 0-9! " + lc); //$NON-NLS-1$
                    if (minS.length() > 8)
                        throw new IllegalArgumentException("Length>8 " + minS.length()); //$NON-NLS-1$
                    double min = Double.parseDouble(minS);
                    if (min >= 60 || min < 0)
                        throw new IllegalArgumentException("Minutes and seconds must be 0-59!"); //$NON-NLS-1$
                    result = sign * (deg + min / 60);
                    if (result > 180 || result < -180) throw new IllegalArgumentException("S3"); //$NON-NLS-1$
                } else if (format == 1) {
                	// something like 47:24:45
                    if ((tpm - (tp + 1)) < 2) throw new IllegalArgumentException("S4"); //$NON-NLS-1$
                    minS = s.substring(tp + 1, tpm);
                    if (minS.length() > 2 && minS.charAt(2) != '.')
                        throw new IllegalArgumentException("S5"); //$NON-NLS-1$
                    char minIntChar1 = minS.charAt(0);
                    if (minIntChar1 < '0' || minIntChar1 > '9')
                        throw new IllegalArgumentException("S6"); //$NON-NLS-1$
                    char minIntChar2 = minS.charAt(1);
                    if (minIntChar2 < '0' || minIntChar2 > '9')
                        throw new IllegalArgumentException("S7"); //$NON-NLS-1$
                    // Minutes must be whole in this form. "47:24.5:10" passes the character
                    // checks, but parseInt fails and the error surfaces as "S16".
                    int min = Integer.parseInt(minS);
                    if (min > 59 || min < 0)
                        throw new IllegalArgumentException("S8"); //$NON-NLS-1$
                    double sec = 0;

                    if (tpm != s.length()) {
                    	// something like 47:12:56.789
                        secS = s.substring(tpm + 1, s.length());

                        if (secS.length() < 2) 
                            throw new IllegalArgumentException("S9"); //$NON-NLS-1$
                        if (secS.length() > 2 && secS.charAt(2) != '.')
                            throw new IllegalArgumentException();
                        char secIntChar1 = secS.charAt(0);
                        if (secIntChar1 < '0' || secIntChar1 > '9')
                            throw new IllegalArgumentException("S10"); //$NON-NLS-1$
                        char secIntChar2 = secS.charAt(1);
                        if (secIntChar2 < '0' || secIntChar2 > '9')
                            throw new IllegalArgumentException("S11"); //$NON-NLS-1$
                        sec = Double.parseDouble(secS);
                        if (sec >= 60 || sec < 0)
                            throw new IllegalArgumentException("S13"); //$NON-NLS-1$
                    }
                    // "47:24:45" gives 47 + 24/60 + 45/3600 = 47.4125.
                    result = sign * (deg + min / 60.0 + sec / 3600.0);
                    if (result >= 180 || result < -180) throw new IllegalArgumentException("S14"); //$NON-NLS-1$

                } else {
                    throw new IllegalArgumentException("S15"); //$NON-NLS-1$
                }
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("S16"); //$NON-NLS-1$
            } catch (Exception e) {
                // Any exception thrown inside the try ends up here unless it is a
                // NumberFormatException. That includes the IllegalArgumentExceptions raised above
                // with their own messages, so callers see text such as
                // "S17java.lang.IllegalArgumentException: S8" rather than "S8".
                throw new IllegalArgumentException("S17" + e); //$NON-NLS-1$
            }
            return result;
        } else {
            throw new IllegalArgumentException("Last character is not between 0-9! " + lc); //$NON-NLS-1$
        }
    }

    /**
     * Converts a degree number to a string (PURE!)
     *
     * @param aLongitude the degree number
     * @param aFormat    as described above. This includes:<br>
     *                   <tt>DDD:MM:SS.ss</tt> or <tt>DDD:MM.MMMMM</tt>
     * @return a string in DDD:MM.MMMMM or DDD:MM:SS.ss
     */

    public static String convert(double aLongitude, int aFormat) {
        if (aLongitude >= 180 || aLongitude < -180) throw new IllegalArgumentException();
        // NaN passes the range test above because every comparison with NaN is false, so it is
        // caught here instead.
        if (Double.isNaN(aLongitude)) throw new IllegalArgumentException();

        final StringBuffer result = new StringBuffer(16);

        final double value = aLongitude;
        boolean west = (aLongitude < 0);
        aLongitude = java.lang.Math.abs(aLongitude);

        // The minute format is DDD:MM.MMMMM
        if (aFormat == Coordinate.DD_MM) {
            // Counts hundred-thousandths of a minute, rounded half up; 180 degrees is
            // 1,080,000,000, inside int range. 47.4125 gives 284,475,000: 47 degrees, 24 minutes,
            // d = 75,000, printed "47:24.75".
            int x = (int) Math.floor((6000000.0 * aLongitude) + 0.5);
            int degrees = x / 60 / 100000;
            int minutes = (x / 100000) - (degrees * 60);
            int d = x - (((degrees * 60) + minutes) * 100000);

            result.append(west ? "-" : ""); //$NON-NLS-1$ //$NON-NLS-2$
            result.append(degrees);
            result.append(":"); //$NON-NLS-1$
            result.append(minutes < 10 ? "0" : ""); //$NON-NLS-1$ //$NON-NLS-2$
            result.append(minutes);
            result.append(".");
            // The fraction is left-padded to five digits before trailing zeros are stripped, so d
            // = 5,000 prints ".05". d = 0 prints ".0".
            if (d != 0) {
                if (d < 10)
                    result.append("0000");
                else if (d < 100)
                    result.append("000");
                else if (d < 1000)
                    result.append("00");
                else if (d < 10000)
                    result.append("0");
                while (d % 10 == 0)
                    d = d / 10;
            }
            result.append(d);

            // The seconds format is DD:MM:SS, optionally with fractional seconds
        } else if (aFormat == Coordinate.DD_MM_SS || aFormat == Coordinate.DD_MM_SS_F) {
            // Counts milliseconds of arc, rounded. 47.4125 gives 170,685,000, which splits into
            // 47:24:45 with d = 0. Rounding the whole value first keeps any carry into seconds,
            // minutes or degrees consistent.
            int x = (int) Math.floor((3600000.0 * aLongitude) + 0.5);
            int degrees = x / 3600 / 1000;
            int minutes = (x / 1000 / 60) - (degrees * 60);
            int seconds = (x / 1000) - ((degrees * 3600) + (minutes * 60));
            int d = x - (((degrees * 3600) + (minutes * 60) + seconds) * 1000);

            result.append(west ? "-" : ""); //$NON-NLS-1$ //$NON-NLS-2$
            result.append(degrees);
            result.append(":"); //$NON-NLS-1$
            result.append(minutes < 10 ? "0" : ""); //$NON-NLS-1$ //$NON-NLS-2$
            result.append(minutes);
            result.append(":");
            result.append(seconds < 10 ? "0" : ""); //$NON-NLS-1$ //$NON-NLS-2$
            result.append(seconds);
            // Milliseconds are printed only for DD_MM_SS_F and only when nonzero. They are padded
            // to three digits and then trimmed, so d = 50 prints ".05".
            if (d != 0 && aFormat == Coordinate.DD_MM_SS_F) {
                result.append(".");
                if (d < 10)
                    result.append("00");
                else if (d < 100)
                    result.append("0");
                while (d % 10 == 0)
                    d = d / 10;
                result.append(d);
            }
        } else if (aFormat == Coordinate.DD) {
            // Uses the signed value and truncates toward zero at four decimals, so -8.12345 prints
            // -8.1234.
            return ((int) (value * 10000.0) / 10000.0) + "";
        } else {
            throw new IllegalArgumentException();
        }
        return result.toString();
    }


}
