/*
 * Forwards an LCDUI command to a CommandListenerAsync off the calling thread. commandAction stores
 * the command and displayable in this object and passes the object itself, as a Runnable, to
 * Executor.exec, and run then calls commandActionAsync. The mInUse flag drops commands that arrive
 * before run finishes. Any exception is logged with the text set through setErrorInfo, or with a
 * default text.
 */
package fendelor.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import fendelor.util.Executor;
import fendelor.util.Log;

public class CommandListenerAsyncAdapter
                 implements CommandListener, Runnable {

  private CommandListenerAsync mCommandListener;
  private Command mCommand;
  private Displayable mDisplayable;
  /**
   * Set in commandAction and cleared only at the end of run, so one adapter handles a single
   * command at a time.
   */
  private boolean mInUse = false;
  private String mInfo;

  public CommandListenerAsyncAdapter(CommandListenerAsync cl) {
    mCommandListener = cl;
  }

  public void setErrorInfo(String info) {
    mInfo = info;
  }

  private CommandListenerAsyncAdapter(CommandListenerAsync al,
                                      Command cmd,
                                      Displayable d) {
    mCommandListener = al;
    mCommand = cmd;
    mDisplayable = d;
  }

  public void run() {
    if (mCommandListener != null) {
      try {
        mCommandListener.commandActionAsync(this, mCommand, mDisplayable);
      } catch (Exception ex) {
        String info = (mInfo == null) ? "Fehler" : mInfo;
        Log.logError(info, ex);
      }
      mInUse = false;
    }
  }

  public void commandAction(Command cmd, Displayable d) {
    // ignore further commands while one is still being processed
    if (mInUse) return;
    mInUse = true;
    // Reset so that error text set for an earlier command does not carry over.
    mInfo = null;
    mCommand = cmd;
    mDisplayable = d;
    Executor.exec(this);
  }

} // CommandListenerAsyncAdapter
