/*
 * Strips embedded "name=value;" entries out of a text, hands each one to the subclass through
 * onPropertyFound and returns what is left. parse looks for each separator, then uses find to
 * widen it backwards over the name and forwards over the value. An entry is removed only when its
 * shape checks out and the callback accepts it. Entries that are rejected or malformed stay in the
 * output unchanged.
 */
package fendelor.nms;

abstract class OeNmsParser
{
    public static char PROPERTY_SEP_CHAR = '=';
    public static char PROPERTY_END_CHAR = ';';

    public abstract boolean onPropertyFound(String name, String value);

    /**
     * Example: "hi\nab=12;\nrest" gives startIdx 3 and endIdx 7, calls onPropertyFound("ab", "12")
     * and returns "hi\nrest", because the line break after the ';' is dropped as well.
     */
    public String parse(final String data)
    {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        int len = data.length();
        for (;;)
        {
            int idx = data.indexOf(PROPERTY_SEP_CHAR, i); 
            if (idx < 0)
                break;

            // Walks back over lowercase letters and digits; if the character before the separator
            // is not a name character, startIdx equals idx.
            int startIdx = find(data, idx, -1, new ICharClassCondition() {
                public boolean eval(final char ch)
                {
                    return isValidPropertyNameCharacter(ch);
                }
            });
            int endIdx = find(data, idx, 1, new ICharClassCondition() {
                public boolean eval(final char ch)
                {
                    return ch != PROPERTY_END_CHAR && ch != PROPERTY_SEP_CHAR;
                }
            });
            boolean checkOk = (startIdx >= 0 && endIdx >= 0);
            // The name must be at least two characters long and the value must be followed
            // directly by the end character; an empty value, as in "ab=;", passes.
            if (checkOk)
                checkOk = (idx - startIdx) > 1 && 
                    endIdx < data.length() - 1 && data.charAt(endIdx + 1) == PROPERTY_END_CHAR;
            if (checkOk)
                checkOk = onPropertyFound(data.substring(startIdx, idx), data.substring(idx + 1, endIdx + 1));

            if (checkOk)
            {
                if (startIdx > 0)
                    sb.append(data.substring(i, startIdx));

                // Skips the ';' and any CR/LF after it, so a removed entry leaves no blank line
                // behind.
                i = endIdx + 2;
                for (; i < len; i++)
                    if (data.charAt(i) != '\n' && data.charAt(i) != '\r')
                        break;
            }
            else
            {
                // Copies the text up to and including the separator, then resumes scanning just
                // after it.
                sb.append(data.substring(i, idx));
                if (!checkOk)
                    sb.append(PROPERTY_SEP_CHAR);
                i = idx + 1;
            }
        }

        sb.append(data.substring(i));
        return sb.toString();
    }

    protected static boolean isValidPropertyNameCharacter(final char ch)
    {
        return 'a' <= ch && ch <= 'z' || '0' <= ch && ch <= '9';
    }

    /**
     * Steps from idx in direction step and returns the position just before the first character
     * that fails cond (idx itself if its neighbour fails), len - 1 on running off the end, or 0 on
     * stepping before the start.
     */
    protected static int find(final String data, int idx, int step, final ICharClassCondition cond)
    {
        int len = data.length();
        for (idx += step; idx >= 0; idx += step)
        {
            if (idx >= len)
                return len - 1;
            else if (!cond.eval(data.charAt(idx)))
                return idx - step;
        }
        return 0;
    }

    private interface ICharClassCondition
    {
        boolean eval(final char ch);
    }
}
