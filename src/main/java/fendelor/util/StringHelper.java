/*
 * Collects static string and byte helpers for splitting on a delimiter, padding, hex conversion,
 * joining paths and replacing characters. The one abstract method, getVariable, is the hook that
 * the instance replaceVariables methods call for each placeholder, so a subclass supplies the
 * values while the scanning stays here.
 */
package fendelor.util;

import java.util.Vector;

public abstract class StringHelper
{

    /**
     * Receives the text between the delimiters, without the delimiters themselves.
     */
    public abstract String getVariable(String id);		// returns the replacement for the variable id

	////////////////////////////////////////////////////////////////////////////

    public static String removeBrackets(String s)
    {
		// Strips at most one '(' at the start and one ')' at the end after trimming; e.g. " (a,b)
		// " gives "a,b". An all-blank string throws StringIndexOutOfBoundsException.
		String rc=s.trim();
		int slen=rc.length();
		if (rc.charAt(slen-1)==')') slen--;
		int start=0;
		if (rc.charAt(0)=='(') start++;
		return rc.substring(start,slen);
    }

    /**
     * Passed as limit to mean unlimited; splitVec's decrement turns it into -2, which skips the
     * size check.
     */
    public final static int NO_LIMIT=-1;

    public static void splitVec(String s, int delim,int limit,Vector vector)
    {
		// limit counts all pieces including the remainder; e.g. "a,b,c" with limit 2 yields "a"
		// and "b,c". The check uses vector.size(), so elements already in vector count too.
		limit=limit-1;	// there is always one last entry...
		int start=0;
		while (true)
		{
			int j=s.indexOf(delim,start);
			if (j<0) break;
			vector.addElement(s.substring(start,j));
			start=j+1;
			if (limit>=0)
			{
				if (vector.size()>=limit) break;
			}
		}
		// The text after the last cut is always added, so input without delim yields one piece.
		vector.addElement(s.substring(start));
    }

    public static String[] split(String s, int delim,int limit)
    {
		// split2 gives the same two-piece result without the Vector.
		if (limit==2) return split2(s,delim);
		Vector vector=new Vector();
		splitVec(s,delim,limit,vector);
		String[] rc=new String[vector.size()];
		for (int i=0;i<rc.length;i++)
		{
			rc[i]=(String)vector.elementAt(i);
		}
		return rc;
    }

    /** split "s" into "toString". Please inizialize "toString" ! If the string has more elements than "toString", the remaining ones are dropped.
     **/
    public static int split(String s, int delim,String[] toString)
    {
		// Returns the index of the slot holding the last piece when the text fits, else
		// toString.length; e.g. "a,b" into 3 slots fills "a" and "b" and returns 1, while "a,b,c"
		// into 2 slots fills "a" and "b", drops "c" and returns 2. Slots past the last piece keep
		// their old values.
		int start=0;
		int i;
		for (i=0;i<toString.length;i++)
		{
			int j=s.indexOf(delim,start);
			if (j<0)
			{
				break;
			}
			toString[i]=s.substring(start,j);
			start=j+1;
		}

		if (i<toString.length)
		{
			toString[i]=s.substring(start);
			return i;
		}
		else
		{
			return toString.length;
		}
    }

    public static String[] split2(String s, int delim)
    {
		String[] rc;
		// Cuts at the first delim only; later delimiters stay in the second piece.
		int i=s.indexOf(delim);
        if (i>=0)
        {
			rc=new String[2];
		    rc[0]=s.substring(0,i);
		    rc[1]=s.substring(i+1);
		}
		else
		{
			rc=new String[1];
			rc[0]=s;
		}
		return rc;
    }

    public static String padEx(String s,int stellen,boolean fillLeft, String zeichen)
    {
        int diff=stellen-s.length();
        if (diff>0)
        {
            // zeichen must have at least diff characters, since its prefix of that length is the
            // fill; otherwise substring throws.
            String sFill=zeichen.substring(0,diff);
            if (fillLeft)
            {
                return sFill+s;
            }
            else
            {
                return s+sFill;
            }
        }
        return s;
    }
    public static String formatInt(int i,int len)
    {
        // Zero-pads to len characters using at most 12 zeros; e.g. formatInt(42, 5) gives "00042",
        // and a number already len long or longer comes back unchanged.
        return padEx(new Integer(i).toString(),len,true,"000000000000");
    }

    public static String replaceVariables(String str,String[] replace)
    {
        StringBuffer rc=new StringBuffer();
        // Splits on '@' into at most replace.length + 1 pieces and appends replace[i] after piece
        // i; e.g. "x@y@z" with {"1","2"} gives "x1y2z", but "x@y" gives "x1y2" because the spare
        // value still follows the last piece.
        String[] splits=split(str,'@',replace.length+1);
        for (int i=0;i<splits.length;i++)
        {
            rc.append(splits[i]);
            if (replace.length>i)
            {
                rc.append(replace[i]);
            }
        }
        return rc.toString();
    }

	public String replaceVariables(String s)
	{
		return replaceVariables(s,'{','}');
	}

	public String replaceVariables(String s,char begin,char end)
	{
		StringBuffer sb=new StringBuffer();
		int start=0;
		int i=0,j=0;
		while (true)
		{
			// A begin with no end after it stops the scan, and that tail is copied literally; e.g.
			// "a{v}b{c" replaces v and keeps "b{c".
			i=s.indexOf(begin,start);
			if (i<0) break;
			j=s.indexOf(end,i);
			if (j<0) break;
			sb.append(s.substring(start,i));
			sb.append(getVariable(s.substring(i+1,j)));
			start=j+1;
		}
		sb.append(s.substring(start));
		return sb.toString();
	}

	public static char nibble2hex(int i)
	{
		// Uppercase digits; any value outside 0..15 becomes '?'.
		if ((0<=i)&&(i<=9))
		{
			return (char)(i+'0');
		}
		if ((10<=i)&&(i<=15))
		{
			return (char)('A'+(i-10));
		}
		return '?';
	}

	public static byte hex2nibble(char c)
	{
		if ((c>='A')&&(c<='F'))
		{
			return (byte)((c-'A')+10);
		}
		if ((c>='a')&&(c<='f'))
		{
			return (byte)((c-'a')+10);
		}
		if ((c>='0')&&(c<='9'))
		{
			return (byte)(c-'0');
		}
		// Any other character maps to 0.
		return 0;
	}

	public static byte[] hex2bytes(String s)
	{
		int l=s.length();
		// An odd trailing character is ignored; e.g. "A1F" gives the single byte 0xA1, and "FF"
		// becomes -1 after the byte cast.
		byte[] b=new byte[l/2];
		for (int i=0;i<l/2;i++)
		{
			byte b1=hex2nibble(s.charAt(i*2+0));
			byte b2=hex2nibble(s.charAt(i*2+1));
			b[i]=(byte)((b1*16)+b2);
		}
		return b;
	}

	public static String bytes2hex(byte b[])
	{
		return bytes2hex(b,0,b.length);
	}

	public static String bytes2hex(byte b[],int start,int len)
	{
		StringBuffer sb=new StringBuffer();
		// Clamps len to the end of the array; the high nibble is written first.
		if (start+len>b.length) len=b.length-start;
		for (int i=start;i<start+len;i++)
		{
			int i1=(b[i]) & 0x0f;
			// The byte is sign-extended to int before >>>, so the 0x0f mask is what keeps only its
			// upper nibble.
			int i2=(b[i]>>>4) & 0x0f;
			sb.append(nibble2hex(i2));
			sb.append(nibble2hex(i1));
		}
		return sb.toString();
	}
	
	public static int str2int(String s)
	{
		try
		{
			// null and unparsable text both give 0, the same as a real "0".
			if (s==null) return 0;
			return Integer.parseInt(s);
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	public static byte[] combineArrays(byte[] a,byte[] b)
	{
		byte[] rc=new byte[a.length+b.length];
		System.arraycopy(a,0,rc,0,a.length);
		System.arraycopy(b,0,rc,a.length,b.length);
		return rc;
	}
	
	public static boolean equals(byte[] a,byte[] b,int len)
	{
		// Compares only the first len bytes; len 0 gives true for any two non-null arrays.
		if ((a==null)||(b==null)) return false;
		if ((a.length<len)||(b.length<len)) return false;
		for (int i=0;i<len;i++)
		{
			if (a[i]!=b[i]) return false;
		}
		return true;
	}

	public static String ensureSlashAtTheEnd(String s)
	{
		// An empty string becomes "/".
		if (s.length()<1) return "/";
		if (s.charAt(s.length()-1)!='/')
		{
			s=s+"/";
		}
		return s;
	}

	public static String combinePath(String path,String s)
	{
		path=ensureSlashAtTheEnd(path);
		// Removes one leading slash so the join has a single slash; e.g. "a" and "/b" give "a/b",
		// though "//b" gives "a//b".
		if (s.startsWith("/"))
		{
			s=s.substring(1);
		}
		return path+s;
	}

	public static String replaceCharWithString(String s,char c,String doesNotContain)
	{
		StringBuffer sb=new StringBuffer();
		int start=0,i;
		while (true)
		{
			i=s.indexOf(c,start);
			if (i<0) break;
			sb.append(s.substring(start,i));
			sb.append(doesNotContain);
			start=i+1;
		}
		// With no occurrence, the original instance is returned rather than a copy.
		if (start==0) return s;
		sb.append(s.substring(start));
		return sb.toString();
	}

	public static String replaceSpecialCharacters(String s)
	{
		StringBuffer sb=new StringBuffer();
		int max=s.length();
		char c;
		for (int i=0;i<max;i++)
		{
			c=s.charAt(i);
			// Keeps ASCII letters, digits and _ - ; . unchanged; umlauts and sharp s become two
			// letters, so the output can be longer than the input; any other character becomes a
			// space.
			if	(		(('A'<=c)&&(c<='Z'))||
						(('a'<=c)&&(c<='z'))||
						(('0'<=c)&&(c<='9'))||
						(c=='_')||
						(c=='-')||
						(c==';')||
						(c=='.')
					)
			{
				sb.append(c);
			}
			else if (c=='\u00fc')		// special character
			{
				sb.append("ue");
			}
			else if (c=='\u00dc')		// special character
			{
				sb.append("Ue");
			}
			else if (c=='\u00f6')		// special character
			{
				sb.append("oe");
			}
			else if (c=='\u00d6')		// special character
			{
				sb.append("Oe");
			}
			else if (c=='\u00e4')		// special character
			{
				sb.append("ae");
			}
			else if (c=='\u00c4')		// special character
			{
				sb.append("Ae");
			}
			else if (c=='\u00df')		// special character
			{
				sb.append("ss");
			}
			else
			{
				sb.append(" ");
			}
		}
		return sb.toString();
	}
}
