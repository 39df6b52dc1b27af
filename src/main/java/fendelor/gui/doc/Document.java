/*
 * Forwards an async document request to MidpDocument with only the url and mode.
 */
package fendelor.gui.doc;

import javax.microedition.lcdui.Image;

public class Document extends DocumentBase {
    
    public static void buildAndShowDocumentAsync( String url, int mode, Image header, String offlineUrl) 
    throws Exception {
        // Midp Version ignores 'offlineUrl'
        MidpDocument.buildAndShowDocumentAsync( url, mode);
     }

}
