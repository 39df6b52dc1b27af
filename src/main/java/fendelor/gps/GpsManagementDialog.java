/*
 * Shows a list screen for connecting, disconnecting and searching for GPS devices and for opening
 * a live data view, while subclasses do the actual GPS work through the abstract methods. Each of
 * the first three choices shows a wait entry, locks input and runs its work in a UITask through
 * Executor. The task's show() callback then unlocks the list and hides it or reports the error.
 * The static This holds the latest instance, and provider state changes reach locationUpdated
 * through a one-second interval adapter.
 */
package fendelor.gps;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import fendelor.apps.common.IApplication;
import fendelor.gui.GuiMaster;
import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.UITask;

public abstract class GpsManagementDialog extends List implements
		CommandListener, ILocationListener {

	private static Command mBackCommand = GuiMaster.BACK_CMD;

	private static Command mSelCommand = new Command("Auswahl", Command.ITEM,
			2);

	/**
	 * Each index holds the position that append returned in show(true), or -1 while that entry is
	 * not listed.
	 */
	private int mConnectIdx = -1;

	private int mConnectEmuIdx = -1;

	private int mDisconnectIdx = -1;

	private int mSearchIdx = -1;

	private int mWatchIdx = -1;

	private IApplication mApp;

	/**
	 * Arms a single pending hide: hideOnce() hides and disarms only when this is set.
	 */
	private boolean mHideOnce = false;

	/**
	 * Set by showProgress and cleared in each task's show(); while it is set, selections and
	 * show() return at once.
	 */
	private boolean mLockUI = false;

	private GpsWatchDialog mWatchDlg = null;

	protected ILocationListener mGpsInfoListener = null;

	static GpsManagementDialog This = null;

	public GpsManagementDialog(IApplication app) {
		super("Gps Management", List.IMPLICIT);

		// Unregisters the previous instance's listener so the replaced dialog stops receiving
		// updates.
		if (This != null) {
			removeLocationListener(This.mGpsInfoListener);
		}

		This = this;
		mApp = app;

		addCommand(mBackCommand);
		setSelectCommand(mSelCommand);

		setCommandListener(this);

		// Time interval 1000 ms and distance 0, so updates are forwarded at most about once per
		// second.
		mGpsInfoListener = new GpsInformationListenerIntervallAdapter(
				this, 1000);
	}

	public static GpsManagementDialog getInstance() {
		return This;
	}

	public static void initStatic() {
		This = null;
	}

	public void showProgress() {
		deleteAll();
		append("Warten...", Icons.getDialogIcon("hourglass.png"));
		show(false);

		// Set only after show(false), which would otherwise return early without making the wait
		// screen current.
		mLockUI = true;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == mSelCommand) {

			if (mLockUI)
				return;

			int idx = getSelectedIndex();
			if (idx == mConnectIdx) {
				showProgress();

				// Armed so that the next provider update after a successful connect, or a failure,
				// hides the dialog once.
				enableHideOnce(true);
				Executor.exec(new UITask() {
					public void init() throws Exception {
						try {
							GpsConnect();
						} catch (Exception ex) {
							throw ex;
						}
					}

					public void show() {
						mLockUI = false;

						if (mErr != null) {
							hideOnce();
							Log.logError("0017 Verbinden mit GPS fehlgeschlagen!",
									mErr);
						}

						// if no error occurred its ok:
						// the location listener will receive the new state
					}
				});
			} else if (idx == mConnectEmuIdx) {
				// emulator connection is not offered
			} else if (idx == mDisconnectIdx) {
				showProgress();

				Executor.exec(new UITask() {
					public void init() throws Exception {
						GpsDisconnect();
					}

					public void show() {
						mLockUI = false;

						// On failure mLockUI is already cleared, so show(true) can rebuild the
						// list for the current connection state.
						if (mErr == null) {
							hide();
						} else {
							Log.logError("0019 Trennen vom GPS Ger\u00e4t fehlgeschlagen!",
									mErr);
							GpsManagementDialog.This.show(true);
						}
					}
				});
			} else if (idx == mSearchIdx) {
				showProgress();

				enableHideOnce(true);
				Executor.exec(new UITask() {
					public void init() throws Exception {
						GpsSearchDevices();
					}

					public void show() {
						mLockUI = false;

						if (mErr == null) {
							// Disarmed before hide() so a later location update cannot hide the
							// dialog a second time.
							enableHideOnce(false);
							hide();
						} else {
							hideOnce();
							mErr.printStackTrace();
							Log
									.logError(
											"0020 Suche nach GPS Ger\u00e4ten fehlgeschlagen!",
											mErr);
						}
					}
				});
			} else if (idx == mWatchIdx) {
				if (mWatchDlg == null) {
					// Created once and then reused; its hide() disables it and returns to the list
					// without rebuilding it.
					mWatchDlg = new GpsWatchDialog() {
						public void hide() {
							this.setEnabled(false);
							GpsManagementDialog.This.show(false);
						}

						public void showDisplayable() {
							this.setEnabled(true);
							GuiMaster.getDefaultDisplay().setCurrent(this);
						}
					};
				}
				// show dialog
				mWatchDlg.showDisplayable();
			}

		} else {
			hide();
		}
	}

	final void show(boolean rebuildList) {
		if (mLockUI)
			return;

		if (rebuildList) {
			deleteAll();
			mConnectIdx = -1;
			mConnectEmuIdx = -1;
			mDisconnectIdx = -1;
			mSearchIdx = -1;

			// When disconnected the list is "Verbinden" at 0 and search at 1; when connected it is
			// "Trennen" 0, watch 1, search 2.
			if (!isGpsConnected()) {
				mConnectIdx = append("Verbinden", Icons
						.getDialogIcon("open_gps.png"));
			} else {
				mDisconnectIdx = append("Trennen", Icons
						.getDialogIcon("close_gps.png"));

				mWatchIdx = append("Zeige GPS Daten", Icons
						.getDialogIcon("watch_gps.png"));
			}

			mSearchIdx = append("Suche Ger\u00e4te", Icons
					.getDialogIcon("search_gps.png"));
		}

		GuiMaster.getDefaultDisplay().setCurrent(this);
	}

	public void showDisplayable() {
		enableHideOnce(false);
		show(true);
		// Registered on every call to showDisplayable, after the list is shown.
		addGpsInformationListener(mGpsInfoListener);
	}

	private void hideOnce() {
		if (mHideOnce) {
			mHideOnce = false;
			hide();
		}
	}

	private void enableHideOnce(boolean hide) {
		mHideOnce = hide;
	}

	public void locationUpdated(LocationProvider prov, ILocation loc) {

		if (prov == null)
			return;

		switch (prov.getState()) {
		case 1:
			// In state 1, locations go to the watch dialog only while it is enabled; otherwise any
			// armed hide fires.
			if (mWatchDlg != null && mWatchDlg.isEnabled() && loc != null) {
				mWatchDlg.setLocation(loc);
			} else {
				hideOnce();
			}
			break;

		case 2:
			hideOnce();
			break;

		case 3:
			// provider lost: stop it and rebuild the list
			prov.stop();
			show(true);
			break;
		default:
			hideOnce();
		}
	}

	/* (non-Javadoc)
	 * @see ILocationListener#getPriority()
	 */
	public int getPriority() {
		return 1;
	}

	public abstract void hide();

	/**
	 * @throws Exception
	 */
	public abstract void GpsConnect() throws Exception;

	/**
	 * @throws Exception
	 */
	public abstract void GpsConnectEmu() throws Exception;

	/**
	 * @throws Exception
	 */
	public abstract void GpsDisconnect() throws Exception;

	/**
	 * Searches for Gps receivers
	 * @throws Exception
	 */
	public abstract void GpsSearchDevices() throws Exception;

	public abstract boolean isGpsConnected();

	/**
	 * @param glis
	 */
	public abstract void addGpsInformationListener(ILocationListener glis);

	/**
	 * @param glis
	 */
	public abstract void removeLocationListener(ILocationListener glis);

}
