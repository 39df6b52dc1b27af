/*
 * Runs the program without a licence and checks every path that could make it licensed. The setup
 * starts the server in the mode selected by true, points SMS output to a temporary spool folder,
 * and presets the cached device id. The tests check standard-version info and trial rules, refusal
 * of byte arrays that are not a licence of this device, and refusal to open a licence-mode map.
 * That last test also checks the licence request SMS the dialog sends, decoding it from the spool
 * file.
 */
package fendelor.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import fendelor.apps.common.Application;
import fendelor.apps.common.Permissions;
import fendelor.location.ILocationListener;
import fendelor.map.MapAtlas;
import fendelor.map.MapDescriptor;
import fendelor.map.MapDescriptorBase;
import fendelor.map.MapManagementDialog;
import fendelor.map.MapTestSupport;
import fendelor.nms.NMS;
import fendelor.nms.NmsManager;
import fendelor.util.BuildInfo;
import fendelor.util.Executor;
import fendelor.util.PropertyManagerMe;
import fendelor.util.Seal;
import fendelor.util.StringHelper;
import fendelor.testutil.Emu;
import fendelor.testutil.NetStub;

/**
 * The program without a licence: the licence store starts empty, bytes that are no licence of
 * this device are refused, a licence-mode map asks for a licence by SMS, and the purchase dialog
 * ends in the licence server stand-in's refusal. No licence is ever made or accepted here.
 */
public class LicensingTest
{
   /** the tour content licence the code names (Permissions, TrackSearch) */
   private static final String TOUR_CONTENT = "030000002CA04B70EA670FCE95E9339A0AA47408";
   /**
    * The device id written into the property store below; the SMS request must carry it.
    */
   private static final String DEVICE_ID = "00112233445566778899AABBCCDDEEFF01234567";
   /**
    * Folder where sent SMS are written; each recipient and port gets a subfolder.
    */
   private static File mSpool;

   @BeforeClass
   public static void setUpClass() throws Exception
   {
      NetStub.start(true);
      mSpool = Files.createTempDirectory("sms").toFile();
      // Points SMS output to the temporary spool folder, which the last test reads.
      System.setProperty("sms.spool", mSpool.getPath());
      MapTestSupport.start();
      Executor.initStatic(); // as the program's start does
      // the device id as ApplicationKeyBase caches it on first start
      PropertyManagerMe.getInstance().setProperty("PROP0002", DEVICE_ID);
   }

   /**
    * Screen text for waiting and messages: an Alert's string, or a Form's StringItem texts one per
    * line, otherwise empty.
    */
   private static String text(Displayable d)
   {
      if (d instanceof Alert)
      {
         return ((Alert) d).getString();
      }
      StringBuffer sb = new StringBuffer();
      if (d instanceof Form)
      {
         for (int i = 0; i < ((Form) d).size(); i++)
         {
            if (((Form) d).get(i) instanceof StringItem)
            {
               sb.append(((StringItem) ((Form) d).get(i)).getText()).append('\n');
            }
         }
      }
      return sb.toString();
   }

   private static Displayable waitForScreen(final String part) throws Exception
   {
      // Polls up to 10 s for a current screen containing the text; on failure the message shows
      // the screen that was there.
      assertTrue("no screen with " + part + ", current: " + text(Emu.current()), Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return text(Emu.current()).indexOf(part) >= 0;
         }
      }, 10000));
      return Emu.current();
   }

   @Test
   public void unlicensedStartIsStandardVersionAndZoomPastIndexOneNeedsTheTrial() throws Exception
   {
      // Loads an empty licence store, so no Apemap licence is present.
      LicenseManager.initStatic();
      assertFalse(LicenseManager.me().isApemapLicense());
      // Without a licence the version string ends in " SV" plus the build version.
      assertTrue(BuildInfo.getVersionsInfo(), BuildInfo.getVersionsInfo().endsWith(" SV" + BuildInfo.BUILD_VERSION));
      assertTrue(BuildInfo.getInfo().indexOf("(Standard Version)") > 0);

      // last exit a minute ago: no trial
      PropertyManagerMe.getInstance().setProperty(Permissions.PROPERTY_PERMISSION_TIME, "" + (System.currentTimeMillis() - 60000));
      // Recomputes the permissions from the stored exit time, which here is too recent for a
      // trial.
      Application.initPermissions(false);
      assertFalse(Permissions.getPERMISSION_POI_SEARCH(false));
      assertFalse(Permissions.getPERMISSION_MAP_LIC(0));
      // Zoom index 1 is allowed, and index 2 is refused.
      assertTrue(Permissions.getPERMISSION_ZOOM_BIGGER_THAN_TWO(1, true));
      assertFalse(Permissions.getPERMISSION_ZOOM_BIGGER_THAN_TWO(2, true));
      // The refused zoom shows a screen that offers the full version.
      waitForScreen("Vollversion");

      // last exit over 10 minutes ago: the trial runs, the permissions stay 0
      PropertyManagerMe.getInstance().setProperty(Permissions.PROPERTY_PERMISSION_TIME, "" + (System.currentTimeMillis() - Permissions.TRY_TIME - 1000));
      // An exit longer ago than TRY_TIME starts the trial.
      Application.initPermissions(false);
      assertTrue(Permissions.getPERMISSION_ZOOM_BIGGER_THAN_TWO(2, true));
      // The second argument decides whether the trial counts: with true zoom 2 is allowed, with
      // false it stays refused.
      assertFalse(Permissions.getPERMISSION_ZOOM_BIGGER_THAN_TWO(2, false));
   }

   @Test
   public void bytesThatAreNoLicenceOfThisDeviceAreRefusedAndNotStored() throws Exception
   {
      // Three candidates, none a licence of this device: the bare request, the request padded to
      // RsaKeyLen, and an empty block of that length.
      byte[] content = StringHelper.hex2bytes(TOUR_CONTENT);
      byte[] request = new LicenseRequest(content, new byte[20], 0).getBytes();
      byte[] block = new byte[License.RsaKeyLen];
      System.arraycopy(request, 0, block, 0, request.length);
      byte[][] offered = { request, block, new byte[License.RsaKeyLen] };
      for (int i = 0; i < offered.length; i++)
      {
         // A null result and an exception both count as refusal.
         try
         {
            assertNull(LicenseManager.me().addLicense(offered[i]));
         }
         catch (Exception refused)
         {
         }
      }
      // Neither lookup finds a licence, and the map licence permission stays off.
      assertFalse(LicenseManager.me().hasLicenseForContent(content));
      assertNull(LicenseManager.me().findLicense(content));
      assertFalse(Permissions.getPERMISSION_MAP_LIC(0));
      LicenseManager.initStatic(); // reloads the store
      assertFalse(LicenseManager.me().hasLicenseForContent(content));
   }

   @Test
   public void licenceMapWithoutLicenceIsRefusedAndRequestsTheLicenceBySms() throws Exception
   {
      MapTestSupport.copy("license/navbr", new File(Emu.root(), "navbr"));
      // FORCE_RELOAD makes the atlas pick up the folder copied just before.
      MapDescriptorBase[] maps = MapAtlas.getMaps(MapAtlas.INCLUDE_MAPS | MapAtlas.INCLUDE_ATLANTEN | MapAtlas.FORCE_RELOAD);
      MapDescriptor map = null;
      for (int i = 0; i < maps.length; i++)
      {
         if (maps[i].getName().equals("Lizenzkarte"))
         {
            map = (MapDescriptor) maps[i];
         }
      }
      // canOpen refuses the licence-mode map with its result code 2.
      assertEquals(2, map.canOpen(new StringBuffer()));
      try
      {
         // Setting up the tile seal needs a licence, so it has to throw, with a message starting
         // "0136".
         LicenseManager.me().setupSeal(new Seal(), map.getDetail().mContentId);
         fail("tile key without licence");
      }
      catch (Exception e)
      {
         assertTrue(e.getMessage().startsWith("0136"));
      }

      // Starts an NMS manager on port "7500" so that the request SMS can be sent; incoming
      // messages are ignored.
      new NmsManager("7500", Application.getInstance())
      {
         public boolean notifyMessage(NMS payload)
         {
            return false;
         }

         public boolean notifyMessage(byte[] payload, String from)
         {
            return false;
         }
      }.start();
      final MapDescriptorBase[] opened = new MapDescriptorBase[1];
      // Overrides only record a map that would be opened and keep the dialog from closing or
      // showing the map.
      final MapManagementDialog dlg = new MapManagementDialog(Application.getInstance(), null)
      {
         public void hide()
         {
         }

         public void openMap(MapDescriptorBase m)
         {
            opened[0] = m;
         }

         public void lastMap()
         {
         }

         public boolean isClosed()
         {
            return true;
         }

         public MapDescriptorBase getOpenedMap()
         {
            return null;
         }

         public void addLocationListener(ILocationListener listener)
         {
         }

         public void removeLocationListener(ILocationListener listener)
         {
         }
      };
      dlg.initMaps();
      // Shows the dialog on the UI thread, as lcdui expects.
      Emu.onUi(new Runnable()
      {
         public void run()
         {
            dlg.showDisplayable();
         }
      });
      for (int i = 0; i < dlg.size(); i++)
      {
         if (dlg.getString(i).equals("Lizenzkarte"))
         {
            dlg.setSelectedIndex(i, true);
         }
      }
      // "Auswahl" tries to open the selected licence map, which brings up the screen with "0132"
      // and "(Nr.42)".
      Emu.press(dlg, "Auswahl");
      Displayable ask = waitForScreen("0132");
      assertTrue(text(ask).indexOf("(Nr.42)") > 0);
      // Ok asks for the licence, which sends the SMS.
      Emu.press(ask, "Ok"); // "Lizenz anfordern"

      // Spool subfolder for the recipient number and port 7500.
      final File out = new File(mSpool, "+430000000000/7500");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            String[] n = out.list();
            // Exactly one .sms file must appear, so a duplicate request would fail the test.
            return n != null && n.length == 1 && n[0].endsWith(".sms");
         }
      }, 10000));
      // Spool format: the UTF string "binary", the UTF sender number, then the raw payload.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(new File(out, out.list()[0]).toPath())));
      assertEquals("binary", in.readUTF());
      in.readUTF(); // own number
      byte[] sms = new byte[in.available()];
      in.readFully(sms);
      assertTrue(sms.length < 160);
      // The payload carries NMS type 512.
      assertEquals(512, NmsManager.getType(sms));
      LicenseMimeContainer container = LicenseMimeContainer.unpackageData(sms);
      LicenseRequest request = new LicenseRequest();
      // The container data is passed through encrypt with false, and the result is parsed as a
      // LicenseRequest.
      request.fromStream(new ByteArrayInputStream(request.encrypt(false, container.mData, 0, container.mData.length, null)));
      assertArrayEquals(map.getDetail().mContentId, request.mContentId);
      assertArrayEquals(map.getDetail().mLicenseId, request.mLicenseId);
      // The request must name the map's content and licence ids, key number 7 and this device's
      // id.
      assertEquals(7, request.mRemoteKeyNr);
      assertArrayEquals(StringHelper.hex2bytes(DEVICE_ID), request.mDeviceId);
      // The map was never opened.
      assertNull(opened[0]);
   }
}
