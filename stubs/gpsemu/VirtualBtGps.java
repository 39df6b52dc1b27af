/*
 * Stand-in for a Bluetooth GPS mouse, on BlueCove's emulator stack (bluecove-emu; run with
 * -Dbluecove.stack=emulator). The device is discoverable, offers a serial port service
 * (SPP, UUID 0x1101, name "VirtualGPS") and sends each client the NMEA file named by the system
 * property stub.btgps.nmea (see NmeaFeed).
 *
 * main(args): starts the device, then MicroEmulator's org.microemu.app.Main with args; with no
 * args only the device runs (for a separate JVM next to com.intel.bluetooth.emu.EmuServer).
 * Start it before the program touches Bluetooth: the device then gets the first address.
 */
package gpsemu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;

public class VirtualBtGps implements Runnable {
    private final NmeaFeed mFeed;
    private final Object mReady = new Object();
    private String mAddress;
    private Throwable mError;

    private VirtualBtGps(NmeaFeed feed) {
        mFeed = feed;
    }

    private static String sAddress;

    /**
     * Starts the device on its own emulated stack and gives every other thread a second emulated
     * stack (the phone's); returns the device's Bluetooth address once it is discoverable. Later
     * calls return the running device.
     */
    public static synchronized String start() throws Exception {
        if (sAddress != null) return sAddress;
        VirtualBtGps gps = new VirtualBtGps(NmeaFeed.fromProperty("stub.btgps.nmea"));
        Thread t = new Thread(gps, "virtual-bt-gps");
        t.setDaemon(true);
        synchronized (gps.mReady) {
            t.start();
            while (gps.mAddress == null && gps.mError == null) gps.mReady.wait();
        }
        if (gps.mError != null) throw new IOException("virtual Bluetooth GPS: " + gps.mError);
        // BlueCove now runs one stack per thread: threads without their own use the phone's stack
        final Object[] phone = new Object[1];
        Thread p = new Thread(() -> {
            try {
                BlueCoveImpl.useThreadLocalBluetoothStack();
                BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
                LocalDevice.getLocalDevice();
                phone[0] = BlueCoveImpl.getThreadBluetoothStackID();
            } catch (Exception e) {
                phone[0] = e;
            }
        });
        p.start();
        p.join();
        if (phone[0] instanceof Exception) throw (Exception) phone[0];
        BlueCoveImpl.setDefaultThreadBluetoothStackID(phone[0]);
        sAddress = gps.mAddress;
        return sAddress;
    }

    public void run() {
        StreamConnectionNotifier server;
        try {
            BlueCoveImpl.useThreadLocalBluetoothStack();
            BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
            LocalDevice local = LocalDevice.getLocalDevice();
            local.setDiscoverable(DiscoveryAgent.GIAC);
            server = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=VirtualGPS");
            synchronized (mReady) {
                mAddress = local.getBluetoothAddress();
                mReady.notifyAll();
            }
        } catch (Throwable e) {
            synchronized (mReady) {
                mError = e;
                mReady.notifyAll();
            }
            return;
        }
        while (true) {
            try {
                StreamConnection c = server.acceptAndOpen();
                Thread client = new Thread(() -> serve(c), "virtual-bt-gps-client");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    /** Sends the NMEA lines until the client closes. */
    private void serve(StreamConnection c) {
        try (InputStream in = mFeed.openStream(); OutputStream out = c.openOutputStream()) {
            byte[] buf = new byte[128];
            int n;
            while ((n = in.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // client gone
        } finally {
            try {
                c.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("virtual Bluetooth GPS at " + start());
        if (args.length > 0) {
            Class.forName("org.microemu.app.Main").getMethod("main", String[].class).invoke(null, (Object) args);
        } else {
            Thread.currentThread().join();
        }
    }
}
