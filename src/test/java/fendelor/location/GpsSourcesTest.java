/*
 * Drives LocationProvider end to end for the "gps source" values "1" and "2". Each test sets the
 * property and gets the provider through provider(), which registers a listener that keeps the
 * latest location with a position in mGot. The test then starts the provider with a mode number
 * and waits in assertFix for a fix whose coordinates and speed match the sample NMEA track. The
 * class setup selects the Bluetooth emulator stack, points the Bluetooth and serial stubs at the
 * sample file, starts the emulator and executor, and launches the virtual Bluetooth GPS. Before
 * each test the provider's static state is re-initialised and the IMEI property cleared, so one
 * test's source does not carry into the next.
 */
package fendelor.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import fendelor.gps.GpsReceiver;
import fendelor.gui.GuiMaster;
import fendelor.testutil.Emu;
import fendelor.util.Executor;
import fendelor.util.PropertyManagerMe;

/**
 * The GPS sources of property "gps source" through LocationProvider: "Bluetooth" searches and
 * connects to a Bluetooth GPS (the virtual one of stubs/gpsemu on BlueCove's emulator stack) or
 * replays the stored NMEA file reader; "HGE-100" reads the serial port (comm: stand-in). All
 * devices send stubs/sample.nmea.
 */
public class GpsSourcesTest
{
   /**
    * Address returned when the virtual Bluetooth GPS starts; the search test expects it both in
    * the listed device name and in the stored reader URL.
    */
   private static String sBtGps;
   /**
    * One-element holder so the anonymous listener can store the fix and the wait condition can
    * read it; each test gets a new instance, so it starts as null.
    */
   private final ILocation[] mGot = new ILocation[1];

   @BeforeClass
   public static void startEmu() throws Exception
   {
      // BlueCove's emulator stack is what lets the device search find the virtual GPS started
      // below instead of real hardware.
      System.setProperty("bluecove.stack", "emulator");
      System.setProperty("bluecove.emu.rmiRegistryPort", "0");
      // The Bluetooth and serial stubs replay the same sample file, so assertFix checks one
      // expected position for every source.
      System.setProperty("stub.btgps.nmea", "stubs/sample.nmea");
      System.setProperty("stub.comm.nmea", "stubs/sample.nmea");
      System.setProperty("stub.nmea.pace", "200");
      Emu.start();
      GuiMaster.setDefaultDisplay(Emu.display());
      Executor.initStatic();
      // Started once for the whole class, after the stack properties are set; the returned address
      // identifies the device the search must list.
      sBtGps = gpsemu.VirtualBtGps.start();
   }

   @Before
   public void reset()
   {
      // Runs before every test so the getInstance in provider() works from the source the test has
      // just set.
      LocationProvider.initStatic();
      // Only the HGE-100 test sets this property; clearing it keeps that choice from being offered
      // in the other tests.
      System.clearProperty("com.sonyericsson.imei");
   }

   /**
    * The source is set before getInstance, so the provider's type follows it; the priority-1
    * listener ignores null updates and updates without a position.
    */
   private LocationProvider provider(String source) throws Exception
   {
      PropertyManagerMe.getInstance().setProperty("gps source", source);
      LocationProvider lp = LocationProvider.getInstance();
      lp.addLocationListener(new ILocationListener()
      {
         public int getPriority()
         {
            return 1;
         }

         public void locationUpdated(LocationProvider ctx, ILocation location)
         {
            if (location != null && location.hasLocation())
            {
               mGot[0] = location;
            }
         }
      });
      return lp;
   }

   /** Waits for a fix of stubs/sample.nmea, then stops the provider. */
   private void assertFix(LocationProvider lp) throws Exception
   {
      // The provider is stopped even when the wait or the state check fails, so no reader keeps
      // feeding the next test; the coordinate checks run after stop because mGot already holds the
      // fix.
      try
      {
         // Polls for up to 10 seconds until the listener has stored a fix.
         assertTrue("no fix", Emu.waitFor(new Emu.Condition()
         {
            public boolean holds()
            {
               return mGot[0] != null;
            }
         }, 10000));
         assertEquals(LocationProvider.AVAILABLE, lp.getState());
      }
      finally
      {
         lp.stop();
      }
      assertEquals(47.377, mGot[0].getLocation().getLatitude(), 1e-3);
      assertEquals(8.542, mGot[0].getLocation().getLongitude(), 1e-3);
      // Speed is in metres per second: the sample's 5 knots × 0.5144 m/s per knot gives 2.572.
      assertEquals(2.572, mGot[0].getSpeed(), 0.001);
   }

   @Test
   public void bluetoothSearchFindsAndReadsTheGps() throws Exception
   {
      // Source "1" yields a GpsReceiver; start(3) runs on its own thread because it searches and
      // then blocks until the user picks a device.
      final LocationProvider lp = provider("1");
      assertTrue(lp instanceof GpsReceiver);
      // "Suche Geraete": a new search; the device list waits for the user's choice
      new Thread()
      {
         public void run()
         {
            try
            {
               lp.start(3);
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
      }.start();
      // Waits up to 20 seconds for the device-choice list, recognised by its title prefix.
      assertTrue("no device list", Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return Emu.current() instanceof List && ((List) Emu.current()).getTitle().startsWith("Bitte w");
         }
      }, 20000));
      List devices = (List) Emu.current();
      // Exactly one device is found, named after the virtual GPS's address.
      assertEquals(1, devices.size());
      assertEquals("EmuDevice" + sBtGps, devices.getString(0));
      // Selecting the single entry lets the blocked start continue and connect.
      Emu.press(devices, null);
      assertFix(lp);
      // After the connection is made, the reader class and the btspp URL of the found device are
      // stored in "gpsreader"; the assertion message shows the actual value on failure.
      assertTrue(PropertyManagerMe.getInstance().getProperty("gpsreader"),
            PropertyManagerMe.getInstance().getProperty("gpsreader").startsWith("fendelor.bluetooth.BtGpsReader@btspp://" + sBtGps + ":"));
   }

   @Test
   public void storedFileReaderReplaysTheNmeaFile() throws Exception
   {
      // The sample is copied into the emulator's file root and stored as the reader, so mode 1
      // reopens that file instead of searching.
      Files.copy(Paths.get("stubs/sample.nmea"), new File(Emu.root(), "gps.nmea").toPath(), StandardCopyOption.REPLACE_EXISTING);
      PropertyManagerMe.getInstance().setProperty("gpsreader", "fendelor.gps.GpsReaderFile@" + Emu.url("gps.nmea"));
      LocationProvider lp = provider("1");
      lp.start(1); // reconnect on start: the stored reader only
      assertFix(lp);
   }

   @Test
   public void hge100ReadsTheSerialPort() throws Exception
   {
      System.setProperty("com.sonyericsson.imei", "1"); // lists the HGE-100 choice
      // An empty reader, so no reader stored by an earlier test is reused.
      PropertyManagerMe.getInstance().setProperty("gpsreader", "");
      LocationProvider lp = provider("2");
      // Source "2" yields the HGE type.
      assertEquals(LocationProvider.HGE, LocationProvider.getType());
      lp.start(2);
      assertFix(lp);
      // The serial reader and its connection string are written back to "gpsreader".
      assertEquals("fendelor.gps.GpsReaderComm@comm:AT5;baudrate=9600", PropertyManagerMe.getInstance().getProperty("gpsreader"));
   }
}
