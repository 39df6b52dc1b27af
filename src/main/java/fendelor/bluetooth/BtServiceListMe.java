/*
 * Searches one remote device for service records that match a UUID set, by default the L2CAP UUID
 * 0x0100, and stores each ServiceRecord found in itself as a Vector element. fill starts the
 * search and waits on this object until serviceSearchCompleted sets mResult and notifies. If the
 * wait ends without completion, fill cancels the search by its transaction id and throws a
 * WmException.
 */
package fendelor.bluetooth;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import fendelor.util.Log;
import fendelor.util.WmException;

/**
* Search for a service on a bluetooth device.
*/
public class BtServiceListMe extends Vector implements DiscoveryListener
{
    private boolean 	mResult;
	private DiscoveryAgent mDiscoveryAgent;
    private long 		mTimeoutMs;
   private RemoteDevice mDevice;
   /**
    * A record matches when its protocol stack includes L2CAP, which covers the RFCOMM-based serial
    * port services.
    */
   private static final UUID mUuidSet[] = {new UUID(0x0100)}; //L2CAP

    /**
     * Constructor
     * @param D	device
     * @param timeoutMs	ms to wait
     */
	public BtServiceListMe(RemoteDevice D,long timeoutMs)throws Exception
	{
        this(D,timeoutMs,mUuidSet);
	}

    /**
     * Constructor
     * @param D	device
     * @param timeoutMs	ms to wait
     * @param uuidSet   uuids the search depends on
     */
	public BtServiceListMe(RemoteDevice D,long timeoutMs,UUID uuidSet[])throws Exception
	{
        mTimeoutMs = timeoutMs;
        mResult = false;
        mDevice=D;
	 	fill(uuidSet);
 	}

   private void fill(UUID uuidSet[]) throws Exception
    {
        mResult = false;
		mDiscoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        // With a null attribute set only the default attributes are fetched; they include the
        // protocol descriptor list that getConnectionURL needs.
        int transID = mDiscoveryAgent.searchServices(null,uuidSet,mDevice,this);
        // mResult is checked before waiting in case the search has already completed. A timeout of
        // 0 waits until notify.
        synchronized(this){if (mResult==false){wait(mTimeoutMs);}}
        if (mResult==false){mDiscoveryAgent.cancelServiceSearch(transID);throw new WmException("0016 Service search timeout, timeoutvalue: @",""+mTimeoutMs);}
     }


	/**
	 * May be called several times during one search, and each call appends its records. A null or
	 * empty array only logs a count of 0.
	 */
	public void servicesDiscovered(int transID, ServiceRecord[] servRecord)
  	{
	   if (servRecord!=null && servRecord.length>0)
	   {
        for (int i=0;i<servRecord.length;i++)
		{
			addElement(servRecord[i]);
        }
		}
		else
		{Log.logInfo("servicesDiscovered(No)"+(servRecord==null?0:servRecord.length), 10);}
  	}
	/**
	 * The response code is ignored, so an error or an unreachable device ends the wait without an
	 * exception and leaves the list empty; callers have to check size().
	 */
	public void serviceSearchCompleted(int p1, int p2)
	{
		Log.logInfo("serviceSearchCompleted-0",30);
		synchronized(this)
		{
			Log.logInfo("serviceSearchCompleted-1",30);
			mResult=true;
			notify();
			Log.logInfo("serviceSearchCompleted-2",30);
		}
	}

    /**
     * Inquiry callbacks required by the interface; this class only runs service searches, so they
     * do nothing.
     */
    public void deviceDiscovered(RemoteDevice p1, DeviceClass p2){}
    public void inquiryCompleted(int p1){}
}
