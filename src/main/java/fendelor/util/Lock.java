package fendelor.util;

/**
 * Loading lock held by an owner object. Only that owner's release frees it.
 */
public final class Lock {
    /**
     * Der Inhaber/Besitzer des ladens
    */
    public Object lockOwner = null;

    /**
    * Versuchen den Lock zu bekommen, atomar
    *
    * @param mapData
    * @return true, wenn erfolgreich
    */
    public boolean getLoadingLock(Object mapData) {
        synchronized (this) {
            if (lockOwner == null) {
                lockOwner = mapData;

                return true;
            } else {
                return false;
            }
        }
    }

    /**
    * Holt sich den Lock, es wird vleicht gewartet
    *
    * @param owner
    */
    public void waitForLoadingLock(Object owner) {
        // The same owner returns at once. Others wait up to 40 × 100 ms, about 4 s, then take the
        // lock anyway.
        synchronized (this) {
            if (lockOwner != owner) {
                int retry = 40;

                while (lockOwner != null) {
                    if (retry-- <= 0)
                        break;

                    try {
                        wait(100);
                    } catch (InterruptedException e1) {
                        // do nothing
                    }
                }

                if (retry <= 0) {
                    Log.logErrorNoUi("LoadingLock sync. Error!");
                }

                // take over the lock, also after a timeout
                lockOwner = owner;
            } else {
                // Nichts tun
            }
        }
    }

    /**
    * Gibt den Lock Logisch wieder frei
    *
    * @param owner
    */
    public void relaseLoadingLock(Object owner) {
        synchronized (this) {
            if (lockOwner == owner) {
                lockOwner = null;
                // notify wakes one waiter. Other waiters recheck after their 100 ms timeouts.
                notify();
            }
        }
    }
}
