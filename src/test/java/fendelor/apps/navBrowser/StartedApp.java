package fendelor.apps.navBrowser;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import fendelor.apps.common.IMenu;
import fendelor.gui.WmMenuList;
import fendelor.map.MapManagementDialog;
import fendelor.testutil.Emu;

/**
 * The program as the user starts it: NavBrowser (or a subclass) under the headless emulator with
 * the project's .jad, Bluetooth on BlueCove's emulated radio, walked up to a screen.
 */
final class StartedApp
{
   private StartedApp()
   {
   }

   /** Starts the MIDlet and waits for the terms of use of the first start. */
   static NavBrowser toTerms(String midlet) throws Exception
   {
      System.setProperty("bluecove.stack", "emulator");
      System.setProperty("bluecove.emu.rmiRegistryPort", "0");
      NavBrowser nb = (NavBrowser) Emu.start(midlet, new String[] { "--propertiesjad", "src/main/jad/NavBrowser.jad" });
      assertTrue("terms of use", waitTitle("Nutzungsbedingungen", 20000));
      return nb;
   }

   /** Starts the MIDlet, accepts the terms of use and waits for the map canvas. */
   static NavBrowser toMap(String midlet) throws Exception
   {
      NavBrowser nb = toTerms(midlet);
      accept(nb);
      return nb;
   }

   static void accept(final NavBrowser nb) throws Exception
   {
      press(Emu.current(), "Zustimmen");
      assertTrue("map canvas", Emu.waitFor(new Emu.Condition()
      {
         public boolean holds() throws Exception
         {
            return nb.findComponent("KeyAssign") != null && nb.mMapCanvas != null
                  && Emu.current() == nb.mMapCanvas.getDisplayable();
         }
      }, 20000));
   }

   /** Presses a command of d on the UI thread. */
   static void press(final Displayable d, final String label) throws Exception
   {
      final Exception[] err = new Exception[1];
      Emu.onUi(new Runnable()
      {
         public void run()
         {
            try
            {
               Emu.press(d, label);
            }
            catch (Exception e)
            {
               err[0] = e;
            }
         }
      });
      if (err[0] != null) throw err[0];
   }

   /** Selects the entry with this text of a menu list and fires it, as the FIRE key does. */
   static void select(final IMenu menu, final String text) throws Exception
   {
      final WmMenuList m = (WmMenuList) menu;
      final boolean[] found = new boolean[1];
      Emu.onUi(new Runnable()
      {
         public void run()
         {
            for (int i = 0; i < m.size(); i++)
            {
               if (text.equals(m.getString(i)))
               {
                  found[0] = true;
                  m.setSelectedIndex(i, true);
                  m.keyAction(8);
                  return;
               }
            }
         }
      });
      assertTrue("menu entry " + text, found[0]);
   }

   /** Karten: reloads the list and opens the entry with this name. */
   static void openFromKarten(NavBrowser nb, final String name) throws Exception
   {
      select(nb.getMenu(), "Karten");
      assertTrue(waitCurrent(MapManagementDialog.class, 10000));
      choose((List) Emu.current(), 0);
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return Emu.current() instanceof MapManagementDialog && index((List) Emu.current(), name) >= 0;
         }
      }, 10000));
      List maps = (List) Emu.current();
      choose(maps, index(maps, name));
   }

   /**
    * Picks entry i of the map list and presses "Auswahl", in one task on the executor 0 where the
    * list's own refresh runs, so that refresh can't undo the choice in between.
    */
   static void choose(final List maps, final int i) throws Exception
   {
      final Exception[] err = new Exception[1];
      assertTrue(Emu.onExecutor(0, new Runnable()
      {
         public void run()
         {
            try
            {
               maps.setSelectedIndex(i, true);
               press(maps, "Auswahl");
            }
            catch (Exception e)
            {
               err[0] = e;
            }
         }
      }, 10000));
      if (err[0] != null) throw err[0];
   }

   static int index(List l, String s)
   {
      for (int i = 0; i < l.size(); i++)
         if (l.getString(i).equals(s)) return i;
      return -1;
   }

   /** Waits until the current screen has this title (an Alert: this title or text). */
   static boolean waitTitle(final String title, long ms) throws Exception
   {
      return Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            Displayable d = Emu.current();
            if (d instanceof Alert && title.equals(((Alert) d).getString())) return true;
            return d != null && title.equals(d.getTitle());
         }
      }, ms);
   }

   /** Waits until the current screen is of this class. */
   static boolean waitCurrent(final Class c, long ms) throws Exception
   {
      return Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return c.isInstance(Emu.current());
         }
      }, ms);
   }

   static String text(Form f)
   {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < f.size(); i++)
      {
         if (f.get(i) instanceof javax.microedition.lcdui.StringItem)
            sb.append(((javax.microedition.lcdui.StringItem) f.get(i)).getText());
      }
      return sb.toString();
   }
}
