/*
 * Drawing extensions beyond plain LCDUI Graphics: scaled image drawing, alpha, scaling and
 * rotation about the center, saving and restoring drawing state, and bitmap filtering.
 * hasAlphaSupport is a capability query that callers can test before using setAlpha.
 */
package onyx.microedition.lcdui;

import javax.microedition.lcdui.Image;

public interface IGraphicsEx 
{
    boolean hasAlphaSupport();
    
  public void 	drawImageScaled(Image img, 
            int x, 
            int y,
            int scaleX, 
            int scaleY);    
    
    public void setScaleCentered(float scale);
    public void setAlpha(int alpha);
    public void setRotationCentered(float rad);
    public void saveState();
    public void restoreState();
    /**
     * Enables/Disables smoothScaling
     * @param filterBitmap True or false to enable or disable smoothscaling 
     */
    public void setFilterBitmap(boolean filterBitmap);
    
}
