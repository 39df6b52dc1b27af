package fendelor.util;

import fendelor.gui.GuiMaster;

/**
 * A task in three steps, each a call of run(): create() on the caller's thread (Executor.exec
 * runs it at once), init() on the Executor's worker thread, show() on the UI thread. An error of
 * create() or init() is kept in mErr for show().
 */
public abstract class UITask implements Runnable
{
	private static final int STATE_CREATE = 0;
	private static final int STATE_INIT = 1;
	private static final int STATE_SHOW = 2;

	protected Throwable mErr;
	private int mState = STATE_CREATE;

	public void create()
	{
	}

	public abstract void init() throws Exception;

	public abstract void show();

	public void reset()
	{
		mState = STATE_CREATE;
		mErr = null;
	}

	public void run()
	{
		switch (mState)
		{
			case STATE_CREATE:
				mErr = null;
				mState = STATE_INIT;
				try
				{
					create();
				}
				catch (Throwable t)
				{
					mErr = t;
				}
				break;
			case STATE_INIT:
				if (mErr == null)
				{
					try
					{
						init();
					}
					catch (Throwable t)
					{
						mErr = t;
					}
				}
				mState = STATE_SHOW;
				GuiMaster.callSerially(this);
				break;
			default:
				// Back to the first step before show(), which may run the task again.
				mState = STATE_CREATE;
				show();
				break;
		}
	}
}
