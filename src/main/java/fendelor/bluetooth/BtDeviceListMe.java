/*
 * Runs a Bluetooth device inquiry in its constructor and stores each RemoteDevice found in itself
 * as a Vector element. fill starts the inquiry and then waits on this object; inquiryCompleted
 * sets mResult and wakes it. If the wait ends without completion, fill cancels the inquiry and
 * throws, so a constructed list always comes from a finished inquiry.
 */
package fendelor.bluetooth;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import fendelor.util.Log;
import fendelor.util.WmException;

/**
* Search for bluetooth devices in the neighbourhood of the local device.
*/
public class BtDeviceListMe extends Vector implements DiscoveryListener
{
    /**
     * Set to true only by inquiryCompleted, and read under the lock on this.
     */
    private boolean 	mResult;
	private DiscoveryAgent mDiscoveryAgent;
    private long 		mTimeoutMs;
    /**
    * Constructs the device list.
    */
	public BtDeviceListMe(long timeoutMs) throws Exception
	{
        mTimeoutMs = timeoutMs;
        mResult = false;

	 	fill();
 	}



   private void fill() throws Exception
    {
        mResult = false;

		LocalDevice localDevice = LocalDevice.getLocalDevice();

        // Side effect: the local device becomes discoverable by general inquiry while it searches.
        localDevice.setDiscoverable(DiscoveryAgent.GIAC);

		mDiscoveryAgent = localDevice.getDiscoveryAgent();

		int accessCode = DiscoveryAgent.GIAC; // any device, anyone else can find you

		mDiscoveryAgent.startInquiry(accessCode, this);
        boolean completed;
        // mResult is checked before waiting because the inquiry may already have completed before
        // the lock was taken. A timeout of 0 makes wait block until notify.
        synchronized(this) {if (!mResult) wait(mTimeoutMs);completed = mResult;}
        if (completed==false){mDiscoveryAgent.cancelInquiry(this);throw new WmException("0013 Device search timeout, timeoutvalue: @",""+mTimeoutMs);}
     }

   /** A device has been discovered.
   * Only called by Bluetooth Stack
   */
	public void deviceDiscovered(RemoteDevice remDevice, DeviceClass devClass)
	{
		try
		{
            Log.logInfo("BtDevice:" + remDevice.getBluetoothAddress(), 10);
            addElement(remDevice);
		}
		catch (Exception e)
		{
			Log.logError("0014 Failed to get FriendlyName", e);
		}
	}

    /**
     * The discovery type is ignored, so a completed, terminated or failed inquiry all end the wait
     * the same way.
     */
    public void inquiryCompleted(int p1)
    {
        synchronized(this){mResult=true;notify();}
    }
    public void servicesDiscovered(int p1, ServiceRecord[] p2) {}
    public void serviceSearchCompleted(int p1, int p2) {}
}
