/*
 * Decodes and encodes a small subset of UTF-8 by hand. Single bytes up to 127 pass through, a 0xC3
 * lead byte followed by one of the seven listed trail bytes becomes the matching letter, and
 * anything else becomes a space. read() works directly on the wrapped stream, bypassing the
 * charset decoding of the InputStreamReader base, and the array read is built on top of it. The
 * two static helpers apply the same table to byte arrays and strings without touching any stream.
 */
package fendelor.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class InputStreamReaderUtf8 extends InputStreamReader
{

    /**
     * Same stream that is handed to the superclass; every read in this class goes through this
     * reference, so the superclass decoder is never used.
     */
    private InputStream mIstr;

    public InputStreamReaderUtf8(InputStream istr)
    {
        super(istr);
        mIstr = istr;
    }

    /**
     * Returns one decoded character, or -1 at end of stream. If the stream ends right after a 0xC3
     * lead byte, that byte is dropped and -1 is returned. Bytes above 127 other than 0xC3 come
     * back unchanged as their unsigned value, for example 0xE9 reads as 233.
     */
    public int read() throws IOException
    {
        int ch = mIstr.read();
        if (ch < 0)
            return -1;
        if ((byte)ch == (byte)0xC3)
        {
            ch = mIstr.read();
            if (ch < 0)
                return -1;
            byte bch = (byte)ch;
            if (bch == (byte)0x84)
                return 196; // Ä
            if (bch == (byte)0xA4)
                return 228; // ä
            if (bch == (byte)0x96)
                return 214; // Ö
            if (bch == (byte)0xB6)
                return 246; // ö
            if (bch == (byte)0x9C)
                return 220; // Ü
            if (bch == (byte)0xBC)
                return 252; // ü
            if (bch == (byte)0x9F)
                return 223; // ß
            // A 0xC3 lead byte followed by an unlisted trail byte yields a space, so 0xC3 0xA9
            // reads as ' ' and both bytes are consumed.
            return ' ';
        }
        return ch;
    }

    /**
     * Fills buf starting at off and returns the number stored, or -1 when nothing was stored. A
     * decoded value of 0 stops the loop just like end of stream, so a NUL byte is never copied; if
     * it comes first, the call returns -1.
     */
    public int read(char[] buf, int off, int len) throws IOException
    {
        int cnt = 0;
        for (int i=0; i<len; i++)
        {
            // After the first character, only bytes already available are read, so this does not
            // block.
            if (i > 0 && mIstr.available() <= 0)
                break;
            int ch = read();
            if (ch > 0)
            {
                buf[off+i] = (char)ch;
                cnt++;
            }
            else break;
        }
        return (cnt > 0) ? cnt : -1;
    }

    /**
     * Decodes a byte array with the same table as read(). Zero bytes, lone bytes of 0x80 or more
     * and unknown trail bytes become spaces, and a trailing 0xC3 with nothing after it is dropped.
     * Example: {0x41, 0xC3, 0xB6} gives "Aö".
     */
    public static String getStringUtf8(byte[] buf)
    {
        StringBuffer str = new StringBuffer();
        for (int i=0; i<buf.length; i++)
        {
            byte b = buf[i];
            // Java bytes are signed, so this range is exactly 1..127; 0 and every value from 0x80
            // to 0xFF fall to the branches below.
            if (b > 0 && b <= 127)
            {
                str.append((char)b);
            }
            else if (b == (byte)0xC3)
            {
                i++;
                if (i >= buf.length)
                    break;
                b = buf[i];
                if (b == (byte)0x84)
                    str.append('Ä');
                else if (b == (byte)0xA4)
                    str.append('ä');
                else if (b == (byte)0x96)
                    str.append('Ö');
                else if (b == (byte)0xB6)
                    str.append('ö');
                else if (b == (byte)0x9C)
                    str.append('Ü');
                else if (b == (byte)0xBC)
                    str.append('ü');
                else if (b == (byte)0x9F)
                    str.append('ß');
                else
                    str.append(' ');
            }
            else
                str.append(' ');
        }
        return str.toString();
    }

    /**
     * Inverse of getStringUtf8 for the same character set: the seven listed letters become two
     * bytes each and every other character becomes one byte. Example: "Aü" gives {0x41, 0xC3,
     * 0xBC}.
     */
    public static byte[] getBytesUtf8(String string)
    {
        // Each character emits at most two bytes, so twice the string length always fits; the
        // array is trimmed to cnt at the end.
        byte[] buf = new byte[string.length()*2];
        int cnt = 0;
        for (int i=0, max=string.length(); i<max; i++)
        {
            char ch = string.charAt(i);
            // Values from 1 to 127 pass through as one byte.
            byte byt = (byte)ch;
            if (ch > 0 && ch <= 127)
            {
                buf[cnt] = byt;
                cnt++;
            }
            else if (ch == 'Ä')
            {
                buf[cnt+0] = (byte)0xC3;
                buf[cnt+1] = (byte)0x84;
                cnt += 2;
            }
            else if (ch == 'ä')
            {
                buf[cnt+0] = (byte)0xC3;
                buf[cnt+1] = (byte)0xA4;
                cnt += 2;
            }
            else if (ch == 'Ö')
            {
                buf[cnt+0] = (byte)0xC3;
                buf[cnt+1] = (byte)0x96;
                cnt += 2;
            }
            else if (ch == 'ö')
            {
                buf[cnt+0] = (byte)0xC3;
                buf[cnt+1] = (byte)0xB6;
                cnt += 2;
            }
            else if (ch == 'Ü')
            {
                buf[cnt+0] = (byte)0xC3;
                buf[cnt+1] = (byte)0x9C;
                cnt += 2;
            }
            else if (ch == 'ü')
            {
                buf[cnt+0] = (byte)0xC3;
                buf[cnt+1] = (byte)0xBC;
                cnt += 2;
            }
            else if (ch == 'ß')
            {
                buf[cnt+0] = (byte)0xC3;
                buf[cnt+1] = (byte)0x9F;
                cnt += 2;
            }
            else
            {
                // Any character outside the table, including char 0, becomes a single space byte;
                // for example "é" gives {0x20}.
                buf[cnt] = (byte)' ';
                cnt++;
            }
        }
        // Copies only the cnt bytes actually written, so the returned array has no unused tail.
        byte[] result = new byte[cnt];
        for (int i=0; i<result.length; i++)
            result[i] = buf[i];
        return result;
    }


}
