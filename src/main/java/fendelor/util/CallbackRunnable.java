package fendelor.util;

/**
 * A Runnable that additionally offers a finish() callback.
**/
public interface CallbackRunnable extends Runnable
{
    /**
    Signals the end of the job.
    **/
    public void finish();
}
