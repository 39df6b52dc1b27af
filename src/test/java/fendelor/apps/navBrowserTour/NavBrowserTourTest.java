/*
 * Starts the NavBrowserTour MIDlet under the emulator with NavBrowser's .jad and BlueCove's
 * emulated Bluetooth stack, accepts the terms-of-use screen, and waits for the map canvas. It then
 * checks which plugins the started program has registered, and that the track menu offers "Track
 * Info".
 */
package fendelor.apps.navBrowserTour;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import fendelor.apps.navBrowser.NavBrowser;
import fendelor.testutil.Emu;

/** The tour edition starts like NavBrowser and brings its plugin set up. */
public class NavBrowserTourTest
{
   @Test
   public void startsToTheMapWithItsPlugins() throws Exception
   {
      // These properties are set before Emu.start so that the MIDlet's Bluetooth code is created
      // on the emulated stack.
      System.setProperty("bluecove.stack", "emulator");
      System.setProperty("bluecove.emu.rmiRegistryPort", "0");
      final NavBrowser nb = (NavBrowser) Emu.start(NavBrowserTour.class.getName(),
            new String[] { "--propertiesjad", "src/main/jad/NavBrowser.jad" });
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return Emu.current() != null && "Nutzungsbedingungen".equals(Emu.current().getTitle());
         }
      }, 20000));
      Emu.press(Emu.current(), "Zustimmen");
      // The condition needs both the "Wegpunkte" component and the map canvas as the current
      // screen, so the checks below run only once both hold.
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return nb.findComponent("Wegpunkte") != null && Emu.current() == ((fendelor.map.MapCanvas) nb.getMap()).getDisplayable();
         }
      }, 20000));
      assertNotNull(nb.findComponent("KeyAssign"));
      assertNotNull(nb.findComponent("TrackStatistic"));
      // off until switched on in the properties
      assertNull(nb.findComponent("Live Tracking"));
      fendelor.gui.WmMenuList tracks = (fendelor.gui.WmMenuList) nb.getTrackMenu();
      boolean info = false;
      // The |= keeps info true once any entry matches, and an empty menu leaves it false and fails
      // the test.
      for (int i = 0; i < tracks.size(); i++)
         info |= "Track Info".equals(tracks.getString(i));
      assertTrue(info);
   }
}
