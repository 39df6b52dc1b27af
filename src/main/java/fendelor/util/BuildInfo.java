/*
 * Holds fixed build metadata and turns it into display and export text. getInfo and
 * getVersionsInfo change their wording depending on whether LicenseManager reports a full license.
 * hasExpired compares the current time against a static cutoff, and about shows getInfo in an info
 * alert.
 */
package fendelor.util;

import java.util.Date;

import fendelor.gui.AlertBox;
import fendelor.license.LicenseManager;

/**
 * Contains the current version and built info for this application.
 *
 */
public class BuildInfo
{
    /**
     * Built once at class load through DateHelper.createDate in the device's default time zone;
     * the month argument is the zero-based Calendar value.
     */
    public static Date mExpirationDate = DateHelper.createDate(2016, 4, 1, 23, 59, 0, 0);

    public final static String LANGUAGE = "German";

    /** Time of the build. */
    public final static String BUILD_DATE = "14:59 MESZ 05 Aug 2011";

    /** Current version. */
    public final static String BUILD_VERSION = "1.1.5";

    public final static String JAVA_VERSION = "1.6.0_26";

    public static String getInfo()
    {
        String info = null;

        // With a full license the expiration line is replaced, so the cutoff is not shown;
        // hasExpired itself never consults the license.
        info = "expiration date: " + mExpirationDate;
        if (LicenseManager.me().isApemapLicense())
        {
            info = "expiration date: no";
        }

        String v = "Standard Version";
        if (LicenseManager.me().isApemapLicense())
        {
            v = "Voll Version";
        }

        // Free and total memory are read from the runtime on each call, so the text differs
        // between calls.
        info = "version: " + BUILD_VERSION + " (" + v + ")\n" +
               "language: " + LANGUAGE + "\n" +
               "build time: " + BUILD_DATE + "\n" +
               info + "\n" +
               "java version: " + JAVA_VERSION + "\n" +
               "free memory: " + Runtime.getRuntime().freeMemory() + "\n" +
               "total memory: " + Runtime.getRuntime().totalMemory();

        return info;
    }

    public static String getVersionsInfo()
    {
        String version = "ape@map ";
        if (LicenseManager.me().isApemapLicense())
        {
            version += "VV";
        }
        else
        {
            version += "SV";
        }

        version += BUILD_VERSION;

        return version;
    }

    public static boolean hasExpired()
    {
        Date now = new Date();

        // Strict comparison of milliseconds: at exactly the cutoff instant the build still counts
        // as valid.
        if (now.getTime() > mExpirationDate.getTime())
        {
            return true;
        }

        return false;
    }

    public static String getInfoProperties()
    {
        StringBuffer prop = new StringBuffer();

        prop.append("apemap_version=");
        prop.append(BUILD_VERSION);
        prop.append("\n");
        prop.append("apemap_language=");
        prop.append(LANGUAGE);
        prop.append("\n");
        prop.append("apemap_build_time=");
        prop.append(BUILD_DATE);
        prop.append("\n");

        return prop.toString();
    }

    public static void about()
    {
        String info = "Ape@map Info";
        String msg = "(c) Example Software, all rights reserved\n" +
                     "3D-Terrain by Jan Muster\n" +
                     "\n" + BuildInfo.getInfo();

        AlertBox.showInfo(info, msg);
    }
}
