/*
 * Adds one track-menu entry that, when chosen, asks LicenseManager to show its content-licence UI
 * for a fixed content string, logging any failure. init must run first, because it stores the
 * application and creates the instance that the menu callback belongs to.
 */
package fendelor.plugins.LicenseTest;

import fendelor.apps.common.IApplication;
import fendelor.apps.common.IApplicationCallback;
import fendelor.apps.common.IMenuCallback;
import fendelor.license.LicenseManager;
import fendelor.util.Log;
import fendelor.util.StringHelper;

public class LicenseTest implements IMenuCallback, IApplicationCallback
{
    private static final String mLicenseTest = "LicenseTest";
    static IApplication mApp;
    private static LicenseTest mInst;
    private static final int MENU_ID_START = 1;

    public static String getPluginName()
    {
        return mLicenseTest;
    }

    /**
     * Legt den Menüpunkt für den Lizenztest an.
     */
    public static void init(IApplication app) throws Exception
    {
        mApp = app;
        mInst = new LicenseTest();
        // The tag passed here is the constant String returned by getPluginName; onMenuItemSelected
        // acts on a tag only if it is this same instance.
        mApp.getTrackMenu().addMenuItem(getPluginName(), null, mInst, getPluginName());
        mApp.registerComponent(getPluginName(), mInst);
    }

    public static void uninit(IApplication app)
    {
        // Drops the static application and instance references that init set.
        mApp = null;
        mInst = null;
    }

    private LicenseTest() throws Exception
    {
    }

    private static String getPluginDir() throws Exception
    {
        return StringHelper.ensureSlashAtTheEnd(mApp.getDirectory("app"));
    }

    /**
     * Every change type falls into the empty default branch, so application changes have no
     * effect.
     */
    public void onApplicationChanged(final int changeType, final Object o)
    {
        switch (changeType)
        {
        default:
            break;
        }
    }

    private void DialogTest()
    {
        try
        {
            // Failures are caught and logged here instead of reaching onMenuItemSelected.
            LicenseManager.me().requestLicenseForContentUi("030000002CA04B70EA670FCE95E9339A0AA47408");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.logError("DialogTest failed!", e);
        }
    }

    public void onMenuItemSelected(Object tag)
    {
        if (tag == mLicenseTest)
            try
            {
                System.out.println(mLicenseTest);
                DialogTest();
            }
            catch (Exception e)
            {
                Log.logErrorNoUi("LicenseTest.onMenuItemSelected", e);
            }
    }
}
