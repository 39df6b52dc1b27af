/*
 * Exercises map discovery under the emulator's file root. setUp copies the navbr test folder, and
 * each test forces a rescan with MapAtlas.getMaps. The first test checks how MapList filters maps
 * by a coordinate, how the "Testkarte" descriptor converts between pixels and coordinates and
 * names its tiles, and which colours TiledMap reads from those tiles. The second copies an atlas
 * file into the atlas folder and checks that its levels resolve to maps, that those maps are
 * hidden from the plain list, and how setMapIndex and findNextMap choose. The atlas file is
 * deleted before and after, so the first test never sees it.
 */
package fendelor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import fendelor.location.Coordinate;
import fendelor.testutil.Emu;

/**
 * Opening a plain map folder (map.mf, projection, tile names, a tile read through TiledMap) and
 * an atlas (levels resolved to maps, findNextMap). Data: src/test/resources/fendelor/map (a 96x64
 * map of 3x2 JPEG tiles of 32 px, each tile one colour) and fendelor/mapatlas.
 */
public class MapTest
{
   /**
    * Lies inside both maps; on Testkarte it is pixel (48,32).
    */
   private static final Coordinate INSIDE = new Coordinate(47.985, 11.025, 0f);
   /** inside "Uebersicht" only */
   private static final Coordinate OVERVIEW_ONLY = new Coordinate(47.95, 11.1, 0f);

   /**
    * Atlas file in the application's "atlas" folder, set up anew for each test.
    */
   private File mAtlas;

   @Before
   public void setUp() throws Exception
   {
      MapTestSupport.start();
      MapTestSupport.copy("map/navbr", new File(Emu.root(), "navbr"));
      mAtlas = new File(MapTestSupport.dir("atlas"), "testatlas");
      // Removes an atlas left by an earlier run, so the plain-map test lists only the two plain
      // maps.
      mAtlas.delete();
   }

   /**
    * Linear search by name; returns the first match, or null if none.
    */
   private static MapDescriptorBase byName(MapDescriptorBase[] maps, String name)
   {
      for (int i = 0; i < maps.length; i++)
      {
         if (maps[i].getName().equals(name))
         {
            return maps[i];
         }
      }
      return null;
   }

   @Test
   public void plainMapIsListedProjectedAndReadsItsTile() throws Exception
   {
      // "Neu Laden": rescans maps/ and atlas/, then MapList reads the stored list
      MapAtlas.getMaps(MapAtlas.INCLUDE_MAPS | MapAtlas.INCLUDE_ATLANTEN | MapAtlas.FORCE_RELOAD);
      final MapDescriptorBase[] chosen = new MapDescriptorBase[1];
      // Records the selected map and makes hide a no-op, so selection needs no screen change.
      MapList list = new MapList()
      {
         public void selected(int index, MapDescriptorBase map)
         {
            chosen[0] = map;
         }

         public void hide()
         {
         }
      };
      // initMaps keeps only the maps that contain the coordinate: one for OVERVIEW_ONLY, two for
      // INSIDE, none for 47.5N 11.0E.
      list.initMaps(OVERVIEW_ONLY, null);
      assertEquals(1, list.mMaps.length);
      list.showDisplayable(); // exactly one map: chosen at once
      assertEquals("Uebersicht", chosen[0].getName());
      list.initMaps(INSIDE, null);
      assertEquals(2, list.mMaps.length);
      list.initMaps(new Coordinate(47.5, 11.0, 0f), null);
      assertEquals(0, list.mMaps.length);

      MapDescriptor desc = (MapDescriptor) byName(MapAtlas.getMaps(MapAtlas.INCLUDE_MAPS), "Testkarte");
      MapDescriptor.Details det = desc.getDetail();
      assertEquals("map", det.mMapPrefix);
      assertEquals(MapDescriptor.ENCRYPTION_MODE_NO, det.mEncryptionMode);

      // INSIDE maps to (48,32), the centre of the 96x64 map, and back to within 0.001 degrees.
      int[] xy = desc.toXyPoint(INSIDE);
      assertEquals(48, xy[0], 1);
      assertEquals(32, xy[1], 1);
      Coordinate back = desc.toCoordinate(48, 32);
      assertEquals(47.985, back.getLatitude(), 0.001);
      assertEquals(11.025, back.getLongitude(), 0.001);
      // With 32-pixel tiles, x 48 and y 32 both fall in index 1, hence the tile map_1_1.
      assertEquals("tiles/map_1_1.npg", det.getImageName(det.toCol(xy[0]), det.toRow(xy[1])));

      assertTrue(desc.containsLocation(INSIDE));
      assertFalse(desc.containsLocation(OVERVIEW_ONLY));
      // Same latitude as INSIDE but outside the map's longitude range.
      assertFalse(desc.containsLocation(new Coordinate(47.985, 11.06, 0f)));

      // the view 32x32 at map pixel (32,32) is exactly tile column 1, row 1
      TiledMap tiles = new TiledMap(32, 32, false, false, desc);
      TiledView[] views = tiles.getViews(32, 32, null);
      assertEquals(1, views.length);
      Image img = views[0].mImage;
      assertEquals(32, img.getWidth());
      int[] rgb = new int[1];
      // Samples pixel (16,16) in the middle of the tile; assertColor allows ±12 per channel for
      // JPEG loss.
      img.getRGB(rgb, 0, 1, 16, 16, 1, 1);
      assertColor(120, 200, 60, rgb[0]);
      img = tiles.getViews(64, 0, null)[0].mImage; // column 2, row 0
      img.getRGB(rgb, 0, 1, 16, 16, 1, 1);
      assertColor(240, 0, 60, rgb[0]);

      // a prefix given with its "_" names the same tiles
      det.mMapPrefix = "map_";
      img = new TiledMap(32, 32, false, false, desc).getViews(32, 32, null)[0].mImage;
      img.getRGB(rgb, 0, 1, 16, 16, 1, 1);
      assertColor(120, 200, 60, rgb[0]);
   }

   /**
    * Splits ARGB into 8-bit channels: red is bits 16–23, green bits 8–15 and blue bits 0–7.
    */
   private static void assertColor(int r, int g, int b, int argb)
   {
      assertEquals("red", r, (argb >> 16) & 0xff, 12);
      assertEquals("green", g, (argb >> 8) & 0xff, 12);
      assertEquals("blue", b, argb & 0xff, 12);
   }

   @Test
   public void atlasResolvesItsLevelsAndNextMapPicksTheDetailedMap() throws Exception
   {
      MapTestSupport.copy("mapatlas/testatlas", mAtlas);
      try
      {
         // FORCE_RELOAD makes the rescan pick up the atlas that was just copied.
         MapDescriptorBase[] listed = MapAtlas.getMaps(MapAtlas.INCLUDE_MAPS | MapAtlas.INCLUDE_ATLANTEN
               | MapAtlas.FORCE_RELOAD);
         // the maps of the atlas are used by it and so hidden from the list
         assertEquals(1, listed.length);
         MapAtlas atlas = (MapAtlas) listed[0];
         assertEquals("Testatlas", atlas.getName());
         assertEquals(2, atlas.size()); // "Gibtsnicht" matches no map and is dropped
         assertEquals("Testkarte", atlas.getMapDescriptor(0).getName());
         assertEquals("Uebersicht", atlas.getMapDescriptor(1).getName());
         // OVERVIEW_ONLY lies only in Uebersicht (index 1); INSIDE lies in both maps and selects
         // Testkarte (index 0).
         atlas.setMapIndex(OVERVIEW_ONLY);
         assertEquals(1, atlas.getCurrentMapIdx());
         atlas.setMapIndex(INSIDE);
         assertEquals(0, atlas.getCurrentMapIdx());
         assertTrue(atlas.containsLocation(OVERVIEW_ONLY));

         // INCLUDE_USED_MAPS also returns the maps the atlas hides, so findNextMap can choose from
         // both.
         MapDescriptorBase[] maps = MapAtlas.getMaps(MapAtlas.INCLUDE_MAPS | MapAtlas.INCLUDE_USED_MAPS);
         MapDescriptorBase overview = byName(maps, "Uebersicht");
         MapDescriptorBase detail = byName(maps, "Testkarte");
         // From the overview, INSIDE leads to the detailed map; at OVERVIEW_ONLY there is no next
         // map.
         assertSame(detail, MapAtlas.findNextMap(overview, INSIDE, maps));
         assertNull(MapAtlas.findNextMap(overview, OVERVIEW_ONLY, maps));
         // From the detailed map, some next map is still found at INSIDE.
         assertNotNull(MapAtlas.findNextMap(detail, INSIDE, maps));
      }
      finally
      {
         // Deleted even on failure, so the plain-map test does not list the atlas.
         mAtlas.delete();
      }
   }
}
