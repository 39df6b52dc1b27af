package fendelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Splitting and push-back as gui/doc/MidpDocument and Page use the tokenizer. */
public class StringTokenizerTest
{
	@Test
	public void pageMarksAWordThatDidNotFitAndTheNextPageRereadsIt()
	{
		StringTokenizer t = new StringTokenizer("<b>Hallo  Welt|x", "><| \n\r", true);
		assertEquals("<", t.nextToken());
		assertEquals("b", t.nextToken());
		assertEquals(">", t.nextToken());
		assertEquals("Hallo", t.nextToken());
		t.markToken();
		assertEquals(" ", t.nextToken());
		assertEquals(" ", t.nextToken());
		int pos = t.getTokenPos();
		assertEquals("Welt", t.nextToken());
		// the word does not fit: mark its start, page full, go back
		t.markToken(pos);
		t.resetToken();
		assertEquals(pos, t.getTokenPos());
		// the next page reads on from the same tokenizer
		assertEquals(3, t.countTokens());
		assertEquals("Welt", t.nextToken());
		assertEquals("|", t.nextToken());
		assertEquals("x", t.nextToken());
		assertFalse(t.hasMoreTokens());
	}

	@Test
	public void withoutDelimsRunsOfDelimitersAreSkipped()
	{
		StringTokenizer t = new StringTokenizer(";;52.5;;13.4;", ";");
		assertEquals(2, t.countTokens());
		assertEquals("52.5", t.nextToken());
		assertEquals("13.4", t.nextToken());
		assertFalse(t.hasMoreElements());
	}
}
