/*
 * Checks that, with no source configured, LocationProvider.getInstance picks the internal JSR-179
 * provider and that its fixes reach a registered listener with the expected position, altitude,
 * speed and course. The class setup only points the JSR-179 stub at the sample NMEA file and
 * starts the emulator, the display and the executor.
 */
package fendelor.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import fendelor.gui.GuiMaster;
import fendelor.testutil.Emu;
import fendelor.util.Executor;

/**
 * GPS source "Automatisch" on a phone with its own GPS (JSR-179): LocationProvider picks
 * LocationProviderInternal, whose fixes reach the listeners. The phone's GPS is the JSR-179
 * stand-in, replaying stubs/sample.nmea.
 */
public class Jsr179SourceTest
{
   @BeforeClass
   public static void startEmu() throws Exception
   {
      System.setProperty("stub.jsr179.nmea", "stubs/sample.nmea");
      Emu.start();
      GuiMaster.setDefaultDisplay(Emu.display());
      Executor.initStatic(); // as NavBrowser's start does
   }

   @Test
   public void automaticSourceDeliversJsr179Fixes() throws Exception
   {
      final LocationProvider lp = LocationProvider.getInstance();
      assertTrue(lp instanceof LocationProviderInternal);
      assertEquals(LocationProvider.JSR179, LocationProvider.getType());
      // Holder through which the listener hands the fix to the wait condition.
      final ILocation[] got = new ILocation[1];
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
               got[0] = location;
            }
         }
      });
      lp.start(1);
      try
      {
         // Waits up to 5 seconds for both a fix and the AVAILABLE state.
         assertTrue(Emu.waitFor(new Emu.Condition()
         {
            public boolean holds()
            {
               return got[0] != null && lp.getState() == LocationProvider.AVAILABLE;
            }
         }, 5000));
      }
      finally
      {
         lp.stop();
      }
      ILocation l = got[0];
      // first fixes of stubs/sample.nmea: 47.37690N 8.54170E, 408 m, 5 knots, course 45
      assertEquals(47.3769, l.getLocation().getLatitude(), 1e-4);
      assertEquals(8.5417, l.getLocation().getLongitude(), 1e-4);
      assertEquals(408, l.getLocation().getAltitude(), 1);
      // 5 knots × 0.5144 m/s per knot gives 2.572 m/s.
      assertEquals(2.572, l.getSpeed(), 0.001);
      assertEquals(45, l.getCourse(), 0.001);
      assertTrue(l.getQualityLevel() >= 0);
      // Read after stop: once stopped, the provider reports OUT_OF_SERVICE.
      assertEquals(LocationProvider.OUT_OF_SERVICE, lp.getState());
   }
}
