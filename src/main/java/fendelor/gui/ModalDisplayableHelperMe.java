package fendelor.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import fendelor.util.Log;

/**
 * Mit dieser Klasse kann man <b>alle</b> Displayables modal machen.
 **/
public class ModalDisplayableHelperMe implements IModalDisplayable
{
	// --- members ------------------------------------------------------------

	/**
	 * Das Widget, welches modal gemacht werden soll.
	 **/
	private Displayable mWidget = null;

	/**
	 * Das zuletzt "executete" Command
	 **/
	private Command mExecutedCommand = null;

	/**
	 * Das Widget, welches vor unserem Widget dargestellt wurde
	 **/
	private Displayable mPrev = null;

	/**
	 * Ob Fenster automatisch nach Anklicken eines Commands wieder verschwindet
	 */
	private boolean mAutoHide = true;

	/**
	 * Ob processCommand() oder hide() einen wartenden showModal()-Aufruf geweckt hat
	 */
	private boolean mNotified = false;

	// --- methods ------------------------------------------------------------

	/**
	 * Leitet die Commands des Widgets an processCommand() weiter.
	 **/
	private class myCommandListener implements CommandListener
	{
		/**
		 * Outer helper that receives every command of the widget.
		 */
		ModalDisplayableHelperMe helper = null;

		public myCommandListener(ModalDisplayableHelperMe helper)
		{
			this.helper = helper;
		}

		public void commandAction(Command command, Displayable displayable)
		{
			this.helper.processCommand(command);
		}
	}

	/**
	 * Konstruktor. Das Widget, welches modal dargestellt werden soll muss uebergeben werden.
	 * Ist listen auf false, muss man selbst in
	 * <code>commandAction(Command c, Displayable d)</code> helper.processCommand(c)
	 * aufrufen.
	 * @param widget Das Widget, welches modal dargestellt werden soll
	 * @param listen True, wenn ein eigener CommandListener am Widget registriert werden soll
	 **/
	public ModalDisplayableHelperMe(Displayable widget, boolean listen)
	{
		mWidget = widget;
		// With listen false, the widget keeps its own listener, which must forward to
		// processCommand.
		if(listen == true)
			mWidget.setCommandListener(new myCommandListener(this));
	}

	/**
	 * Setzt ob Fenster automatisch nach Anklicken eines Commands wieder verschwindet
	 */
	void setAutoHide(boolean autoHide)
	{
		mAutoHide = autoHide;
	}

	/**
	 * Zeigt Fenster an und merkt sich das bisher angezeigte Displayable.
	 **/
	public void showDisplayable()
	{
		show(null);
	}

	/**
	 * Zeigt Fenster an.
	 **/
	public void showDirect()
	{
		GuiMaster.getDefaultDisplay().setCurrent(mWidget);
	}

	/**
	 * Zeigt den Dialog an.
	 * @param prev Das Widget, welches nach hide() wieder angezeigt wird; bei null das aktuell angezeigte.
	 **/
	public void show(Displayable prev)
	{
		mExecutedCommand = null;
		DisplayWrapper display = GuiMaster.getDefaultDisplay();

		if(display == null)
			throw new RuntimeException("0043 show - display == null, " +
									   "did you forget to call \"GuiMaster.setDisplay(...)\"?");

		// remember the displayable to return to, unless one was given explicitly
		if (display.getCurrent() != mWidget && prev == null)
			mPrev = display.getCurrent();
		// An explicit prev always wins. Without the check above, showing the widget again while
		// current would make it its own return target.
		if(prev != null)
			mPrev = prev;

		display.setCurrent(mWidget);
		// A display that does not switch immediately is only logged, not treated as failure.
		if(display.getCurrent() != mWidget)
			Log.logErrorNoUi("display.getCurrent()!=mWidget");
	}

	/**
	 * Schliesst den Dialog, zeigt das vorherige Displayable wieder an
	 * und weckt einen wartenden showModal()-Aufruf.
	 **/
	public void hide()
	{
		DisplayWrapper display = GuiMaster.getDefaultDisplay();

		if(display == null)
			throw new RuntimeException("0044 hide - display == null, " +
									   "did you forget to call \"GuiMaster.setDisplay(...)\"?");

		// When the widget is not current, hide does nothing, and a waiting showModal is not woken
		// from here.
		if(display.getCurrent() == mWidget)
			display.setCurrent(mPrev);
		else
			return;
		mPrev = null;

		synchronized (this)
		{
			mNotified = true;
			notifyAll();
		}
	}

	/**
	 * Returns true if this dialog is the currently shown Displayable.
	 * Shortcut for:
	 *  - getDefaultDisplay().getCurrent() == mWidget
	 **/
	public boolean isShown()
	{
		return GuiMaster.getDefaultDisplay().getCurrent() == mWidget;
	}

	/**
	 * Asks the widget first, then falls back to myCommandMe.
	 **/
	public int convertCommand2Id(Command cmd)
	{
		// A negative id from the widget means "not handled". MessageBoxMe and ProgressDlg always
		// return -98, so they always use the myCommandMe mapping.
		int ret = -1;

		if(mWidget instanceof IModalDisplayable)
			ret = ((IModalDisplayable)mWidget).convertCommand2Id(cmd);

		if(ret < 0)
			ret = myCommandMe.convertCommand2Id(cmd);

		return ret;
	}

	/**
	 * Shows the dialog and blocks until a command was processed or the dialog was hidden.
	 * @return The id of the executed command.
	 **/
	public int showModal()
	{
		// Blocks the calling thread. Command callbacks must run on another thread, or
		// processCommand can never wake it.
		synchronized (this)
		{
			mNotified = false;
		}
		showDisplayable();

		// wait until processCommand() or hide() notifies
		try
		{
			synchronized (this)
			{
				while(!mNotified)
					this.wait();
			}
		}
		catch(Exception e)
		{
			// When the wait fails, the result is converted from a null command.
			mExecutedCommand = null;
		}

		return convertCommand2Id(mExecutedCommand);
	}

	/**
	 * Returns the last executed command.
	 **/
	public Command getLastExecutedCommand()
	{
		return mExecutedCommand;
	}

	public int getLastExecutedCommandId()
	{
		return convertCommand2Id(getLastExecutedCommand());
	}

	/**
	 * Wird bei jedem betaetigten Command aufgerufen. Merkt sich das Command,
	 * versteckt den Dialog bei AutoHide und weckt einen wartenden showModal()-Aufruf.
	 * @param cmd Das betaetigte Command. Dieses kann mit <code>convertCommand2Id()</code> ausgewertet werden.
	 **/
	public void processCommand(Command cmd)
	{
		mExecutedCommand = cmd;
		if (mAutoHide)
			hide();

		synchronized (this)
		{
			// With auto-hide on, hide() has already notified. This second notify wakes showModal
			// when auto-hide is off.
			mNotified = true;
			this.notifyAll();
		}
	}
}
