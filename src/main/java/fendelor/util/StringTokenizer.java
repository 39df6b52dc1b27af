/*
 * Tokenizes a string on a set of delimiter characters with one cursor, mPos, that only nextToken
 * and resetToken move. hasMoreTokens and countTokens scan ahead from mPos without moving it, and
 * markToken then resetToken restores a saved position, so a reader can look ahead and step back.
 */
package fendelor.util;

/**
 * Splits a string like java.util.StringTokenizer and keeps a cursor (the index of the next
 * character to read) that can be marked and moved back, so a reader can push back tokens.
 */
public class StringTokenizer
{
	private String mStr;
	private String mDelims;
	private boolean mReturnDelims;
	private int mPos;
	private int mMark;

	public StringTokenizer(String s, String delims)
	{
		this(s, delims, false);
	}

	public StringTokenizer(String s, String delims, boolean returnDelims)
	{
		mStr = s;
		mDelims = delims;
		mReturnDelims = returnDelims;
	}

	private boolean isDelim(char c)
	{
		return mDelims.indexOf(c) >= 0;
	}

	/**
	 * With returnDelims nothing is skipped, so each delimiter comes back as a token of its own.
	 */
	private int skipDelims(int pos)
	{
		if (!mReturnDelims)
		{
			while (pos < mStr.length() && isDelim(mStr.charAt(pos)))
				pos++;
		}
		return pos;
	}

	/**
	 * A delimiter at pos is a one-character token; otherwise the token runs to the next delimiter
	 * or the end, e.g. "ab,c" from 0 ends at 2.
	 */
	private int tokenEnd(int pos)
	{
		if (pos < mStr.length() && isDelim(mStr.charAt(pos)))
			return pos + 1;
		while (pos < mStr.length() && !isDelim(mStr.charAt(pos)))
			pos++;
		return pos;
	}

	public boolean hasMoreTokens()
	{
		return skipDelims(mPos) < mStr.length();
	}

	public boolean hasMoreElements()
	{
		return hasMoreTokens();
	}

	public String nextToken()
	{
		int start = skipDelims(mPos);
		if (start >= mStr.length())
			throw new java.util.NoSuchElementException();
		mPos = tokenEnd(start);
		return mStr.substring(start, mPos);
	}

	public int countTokens()
	{
		int n = 0;
		int pos = skipDelims(mPos);
		while (pos < mStr.length())
		{
			pos = skipDelims(tokenEnd(pos));
			n++;
		}
		return n;
	}

	public int getTokenPos()
	{
		return mPos;
	}

	public void markToken()
	{
		mMark = mPos;
	}

	public void markToken(int pos)
	{
		mMark = pos;
	}

	public void resetToken()
	{
		mPos = mMark;
	}
}
