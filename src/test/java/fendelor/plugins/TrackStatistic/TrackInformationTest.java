package fendelor.plugins.TrackStatistic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import fendelor.apps.common.Application;
import fendelor.map.MapTestSupport;
import fendelor.track.Track;

/**
 * Length, climb and duration of a loaded track as the Track Info plugin shows them.
 */
public class TrackInformationTest
{
   @Test
   public void showsLengthClimbAndDurationOfALoadedTrack() throws Exception
   {
      MapTestSupport.start();
      MapTestSupport.copy("track/test.trk", new java.io.File(MapTestSupport.dir("tracks"), "info.trk"));
      // 4 steps of 0.001 degrees (111.2 m) north, heights 500 520 560 550 600 (the distance
      // counts the height difference too), 1200 s
      Track t = new Track(Application.getInstance().getDirectory("tracks") + "info.trk");
      TrackInformation info = new TrackInformation();
      info.update(t);
      assertEquals(464.7f, info.mLength, 1f);
      assertEquals("0.46", info.getLength());
      // the dip to 550 is left out: 500 -> 520 -> 560 -> 600
      assertEquals(100, info.mAltitude);
      assertEquals(1200, info.mDuration);
      assertEquals("20:00", info.getDuration());
   }
}
