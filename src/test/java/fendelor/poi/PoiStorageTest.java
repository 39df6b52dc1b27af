package fendelor.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import fendelor.apps.common.Application;
import fendelor.location.Coordinate;
import fendelor.map.MapTestSupport;
import fendelor.track.TrackPoint;
import fendelor.util.VectorNS;

/**
 * POIs are stored in pois/&lt;tile&gt;.trk and found again within the search radius only.
 */
public class PoiStorageTest
{
   @Test
   public void storedPoiIsFoundWithinTheRadiusOnly() throws Exception
   {
      MapTestSupport.start();
      String dir = Application.getInstance().getDirectory("pois");
      PoiStorage store = new PoiStorage(dir);
      // both in the tile 47.75-48.0 N, 11.0-11.25 E, 15 km apart
      store.storePoi(new TrackPoint(new Coordinate(47.985, 11.025, 600f), "Gipfel", null));
      store.storePoi(new TrackPoint(new Coordinate(47.85, 11.025, 500f), "Alm", null));
      File tile = new File(MapTestSupport.dir("pois"), "N4775E01100.trk");
      assertTrue(tile.exists());
      assertEquals("N4775E01100.trk", PoiStorage.createFileNameForCoordinate(47.985, 11.025));

      VectorNS found = new VectorNS();
      assertTrue(new PoiStorage(dir).getPois(new Coordinate(47.98, 11.02, 0f), 10000, found));
      assertEquals(1, found.size());
      assertEquals("Gipfel", ((TrackPoint) found.elementAt(0)).getMetaInfoText());

      found = new VectorNS();
      new PoiStorage(dir).getPois(new Coordinate(47.86, 11.03, 0f), 10000, found);
      assertEquals(1, found.size());
      assertEquals("Alm", ((TrackPoint) found.elementAt(0)).getMetaInfoText());

      found = new VectorNS();
      new PoiStorage(dir).getPois(new Coordinate(47.92, 11.025, 0f), 10000, found);
      assertEquals(2, found.size());

      // south and west: 9 km north and east of the center, in the tiles S1000W02025 and
      // S1025W02000 toward zero
      store.storePoi(new TrackPoint(new Coordinate(-10.22, -20.3, 0f), "Nord", null));
      store.storePoi(new TrackPoint(new Coordinate(-10.3, -20.22, 0f), "Ost", null));
      found = new VectorNS();
      new PoiStorage(dir).getPois(new Coordinate(-10.3, -20.3, 0f), 10000, found);
      assertEquals(2, found.size());
   }

   @Test
   public void aTileThatFailsToLoadHidesNoLaterPois() throws Exception
   {
      MapTestSupport.start();
      String dir = Application.getInstance().getDirectory("pois");
      PoiStorage store = new PoiStorage(dir);
      store.storePoi(new TrackPoint(new Coordinate(47.985, 12.025, 600f), "Kamm", null));
      // a tile further south that can't be read
      FileOutputStream out = new FileOutputStream(new File(MapTestSupport.dir("pois"), "N4750E01200.trk"));
      out.write("[kaputt]\n".getBytes());
      out.close();
      store.getPois(new Coordinate(47.6, 12.1, 0f), 10000, new VectorNS());

      // the next call still gives the result of the failed load, the one after it searches again
      store.getPois(new Coordinate(47.98, 12.02, 0f), 10000, new VectorNS());
      VectorNS found = new VectorNS();
      store.getPois(new Coordinate(47.98, 12.02, 0f), 10000, found);
      assertEquals(1, found.size());
      assertEquals("Kamm", ((TrackPoint) found.elementAt(0)).getMetaInfoText());
   }
}
