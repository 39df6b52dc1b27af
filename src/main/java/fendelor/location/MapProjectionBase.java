package fendelor.location;

import fendelor.util.StringHelper;

/**
 * Base class for map projections converting between coordinates and image pixels.
 */
public abstract class MapProjectionBase
{
    /**
     * Reference to the reference points   
     */
    public ReferenceSection[] mRefsections;
    /**
     * dto. for the primary reference section 
     */
    public ReferenceSection mRefsection;
    
	// Private variables
	private double mRefTopLeftX;
	private double mRefTopLeftY;
	private double mRefBottomRightX;
	private double mRefBottomRightY;

	/**
	 * Creates a MapProjectionBase object 
	 */
	public MapProjectionBase(ReferenceSection[] refsections)
    {
	    super();
	    mRefsections = refsections;
        // The first section is the primary one. With null or empty sections mRefsection stays
        // null, and init and the conversions then fail.
        if (mRefsections != null && mRefsections.length > 0)
        {
            mRefsection = mRefsections[0];
        }
	}
    /**
     *  utility constructor for subclasses with error in constructor handling*/
    protected MapProjectionBase()
    {
    }

    /**
     * Point 0 is taken as top-left and point 2 as bottom-right, so a section needs at least 3
     * points. Must run before the conversions; until then the cached corners are 0, and the
     * divisions give NaN or infinity.
     */
    protected void init()
    {
        ReferencePoint topLeft = mRefsection.mRefPoints[0];
        ReferencePoint bottomRight = mRefsection.mRefPoints[2];

        // calculate world coords of top-left reference point mRefTopLeftX, mRefTopLeftY
        double[] xy = ll2xy(topLeft.mWorldCoordinate.getLatitude(), topLeft.mWorldCoordinate.getLongitude());
        mRefTopLeftX = xy[0];
        mRefTopLeftY = xy[1];

        // calculate world coords of bottom-right reference point mRefBottomRightX, mRefBottomRightY
        xy = ll2xy(bottomRight.mWorldCoordinate.getLatitude(), bottomRight.mWorldCoordinate.getLongitude());
        mRefBottomRightX = xy[0];
        mRefBottomRightY = xy[1];
    }

	// Return a value rounded to the nearest integer
	protected static int round(double aValue)
	{
	    // Rounds half up, e.g. 2.5 gives
	    // 3, -2.7 gives -3.
	    int temp = (int)Math.floor(aValue);
	    if (aValue - temp >= 0.5)
	    	return temp + 1;
	    else
		return temp;
	}

	public int[] toXyPoint(Coordinate wc)
	{
	    return this.toXyPoint(wc, null);
	}
	/**
	 * Converts a Latitude/Longitude pair to a Screen pixel coordinate
	 *
	 * @param wc the coordinate to convert
	 * @param point optional array receiving the result, may be null
	 * @return the value of the specified point in the screen pixel coord system.
	 */  
	public int[] toXyPoint(Coordinate wc, int[] point)
	{
	    double [] xy = ll2xy(wc.getLatitude(), wc.getLongitude());
	    
	    // Get image coords of top-left and bottom-right MITs
	    double x = xy[0];
	    double y = xy[1];
	
	    ReferencePoint topLeft = mRefsection.mRefPoints[0];
	    ReferencePoint bottomRight = mRefsection.mRefPoints[2];
	    
	    // calculate image coords
	    double imageX = topLeft.mImageX + ((x - mRefTopLeftX) / (mRefBottomRightX - mRefTopLeftX) * (bottomRight.mImageX - topLeft.mImageX));
	    double imageY = topLeft.mImageY + ((y - mRefTopLeftY) / (mRefBottomRightY - mRefTopLeftY) * (bottomRight.mImageY - topLeft.mImageY));
	    int[] prt;
	    // A given array is filled and returned to avoid allocating; null gets a new one.
	    if(point==null)
	    {
	        prt = new int[2];
	        prt[0]=round(imageX);
	        prt[1]=round(imageY);
	    }
	    else
	    {
	        point[0] = round(imageX);
	        point[1] = round(imageY);
	        prt=point;
	    }
	
	    return prt;
	}

	/**
	 * The index argument is ignored.
	 */
	public int[] toXyPoint(Coordinate wc, int[] point, int i)
	{
	    return toXyPoint(wc, point);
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
	    // Get image coords of top-left and bottom-right MITs
	    ReferencePoint topLeft = mRefsection.mRefPoints[0];
	    ReferencePoint bottomRight = mRefsection.mRefPoints[2];
	    
	    // Calculate world coords
	    double wX = mRefTopLeftX + (double) (x - topLeft.mImageX) / (bottomRight.mImageX - topLeft.mImageX) * (mRefBottomRightX - mRefTopLeftX);
	    double wY = mRefTopLeftY + (double) (y - topLeft.mImageY) / (bottomRight.mImageY - topLeft.mImageY) * (mRefBottomRightY - mRefTopLeftY);
	    double [] wCoord = xy2ll(wX, wY);
	    
	    // Convert to lat-lon
	    return new Coordinate(wCoord[0], wCoord[1], 0);
	}
	

	/**
	 * Creating a Projection
	 * @param parameterString the complete ProjektionsParams divided by ,
	 * @param am the reference sections
	 * @return a projection object
	 * @throws Exception 
	 */
	static public MapProjectionBase create(String parameterString,ReferenceSection[] am) throws Exception
	{
	    // No parameters defaults to TransversalMercatorProjection with null parameters. Otherwise
	    // the first comma-separated field selects the projection, case-insensitively.
	    if(parameterString==null || parameterString.length()==0)
	    {
	        return new TransversalMercatorProjection(null, am);
	    }
	    String[] pars = StringHelper.split(parameterString, ',', 99);
	    if (pars.length < 1)
	    {
	        throw new Exception("Invalid Parameterstring detected: " + parameterString);
	    }
		else if (pars[0].equalsIgnoreCase("UTM"))
		{
		    return new TransversalMercatorProjection(pars, am);
		}
		else if (pars[0].equalsIgnoreCase("CH1903"))
		{
		    return new Ch1903Projection(pars, am);
		}
		else if (pars[0].equalsIgnoreCase("LEGACY"))
		{
		    return new LegacyProjection(pars, am);
		}
		else if (pars[0].equalsIgnoreCase("POLY"))
		{
		    return new PolynomProjection(pars, am);
		}
		else if (pars[0].equalsIgnoreCase("GEO"))
		{
		    return new GeoProjection(pars, am);
		}
		else
		{
		    throw new Exception("Projection not found: " + parameterString);
		}
	}

	/**
	 * Converts a Latitude/Longitude pair to a E/N coordinate. 
	 *
	 * @param lat the Latitude in decimal degrees (-90.0 to +90.0)
	 * @param lon the Longitude in decimal degrees (-180.0 to +180.9)
	 * @return a E/N Coordinate
	 */  
	protected abstract double[] ll2xy(double lat, double lon);

	/**
	 * Converts an E/N pair to a Latitude/Longitude coordinate. 
	 *
	 * @param a the Easting in meters
	 * @param b the Northing in meters
	 * @return a Lat/Lon Coordinate
	 */  
	protected abstract double[]  xy2ll(double a, double b);
}
