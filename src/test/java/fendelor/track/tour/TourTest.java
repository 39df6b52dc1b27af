/*
 * The tests write tour files into the emulator's touren folder and check three readers. TrackItem
 * decodes a tour from its file name alone. TrackSearchRequest.searchOffline filters the folder's
 * .pk packages by distance, type and name. Track reads the tour.trk held inside a package built by
 * pk.
 */
package fendelor.track.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;

import fendelor.apps.common.Application;
import fendelor.map.MapTestSupport;
import fendelor.track.Track;

/**
 * Tours: the file name encodes a tour's data, the offline search lists touren/*.pk, and a .pk
 * package's tour.trk is read through FileDB.
 */
public class TourTest
{
   /** 47 59 10 N, 11 01 30 E; 'T' ^ 'e' = 0x31, so 48 is the free flag 1 */
   static final String FREE = "Testtour_1_1_3_600_5_2_475910110130_48";
   /** "Grünes Tal", Mountainbiken, 47 45 N 11 00 E; 'G' ^ 'r' = 0x35, so 53 is no flag */
   static final String OTHER = "Gr+unes+bTal_2_3_1_300_8_5_474500110000_53";

   private File mTouren;

   @Before
   public void setUp() throws Exception
   {
      MapTestSupport.start();
      // Each test writes its own files into this folder.
      mTouren = MapTestSupport.dir("touren");
   }

   @Test
   public void fileNameDecodesTheTour()
   {
      // After the name, the fields read: type 1, difficulty 1, experience 3, altitude 600, length
      // 5, duration 2. The location follows: 475910 is 47 deg 59 min 10 s, about 47.9861, and
      // 110130 is 11 deg 01 min 30 s, which is 11.025.
      TrackItem t = new TrackItem("file:///c/navbr/touren/" + FREE + ".pk");
      assertEquals("Testtour", t.mName);
      assertEquals(TrackDB.TYPE_WANDERN, t.mType);
      assertEquals(1, t.mDifficulty);
      assertEquals(3, t.mExperience);
      assertEquals(600, t.mAlt);
      assertEquals(5, t.mLength);
      assertEquals(2, t.mDuration);
      assertEquals(47 + 59 / 60.0 + 10 / 3600.0, t.mLocation.getLatitude(), 1e-4);
      assertEquals(11 + 1 / 60.0 + 30 / 3600.0, t.mLocation.getLongitude(), 1e-4);
      assertTrue(t.isFreeTour());

      // A bare name ending in .trk decodes too. Here +u gives ü and +b gives a space, and toUrl
      // gives the name back without its extension.
      t = new TrackItem(OTHER + ".trk");
      assertEquals("Gr\u00fcnes Tal", t.mName);
      assertEquals(TrackDB.TYPE_BIKEN, t.mType);
      assertFalse(t.isFreeTour());
      assertEquals(OTHER, t.toUrl());
   }

   @Test
   public void offlineSearchFiltersThePackagesInTouren() throws Exception
   {
      // FREE lies about 0.1 km from the search point; OTHER, at 47.75 N, lies about 26 km away, so
      // a 5 km search finds only FREE.
      write(new File(mTouren, FREE + ".pk"), pk("[track]\n(48.0,11.0)\n(47.9,11.1)\n--start--\n(47.98,11.02)\n"));
      // Four zero bytes are enough for this package, as the search finds it by its file name.
      write(new File(mTouren, OTHER + ".pk"), new byte[4]);
      write(new File(mTouren, "Zusatz_1_1_1_1_1_1_475000110000_0.trk"), new byte[1]); // no package
      write(new File(mTouren, "notiz_a.txt"), new byte[1]); // no tour

      TrackSearchRequest r = new TrackSearchRequest();
      r.mSearchLocation = "47.985,11.025";
      r.mSearchDistance = 5; // km
      r.searchOffline();
      // The .trk and .txt files are not listed, and OTHER is out of range.
      assertEquals(1, r.size());
      assertEquals("Testtour", r.getItem(0).mName);
      assertFalse(r.wasLastSearchOnline());

      r.mSearchDistance = 50;
      // At 50 km both packages are in range; the type filter leaves OTHER, whose type is 2.
      r.mSearchType = TrackDB.TYPE_BIKEN;
      r.searchOffline();
      assertEquals(1, r.size());
      assertEquals("Gr\u00fcnes Tal", r.getItem(0).mName);

      r.mSearchType = 0;
      r.mSearchMode = TrackDB.SEARCH_MODE_TOUR_NAME;
      // In name mode, "TOUR" matches Testtour regardless of case.
      r.mSearchLocation = "TOUR";
      r.searchOffline();
      assertEquals(1, r.size());
      assertEquals("Testtour", r.getItem(0).mName);

      // every name: the packages only
      r.mSearchLocation = "";
      // An empty name matches both packages.
      r.searchOffline();
      assertEquals(2, r.size());
   }

   @Test
   public void packageTourTrkIsReadThroughFileDb() throws Exception
   {
      // The two point lines above --start-- are not track points: point 0 is the first line after
      // it, and the line ending ;Aussicht becomes the waypoint.
      write(new File(mTouren, FREE + ".pk"),
            pk("[track]\n(48.0,11.0)\n(47.9,11.1)\n--start--\n(47.99,11.02,500.0,0)\n(47.98,11.03,700.0,0)\n(47.985,11.025,650.0,0);Aussicht\n"));
      // The package's own file path with the entry name tour.trk appended.
      String url = Application.getInstance().getDirectory("touren") + FREE + ".pk/tour.trk";
      Track t = new Track(false, url, false);
      assertEquals(47.99, t.getTrackPoint(0).getLatitude(), 1e-9);
      assertEquals(700f, t.getTrackPoint(1).getAltitude(), 0f);
      assertEquals("Aussicht", t.getWayPoint(0).getMetaInfoText());
      assertTrue(t.mNeedLic);
   }

   private static void write(File f, byte[] data) throws Exception
   {
      f.getParentFile().mkdirs();
      FileOutputStream os = new FileOutputStream(f);
      os.write(data);
      os.close();
   }

   /** A FileDB package holding the single file ".pk/tour.trk". */
   static byte[] pk(String tourTrk) throws Exception
   {
      // ISO-8859-1 gives one byte per char, so data.length is also the text's char count.
      byte[] data = tourTrk.getBytes("ISO-8859-1");
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      // The bytes are laid out as follows. At 0, the count 1; at 4, the directory hash; at 8, the
      // index address 12. At 12, the file count; at 16, the file hash; at 20, the address 16,
      // which the base 4 + 8 * 1 = 12 turns into 28. At 24, the length; the data starts at 28.
      d.writeInt(1); // directories
      d.writeInt(".pk".hashCode());
      d.writeInt(12); // absolute address of the directory's index
      d.writeInt(1); // files
      d.writeInt("tour.trk".hashCode());
      d.writeInt(16); // address relative to 4 + 8 * directories
      d.writeInt(data.length);
      d.write(data);
      d.close();
      return b.toByteArray();
   }
}
