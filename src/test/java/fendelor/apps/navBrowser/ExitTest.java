package fendelor.apps.navBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import fendelor.testutil.Emu;
import fendelor.util.PropertyManagerMe;

/** Main menu "Exit": the program stores its state and ends. */
public class ExitTest
{
   @Test
   public void exitStoresTheStateAndEnds() throws Exception
   {
      final NavBrowser nb = StartedApp.toMap(NavBrowser.class.getName());
      PropertyManagerMe.getInstance().setProperty("gps connected", "true");
      StartedApp.select(nb.getMenu(), "Exit");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return org.microemu.MIDletBridge.getCurrentMIDlet() != nb;
         }
      }, 10000));
      assertNull(NavBrowser.This);
      // the GPS was off at the end, which the next start reads
      assertEquals("false", PropertyManagerMe.getInstance().getProperty("gps connected"));
   }
}
