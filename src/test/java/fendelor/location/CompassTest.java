package fendelor.location;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * Compass.evalCompass: the course of the fixes turns the map (orientation 0 = north up,
 * 3 = south up, 5 and 6 = west and east up).
 */
public class CompassTest
{
   /** A fix at lat/lon, moving at 5 m/s with the given course (NaN: none). */
   private static ILocation fix(final double lat, final double lon, final float course)
   {
      final Coordinate c = new Coordinate(lat, lon, 0f);
      return new ILocation()
      {
         public Coordinate getLocation()
         {
            return c;
         }

         public float getPrecision()
         {
            return 0;
         }

         public boolean isComplete()
         {
            return true;
         }

         public boolean hasLocation()
         {
            return true;
         }

         public float getCourse()
         {
            return course;
         }

         public float getSpeed()
         {
            return 5;
         }

         public int getQualityLevel()
         {
            return 4;
         }

         public int getSatelliteCount()
         {
            return 8;
         }
      };
   }

   /** Drives n fixes along a straight line, 0.0001 degrees apart. */
   private static void drive(double lat, double lon, double dLat, double dLon, float course, int n)
   {
      for (int i = 0; i < n; i++)
      {
         Compass.evalCompass(fix(lat + i * dLat, lon + i * dLon, course));
      }
   }

   @Before
   public void northUp()
   {
      Compass.enableCompass(false);
      Compass.setOrientation(0);
   }

   @Test
   public void courseTurnsTheMap()
   {
      Compass.enableCompass(true);
      Compass.setOrientationMode(1);
      drive(47.40, 8.50, -0.0001, 0, 180f, 30);
      assertEquals(3, Compass.getOrientation());
      drive(47.40, 8.50, 0.0001, 0, 0f, 30);
      assertEquals(0, Compass.getOrientation());
      // mode 2 also turns east or west up
      Compass.setOrientationMode(2);
      drive(47.40, 8.50, 0, 0.0001, 90f, 30);
      assertEquals(6, Compass.getOrientation());
   }

   @Test
   public void mapStaysNorthUpWithoutCompassOrInMode0()
   {
      Compass.setOrientationMode(1);
      drive(47.40, 8.50, -0.0001, 0, 180f, 30);
      assertEquals(0, Compass.getOrientation()); // compass off
      Compass.enableCompass(true);
      Compass.setOrientationMode(0);
      drive(47.40, 8.50, -0.0001, 0, 180f, 30);
      assertEquals(0, Compass.getOrientation());
   }
}
