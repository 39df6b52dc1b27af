/*
 * Converts between Date values and text. It parses the fixed-position XML date layout without an
 * XML parser, honouring a trailing zone designator when present. It also formats dates as
 * zero-padded day-first or year-first strings in the default time zone. createDate is the shared
 * builder that lets callers leave single fields unset.
 */
package fendelor.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper
{
    /**
     * Not set value.
    **/
    public static final int NOT_SET = -1;

    /**
     * Creates a Date object from the string.
    **/
    public static Date createDateFromXml(String date)
    {
        // for devices which don't support XML parsing: we take the xml date and
        // we get only the value up to seconds with date, for ex:
        // 1989-11-08T06:22:00.000Z

        if (date.length() < 19)
        {
            // Nineteen characters is the shortest full date and time, from four year digits
            // through two second digits; anything shorter yields null.
            return null;
        }

        if (date.charAt(10) != 'T')
        {
            return null;
        }

        // Without a zone the fields are read as local time through createDate; with one they are
        // read as GMT and shifted by the offset.
        int zone = zoneStart(date);
        if (zone >= 0)
        {
            return createZonedDate(date, zone);
        }

        // Calendar months are zero based
        return DateHelper.createDate(intFromString(date, 0, 4),
                                     intFromString(date, 5, 2) - 1,
                                     intFromString(date, 8, 2),
                                     intFromString(date, 11, 2),
                                     intFromString(date, 14, 2),
                                     intFromString(date, 17, 2),
                                     0);
    }

    private static int zoneStart(String date)
    {
        // Scanning starts after the seconds field, so the dashes inside the date are never taken
        // as a negative offset, and fractional seconds are stepped over.
        for (int i = 19; i < date.length(); i++)
        {
            char ch = date.charAt(i);
            if (ch == 'Z' || ch == '+' || ch == '-')
            {
                return i;
            }
        }
        return -1;
    }

    private static Date createZonedDate(String date, int zone)
    {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.set(Calendar.YEAR, intFromString(date, 0, 4));
        c.set(Calendar.MONTH, intFromString(date, 5, 2) - 1);
        c.set(Calendar.DAY_OF_MONTH, intFromString(date, 8, 2));
        c.set(Calendar.HOUR_OF_DAY, intFromString(date, 11, 2));
        c.set(Calendar.MINUTE, intFromString(date, 14, 2));
        c.set(Calendar.SECOND, intFromString(date, 17, 2));
        c.set(Calendar.MILLISECOND, 0);

        long offset = 0;
        // An offset is applied only when six characters start at the sign, as in +hh:mm. A bare Z
        // or a shorter suffix leaves it at zero. For +02:30 the offset is (2*60+30)*60000 =
        // 9000000 ms.
        if (date.charAt(zone) != 'Z' && date.length() >= zone + 6)
        {
            offset = (intFromString(date, zone + 1, 2) * 60 + intFromString(date, zone + 4, 2)) * 60000L;
            if (date.charAt(zone) == '-')
            {
                offset = -offset;
            }
        }
        // A positive offset means the written time is ahead of GMT, so it is subtracted to reach
        // the actual instant.
        return new Date(c.getTime().getTime() - offset);
    }

    /**
     * Creates a Date instance and sets the fields from the provided parameters.
     * All values that are negative will not be set.
     *
     * @return the created date
     */
    public static Date createDate(int year, int month, int day, int hour, int minute, int second, int millis)
    {
        // Starts from the current time, so any negative argument leaves that field at its current
        // value; for example, NOT_SET for millis keeps the current millisecond.
        Calendar c = Calendar.getInstance();

        if (year >= 0)
        {
            c.set(Calendar.YEAR, year);
        }

        if (month >= 0)
        {
            c.set(Calendar.MONTH, month);
        }

        if (day >= 0)
        {
            c.set(Calendar.DAY_OF_MONTH, day);
        }

        if (hour >= 0)
        {
            c.set(Calendar.HOUR_OF_DAY, hour);
        }

        if (minute >= 0)
        {
            c.set(Calendar.MINUTE, minute);
        }

        if (second >= 0)
        {
            c.set(Calendar.SECOND, second);
        }

        if (millis >= 0)
        {
            c.set(Calendar.MILLISECOND, millis);
        }

        return c.getTime();
    }
    
    private static String pad2(int value)
    {
        if (value <= 9)
        {
            return "0" + value;
        }
        return String.valueOf(value);
    }
    
    public static String date2string(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        
        StringBuffer s = new StringBuffer();
        s.append(pad2(c.get(Calendar.DAY_OF_MONTH)));
        s.append(".");
        // Calendar months are zero-based, hence the +1; the result reads dd.MM.yyyy HH:mm:ss.
        s.append(pad2(c.get(Calendar.MONTH) + 1));
        s.append(".");
        s.append(pad2(c.get(Calendar.YEAR)));
        s.append(" ");
        s.append(pad2(c.get(Calendar.HOUR_OF_DAY)));
        s.append(":");
        s.append(pad2(c.get(Calendar.MINUTE)));
        s.append(":");
        s.append(pad2(c.get(Calendar.SECOND)));
        
        return s.toString();
    }
    
    public static String date2stringReverse(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        
        StringBuffer s = new StringBuffer();
        s.append(pad2(c.get(Calendar.YEAR)));
        s.append(" ");
        s.append(pad2(c.get(Calendar.MONTH) + 1));
        s.append(".");
        s.append(pad2(c.get(Calendar.DAY_OF_MONTH)));
        s.append(".");
        s.append(pad2(c.get(Calendar.HOUR_OF_DAY)));
        s.append(":");
        s.append(pad2(c.get(Calendar.MINUTE)));
        s.append(":");
        s.append(pad2(c.get(Calendar.SECOND)));
        
        return s.toString();
    }

    private static int intFromString(String src, int pos, int len)
    {
        int result = 0;
        int m = 1;

        // Reads digits right to left, weighting each by a growing power of ten: for "0723" it sums
        // 3 + 20 + 700 + 0 = 723. Characters are not checked; each is taken as its code minus 48,
        // the code of '0'.
        for (int i = pos + len - 1; i >= pos; i--)
        {
            result += (src.charAt(i) - 48) * m;
            m *= 10;
        }

        return result;
    }
}
