/*
 * Track operations the application offers: opening and closing a track, starting, pausing and
 * stopping recording, and access to the recording track, the opened track and its current
 * position.
 */
package fendelor.apps.common;

import fendelor.track.Track;

public interface ITrack {

	public void openTrackApp(Track track) throws Exception;
    public void openTrackGuiApp() ;
	public void closeTrackApp();
	public void pauseRecordTrackApp();
	public void startRecordTrackApp();
	public void startRecordTrackApp(Track track, boolean closeOldTrack) throws Exception;
	public void stopRecordTrackApp() throws Exception;
	public Track getRecordingTrackApp();
	public Track getOpenedTrackApp();
	public int getOpenedTrackCurrentPositionApp();
}
