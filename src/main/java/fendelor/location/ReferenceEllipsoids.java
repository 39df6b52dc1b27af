package fendelor.location;

/**
 * Class holding the reference ellipsoids. 
 * 
 * WGS84 is mandatory, but further ellipsoids might be defined.   
 * 
 */
public class ReferenceEllipsoids
{
    /** Index of WGS84 in the list of known ellipsoids */
    public static final int WGS_84 = 0;
    /** List of the known Ellispoids */ 
	private static Ellipsoid[] ellipsoids = 
	{ /* WGS_84 */ new Ellipsoid("WGS-84", 6378137.0d, 0.00669438d),
	};

/**
 * Private constructor, the class only has static members
 */
	private ReferenceEllipsoids() {}
	
/**
 * Gets data for a specific reference Ellipsoid.
 * @param ellipsoid Index of the reference ellipsoid
 * @return Ellipsoid data
 */
	public static Ellipsoid getEllipsoid(int ellipsoid)
	{
	    // Only index WGS_84 (0) is accepted; any other returns null.
	    if ((ellipsoid >= WGS_84) && (ellipsoid <= WGS_84))
		{
			return ellipsoids[ellipsoid];
		}
		return null;
	}
/**
 * Gets data for a specific reference Ellipsoid.
 * @param name Name of the Ellipsoid
 * @return Ellipsoid data
 */
	public static Ellipsoid getEllipsoid(String name)
	{
	    // Only "WGS84", in any case and without the hyphen of the stored name, is known; other
	    // names throw. A null name throws NullPointerException.
	    if (name.equalsIgnoreCase("WGS84"))
		{
			return getEllipsoid(WGS_84);
		}
		else
		{
		    throw new RuntimeException("Unkown Ellipsoid " + name);
		}
	}
/**
 * Gets list of the known reference ellipsoids
 * @return List.
 */
	public static Ellipsoid[] getEllipsoids()
	{
		// Returns the internal array itself, so changes by the caller affect all later lookups.
		return ellipsoids;
	}
}
