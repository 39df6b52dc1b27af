/*
 * Reads the application's plugin bitmask and starts each supported plugin whose "ext.<name>"
 * switch is on, and offers a teardown that releases all five plugins. Each plugin is started
 * through an anonymous PluginInitializer. Its constructor registers the switch, checks it and
 * calls the overridden init, which reaches the application through the static mApp. A plugin whose
 * start-up throws is logged and its switch is set to "false".
 */
package fendelor.plugins;

import fendelor.apps.common.Application;
import fendelor.apps.common.IApplication;
import fendelor.plugins.KeyAssign.KeyAssign;
import fendelor.plugins.LifeTracking.LifeTracking;
import fendelor.plugins.TrackSearch.TrackSearch;
import fendelor.plugins.TrackStatistic.TrackStatistic;
import fendelor.plugins.Waypoints.Waypoints;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;

public class PluginManager
{
    // die einzelnen Flags, so muss der Wert sein, damit man sie mit bitweisem
    // Operationen nutzen kann:
    public static final int PLUGIN_KEYS = 1;
    public static final int PLUGIN_LIFETRACKING = 2;
    public static final int PLUGIN_TRACKSEARCH = 4;
    public static final int PLUGIN_TRACKSTATISTIC = 8;
    public static final int PLUGIN_WAYPOINTS = 16;

    // hier kann man sich merken, welches App initialisiert wurde und muss sich
    // den Parameter nicht von plugin zu plugin übergeben:
    static IApplication mApp;

    /**
     * Gibt alle Plugins wieder frei.
     */
    public static void initStatic()
    {
        // Calls uninit on all five plugins whatever the bitmask was, then forgets the application.
        // The LifeTracking uninit shown skips detaching when mApp is null but still clears its
        // references.
        KeyAssign.uninit(mApp);
        LifeTracking.uninit(mApp);
        TrackSearch.uninit(mApp);
        TrackStatistic.uninit(mApp);
        Waypoints.uninit(mApp);
        mApp = null;
    }

    /**
     * Initialisiert die vom App unterstützten Plugins.
     */
    public static void init(IApplication app)
    {
        // Set before any initializer is created, because each anonymous init reads mApp.
        mApp = app;
        int plugins = app.getPluginSupport();
        // Example: a mask of 6 (2 | 4) considers only LifeTracking and TrackSearch, and each still
        // depends on its ext. switch.
        if ((plugins & PLUGIN_KEYS) != 0)
            new PluginInitializer(KeyAssign.getPluginName(), true)
            {
                public void init() throws Exception
                {
                    KeyAssign.init(mApp);
                }
            };
        // Live tracking's switch defaults to off, unlike the others.
        if ((plugins & PLUGIN_LIFETRACKING) != 0)
            new PluginInitializer(LifeTracking.getPluginName(), false)
            {
                public void init() throws Exception
                {
                    LifeTracking.init(mApp);
                }
            };
        // Defaults to on only when Application reports a touch screen.
        if ((plugins & PLUGIN_TRACKSEARCH) != 0)
            new PluginInitializer(TrackSearch.getPluginName(), Application.isTouchSrceen())
            {
                public void init() throws Exception
                {
                    TrackSearch.init(mApp);
                }
            };
        if ((plugins & PLUGIN_TRACKSTATISTIC) != 0)
            new PluginInitializer(TrackStatistic.getPluginName(), true)
            {
                public void init() throws Exception
                {
                    TrackStatistic.init(mApp);
                }
            };
        if ((plugins & PLUGIN_WAYPOINTS) != 0)
            new PluginInitializer(Waypoints.getPluginName(), true)
            {
                public void init() throws Exception
                {
                    Waypoints.init(mApp);
                }
            };
    }

    /**
     * Does all its work in the constructor, so creating an instance is what starts the plugin. The
     * overridden init runs before the subclass's own field initializers, so an override cannot
     * rely on its instance fields.
     */
    public static class PluginInitializer
    {
        public PluginInitializer(String pluginName, boolean defValue)
        {
            // Example: for "Live Tracking" the switch is named "ext.Live Tracking".
            String propName = "ext." + pluginName;
            try
            {
                PropertyManagerMe.getInstance().setPropertyTypeInfo(
                    propName,
                    (defValue) ? "true" : "false",
                    new PropertyTypeInfo(128, 2, 10, "Plugin ein- ausschalten", null));

                String val = PropertyManagerMe.getInstance().getProperty(propName);
                // Only the exact string "true" enables the plugin; a null value throws here and is
                // handled like a start-up failure, which switches the plugin off.
                boolean isAktiv = val.equals("true");
                if (isAktiv)
                {
                    init();
                }
            }
            catch (Exception e)
            {
                Log.logError("Fehler beim Initialisieren des Plugins \"" + pluginName + "\"\n"
                             + "Plugin wurde deaktiviert!", e);
                try
                {
                    // Storing "false" makes later init calls read the switch as off; errors while
                    // storing it are ignored.
                    PropertyManagerMe.getInstance().setProperty(propName, "false");
                }
                catch (Exception e1)
                {
                    // nichts machen
                }
            }
        }

        /**
         * Does nothing by default; each plugin supplies its start-up in an anonymous override.
         */
        public void init() throws Exception
        {
        }
    }
}
