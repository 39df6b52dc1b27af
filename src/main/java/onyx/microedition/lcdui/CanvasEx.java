package onyx.microedition.lcdui;

public interface CanvasEx 
{

    void useFrames(boolean useFrames);
    /**
     * called from Canvas to set the main view (foreground view).
     * @param fgView View object used to interact with views
     */
    boolean setFgView(Object fgView);
    
    /**
     * called from Canvas to set the background view.
     * @param bgView View object used to interact with views
     */
    boolean setBgView(Object bgView);
    
    boolean hasBgView();
    /**
     * Check if accelerations and speeds can be tracked. 
     * Needed to check against nulls when using pointerXSpeed / pointerYSpeed
     * @return true if yes, false if sensor trackabale information are not available
     */
    public boolean supportsSpeed();
    
    /**
     * returns horizontal speed of pointer. 1.0 is the max speed.
     * Speed is computed about the last 10 pixels, so if last pointer was more than 10 pixels away
     * tihis will return 0.0.
     * @return speed from -1.0 (most left) to +1.0 (most right)
     */
    public float pointerXSpeed();
    /**
     * returns vertical speed of pointer. 1.0 is the max speed.
     * Speed is computed about the last 10 pixels, so if last pointer was more than 10 pixels away
     * tihis will return 0.0.
     * @return speed from -1.0 (most up) to +1.0 (most down)
     */
    public float pointerYSpeed();
    
}
