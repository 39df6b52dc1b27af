/*
 * Holds one message with an optional sender, latitude, longitude and send time, and converts it to
 * and from a text form. In that form each property is written as name, separator, value and end
 * character, followed by the free message text. The parsing constructor passes each property that
 * OeNmsParser finds to a callback that fills the fields, and keeps the text that parse returns as
 * the message. toString writes the same property names that callback reads, and xml2date and
 * date2xml convert the send time in both directions.
 */
package fendelor.nms;

import java.util.Calendar;
import java.util.Date;

import fendelor.util.StringHelper;

/**
 * Latitude and longitude start at LAT_LON_UNDEF and are written by toString only when they differ
 * from it.
 */
class OeNmsMessage 
{
    /**
     * 1000 lies outside every valid degree range, so it marks an unset coordinate; toString
     * compares against it exactly.
     */
    public static final double LAT_LON_UNDEF = 1000.0;
    
    private String mMessage = null;
    private String mSender = null;
    private double mLatitude = LAT_LON_UNDEF;
    private double mLongitude = LAT_LON_UNDEF;
    private Date mSendTime = null;
    
    // supported property names
    private final static String PROP_NAME_SENDER = "sender";
    private final static String PROP_NAME_LATITUDE = "lat";
    private final static String PROP_NAME_LONGITUDE = "lon";
    private final static String PROP_NAME_SEND_TIME = "stime";
    
    /** Creates a new instance of OeNmsMessage */
    public OeNmsMessage(double latitude, double longitude, String message, String sender) 
    {
        mLatitude = latitude;
        mLongitude = longitude;
        mMessage = message;
        mSender = sender;
        mSendTime = new Date();
    }

    /**
     * Fields not named in the input keep their defaults: no sender, LAT_LON_UNDEF for both
     * coordinates and a null send time.
     */
    public OeNmsMessage(String message)
    {
        mMessage = new OeNmsParser()
        {
            // Returns false for unknown names and for values that fail to parse, true otherwise; a
            // repeated property overwrites the earlier value.
            public boolean onPropertyFound( String propName, String propValue)
            {
                // assume property is not found, if we don't get a valid
                // property value
                boolean isValid = false;

                if( propName.equals( PROP_NAME_LONGITUDE))
                {
                    try
                    {
                        mLongitude = Double.parseDouble( propValue);
                        isValid = true;
                    }
                    catch( Exception pe)
                    {
                        isValid = false;
                    }
                }
                else if( propName.equals( PROP_NAME_LATITUDE))
                {
                    try
                    {
                        mLatitude = Double.parseDouble( propValue);
                        isValid = true;
                    }
                    catch( Exception pe)
                    {
                        isValid = false;
                    }
                }              
                else if( propName.equals( PROP_NAME_SENDER))
                {
                    mSender = propValue;
                    isValid = true;
                }
                else if( propName.equals( PROP_NAME_SEND_TIME))
                {
                    // xml2date returns null for bad input and that null is stored, so an
                    // unparsable stime clears one read earlier.
                    mSendTime = xml2date( propValue);
                    if( mSendTime == null) isValid = false;
                    else isValid = true;
                }
                
                return( isValid);
            }
        }.parse( message);
    }
    
    
    public String getSender()
    {
        return( mSender);
    }
    
    public void setSender( String sender)
    {
        mSender = sender;
    }

    public String getMessage() 
    {
        return( mMessage);
    }

    public double getLatitude() 
    {
        return( mLatitude);
    }

    public double getLongitude()
    {
        return( mLongitude);
    }

    public Date getSendTime()
    {
        return( mSendTime);
    }

    /**
     * Property order is sender, lat, lon, stime, then the message text with no line separator
     * after it; a null sender, unset coordinates, a null send time and a null message are left
     * out.
     */
    public String toString(String lineSeparator) 
    {
        StringBuffer result = new StringBuffer();
        
        if( getSender() != null)
        {
            result.append( PROP_NAME_SENDER);
            result.append( OeNmsParser.PROPERTY_SEP_CHAR);
            result.append( getSender());
            result.append( OeNmsParser.PROPERTY_END_CHAR);
            result.append( lineSeparator);
        }
        
        if( getLatitude() != LAT_LON_UNDEF)
        {
            result.append( PROP_NAME_LATITUDE);
            result.append( OeNmsParser.PROPERTY_SEP_CHAR);
            // Written with the default double-to-text conversion, e.g. 48.5 as 48.5, which
            // Double.parseDouble in the parsing constructor reads back.
            result.append( getLatitude());
            result.append( OeNmsParser.PROPERTY_END_CHAR);
            result.append( lineSeparator);
        }
        
        if( getLongitude() != LAT_LON_UNDEF)
        {
            result.append( PROP_NAME_LONGITUDE);
            result.append( OeNmsParser.PROPERTY_SEP_CHAR);
            result.append( getLongitude());
            result.append( OeNmsParser.PROPERTY_END_CHAR);
            result.append( lineSeparator);
        }
        
        if( mSendTime != null)
        {
            result.append( PROP_NAME_SEND_TIME);
            result.append( OeNmsParser.PROPERTY_SEP_CHAR);
            result.append( date2xml( getSendTime()));
            result.append( OeNmsParser.PROPERTY_END_CHAR);
            result.append( lineSeparator);
        }
        
        String msg = getMessage();
        if( msg != null) result.append( msg);
        
        return( result.toString());
    }
    
    /**
     * Reads year-month-day, a T, then hour:minute:second, subtracting 1 from the month for
     * Calendar's zero-based months. Too few parts or a non-number throws and yields null;
     * milliseconds and the time zone are left as the current Calendar instance has them.
     */
    public static Date xml2date(String date)
    {
        try
        {
	        // split date/time
	        String[] dt = StringHelper.split(date,'T',2);
	        // Without a T there is only one part, so null is returned before any number is parsed.
	        if (dt.length!=2) return null;
	        
	        // get date
	        String[] d = StringHelper.split(dt[0],'-',3);
	        String[] t = StringHelper.split(dt[1],':',3);
	        
	        //  create date object
	        Calendar now = Calendar.getInstance();
	        now.set(Calendar.YEAR,      Integer.parseInt(d[0]));
	        now.set(Calendar.MONTH,     Integer.parseInt(d[1])-1);
	        now.set(Calendar.DAY_OF_MONTH,     Integer.parseInt(d[2]));
	
	        now.set(Calendar.HOUR_OF_DAY,      Integer.parseInt(t[0]));
	        now.set(Calendar.MINUTE,           Integer.parseInt(t[1]));
	        now.set(Calendar.SECOND,           Integer.parseInt(t[2]));
	        
	        return(now.getTime());
        }
        catch( Exception e)
        {
            return( null);
        }        
    }
    
    /**
     * Writes the form xml2date reads, in the default time zone and without zero padding, so month
     * 3 and minute 5 appear as 3 and 5; the added 1 undoes Calendar's zero-based months.
     */
    public static String date2xml(Date date)
    {
        Calendar now = Calendar.getInstance();
        now.setTime(date);

        StringBuffer xmlDate = new StringBuffer();
        
        xmlDate.append(Integer.toString(now.get(Calendar.YEAR)));
        xmlDate.append("-");
        xmlDate.append(Integer.toString(now.get(Calendar.MONTH)+1));
        xmlDate.append("-");
        xmlDate.append(Integer.toString(now.get(Calendar.DAY_OF_MONTH)));
        
        xmlDate.append("T");
        
        xmlDate.append(Integer.toString(now.get(Calendar.HOUR_OF_DAY)));
        xmlDate.append(":");
        xmlDate.append(Integer.toString(now.get(Calendar.MINUTE)));
        xmlDate.append(":");
        xmlDate.append(Integer.toString(now.get(Calendar.SECOND)));
        
        return(xmlDate.toString());
    }
}
