/*
 * Contract for an executable command identified by a numeric id, with a display name and info
 * text. The constants are the ids of the built-in commands, and AppCommandProxy uses these ids as
 * its registry keys.
 */
package fendelor.apps.common;

public interface IAppCommand 
{
    public static final int CMD_ZOOM_IN         = 1;
    public static final int CMD_ZOOM_OUT        = 2;
    public static final int CMD_GPS_ON_OFF      = 3;
    public static final int CMD_MAP_ON_OFF      = 4;
    public static final int CMD_SEARCH_LOC      = 5;
    public static final int CMD_SPUR_ON_OFF     = 6;
    public static final int CMD_SPUR_RESET      = 7;
    public static final int CMD_TRACK_SEARCH    = 8;
    public static final int CMD_TOGGLE_RETICLE  = 9;
    public static final int CMD_REQUEST_ROTATION= 10;
    public static final int CMD_ADD_POINT       = 11;
    
    /**
     * AppCommandProxy passes itself here, so the implementation can dispatch on the argument's
     * getId.
     */
    public Object execute(IAppCommand command) throws Exception;
    
    public int getId();
    
    public String getName();
    
    public String getInfo();
}
