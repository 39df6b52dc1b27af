/*
 * Stand-in for JSR-179 javax.microedition.location.Coordinates (the phone's location API), with
 * only the members the program calls. distance() and azimuthTo() solve the inverse geodesic
 * problem on the WGS-84 ellipsoid (Vincenty).
 */
package javax.microedition.location;

public class Coordinates {
    private static final double A = 6378137.0;
    private static final double F = 1 / 298.257223563;
    private static final double B = A * (1 - F);

    private double mLat;
    private double mLon;
    private float mAlt;

    public Coordinates(double latitude, double longitude, float altitude) {
        setLatitude(latitude);
        setLongitude(longitude);
        mAlt = altitude;
    }

    public double getLatitude() { return mLat; }

    public double getLongitude() { return mLon; }

    public float getAltitude() { return mAlt; }

    public void setAltitude(float altitude) { mAlt = altitude; }

    public void setLatitude(double latitude) {
        if (Double.isNaN(latitude) || latitude < -90 || latitude > 90)
            throw new IllegalArgumentException("latitude " + latitude);
        mLat = latitude;
    }

    public void setLongitude(double longitude) {
        if (Double.isNaN(longitude) || longitude < -180 || longitude >= 180)
            throw new IllegalArgumentException("longitude " + longitude);
        mLon = longitude;
    }

    /** Distance in metres on WGS-84. */
    public float distance(Coordinates to) {
        return (float) inverse(to)[0];
    }

    /** Initial bearing to the other point, degrees clockwise from true north, in [0,360). */
    public float azimuthTo(Coordinates to) {
        if (to == null) throw new NullPointerException();
        if (mLat == 90) return 180;
        if (mLat == -90) return 0;
        double az = Math.toDegrees(inverse(to)[1]);
        if (az < 0) az += 360;
        return az >= 360 ? 0 : (float) az;
    }

    /** Vincenty's inverse formula: {distance m, initial azimuth rad}. */
    private double[] inverse(Coordinates to) {
        double l = Math.toRadians(to.mLon - mLon);
        double u1 = Math.atan((1 - F) * Math.tan(Math.toRadians(mLat)));
        double u2 = Math.atan((1 - F) * Math.tan(Math.toRadians(to.mLat)));
        double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1), sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);
        double lambda = l, lambdaP, sinSigma, cosSigma, sigma, cos2Alpha, cos2SigmaM, sinLambda, cosLambda;
        int iter = 0;
        do {
            sinLambda = Math.sin(lambda);
            cosLambda = Math.cos(lambda);
            sinSigma = Math.sqrt(Math.pow(cosU2 * sinLambda, 2)
                    + Math.pow(cosU1 * sinU2 - sinU1 * cosU2 * cosLambda, 2));
            if (sinSigma == 0) return new double[] {0, 0};
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            cos2Alpha = 1 - sinAlpha * sinAlpha;
            cos2SigmaM = cos2Alpha != 0 ? cosSigma - 2 * sinU1 * sinU2 / cos2Alpha : 0;
            double c = F / 16 * cos2Alpha * (4 + F * (4 - 3 * cos2Alpha));
            lambdaP = lambda;
            lambda = l + (1 - c) * F * sinAlpha
                    * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        } while (Math.abs(lambda - lambdaP) > 1e-12 && ++iter < 200);
        double uSq = cos2Alpha * (A * A - B * B) / (B * B);
        double bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        double deltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                - bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
        double s = B * bigA * (sigma - deltaSigma);
        double az = Math.atan2(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda);
        return new double[] {s, az};
    }
}
