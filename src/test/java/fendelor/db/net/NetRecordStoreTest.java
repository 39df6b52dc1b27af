/*
 * Checks the "/net" source of FileRecordEnumerationFactory, which turns a search key into place
 * records fetched from the local server that NetStub starts once for the class. Each test builds a
 * fresh enumeration from a key and walks it. A hit gives records whose key is the place name and
 * whose value is UTF-8 text "(lat;lon)". An unknown key and a server error both give an empty
 * enumeration, with no exception.
 */
package fendelor.db.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import fendelor.db.FileRecord;
import fendelor.db.FileRecordEnumeration;
import fendelor.db.FileRecordEnumerationFactory;
import fendelor.testutil.NetStub;

/** "Ortsuche" with the "/net" source, against the location-search stand-in (stubs/server/places.txt). */
public class NetRecordStoreTest
{
   /**
    * Runs once before any test, because every enumeration queries the server.
    */
   @BeforeClass
   public static void server() throws Exception
   {
      NetStub.start(false);
   }

   @Test
   public void netSourceReturnsThePlacesOfTheKey() throws Exception
   {
      FileRecordEnumeration e = FileRecordEnumerationFactory.create("/net", "M\u00fc");
      assertTrue(e.hasNextElement());
      FileRecord r = e.getNextRecord();
      assertEquals("M\u00fcnchen", r.getKey());
      // The value is raw bytes, so it is decoded as UTF-8 before it is compared with the
      // coordinate text.
      assertEquals("(48.1372;11.5756)", new String(r.getValue(), "UTF-8"));
      assertFalse(e.hasNextElement());
   }

   @Test
   public void unknownKeyGivesNone() throws Exception
   {
      assertFalse(FileRecordEnumerationFactory.create("/net", "Xanadu").hasNextElement());
   }

   /** The server's "ERROR <msg>" answer (here to an empty key) is no failure, just no places. */
   @Test
   public void serverErrorGivesNone() throws Exception
   {
      assertFalse(FileRecordEnumerationFactory.create("/net", "").hasNextElement());
   }

   @Test
   public void severalPlacesAreWalkedForwardAndBack() throws Exception
   {
      // The lowercase key "m" yields both entries, first München and then Murnau.
      FileRecordEnumeration e = FileRecordEnumerationFactory.create("/net", "m");
      assertEquals("M\u00fcnchen", e.getNextRecord().getKey());
      // After the first getNextRecord the cursor stands on the first record, so there is nothing
      // before it.
      assertFalse(e.hasPreviousElement());
      assertEquals("Murnau", e.getNextRecord().getKey());
      assertFalse(e.hasNextElement());
      assertTrue(e.hasPreviousElement());
      // Stepping back from Murnau returns the earlier record again.
      assertEquals("M\u00fcnchen", e.getPreviousRecord().getKey());
   }
}
