/*
 * Drives the statistic provider through its GPS listener with hand-built fixes and checks the
 * values it derives from them. The first 16 identical fixes leave the distance at its suspended
 * value, though the update time is already set. The next five fixes walk south at a steady speed
 * while climbing, so speed, distance and altitude values can be checked against exact numbers.
 * Three more fixes show that the maximum pace keeps the fastest speed. The last steps check lookup
 * at the value count and that disabling one value drops it from the enabled list.
 */
package fendelor.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import fendelor.location.Coordinate;
import fendelor.location.ILocation;
import fendelor.statistic.values.StatisticValueAltitude;
import fendelor.statistic.values.StatisticValueAltitudeGain;
import fendelor.statistic.values.StatisticValueAltitudeMax;
import fendelor.statistic.values.StatisticValueDistanceStart;
import fendelor.statistic.values.StatisticValuePaceMax;
import fendelor.statistic.values.StatisticValueSpeed;
import fendelor.statistic.values.StatisticValueSpeedMax;

/**
 * StatisticProvider fed with location updates through its GPS listener: the first 16 updates
 * after start are skipped, then speed, distance and altitude values follow the updates.
 */
public class StatisticProviderTest
{
   /** A GPS fix as the location provider hands it on. */
   static class Fix implements ILocation
   {
      /**
       * Position and speed (in m/s) are handed out by getLocation and getSpeed; every other getter
       * returns a constant.
       */
      final Coordinate mC;
      final float mSpeed;

      Fix(double lat, double lon, float alt, float speed)
      {
         mC = new Coordinate(lat, lon, alt);
         mSpeed = speed;
      }

      public Coordinate getLocation()
      {
         return mC;
      }

      public float getPrecision()
      {
         return 5f;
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
         return 0f;
      }

      public float getSpeed()
      {
         return mSpeed;
      }

      public int getQualityLevel()
      {
         return 3;
      }

      public int getSatelliteCount()
      {
         return 8;
      }
   }

   @Test
   public void locationUpdatesGiveSpeedDistanceAndAltitudeGain() throws Exception
   {
      StatisticProvider p = (StatisticProvider) StatisticProvider.getInstance();
      StatisticProvider.GPSListener gps = p.new GPSListener();
      for (int i = 0; i < 16; i++)
      {
         gps.locationUpdated(null, new Fix(48.0, 11.0, 900f, 30f));
      }
      // Fetched once and read again after later updates, so the provider must update this object
      // in place.
      AStatisticValue distance = p.getStatistcValue(StatisticValueDistanceStart.KEY);
      assertEquals(-3000000, distance.getIntValue()); // still suspended
      assertTrue(p.getUpdateTime() > 0);

      // 5 fixes 0.0002 degrees (22 m) apart, 2 m higher each, 1.5 m/s
      for (int i = 0; i < 5; i++)
      {
         gps.locationUpdated(null, new Fix(47.99 - i * 0.0002, 11.02, 500f + 2 * i, 1.5f));
      }
      // 1.5 m/s times 3.6 gives 5.4 km/h, for both the current and the maximum speed.
      assertEquals(5.4f, p.getStatistcValue(StatisticValueSpeed.KEY).getFloatValue(), 0.01f);
      assertEquals(5.4f, p.getStatistcValue(StatisticValueSpeedMax.KEY).getFloatValue(), 0.01f);
      assertEquals(4 * 22, distance.getIntValue());
      // The fifth fix is at 500 + 2 * 4 = 508 m, and its four rises of 2 m give the gain of 8.
      assertEquals(508, p.getStatistcValue(StatisticValueAltitude.KEY).getIntValue());
      assertEquals(508, p.getStatistcValue(StatisticValueAltitudeMax.KEY).getIntValue());
      assertEquals(8, p.getStatistcValue(StatisticValueAltitudeGain.KEY).getIntValue());

      // the max. pace is the fastest one: 7.2 km/h = 8.33 min/km, not the slower 4.32 km/h or a stop
      gps.locationUpdated(null, new Fix(47.9890, 11.02, 508f, 2f));
      // 60 divided by 4.32 km/h is 13.89 min/km, a slower pace than 8.33, so the maximum must
      // stay.
      gps.locationUpdated(null, new Fix(47.9889, 11.02, 508f, 1.2f));
      gps.locationUpdated(null, new Fix(47.9889, 11.02, 508f, 0f));
      assertEquals(8.33f, p.getStatistcValue(StatisticValuePaceMax.KEY).getFloatValue(), 0.01f);

      assertNull(p.getStatistcValue(p.getNumberOfValue()));
      p.disableStatisticValue(StatisticValueSpeed.KEY);
      assertFalse(p.getStatistcValue(StatisticValueSpeed.KEY).isEnabled());
      assertEquals(p.getNumberOfValue() - 1, p.getStatistcValues(StatisticProvider.ENABLED).length);
      // Re-enabled so the speed value is enabled again when the test ends.
      p.enableStatisticValue(StatisticValueSpeed.KEY);
   }
}
