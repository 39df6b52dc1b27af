/*
 * Stand-in for the servers the code names, none of which exists here: one small HTTP/1.1 server on
 * a loopback address that does the work from a data folder (stubs/server):
 *  - location search   GET  /service/LocationSearch?key=<hex>  from places.txt ("Name;lat;lon")
 *  - tour search       POST /tracks/DemoTrackSearch.jsp        from the file names in tours/,
 *                      GET  /tracks/files/<name>               serves those files
 *  - net content       GET  /net/<path>                        files under net/, else 404
 *  - HTTP NMS / live tracking: any other POST with an "NMS" header; its t/loc/msg are recorded
 *  - licence server    POST /app/GetLicense over TLS           always refuses, delivers no licence
 * The code's host names reach it through the JVM setting -Djdk.net.hosts.file=<hosts file>; the
 * server binds the address that file names. The code's URLs fix the ports (80, and 443 for TLS).
 * A plain socket server and not com.sun.net.httpserver: that one writes "Content-length", and
 * HttpConnectionEx looks the header up as "Content-Length".
 */
package fendelor.stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class StubServer
{
   /** Password of the generated TLS key store; clients pass it as javax.net.ssl.trustStorePassword. */
   public static final String STORE_PASSWORD = "changeit";

   private final File mData;
   private final InetAddress mAddress;
   private final List<String> mHosts = new ArrayList<String>();
   private final List<ServerSocket> mListeners = new ArrayList<ServerSocket>();
   /** The t/loc/msg headers of every HTTP NMS received, one "t=…;loc=…;msg=…" string each. */
   public final List<String> mNmsReceived = Collections.synchronizedList(new ArrayList<String>());

   /**
    * Usage: StubServer <data folder> <hosts file>. System properties: stub.http.port (80),
    * stub.https.port (443; -1 = no TLS), stub.keystore (the TLS key store it writes, default
    * <tmp>/stub-server.p12; the app's JVM trusts it with -Djavax.net.ssl.trustStore=<it>).
    */
   public static void main(String[] args) throws Exception
   {
      StubServer s = new StubServer(new File(args[0]), new File(args[1]));
      File ks = new File(System.getProperty("stub.keystore", new File(System.getProperty("java.io.tmpdir"), "stub-server.p12").getPath()));
      s.start(Integer.getInteger("stub.http.port", 80).intValue(), Integer.getInteger("stub.https.port", 443).intValue(), ks);
      System.out.println("StubServer on " + s.mAddress.getHostAddress() + " for " + s.mHosts);
      Thread.currentThread().join(); // serves until the process is ended
   }

   /** Reads the hosts file: every line "address name…"; the server binds the address of its lines. */
   public StubServer(File data, File hostsFile) throws IOException
   {
      mData = data;
      String addr = null;
      for (String line : Files.readAllLines(hostsFile.toPath()))
      {
         String[] f = line.trim().split("\\s+");
         if (f.length < 2 || f[0].startsWith("#"))
            continue;
         if (addr != null && !addr.equals(f[0]))
            throw new IOException("hosts file names more than one address: " + hostsFile);
         addr = f[0];
         mHosts.addAll(Arrays.asList(f).subList(1, f.length));
      }
      if (addr == null)
         throw new IOException("no address in " + hostsFile);
      mAddress = InetAddress.getByAddress(InetAddress.getByName(addr).getAddress());
      if (!mAddress.isLoopbackAddress())
         throw new IOException("not a loopback address: " + addr);
   }

   public InetAddress getAddress()
   {
      return mAddress;
   }

   /** Listens for plain HTTP on httpPort and, unless httpsPort < 0, for TLS with a key from keyStore. */
   public void start(int httpPort, int httpsPort, File keyStore) throws Exception
   {
      listen(new ServerSocket(httpPort, 50, mAddress), false);
      if (httpsPort >= 0)
         listen(tlsContext(keyStore).getServerSocketFactory().createServerSocket(httpsPort, 50, mAddress), true);
   }

   public void stop()
   {
      for (ServerSocket s : mListeners)
         try
         {
            s.close();
         }
         catch (IOException e)
         {
         }
   }

   /** A self-signed certificate for the host names, made once with the JDK's keytool. */
   private SSLContext tlsContext(File keyStore) throws Exception
   {
      if (!keyStore.exists())
      {
         StringBuilder san = new StringBuilder();
         for (String h : mHosts)
            san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(h);
         String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
         Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-dname",
               "CN=" + mHosts.get(0), "-ext", san.toString(), "-validity", "3650", "-storetype", "PKCS12",
               "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
               .inheritIO().start();
         if (p.waitFor() != 0)
            throw new IOException("keytool failed");
      }
      KeyStore ks = KeyStore.getInstance("PKCS12");
      InputStream in = new FileInputStream(keyStore);
      try
      {
         ks.load(in, STORE_PASSWORD.toCharArray());
      }
      finally
      {
         in.close();
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, STORE_PASSWORD.toCharArray());
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(kmf.getKeyManagers(), null, null);
      return ctx;
   }

   private void listen(final ServerSocket ss, final boolean tls)
   {
      mListeners.add(ss);
      daemon(new Runnable()
      {
         public void run()
         {
            while (!ss.isClosed())
            {
               try
               {
                  final Socket s = ss.accept();
                  daemon(new Runnable()
                  {
                     public void run()
                     {
                        serve(s, tls);
                     }
                  });
               }
               catch (IOException e)
               {
               }
            }
         }
      });
   }

   private static void daemon(Runnable r)
   {
      Thread t = new Thread(r, "StubServer");
      t.setDaemon(true);
      t.start();
   }

   /** One connection: requests one after the other (HTTP/1.1 keep-alive) until the client closes. */
   private void serve(Socket s, boolean tls)
   {
      try
      {
         s.setSoTimeout(60000);
         InputStream in = new BufferedInputStream(s.getInputStream());
         OutputStream out = s.getOutputStream();
         String requestLine;
         // An empty line ends the connection here, whereas an HTTP/1.1 server is to skip an empty
         // line that comes ahead of a request line and go on reading.
         while ((requestLine = readLine(in)) != null && requestLine.length() > 0)
         {
            Map<String, String> headers = new HashMap<String, String>();
            String line;
            while ((line = readLine(in)) != null && line.length() > 0)
            {
               int c = line.indexOf(':');
               if (c > 0)
                  headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
            }
            // The request body is read only by Content-Length. A chunked body (Transfer-Encoding:
            // chunked), which an HTTP/1.1 server has to accept, is not read here, so its bytes
            // would be taken as the next request line.
            byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
            int n = 0;
            while (n < body.length)
            {
               int r = in.read(body, n, body.length - n);
               if (r < 0)
                  throw new IOException("body cut short");
               n += r;
            }
            String[] rl = requestLine.split(" ");
            Response res;
            try
            {
               res = handle(rl[0], rl[1], headers, body, tls);
            }
            catch (Exception e)
            {
               // Any exception from a handler gets a 400 with the message as its body, including
               // one raised inside the server, such as an unreadable data file. HTTP uses 5xx for
               // a failure on the server's side.
               res = new Response(400, "text/plain", String.valueOf(e.getMessage()));
            }
            String head = "HTTP/1.1 " + res.mCode + " " + reason(res.mCode) + "\r\nContent-Type: " + res.mType
                  + "\r\nContent-Length: " + res.mBody.length + "\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(res.mBody);
            out.flush();
            // Only "Connection: close" ends the loop. An HTTP/1.0 request without keep-alive,
            // after which a standard server closes the connection, leaves the connection open here
            // until the client closes it or the 60 s read timeout passes.
            if ("close".equalsIgnoreCase(headers.get("connection")))
               break;
         }
      }
      catch (IOException e)
      {
         // the client went away
      }
      finally
      {
         try
         {
            s.close();
         }
         catch (IOException e)
         {
         }
      }
   }

   private static String readLine(InputStream in) throws IOException
   {
      StringBuilder sb = new StringBuilder();
      int c;
      while ((c = in.read()) >= 0 && c != '\n')
         if (c != '\r')
            sb.append((char) c);
      return c < 0 && sb.length() == 0 ? null : sb.toString();
   }

   private static String reason(int code)
   {
      return code == 200 ? "OK" : code == 404 ? "Not Found" : code == 405 ? "Method Not Allowed" : "Bad Request";
   }

   private static final class Response
   {
      final int mCode;
      final String mType;
      final byte[] mBody;

      Response(int code, String type, byte[] body)
      {
         mCode = code;
         mType = type;
         mBody = body;
      }

      Response(int code, String type, String body)
      {
         this(code, type, body.getBytes(StandardCharsets.UTF_8));
      }
   }

   private static final Response NOT_FOUND = new Response(404, "text/plain", new byte[0]);

   private Response handle(String method, String target, Map<String, String> headers, byte[] body, boolean tls)
         throws Exception
   {
      int q = target.indexOf('?');
      String path = q < 0 ? target : target.substring(0, q);
      String query = q < 0 ? "" : target.substring(q + 1);
      if (tls)
      {
         if (!path.equals("/app/GetLicense"))
            return NOT_FOUND;
         // This 405 carries no Allow header, which HTTP requires in a 405 response.
         return method.equals("POST") ? refuseLicence(body) : new Response(405, "text/plain", new byte[0]);
      }
      if (method.equals("GET") && path.equals("/service/LocationSearch"))
         return locationSearch(query);
      if (method.equals("POST") && path.equals("/tracks/DemoTrackSearch.jsp"))
         return tourSearch(headers, body);
      if (method.equals("GET") && path.startsWith("/tracks/files/"))
         return file(new File(mData, "tours"), path.substring("/tracks/files/".length()));
      if (method.equals("GET") && path.startsWith("/net/"))
         return file(new File(mData, "net"), path.substring("/net/".length()));
      if (method.equals("POST") && headers.containsKey("nms"))
      {
         String rec = "t=" + headers.get("t") + ";loc=" + headers.get("loc") + ";msg=" + headers.get("msg");
         mNmsReceived.add(rec);
         System.out.println("StubServer NMS " + path + " " + rec);
         return new Response(200, "text/plain", "OK");
      }
      return NOT_FOUND;
   }

   /** A file below the folder; nothing outside it, and 404 for what it lacks. */
   private static Response file(File dir, String rel) throws IOException
   {
      File f = new File(dir, rel);
      if (rel.contains("..") || !f.isFile())
         return NOT_FOUND;
      return new Response(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
   }

   // ---- location search: places.txt holds "Name;lat;lon"; a key matches the names it begins

   private Response locationSearch(String query) throws IOException
   {
      String hex = query.startsWith("key=") ? query.substring(4) : "";
      byte[] key = hex2bytes(hex);
      if (key == null || key.length == 0)
         return new Response(200, "text/plain", "ERROR bad key \"" + hex + "\"");
      String k = new String(key, StandardCharsets.UTF_8).trim().toLowerCase(Locale.GERMAN);
      StringBuilder sb = new StringBuilder("OK\r\n");
      for (String line : Files.readAllLines(new File(mData, "places.txt").toPath(), StandardCharsets.UTF_8))
      {
         String[] f = line.split(";");
         if (f.length == 3 && f[0].toLowerCase(Locale.GERMAN).startsWith(k))
            sb.append(bytes2hex(f[0].getBytes(StandardCharsets.UTF_8))).append(';')
                  .append(bytes2hex(("(" + f[1].trim() + ";" + f[2].trim() + ")").getBytes(StandardCharsets.UTF_8)))
                  .append("\r\n");
      }
      return new Response(200, "text/plain", sb.toString());
   }

   private static byte[] hex2bytes(String hex)
   {
      if (hex.length() % 2 != 0)
         return null;
      byte[] b = new byte[hex.length() / 2];
      for (int i = 0; i < b.length; i++)
      {
         int hi = Character.digit(hex.charAt(2 * i), 16);
         int lo = Character.digit(hex.charAt(2 * i + 1), 16);
         if (hi < 0 || lo < 0)
            return null;
         b[i] = (byte) (hi * 16 + lo);
      }
      return b;
   }

   private static String bytes2hex(byte[] b)
   {
      StringBuilder sb = new StringBuilder();
      for (byte x : b)
         sb.append(String.format("%02X", x & 0xff));
      return sb.toString();
   }

   // ---- tour search: the tour's data is its file name, Name_type_diff_exp_alt_len_dur_LOC_flags.ext

   private static Map<String, String> rootAttributes(byte[] xml, final String[] rootName) throws Exception
   {
      final Map<String, String> attrs = new HashMap<String, String>();
      SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml), new DefaultHandler()
      {
         public void startElement(String uri, String local, String qName, Attributes a)
         {
            if (rootName[0] != null)
               return;
            rootName[0] = qName;
            for (int i = 0; i < a.getLength(); i++)
               attrs.put(a.getQName(i), a.getValue(i));
         }
      });
      return attrs;
   }

   private Response tourSearch(Map<String, String> headers, byte[] body) throws Exception
   {
      String[] root = new String[1];
      Map<String, String> req = rootAttributes(body, root);
      if (!"search".equals(headers.get("tracks")) || !"search".equals(root[0]))
         return new Response(400, "text/plain", "no search request");
      String name = req.get("name");
      int area = intAttr(req, "area");
      double[] loc = req.containsKey("location") ? parseLocation(req.get("location")) : null;
      int type = intAttr(req, "type");
      int duration = intAttr(req, "duration");
      int experience = intAttr(req, "experience");
      String host = headers.containsKey("host") ? headers.get("host") : mHosts.get(0);
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<track_list>\n");
      String[] files = new File(mData, "tours").list();
      if (files != null)
      {
         Arrays.sort(files);
         for (String f : files)
         {
            if (!f.endsWith(".trk") && !f.endsWith(".pk"))
               continue;
            String[] t = f.substring(0, f.lastIndexOf('.')).split("_");
            if (t.length < 8)
               continue;
            boolean ok;
            if (name != null)
               ok = plain(unescape(t[0])).indexOf(plain(name)) >= 0;
            else
               ok = area == 0 || loc == null || distanceKm(loc, parseLocation(ddmmss(t[7]))) < area;
            ok &= type == 0 || (type & (1 << (Integer.parseInt(t[1]) - 1))) != 0;
            ok &= duration == 0 || Integer.parseInt(t[6]) <= duration;
            ok &= experience == 0 || Integer.parseInt(t[2]) <= experience;
            if (ok)
               sb.append("<track_item name=\"").append(f).append("\" url=\"http://").append(host)
                     .append("/tracks/files/").append(f).append("\"/>\n");
         }
      }
      sb.append("</track_list>\n");
      return new Response(200, "text/xml; charset=utf-8", sb.toString());
   }

   private static int intAttr(Map<String, String> a, String key)
   {
      String v = a.get(key);
      return v == null || v.length() == 0 ? 0 : Integer.parseInt(v.trim());
   }

   /** The name escapes of the tour file names: +b space, +l '_', +d '.', +p '+', +a/+o/+u/+A/+O/+U umlauts, +s ß. */
   private static String unescape(String s)
   {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         if (c != '+' || i + 1 == s.length())
         {
            sb.append(c);
            continue;
         }
         char e = s.charAt(++i);
         int k = "bldpaouAOUs".indexOf(e);
         sb.append(k < 0 ? e : " _.+\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df".charAt(k));
      }
      return sb.toString();
   }

   /** Lower case with the umlauts spelt out, as the client sends a searched name. */
   private static String plain(String s)
   {
      return s.toLowerCase(Locale.GERMAN).replace("\u00e4", "ae").replace("\u00f6", "oe").replace("\u00fc", "ue")
            .replace("\u00df", "ss");
   }

   /** "475910110130" (ddmmss twice, each optionally with '-') as "47:59:10,11:01:30". */
   private static String ddmmss(String s)
   {
      int lonStart = (s.startsWith("-") ? 7 : 6);
      return dms(s.substring(0, lonStart)) + "," + dms(s.substring(lonStart));
   }

   private static String dms(String s)
   {
      int o = s.startsWith("-") ? 1 : 0;
      return s.substring(0, o + 2) + ":" + s.substring(o + 2, o + 4) + ":" + s.substring(o + 4, o + 6);
   }

   /** "lat,lon", each in decimal degrees or "d:m[:s]". */
   private static double[] parseLocation(String s)
   {
      String[] p = s.split(",");
      return new double[] { degrees(p[0]), degrees(p[1]) };
   }

   private static double degrees(String s)
   {
      String[] p = s.trim().split(":");
      double d = Math.abs(Double.parseDouble(p[0]));
      for (int i = 1; i < p.length; i++)
         d += Double.parseDouble(p[i]) / Math.pow(60, i);
      return p[0].startsWith("-") ? -d : d;
   }

   private static double distanceKm(double[] a, double[] b)
   {
      double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]);
      double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
            + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
      return 2 * 6371.0 * Math.asin(Math.sqrt(h));
   }

   // ---- licence server: every request is refused

   private static Response refuseLicence(byte[] body) throws Exception
   {
      String[] root = new String[1];
      rootAttributes(body, root);
      if (root[0] == null || !root[0].endsWith("Request"))
         return new Response(400, "text/plain", "no licence request");
      String reply = root[0].substring(0, root[0].length() - "Request".length()) + "Response";
      String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + reply + ">\n"
            + "<property name=\"last\" value=\"true\"/>\n<property name=\"error\" value=\"refused\"/>\n"
            + "<dialog id=\"refused\" title=\"Lizenz\"><text text=\"Lizenz-Server: Anfrage abgelehnt.\"/></dialog>\n"
            + "</" + reply + ">\n";
      return new Response(200, "text/xml", xml);
   }
}
