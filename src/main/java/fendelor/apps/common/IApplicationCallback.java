/*
 * Listener told when a track is opened, closed, started or stopped, through reason codes 1 to 4
 * and an untyped details object.
 */
package fendelor.apps.common;

public interface IApplicationCallback 
{
    public static final int REASON_TRACK_OPENED=1;
    public static final int REASON_TRACK_CLOSED=2;
    public static final int REASON_TRACK_START=3;
    public static final int REASON_TRACK_STOP=4;
    public void onApplicationChanged(int reason, Object details);
}
