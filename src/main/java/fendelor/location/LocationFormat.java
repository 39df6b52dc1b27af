/*
 * Turns a Coordinate or ILocation into a one-line status text, showing either coordinates or
 * quality details such as altitude, satellite count, precision and GPS quality. Five flags choose
 * the parts; the constructor registers one property per flag with the property manager and loads
 * each value, and because this object is passed as the listener, later property changes update the
 * flags through propertyChanged. parseObject keeps state between calls, so when coordinates and at
 * least one quality part are enabled, successive location calls alternate between the two views.
 */
package fendelor.location;

import fendelor.gps.IGpsInformation;
import fendelor.util.Format;
import fendelor.util.IPropertyListener;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;

/**
 * Parses ILocation Object and produces a string representation.
 */
public class LocationFormat implements Format, IPropertyListener {

    private static final String PROPERTY_INFO_COODINATES = "Info_Coordinates";
    private static final String PROPERTY_INFO_ALTITUDE = "Info_Altitude";
    private static final String PROPERTY_INFO_SATELLITE = "Info_Satellite";
    private static final String PROPERTY_INFO_PRECISION = "Info_Precision";
    private static final String PROPERTY_INFO_QUALITY = "Info_Quality";

    /**
     * Used until propertyChanged overwrites them, and still in effect if registration fails
     * partway; these match the defaults registered in initProperties.
     */
    private boolean mUseCoordinates = true;
    private boolean mUseAltitude = true;
    private boolean mUsePrecision = false;
    private boolean mUseQuality = false;
    private boolean mUseSatellites = true;

    private boolean mShowQualityInfo = false;
    /**
     * Parity counter: it goes 0→1 without a flip, then 1→0 with a flip, so each view lasts two
     * location calls.
     */
    private int mShowCounter;

    public LocationFormat() {
	initProperties();
    }


    /**
     * Create String representation of GPS position.
     * @param obj ILocation or Coordinate object to format
     * @return String or null if the object passed is neither ILocation nor Coordinate.
     */
    public String parseObject(Object obj) {
	Coordinate c = null;
	ILocation loc = null;
	IGpsInformation gpsInfo = null;
	StringBuffer info = new StringBuffer();

	if (obj != null) {
	    if (obj instanceof Coordinate) {
		// Coordinate only supports coordinates
		mShowQualityInfo = false;
		c = (Coordinate)obj;
	    } else if (obj instanceof ILocation) {
		loc = (ILocation)obj;
		c = loc.getLocation();
		if (obj instanceof IGpsInformation ) {
		    gpsInfo = (IGpsInformation)loc;
		}

		// toggle info views
		if (mUseCoordinates && (mUseAltitude || mUseSatellites || mUsePrecision || mUseQuality)) {
		    mShowCounter = (mShowCounter + 1) % 2;
		    if (mShowCounter == 0) {
			mShowQualityInfo = !mShowQualityInfo;
		    }
		} else {
		    mShowQualityInfo = !mUseCoordinates;
		}
	    } else {
		return null;
	    }

	    // A Coordinate always takes this branch; with coordinates disabled the result is an empty
	    // string rather than null.
	    if (!mShowQualityInfo) {
		if (mUseCoordinates) {
		    // Formats 5 and 6 use the coordinate's own toString; any other format converts
		    // latitude and longitude separately with the "La_" and "Lo_" prefixes.
		    if (Coordinate.STD_COORDINATE_FORMAT == 5) {
			info.append(c.toString());
		    } else if (Coordinate.STD_COORDINATE_FORMAT == 6) {
			info.append(c.toString());
		    } else {
			info.append("La_");
			info.append(Coordinate.convert(c.getLatitude(), Coordinate.STD_COORDINATE_FORMAT));
			info.append(" Lo_");
			info.append(Coordinate.convert(c.getLongitude(), Coordinate.STD_COORDINATE_FORMAT));
		    }
		}
	    } else {
		// display some quality info...
		if (mUseAltitude) {
		    // Truncated to whole units, and a value of zero or below is left out entirely.
		    int alt = (int)c.getAltitude();
		    if (alt > 0) {
			// A space is added only once text exists, so the result never starts with a separator.
			if (info.length() > 0) info.append(' ');
			info.append("ALT ").append(alt);
		    }
		}
		if (mUseSatellites && loc != null) {
		    if (info.length() > 0) info.append(' ');
		    info.append("SAT ").append(loc.getSatelliteCount());
		}
		if (mUsePrecision && loc != null) {
		    float precision = loc.getPrecision();
		    // A NaN precision is treated as no value and omitted.
		    if (!Float.isNaN(precision)) {
			if (info.length() > 0) info.append(' ');
			info.append("PR ").append(precision);
		    }
		}
		if (mUseQuality && gpsInfo != null) {
		    if (info.length() > 0) info.append(' ');
		    info.append("Q ").append(gpsInfo.getQuality());
		}
	    }
	    return info.toString();
	}
	return null;
    }


    /**
     * Create and initizlize the properties for controlling Location and GPS information.
     */
    public void initProperties() {
        try {
            // Info-Area - Coordinates
            PropertyTypeInfo info = new PropertyTypeInfo(256, 2, 2, "Infozeile(Koordinaten)", null, this, "Infozeile(Koordinaten)");
	    PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_INFO_COODINATES, "true", info);
	    // Calling this right after registration copies the stored or default value into the flag;
	    // without it the flag would keep its field default until the first change.
	    propertyChanged(PROPERTY_INFO_COODINATES);

            // Info-Area - Altitude
            info = new PropertyTypeInfo(256, 2, 2, "Infozeile(Hoehe)", null, this, "Infozeile(Hoehe)");
	    PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_INFO_ALTITUDE, "true", info);
	    propertyChanged(PROPERTY_INFO_ALTITUDE);

	    // Info-Area - Satellites
            info = new PropertyTypeInfo(256, 2, 2, "Infozeile(Satelliten)", null, this, "Infozeile(Satelliten)");
            PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_INFO_SATELLITE, "true", info);
            propertyChanged(PROPERTY_INFO_SATELLITE);

	    // Info-Area - Precision / Accuracy
            info = new PropertyTypeInfo(256, 2, 2, "Infozeile(Pr\u00e4zision)", null, this, "Infozeile(Praezision)");
	    PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_INFO_PRECISION, "false", info);
	    propertyChanged(PROPERTY_INFO_PRECISION);

            // Info-Area - Quality
            info = new PropertyTypeInfo(256, 2, 2, "Infozeile(Qualitaet)", null, this, "Infozeile(Qualitae)");
            PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_INFO_QUALITY, "false", info);
            propertyChanged(PROPERTY_INFO_QUALITY);
        }
        catch (Exception e) {
            // An exception stops the remaining registrations, leaving their flags at field
            // defaults.
            Log.logError("0056 InfoPane - Creating properties failed!", e);
        }
    }


    public void propertyChanged(String type) throws Exception {
	// Only the exact string "true" enables a part; null or any other value disables it, and
	// unknown keys change nothing.
	boolean b = "true".equals(PropertyManagerMe.getInstance().getProperty(type));
	if (type.equals(PROPERTY_INFO_COODINATES)) {
	    mUseCoordinates = b;
	} else if (type.equals(PROPERTY_INFO_ALTITUDE)) {
	    mUseAltitude = b;
	} else if (type.equals(PROPERTY_INFO_SATELLITE)) {
	    mUseSatellites = b;
	} else if (type.equals(PROPERTY_INFO_PRECISION)) {
	    mUsePrecision = b;
	} else if (type.equals(PROPERTY_INFO_QUALITY)) {
	    mUseQuality = b;
	}
    }
}
