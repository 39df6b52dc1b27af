/*
 * Feeds fixed NMEA sentences through the receiver stack and checks the resulting location, then
 * checks ProtocolHandler.readSentence on its own. The first test subclasses GpsReceiverBase so
 * that it reads from a LinesReader, which repeats a GGA and an RMC line every 50 ms. It waits up
 * to 5 s for a listener to see a location marked as new RMC, and stops the receiver in all cases.
 * The other tests call readSentence directly to check checksum refusal, truncation and the mapping
 * from RMC mode to quality.
 */
package fendelor.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import fendelor.gui.GuiMaster;
import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;
import fendelor.protocol.nmea0183.ProtocolHandler;
import fendelor.protocol.nmea0183.SentenceBase;
import fendelor.testutil.Emu;

/**
 * NMEA input: $GPGGA/$GPRMC lines from a GPS reader through the NMEA ProtocolHandler and
 * GpsReceiverBase to an ILocationListener; the sentence rules (checksum, RMC mode).
 */
public class NmeaTest
{
   /**
    * 4722.6140 N is 47° + 22.614'/60 = 47.3769°, and 00832.5020 E is 8° + 32.502'/60 = 8.5417°;
    * the tests assert these values.
    */
   static final String GGA = nmea("GPGGA,101500.00,4722.6140,N,00832.5020,E,1,06,1.2,412.5,M,47.0,M,,");
   static final String RMC = nmea("GPRMC,101500.00,A,4722.6140,N,00832.5020,E,10.0,123.4,171226,,,A");

   /** Appends the checksum: XOR of all characters between '$' and '*'. */
   static String nmea(String body)
   {
      int c = 0;
      for (int i = 0; i < body.length(); i++)
      {
         c ^= body.charAt(i);
      }
      // OR-ing with 0x100 and dropping the first hex digit always leaves two digits with a leading
      // zero, for example c = 0x0A gives "10a", then "0a", then "0A".
      String hex = Integer.toHexString(0x100 | c).substring(1).toUpperCase();
      return "$" + body + "*" + hex;
   }

   /** A GPS that sends the same lines again and again, one every 50 ms. */
   static class LinesReader implements IGpsReader
   {
      private final String[] mLines;
      private int mNext;

      LinesReader(String[] lines)
      {
         mLines = lines;
      }

      public String readLine() throws java.io.IOException
      {
         try
         {
            // The sleep paces the lines. An interruption becomes an IOException, so the caller
            // sees it as a failed read.
            Thread.sleep(50);
         }
         catch (InterruptedException e)
         {
            throw new java.io.IOException("interrupted");
         }
         // The index cycles through the lines, so the receiver keeps getting GGA then RMC for as
         // long as it reads.
         return mLines[mNext++ % mLines.length];
      }

      public boolean supportLines()
      {
         return true;
      }

      public InputStream getInputStream()
      {
         // Returns no stream. Reading goes through readLine, because supportLines reports true.
         return null;
      }

      public OutputStream getOutputStream()
      {
         return null;
      }

      public void close()
      {
      }

      public void fromString(String s)
      {
      }
   }

   @BeforeClass
   public static void startEmu() throws Exception
   {
      Emu.start();
      GuiMaster.setDefaultDisplay(Emu.display());
   }

   @Test
   public void ggaAndRmcReachTheListener() throws Exception
   {
      // The anonymous subclass only supplies the NMEA handler and the line reader; connect and
      // stop come from GpsReceiverBase.
      GpsReceiverBase receiver = new GpsReceiverBase()
      {
         protected IGpsProtocolHandler createProtocolHandler()
         {
            return new ProtocolHandler();
         }

         protected IGpsReader createReader(int mode)
         {
            return new LinesReader(new String[] { GGA, RMC });
         }

         public void dbgSetProperty(String name, Object value)
         {
         }
      };
      // A one-element array lets the inner listener hand the location back to the test thread.
      final ILocation[] got = new ILocation[1];
      receiver.addLocationListener(new ILocationListener()
      {
         public int getPriority()
         {
            return 1;
         }

         public void locationUpdated(LocationProvider ctx, ILocation location)
         {
            if (location != null)
            {
               got[0] = location;
            }
         }
      });
      // connect starts reading in the background, so the test has to poll for the result.
      receiver.connect(IGpsReceiver.MODE_SEARCH);
      try
      {
         // Waits for a location flagged as new RMC, because speed and course come only from the
         // RMC line; a GGA-only location would fail the later asserts.
         assertTrue(Emu.waitFor(new Emu.Condition()
         {
            public boolean holds()
            {
               return got[0] != null && ((IGpsInformation) got[0]).isNewGpRmc();
            }
         }, 5000));
      }
      finally
      {
         // Stopping in finally ends the reader even when the wait fails.
         receiver.stop();
      }
      ILocation l = got[0];
      assertEquals(47.376900, l.getLocation().getLatitude(), 1e-5);
      assertEquals(8.541700, l.getLocation().getLongitude(), 1e-5);
      assertEquals(412, l.getLocation().getAltitude(), 0); // whole metres plus "alt_adjustment" 0
      assertEquals(5.144, l.getSpeed(), 0.001); // 10 knots in m/s
      assertEquals(123.4, l.getCourse(), 0.001);
      assertEquals(IGpsInformation.QUALITY_NORMAL, ((IGpsInformation) l).getQuality());
      assertEquals(4, l.getQualityLevel()); // 6 satellites
      assertEquals(6, l.getSatelliteCount());
      assertEquals(3, receiver.getState()); // stopped
   }

   @Test
   public void sentenceWithWrongChecksumIsRefused() throws Exception
   {
      ProtocolHandler ph = new ProtocolHandler();
      // Replaces the last two characters, the checksum, with "00", which the assertNull below
      // shows does not match the body.
      String bad = GGA.substring(0, GGA.length() - 2) + "00";
      assertNull(ph.readSentence(new String[] { bad }));
      SentenceBase s = ph.readSentence(new String[] { GGA });
      assertNotNull(s);
      assertEquals(412.5, s.getLocation().getAltitude(), 0.01);
      // a later sentence with a wrong checksum does not change the position
      String moved = nmea("GPGGA,101501.00,4800.0000,N,00900.0000,E,1,06,1.2,500.0,M,47.0,M,,");
      // Whatever is returned after a refused line still holds the last accepted position, 47.3769,
      // not the moved 48.0.
      s = ph.readSentence(new String[] { moved.substring(0, moved.length() - 2) + "00" });
      assertEquals(47.3769, s.getLocation().getLatitude(), 1e-4);
   }

   @Test
   public void sentenceCutOffInTheChecksumIsDropped() throws Exception
   {
      // a serial line can end one character after the '*'
      assertNull(new ProtocolHandler().readSentence(new String[] { GGA.substring(0, GGA.length() - 1) }));
   }

   @Test
   public void rmcModeGivesQuality() throws Exception
   {
      // NMEA 4.1 RMC: mode indicator, then navigational status
      String[] modes = { "A", "D", "E", "N", "S" };
      // Qualities that are expected for modes A, D, E, N and S, in the same order.
      int[] quality = { 2, 2, 1, 0, -1 };
      for (int i = 0; i < modes.length; i++)
      {
         // ",V" adds the navigational status field after the mode, as in the NMEA 4.1 layout.
         String rmc = nmea("GPRMC,101500.00,A,4722.6140,N,00832.5020,E,10.0,123.4,171226,,," + modes[i] + ",V");
         SentenceBase s = new ProtocolHandler().readSentence(new String[] { rmc });
         assertEquals("mode " + modes[i], quality[i], s.getQuality());
      }
   }
}
