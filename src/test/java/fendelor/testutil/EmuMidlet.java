package fendelor.testutil;

import javax.microedition.midlet.MIDlet;

/** The empty MIDlet that {@link Emu#start()} runs, so tests have a Display and an app context. */
public class EmuMidlet extends MIDlet
{
   protected void startApp()
   {
   }

   protected void pauseApp()
   {
   }

   protected void destroyApp(boolean unconditional)
   {
   }
}
