package fendelor.testutil;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Random;

import fendelor.stubs.server.StubServer;

/**
 * Starts the server stand-in (stubs/server) in the test JVM, where the code connects: the code's
 * host names are pointed at a loopback address by the setting -Djdk.net.hosts.file, and the
 * server listens there on the ports the code's URLs fix (80, and 443 for the licence server).
 * Unless the JVM already has a hosts file, each JVM takes a loopback address of its own
 * (127.x.y.z, a copy of stubs/server/hosts), so test JVMs running at the same time do not share
 * ports. Call it before anything resolves a host name.
 */
public final class NetStub
{
   private static StubServer mServer;

   private NetStub()
   {
   }

   /** Starts the server once per JVM; with tls also the licence server, trusted by this JVM. */
   public static synchronized StubServer start(boolean tls) throws Exception
   {
      if (mServer != null)
      {
         return mServer;
      }
      File hosts;
      if (System.getProperty("jdk.net.hosts.file") == null)
      {
         Random r = new Random();
         String addr = "127." + (1 + r.nextInt(250)) + "." + r.nextInt(256) + "." + (1 + r.nextInt(250));
         hosts = File.createTempFile("hosts", "");
         hosts.deleteOnExit();
         String text = new String(Files.readAllBytes(new File("stubs/server/hosts").toPath()), "UTF-8");
         Files.write(hosts.toPath(), text.replace("127.0.0.1", addr).getBytes("UTF-8"));
         System.setProperty("jdk.net.hosts.file", hosts.getPath());
      }
      else
      {
         hosts = new File(System.getProperty("jdk.net.hosts.file"));
      }
      mServer = new StubServer(new File("stubs/server"), hosts);
      if (!InetAddress.getByName("maps-service.example").equals(mServer.getAddress()))
      {
         throw new IllegalStateException("host names are not resolved by " + hosts
               + " (was InetAddress used before the setting?)");
      }
      File keyStore = null;
      if (tls)
      {
         keyStore = File.createTempFile("stub", ".p12");
         keyStore.delete();
         keyStore.deleteOnExit();
         System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
         System.setProperty("javax.net.ssl.trustStorePassword", StubServer.STORE_PASSWORD);
      }
      mServer.start(80, tls ? 443 : -1, keyStore);
      return mServer;
   }
}
