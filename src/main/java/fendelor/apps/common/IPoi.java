/*
 * Stores, removes and shows points of interest; store and remove take a done callback, and the
 * points are returned as a Track.
 */
package fendelor.apps.common;

import fendelor.track.Track;
import fendelor.track.TrackPoint;

public interface IPoi
{
    public void storePoi(TrackPoint wp, Runnable done);
    public void removePoi(TrackPoint tp, Runnable done);
    public void addPoiGui(Runnable gui);
    
    public void enforceReloadPois();
    public Track getPois();
    public Track getLastPois();

    public boolean requestShowWaypoint(TrackPoint tp);
}
