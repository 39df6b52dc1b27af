/*
 * Runs the NavBrowser application once per JVM in the emulator and drives its position-message
 * (NMS) features through the real dialogs. The features covered are sending as NMS, HTTP or plain
 * SMS; answering requests; emergency templates; the stored-message list; contact search and sync;
 * naming the sender; and binary and licence messages. Messages go through the SMS stub, which
 * keeps one folder per number under the spool directory, so the program and a test peer can
 * message each other on port 7500. Before each test the map canvas is shown again and the nms
 * folder is emptied, so stored() and waitStored see only that test's files. Most checks poll with
 * Emu.waitFor because sending, storing and list updates happen off the test thread.
 */
package fendelor.nms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import fendelor.gui.GuiMaster;
import fendelor.gui.Viewable;
import fendelor.license.LicenseMimeContainer;
import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.location.LocationProvider;
import fendelor.map.MapAtlas;
import fendelor.map.MapTestSupport;
import fendelor.stubs.server.StubServer;
import fendelor.testutil.Emu;
import fendelor.testutil.NetStub;
import fendelor.util.PropertyManagerMe;

/**
 * The position-message jobs of the running NavBrowser (started once in this JVM, own SMS number
 * {@link #OWN}); a second party ({@link #PEER}) talks to it through the loopback SMS service.
 */
public class NmsJobsTest
{
   /**
    * The program's own number, set as sms.number before the app starts; open() borrows this
    * property and then restores it.
    */
   static final String OWN = "5550001";
   static final String PEER = "5550002";
   /** Inside the test map "Testkarte". */
   static final Coordinate POINT = new Coordinate(47.985, 11.025, 500f);
   /**
    * Temporary spool folder of the SMS stub; a folder for OWN's port 7500 appears once the program
    * listens.
    */
   static File sSpool;
   /**
    * Temporary contacts file with one "name;number" line per contact.
    */
   static File sContacts;
   /**
    * Network stub; HTTP NMS posts collect in its mNmsReceived.
    */
   static StubServer sServer;
   /** Counts the send dialogs that went back (after a send or save). */
   static volatile int sBacks;

   @BeforeClass
   public static void startApp() throws Exception
   {
      sSpool = Files.createTempDirectory("sms").toFile();
      sContacts = File.createTempFile("contacts", ".txt");
      Files.write(sContacts.toPath(), "Anna Alt;5550002\nBerta Berg;+495550003\nCarl Cohn;5550004\n".getBytes("UTF-8"));
      System.setProperty("sms.number", OWN);
      System.setProperty("sms.spool", sSpool.getPath());
      System.setProperty("pim.contacts", sContacts.getPath());
      System.setProperty("bluecove.stack", "emulator");
      System.setProperty("bluecove.emu.rmiRegistryPort", "0");
      sServer = NetStub.start(false);
      // Copies Testkarte so the "Karte zeigen" step can open a map around POINT.
      MapTestSupport.copy("map/navbr/maps/testkarte", new File(Emu.root(), "navbr/maps/testkarte"));
      Emu.start("fendelor.apps.navBrowser.NavBrowser", new String[] { "--propertiesjad", "src/main/jad/NavBrowser.jad" });
      // The first start shows the terms of use, and nothing proceeds until they are accepted.
      assertTrue(Emu.waitFor(() -> Emu.current() instanceof Form && "Nutzungsbedingungen".equals(Emu.current().getTitle()), 20000));
      Emu.press(Emu.current(), "Zustimmen");
      // The app is ready when the NMS dialog exists, the program's port folder is in the spool and
      // the map canvas is current.
      assertTrue("NMS listens", Emu.waitFor(() -> NmsManagementDialog.getInstance() != null
            && new File(sSpool, OWN + "/7500").isDirectory() && Emu.current() == GuiMaster.getLayerCanvasDisplay(), 20000));
   }

   @Before
   public void emptyNmsFolder() throws Exception
   {
      // Shows the map canvas on the UI thread, so a dialog left open by the previous test is not
      // taken as current.
      Emu.onUi(() -> GuiMaster.setLayerCanvasDisplay());
      // Deletes every file in the folder, including the address cache list.txt.
      File[] f = nmsDir().listFiles();
      for (int i = 0; f != null && i < f.length; i++)
      {
         f[i].delete();
      }
   }

   @Test
   public void sendsPositionMessageThatTheReceiverStoresAndLists() throws Exception
   {
      // Sending to the own number loops back: the program receives and stores its own message,
      // then opens its list with that single entry.
      NmsSendDialog d = sendDialog(POINT);
      field(d, "Nachricht:").setString("Treffpunkt Hütte");
      field(d, "Nummer:").setString(OWN);
      pressAndBack(d, "Senden");
      // NMS.create parses the stored text; the sender address it holds is OWN.
      NMS stored = NMS.create(waitStored("msg=Treffpunkt Hütte;"), null);
      assertEquals(OWN, stored.getAddress());
      assertEquals(47.985, stored.getLocation().getLatitude(), 0.001);
      assertEquals(11.025, stored.getLocation().getLongitude(), 0.001);
      final NmsManagementDialog list = NmsManagementDialog.getInstance();
      assertTrue("NMS list opens", Emu.waitFor(() -> Emu.current() == list && list.size() == 1
            && list.getString(0).startsWith(OWN + " "), 10000));
   }

   @Test
   public void refusesAnEmptyNumberAndATextOverTheSmsSize() throws Exception
   {
      // With no number entered, the send is refused with an error alert.
      NmsSendDialog d = sendDialog(POINT);
      field(d, "Nachricht:").setString("Hallo");
      Emu.press(d, "Senden");
      assertTrue(waitAlert("0079 NMS Send Error"));

      // an emergency template with its three text choices, all ticked
      final NMS t = new NMS(NMS.TYPE_TXT | NMS.TYPE_TEMPLATE | NMS.TYPE_EMERGENCY, null, OWN, repeat('a', 120), null);
      t.mChoice = new String[] { repeat('b', 32), repeat('c', 32), repeat('d', 32) };
      final NmsSendDialog s = sendDialog(POINT);
      Emu.onUi(() -> s.setNMS(t));
      ChoiceGroup texts = (ChoiceGroup) item(s, "Textvorlage:");
      texts.setSelectedFlags(new boolean[] { true, true, true });
      Emu.press(s, "Senden");
      assertTrue(waitAlert("Nachricht zu lange!"));
      // a message sent now arrives after anything the dialog sent: once it is stored, nothing else is
      textToOwn(PEER, "t=1;\nloc=48,11;\nmsg=Danach;\n");
      waitStored("msg=Danach;");
      // the list names the sender and so rewrites the file: it may be gone for a moment
      assertTrue("only Danach", Emu.waitFor(() -> stored().size() == 1, 5000));
   }

   @Test
   public void answersAResponseableNmsWithTheLastKnownPosition() throws Exception
   {
      // The peer listens on port 7500 to catch the program's answer.
      MessageConnection peer = open(PEER, "sms://:7500");
      try
      {
         TextMessage ask = (TextMessage) peer.newMessage(MessageConnection.TEXT_MESSAGE, "sms://" + OWN + ":7500");
         // TYPE_RESPONSEABLE asks the program to reply with its position.
         ask.setPayloadText(new NMS(NMS.TYPE_TXT | NMS.TYPE_RESPONSEABLE, null, null, "Wo bist du?", POINT).toString(false, true));
         peer.send(ask);
         TextMessage answer = (TextMessage) receive(peer);
         assertEquals("sms://" + OWN + ":7500", answer.getAddress());
         ILocation last = LocationProvider.getInstance().getLastKnownLocation();
         // With no known location, the expected position is 0,0 at altitude -1; the answer must
         // match exactly, with type 1 and the original text.
         Coordinate where = last == null ? new Coordinate(0.0, 0.0, -1.0f) : last.getLocation();
         assertEquals("t=1;\nloc=" + where.toString(1) + ";\nmsg=Wo bist du?;\n", answer.getPayloadText());
         // The request itself is stored with type 129.
         assertTrue(waitStored("msg=Wo bist du?;").startsWith("t=129;"));
      }
      finally
      {
         peer.close();
      }
   }

   @Test
   public void sendsTheTypesHttpAndSms() throws Exception
   {
      NmsSendDialog d = sendDialog(POINT);
      // Entry 1 of the type choice posts over HTTP to the given address, where the network stub
      // collects it.
      choose(d, "NMS Type", 1);
      field(d, "Nachricht:").setString("Live");
      field(d, "Adresse:").setString("maps-service.example/nms");
      pressAndBack(d, "Senden");
      assertTrue("HTTP NMS posted", Emu.waitFor(() -> sServer.mNmsReceived.toString().contains("msg=Live"), 10000));

      d = sendDialog(POINT);
      // Entry 2 sends a plain SMS, which lands in the stub's inbox file for that number.
      choose(d, "NMS Type", 2);
      field(d, "Nachricht:").setString("Ruf an");
      field(d, "Nummer:").setString("5550009");
      pressAndBack(d, "Senden");
      final File inbox = new File(sSpool, "5550009/inbox.txt");
      assertTrue("plain SMS", Emu.waitFor(() -> inbox.exists() && read(inbox).contains("msg=Ruf an;"), 10000));
   }

   @Test
   public void sendsAsTextAfterTheSmsTypeWasChosenAndLeft() throws Exception
   {
      // Choosing SMS and then NMS again must send as NMS: the stored message begins with type 1.
      NmsSendDialog d = sendDialog(POINT);
      choose(d, "NMS Type", 2);
      choose(d, "NMS Type", 0);
      field(d, "Nachricht:").setString("Doch NMS");
      field(d, "Nummer:").setString(OWN);
      pressAndBack(d, "Senden");
      assertTrue(waitStored("msg=Doch NMS;").startsWith("t=1;"));
   }

   @Test
   public void keepsASemicolonInTheStoredMessage() throws Exception
   {
      // A semicolon inside the message must survive save and load, although fields end with ";".
      new NMS(NMS.TYPE_TXT, null, PEER, "Ja; bis gleich", POINT).save();
      assertEquals("Ja; bis gleich", NMS.load()[0].getMessage());
   }

   @Test
   public void savesAnEmergencyTemplateAndSendsFromIt() throws Exception
   {
      // No point; choosing the emergency option fills the message with "Hilferuf".
      NmsSendDialog d = sendDialog(null);
      choose(d, "Als Hilferuf", 0);
      assertEquals("Hilferuf", field(d, "Nachricht:").getString());
      field(d, "Nummer:").setString(OWN);
      field(d, "1.Textvorlage:").setString("Bein");
      field(d, "2.Textvorlage:").setString("Arm");
      pressAndBack(d, "Speichern");
      // The saved template holds type 769, the address, the three choices with the empty third
      // kept as a trailing comma, and the message.
      assertEquals("t=769;\nadr=" + OWN + ";\nch=Bein,Arm,;\nmsg=Hilferuf;\n", waitStored("Hilferuf"));

      final NMS[] templates = NMS.load(NMS.TYPE_TEMPLATE);
      final NmsSendDialog s = sendDialog(POINT);
      // Loads the saved template into a new send dialog on the UI thread.
      Emu.onUi(() -> s.setNMS(templates[0]));
      ChoiceGroup texts = (ChoiceGroup) item(s, "Textvorlage:");
      assertEquals("Arm", texts.getString(1));
      texts.setSelectedIndex(1, true);
      pressAndBack(s, "Senden");
      // The ticked choice is appended in brackets; sent with a point, the message has type 513 and
      // a loc field.
      assertTrue(waitStored("msg=Hilferuf(Arm);").startsWith("t=513;\nloc="));

      // nothing ticked: the call alone, without brackets
      final NmsSendDialog n = sendDialog(POINT);
      Emu.onUi(() -> n.setNMS(templates[0]));
      ((ChoiceGroup) item(n, "Textvorlage:")).setSelectedFlags(new boolean[] { false, false, false });
      pressAndBack(n, "Senden");
      // Either earlier message may still be stored, so any file that matches counts.
      assertTrue(Emu.waitFor(() -> stored().stream().anyMatch(m -> m.startsWith("t=513;") && m.endsWith("msg=Hilferuf;\n")), 10000));
   }

   @Test
   public void managesTheStoredMessages() throws Exception
   {
      new NMS(NMS.TYPE_TXT, null, PEER, "Erste", POINT).save();
      new NMS(NMS.TYPE_TXT, null, PEER, "Zweite", POINT).save();
      // the address cache beside the messages is no message
      Files.write(new File(nmsDir(), "list.txt").toPath(), "Anna=1\n".getBytes("UTF-8"));
      // The list shows the two messages but not list.txt.
      final NmsManagementDialog list = showList(2);

      MessageConnection peer = open(PEER, "sms://:7500");
      try
      {
         // "Öffnen" opens a send dialog prefilled with the sender's number, so "Senden" replies to
         // the peer.
         list.setSelectedIndex(0, true);
         Emu.press(list, "Öffnen");
         assertTrue(Emu.waitFor(() -> Emu.current() instanceof NmsSendDialog, 5000));
         NmsSendDialog open = (NmsSendDialog) Emu.current();
         assertEquals(PEER, field(open, "Nummer:").getString());
         String text = field(open, "Nachricht:").getString();
         Emu.press(open, "Senden"); // the reply goes to the sender
         assertTrue(((TextMessage) receive(peer)).getPayloadText().endsWith("msg=" + text + ";\n"));
      }
      finally
      {
         peer.close();
      }

      // After the reply, the list is current again with its two rows.
      waitList(2);
      MapAtlas.getMaps(7); // the maps folder was read once, as the map management's reload does
      list.setSelectedIndex(0, true);
      Emu.press(list, "Karte zeigen");
      // "Karte zeigen" opens the map that contains the message's point and switches to the map
      // canvas.
      assertTrue("map opened", Emu.waitFor(() -> list.getOpenedMap() != null && "Testkarte".equals(list.getOpenedMap().mMapNickName)
            && Emu.current() == GuiMaster.getLayerCanvasDisplay(), 15000));

      showList(2);
      list.setSelectedIndex(1, true);
      // "Löschen" removes one row and its file; "Alle löschen" removes every file and leaves a
      // single placeholder row.
      Emu.press(list, "Löschen");
      assertEquals(1, list.size());
      assertEquals(1, stored().size());
      Emu.press(list, "Alle löschen");
      assertTrue(Emu.waitFor(() -> list.size() == 1 && list.getString(0).equals("ape@map"), 5000));
      assertEquals(0, stored().size());
   }

   @Test
   public void searchesTheContactsAndSyncsThem() throws Exception
   {
      final NmsSendDialog d = sendDialog(POINT);
      // The "Adressen" command on the number field opens the contact list.
      Emu.pressItem(field(d, "Nummer:"), "Adressen");
      assertTrue(Emu.waitFor(() -> Emu.current() instanceof NmsAdrSearchDialog, 10000));
      final NmsAdrSearchDialog a = (NmsAdrSearchDialog) Emu.current();
      assertTrue("all contacts", Emu.waitFor(() -> a.size() == 3 && a.getString(2).equals("Carl Cohn"), 5000));
      Emu.press(a, "Suche Adresse");
      assertTrue(Emu.waitFor(() -> Emu.current() instanceof Form, 5000));
      Form search = (Form) Emu.current();
      // Filtering by "Be" leaves two rows with Berta Berg first.
      field(search, "Adressensuche:").setString("Be");
      Emu.press(search, "Zurück");
      assertTrue("found", Emu.waitFor(() -> Emu.current() == a && a.size() == 2 && a.getString(0).equals("Berta Berg"), 5000));
      a.setSelectedIndex(0, true);
      Emu.press(a, "Zurück");
      assertTrue(Emu.waitFor(() -> Emu.current() == d, 5000));
      // Taking Berta Berg's number writes the leading "+" of +495550003 as 00.
      assertEquals("00495550003", field(d, "Nummer:").getString());

      // Adds a fourth contact whose entry is a web address.
      Files.write(sContacts.toPath(), "Anna Alt;5550002\nBerta Berg;+495550003\nCarl Cohn;5550004\nDora Dorn;www.dorn.example\n"
            .getBytes("UTF-8"));
      // Runs on the UI thread, as the properties screen does.
      Emu.onUi(() -> { // as the properties screen does
         try
         {
            PropertyManagerMe.getInstance().setProperty(NMS.PROPERTY_SYNC_PIM, "true");
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
      });
      // The sync sets the property back to "false" when it is done.
      assertTrue("synced", Emu.waitFor(() -> "false".equals(PropertyManagerMe.getInstance().getProperty(NMS.PROPERTY_SYNC_PIM)), 10000));
      // Index 3 is the fourth contact, Dora Dorn.
      NMS.Adr dora = (NMS.Adr) NMS.loadPIMAdrList().elementAt(3);
      assertEquals("www.dorn.example", dora.mAdr);
      assertTrue(dora.isUrl());
   }

   @Test
   public void namesTheSenderFromTheContacts() throws Exception
   {
      // "05550003" is Berta Berg's "+495550003" written nationally
      textToOwn("05550003", "t=1;\nloc=48,11;\nmsg=Bin da;\n");
      final NmsManagementDialog list = NmsManagementDialog.getInstance();
      // The list names the sender by matching the number against the contacts.
      assertTrue(Emu.waitFor(() -> Emu.current() == list && list.size() == 1 && list.getString(0).startsWith("Berta Berg "), 10000));
      // The stored file gains a name field before the address.
      assertTrue(waitStored("name=Berta Berg;\nadr=05550003;").contains("msg=Bin da;"));
   }

   @Test
   public void takesABinaryNmsAndHandsALicenceSmsToTheLicenceManagerThatRefusesIt() throws Exception
   {
      // A client connection to the program's port, used for both binary sends.
      MessageConnection peer = open(PEER, "sms://" + OWN + ":7500");
      try
      {
         BinaryMessage m = (BinaryMessage) peer.newMessage(MessageConnection.BINARY_MESSAGE, "sms://" + OWN + ":7500");
         // A binary payload without newlines is still parsed and stored.
         m.setPayloadData("t=1;loc=48,11;msg=Binär;".getBytes("UTF-8"));
         peer.send(m);
         waitStored("msg=Binär;");
         // Brings the map canvas back so the following alert is the current screen.
         Emu.onUi(() -> GuiMaster.setLayerCanvasDisplay());
         // A licence package is handed to the licence manager, which refuses it; the program then
         // reports that saving failed.
         m.setPayloadData(LicenseMimeContainer.packageData((short) 1024, new byte[128]));
         peer.send(m);
      }
      finally
      {
         peer.close();
      }
      assertTrue(waitAlert("0005 Save NMS failed!"));
      // The alert must not also report the message as saved.
      assertFalse(((Alert) Emu.current()).getString().contains("gespeichert"));
   }

   // ---- helpers ----

   static File nmsDir()
   {
      // The program's message folder under the emulator's file root.
      return new File(Emu.root(), "navbr/nms");
   }

   static String read(File f) throws Exception
   {
      return new String(Files.readAllBytes(f.toPath()), "UTF-8");
   }

   /** The stored messages (files of the nms folder but the address cache). */
   static List<String> stored() throws Exception
   {
      // Files that vanish between listing and reading are skipped rather than failing the test.
      List<String> r = new ArrayList<String>();
      File[] f = nmsDir().listFiles();
      for (int i = 0; f != null && i < f.length; i++)
      {
         // a message the program rewrites may be gone for a moment
         if (!f[i].getName().equals("list.txt"))
         {
            try
            {
               r.add(read(f[i]));
            }
            catch (java.nio.file.NoSuchFileException e)
            {
            }
         }
      }
      return r;
   }

   static String waitStored(final String part) throws Exception
   {
      final String[] found = new String[1];
      // Polls for up to 10 seconds and keeps the last matching file; the assertion after it lists
      // everything stored, for the failure message.
      Emu.waitFor(() -> {
         for (String s : stored())
         {
            if (s.contains(part))
            {
               found[0] = s;
            }
         }
         return found[0] != null;
      }, 10000);
      assertTrue("stored: " + part + " in " + stored(), found[0] != null);
      return found[0];
   }

   static boolean waitAlert(final String part) throws Exception
   {
      return Emu.waitFor(() -> Emu.current() instanceof Alert && String.valueOf(((Alert) Emu.current()).getString()).contains(part), 10000);
   }

   /**
    * Opens the send dialog as the map canvas's NMS menu does. Going back only counts: MicroEmulator
    * shows a screen set with setCurrent(Displayable) later than an alert set with setCurrent(Alert,
    * Displayable), so an alert that follows the way back would be covered.
    */
   static NmsSendDialog sendDialog(final Coordinate point) throws Exception
   {
      // The dialog is created and shown on the UI thread; the array carries it out of the lambda.
      final NmsSendDialog[] d = new NmsSendDialog[1];
      Emu.onUi(() -> {
         d[0] = NmsSendDialog.create(new Viewable()
         {
            public void hide()
            {
               // Counts each time the dialog goes back to its caller; pressAndBack waits on this.
               sBacks++;
            }
         }, point);
         d[0].showDisplayable();
      });
      return d[0];
   }

   /** Presses "Senden" or "Speichern" and waits until the dialog's task is done and it went back. */
   static void pressAndBack(NmsSendDialog d, String label) throws Exception
   {
      // Snapshot taken before the press, so only a return caused by this press counts.
      final int backs = sBacks;
      Emu.press(d, label);
      assertTrue(label + " done", Emu.waitFor(() -> sBacks > backs, 10000));
   }

   static NmsManagementDialog showList(final int rows) throws Exception
   {
      final NmsManagementDialog list = NmsManagementDialog.getInstance();
      Emu.onUi(() -> list.showDisplayable());
      waitList(rows);
      // a first contact load (executor 101) may rebuild the list once more
      assertTrue(Emu.executorDone(101, 10000));
      // An empty UI task flushes pending UI work before the final wait for the rows.
      Emu.onUi(() -> {});
      return waitList(rows);
   }

   static NmsManagementDialog waitList(final int rows) throws Exception
   {
      final NmsManagementDialog list = NmsManagementDialog.getInstance();
      assertTrue("rows " + rows, Emu.waitFor(() -> Emu.current() == list && list.size() == rows, 10000));
      return list;
   }

   /**
    * Builds n NUL characters and replaces each with c.
    */
   static String repeat(char c, int n)
   {
      return new String(new char[n]).replace('\0', c);
   }

   /** The item with this label, or the choice group whose first entry it is. */
   static Item item(Form f, String label)
   {
      for (int i = 0; i < f.size(); i++)
      {
         Item it = f.get(i);
         // A choice group without a label is found by the text of its first entry.
         if (label.equals(it.getLabel()) || it instanceof ChoiceGroup && label.equals(((ChoiceGroup) it).getString(0)))
         {
            return it;
         }
      }
      throw new AssertionError("no item " + label);
   }

   static TextField field(Form f, String label)
   {
      return (TextField) item(f, label);
   }

   /** The user picks entry idx of a choice group. */
   static void choose(Form f, String label, int idx) throws Exception
   {
      ChoiceGroup c = (ChoiceGroup) item(f, label);
      c.setSelectedIndex(idx, true);
      // Setting the selection in code does not notify the form's listener under MIDP, so the
      // change is reported as a user pick would report it.
      Emu.changed(f, c);
   }

   /** Opens an SMS connection as the phone with this number. */
   static MessageConnection open(String number, String url) throws Exception
   {
      // The SMS stub takes the number when the connection opens, so it is set only for this open
      // and set back to OWN even if the open fails.
      System.setProperty("sms.number", number);
      try
      {
         return (MessageConnection) Connector.open(url);
      }
      finally
      {
         System.setProperty("sms.number", OWN);
      }
   }

   /** The phone with this number sends a text SMS to the program's NMS port. */
   static void textToOwn(String number, String payload) throws Exception
   {
      MessageConnection peer = open(number, "sms://" + OWN + ":7500");
      try
      {
         TextMessage m = (TextMessage) peer.newMessage(MessageConnection.TEXT_MESSAGE, "sms://" + OWN + ":7500");
         m.setPayloadText(payload);
         peer.send(m);
      }
      finally
      {
         peer.close();
      }
   }

   static Object receive(final MessageConnection c) throws Exception
   {
      ExecutorService e = Executors.newSingleThreadExecutor();
      try
      {
         // receive blocks; running it on its own thread limits the wait to 10 seconds, and
         // shutdownNow interrupts it if nothing arrives.
         return e.submit((Callable<Object>) () -> c.receive()).get(10, TimeUnit.SECONDS);
      }
      finally
      {
         e.shutdownNow();
      }
   }
}
