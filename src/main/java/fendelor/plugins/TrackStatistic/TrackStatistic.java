/*
 * Works as the plugin entry point. init stores the application, registers a settings group with
 * six boolean display options that all default to true, and adds a "Track Info" entry to the track
 * menu. The single instance holds the TrackInformation objects that TrackInformationDialog updates
 * and reads. Selecting the menu entry opens the full dialog. An application change with flag 1 for
 * a Track that has more than one point and no non-empty "doc" property opens the track-only
 * dialog.
 */
package fendelor.plugins.TrackStatistic;

import fendelor.apps.common.IApplication;
import fendelor.apps.common.IApplicationCallback;
import fendelor.apps.common.IMenuCallback;
import fendelor.track.Track;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.StringHelper;

public class TrackStatistic implements IMenuCallback,
	IApplicationCallback
	{
	private static final int MENU_ID_START = 1;

	static int GRP_TRACK_STATISTIC;
	
	static final String PROPERTY_SHOW_TRACK_LENGTH = "trackstatistic.show.tracklength";
	static final String PROPERTY_SHOW_TRACK_HEIGHT = "trackstatistic.show.trackheight";
	static final String PROPERTY_SHOW_RECORDING_TRACK = "trackstatistic.show.recording.track";
	static final String PROPERTY_SHOW_DURATION = "trackstatistic.show.duration";
	static final String PROPERTY_SHOW_SPEED = "trackstatistic.show.speed";
	static final String PROPERTY_SHOW_TIME = "trackstatistic.show.time";

	/**
	 * Set by init and cleared by uninit; the dialog reaches the provider, map and tracks through
	 * it, so it must be non-null while a dialog is open.
	 */
	static IApplication mApp;
	private static TrackStatistic mInst;

	/**
	 * Created lazily; mTrackInformation covers the whole opened track, mTrackInformationCurPos
	 * covers it up to the nearest point, and mRecordingTrackInformation covers the recording
	 * track.
	 */
	TrackInformation mTrackInformation;
	TrackInformation mTrackInformationCurPos;
	TrackInformation mRecordingTrackInformation;
	
	
	public static String getPluginName(){
		return "TrackStatistic";
	}
	
	public void updateTrack(Track track, int curPos){
		// Both opened-track objects are created together, so after the first call neither is null.
		if (mTrackInformation == null){
			mTrackInformation = new TrackInformation();
			mTrackInformation.mStatic = true;
			mTrackInformationCurPos = new TrackInformation();
		}
		mTrackInformation.update(track);
		mTrackInformationCurPos.update(track, curPos);
	}
	public void updateRecordingTrack(Track track){
		if (mRecordingTrackInformation == null){
			mRecordingTrackInformation = new TrackInformation();
		}

		mRecordingTrackInformation.update(track);
	}
	
	public static void init(IApplication app) throws Exception{
		mApp = app;
		
		mInst = new TrackStatistic();

		// The group id returned by the property menu ties each setting below to this plugin's
		// group.
		GRP_TRACK_STATISTIC = ((Integer)mApp.getPropertyMenu().addMenuItem(getPluginName(),
				null, null, null)).intValue();

		{	
			// Each block registers one setting key with default "true" and the label shown in the
			// settings group.
			PropertyManagerMe.getInstance().setPropertyTypeInfo(
					PROPERTY_SHOW_TRACK_LENGTH, "true",
					new PropertyTypeInfo(
							GRP_TRACK_STATISTIC,
							2,
							2,
							null,
							null,
							"Track-Länge")
					);
			
		}
		{	
			PropertyManagerMe.getInstance().setPropertyTypeInfo(
					PROPERTY_SHOW_TRACK_HEIGHT, "true",
					new PropertyTypeInfo(
							GRP_TRACK_STATISTIC,
							2,
							2,
							null,
							null,
							"Track-Höhenmeter")
					);
			
		}
		{
			PropertyManagerMe.getInstance().setPropertyTypeInfo(
					PROPERTY_SHOW_RECORDING_TRACK, "true",
					new PropertyTypeInfo(
							GRP_TRACK_STATISTIC,
							2,
							2,
							null,
							null,
							"Weg/Höhenmeter")
					);
		}
		{
			PropertyManagerMe.getInstance().setPropertyTypeInfo(
					PROPERTY_SHOW_DURATION, "true",
					new PropertyTypeInfo(
							GRP_TRACK_STATISTIC,
							2,
							2,
							null,
							null,
							"Dauer")
					);
		}
		{
			PropertyManagerMe.getInstance().setPropertyTypeInfo(
					PROPERTY_SHOW_SPEED, "true",
					new PropertyTypeInfo(
							GRP_TRACK_STATISTIC,
							2,
							2,
							null,
							null,
							"Geschwindigkeit")
					);
		}
		{
			PropertyManagerMe.getInstance().setPropertyTypeInfo(
					PROPERTY_SHOW_TIME, "true",
					new PropertyTypeInfo(
							GRP_TRACK_STATISTIC,
							2,
							2,
							null,
							null,
							"Zeit")
					);
		}
		
		// The menu data object "Track Info" is the value onMenuItemSelected compares against.
		mApp.getTrackMenu().addMenuItem(
				"Track Info",
				"info_track.png",
			mInst,
			"Track Info");

		mApp.getTrackMenu().updateItems();
		
		mApp.registerComponent(getPluginName(), mInst);
	}
	
	public static void uninit(IApplication app){
		mApp = null;
		mInst = null;
	}
	
	private TrackStatistic() throws Exception{
	}

	private static String getPluginDir() throws Exception{
		// Appends a trailing slash so that file names can be concatenated directly.
		return StringHelper.ensureSlashAtTheEnd(mApp.getDirectory(
			"app"));
	}

	public void onApplicationChanged(int flags, Object param){
		switch(flags){
		case 1:
			if (param instanceof Track){
				Track track = (Track)param;
				String callback = track.getProperties().getString("doc");
				
				boolean doc = (callback != null) && (callback.length() > 0);
				
				// Tracks with 0 or 1 points, or with a non-empty "doc" property, open nothing.
				if (track.getTrackPointCount() > 1)
				if (!doc){
					// The map menu is disabled before the dialog opens; the dialog's hide clears
					// the menu-bar active flag.
					mApp.getMap().disableMenu();
					new TrackInformationDialog(this, true).showDisplayable();
				}
			}
			break;
		}
	}

	public void onMenuItemSelected(Object data){
		// Compared by reference with the literal passed to addMenuItem in init.
		if (data == "Track Info"){
			try{
				mApp.getMap().disableMenu();
				new TrackInformationDialog(this, false).showDisplayable();
			}catch(Exception e){
				Log.logErrorNoUi("TrackStatistic.onMenuItemSelected", e);
			}
		}
	}
}
