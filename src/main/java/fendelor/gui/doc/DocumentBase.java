/*
 * Holds the size-mode constants and a static menu callback, and decides what a link text in a
 * document does when fired.
 */
package fendelor.gui.doc;

import fendelor.apps.common.Application;
import fendelor.apps.common.IMenuCallback;
import fendelor.util.Log;

public class DocumentBase {
    public final static int SIZE_MODE_FULL_SIZE = 0;
    public final static int SIZE_MODE_HALF_SIZE_TOP = 1;
    public final static int SIZE_MODE_HALF_SIZE_BOTTOM = 2;

    /**
     * special command. will handle exit from view. 
     * uses mDocListCallback and mDocListCallbackId
     */
    public static final String OVERVIEW = "OVERVIEW";
    static IMenuCallback mDocListCallback;
    static Integer mDocListCallbackId;

    public static void setCallback( IMenuCallback callback, Integer id) {
        mDocListCallback = callback;
        mDocListCallbackId = id;
    }

    /**
     * Returns true when the link was handled: OVERVIEW always counts as handled, even with no
     * callback set; http and tel links go to the platform, and a failing request is logged and
     * gives false. Any other text gives false.
     */
    public static boolean fireCommand( String linkText) {
        if( OVERVIEW.equalsIgnoreCase( linkText)) {
            if( mDocListCallback != null) {
                mDocListCallback.onMenuItemSelected( mDocListCallbackId);
            }
            return true;
        } else if( linkText.startsWith( "http://") ||
                linkText.startsWith( "tel:")) {
            try {
                Application.getInstance().getMidlet().platformRequest( linkText);
                return true;
            } catch ( Exception e) {
                Log.logErrorNoUi( "Starting Url " + linkText, e);
                return false;
            }
        }
        return false;
    }

}
