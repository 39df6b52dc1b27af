/*
 * Starts a virtual Bluetooth GPS replaying stubs/sample.nmea, creates the JSR-75 roots c: and e:
 * beside the emulator root, and starts the testGps MIDlet once for the whole class. One test polls
 * the MIDlet's log in e: for a decoded GPRMC position. The other presses "Connect Test", waits for
 * the MIDlet's GpsReceiver to hold a location, then checks the form, the latitude and the
 * "gpsreader" property. Both tests share the same MIDlet and GPS stub.
 */
package fendelor.apps.testGps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import fendelor.testutil.Emu;
import fendelor.util.PropertyManagerMe;

/**
 * The testGps MIDlet, started as ./run starts it: its constructor reads the Bluetooth GPS it names
 * (the virtual one, with the address of ./run's BlueCove setting); "Connect Test" replays
 * file:///c:/gps.txt through a GpsReceiver.
 */
public class ConnectTestTest
{
   /**
    * This is the parent of the emulator root, so "c:" and "e:" sit beside the MIDlet's own root.
    */
   private static File sRoots;
   private static testGps sMidlet;

   @BeforeClass
   public static void startTestGps() throws Exception
   {
      // All of these properties are set before VirtualBtGps.start and Emu.start, so the stub and
      // the MIDlet read them at startup.
      System.setProperty("bluecove.stack", "emulator");
      System.setProperty("bluecove.emu.rmiRegistryPort", "0");
      System.setProperty("bluecove.emulator.properties", "stubs/gpsemu/bluecove.emulator.properties");
      System.setProperty("stub.btgps.nmea", "stubs/sample.nmea");
      System.setProperty("stub.nmea.pace", "200");
      gpsemu.VirtualBtGps.start();
      // JSR-75 roots "c:" (the replay file) and "e:" (the log file the MIDlet opens)
      sRoots = Emu.root().getParentFile();
      new File(sRoots, "c:").mkdirs();
      new File(sRoots, "e:").mkdirs();
      // Files.copy without options throws if c:/gps.txt already exists.
      Files.copy(Paths.get("stubs/sample.nmea"), new File(sRoots, "c:/gps.txt").toPath());
      sMidlet = (testGps) Emu.start(testGps.class.getName(), new String[0]);
   }

   @Test
   public void startReadsTheBluetoothGps() throws Exception
   {
      final File log = new File(sRoots, "e:/fendelor.log");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            try
            {
               // An IOException, as when the log is not written yet, counts as not yet and keeps
               // the poll going.
               return new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Data:GPRMC loc(La 47:22");
            }
            catch (java.io.IOException e)
            {
               return false;
            }
         }
      }, 20000));
   }

   @Test
   public void connectTestReplaysGpsTxt() throws Exception
   {
      final testGps midlet = sMidlet;
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return Emu.current() != null;
         }
      }, 5000));
      Emu.press(Emu.current(), "Connect Test");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            // The receiver field is checked for null first, because the condition can run before
            // the MIDlet assigns it.
            return midlet.mGpsReceiver != null && midlet.mGpsReceiver.getLastKnownLocation() != null;
         }
      }, 10000));
      try
      {
         // the form shows the replayed position
         final javax.microedition.lcdui.StringItem pos = (javax.microedition.lcdui.StringItem) ((javax.microedition.lcdui.Form) Emu
               .current()).get(1);
         // Item 1 of the current form must be labelled "Pos", or the cast and the text check below
         // would read the wrong item.
         assertEquals("Pos", pos.getLabel());
         assertTrue(Emu.waitFor(new Emu.Condition()
         {
            public boolean holds()
            {
               // This is polled, because the shown text can lag behind the receiver's last known
               // location.
               return pos.getText().startsWith("La 47:22");
            }
         }, 10000));
         // With a tolerance of 1e-3, any latitude from 47.376 to 47.378 passes.
         assertEquals(47.377, midlet.mGpsReceiver.getLastKnownLocation().getLocation().getLatitude(), 1e-3);
         assertEquals("fendelor.gps.GpsReaderFile@file:///c:/gps.txt", PropertyManagerMe.getInstance().getProperty("gpsreader"));
      }
      finally
      {
         // This runs in finally, so the receiver is disconnected even when an assertion fails.
         midlet.mGpsReceiver.disconnect();
      }
   }
}
