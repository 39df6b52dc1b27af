/*
 * Helpers that scan an InputStream one byte at a time. readUntilCharacterFound collects characters
 * until it meets one from a delimiter set, using findCharacterInList for the linear lookup.
 * readUntilBytesFound reads until a byte pattern has been matched, optionally copying what it
 * reads.
 */
package fendelor.io;

import java.io.InputStream;

import fendelor.util.StringAndIndex;

public class StreamHelper
{

    // returns the index of the character in the character array list, or -1
    public static int findCharacterInList(char endChar, char[] chars)
    {
        for (int i=0; i<chars.length; i++)
            if (endChar == chars[i])
                return i;
        return -1;
    }

    /**
     * Reads at most maxLength bytes, widening each to a char without decoding; the delimiter is
     * consumed but not stored. The index is -1 when the stream ended or maxLength was reached
     * first. Example: "ab;c" with {';'} gives "ab" and index 0.
     */
    public static StringAndIndex readUntilCharacterFound(InputStream istr, char[] endCharacters, int maxLength) throws Exception
    {
        int foundIndex = -1;
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<maxLength; i++)
        {
            int ch = istr.read();
            if (ch < 0)
                break;
            char c = (char)ch;
            foundIndex = findCharacterInList(c, endCharacters);
            if (foundIndex >= 0)
                break;
            else
                sb.append(c);
        }
        String star = sb.toString();
        return new StringAndIndex(star, foundIndex);
    }
    
    /**
     * Returns the number of bytes read up to and including the first full match of bytes, or -1 if
     * the stream ends or the limit is reached first. When content is given, it receives each byte
     * read and also caps maxLength to its length. Example: pattern "\r\n" on input "ab\r\n"
     * returns 4.
     */
    public static int readUntilBytesFound(InputStream istr, byte[] bytes, int maxLength, byte[] content) throws Exception
    {
        int copiedBytesCount = 0;
        int foundIndex = 0;
        if (content != null)
            if (content.length < maxLength)
                maxLength = content.length;
        for (int i=0; i<maxLength; i++)
        {
            int ch = istr.read();
            if (ch < 0)
                return -1;
            byte b = (byte)ch;
            if (content != null)
                content[i] = b;
            copiedBytesCount++;
            // A mismatch restarts matching at the first pattern byte, re-checking the mismatching byte.
            if (b == bytes[foundIndex]) {
                foundIndex++;
                if (foundIndex >= bytes.length)
                    return copiedBytesCount;
            } else
                foundIndex = (b == bytes[0]) ? 1 : 0;
        }
        return -1;
    }

}
