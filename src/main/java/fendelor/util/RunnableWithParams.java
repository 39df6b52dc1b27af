/*
 * Callback run with a single object parameter supplied by the caller.
 */
package fendelor.util;

public interface RunnableWithParams
{
	public void run (Object theParam);
}
