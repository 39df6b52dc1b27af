/*
 * Represents one Bluetooth device as a selectable GPS source with a display name. createReader
 * runs a service search on the device, takes the connection URL of the first record found and
 * opens a BtGpsReader on it. If any step of that fails, it falls back to channel 1 at the device's
 * address. addAllBtGpsReaderMoniker runs a device inquiry and adds one moniker per device, naming
 * each one through getBluetootDeviceName.
 */
package fendelor.bluetooth;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import fendelor.gps.GpsReaderMonikerList;
import fendelor.gps.IGpsReader;
import fendelor.gps.IGpsReaderMoniker;
import fendelor.util.Log;
import fendelor.util.WmException;

public class BtGpsReaderMoniker implements IGpsReaderMoniker{
    private String mDisplayname=null;
    private RemoteDevice mBtDevice=null;
    /**
     * Both timeouts are in milliseconds and are passed to the device inquiry and the service
     * search.
     */
    private final static int mBtDeviceSearchTimeout=60000;	//60s
    private final static int mBtServiceSearchTimeout=30000;	//30s

    /**
     * Constructor, to construct a MonikerDevice
     * @param displayname	name to display
     * @param btDevice		exemplar of a remote device
     */
    public BtGpsReaderMoniker(String displayname,RemoteDevice btDevice)
    {
        mDisplayname=displayname;
        mBtDevice=btDevice;
    }

    public String getDisplayName(){return mDisplayname;}

    /**
     * The catch also covers a BtGpsReader that fails to open on the service URL, so that case also
     * retries on channel 1. If the fallback fails too, its exception reaches the caller.
     */
    public IGpsReader createReader()throws Exception
    {
        try
        {
            BtServiceListMe bslm=new BtServiceListMe(mBtDevice,mBtServiceSearchTimeout);
            if (bslm.size()<1){throw new WmException("0015 createReader() - no service found!");}
            // Only the first record is used; its URL asks for no authentication or encryption and
            // does not require the master role.
            String url=((ServiceRecord)bslm.elementAt(0)).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,false);
            return new BtGpsReader(url);
        }
        catch(Exception e)
        { // fall back to channel 1 of the device address
            Log.logErrorNoUi("Creating BtGpsReader for service failed! Try alternative method!",e);
            String add=mBtDevice.getBluetoothAddress();
            // The fallback URL has no authenticate or encrypt parameters, unlike the URL built
            // from a service record.
            String url="btspp://"+add+":1";
            return new BtGpsReader(url);
        }
    }

    /**
     * Adds a moniker for every found bluetooth device to the list.
     * @param gpsReaderList	list to fill
     * @throws Exception
     */
    public static void addAllBtGpsReaderMoniker(GpsReaderMonikerList gpsReaderList)throws Exception
    {
        // Blocks for up to 60 s; on a timeout the exception is thrown before anything is added to
        // the list.
        BtDeviceListMe btlistme=new BtDeviceListMe(mBtDeviceSearchTimeout);
        for (int i=0;i<btlistme.size();i++)
        {
            RemoteDevice remDevice=(RemoteDevice)btlistme.elementAt(i);
            BtGpsReaderMoniker mon = new BtGpsReaderMoniker(getBluetootDeviceName(remDevice),remDevice);
            gpsReaderList.addElement(mon);
        }
    }

    /**
     * Tries the cached friendly name, then a name queried from the device, then the address, and
     * finally "Unkown". Each step sits in its own try, so a failing step still lets the next one
     * run; for example, a null cached name and a query that throws give the address.
     */
    private static String getBluetootDeviceName(RemoteDevice btDevice)
    {
        if (btDevice==null){return "No Device";}
        String retDevName=null;
        try
        {
            retDevName=btDevice.getFriendlyName(false);
        }catch(Exception e)
        {
            Log.logErrorNoUi("BtDevice: getFriendlyName(false) failed!");
        }
        try
        {
            if (retDevName==null)
            {
                retDevName=btDevice.getFriendlyName(true);
            }
        }catch(Exception e)
        {
            Log.logErrorNoUi("BtDevice: getFriendlyName(true) failed!");
        }
        try
        {
            if (retDevName==null)
            {
                retDevName=btDevice.getBluetoothAddress();
            }
        }catch(Exception e)
        {
            Log.logErrorNoUi("BtDevice: getBluetoothAddress() failed!");
        }

        if (retDevName==null){retDevName="Unkown";}
        return retDevName;
    }
}
