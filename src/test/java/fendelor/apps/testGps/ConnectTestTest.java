package fendelor.apps.testGps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import fendelor.testutil.Emu;
import fendelor.util.PropertyManagerMe;

/** The testGps MIDlet: "Connect Test" replays file:///c:/gps.txt through a GpsReceiver. */
public class ConnectTestTest
{
   @Test
   public void connectTestReplaysGpsTxt() throws Exception
   {
      // JSR-75 roots "c:" (the replay file) and "e:" (the log file the MIDlet opens)
      File roots = Emu.root().getParentFile();
      new File(roots, "c:").mkdirs();
      new File(roots, "e:").mkdirs();
      Files.copy(Paths.get("stubs/sample.nmea"), new File(roots, "c:/gps.txt").toPath());
      final testGps midlet = (testGps) Emu.start(testGps.class.getName(), new String[0]);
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
            return midlet.mGpsReceiver != null && midlet.mGpsReceiver.getLastKnownLocation() != null;
         }
      }, 10000));
      try
      {
         // the form shows the replayed position
         final javax.microedition.lcdui.StringItem pos = (javax.microedition.lcdui.StringItem) ((javax.microedition.lcdui.Form) Emu
               .current()).get(1);
         assertEquals("Pos", pos.getLabel());
         assertTrue(Emu.waitFor(new Emu.Condition()
         {
            public boolean holds()
            {
               return pos.getText().startsWith("La 47:22");
            }
         }, 10000));
         assertEquals(47.377, midlet.mGpsReceiver.getLastKnownLocation().getLocation().getLatitude(), 1e-3);
         assertEquals("fendelor.gps.GpsReaderFile@file:///c:/gps.txt", PropertyManagerMe.getInstance().getProperty("gpsreader"));
      }
      finally
      {
         midlet.mGpsReceiver.disconnect();
      }
   }
}
