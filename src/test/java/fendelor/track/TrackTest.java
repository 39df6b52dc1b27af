/*
 * Each test first fills the emulator's folders from the fixtures (the navbr map and the track
 * files). It then builds Track objects from files in the app's tracks directory, or as fresh
 * recordings, and checks them through accessors and package-visible fields such as
 * mSegmentStartEndPoints, mCurrentTrackPoint, mTrackLength and mTrackAltitude, which is why the
 * class sits in fendelor.track. SGImplify is tested on its own with hand-made Tuple2f lines.
 */
package fendelor.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;

import fendelor.location.Coordinate;
import fendelor.map.MapAtlas;
import fendelor.map.MapDescriptor;
import fendelor.map.MapDescriptorBase;
import fendelor.map.MapTestSupport;
import fendelor.testutil.Emu;
import fendelor.util.VectorNS;

/**
 * Tracks: the .trk text format and GPX read from tracks/, a recorded track saved and read back,
 * and the altitude profile (calcAndSimplifyPoints, SGImplify with Tuple2f).
 */
public class TrackTest
{
   private String mTracks;

   @Before
   public void setUp() throws Exception
   {
      MapTestSupport.start();
      MapTestSupport.copy("map/navbr", new File(Emu.root(), "navbr"));
      MapTestSupport.copy("track", MapTestSupport.dir("tracks"));
      // The tests append file names to this string directly. It names the folder the copy above
      // filled, which recordedTrackIsSavedAndReadBack relies on when it reads the saved file back
      // through MapTestSupport.dir("tracks").
      mTracks = fendelor.apps.common.Application.getInstance().getDirectory("tracks");
   }

   @Test
   public void trkFileLoadsPointsWaypointsAndSegments() throws Exception
   {
      Track t = new Track(mTracks + "test.trk");
      TrackPoint first = t.getTrackPoint(0);
      assertEquals(47.99, first.getLatitude(), 1e-9);
      assertEquals(500.0f, first.getAltitude(), 0f);
      assertEquals(1262304000000L, first.getTimeStamp());
      // The second point is 300000 ms, five minutes, after the first.
      assertEquals(1262304300000L, t.getTrackPoint(1).getTimeStamp());
      TrackPoint last = t.getTrackPoint(t.getTrackPointCount() - 1);
      assertEquals(47.986, last.getLatitude(), 1e-9);
      assertEquals(600.0f, last.getAltitude(), 0f);
      assertEquals(1, t.getWayPointCount());
      assertEquals("Gipfel", t.getWayPoint(0).getMetaInfoText());
      assertEquals("Testtrack", t.getProperties().getString("name"));

      // opened on a map, the file is read again with the map: the command point splits it
      MapDescriptor map = null;
      // FORCE_RELOAD makes the atlas look again, so the map copied in setUp can be among the
      // results; map stays null if no map is named Testkarte.
      MapDescriptorBase[] maps = MapAtlas.getMaps(MapAtlas.INCLUDE_MAPS | MapAtlas.FORCE_RELOAD
            | MapAtlas.INCLUDE_USED_MAPS);
      for (int i = 0; i < maps.length; i++)
      {
         if (maps[i].getName().equals("Testkarte"))
         {
            map = (MapDescriptor) maps[i];
         }
      }
      assertTrue(t.setMapDescriptor(map));
      // Four entries, a start and an end for each of the two segments that the command point
      // makes; the second segment begins at latitude 47.987.
      VectorNS seg = t.mSegmentStartEndPoints;
      assertEquals(4, seg.size());
      assertEquals("Start", ((TrackPoint) seg.elementAt(0)).getMetaInfoText());
      assertEquals("End", ((TrackPoint) seg.elementAt(1)).getMetaInfoText());
      assertEquals("Start(2)", ((TrackPoint) seg.elementAt(2)).getMetaInfoText());
      assertEquals("End(2)", ((TrackPoint) seg.elementAt(3)).getMetaInfoText());
      assertEquals(47.987, ((TrackPoint) seg.elementAt(2)).getLatitude(), 1e-9);
      // Reading the file again with the map keeps the single waypoint.
      assertEquals(1, t.getWayPointCount());
   }

   @Test
   public void prettyPrintedGpxKeepsTimesAltitudesAndNamedWaypoints() throws Exception
   {
      Track t = new Track(mTracks + "test.gpx");
      assertEquals(3, t.getTrackPointCount()); // both segments in one line
      assertEquals(520.5f, t.getTrackPoint(1).getAltitude(), 0f);
      long t0 = t.getTrackPoint(0).getTimeStamp();
      assertTrue(t0 != 0);
      // Times are checked relative to the first point, 5 and 10 minutes after it, so this test
      // holds in any default zone.
      assertEquals(300000L, t.getTrackPoint(1).getTimeStamp() - t0);
      assertEquals(600000L, t.getTrackPoint(2).getTimeStamp() - t0);
      assertEquals(1, t.getWayPointCount());
      assertEquals("Gipfel", t.getWayPoint(0).getMetaInfoText());
      // The box's top-left takes the northernmost latitude, 47.99, and its bottom-right the
      // southernmost, 47.988.
      assertEquals(47.99, t.getTopLeft().getLatitude(), 1e-9);
      assertEquals(47.988, t.getBottomRight().getLatitude(), 1e-9);
   }

   @Test
   public void gpxUtcTimesDoNotDependOnTheLocalZone() throws Exception
   {
      TimeZone zone = TimeZone.getDefault();
      // Berlin is one hour ahead of UTC in January, so times read in the local zone would come out
      // 3600000 ms early.
      TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
      try
      {
         Track t = new Track(mTracks + "test.gpx");
         assertEquals(1262304000000L, t.getTrackPoint(0).getTimeStamp()); // 2010-01-01T00:00:00Z
      }
      finally
      {
         // Restored even when the assertion fails, so later tests in this JVM see the original
         // zone.
         TimeZone.setDefault(zone);
      }
   }

   @Test
   public void recordedTrackIsSavedAndReadBack() throws Exception
   {
      String name = mTracks + "aufnahme.trk";
      // true makes a recording; the three points lie 0.001 degrees apart and climb 500, 510 and
      // 520 m.
      Track rec = new Track(true, name);
      for (int i = 0; i < 3; i++)
      {
         rec.addTrackPoint(new Coordinate(47.99 - i * 0.001, 11.02, 500f + i * 10));
      }
      // A point added with a text is stored as a waypoint, which is why the track read back has
      // one waypoint named Rast.
      rec.addTrackPoint(new Coordinate(47.9875, 11.025, 590f), "Rast");
      rec.save(4);

      Track back = new Track(name);
      assertEquals(1, back.getWayPointCount());
      assertEquals("Rast", back.getWayPoint(0).getMetaInfoText());
      // Only the first three track points are compared, index by index, including their time
      // stamps.
      for (int i = 0; i < 3; i++)
      {
         TrackPoint a = rec.getTrackPoint(i);
         TrackPoint b = back.getTrackPoint(i);
         assertEquals(a.getLatitude(), b.getLatitude(), 1e-9);
         assertEquals(a.getAltitude(), b.getAltitude(), 0f);
         assertEquals(a.getTimeStamp(), b.getTimeStamp());
      }
      String text = MapTestSupport.read(new File(MapTestSupport.dir("tracks"), "aufnahme.trk"));
      assertTrue(text, text.startsWith("[track]\r\n"));
   }

   /**
    * Loaded without a map, test.trk yields 5 track points; the first test reads the last of them
    * at index getTrackPointCount() - 1.
    */
   @Test
   public void fullLoadWithoutMapKeepsTheLastPointOnce() throws Exception
   {
      // 6 point lines: one waypoint and 5 track points, the command point among them
      assertEquals(5, new Track(mTracks + "test.trk").getTrackPointCount());
   }

   @Test
   public void autosaveWithALiveGpsPointAppendsEveryRecordedPoint() throws Exception
   {
      Track rec = new Track(true, mTracks + "auto.trk");
      rec.enabledAutoSave(true);
      rec.addTrackPoint(new Coordinate(47.99, 11.02, 500f));
      // Set directly to stand for a live GPS position that is not in the recorded list.
      rec.mCurrentTrackPoint = new TrackPoint(new Coordinate(47.981, 11.02, 505f), null, null);
      // The first save goes to a throwaway stream; only the output of the second save is checked.
      rec.save(new ByteArrayOutputStream(), 4);
      rec.addTrackPoint(new Coordinate(47.988, 11.02, 510f));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      rec.save(out, 4);
      String appended = out.toString("ISO-8859-1");
      // The point added after the first save must appear in the second save's output.
      assertTrue(appended, appended.indexOf("(47.988,") != -1);
   }

   @Test
   public void altitudeProfileIsSimplifiedAndCountsOnlyAscent() throws Exception
   {
      // No recording and no file: the points are only collected in memory.
      Track t = new Track(false, null);
      // 40 points 111 m apart, climbing 20 m per step with a 15 m dip at every 10th step
      float alt = 500f;
      for (int i = 0; i < 40; i++)
      {
         // The dips fall on i = 9, 19, 29 and 39, so of the 39 steps between the 40 points, 35
         // climb 20 m and 4 drop 15 m.
         alt += (i % 10 == 9) ? -15f : 20f;
         t.addTrackPoint(new Coordinate(47.99 - i * 0.001, 11.02, alt));
      }
      // Judging by the checks below, each Tuple2f pairs x, the distance along the track, with y,
      // the ascent so far, starting from (0, 0).
      VectorNS profile = t.calcAndSimplifyPoints(true);
      assertTrue(profile.size() > 2);
      assertTrue("simplified", profile.size() < 30);
      Tuple2f p0 = (Tuple2f) profile.elementAt(0);
      assertEquals(0f, p0.x, 0f);
      assertEquals(0f, p0.y, 0f);
      Tuple2f end = (Tuple2f) profile.elementAt(profile.size() - 1);
      assertEquals(t.mTrackAltitude, end.y, 0f);
      assertEquals(t.mTrackLength, end.x, 1f);
      // y never falls, so the 15 m dips do not lower the summed ascent.
      for (int i = 1; i < profile.size(); i++)
      {
         Tuple2f a = (Tuple2f) profile.elementAt(i - 1);
         Tuple2f b = (Tuple2f) profile.elementAt(i);
         assertTrue(b.x >= a.x);
         assertTrue(b.y >= a.y);
      }
      // 35 steps of sqrt(111.2^2 + 20^2) and 4 of sqrt(111.2^2 + 15^2)
      assertEquals(4403f, t.mTrackLength, 5f);
   }

   @Test
   public void simplificationDropsPointsWithinTheToleranceOnly()
   {
      VectorNS line = new VectorNS();
      Tuple2f a = new Tuple2f(0, 0);
      Tuple2f b = new Tuple2f(100, 100);
      line.addElement(a);
      line.addElement(new Tuple2f(50, 52)); // 1.4 from the line a-b
      line.addElement(b);
      // The middle point lies 1.4 from a-b, |50 - 52| / sqrt(2), which is under the tolerance 5,
      // so only the end points stay.
      VectorNS r = SGImplify.simplifyLine2D(5f, line);
      assertEquals(2, r.size());
      // == checks that the result holds the very input objects.
      assertTrue(r.elementAt(0) == a && r.elementAt(1) == b);
      Tuple2f off = new Tuple2f(50, 80); // 21 from the line a-b
      line = new VectorNS();
      line.addElement(a);
      line.addElement(off);
      line.addElement(new Tuple2f(75, 91)); // 0.9 from the line off-b
      line.addElement(b);
      // (50,80) lies 21 from a-b and is kept; (75,91) lies 50 / sqrt(50^2 + 20^2), about 0.93,
      // from off-b and is dropped, leaving three points.
      r = SGImplify.simplifyLine2D(5f, line);
      assertEquals(3, r.size());
      assertTrue(r.elementAt(1) == off);
      assertEquals(50f, off.x, 0f); // the operations leave the points unchanged
      assertEquals(80f, off.y, 0f);
   }
}
