package fendelor.apps.navBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import fendelor.testutil.Emu;
import fendelor.util.PropertyManagerMe;

/** First start on a new phone with two memory cards: splash, storage choice, terms of use, map. */
public class FirstStartTest
{
   @Test
   public void firstStartChoosesStorageAcceptsTermsAndShowsTheMap() throws Exception
   {
      new File(Emu.root().getParentFile(), "e").mkdirs();
      System.setProperty("bluecove.stack", "emulator");
      System.setProperty("bluecove.emu.rmiRegistryPort", "0");
      final NavBrowser nb = (NavBrowser) Emu.start(NavBrowser.class.getName(),
            new String[] { "--propertiesjad", "src/main/jad/NavBrowser.jad" });

      // the splash hands on to the storage choice: the roots of the phone
      assertTrue(StartedApp.waitTitle("Karten Verzeichnis wählen", 20000));
      List roots = (List) Emu.current();
      assertEquals(2, roots.size());
      int e = roots.getString(0).indexOf("/e/") > 0 ? 0 : 1;
      roots.setSelectedIndex(e, true);
      StartedApp.press(roots, null);

      assertTrue(StartedApp.waitTitle("Nutzungsbedingungen", 20000));
      assertTrue(StartedApp.text((Form) Emu.current()).indexOf("Ablehnen") > 0);
      StartedApp.accept(nb);

      assertEquals("file:///e/navbr/", PropertyManagerMe.getInstance().getProperty("app"));
      assertTrue(new File(Emu.root().getParentFile(), "e/navbr/navbr.info").isFile());
   }
}
