/*
 * Rewrites a tour description into a mobile layout. The header, stat lines and tour image go into
 * a two-column table, and difficulty and experience lines are held back and shown under it. Linked
 * images after the "Bilder:" line are gathered into a grid at the end. filterLine drives the
 * layout by matching marker text in raw lines and by calling parser.load itself, which reenters
 * the tag hooks of this same instance. State in the fields carries from line to line, and the tag
 * hooks also cap runs of br tags at two and widen some images.
 */
package fendelor.track.tour;

import java.util.Hashtable;
import java.util.Vector;

public class TourDescriptionModifierIPhone implements ITourUnpackerFilter{
	/**
	 * Raw line that held tour.jpg, parsed again with ImgWidth "100%" when the Wegbeschreibung line
	 * closes the top section.
	 */
	private String tourImageTag = null;
	/**
	 * Lines with Schwierigkeit or Erlebnis, held back and later rendered, each followed by a br,
	 * in the row below the top table.
	 */
	private Vector storedLines = new Vector();
	/**
	 * True while a stat cell opened with TopSectionSubHeader still needs TopSectionSubFooter.
	 */
	private boolean InTopSectionItem = false;
	/**
	 * True from the tour.jpg line until the Wegbeschreibung line; while set, br, cr and sep lines
	 * are dropped.
	 */
	private boolean InTopSection = false;
	/**
	 * Set on the "Bilder:" line; from then on img and a tags are collected into ImageWithLinks.
	 */
	private boolean InImageSection = false;
	/**
	 * src of the latest img in the image section, paired with the next a tag.
	 */
	private String LastImgSrc = null;
	/**
	 * Finished link-plus-image snippets, written out by endDocument.
	 */
	private Vector ImageWithLinks = new Vector();
	/**
	 * Width forced onto every img while set; it is non-null only around the re-render of
	 * tourImageTag.
	 */
	private String ImgWidth = null;
	/**
	 * Count of consecutive br start tags; text or any other start tag resets it.
	 */
	private int brCount = 0;
	public boolean IsTourenInfo = false;

	String HtmlHeader = 
		"<html>"+
		"                                                        \n"+
		"<head>                                                        \n"+
		"<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; user-scalable=1\"/>\n"+
		" <style type=\"text/css\">                                    \n"+
		"    body{                                                     \n"+
		"        font: 100% verdana, arial, hevetica, sans-serif;      \n"+
		"        margin: 0px 0px 0px 0px;                              \n"+
		"        margin-left: 0px;                                     \n"+
		"    }                                                         \n"+
		"    .maintable{                                               \n"+
		"        font: 80% verdana, arial, hevetica, sans-serif;       \n"+
		"        background-color: #FFFFFF;                            \n"+
		"        color: #505050;                                       \n"+
		"        margin-top: 5px;                                      \n"+
		"    }                                                         \n"+
		"                                                              \n"+
		"    .tableitem1{                                              \n"+
		"        border-color: #CCCCCC;                                \n"+
		"        border-width: 0px;                                    \n"+
		"        border-bottom-width: 1px;                             \n"+
		"        border-style: solid;                                  \n"+
		"        color: #808080;                                       \n"+
		"        padding-top:2px;                                      \n"+
		"        padding-bottom:2px;                                   \n"+
		"    }                                                         \n"+
		"    .tableitemDescription{                                    \n"+
		"        border-color: #CCCCCC;                                \n"+
		"        border-width: 0px;                                    \n"+
		"        border-top-width: 1px;                                \n"+
		"        border-style: solid;                                  \n"+
		"        padding-top:10px;                                     \n"+
		"        padding-bottom:5px;                                   \n"+
		"    }                                                         \n"+
		"                                                              \n"+
		"    .tableitemBild{                                           \n"+
		"        border-color: #CCCCCC;                                \n"+
		"        border-width: 0px;                                    \n"+
		"        background-color: #DDDDDF;                            \n"+
		"        border-style: solid;                                  \n"+
		"    }                                                         \n"+
		"  </style>                                                    \n"+
		"</head>                                                       \n"+
		"<body>                                                        \n";

	/**
	 * Opens the outer table and, in its left cell, the nested table that takes one row per stat
	 * line.
	 */
	String TopSectionHeader =
		"<table class=\"maintable\" width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n"+
		"    <tr>                                                                                    \n"+
		"        <td valign=\"top\">                                                                 \n"+
		"            <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">        \n";

	/**
	 * Together with TopSectionSubFooter, wraps one stat line (Höhenmeter, Länge, Gehzeit) in its
	 * own row of the left table.
	 */
	String TopSectionSubHeader =
		"<tr><td class=\"tableitem1\">" ;
	
	String TopSectionSubFooter = "</td></tr>";
	
  /**
   * Closes the left table and opens the right cell, 70% wide, where tourImageTag is rendered.
   */
  String TopSectionMiddle = "</table></td><td valign=\"top\" width=\"70%\">" ;

	/**
	 * Closes the top row and opens a full-width row for the held-back storedLines.
	 */
	String TopSectionEnd1 = "</td></tr><tr><td colspan=\"2\">";
  	
	/**
	 * Opens the description cell that takes the rest of the document; HtmlFooter closes it.
	 */
	String TopSectionEnd2 =
		"</td></tr>" +
		"<tr><td colspan=\"2\" class=\"tableitemDescription\">";

	String HtmlFooter = 
  	"</td></tr></table>" +
  	"</body>" +
  	"</html>";

	/**
	 * Returns false, so TourUnpacker appends its own default header after this one.
	 */
	public boolean beginDocument(XmlLineParser parser,StringRenderTarget target){
		target.append(HtmlHeader);
    return false;		
	}
	public boolean endDocument(XmlLineParser parser,StringRenderTarget target){
		// andere bilder
		target.mEnabled = true;
		target.append("<table><tr>\n");
		int count = ImageWithLinks.size();
		for (int i = 0; i < count; i++){
			// Two images per row: for 5 images, i = 2 and i = 4 start new rows, giving rows 0-1,
			// 2-3 and 4.
			if (i > 0 && i%2==0){
				target.append("</tr><tr>");
			}
			String tag = (String) ImageWithLinks.elementAt(i);
			target.append("<td>");
  		target.append(tag);
  		target.append("</td>\n");
		}
		target.append("</tr></table>\n");
		 
    target.append(HtmlFooter);
    
    // Returns false, so the unpacker's own footer follows this one.
    return false;
	}
  /**
   * Decides per raw line, before parsing. False drops the line; true lets TourUnpacker parse it
   * and add a newline.
   */
  public boolean filterLine(String line, XmlLineParser parser,StringRenderTarget target) throws Exception {
  	if (line.startsWith("<head")){
  		return false;
  	}
  	
  	// Checked on the raw line, so only lines that are exactly br or cr tags after trimming, or
  	// that start with a sep tag, are dropped.
  	if (InTopSection && (line.trim().equals("<br>") || line.trim().equals("<cr>") || line.startsWith("<sep"))){
  		return false;
  	}
  	
  	if (line.indexOf("overview.png") >= 0){
  		IsTourenInfo = true;
  		return false;
  	}

  	// Eingang
  	if (!InTopSection  && line.indexOf("tour.jpg") >= 0){
  		InTopSection = true;
  		tourImageTag = line;
  		target.append(TopSectionHeader);
  		return false;
  	}
  	// The raw line still holds the '|' that onTextFound strips later, so "Höhen|meter" matches the
  	// source text. Each stat line closes the previous cell, opens a new one, then falls through to
  	// be parsed normally.
  	if (line.indexOf("Höhen|meter") >= 0 || line.indexOf("Länge:") >= 0 || line.indexOf("Gehzeit:") >= 0 ){
  		if (InTopSectionItem){
	  		target.append(TopSectionSubFooter);
  		}
  		target.append(TopSectionSubHeader);
  		InTopSectionItem=true;
  	}
  	// Eingang Ende Hoehenmeter Bereich
  	else if (line.indexOf("Schwierigkeit") >= 0 || line.indexOf("Erlebnis") >= 0){
  		if (InTopSectionItem){
	  		target.append(TopSectionSubFooter);
  		}
  		InTopSectionItem = false;
  		storedLines.addElement(line);
  		return false;
  	}
  	// Mitte
  	else if (line.indexOf("Wegbeschreibung") >= 0){
  		// The image and stored lines are loaded through the parser here so their markup lands
  		// between the templates. ImgWidth is set only for the image load, so the stored lines keep
  		// their own img widths. The Wegbeschreibung line itself then renders inside the
  		// description cell; if the top section was never opened, the line is just parsed.
  		if (InTopSection){
  			InTopSection = false;
  			target.append(TopSectionMiddle);
  			ImgWidth = "100%";
  			// parser.load reenters filterStartTagBefore, which reads ImgWidth and puts
  			// width="100%" on the img.
  			parser.load(tourImageTag);
  			ImgWidth = null;
  			target.append(TopSectionEnd1);
  	  	int count = storedLines.size();
  	  	for (int i = 0; i < count; i++){
  	  		String str = (String) storedLines.elementAt(i);
    			parser.load(str + " <br>");
  	  	}
  			target.append(TopSectionEnd2);
  		}
  	}
	  else if (line.indexOf("Bilder:") >= 0){
  		target.append("</tr><tr><td colspan=\"2\" class=\"tableitemDescription\">\n");
  		InImageSection = true;
    	parser.load(line);
  		target.mEnabled = false;
  	}
    return true;
 	}
 	/**
 	 * Sees the raw tag name before cr and sep become br, so a cr resets brCount. With br, br, br
 	 * the third one brings the count to 3 and is dropped, so at most two in a row are written.
 	 */
 	public boolean filterStartTagBefore(String tagName, Hashtable hashtable,StringRenderTarget target) throws Exception{
 		// maximal 2 aufeinanderfolgende br
  	if (tagName.equals("br")){
  		brCount += 1;
  	}
  	else {
  		brCount = 0;
  	}
  	if (brCount > 2){
  		return false;
  	}
 		// ImgWidth takes precedence over the #profil rule.
 		if (tagName.equals("img")){
    	String src = (String) hashtable.get("src");
    	if (ImgWidth != null){
    		hashtable.put("width", ImgWidth);
    	}
    	else if (src.equals("#profil")){
    		hashtable.put("width", "100%");
    	}
    }
 		return true;
 	}
 	/**
 	 * Gets the attributes after TourUnpacker rewrote them, so LastImgSrc may be a data URL and
 	 * href may have been made absolute. An a tag pairs with the img before it: an img with
 	 * src="s.jpg" followed by an a with href="b.jpg" stores a link to b.jpg wrapping an img of
 	 * s.jpg.
 	 */
 	public void filterStartTagAfter(String tagName, Hashtable hashtable,StringRenderTarget target) throws Exception{
 		// merk mir src
    if (InImageSection && tagName.equals("img")){
    	String src = (String) hashtable.get("src");
    	LastImgSrc = src;
    }
    if (InImageSection && tagName.equals("a")){
    	String src = (String) hashtable.get("href");
    	ImageWithLinks.addElement("<a href=\"" + src + "\"><img src=\"" + LastImgSrc + "\"/></a>");    	 
    }
 	}
 	/**
 	 * While brCount is above 2, end tags of any name are dropped too, until text or another start
 	 * tag resets the count.
 	 */
 	public boolean filterEndTag(String tagName,StringRenderTarget target) throws Exception{
  	if (brCount > 2){
  		return false;
  	}
 		return true;
 	}
 	/**
 	 * Text ends a run of br tags.
 	 */
 	public boolean filterTextFound(String text,StringRenderTarget target) throws Exception{
   	brCount = 0;
 		return true;
 	}
}
