/*
 * Drives one started NavBrowser through its menus as a user would, with the static nb and the stub
 * net server set up once in startToMap. Many tests end with backToMap so the next one begins on
 * the map canvas, and several rely on what an earlier test left: the open Testkarte from a2, the
 * running GPS from a3, key 1 assigned in e1. Helpers find list rows and text fields by their
 * visible text, press keys through the emulator's display, and count files holding a text to see
 * what the program saved.
 */
package fendelor.apps.navBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import fendelor.gui.GuiMaster;
import fendelor.map.MapTestSupport;
import fendelor.testutil.Emu;
import fendelor.testutil.NetStub;
import fendelor.util.PropertyManagerMe;

/**
 * The user's jobs, each reached as the user reaches it: from the map canvas through the bar menus
 * (main menu, search, track, way points, NMS) of NavBrowser as the emulator started it. The jobs
 * run in name order on one running program; the map opened by "Karten" stays open for the later
 * ones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NavBrowserJobsTest
{
   /**
    * The program under test, set once in startToMap and read by the tests and helpers.
    */
   static NavBrowser nb;
   /**
    * Kept so k1 can read the live-tracking messages it recorded.
    */
   static fendelor.stubs.server.StubServer server;

   @BeforeClass
   public static void startToMap() throws Exception
   {
      server = NetStub.start(false);
      // Position fixes for the emulated GPS come from this NMEA file; a3 waits for them.
      System.setProperty("stub.jsr179.nmea", "src/test/resources/fendelor/apps/testkarte.nmea");
      // Creating and then deleting a temp file gives a unique path with no file at it, handed on
      // as the SMS spool.
      File spool = File.createTempFile("sms", "");
      spool.delete();
      System.setProperty("sms.spool", spool.getPath());
      // d1 types this same number into the send form.
      System.setProperty("sms.number", "5550000");
      // Stops at the terms of use, so the files and properties set below exist before accept lets
      // the program go on to the map.
      nb = StartedApp.toTerms(NavBrowser.class.getName());
      File app = new File(Emu.root(), "navbr");
      // The map is used from a2 on, the track by c1 and c4.
      MapTestSupport.copy("map/navbr/maps/testkarte", new File(app, "maps/testkarte"));
      MapTestSupport.copy("track/test.trk", new File(app, "tracks/test.trk"));
      // the tour search plugin switched on earlier (Eigenschaften, Plugins)
      PropertyManagerMe.getInstance().setProperty("ext.TrackSearch", "true");
      // Set with the tour search plugin; k1 switches live tracking on later and expects it to
      // send.
      PropertyManagerMe.getInstance().setProperty("ext.Live Tracking", "true");
      // and "Spur anzeigen" set to "Nie": no spur, so starting a track never first asks about its points
      PropertyManagerMe.getInstance().setProperty(fendelor.track.Track.PROPERTY_AUTO_TRACK_MODE, "0");
      // Accepting the terms lets the program go on to the map canvas, where the tests begin.
      StartedApp.accept(nb);
   }

   /** Back to the map: a dialog layer on it (Track Info, way points) is closed as its Back does. */
   static void backToMap() throws Exception
   {
      Emu.onUi(new Runnable()
      {
         public void run()
         {
            // mCurLayer is the top layer of the layer canvas; it is hidden unless it is the map
            // canvas itself, and then the layer canvas is made the current display again.
            fendelor.gui.CanvasLayer top = GuiMaster.getInstance().mLayerCanvas.mCurLayer;
            if (top != null && top != nb.mMapCanvas)
               top.hide();
            GuiMaster.setLayerCanvasDisplay();
         }
      });
   }

   static boolean isMapShown() throws Exception
   {
      // True only when the emulator shows the map canvas's own displayable, not a form, list or
      // alert over it.
      return Emu.current() == nb.mMapCanvas.getDisplayable();
   }

   @Test
   public void a1_positionWithoutMapSaysSo() throws Exception
   {
      // No map is open before a2, so this test relies on the name order to run first.
      StartedApp.select(nb.getMenu(), "Position");
      assertTrue(StartedApp.waitTitle("Keine Karte für Position offen.", 5000));
      backToMap();
   }

   @Test
   public void a2_kartenOpensTheChosenMap() throws Exception
   {
      // a new phone has no map list yet: "Neu Laden" scans the maps folder first
      StartedApp.openFromKarten(nb, "Testkarte");
      // The map opens in the background, so the test waits until it is both open and on screen.
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds() throws Exception
         {
            return !nb.mMapCanvas.isClosed() && isMapShown();
         }
      }, 10000));
      assertEquals("Testkarte", nb.mMapCanvas.getOpenedMap().mMapNickName);
      // Opening a map stores its id as "last map", the value LastMapTest sets by hand to have the
      // next start reopen it.
      assertEquals(nb.mMapCanvas.getOpenedMap().getMapId(), PropertyManagerMe.getInstance().getProperty("last map"));
   }

   @Test
   public void a3_positionStartsTheGpsThenTogglesTheReticle() throws Exception
   {
      // no fix yet: "Position" starts the phone's GPS and waits for it
      StartedApp.select(nb.getMenu(), "Position");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds() throws Exception
         {
            // mValidDataExists is private in MapCanvas, so it is read by reflection; the test
            // waits for it to turn true.
            java.lang.reflect.Field f = fendelor.map.MapCanvas.class.getDeclaredField("mValidDataExists");
            f.setAccessible(true);
            return f.getBoolean(nb.mMapCanvas);
         }
      }, 20000));
      // the GPS update that found the position has finished on the executor 123
      assertTrue(Emu.executorDone(123, 5000));
      // With a position present, each "Position" flips the reticle; two selects bring it back to
      // where it was, showing it toggles rather than sets.
      boolean reticle = nb.mMapCanvas.isReticleEnabled();
      StartedApp.select(nb.getMenu(), "Position");
      assertEquals(!reticle, nb.mMapCanvas.isReticleEnabled());
      StartedApp.select(nb.getMenu(), "Position");
      assertEquals(reticle, nb.mMapCanvas.isReticleEnabled());
   }

   @Test
   public void b1_zielpunktSetzenUndLoeschen() throws Exception
   {
      // Setting a destination opens a track whose way point 0 carries the text Zielpunkt.
      StartedApp.select(nb.getWpMenu(), "Zielpunkt setzen");
      assertNotNull(nb.mCurrentlyOpenedTrack);
      assertEquals("Zielpunkt", nb.mCurrentlyOpenedTrack.getWayPoint(0).getMetaInfoText());
      StartedApp.select(nb.getWpMenu(), "Zielpunkt löschen");
      // Deleting it closes that track again, and the menu entry's text is back to "Zielpunkt
      // setzen".
      assertNull(nb.mCurrentlyOpenedTrack);
      assertEquals("Zielpunkt setzen", NavBrowser.CMD_SET_DEST_PT.getText());
   }

   @Test
   public void b2_wegpunktHinzufuegenUndWegpunkte() throws Exception
   {
      StartedApp.select(nb.getWpMenu(), "Wegpunkt hinzufügen");
      assertTrue(StartedApp.waitTitle("Punkt hinzufügen", 5000));
      Form f = (Form) Emu.current();
      field(f, "Beschreibung").setString("Gipfel");
      StartedApp.press(f, "Ok");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds() throws Exception
         {
            // Exactly one file under navbr/pois holding "Gipfel" means the way point was written,
            // and written once.
            return filesContaining(new File(Emu.root(), "navbr/pois"), "Gipfel") == 1;
         }
      }, 5000));
      StartedApp.select(nb.getWpMenu(), "Wegpunkte");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            // The way point list is a layer of the layer canvas rather than an LCDUI screen, so
            // the layer is checked instead of Emu.current().
            return GuiMaster.getInstance().mLayerCanvas.mCurLayer instanceof fendelor.plugins.Waypoints.WaypointList;
         }
      }, 5000));
      backToMap();
   }

   /** Picks tracks/test.trk in the file list the track dialog shows. */
   private static void chooseTestTrack() throws Exception
   {
      // Waits for a List with a row containing "test", then selects that row and presses it with
      // no command name.
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return Emu.current() instanceof List && indexOf((List) Emu.current(), "test") >= 0;
         }
      }, 5000));
      List files = (List) Emu.current();
      files.setSelectedIndex(indexOf(files, "test"), true);
      StartedApp.press(files, null);
   }

   @Test
   public void c1_trackVerwaltungOpensATrackAndShowsItsInfo() throws Exception
   {
      trackDialog("Track öffnen");
      chooseTestTrack();
      // one map holds the track, so it opens there without asking; Track Info follows by itself
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            // isLayer matches by class name, so the dialog class need not be imported here.
            return nb.mCurrentlyOpenedTrack != null && isLayer("TrackInformationDialog");
         }
      }, 10000));
      // The name is the whole file path, so only its end is compared.
      assertTrue(nb.mCurrentlyOpenedTrack.getName().endsWith("/tracks/test.trk"));
      backToMap();
      // Track Info now reopens the dialog straight from the menu for the track still open.
      StartedApp.select(nb.getTrackMenu(), "Track Info");
      assertTrue(isLayer("TrackInformationDialog"));
      backToMap();
   }

   @Test
   public void c2_startAndStopTrack() throws Exception
   {
      StartedApp.select(nb.getTrackMenu(), "Start Track");
      assertTrue(StartedApp.waitTitle("Start Track", 5000));
      Form f = (Form) Emu.current();
      field(f, "Name").setString("Runde");
      StartedApp.press(f, "Ok");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds() throws Exception
         {
            // Recording counts as started once the replayed GPS has put a first point into the
            // track.
            return nb.mCurrentlyRecordingTrack != null && nb.mCurrentlyRecordingTrack.getTrackPointCount() > 0;
         }
      }, 10000));
      // A new track is created in the tracks folder as its name plus .trk.
      assertEquals("file:///c/navbr/tracks/Runde.trk", nb.mCurrentlyRecordingTrack.getName());
      StartedApp.select(nb.getTrackMenu(), "Stop Track");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return nb.mCurrentlyRecordingTrack == null;
         }
      }, 5000));
      // the track is saved by a task queued on the executor 123
      assertTrue(Emu.executorDone(123, 5000));
      assertTrue(new File(Emu.root(), "navbr/tracks/Runde.trk").isFile());
   }

   @Test
   public void c3_trackZeichnenStartsANewTrackAtTheMap() throws Exception
   {
      trackDialog("Track zeichnen");
      assertTrue(StartedApp.waitTitle("Start Track", 5000));
      Form f = (Form) Emu.current();
      field(f, "Name").setString("Skizze");
      StartedApp.press(f, "Ok");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            // Exactly one point: the drawn track holds only its start so far.
            return nb.mCurrentlyOpenedTrack != null && nb.mCurrentlyOpenedTrack.getName().endsWith("/tracks/Skizze.trk")
                  && nb.mCurrentlyOpenedTrack.getTrackPointCount() == 1;
         }
      }, 5000));
      // "Track schließen" is offered while a track is open
      trackDialog("Track schließen");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            // Closing the track clears mCurrentlyOpenedTrack.
            return nb.mCurrentlyOpenedTrack == null;
         }
      }, 5000));
   }

   @Test
   public void c4_trackFortsetzenRecordsIntoTheChosenTrack() throws Exception
   {
      trackDialog("Track fortsetzen");
      chooseTestTrack();
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds() throws Exception
         {
            // Fortsetzen records into the chosen file itself, so the recording track's name is
            // test.trk, not a new file.
            return nb.mCurrentlyRecordingTrack != null && nb.mCurrentlyRecordingTrack.getName().endsWith("/tracks/test.trk");
         }
      }, 10000));
      // Stopped again so later tests do not run with a recording going on.
      StartedApp.select(nb.getTrackMenu(), "Stop Track");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return nb.mCurrentlyRecordingTrack == null;
         }
      }, 5000));
   }

   /** Track Verwaltung: chooses this entry. */
   static void trackDialog(String entry) throws Exception
   {
      // Opens Track Verwaltung from the track menu, selects the row StartedApp.index finds for
      // entry and presses Auswahl on it.
      StartedApp.select(nb.getTrackMenu(), "Track Verwaltung");
      assertTrue(StartedApp.waitTitle("Track Verwaltung", 5000));
      List dlg = (List) Emu.current();
      dlg.setSelectedIndex(StartedApp.index(dlg, entry), true);
      StartedApp.press(dlg, "Auswahl");
   }

   @Test
   public void d1_positionVersendenReachesTheReceiver() throws Exception
   {
      // sent to the phone's own number: the loopback SMS service delivers it back
      StartedApp.select(nb.mMapCanvas.getMainMenu().getItem(5).getSubMenu(), "Position versenden");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return Emu.current() instanceof fendelor.nms.NmsSendDialog;
         }
      }, 5000));
      Form f = (Form) Emu.current();
      // The same number as sms.number set in startToMap.
      field(f, "Nummer:").setString("5550000");
      field(f, "Nachricht:").setString("Treffpunkt Gipfel");
      StartedApp.press(f, "Senden");
      // received: saved in the nms folder, and the NMS list opens
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds() throws Exception
         {
            // Both must hold: the NMS list is on screen and the message was saved once under
            // navbr/nms.
            return Emu.current() instanceof fendelor.nms.NmsManagementDialog
                  && filesContaining(new File(Emu.root(), "navbr/nms"), "Treffpunkt Gipfel") == 1;
         }
      }, 15000));
      backToMap();
   }

   @Test
   public void e1_befehleTastenPutsACommandOnAKey() throws Exception
   {
      StartedApp.select(nb.getMenu(), "Eigenschaften");
      assertTrue(StartedApp.waitTitle("Eigenschaften", 5000));
      StartedApp.press(Emu.current(), "Befehle/Tasten");
      assertTrue(StartedApp.waitTitle("Befehle/Tasten", 5000));
      List cmds = (List) Emu.current();
      cmds.setSelectedIndex(indexOf(cmds, "Fadenkreuz ein/aus"), true);
      StartedApp.press(cmds, "Taste zuweisen");
      assertTrue(StartedApp.waitCurrent(javax.microedition.lcdui.Canvas.class, 5000));
      final javax.microedition.lcdui.Canvas prompt = (javax.microedition.lcdui.Canvas) Emu.current();
      // a navigation key is refused
      key(prompt.getKeyCode(javax.microedition.lcdui.Canvas.UP));
      // The refusal shows as a screen titled after the key and replaces the prompt, so the prompt
      // is made current again before the next key.
      assertTrue(StartedApp.waitTitle("Taste Rauf", 5000));
      Emu.onUi(new Runnable()
      {
         public void run()
         {
            Emu.display().setCurrent(prompt);
         }
      });
      // KEY_NUM1 is the MIDP key code 49 for the digit 1.
      key(javax.microedition.lcdui.Canvas.KEY_NUM1);
      assertTrue(StartedApp.waitTitle("Befehle/Tasten", 5000));
      cmds = (List) Emu.current();
      // Each command row ends in ": " and its key, so ": 1" shows the new assignment.
      assertTrue(cmds.getString(indexOf(cmds, "Fadenkreuz ein/aus")).endsWith(": 1"));
      StartedApp.press(cmds, "Zurück");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds() throws Exception
         {
            return isMapShown();
         }
      }, 5000));
      // on the map the key now runs the command
      final boolean reticle = nb.mMapCanvas.isReticleEnabled();
      key(javax.microedition.lcdui.Canvas.KEY_NUM1);
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return nb.mMapCanvas.isReticleEnabled() != reticle;
         }
      }, 5000));
      // The assignment is stored as a property whose value is 49, the code of KEY_NUM1.
      assertEquals("49", PropertyManagerMe.getInstance().getProperty("keyassign.9"));
   }

   @Test
   public void e2_aKeyServesOneCommandAndCanBeRemoved() throws Exception
   {
      // Looked up first so keyAction can later be asked directly what key 1 does.
      fendelor.gui.IKeyHandler keys = (fendelor.gui.IKeyHandler) nb.findComponent("KeyAssign");
      StartedApp.select(nb.getMenu(), "Eigenschaften");
      assertTrue(StartedApp.waitTitle("Eigenschaften", 5000));
      StartedApp.press(Emu.current(), "Befehle/Tasten");
      assertTrue(StartedApp.waitTitle("Befehle/Tasten", 5000));
      List cmds = (List) Emu.current();
      // key 1 (Fadenkreuz since e1) moves to "Zoom(+)"
      cmds.setSelectedIndex(indexOf(cmds, "Zoom(+)"), true);
      StartedApp.press(cmds, "Taste zuweisen");
      assertTrue(StartedApp.waitCurrent(javax.microedition.lcdui.Canvas.class, 5000));
      // The same key 1 as in e1; the rows read below show where it ended up.
      key(javax.microedition.lcdui.Canvas.KEY_NUM1);
      assertTrue(StartedApp.waitTitle("Befehle/Tasten", 5000));
      cmds = (List) Emu.current();
      assertTrue(cmds.getString(indexOf(cmds, "Zoom(+)")).endsWith(": 1"));
      assertTrue(cmds.getString(indexOf(cmds, "Fadenkreuz ein/aus")).endsWith(": Keine Taste"));
      // Removes the key from the still selected Zoom(+) row; the condition reads the current list
      // afresh.
      StartedApp.press(cmds, "Taste entfernen");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            List l = (List) Emu.current();
            return l.getString(indexOf(l, "Zoom(+)")).endsWith(": Keine Taste");
         }
      }, 5000));
      // a key without a command is left to the map
      assertEquals(0, keys.keyAction(javax.microedition.lcdui.Canvas.KEY_NUM1));
      // selecting a command runs it on the map
      cmds = (List) Emu.current();
      cmds.setSelectedIndex(indexOf(cmds, "Fadenkreuz ein/aus"), true);
      final boolean reticle = nb.mMapCanvas.isReticleEnabled();
      // Pressing a row with no command name runs its command, which must end on the map with the
      // reticle flipped.
      StartedApp.press(cmds, null);
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds() throws Exception
         {
            return isMapShown() && nb.mMapCanvas.isReticleEnabled() != reticle;
         }
      }, 5000));
   }

   @Test
   public void f1_eigenschaftenShowsAGroupAndAbout() throws Exception
   {
      StartedApp.select(nb.getMenu(), "Eigenschaften");
      assertTrue(StartedApp.waitTitle("Eigenschaften", 5000));
      List groups = (List) Emu.current();
      // StartedApp.index picks the group row by its text.
      groups.setSelectedIndex(StartedApp.index(groups, "Kommunikation"), true);
      StartedApp.press(groups, null);
      assertTrue(StartedApp.waitTitle("Kommunikation", 5000));
      Form f = (Form) Emu.current();
      boolean nms = false;
      // Scans every item of the group form for the label of the NMS setting.
      for (int i = 0; i < f.size(); i++)
         nms |= "NMS verwenden".equals(f.get(i).getLabel());
      assertTrue(nms);
      StartedApp.press(groups, "Über ape@map");
      assertTrue(StartedApp.waitTitle("Ape@map Info", 5000));
      backToMap();
   }

   @Test
   public void g1_gpsVerwaltungShowsTheGpsDialog() throws Exception
   {
      StartedApp.select(nb.getMenu(), "Gps Verwaltung");
      // waitCurrent waits for a screen of this class to be current.
      assertTrue(StartedApp.waitCurrent(fendelor.gps.GpsManagementDialog.class, 5000));
      backToMap();
   }

   @Test
   public void h1_ortsucheOpensTheMapAtThePlace() throws Exception
   {
      // The row for Testort is chosen and pressed with no command name, which positions the map
      // there.
      final List results = search("Testort");
      results.setSelectedIndex(indexOf(results, "Testort"), true);
      StartedApp.press(results, null);
      // the one map holding the place opens there
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds() throws Exception
         {
            // The test expects the map centred at latitude 47.985, within 0.001 degrees.
            return isMapShown() && Math.abs(nb.mMapCanvas.getLocation().getLatitude() - 47.985) < 0.001;
         }
      }, 10000));
      // After a place was picked, the search result entry is no longer in the search menu.
      assertFalse(nb.getSearchMenu().contains(NavBrowser.CMD_DB_RESULT));
   }

   @Test
   public void h2_suchergebnisShowsTheLastResults() throws Exception
   {
      // A one-letter query, expected to give more than one row.
      final List results = search("M");
      assertTrue(results.size() > 1);
      // Leaving the results and then the search form without a pick must leave "Suchergebnis" in
      // the search menu.
      StartedApp.press(results, "Zurück");
      assertTrue(StartedApp.waitCurrent(fendelor.location.LocationSearchDialog.class, 5000));
      StartedApp.press(Emu.current(), "Zurück");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds() throws Exception
         {
            return isMapShown() && nb.getSearchMenu().contains(NavBrowser.CMD_DB_RESULT);
         }
      }, 5000));
      StartedApp.select(nb.getSearchMenu(), "Suchergebnis");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            // Choosing it shows the very same List object that was left.
            return Emu.current() == results;
         }
      }, 5000));
      backToMap();
   }

   @Test
   public void h3_aSearchWithoutHitsLeavesNothingToPick() throws Exception
   {
      // A first search for Testort leaves results behind, so the empty search below can be shown
      // not to reuse them.
      StartedApp.press(search("Testort"), "Zurück");
      assertTrue(StartedApp.waitCurrent(fendelor.location.LocationSearchDialog.class, 5000));
      Form f = (Form) Emu.current();
      field(f, "Ortsname").setString("Xyz");
      StartedApp.press(f, "Suche");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            // The only row expected is the no-hits text, at index 0.
            return Emu.current() instanceof List && indexOf((List) Emu.current(), "Keine Treffer'Xyz'") == 0;
         }
      }, 10000));
      // the row is no place: choosing it goes nowhere (not to Testort of the search before) and reports no failure
      final Displayable noHits = Emu.current();
      StartedApp.press(noHits, null);
      // Within one second no positioning failure alert may appear after pressing that row.
      assertFalse(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            Displayable d = Emu.current();
            return d instanceof javax.microedition.lcdui.Alert
                  && ((javax.microedition.lcdui.Alert) d).getString().startsWith("0078 Positionieren fehlgeschlagen!");
         }
      }, 1000));
      // The no-hits list must still be the current screen.
      assertTrue(Emu.current() == noHits);
      backToMap();
   }

   /** Ortsuche: searches the place name in the net place list and returns the results list. */
   static List search(final String name) throws Exception
   {
      // Returns once a List is current with a row containing name, so the query text itself marks
      // the result list.
      StartedApp.select(nb.getSearchMenu(), "Ortsuche");
      assertTrue(StartedApp.waitCurrent(fendelor.location.LocationSearchDialog.class, 5000));
      Form f = (Form) Emu.current();
      field(f, "Ortsname").setString(name);
      StartedApp.press(f, "Suche");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return Emu.current() instanceof List && indexOf((List) Emu.current(), name) >= 0;
         }
      }, 10000));
      return (List) Emu.current();
   }

   @Test
   public void i1_tourensucheOpensAFoundTourOnTheNetMap() throws Exception
   {
      StartedApp.select(nb.getSearchMenu(), "Tourensuche");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds() throws Exception
         {
            // Alerts met on the way are answered inside the condition, so the wait covers however
            // many show up: Ok for the net maps notice, Mit Netz for the tour service choice.
            Displayable d = Emu.current();
            // first use: the net maps the tour service needs are loaded, then online search
            if (d instanceof javax.microedition.lcdui.Alert && "Netzkarten".equals(d.getTitle()))
               StartedApp.press(d, "Ok");
            if (d instanceof javax.microedition.lcdui.Alert && "Tourenservice".equals(d.getTitle()))
               StartedApp.press(d, "Mit Netz");
            // The dialog is matched by the end of its class name, so its class need not be
            // imported here.
            return d != null && d.getClass().getName().endsWith("TrackSearchDialog");
         }
      }, 15000));
      // around the map's place: the tour there, downloaded, opens on the net map that holds it
      StartedApp.press(Emu.current(), "Suche");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return Emu.current() instanceof List && indexOf((List) Emu.current(), "Testtour") >= 0;
         }
      }, 10000));
      List tours = (List) Emu.current();
      tours.setSelectedIndex(indexOf(tours, "Testtour"), true);
      StartedApp.press(tours, null);
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            // The downloaded tour is saved under a touren folder with a name starting Testtour_,
            // and opens on the map named Netzkarte.
            return nb.mCurrentlyOpenedTrack != null && nb.mCurrentlyOpenedTrack.getName().indexOf("/touren/Testtour_") >= 0
                  && !nb.mMapCanvas.isClosed() && "Netzkarte".equals(nb.mMapCanvas.getOpenedMap().mMapNickName);
         }
      }, 15000));
      backToMap();
   }

   @Test
   public void j1_a3DMapOpensOnThe2DCanvasWithItsMenu() throws Exception
   {
      // Copies Testkarte as a new map folder relief, renames it in map.mf and appends a Type line;
      // the Karten list then offers it as 3d.Relief.
      File relief = new File(Emu.root(), "navbr/maps/relief");
      MapTestSupport.copy("map/navbr/maps/testkarte", relief);
      String mf = MapTestSupport.read(new File(relief, "map.mf")).replaceAll("Testkarte", "Relief");
      MapTestSupport.write(new File(relief, "map.mf"), mf + "Type=17\n");
      // the phone has no 3-D canvas: the map opens on the 2-D one
      StartedApp.openFromKarten(nb, "3d.Relief");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds() throws Exception
         {
            // Checks the canvas class as well as the map opened on it.
            return nb.mMapCanvas instanceof fendelor.map.MapCanvas2D && !nb.mMapCanvas.isClosed() && isMapShown()
                  && "Relief".equals(nb.mMapCanvas.getOpenedMap().mMapNickName);
         }
      }, 10000));
      // its menu works: back to the other map
      StartedApp.openFromKarten(nb, "Testkarte");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds() throws Exception
         {
            // Opening another map from the Relief canvas shows its menu works.
            return !nb.mMapCanvas.isClosed() && isMapShown() && "Testkarte".equals(nb.mMapCanvas.getOpenedMap().mMapNickName);
         }
      }, 10000));
   }

   @Test
   public void k1_liveTrackingSendsThePositionToItsDefaultAddress() throws Exception
   {
      // switched on as the properties screen does; the GPS runs since a3
      Emu.onUi(new Runnable()
      {
         public void run()
         {
            // setProperty throws a checked exception, which Runnable.run cannot declare, so it is
            // rethrown unchecked.
            try
            {
               PropertyManagerMe.getInstance().setProperty("live track", "true");
            }
            catch (Exception e)
            {
               throw new RuntimeException(e);
            }
         }
      });
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            // Waits for the live-tracking message text among what the stub server recorded.
            return server.mNmsReceived.toString().indexOf("msg=Hello, here I am!") >= 0;
         }
      }, 10000));
   }

   /** Presses a key on the current screen, as the phone's keypad does. */
   static void key(final int keyCode) throws Exception
   {
      Emu.onUi(new Runnable()
      {
         public void run()
         {
            // Press then release, as a keypad does; the key goes to whatever the display currently
            // shows.
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
         }
      });
   }

   static boolean isLayer(String simpleName)
   {
      Object l = GuiMaster.getInstance().mLayerCanvas.mCurLayer;
      // Compares the end of the full class name, so callers give the class name without its
      // package.
      return l != null && l.getClass().getName().endsWith("." + simpleName);
   }

   /**
    * Returns the first row containing part anywhere, or -1; being a substring match, "test" also
    * finds longer names.
    */
   static int indexOf(List l, String part)
   {
      for (int i = 0; i < l.size(); i++)
         if (l.getString(i).indexOf(part) >= 0) return i;
      return -1;
   }

   /** How many files below dir contain text. */
   static int filesContaining(File dir, String text) throws Exception
   {
      int n = 0;
      // listFiles gives null for a missing folder, which then counts as zero; sub folders are
      // counted recursively and each file is read whole as text.
      File[] files = dir.listFiles();
      for (int i = 0; files != null && i < files.length; i++)
      {
         if (files[i].isDirectory())
            n += filesContaining(files[i], text);
         else if (MapTestSupport.read(files[i]).indexOf(text) >= 0)
            n++;
      }
      return n;
   }

   static TextField field(Form f, String label)
   {
      // Only text fields with exactly this label count; when none matches, the AssertionError
      // fails the test.
      for (int i = 0; i < f.size(); i++)
         if (f.get(i) instanceof TextField && label.equals(f.get(i).getLabel())) return (TextField) f.get(i);
      throw new AssertionError("no field " + label);
   }
}
