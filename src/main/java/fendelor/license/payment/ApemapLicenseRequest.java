/*
 * Builds the XML message for one step of the license exchange. It holds a command name and a table
 * of name/value properties: phone details fill the table at construction, and callers add the
 * transaction and content ids. toXml writes each property as an escaped property element, then
 * writes the device id in hex as a final property.
 */
package fendelor.license.payment;

import java.util.Enumeration;

import org.xml.sax.helpers.DefaultHandler;

import fendelor.apps.common.ApplicationKey;
import fendelor.apps.common.PhoneInfo;
import fendelor.util.MyHashtable;
import fendelor.util.StringHelper;

public class ApemapLicenseRequest  extends DefaultHandler
{

	private String mCommand = null;
	private MyHashtable mProperties = new MyHashtable();

	public String getCommand()
	{
		return mCommand;
	}

	/**
	 * The command goes unescaped into the root element's attribute.
	 */
	public ApemapLicenseRequest(String aCommand)
	{
		mCommand = aCommand;
		PhoneInfo.getPhone().appendProperties(mProperties);
	}
	
	public void setTransactionId(String aSession)
	{
		mProperties.put("transactionid", aSession);
	}

	public String getTransactionId()
	{
		return (String)mProperties.get("transactionid");
	}

	/**
	 * Reads the same "contentid" key that setContentId writes, and yields null when no content id
	 * has been set.
	 */
	public String getContentId()
	{
		String id=(String)mProperties.get("contentid");
		if (id != null)
			return id;
		return null;
	}

	public void setContentId(String aId)
	{
		mProperties.put("contentid", aId);
	}

	public MyHashtable getProperties()
	{
		return mProperties;
	}
	
	public int getPhoneVendor()
	{
		return mProperties.getInt("pi.vendor");
	}

	/**
	 * Appends to the caller's buffer rather than returning a string. Property order follows the
	 * table's key enumeration.
	 */
	public void toXml(StringBuffer sb) throws Exception
	{
		sb.append("<ApemapLicenseRequest command=\""+mCommand+"\" >\n");
		sb.append("    <properties>\n");
		Enumeration enm = mProperties.keys();
		while (enm.hasMoreElements())
		{
			Object key = enm.nextElement();
			Object val = mProperties.get(key);
			// Keys and values go through escapeXml, so a value containing a double quote cannot
			// end the attribute early.
			sb.append("        <property name=\""+escapeXml(key)+"\" value=\""+escapeXml(val)+"\"/>\n");
		}
		// The device id is always written last and is not taken from the property table.
		sb.append("        <property name=\"deviceid\" value=\""+ StringHelper.bytes2hex(ApplicationKey.getDeviceId())+"\"/>\n");
		sb.append("    </properties>\n");
		sb.append("</ApemapLicenseRequest>\n");
	}

	/**
	 * Escapes the characters that are not allowed inside an xml attribute value
	 */
	private static String escapeXml(Object aValue)
	{
		// String.valueOf turns a null value into the text "null". For example, a&"b becomes
		// a&amp;&quot;b. Apostrophes stay as they are because every attribute is wrapped in double
		// quotes.
		String s = String.valueOf(aValue);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); ++i)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
	
}
