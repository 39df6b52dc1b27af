package fendelor.apps.navBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import fendelor.map.MapAtlas;
import fendelor.map.MapDescriptorBase;
import fendelor.map.MapTestSupport;
import fendelor.testutil.Emu;
import fendelor.util.PropertyManagerMe;

/** The start opens the map of the last session again, on a new VM without a position of its own. */
public class LastMapTest
{
   @Test
   public void startReopensTheLastMap() throws Exception
   {
      final NavBrowser nb = StartedApp.toTerms(NavBrowser.class.getName());
      MapTestSupport.copy("map/navbr/maps/testkarte", new File(Emu.root(), "navbr/maps/testkarte"));
      // what the last session left: the scanned map list, its map and place
      MapDescriptorBase[] maps = MapAtlas.getMaps(7);
      assertEquals(1, maps.length);
      PropertyManagerMe.getInstance().setProperty("last map", maps[0].getMapId());
      PropertyManagerMe.getInstance().setProperty("last location",
            new fendelor.location.Coordinate(47.98, 11.04, 0f).toString(1));
      StartedApp.accept(nb);
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return !nb.mMapCanvas.isClosed();
         }
      }, 10000));
      assertEquals("Testkarte", nb.mMapCanvas.getOpenedMap().mMapNickName);
      assertEquals(maps[0].getMapId(), PropertyManagerMe.getInstance().getProperty("last map"));
   }
}
