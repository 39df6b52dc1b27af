package fendelor.xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML stream with the platform's SAX parser, namespace-aware, so handlers get the
 * local names of elements.
 */
public class XmlSax
{
	public static void parse(InputStream in, DefaultHandler h) throws Exception
	{
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		f.newSAXParser().parse(in, h);
	}
}
