/*
 * Shows a screen of rows with statistics on the opened track and the recording track, plus an
 * optional altitude graph, and refreshes them on every location update while visible. updateFields
 * rebuilds the rows from the display settings, and onLocationChanged fills in their text from the
 * TrackInformation objects held by the TrackStatistic instance. Rows are stacked upward from the
 * bottom bar, so mPosY must be reset by removeAll before items are added again. showDisplayable
 * registers the dialog as a location listener, and hide unregisters it.
 */
package fendelor.plugins.TrackStatistic;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import fendelor.apps.common.IMenuCallback;
import fendelor.gui.GuiMaster;
import fendelor.gui.WmList;
import fendelor.gui.WmRenderObject;
import fendelor.gui.WmRenderObjectCollection;
import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;
import fendelor.map.MapCanvas;
import fendelor.map.MenuBarItem;
import fendelor.track.Track;
import fendelor.track.TrackInfo;
import fendelor.track.TrackInfoBuilder;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;

class TrackInformationDialog extends WmList implements CommandListener,
	ILocationListener,
	IMenuCallback{
	
	private Command mBackCommand = GuiMaster.BACK_CMD;
	
	private Command mGraphCommand = new Command(
			"Höhenver.",
			Command.OK,
			2);
	
	/**
	 * Plugin instance whose TrackInformation objects are refreshed by updateTrack and
	 * updateRecordingTrack, then read here for the row text.
	 */
	private TrackStatistic mInfo;
	
	/**
	 * Top edge of the most recently added item; it decreases as items are added and is reset by
	 * removeAll.
	 */
	private int mPosY;
	
	/**
	 * Height from the top of the last item to the bottom of the screen, returned by
	 * getPaintedHeight.
	 */
	private int mPaintedHeight;
	
	private WmRenderObjectCollection mItems;

	private TrackInfoItem mTrackLength;
	private TrackInfoItem mTrackHeightmeters;
	
	private TrackInfoItem mRecordingTrackLengthHeight;
	private TrackInfoItem mDuration;

	private TrackInfoItem mSpeed;
	private TrackInfoItem mTime;
	
	private TrackGraphItem mGraph;
	
	/**
	 * When true, only opened-track rows and the graph are built, and values show whole-track
	 * totals without the current-position part.
	 */
	private boolean mTrackFieldsOnly;

	/**
	 * Last location received and its wall-clock time, used to derive speed and to place the graph
	 * or TrackInfo position when no newer location is known.
	 */
	private ILocation mPrevLocation;
	private long mPrevLocationTimeStamp;

	public TrackInformationDialog(TrackStatistic info,
			boolean trackFieldsOnly){
		mItems = new WmRenderObjectCollection();
		
		addCommand(mGraphCommand);
		addCommand(mBackCommand);

		mInfo = info;
		
		this.mTrackFieldsOnly = trackFieldsOnly;
		
		setCommandListener(this);
	}
	
	public void removeAll(){
		// Example: with height 320 and a bottom bar of 40, stacking starts at 280.
		mPosY = getHeight() - getBottomBarHeight();
		mItems.removeAll();
	}
	
	public void showDisplayable(){
		// Rebuilds the rows before listening, so the first paint already shows the current values.
		onLocationChanged(true, null);
		
		TrackStatistic.mApp.getProvider().addLocationListener(this);

		super.showDisplayable();
	}
	
	public void hide() {
		// Stops updates so a hidden dialog is no longer refreshed.
		TrackStatistic.mApp.getProvider().removeLocationListener(this);
		MapCanvas.mHotStat.clearFlag(MenuBarItem.MENU_STATE_ACTIVE_ALIVE);
		super.hide();
	}

	protected void initSize(){
		// Any resize closes the dialog, because the row layout is computed only once in
		// updateFields.
		this.hide();
	}

	public void locationUpdated(LocationProvider provider, ILocation loc) {
		// Updates are applied only when the provider state is 1 and a location is present; a
		// rebuild of the rows is never forced here.
		if ((provider != null)
				&& (provider.getState() == 1)
				&& (loc != null)){
			onLocationChanged(false, loc);
		}
	}
	
	public int getPriority() {
		return 1;
	}

	private void updateFields(Track trackOpened, Track trackRecording) throws Exception{
		removeAll();
		// Clears old references so onLocationChanged skips any row that the current settings no
		// longer create.
		mTrackLength = mTrackHeightmeters = mRecordingTrackLengthHeight = mDuration = mSpeed = mTime = null;
		
		if (trackOpened != null){
			if (PropertyManagerMe.getInstance().getPropertyBool(TrackStatistic.PROPERTY_SHOW_TRACK_LENGTH)){
				mTrackLength = addItem(
						"Länge",
						"0.00 / 0.00 km");
			}
			if (PropertyManagerMe.getInstance().getPropertyBool(TrackStatistic.PROPERTY_SHOW_TRACK_HEIGHT)){
				if (trackOpened.containsAltitudeInfo()){
					mTrackHeightmeters = addItem(
							"Höhenm.",
							"0 / 0 m");
				}
			}
			
			if (PropertyManagerMe.getInstance().getPropertyBool(TrackStatistic.PROPERTY_SHOW_DURATION)){
				if (trackOpened.containsTimestampInfo()){
					mDuration = addItem(
							"Dauer",
							"00:00:00");
				}
			}
		}
		// A single Dauer row is shared: if the opened track already added it, the recording track
		// does not add a second one.
		if ((!mTrackFieldsOnly)&&(trackRecording != null)){
			if (PropertyManagerMe.getInstance().getPropertyBool(TrackStatistic.PROPERTY_SHOW_RECORDING_TRACK)){
				mRecordingTrackLengthHeight = addItem(
						"Höhenm.",
						"0.00 km / 0 m");
			}
			if (mDuration == null)
				if (PropertyManagerMe.getInstance().getPropertyBool(TrackStatistic.PROPERTY_SHOW_DURATION)){
					mDuration = addItem(
							"Dauer",
							"00:00:00");
				}
		}
		
		if ((!mTrackFieldsOnly)&&(PropertyManagerMe.getInstance().getPropertyBool(TrackStatistic.PROPERTY_SHOW_TIME))){
			mTime = addItem("Zeit",
				"00:00:00");
		}
		if ((!mTrackFieldsOnly)&&(PropertyManagerMe.getInstance().getPropertyBool(TrackStatistic.PROPERTY_SHOW_SPEED))){
			mSpeed = addItem(
					"Geschw.",
					"0.00 km/h");
		}
		
		// The graph is added last and takes whatever vertical space remains above the rows.
		if (trackOpened != null){
			mGraph = addItem(trackOpened);
		}
		
		// Aligns all value columns to the widest label.
		doItemAutoSize();
	}
	
	private void onLocationChanged(boolean forceUpdateFields, ILocation loc) {
		try{
			Track trackOpened = TrackStatistic.mApp.getTrack().getOpenedTrackApp();
			Track trackRecording = TrackStatistic.mApp.getTrack().getRecordingTrackApp();

			try {
				if (forceUpdateFields){
					updateFields(trackOpened, trackRecording);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String openedDuration = null;
			String recordingDuration = null;
			
			if (trackOpened != null){
				// The track position nearest the map location drives the current-position
				// statistics.
				int pos = trackOpened.getNearestPoint(TrackStatistic.mApp.getMap().getLocation());
				
				mInfo.updateTrack(trackOpened, pos);

				if (mTrackLength != null){
					// Shows current position and total, for example "1.2 / 5.4km"; the track-only
					// mode shows the total alone.
					if (!mTrackFieldsOnly){
						mTrackLength.setValue(new StringBuffer().append(mInfo.mTrackInformationCurPos.getLength())
							.append(" / ").append(mInfo.mTrackInformation.getLength())
							.append("km").toString());
					}else{
						mTrackLength.setValue(new StringBuffer().append(mInfo.mTrackInformation.getLength())
								.append("km").toString());
					}
				}
				if (mTrackHeightmeters != null){
					if (!mTrackFieldsOnly){
						mTrackHeightmeters.setValue(new StringBuffer().append(mInfo.mTrackInformationCurPos.mAltitude)
							.append(" / ").append((int)trackOpened.mTrackAltitude)
							.append("m").toString());
					}else{
						mTrackHeightmeters.setValue(new StringBuffer().append(mInfo.mTrackInformation.mAltitude)
								.append("m").toString());
					}
				}
				if (mDuration != null){
					if (trackOpened.containsTimestampInfo()){
						openedDuration = mInfo.mTrackInformation.getDuration();
					}
				}
			}
			
			if ((!mTrackFieldsOnly)&&(trackRecording != null)){
				mInfo.updateRecordingTrack(trackRecording);
				if (mRecordingTrackLengthHeight != null){
					mRecordingTrackLengthHeight.setValue(
							new StringBuffer().append(mInfo.mRecordingTrackInformation.getLength())
							.append("km/").append(mInfo.mRecordingTrackInformation.mAltitude)
							.append("m").toString());
				}
				if (mDuration != null){
					recordingDuration = mInfo.mRecordingTrackInformation.getDuration();
				}
			}
			
			if (mDuration != null){
				StringBuffer combine = new StringBuffer();
				// Recording duration comes first, for example "00:10:00 / 01:20:00"; if only one
				// is known it appears alone, and if neither is known the row is set to an empty
				// string.
				if (recordingDuration != null){
					combine.append(recordingDuration);
				}
				if (openedDuration != null){
					if (recordingDuration != null){
						combine.append(" / ");
					}
					combine.append(openedDuration);
				}
				mDuration.setValue(combine.toString());
			}
			
			if (mTime != null){
				mTime.setValue(TrackInformation.getCurrentTimeString());
			}
			if (mSpeed != null){

				if (loc != null){
					double speed = loc.getSpeed();
					
					long timestamp = System.currentTimeMillis();
					
					// no speed from the provider: derive it from the distance to the previous location
					if ((speed < 0)&&(mPrevLocation != null)){
						// Example: 50 distance units over 5000 ms gives 50*1000/5000 = 10 per
						// second, shown as 36 km/h.
						int diffTime = (int)(timestamp - mPrevLocationTimeStamp);
						speed = ((mPrevLocation.getLocation().distance(
								loc.getLocation())) * 1000) / diffTime; 
					}
					// Stored even when speed came from the provider, so the next derivation always
					// measures from the latest fix.
					mPrevLocation = loc;
					mPrevLocationTimeStamp = timestamp;
					
					if (speed >= 0){
						// The factor 3.6 converts per-second meters to km/h, and the result is
						// truncated to an integer.
						mSpeed.setValue(new StringBuffer().append(String.valueOf((int)(speed * 3.6)))
								.append(" km/h").toString());
					}
				}
			}
			
			if (mGraph != 	null){
				if (trackOpened != null){
					if (loc != null){
						// The graph marker moves only for tracks whose mTrackAltitude exceeds 6.
						if (trackOpened.mTrackAltitude > 6){
							mGraph.setValue(trackOpened.getTrackLength(loc.getLocation()));
						}
					}
				}
			}
			
			repaint();
		}catch(Exception e){
			Log.logErrorNoUi("TrackStatistic.onLocationChanged", e);
		}
	}
	
	protected TrackGraphItem addItem(Track trackOpened){
		if (trackOpened != null){
			if (trackOpened.containsAltitudeInfo()){
				if (trackOpened.mGraph.size() != 0){
						TrackGraphItem result = null;
						// The graph gets a third of the screen height, or less if the rows already
						// reach above that mark. Example: height 300 gives 100, and with mPosY at
						// 80 it gets 80 - 20 = 60. Below 60, no graph is created and null is
						// returned.
						int remHeight = this.getHeight() / 3;
						if (mPosY < remHeight){
							if (mPosY >= 60){
								remHeight = mPosY - 20;
							}
							else{
								remHeight = 0;
							}
						}
						
						if (remHeight > 0){
							result = new TrackGraphItem(getWidth() - 10, remHeight, trackOpened);
							
							// Uses the same stacking rule as the text rows, with a 2-pixel gap.
							mPosY -= result.mHeight + 2;
							result.mX = 5;
							result.mY = mPosY;
							mItems.add(result);
							
							mPaintedHeight = this.getHeight() - mPosY;
							
						}
						
						if (result != null){
							// Marks the current distance along the track, using the last known fix
							// or else the map location.
							result.setValue(trackOpened.getTrackLength(mPrevLocation == null ?
									TrackStatistic.mApp.getMap().getLocation() : mPrevLocation.getLocation()));
						}
						return result;
				}
			}
		}
		
		return null;
	}

	protected TrackInfoItem addItem(String name, String value){
		TrackInfoItem item = new TrackInfoItem(getWidth() - 10, name, value);
		
		// Example: mPosY 280 and an item height of 20 give 258, so mPaintedHeight becomes 62 on a
		// 320-pixel screen.
		mPosY -= item.mHeight + 2;
		item.mX = 5;
		item.mY = mPosY;
		mItems.add(item);
		
		mPaintedHeight = this.getHeight() - mPosY;
		
		return item;
	}

	protected int getPaintedHeight() {
		return mPaintedHeight;
	}
	
	/**
	 * Runs in two passes: the first finds the widest label among TrackInfoItems, and the second
	 * gives every TrackInfoItem that width. Graph items are skipped.
	 */
	public void doItemAutoSize(){
		int size = mItems.size();

		int maxLabelWidth = 0;
		
		for(int i = 0;i < size;i++){
			WmRenderObject item = mItems.getChild(i);
			if (item instanceof TrackInfoItem){
				int width = ((TrackInfoItem)item).mLabelWidth;
				if (width > maxLabelWidth){
					maxLabelWidth = width;
				}
			}
		}
		for(int i = 0;i < size;i++){
			WmRenderObject item = mItems.getChild(i);
			if (item instanceof TrackInfoItem){
				((TrackInfoItem)item).mLabelWidth = maxLabelWidth;
			}
		}
	}
	
	protected void paintClientArea(Graphics g) throws Exception{
		// Draws all items shifted by the list's scroll offset.
		mItems.draw(0, mOffsetY, g);
	}

	public void commandAction(Command c, Displayable d){
		if (c == mBackCommand){
			this.hide();
		}else if (c == mGraphCommand){
			// Each branch closes this dialog. Only a track with points and altitude data opens the
			// altitude view.
			Track track = TrackStatistic.mApp.getTrack().getOpenedTrackApp();
			if (track == null){
				this.hide();
			}
			else if ((track.getTrackPointCount() > 0)
					&&(track.containsAltitudeInfo())){
				// The view opens at the distance along the track that matches the current
				// position.
				TrackInfo ti = TrackInfoBuilder.createInstance(track);
				ti.setPos(track.getTrackLength(mPrevLocation == null ?
						TrackStatistic.mApp.getMap().getLocation() : mPrevLocation.getLocation()));
				this.hide();
				((fendelor.gui.CanvasLayer) ti).showDisplayable();		
			}
			else{
				this.hide();
			}
		}
	}
	
	public void onMenuItemSelected(Object data){
		// Rebuilds all rows from the current settings, then refreshes their values.
		onLocationChanged(true, null);
	}

	protected void keyPressedUnhandled(int keyCode) {
		keyCode = this.getGameAction(keyCode);
		
		// FIRE game action
		if (keyCode == 8){
			this.hide();
			return;
		}
	}

	protected void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
	}
}
