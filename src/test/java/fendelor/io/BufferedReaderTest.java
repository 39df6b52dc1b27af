package fendelor.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringReader;

import org.junit.Test;

/** The line reading the GPS protocol handler rests on. */
public class BufferedReaderTest
{
	@Test
	public void lineEndsLfCrlfCrAndLastLineWithoutEnd() throws Exception
	{
		BufferedReader r = new BufferedReader(new StringReader("a\nb\r\nc\rd"), 2);
		assertEquals("a", r.readLine());
		assertEquals("b", r.readLine());
		assertEquals("c", r.readLine());
		assertEquals("d", r.readLine());
		assertNull(r.readLine());
	}

	/** Non-blocking reading ("Blockierendes Lesen" off): null until a whole line is there. */
	@Test(timeout = 5000)
	public void nonBlockingReadLineKeepsPartialLine() throws Exception
	{
		PipedOutputStream out = new PipedOutputStream();
		PipedInputStream in = new PipedInputStream(out, 1024);
		BufferedReader r = new BufferedReader(new InputStreamReader(in), in, 160);

		assertNull(r.readLine());
		out.write("$GPGGA,1".getBytes());
		assertNull(r.readLine());
		out.write(",2\r".getBytes());
		assertEquals("$GPGGA,1,2", r.readLine());
		// the LF of the CRLF comes later and does not make an empty line
		out.write("\n$GPRMC\r\n".getBytes());
		assertEquals("$GPRMC", r.readLine());
		assertNull(r.readLine());
	}
}
