package fendelor.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Map projections through MapProjectionBase.create with the reference points of a map file:
 * a map of 1000x1000 px from 47.40N 8.50E (top left) to 47.35N 8.60E (bottom right); the known
 * point is Zürich, 47.3769N 8.5417E.
 */
public class MapProjectionTest
{
   private static final Coordinate P = new Coordinate(47.3769, 8.5417, 0f);

   private static ReferenceSection[] sections() throws Exception
   {
      // x, y, latitude, longitude of top left, top right, bottom right (as in map.mf)
      return new ReferenceSection[] { new ReferenceSection("0,0,47.40,8.50, 1000,0,47.40,8.60, 1000,1000,47.35,8.60") };
   }

   private static void assertPixel(int x, int y, int[] xy, int tolerance)
   {
      assertEquals("x", x, xy[0], tolerance);
      assertEquals("y", y, xy[1], tolerance);
   }

   private static void assertBack(MapProjectionBase proj, int[] xy, double tolerance)
   {
      assertBack(proj.toCoordinate(xy[0], xy[1]), tolerance);
   }

   private static void assertBack(Coordinate c, double tolerance)
   {
      assertEquals(P.getLatitude(), c.getLatitude(), tolerance);
      assertEquals(P.getLongitude(), c.getLongitude(), tolerance);
   }

   @Test
   public void utm()
   {
      MapProjectionBase proj = create("UTM,WGS84,9");
      assertTrue(proj instanceof TransversalMercatorProjection);
      assertPixel(0, 0, proj.toXyPoint(new Coordinate(47.40, 8.50, 0f)), 0);
      assertPixel(1000, 1000, proj.toXyPoint(new Coordinate(47.35, 8.60, 0f)), 0);
      int[] xy = proj.toXyPoint(P);
      assertPixel(417, 462, xy, 0);
      assertBack(proj, xy, 1e-4);
   }

   @Test
   public void ch1903()
   {
      MapProjectionBase proj = create("CH1903");
      int[] xy = proj.toXyPoint(P);
      assertPixel(417, 463, xy, 0);
      assertBack(proj, xy, 1e-4);
   }

   @Test
   public void legacy()
   {
      // pixel from the distances to the reference points
      MapProjectionBase proj = create("LEGACY");
      assertPixel(1000, 1000, proj.toXyPoint(new Coordinate(47.35, 8.60, 0f)), 1);
      assertPixel(417, 462, proj.toXyPoint(P), 2);
      // the section's UTM frame (UTMUtils): zone, and a pixel back to its coordinate
      ReferenceSection s = proj.mRefsection;
      assertEquals(32, s.mUtmZone);
      Coordinate c = s.toCoordinate(1000, 1000);
      assertEquals(47.35, c.getLatitude(), 3e-4);
      assertEquals(8.60, c.getLongitude(), 3e-4);
      assertBack(proj.mRefsection.toCoordinate(417, 462), 3e-4);
   }

   @Test
   public void legacyFromCornerPoints() throws Exception
   {
      // the one section of a version 2 manifest, made from its corner keys
      ReferenceSection s = new ReferenceSection(new int[] { 0, 1000, 1000 }, new int[] { 0, 0, 1000 }, new Coordinate[] {
            new Coordinate(47.40, 8.50, 0f), new Coordinate(47.40, 8.60, 0f), new Coordinate(47.35, 8.60, 0f) });
      MapProjectionBase proj = MapProjectionBase.create("LEGACY", new ReferenceSection[] { s });
      assertPixel(417, 462, proj.toXyPoint(P), 2);
      assertBack(s.toCoordinate(417, 462), 3e-4);
   }

   @Test
   public void polynom()
   {
      // lat = 47.4 - 0.00005 y, lon = 8.5 + 0.0001 x, and the inverse
      StringBuffer b = new StringBuffer("POLY");
      double[][] coeff = { { 47.4, 0, -0.00005 }, { 8.5, 0.0001, 0 }, { -85000, 0, 10000 }, { 948000, -20000, 0 } };
      for (int i = 0; i < 4; i++)
      {
         for (int j = 0; j < 9; j++)
         {
            b.append(',').append(j < 3 ? coeff[i][j] : 0);
         }
      }
      MapProjectionBase proj = create(b.toString());
      int[] xy = proj.toXyPoint(P);
      assertPixel(417, 462, xy, 0);
      assertBack(proj, xy, 1e-6);
   }

   @Test
   public void geo()
   {
      // cells of 0.0001 degrees from the top left reference point
      MapProjectionBase proj = create("GEO,0,0.0001");
      int[] xy = proj.toXyPoint(P);
      assertPixel(417, 231, xy, 0);
      assertBack(proj, xy, 1e-6);
   }

   @Test
   public void unknownProjectionIsRefused() throws Exception
   {
      try
      {
         MapProjectionBase.create("LAMBERT,1", sections());
      }
      catch (Exception e)
      {
         assertTrue(e.getMessage().startsWith("Projection not found"));
         return;
      }
      throw new AssertionError("LAMBERT accepted");
   }

   private static MapProjectionBase create(String projection)
   {
      try
      {
         return MapProjectionBase.create(projection, sections());
      }
      catch (Exception e)
      {
         throw new AssertionError(projection + ": " + e);
      }
   }
}
