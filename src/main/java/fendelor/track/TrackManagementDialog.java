/*
 * An abstract implicit list that offers track and waypoint actions, while subclasses supply the
 * actual track and map operations (start, open, close, edit, openMap and so on). fillItems appends
 * the entries and records each entry's list position in an index field. commandAction compares the
 * selected index against those fields to dispatch. Slower work runs through Executor with UITask
 * objects, where init does the work and show checks mErr. The simulate methods feed a one-shot
 * index to getSelectedIndex so commandAction can run without a key press, and mLockUI makes
 * selections ignored while the progress placeholder is shown.
 */
package fendelor.track;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import fendelor.apps.common.Application;
import fendelor.apps.common.IApplication;
import fendelor.apps.common.MenuItems;
import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;
import fendelor.gui.MyGetValueDialog;
import fendelor.gui.PropertyViewerMe;
import fendelor.lang.StringTable;
import fendelor.location.Coordinate;
import fendelor.location.CoordinateDialog;
import fendelor.map.MapAtlas;
import fendelor.map.MapDescriptorBase;
import fendelor.map.MapList;
import fendelor.util.DirectoryManager;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.StringHelper;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.PropertyValidatorChoice;
import fendelor.util.PropertyValidatorInteger;
import fendelor.util.UITask;

/**
 * Track/Waypoint management dialog.
 */
public abstract class TrackManagementDialog extends List implements CommandListener
{
	/**
	 * Shared by all instances; mSelCommand is installed as the list's select command, so
	 * activating an entry delivers it to commandAction.
	 */
	private static Command	mBackCommand = GuiMaster.BACK_CMD;
	private static Command	mSelCommand  = new Command("Auswahl", Command.OK, 2);
	/**
	 * Each index field holds the position that append returned in fillItems, or -1 while that
	 * entry is not in the list.
	 */
	private int				mStartTrackIdx   = -1;
	private int				mStopTrackIdx    = -1;
	int						mOpenTrackIdx    = -1;
	private int				mCloseTrackIdx   = -1;
	int						mAppendTrackIdx  = -1;
	private int				mAddPointIdx     = -1;
	private int				mPropertiesIdx   = -1;
	private int				mNewTrackIdx     = -1;
	private int				mEditTrackIdx    = -1;
	/**
	 * Static counter read only through getNextWaypointNr, so it is shared by every dialog
	 * instance.
	 */
	private static int		mPointCount = 0;
	private IApplication	mApp;
	/**
	 * While true, commandAction ignores the select command; showProgress sets it and show or the
	 * simulate methods clear it.
	 */
	private boolean			mLockUI = false;
	/**
	 * Gives the anonymous inner dialogs a handle to this list, because inside them this, hide()
	 * and showDisplayable() resolve to the inner object instead.
	 */
	final TrackManagementDialog This;
	/**
	 * Lets initProperties register the property type info once, until initStatic clears it.
	 */
	private static boolean	mPropertiesInitialized = false;
	private MenuItems		mMenuItems;
	/**
	 * Set by fillItems so the simulate methods know whether the index fields have been assigned
	 * yet.
	 */
	private boolean 		mItemsFilled;
	boolean					mHideToplevel; // hide this dialog when sub dialogs are closed
	/**
	 * One-shot index that getSelectedIndex returns in place of the user's selection; -1 means no
	 * override.
	 */
	private int				mManualOverrideIndex = -1;

	/**
	 * Abstract operations that subclasses implement; commandAction and its inner dialogs call them
	 * as the user picks entries.
	 */
	public abstract void hide();
	public abstract void startTrack(String name, Track track);
	public abstract void startTrack(String name, Track track, boolean gen_tones);
	public abstract void stopTrack();
	public abstract void openTrack(Track track) throws Exception;
	public abstract void newTrack(String track_path);
	public abstract void editTrack();
	public abstract void closeTrack();
	public abstract Coordinate getLocation();
	public abstract Track getRecordingTrack();
	public abstract boolean isTrackOpened();
	public abstract boolean openMap(MapDescriptorBase map, Coordinate location);
	public abstract MapDescriptorBase getOpenedMap();

	/**
	 * Hides this dialog.
	 */
	public void hideInternal()
	{
		// Clears any ticker on whichever screen is currently shown before delegating to the
		// subclass hide.
		final fendelor.gui.DisplayWrapper display = GuiMaster.getDefaultDisplay();
		Displayable current = display.getCurrent();
		if (current != null)
		{
			current.setTicker(null);
		}
		hide();
	}

	/**
	 * Constructor.
	 * @param items additional menu items
	 * @param app IApplication
	 */
	public TrackManagementDialog(MenuItems items, IApplication app)
	{
		// IMPLICIT means choosing an entry fires the select command instead of only moving the
		// highlight.
		super("Track Verwaltung", Choice.IMPLICIT);
		mMenuItems = items;
		This = this;
		mApp = app;
		addCommand(mBackCommand);
		addCommand(mSelCommand);
		setSelectCommand(mSelCommand);
		setCommandListener(this);
	}

	/**
	 * Static method - return the tracks directory.
	 * @return the tracks directory
	 * @throws Exception if no such directory
	 */
	public static String getTracksDir() throws Exception
	{
		// get directory for track storage
		return Application.getInstance().getDirectory("tracks");
	}

	/**
	 * Init all static members.
	 */
	public static void initStatic()
	{
		// Resetting the flag makes the next initProperties call register every property again.
		mPropertiesInitialized = false;
	}
	
	/**
	 * Show an empty list to indicate that processing is running.
	 * All keypresses are ignored.
	 */
	public void showProgress()
	{
		// Replaces all entries with a single placeholder and shows it without refilling; the lock
		// is set after show(false) because show clears mLockUI.
		deleteAll();
		append("Warten...", Icons.getDialogIcon("hourglass.png"));
		show(false);
		mLockUI = true;
	}

	/**
	 * Simulate that the 'Open Track' button was pressed.
	 */
	public void simulateOpenTrack()
	{
		// Read by the TrackSelectDialog hide handler, which then switches to the layer canvas
		// display instead of returning to this list.
		mHideToplevel = true; // only for open -> hide and show the map screen
		mLockUI = false;
		// The list is filled lazily so mOpenTrackIdx holds a real position before it is used as
		// the override.
		if (!mItemsFilled)
		{
			fillItems();
		}
		// commandAction reads this through getSelectedIndex, so the call behaves as if the open
		// entry had been chosen.
		mManualOverrideIndex = mOpenTrackIdx;
		commandAction(mSelCommand, this);
	}
	
	/**
	 * Simulate that the 'Start Track' button was pressed.
	 */
	public void simulateStartTrack()
	{
		mLockUI = false;
		if (!mItemsFilled)
		{
			fillItems();
		}
		// When no start entry index is set, the name dialog is shown directly instead of routing
		// through commandAction.
		if (mStartTrackIdx < 0)
		{
			startRecordTrack();
			return;
		}
		mManualOverrideIndex = mStartTrackIdx;
		commandAction(mSelCommand, this);
	}
	
	/**
	 * Return the user selected index.
	 * @return index
	 */
	public int getSelectedIndex()
	{
		// The override is cleared on read, so only one call returns it and later calls fall back
		// to the list's own selection.
		if (mManualOverrideIndex >= 0)
		{
			int idx = mManualOverrideIndex;
			mManualOverrideIndex = -1;
			return idx;
		}
		else
		{
			return super.getSelectedIndex();
		}
	}
	
	/**
	 * Process user selection.
	 */
	public void commandAction(Command cmd, Displayable disp) 
	{
		if (cmd == mSelCommand)
		{
			if (mLockUI)
			{
				return;
			}
			final int selectedIndex = getSelectedIndex();
			// The additional menu items get the first chance at the index; if processItem returns
			// true, the built-in entries are not checked.
			if ((mMenuItems != null) && (mMenuItems.processItem(selectedIndex)))
			{
				return;
			}
			if (selectedIndex == mNewTrackIdx)
			{
				new MyGetValueDialog("Start Track", "Name", Track.getDefaultTrackName())
				{
					public void commandAction(Command c, Displayable d)
					{
						if (c == GuiMaster.BACK_CMD)
						{
							// Back returns to this list without creating anything.
							GuiMaster.getDefaultDisplay().setCurrent(This);
						}
						else
						{
							This.hideInternal();
							try
							{
								String name = ((MyGetValueDialog)d).getResult();
								if ((name != null) && (name.length() > 0))
								{
									// The tracks directory is used as a prefix with no separator
									// added, so name "walk" becomes the directory string followed
									// by "walk.trk".
									final String trackPath = getTracksDir() + name + ".trk";
									// For an existing file the user confirms overwriting; any
									// answer other than YES only hides, and YES calls newTrack
									// with the same path.
									if (DirectoryManager.doesFileExist(trackPath))
									{
										AlertBox.showYesNo("Frage", StringHelper.replaceVariables("Track \"@\" bereits vorhanden!\n\nÜberschreiben?", new String[] { name }), new CommandListener()
										{
											public void commandAction(Command c, Displayable d)
											{
												if (c != AlertBox.YES)
												{
													This.hideInternal();
												}
												else
												{
													This.newTrack(trackPath);
												}
											}
										});
									}
									else
									{
										This.newTrack(trackPath);
									}
								}
							}
							catch (Exception ex)
							{
								Log.logError("0094 Open track failed!", ex);
							}
						}
					}
				}.showDisplayable();
			}
			else if ((selectedIndex == mStartTrackIdx)
				|| (selectedIndex == mStopTrackIdx))
			{
				// nothing to do
			}
			else if ((selectedIndex == mOpenTrackIdx)
					|| (selectedIndex == mAppendTrackIdx))
			{
				// open saved track
				String trackDir = null;
				try 
				{
					// show all saved tracks
					trackDir = getTracksDir();
				} 
				catch (Exception e)
				{
					// Without a tracks directory no selection dialog is shown.
					Log.logError("getTracksDir failed! " + e);
					return;
				}
				new TrackSelectDialog(trackDir)
				{
					public void onFileSelected(final String fileName)
					{
						// Append loads the track with different constructor flags than open; the
						// flag is fixed here because the UITask runs later.
						final boolean dynamic = (selectedIndex == mAppendTrackIdx);
						Executor.exec(new UITask()
						{
							Track track;
							public void init() throws Exception
							{
								boolean needLic = false;
								String path = fileName;
								// A ".pk" selection is treated as a container holding tour.trk, so
								// "x.pk" becomes "x.pk/tour.trk", and mNeedLic later selects
								// initNetMaps over initMaps.
								if (path.endsWith(".pk"))
								{
									path = path + "/tour.trk";
									needLic = true;
								}
								track = dynamic ? new Track(dynamic, path, false) : new Track(false, path, true);
								track.mNeedLic = needLic;
							}
							public void show()
							{
								if (mErr == null)
								{
									// Append: the loaded track gets a new segment and recording
									// resumes on it with a null name.
									if (selectedIndex == mAppendTrackIdx)
									{
										// open track, continue recording
										This.hideInternal();
										track.startSegment();
										startTrack(null, track);
									}
									else if (selectedIndex == mOpenTrackIdx)
									{
										// open track, don't record anything:
										// first show a map selection dialog
										This.hideInternal();

										// optional: ask for map data
								        final MapList mapList = new MapList()
								        {
								    		public void selected(int mapIdx, final MapDescriptorBase selMap)
											{
								    			try
								    			{
											        // A null map means no map was chosen, and hide()
											        // here is the MapList override that redisplays this
											        // dialog.
											        if (selMap != null)
											        {
											        	// Locks this list behind the placeholder while the
											        	// map and track are opened.
											        	This.showProgress();
														Executor.exec(new UITask()
														{
															public void init() throws Exception
															{
																// The map's matched position is preferred; otherwise
																// the first track point is used, and a TrackPoint
																// result also becomes the track's current point.
																Coordinate reqPosition = 
																	selMap.mMatchedPosition == null ? track.getTrackPoint(0) : selMap.mMatchedPosition; 
																if (reqPosition instanceof TrackPoint)
																{
																	track.mCurrentTrackPoint = (TrackPoint)reqPosition;
																}
																if (selMap instanceof MapAtlas)
																{
																	((MapAtlas)selMap).setMapIndex(reqPosition);
																}
																// The map is opened at the chosen position before
																// the track is opened.
																This.openMap(selMap, reqPosition);
																This.openTrack(track);
															}
															public void show()
															{
																if (mErr == null)
																{
																	// On success this dialog, which was showing the
																	// progress placeholder, is hidden.
																	This.hideInternal();
																}
																else
																{
																	Log.logError("0096 Open track failed!", mErr);
																}
															}
														});
										        	}
										        	else
										        	{
										        		hide();
										        	}
								    			}
								    			catch (Exception ex)
								    			{
													Log.logError("0096 Open track failed!", ex);
								    			}
											}
								    		// Returns to this dialog through showDisplayable,
								    		// which refills the list and clears the lock.
								    		public void hide()
								    		{
								    			This.showDisplayable();
								    		}
											};
											// The map list is built from the track points and the
											// currently opened map, and is shown only if that step
											// raised no error.
											Executor.exec(new UITask()
											{
												public void init() throws Exception
												{
													if (track.mNeedLic)
													{
														mapList.initNetMaps(track.getTrackPoints(), getOpenedMap());
													}
													else
													{
														mapList.initMaps(track.getTrackPoints(), getOpenedMap());
													}
												}
												public void show()
												{
													if (mErr == null)
													{
														mapList.showDisplayable();
													}
													else
													{
														Log.logError("0096 Open track failed!", mErr);
													}
												}
											}); // Executor
									}
								}
								else
								{
									Log.logError("0094 Open track failed!", mErr);
								}
							}
						});
					}

					// When opened via simulateOpenTrack the flag is consumed and the layer canvas
					// is shown; otherwise closing the file selection returns to this list.
					public void hide()
					{
						if (mHideToplevel)
						{
							mHideToplevel = false;
							GuiMaster.setLayerCanvasDisplay();
						}
						else
						{
							GuiMaster.getDefaultDisplay().setCurrent(This);
						}
					}
				}.showDisplayable();
			}
			else if (selectedIndex == mCloseTrackIdx)
			{
				// Closes the track, then hides the dialog.
				closeTrack();
				This.hideInternal();
			}
			else if (selectedIndex == mAddPointIdx)
			{
				// add waypoint
		        addTrackPoint(This, null);
			}
			else if (selectedIndex == mPropertiesIdx)
			{
				// show properties
				Executor.exec(new UITask()
				{
					// The viewer is created with the task object; only initPropertyManager runs in
					// init and may fail.
					PropertyViewerMe dlg = new PropertyViewerMe();
					public void init() throws Exception
					{
						dlg.initPropertyManager();
					}
					public void show()
					{
						if (mErr == null)
						{
							dlg.show(2);
						}
						else
						{
							Log.logError("0099 Open PropertiesDialog failed!", mErr);
						}
					}
				});
			}
			else if (selectedIndex == mEditTrackIdx)
			{
				// Edits the track, then hides the dialog.
				editTrack();
				This.hideInternal();
			}
		}
		else if (cmd == mBackCommand)
		{
			// Back simply hides the dialog.
			hideInternal();
		}
	}

	/**
	 * Add a track point at the current map location.
	 */
	public static void addTrackPoint()
	{
		// Without a caller, leaving the coordinate dialog restores the screen that was current
		// when it opened.
		addTrackPoint(null, null);
	}

	/**
	 * Add a track point at the current map location.
	 */
	public static void addTrackPoint(final TrackManagementDialog caller, final Runnable runOnStore)
	{
		Coordinate coord = Application.getInstance().getMap().getLocation();
		// Captured before the coordinate dialog replaces it, so it can be restored on back or OK.
		final Displayable current = GuiMaster.getDefaultDisplay().getCurrent();
		CoordinateDialog dialog = new CoordinateDialog("Punkt hinzufügen", coord, 1)
		{
			public void commandAction(Command cmd, Displayable dpl)
			{
				CoordinateDialog self = this;
				if (cmd == CMD_BACK)
				{
					if (caller != null)
					{
						caller.hideInternal();
					}
					else
					{
						GuiMaster.getDefaultDisplay().setCurrent(current);
					}
				}
				else if (cmd == CMD_OK)
				{
					// Invalid coordinates or a null coordinate keep the dialog open instead of
					// storing anything.
					if (self.onValueEnteredInt() == false)
					{
						return; // coordinates are invalid
					}
					Coordinate coord = self.getCoordinate();
					if (coord == null)
					{
						return;
					}
					String[] values = self.getValues();
					// The first entry value is the description; an empty string becomes null.
					String desc = (values.length > 0) && (values[0].length() > 0) ? values[0] : null;
					if (caller != null)
					{
						caller.hideInternal();
					}
					else
					{
						GuiMaster.getDefaultDisplay().setCurrent(current);
					}
					// The point is stored only after the display has been switched away, and
					// runOnStore is passed through to storePoi.
					Application.getInstance().getPois().storePoi(new TrackPoint(coord, desc, null), runOnStore);
				}
			}
		};
		// Adds the description field that getValues returns at position 0.
		dialog.addEntry("Beschreibung", null, 99, 0);
		dialog.showDisplayable();
	}

	/**
	 * Fill the list.
	 */
	public void fillItems()
	{
		// Clearing the list and resetting the indices keeps stale positions from matching a new
		// selection.
		deleteAll();

		// now fill the list
		mStartTrackIdx   = -1;
		mStopTrackIdx    = -1;
		mOpenTrackIdx    = -1;
		mAppendTrackIdx  = -1;
		mCloseTrackIdx   = -1;
		mAddPointIdx     = -1;
		mPropertiesIdx   = -1;
		// Append order fixes the indices: with no open track, open=0, append=1, new=2, add
		// point=3, edit=4, properties=5; with an open track, close takes 1 and the later entries
		// shift up by one.
		mOpenTrackIdx = append("Track öffnen", Icons.getDialogIcon("open_track.png"));
		if (isTrackOpened())
		{
			mCloseTrackIdx = append("Track schließen", Icons.getDialogIcon("close_track.png"));
		}
		mAppendTrackIdx  = append("Track fortsetzen", Icons.getDialogIcon("restart_track.png"));
		mNewTrackIdx       = append("Track zeichnen", Icons.getDialogIcon("open_track.png"));
		mAddPointIdx       = append("Punkt hinzufügen", Icons.getDialogIcon("add.png"));
		mEditTrackIdx    = append("Edit Track", Icons.getDialogIcon("edit_track.png"));
		mPropertiesIdx   = append("Eigenschaften", Icons.getDialogIcon("props.png"));

		if (mMenuItems != null)
		{
			// The additional items are applied last; commandAction offers each selection to them
			// before the built-in indices.
			mMenuItems.apply(this);
		}

		// Selects the first entry and marks the index fields as valid.
		setSelectedIndex(0, true);
		mItemsFilled = true;
	}
	
	/**
	 * Show this dialog.
	 * Creates a new item list if fillItems is set.
	 */
	private void show(boolean fillItems)
	{
		// Showing always clears the lock; showProgress passes false to keep its placeholder
		// instead of refilling.
		mLockUI = false;
		if (fillItems)
		{
			fillItems();
		}
		fendelor.gui.DisplayWrapper display = GuiMaster.getDefaultDisplay();
		display.setCurrent(this);
	}

	/**
	 * Show this dialog with a newly filled item list.
	 */
	public void showDisplayable()
	{
		show(true);
	}

	/**
	 * Init all track properties.
	 */
	public static void initProperties()
	{
		// The flag is set only after every registration succeeds, so an exception leaves it false
		// and the next call retries all of them.
		if (mPropertiesInitialized)
		{
			return;
		}
		
		try
		{
			// track validator and default values
			PropertyValidatorInteger rangeValidator = new PropertyValidatorInteger(10, 100000, false);
			PropertyManagerMe.getInstance().setPropertyTypeInfo("use filter", "true",
					new PropertyTypeInfo(2,
							   2,
							   10,
							   "Track filtern",
							   null,
							   "Track filtern"));

			// record interval for location changes
			PropertyManagerMe.getInstance().setPropertyTypeInfo("record intervall seconds", "600",
			      	new PropertyTypeInfo(2,
								   3,
								   2,
								   "Track Punkte werden in diesem Zeitintervall aufgezeichnet.",
								   rangeValidator,
								   "Trackpunkt alle XX Sekunden"));

			// record interval for movement changes
			PropertyManagerMe.getInstance().setPropertyTypeInfo("record intervall meters", "50",
			      	new PropertyTypeInfo(2,
								   3,
								   2,
								   "Track Punkte werden in diesem Längenintervall aufgezeichnet.",
								   rangeValidator,
								   "Trackpunkt alle XX Meter"));

			// save points
			PropertyManagerMe.getInstance().setPropertyTypeInfo("auto save points", "20",
	      			new PropertyTypeInfo(2,
						   3,
						   2,
						   "Der Track wird in diesem Intervall automatisch gespeichert",
						   rangeValidator,
						   "Automatisch Speichern (Punkte)"));

			// save secs
			PropertyManagerMe.getInstance().setPropertyTypeInfo("auto save seconds", "600",
	      			new PropertyTypeInfo(2,
						   3,
						   2,
						   "Der Track wird in diesem Zeit Intervall automatisch gespeichert",
						   rangeValidator,
						   "Automatisch Speichern (Sekunden)"));
	
			// track buffer length
			PropertyManagerMe.getInstance().setPropertyTypeInfo("auto track length", "50",
	      			new PropertyTypeInfo(2,
						   3,
						   10,
						   "Die Spur enthält maximal diese Anzahl von Punkten", 
						   rangeValidator,
						   "Spurlänge (Punkten)"));

			// when to show the track trail
			PropertyManagerMe.getInstance().setPropertyTypeInfo("auto track mode", "1",
	      			new PropertyTypeInfo(2,
						   3,
						   10,
						   "Legt fest, wann die Spur angezeigt werden soll",
						   new PropertyValidatorChoice(StringTable.mPropAutoTrackMode_Modes),
						   "Spur anzeigen"));

			mPropertiesInitialized = true;
		}
		catch (Exception e)
		{
			// A failure is only logged and leaves the properties unmarked.
			Log.logError("0100 Track - Creating properties failed! " + e);
		}
	}
	
	/**
	 * Return this object as string.
	 * @return String
	 */
	public String toString()
	{
		return "TrackManagementDialog(" + super.toString() + ")";
	}
	
	/**
	 * Return a number for the next waypoint.
	 * @return the next waypoint number
	 */
	private static int getNextWaypointNr()
	{
		// Pre-increment, so the first call returns 1 and each call returns one more than the last.
		return ++mPointCount;
	}

	/**
	 * Start recording a track.
	 */
	public void startRecordTrack()
	{
		// The screen current before the name dialog opens is restored on both back and OK.
		final Displayable current = GuiMaster.getDefaultDisplay().getCurrent();
		new MyGetValueDialog("Start Track", "Name", Track.getDefaultTrackName())
		{
			String track_path;
			public void commandAction(Command c, Displayable d)
			{
				fendelor.gui.DisplayWrapper display = GuiMaster.getDefaultDisplay();
				display.setCurrent(current);
				if (c != GuiMaster.BACK_CMD)
				{
					try
					{
						String name = ((MyGetValueDialog)d).getResult();
						if ((name != null) && (name.length() > 0))
						{
							// get directory for track storage
							track_path = Application.getInstance().getDirectory("tracks") + name + ".trk";
							if (DirectoryManager.doesFileExist(track_path))
							{
								AlertBox.showYesNo("Frage", StringHelper.replaceVariables("Track \"@\" bereits vorhanden!\n\nÜberschreiben?", new String[] { name }), new CommandListener()
								{
									public void commandAction(Command c, Displayable d)
									{
										// Declining the overwrite returns to the screen captured
										// before the name dialog.
										if (c != AlertBox.YES)
										{
											GuiMaster.getDefaultDisplay().setCurrent(current);
										}
										else
										{
											fetchResult();
										}
									}
								});
							}
							else
							{
								fetchResult();
							}
						}
					}
					catch (Exception ex)
					{
						Log.logError("0092 Start track failed!", ex);
					}
				}
			}
			public void fetchResult()
			{
				// Starts recording with the file path as the name and no existing track.
				if (track_path != null)
				{
					startTrack(track_path, null);
				}
			}
		}.showDisplayable();
	}
}
