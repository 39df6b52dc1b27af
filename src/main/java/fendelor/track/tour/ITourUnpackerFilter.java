/*
 * Hooks that TourUnpacker calls while turning a tour file into HTML. A false return skips the line
 * or drops the tag or text. From beginDocument or endDocument, a false return makes the unpacker
 * append its own default header or footer.
 */
package fendelor.track.tour;

import java.util.Hashtable;

public interface ITourUnpackerFilter {
	boolean beginDocument(XmlLineParser parser, StringRenderTarget target);
	boolean endDocument(XmlLineParser parser, StringRenderTarget target);
	boolean filterLine(String line, XmlLineParser parser, StringRenderTarget target) throws Exception;
	boolean filterStartTagBefore(String tagName, Hashtable attr, StringRenderTarget target) throws Exception;
	void filterStartTagAfter(String tagName, Hashtable hashtable, StringRenderTarget target) throws Exception;
	boolean filterEndTag(String tagName, StringRenderTarget target) throws Exception;
	boolean filterTextFound(String text, StringRenderTarget target) throws Exception;
}
