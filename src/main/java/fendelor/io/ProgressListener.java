/*
 * Callback with a single method that receives an integer status value.
 */
package fendelor.io;

public interface ProgressListener
{

	public void onStatusChanged(int status);
}
