/*
 * Starts the program up to its terms of use, presses "Ablehnen", waits until the emulator's
 * current MIDlet is no longer nb, then checks that no setup file was written.
 */
package fendelor.apps.navBrowser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import fendelor.testutil.Emu;

/** First start: declining the terms of use ends the program without setting it up. */
public class DeclineTermsTest
{
   @Test
   public void ablehnenEndsTheProgram() throws Exception
   {
      final NavBrowser nb = StartedApp.toTerms(NavBrowser.class.getName());
      StartedApp.press(Emu.current(), "Ablehnen");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return org.microemu.MIDletBridge.getCurrentMIDlet() != nb;
         }
      }, 10000));
      // navbr.info is the file FirstStartTest finds after accepting, so its absence shows setup
      // never ran.
      assertFalse(new File(Emu.root(), "navbr/navbr.info").exists());
   }
}
