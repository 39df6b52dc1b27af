package fendelor.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/*
 * like a CommandListener, but with access to the CommandListenerAsyncAdapter for later
 * resume of the container command listener
 */
public interface CommandListenerAsync {
	
	/**
	 * Unlike CommandListener.commandAction, this may throw checked exceptions to its caller.
	 */
	public void commandActionAsync(final CommandListenerAsyncAdapter adapter, final Command c, final Displayable d) throws Exception;
}
