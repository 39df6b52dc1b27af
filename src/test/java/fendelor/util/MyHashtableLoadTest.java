package fendelor.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** MyHashtable.load reads key=value files through fendelor.io.BufferedReader. */
public class MyHashtableLoadTest
{
	@Test
	public void loadSkipsBlankLinesAndSplitsAtFirstEquals() throws Exception
	{
		byte[] file = "a=1\r\n\r\n  b = x=y\n   \nc=\u00e4\rd=".getBytes("ISO-8859-1");
		MyHashtable h = new MyHashtable();
		h.load(new ByteArrayInputStream(file));

		assertEquals(4, h.size());
		assertEquals("1", h.get("a"));
		// the key is trimmed, the value is kept as written
		assertEquals(" x=y", h.get("b"));
		// one char per byte (ISO-8859-1), as LoadableObject writes it; a lone CR ends a line
		assertEquals("\u00e4", h.get("c"));
		assertEquals("", h.get("d"));
	}
}
