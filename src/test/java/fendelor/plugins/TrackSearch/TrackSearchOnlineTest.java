package fendelor.plugins.TrackSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import fendelor.apps.common.Application;
import fendelor.map.MapTestSupport;
import fendelor.testutil.NetStub;
import fendelor.track.tour.TrackItem;
import fendelor.track.tour.TrackSearchRequest;

/**
 * "Tourensuche" with "Mit Netz": the request is POSTed to the tour-search stand-in, its
 * track_list parsed, and a found tour downloaded into touren/ and loaded
 * (stubs/server/tours: Testtour, a hike at 47.986/11.025, and Radrunde, a bike tour 8 km away).
 */
public class TrackSearchOnlineTest
{
   @BeforeClass
   public static void setUp() throws Exception
   {
      NetStub.start(false);
      MapTestSupport.start();
      TrackSearch.mApp = Application.getInstance();
   }

   @Test
   public void searchAroundAPositionFindsTheTourAndLoadsIt() throws Exception
   {
      TrackSearchRequest req = new TrackSearchRequest();
      req.mSearchMode = 0;
      req.mSearchLocation = "47.985,11.025";
      req.mSearchDistance = 5;
      req.searchOnline();
      assertTrue(req.wasLastSearchOnline());
      assertEquals(1, req.size());
      TrackItem item = req.getItem(0);
      assertEquals("Testtour", item.mName);
      assertTrue(item.isFreeTour());

      TrackSearchContent content = new TrackSearchContent(item);
      assertTrue(content.loadTrack());
      assertTrue(new File(MapTestSupport.dir("touren"), item.mUrl).isFile());
      assertEquals(47.99, content.mTrack.getTrackPoint(0).getLatitude(), 1e-9);
      assertTrue(content.mTrack.getName().endsWith("touren/" + item.mUrl));
   }

   /** Modes 2 and 3 send the name instead of the position. */
   @Test
   public void searchByNameSendsTheName() throws Exception
   {
      TrackSearchRequest req = new TrackSearchRequest();
      req.mSearchMode = 2;
      req.mSearchLocation = "runde";
      req.searchOnline();
      assertEquals(1, req.size());
      assertEquals("Radrunde", req.getItem(0).mName);
      assertEquals(4, req.getItem(0).mType);
   }

   /** A tour the server does not have: the download fails and leaves no file behind. */
   @Test
   public void missingTourLeavesNoFile() throws Exception
   {
      String name = "Fehlt_1_1_1_100_1_1_475910110130_35.trk";
      TrackItem item = new TrackItem(name, "http://lic.example/tracks/files/" + name);
      try
      {
         new TrackSearchContent(item).loadTrack();
         fail("no error for a missing tour");
      }
      catch (IOException expected)
      {
      }
      assertFalse(new File(MapTestSupport.dir("touren"), name).exists());
   }
}
