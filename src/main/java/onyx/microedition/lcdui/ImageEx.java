package onyx.microedition.lcdui;

import javax.microedition.lcdui.Image;

public interface ImageEx 
{

    /**
     * Get a gray version of Image
     * Should return null if no gray Image created (getWidth() == 0) 
     *  
     * @return Image in gray scale or null 
     */
    Image getGrayImage();

    /**
     * Check if Alpha channel is supported by this image object
     * @return true if alpha channel used
     */
    boolean isAlphaSupported();
    
}
