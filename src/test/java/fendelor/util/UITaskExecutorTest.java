package fendelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import fendelor.gui.GuiMaster;
import fendelor.testutil.Emu;

/** The background jobs every dialog runs: UITask through Executor, and ThreadLight. */
public class UITaskExecutorTest
{
	private static Thread sUi;

	@BeforeClass
	public static void startEmu() throws Exception
	{
		Emu.start();
		GuiMaster.setDefaultDisplay(Emu.display());
		Executor.initStatic();
		Emu.onUi(new Runnable()
		{
			public void run()
			{
				sUi = Thread.currentThread();
			}
		});
	}

	/** create on the caller, init on the worker with its error in mErr, show on the UI thread. */
	@Test(timeout = 10000)
	public void stepsRunOnTheirThreadsAndTheTaskRunsAgain() throws Exception
	{
		final Thread[] th = new Thread[3];
		final Throwable[] err = new Throwable[2];
		final int[] runs = new int[1];
		final Object done = new Object();
		UITask task = new UITask()
		{
			public void create()
			{
				th[0] = Thread.currentThread();
			}

			public void init() throws Exception
			{
				th[1] = Thread.currentThread();
				if (runs[0] == 0)
					throw new IOException("no connection");
			}

			public void show()
			{
				th[2] = Thread.currentThread();
				synchronized (done)
				{
					err[runs[0]] = mErr;
					runs[0]++;
					done.notifyAll();
				}
			}
		};
		for (int i = 0; i < 2; i++)
		{
			synchronized (done)
			{
				// a finished task runs again without reset(), as TrackSearch retries after an IOException
				Executor.exec(task);
				assertSame(Thread.currentThread(), th[0]);
				while (runs[0] == i)
					done.wait(8000);
			}
			assertTrue(th[1].getName().startsWith("Executor:"));
			assertSame(sUi, th[2]);
			// let the worker drop the finished task from its queue
			Thread.sleep(200);
		}
		assertTrue(err[0] instanceof IOException);
		assertEquals(null, err[1]);
	}

	/** One instance is started again and again (MapCanvas's NextMap); failures are logged. */
	@Test(timeout = 10000)
	public void threadLightRestartsAndCatchesFailures() throws Exception
	{
		final int[] runs = new int[1];
		ThreadLight t = new ThreadLight("0093 Stop track failed!", true)
		{
			public void runProtected() throws Exception
			{
				runs[0]++;
				throw new Exception("boom");
			}
		};
		t.start();
		t.join();
		t.start();
		t.join();
		assertEquals(2, runs[0]);
		assertFalse(t.isAlive());
	}
}
