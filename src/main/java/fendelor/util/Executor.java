package fendelor.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * diese Klasse stellt einen Kommandoausfuehrer dar, der auf einem separaten
 * Thread kommandos abarbeitet.
 */
public class Executor implements Runnable {

    /**
     * Milliseconds the worker waits on an empty queue before its thread ends.
     */
    public static final int TIMEOUT = 4000;
    public static final int MAX_EXE = 10;
    private static int[] ids;
    private static Executor[] exs;
    private Vector mTaskQueue = new Vector();
    private int mMaxCommands;
    private int mCountCommands;
    private Thread mWorker;
    private Timer mTWorker;
    private boolean cancel = false;
    private int mDelay;
    private int mId;

    /**
     * normaler constructor.
     *
     * @param maxCommands maximale kommandos
     */
    private Executor(int maxCommands, int id) {
        mMaxCommands = maxCommands;
        mId = id;
    }

    /**
     * Must run before any exec or lookup, because both tables stay null until then.
     */
    public static void initStatic() {
        ids = new int[MAX_EXE];
        exs = new Executor[MAX_EXE];
    }

    public static boolean exec(Runnable r) {
        return exec(r, 0, 0, true, 100);
    }

    public static boolean exec(Runnable r, int id) {
        return exec(r, id, 0, true, 100);
    }

    public static boolean exec(Runnable r, int id, int delay) {
        return exec(r, id, delay, true, 100);
    }

    public static boolean exec(Runnable r, int id, int delay, boolean unique) {
        return exec(r, id, delay, unique, 100);
    }

    public static boolean exec(Runnable r, int id, int delay, boolean unique, int maxCommands) {
        return Executor.getAndCreateById(id, maxCommands).execute(r, delay, unique);
    }

    public static Executor getAndCreateById(int id) {
        return getAndCreateById(id, 100);
    }

    /**
     * The first lookup takes no lock. Only creation runs synchronized on exs, and it repeats the
     * search there, so two callers cannot create two executors for one id.
     */
    public static Executor getAndCreateById(int id, int maxCommands) {
        // only if create=true it is synced
        Executor e = getAndCreateById(id, false, maxCommands);
        if (e != null) {
            return e;
        } else {
            synchronized (exs) {
                return getAndCreateById(id, true, maxCommands);
            }
        }
    }

    public static Executor getById(int id) {
        // only if create=true it is synced
        return getAndCreateById(id, false, 100);
    }

    /**
     * Slot 0 belongs to id 0. Any other id takes one of slots 1 to MAX_EXE-1, where 0 in ids marks
     * a free slot, so at most 9 non-zero ids fit. Slots fill in order, so the first free slot ends
     * the search.
     */
    private static Executor getAndCreateById(int id, boolean create, int maxCommands) {
        if (id == 0) {
            if (exs[0] == null && create) {
                exs[0] = new Executor(maxCommands, 0);
            }
            return exs[0];
        }
        for (int i = 1; i < ids.length; i++) {
            if (ids[i] == 0) {
                if (!create) {
                    return null;
                } else {
                    ids[i] = id;
                    exs[i] = new Executor(maxCommands, id);
                    exs[i].mId = id;
                }
            }
            if (ids[i] == id) {
                return exs[i];
            }
        }
        if (create) {
            // All slots are taken by other ids.
            throw new RuntimeException("Max Executors reached!");
        } else {
            return null;
        }
    }

    /**
     * remove an item from Thread-Worker list.
     *
     * @param j Process data
     * @return return true if the item was in Thread-Worker list otherwise false
     */
    public boolean removeItem(Object j) {
        boolean r;
        synchronized (this) {
            r = mTaskQueue.removeElement(j);
            if (r) {
                mCountCommands--;
            }
        }

        return r;
    }

    /**
     * remove an item from Thread-Worker list.
     *
     * @param j ISubject data
     * @return return true if the item was in Thread-Worker list otherwise
     * false
     */
    public boolean removeItemPraedicate(ICompareable j) {
        // Removes only the first queued element for which compareTo returns zero.
        synchronized (this) {
            int s = mTaskQueue.size();
            for (int i = 0; i < s; i++) {
                if (j.compareTo(mTaskQueue.elementAt(i)) == 0) {
                    mTaskQueue.removeElementAt(i);
                    mCountCommands--;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Interrupt all tokens in the Thread-Worker task queue.
     */
    public void removeAll() {
        synchronized (this) {
            mCountCommands -= mTaskQueue.size();
            mTaskQueue.removeAllElements();
        }
    }

    /**
     * executes a command.
     */
    public void run() {
        try {
            // The head stays queued while it runs, so a unique exec of an equal task is refused
            // until it finishes.
            while (!mTaskQueue.isEmpty()) {
                Runnable r = null;
                synchronized (this) {
                    r = (Runnable) mTaskQueue.firstElement();
                }
                // wait if neccessary
                if (mDelay > 0) {
                    synchronized (this) {
                        // Each execute overwrites mDelay and calls notifyAll, so a delay set
                        // during this wait starts a fresh wait.
                        while (mDelay != 0) {
                            try {
                                long d = mDelay;
                                mDelay = 0;
                                wait(d);  // d milliseconds
                            } catch (InterruptedException ie) {
                                // do nothing
                            }
                        }
                    }
                }
                if (r != null) {
                    try {
                        if (r instanceof CallbackRunnable) {
                            CallbackRunnable cr = (CallbackRunnable) r;
                            cr.run();
                            cr.finish();
                        } else {
                            r.run();
                        }
                    } catch (Throwable te) {
                        Log.logErrorNoUi("EXEC: ", te);
                    }
                }

                synchronized (this) {
                    if (mTaskQueue.removeElement(r)) {
                        mCountCommands--;
                    }
                    // was it the last token
                    if (mTaskQueue.isEmpty()) {
                        try {
                            wait(TIMEOUT);  // keep the worker alive for new tasks
                        } catch (InterruptedException ie) {
                            // do nothing
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.logErrorNoUi("EXEC: ", t);
        }
        // The counter is reset to the queued tasks when the thread ends, also after an error.
        // Tasks queued while the worker was ending get a new worker; else mWorker is cleared so
        // the next execute starts one even before this thread has died.
        synchronized (this) {
            mCountCommands = mTaskQueue.size();
            if (!mTaskQueue.isEmpty()) {
                mWorker = new Thread(this, "Executor:" + mId);
                mWorker.start();
            } else {
                mWorker = null;
            }
        }
    } // run()

    private boolean execute(Runnable r, int delay, boolean unique) {
        // Timer tasks skip the queue, the limit and the uniqueness check, and always report
        // success.
        if (r instanceof java.util.TimerTask) {
            synchronized (this) {
                if (mTWorker == null) {
                    mTWorker = new Timer();
                }
                mTWorker.schedule((TimerTask) r, delay);
            }
            return true;
        }
        // The UI task runs on the caller's thread before the queue check below.
        if (r instanceof UITask) {
            // UI tasks are run immediately
            r.run();
        }
        boolean ok;
        synchronized (this) {
            // Refused when mMaxCommands are pending or, with unique, an equal Runnable is already
            // queued.
            ok = mCountCommands < mMaxCommands && (!unique || !mTaskQueue.contains(r));
            if (ok) {
                mTaskQueue.addElement(r);
                mCountCommands++;
                mDelay = delay;
            }
            // Wakes the worker from its delay or keep-alive wait.
            notifyAll();
            // A new thread starts only when none is alive, which replaces a worker that has left
            // its keep-alive wait.
            if (mCountCommands != 0 && (mWorker == null || !mWorker.isAlive())) {
                mWorker = new Thread(this, "Executor:" + mId);
                mWorker.start();
            }
        }
        return ok;
    }
}
