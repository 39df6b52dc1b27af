package fendelor.util;

/**
 * A background job that can be started again and again: each start() runs it on a new Thread.
 * run() calls runProtected() and logs any failure with the text given to the constructor.
 */
public class ThreadLight implements Runnable
{
	private String mErrText;
	private boolean mNoUi;
	private Thread mThread;

	public ThreadLight()
	{
		this("ThreadLight failed!");
	}

	public ThreadLight(String errorText)
	{
		this(errorText, false);
	}

	/**
	 * @param noUi true logs failures without an error dialog
	 */
	public ThreadLight(String errorText, boolean noUi)
	{
		mErrText = errorText;
		mNoUi = noUi;
	}

	public void runProtected() throws Exception
	{
	}

	public void run()
	{
		try
		{
			runProtected();
		}
		catch (Throwable t)
		{
			if (mNoUi)
				Log.logErrorNoUi(mErrText, t);
			else
				Log.logError(mErrText, t);
		}
	}

	public void start()
	{
		Thread t = new Thread(this);
		mThread = t;
		t.start();
	}

	public boolean isAlive()
	{
		Thread t = mThread;
		return t != null && t.isAlive();
	}

	public void join() throws InterruptedException
	{
		Thread t = mThread;
		if (t != null)
			t.join();
	}
}
