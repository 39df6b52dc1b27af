package fendelor.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads lines from a Reader or from an InputStream (one char per byte, ISO-8859-1). LF, CRLF and
 * CR end a line. Given an availSource, readLine does not block: it returns null while no whole
 * line is at hand and keeps the part read so far for the next call.
 */
public class BufferedReader
{
	private Reader mReader;
	private InputStream mStream;
	private InputStream mAvailSource;
	private char[] mChars;
	private byte[] mBytes;
	private int mPos;
	private int mLen;
	private boolean mSkipLF;
	private boolean mEof;
	private StringBuffer mLine = new StringBuffer();

	public BufferedReader(InputStream in)
	{
		mStream = in;
		mBytes = new byte[512];
	}

	public BufferedReader(Reader in)
	{
		this(in, null, 512);
	}

	public BufferedReader(Reader in, int bufSize)
	{
		this(in, null, bufSize);
	}

	public BufferedReader(Reader in, InputStream availSource, int bufSize)
	{
		mReader = in;
		mAvailSource = availSource;
		mChars = new char[bufSize];
	}

	/** Refills the buffer; false at end of input. */
	private boolean fill() throws IOException
	{
		mPos = 0;
		mLen = 0;
		if (mStream != null)
		{
			int n = mStream.read(mBytes, 0, mBytes.length);
			if (n < 0)
				return false;
			if (mChars == null || mChars.length < n)
				mChars = new char[mBytes.length];
			for (int i = 0; i < n; i++)
				mChars[i] = (char) (mBytes[i] & 0xff);
			mLen = n;
		}
		else
		{
			int n = mReader.read(mChars, 0, mChars.length);
			if (n < 0)
				return false;
			mLen = n;
		}
		return true;
	}

	public String readLine() throws IOException
	{
		while (true)
		{
			if (mPos >= mLen)
			{
				if (mEof)
					return endLine();
				if (mAvailSource != null && mAvailSource.available() == 0 && !mReader.ready())
					return null;
				if (!fill())
				{
					mEof = true;
					return endLine();
				}
				continue;
			}
			char c = mChars[mPos++];
			if (mSkipLF)
			{
				mSkipLF = false;
				if (c == '\n')
					continue;
			}
			if (c == '\n' || c == '\r')
			{
				mSkipLF = c == '\r';
				String s = mLine.toString();
				mLine.setLength(0);
				return s;
			}
			mLine.append(c);
		}
	}

	/** The last line without terminator, or null when nothing is left. */
	private String endLine()
	{
		if (mLine.length() == 0)
			return null;
		String s = mLine.toString();
		mLine.setLength(0);
		return s;
	}

	/**
	 * The next non-blank line split at its first '=' into the trimmed key and the value; a line
	 * without '=' comes back as one element. Null at end of input.
	 */
	public String[] readProperty() throws IOException
	{
		String line;
		do
		{
			line = readLine();
			if (line == null)
				return null;
		}
		while (line.trim().length() == 0);

		int i = line.indexOf('=');
		if (i < 0)
			return new String[] { line.trim() };
		return new String[] { line.substring(0, i).trim(), line.substring(i + 1) };
	}

	public void close() throws IOException
	{
		if (mStream != null)
			mStream.close();
		else
			mReader.close();
	}
}
