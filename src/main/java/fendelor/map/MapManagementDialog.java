/*
 * Presents a selectable list of maps: two fixed rows (reload, and close or reopen the last map)
 * followed by one row per map descriptor. Every command goes through commandAction, which runs
 * reload, last-map, delete and open work in Executor UITasks; init does the work and show then
 * updates or hides the screen. While that work runs, showProgress replaces the list with a wait
 * row and sets mLockUI, and show(true) rebuilds the rows and clears it. A throttled GPS listener
 * calls checkValidItems, which re-marks the maps that contain the current position. Subclasses
 * supply hiding, opening, open-map state and listener registration.
 */
package fendelor.map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import fendelor.apps.common.ApplicationKeyBase;
import fendelor.apps.common.IApplication;
import fendelor.gps.GpsInformationListenerIntervallAdapter;
import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;
import fendelor.io.FileIo;
import fendelor.io.NetContentLoader;
import fendelor.license.LicenseMimeContainer;
import fendelor.license.LicenseRequest;
import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;
import fendelor.nms.NmsManager;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.StringHelper;
import fendelor.util.ThreadLight;
import fendelor.util.UITask;

/**
 * The dialog is its own CommandListener, and subclasses attach it to a map view through the
 * abstract hooks at the end.
 */
public abstract class MapManagementDialog extends List implements CommandListener {

	/**
	 * Row i+2 shows mGpsMaps[i]. The reload and delete tasks replace this array from a background
	 * task.
	 */
	private MapDescriptorBase[] mGpsMaps;
	private static final Command mBackCommand = GuiMaster.BACK_CMD;
    private static final Command mSelCommand = new Command("Auswahl", Command.OK, 2);
	private static final Command mReloadCommand = new Command("Karten laden", Command.SCREEN, 3);
	private static final Command mReloadLicCommand = new Command("Netz-Karten laden", Command.SCREEN, 4);
	private static final Command mDelCommand   = new Command("Löschen", Command.ITEM, 5);
	
	private IApplication mApp;
	/**
	 * These stay -1 until show(true) builds the fixed rows, which then take indices 0 and 1.
	 */
	private int mReloadIdx=-1;
	private int mLastMapIdx=-1;
	private String mMapDir;
	protected ILocationListener mGpsInfoListener;
	/**
	 * While this is true, commandAction ignores every command, including Back.
	 */
	private boolean mLockUI;
	
	private MapAtlas mOpenAtlas;
	private MapManagementDialog mThis = this;
	
	/**
	 * This is the last known position and may be null. It is used for the coverage icons and
	 * passed to setMapIndex before an atlas is opened.
	 */
	Coordinate mCoor;

	public MapManagementDialog(IApplication app, Coordinate coor) {
		super("Karten", List.IMPLICIT);

		mApp = app;
		mCoor = coor;
		addCommand(mBackCommand);
		addCommand(mReloadCommand);
		
		// The net-map reload command is offered only when bit 4 of the plugin support mask is set.
		if((app.getPluginSupport() & 4)!=0){
			addCommand(mReloadLicCommand);
		}
		
		addCommand(mDelCommand);
		
        addCommand(mSelCommand);
        // Pressing an item fires mSelCommand, so item selection reaches commandAction like any
        // menu command.
        this.setSelectCommand(mSelCommand);
		
		this.setCommandListener(this);
		
		mGpsInfoListener = new GpsInformationListenerIntervallAdapter(new MyGpsInformationListener(), 2000);
	}
	
	/**
	 * Fills mGpsMaps with the descriptor set that show(true) turns into rows.
	 */
	public void initMaps() throws Exception{
		mGpsMaps = MapAtlas.getMaps(3);
	}

	public void commandAction(Command c, Displayable d) {
		// The map is resolved before the lock check: for example, idx 4 maps to mGpsMaps[2], and
		// rows 0 and 1 yield null.
		final int idx = getSelectedIndex();
		final MapDescriptorBase map;
		
		// the first two list entries are "reload" and "last map"
		if(idx>1)
			map = mGpsMaps[idx-2];
		else map=null;
		
		if(mLockUI){
			return;
		}

		if (c == mBackCommand) {
			hide();
		}
		else if(c == mReloadLicCommand){
			realoadAsync(true);
		}		
		else if (c == mReloadCommand || idx == mReloadIdx) {
			realoadAsync(false);
		}
		else if(idx == mLastMapIdx){
			showProgress();

			Executor.exec(new UITask(){
				public void init() throws Exception{
					lastMap();
				}
				
				public void show(){	
					MapManagementDialog.this.hide();
				}
			});
		}	
		else if (idx > mReloadIdx) {
			
			if (c == mDelCommand) {
				
				// The open map may be deleted only after it has been closed.
				if ( map.equals(getOpenedMap()) && !isClosed() ) {
					AlertBox.showInfo2("Info", "Die aktuell verwendete Karte kann nicht gelöscht werden!");
					return;
				}
				
				hide();
				
				Executor.exec(new UITask(){
					public void init() throws Exception{
						// This deletes the descriptor's directory: for "a/b/map.txt" it deletes
						// "a/b/". A path without a slash deletes nothing.
						int lastIndexOf = map.mMapPath.lastIndexOf('/');
						if(lastIndexOf != -1){
							final StringBuffer sb = new StringBuffer();
							FileIo.delete(map.mMapPath.substring(0, lastIndexOf + 1), true);
							
							if ( (map.mType & 8) != 0 ) {
								NetContentLoader.getInstance().clearProperties();
							}
							
							// This rescans for maps. Malformed descriptors are reported through sb
							// and logged in show, and the list is not rebuilt because the dialog
							// is already hidden.
							mGpsMaps = MapAtlas.getMaps(7, sb);
							if(sb.length()>0)
								mErr = new Exception("Fehlerhafte(r) Mapdescriptor(en) gefunden! " + sb.toString());
						}
					}
					
					public void show(){
						if(mErr != null)
							Log.logError("0034 Delete file failed!",mErr);
					}
				});
			}					
			else {
				showProgress();
				Executor.exec(new UITask(){
					
					// Set in init and read in show. A non-null mCl means the user must be asked
					// about a license.
					CommandListener mCl; int licence_number;
					public void init() throws Exception{
						final StringBuffer reason = new StringBuffer();
						// 0 opens the map, 2 offers a license request, 3 reports an expired
						// license, and any other value fails with the reason text.
						int isop = map.canOpen(reason);
						mCl = null;
						if(isop == 2){
							if(NmsManager.getInstance()==null){
								mErr = new Exception("0129 Kein verfügbarer NMS Server!\nBitte unter \"Eigenschaften\" => \"Kommunikation\" => \"NMS verwenden\" auf \"ein\" setzen!");
							}
							else{
								final MapDescriptor mapDescriptor = map.getMapDescriptor();
								if( mapDescriptor.getDetail().mLicenseId == null)
									mErr = new Exception("Empty licenseid is not allowed here!");
								else{
									// The license number shown in the prompt is the first int
									// decoded from the license id bytes.
									licence_number = ApplicationKeyBase.byte2int( mapDescriptor.getDetail().mLicenseId)[0];
									mCl=new CommandListener(){
										public void commandAction(Command c, Displayable d) {
											if(c == AlertBox.YES){
												AlertBox.showInfo("Lizenz", "Lizenz wurde angefordert.");
												new ThreadLight("0135 Senden der Lizenz Anforderung fehlgeschlagen!"){
													public void runProtected() throws Exception {
														byte[] rawRequest = new LicenseRequest(
																mapDescriptor.getDetail().mContentId, 
																mapDescriptor.getDetail().mLicenseId, 
																mapDescriptor.getDetail().mRemotekeynr
														).getBytes();
													
														// The request is packaged with type 512 and sent as
														// a message through the NMS manager.
														NmsManager.getInstance().sendMessage(
																LicenseMimeContainer.packageData((short) 512, rawRequest), 
																"+430000000000"
														);
														
														MapManagementDialog.this.hide();
													}
												}.start();
											}
											else{
												MapManagementDialog.this.hide();
											}
										}
									};
								}
							}
						}
						else if(isop == 3){
							mErr = new Exception("0125 Deine Lizenz für ape@map ist abgelaufen, bitte hole dir eine neue version von www.mapvendor.example!");
						}
						else if(isop != 0) {
							mErr = new Exception("0002 Öffnen der Karte \"@\" fehlgeschlagen!\n" + reason.toString()+","+map.mMapNickName);
						}
						else{
							// For an atlas, the sub-map for mCoor is chosen before opening. Type
							// bit 4 also lets the net loader connect.
							if(map instanceof MapAtlas){
								MapAtlas mapAtlas = ((MapAtlas)map);
								mapAtlas.setMapIndex(mCoor);
								
								if( (mapAtlas.mType & 4) !=0 )
									NetContentLoader.getInstance().dontConnect(false);
							}
							openMap(map);
						}
					}
					
					// Only the license prompt keeps the dialog up, and its listener hides the
					// dialog after the answer.
					public void show(){
						if(mErr==null){
							if(mCl!=null){
								AlertBox.showYesNo("Info", StringHelper.replaceVariables("0132 Du hast noch keine Lizenz für \"@\" (Nr.@)!\n\nUm eine Lizenz zu erhalten musst du eine Lizenz anfordern (via SMS).\nLizenz jetzt anfordern?", new String[]{
																map.mMapNickName,
																""+licence_number
																})
									, mCl
								);
							}
							else 
								MapManagementDialog.this.hide();
						}
						else {
							MapManagementDialog.this.hide();
							Log.logError("0006 Open MapManagementDialog failed!", mErr);
						}
					}
				});
			}
		}
	}
	
	/**
	 * show(false) clears mLockUI, so the lock must be set after that call.
	 */
	public void showProgress(){
		deleteAll();
		append("Warten...", Icons.getDialogIcon("hourglass.png"));
		
		show(false);
		mLockUI=true;
	}
	
	/**
	 * Null entries are skipped, which leaves fewer rows than array slots; checkValidItems then
	 * skips its refresh.
	 */
	private void addMaps(MapDescriptorBase[] gpsMaps){
		if(gpsMaps != null){
			
			for (int i = 0; i < gpsMaps.length; i++) {
				MapDescriptorBase map = gpsMaps[i];
				if(map == null)
					continue;

				boolean isOpenedMap = map.equals(getOpenedMap());	
				String s;
				
				// A net map takes the "net." prefix even if the 3d bit is also set.
				if ( (map.mType & 8) != 0 ) {
					s = "net." + map.mMapNickName;
				}
				else if ( (map.mType & 0x10) != 0 ) {
					s = "3d." + map.mMapNickName;
				}
				else {
					s = map.mMapNickName;
				}
				
				// Type bit 2 selects the icon variant. Coverage is shown as false until
				// checkValidItems runs.
				append(s, Icons.getMapDialogIcon( (map.mType & 2) != 0, false, isOpenedMap));
			}
		}
	}
	
	/**
	 * true rebuilds the rows, while false shows the current contents. Both clear the lock.
	 */
	private void show(boolean lockIt){
		this.mLockUI=false;
		if(lockIt){
			deleteAll();

			if(mOpenAtlas==null){
				mReloadIdx = append("Neu Laden", Icons.getDialogIcon("load.png"));

				// The second row closes the open map, or reopens the last one when isClosed is
				// true.
				if(!isClosed())
					mLastMapIdx = append("Schließe Karte", Icons.getDialogIcon("close_map.png"));
				else
					mLastMapIdx = append("Letzte Karte öffnen", Icons.getDialogIcon("open_map.png"));
				
				addMaps(mGpsMaps);
			}	
			// The first row is preselected only when at least one map row exists.
			if(size() > 2)
				setSelectedIndex(0, true);
		}
        
        GuiMaster.getDefaultDisplay().setCurrent(this);
	}
	
	/**
	 * An online reload first allows the net loader to connect and clears its properties, then
	 * scans with 39 instead of 7. Any descriptor error hides the dialog instead of showing the
	 * list.
	 */
	private void realoadAsync(final boolean online){
		showProgress();
		
		Executor.exec(new UITask(){
			public void init() throws Exception{
				final StringBuffer sb = new StringBuffer();
				if(online){
					NetContentLoader.getInstance().dontConnect(false);
					NetContentLoader.getInstance().clearProperties();

					mGpsMaps = MapAtlas.getMaps(39, sb);
				}
				else{
					mGpsMaps = MapAtlas.getMaps(7, sb);
				}
				
				if(sb.length()>0)
					mErr = new Exception("Fehlerhafte(r) Mapdescriptor(en) gefunden! " + sb.toString());
			}
			
			public void show(){
				if(mErr==null)
					mThis.show(true);
				else{
					MapManagementDialog.this.hide();
					Log.logError("0006 Open MapManagementDialog failed!", mErr);
				}
			}
		});
	}
	
	/**
	 * ForceReload is consumed once. The listener is added on every call, and removal is left to
	 * the subclass.
	 */
	public void showDisplayable() {

		if(ForceReload){
			ForceReload=false;
			realoadAsync(false);
		}
		else{
			show(true);
		}	
		
		addLocationListener(mGpsInfoListener);
	}
	
	/**
	 * Rewrites each map row's label and icon in place rather than rebuilding the list.
	 */
	public void checkValidItems(){
		
		Executor.exec(new Runnable(){
			public void run(){
				// only refresh when the list holds exactly the two fixed entries plus all maps
				if(size()-2 == mGpsMaps.length){
					int sel = getSelectedIndex();
					
					for (int i = 0; i < mGpsMaps.length; i++) {
						
						MapDescriptorBase map = mGpsMaps[i];
						
						boolean valid = false;
						boolean isOpenedMap = map.equals(getOpenedMap());
						
						// With no known position, every map is marked as not covering it.
						if(mCoor != null)
							valid = map.containsLocation(mCoor);
						
						String s;
						
						if ( (map.mType & 8) != 0 ) {
							s = "net." + map.mMapNickName;
						}
						else if ( (map.mType & 0x10) != 0 ) {
							s = "3d." + map.mMapNickName;
							if(mCoor != null)
								map.containsLocation(mCoor);
						}
						else {
							s = map.mMapNickName;
						}
						
						set(i+2 , s , Icons.getMapDialogIcon((map.mType & 2) != 0 , valid , isOpenedMap));

					}
					// The selection captured before the rows were rewritten is applied again.
					if(sel!=-1)
						setSelectedIndex(sel, true);
				}
			}
		});
	}
	
	public abstract void hide();
	public abstract void openMap(MapDescriptorBase map)  throws Exception;
	public abstract void lastMap();
	public abstract boolean isClosed();
	public abstract MapDescriptorBase getOpenedMap();
	public abstract void addLocationListener(ILocationListener listener);
	public abstract void removeLocationListener(ILocationListener listener);

	/**
	 * Static, so one flag is shared by all instances. The next showDisplayable reloads instead of
	 * just redisplaying.
	 */
	public static boolean ForceReload;
	
	class MyGpsInformationListener implements ILocationListener {
		public void locationUpdated(LocationProvider provider, ILocation locationInfo) {
			if(provider == null)
				return;
			
			// State 1 stores the new position and refreshes only when it is valid, state 3
			// refreshes with the previous position, and other states are ignored.
			switch (provider.getState()) {
			case 1:
				if(locationInfo != null){
					mCoor = locationInfo.getLocation();
					if(mCoor!=null && mCoor.isValid())
						checkValidItems();
				}
				break;
				
			case 3:
				checkValidItems();
				break;

			}
		}

		public int getPriority() {
			return 1;
		}
	}
}
