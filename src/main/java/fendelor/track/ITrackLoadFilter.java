/*
 * Filter for track points, with begin and end hooks.
 */
package fendelor.track;

public interface ITrackLoadFilter {
	public void beginTrackLoadFilter();
	public void endTrackLoadFilter();
	public boolean useTrackPoint(TrackPoint _point);
}
