package fendelor.location;

/**
 * Map-Projection-Class using Polynom to convert between (lonlat) and (x,y)
 */

public class PolynomProjection extends MapProjectionBase
{
    
	/**
	 * Quadratic Polynom in Interpolation von 2 Variablen
	 */
	static class QuadraticPolynomInterpolation2D
	{
        private double[] mCoeff = null;

        /**
		 * Allozierten und initialisieren Sie eine neue PolynominterpolationOrdnung2D.
		 *
		 * @param aCoeff Koeffizienten der Polynom
		 */   
		public QuadraticPolynomInterpolation2D(double[] aCoeff)
		{
			mCoeff = aCoeff;
		}

		/**
		 * Terms in coefficient order: 1, x, y, x², y², xy, x²y, xy², x²y².
		 */
		public double getValue(double x, double y)
		{
			return mCoeff[0] + mCoeff[1] * x + mCoeff[2] * y
				+ mCoeff[3] * x * x + mCoeff[4] * y * y + mCoeff[5] * x * y
				+ mCoeff[6] * x * x * y + mCoeff[7]* x * y * y + mCoeff[8] * x * x * y * y;
		}
	}

	private QuadraticPolynomInterpolation2D mXy2Lat;
	private QuadraticPolynomInterpolation2D mXy2Lon;
	private QuadraticPolynomInterpolation2D mLatLon2X;
	private QuadraticPolynomInterpolation2D mLatLon2Y;

	/**
     * Ermittelt Koeffizienten für {@link QuadraticPolynomInterpolation2D}.
     * @param xys the split parameters from line 1 on in map file
     * @param startAt the start position in xy 
     * @return double[] Coefficients
     */
    private double[] getCoefficients(String[] xys, int startAt)
    {
        // Reads 9 values starting at startAt. Fewer parts throw IllegalArgumentException; a
        // non-numeric part throws NumberFormatException.
        double[] result = new double[9];
        if (xys.length < 9 + startAt)
        {
            throw new IllegalArgumentException("Not enough parts!");
        }
        for (int i = startAt; i < (startAt + 9); i++)
        {
            result[i - startAt] = Double.parseDouble(xys[i]);
        }
        return result;

    }

	/**
	 * Allocate and initialize new MapProjection
	 *
     * @param pars the split parameters from line 1
     * @param am the list of reference points
     */
	public PolynomProjection(String[] pars , ReferenceSection[] am) throws Exception
	{
	    super(am);

        // 37 = one leading type field + 4 × 9 coefficients: xy→lat from 1, xy→lon from 10,
        // lat/lon→x from 19, lat/lon→y from 28.
        if (pars == null || pars.length != 37)
        {
            throw new Exception("PolynomProjection requires 37 parameters, UTM and 4x9 polynomial coefficients!");
        }
        mXy2Lat = new QuadraticPolynomInterpolation2D(getCoefficients(pars, 1));
		mXy2Lon = new QuadraticPolynomInterpolation2D(getCoefficients(pars, 10));
		mLatLon2X = new QuadraticPolynomInterpolation2D(getCoefficients(pars, 19));
		mLatLon2Y = new QuadraticPolynomInterpolation2D(getCoefficients(pars, 28));
	}
	
	/**
	 * Converts a Latitude/Longitude pair to a Screen pixel coordinate
	 *
	 * @param wc the coordinate to convert
	 * @return the value of the specified point in the screen pixel coord system.
	 */
	public int[] toXyPoint(Coordinate wc)
	{
	    
	    return new int[]{round(mLatLon2X.getValue(wc.getLatitude(), wc.getLongitude())), round(mLatLon2Y.getValue(wc.getLatitude(), wc.getLongitude()))};
	}
    /**
     * Unlike the base class, point must not be null here.
     */
    public int[] toXyPoint(Coordinate wc, int[] point)
	{
        point[0]=round(mLatLon2X.getValue(wc.getLatitude(), wc.getLongitude()));
        point[1]=round(mLatLon2Y.getValue(wc.getLatitude(), wc.getLongitude()));
	    return point;
	}
	/**
	 * Converts a x/y pair to a Latitude/Longitude coordinate
	 *
	 * @param x the x coordinate in Screen pixel
	 * @param y the y coordinate in Screen pixel
	 * @return a Coordinate for a XY Point box
	 */
	public Coordinate toCoordinate(int x, int y)
	{
	    return new Coordinate(mXy2Lat.getValue(x, y),mXy2Lon.getValue(x, y),0);
	}
	
	/**
	 * Returns null, so the base class init must not run on this projection.
	 */
	protected double[] ll2xy(double lat, double lon)
	{
	    return null;
	}
	
	protected double[] xy2ll(double x, double y)
	{
	    return null;
	}

}
