/*
 * Checks that files missing under the app's net/ folder are fetched from the server that NetStub
 * starts and are then stored locally. The setup starts the server, then the map test environment,
 * then NetContentLoader, in that order. The tests reach the loader through MapLoader and FileDB
 * reads on net/ paths. They compare the served bytes with what was read and with the stored file,
 * and check that a 404 stores nothing and leaves later fetches working.
 */
package fendelor.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import fendelor.apps.common.Application;
import fendelor.map.MapLoader;
import fendelor.map.MapTestSupport;
import fendelor.testutil.NetStub;
import fendelor.util.StringHelper;

/**
 * Net maps: files missing under <app>/net/ are fetched from the net-content stand-in
 * (stubs/server/net) through NetContentLoader's own HTTP over socket:// and stored.
 */
public class NetContentLoaderTest
{
   /**
    * The tile's path relative to net/, the same on the server and under the local app folder.
    */
   private static final String TILE = "256x256/maps/netzkarte/netzkarte0/tiles/map_0_0.npg";

   @BeforeClass
   public static void setUp() throws Exception
   {
      NetStub.start(false);
      MapTestSupport.start();
      NetContentLoader.initStatic();
   }

   private static String net(String rel) throws Exception
   {
      // The program's own path to a net/ file; ensureSlashAtTheEnd avoids a missing separator
      // before "net/".
      return StringHelper.ensureSlashAtTheEnd(Application.getInstance().getDirectory("app")) + "net/" + rel;
   }

   private static File local(String rel) throws Exception
   {
      // The same file on the real file system, so the tests can check what was stored.
      return new File(MapTestSupport.dir("app"), "net/" + rel);
   }

   @Test
   public void netMapListIsFetchedAndStored() throws Exception
   {
      // Listing the map names fetches and stores the net map list properties.mf.
      MapLoader.MapEntry[] maps = MapLoader.getMapNames();
      assertEquals(1, maps.length);
      assertEquals("Netzkarte", maps[0].mName);
      assertEquals("netzkarte", maps[0].mFile);
      assertTrue(local("properties.mf").isFile());
   }

   @Test
   public void atlasMapDescriptorAndTileAreFetchedAndStored() throws Exception
   {
      // Requesting the descriptor fetches the atlas file and the descriptor of its map.
      MapLoader.requestDownloadMapDescriptor("netzkarte");
      assertTrue(local("256x256/maps/netzkarte/atlas.mf").isFile());
      assertTrue(local("256x256/maps/netzkarte/netzkarte0/map.mf").isFile());

      // a tile read through FileDB under /navbr/net/ is fetched on the way
      InputStream is = FileDB.getFile(net(TILE), null, FileDB.FILE_MODE);
      assertNotNull(is);
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      // Reads until read returns 0 or -1 and collects everything.
      for (int n; (n = is.read(buf)) > 0;)
      {
         bo.write(buf, 0, n);
      }
      is.close();
      // The server serves this file from the stubs folder, so these are the expected bytes.
      byte[] served = Files.readAllBytes(new File("stubs/server/net/" + TILE).toPath());
      assertArrayEquals(served, bo.toByteArray());
      // The stored copy must match too, not only the returned stream.
      assertArrayEquals(served, Files.readAllBytes(local(TILE).toPath()));
   }

   /** A file the server lacks (404): nothing is stored, and the next file still comes. */
   @Test
   public void missingFileGivesNoneAndTheNextStillComes() throws Exception
   {
      // The server answers 404, so there is no stream and no local file.
      assertNull(FileDB.getFile(net("256x256/maps/nirgends/map.mf"), null, FileDB.FILE_MODE));
      assertFalse(local("256x256/maps/nirgends/map.mf").exists());
      // Removes the local copy so that the next call has to fetch it again.
      if (FileIo.exists(net("256x256/maps/netzkarte/netzkarte0/map.mf")))
      {
         FileIo.delete(net("256x256/maps/netzkarte/netzkarte0/map.mf"));
      }
      // A successful fetch right after the 404 shows that the failure left the loader usable.
      assertNotNull(NetContentLoader.getInstance().getFile(net("256x256/maps/netzkarte/netzkarte0/map.mf")));
   }
}
