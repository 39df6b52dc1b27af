/*
 * Copies a bundled data.bin to navbr/db/orte/b/e under the emulator root, then searches through
 * FileRecordEnumerationFactory.create with the folder URL and a search text. The folder path
 * follows the first two letters of the text. The search "berlin" reaches b/e, while "Zug" finds no
 * folder. One test writes its own data.bin under m/ü to check a non-ASCII second letter.
 */
package fendelor.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import fendelor.testutil.Emu;

/**
 * The location search of a local database folder (<db>/<k0>/<k1>/data.bin) as
 * LocationSearchDialog runs it, through FileRecordEnumerationFactory and MicroEmulator's JSR-75.
 */
public class LocationDbSearchTest
{
	@BeforeClass
	public static void copyDb() throws Exception
	{
		Emu.start();
		File f = new File(Emu.root(), "navbr/db/orte/b/e/data.bin");
		f.getParentFile().mkdirs();
		InputStream in = LocationDbSearchTest.class.getResourceAsStream("/locdb/b/e/data.bin");
		FileOutputStream out = new FileOutputStream(f);
		byte[] b = new byte[256];
		// The loop copies in 256-byte chunks until read returns 0 or -1.
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		out.close();
		in.close();
	}

	@Test
	public void keyGivesStoredCoordinateMissingKeyGivesNone() throws Exception
	{
		String db = Emu.url("navbr/db/orte/");
		// The lower-case "berlin" finds the key "Berlin", so the match ignores case here.
		FileRecordEnumeration e = FileRecordEnumerationFactory.create(db, "berlin");
		assertTrue(e.hasNextElement());
		FileRecord r = e.getNextRecord();
		assertEquals("Berlin", r.getKey());
		assertEquals("(52.52;13.405)", new String(r.getValue(), "UTF-8"));
		// Exactly one record matches, so the enumeration is empty after it.
		assertFalse(e.hasNextElement());

		// "Berx" reaches the b/e folder but matches no key in it.
		assertFalse(FileRecordEnumerationFactory.create(db, "Berx").hasNextElement());
		// no folder for the first two letters
		assertFalse(FileRecordEnumerationFactory.create(db, "Zug").hasNextElement());
	}

	@Test
	public void keyWithAnUmlautIsFound() throws Exception
	{
		File f = new File(Emu.root(), "navbr/db/orte/m/\u00fc/data.bin");
		f.getParentFile().mkdirs();
		// The record layout written here is an int 0, the key via writeUTF, then the value's
		// length and bytes, and a closing int -1.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		out.writeInt(0);
		out.writeUTF("M\u00fcnchen");
		byte[] v = "(48.14;11.58)".getBytes("UTF-8");
		out.writeInt(v.length);
		out.write(v);
		out.writeInt(-1);
		out.close();
		// The prefix "Mün" is enough to find the key "München".
		FileRecordEnumeration e = FileRecordEnumerationFactory.create(Emu.url("navbr/db/orte/"), "M\u00fcn");
		assertTrue(e.hasNextElement());
		assertEquals("M\u00fcnchen", e.getNextRecord().getKey());
	}
}
