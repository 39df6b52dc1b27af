package fendelor.apps.navBrowser;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import fendelor.map.MapTestSupport;
import fendelor.testutil.Emu;
import fendelor.util.PropertyManagerMe;

/**
 * "Autom. Kartenwechsel": two maps side by side (West, Ost); the GPS goes west over the left edge
 * of Ost at mid latitude, and the program opens West, which holds the position.
 */
public class AutoMapChangeTest
{
   @Test
   public void leavingTheMapOverItsLeftEdgeOpensTheWesternNeighbour() throws Exception
   {
      // one fix a second from 11.052 to 11.047 east, at 47.985 north (Ost begins at 11.05)
      File nmea = File.createTempFile("west", ".nmea");
      FileWriter w = new FileWriter(nmea);
      for (int i = 0; i < 6; i++)
      {
         String lon = String.format(java.util.Locale.ROOT, "011%07.4f", 3.12 - i * 0.06);
         w.write("$GPRMC,1200" + (10 + i) + ".00,A,4759.1000,N," + lon + ",E,3.0,270.0,171226,,,A\n");
      }
      w.close();
      System.setProperty("stub.jsr179.nmea", nmea.getPath());
      final NavBrowser nb = StartedApp.toTerms(NavBrowser.class.getName());
      File maps = new File(Emu.root(), "navbr/maps");
      map(maps, "West", 11.0, 11.05);
      map(maps, "Ost", 11.05, 11.1);
      PropertyManagerMe.getInstance().setProperty("map next", "true"); // Autom. Kartenwechsel
      StartedApp.accept(nb);
      StartedApp.openFromKarten(nb, "Ost");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return !nb.mMapCanvas.isClosed() && "Ost".equals(nb.mMapCanvas.getOpenedMap().mMapNickName);
         }
      }, 10000));
      // "Position" starts the GPS; the map follows it
      StartedApp.select(nb.getMenu(), "Position");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return !nb.mMapCanvas.isClosed() && "West".equals(nb.mMapCanvas.getOpenedMap().mMapNickName);
         }
      }, 20000));
   }

   /** A map of 1024 x 768 pixels (4 x 3 tiles) from 48.0 to 47.97 north, lonW to lonE east. */
   static void map(File maps, String name, double lonW, double lonE) throws Exception
   {
      MapTestSupport.write(new File(maps, name.toLowerCase() + "/map.mf"), "Version=3\nMapNickName=" + name + "\nMapIcon=l_MAP.png\nMapName=" + name
            + "\nMapPrefix=map\nMapPath=tiles/\nMapWidth=1024\nMapHeight=768\nTiledColumns=4\nTiledRows=3\n"
            + "TiledWidth=256\nTiledHeight=256\nRefSection0=0,0,48.0," + lonW + ",1024,0,48.0," + lonE + ",1024,768,47.97,"
            + lonE + "\n");
   }
}
