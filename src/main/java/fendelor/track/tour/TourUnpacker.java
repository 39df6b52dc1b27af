/*
 * Turns a tour description file into one HTML string and can also copy its images out. unpack
 * resolves the document path, then parseTourFile reads it line by line through the filter and an
 * XmlLineParser whose callbacks rewrite tags. extractResources then copies every image recorded in
 * mResources. mResources is filled during parsing and read afterwards, so unpack clears it first
 * and extraction must follow the parse. Every file is read whole into memory through file2data.
 */
package fendelor.track.tour;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import fendelor.io.BufferedReader;
import fendelor.io.FileDB;
import fendelor.io.FileIo;
import fendelor.track.Track;
import fendelor.util.StringHelper;

/**
 * Klasse mit Methoden zum auspacken von Touren.
 */
public class TourUnpacker {
	/**
	 * Serves names starting with '#'; when it is null, such names yield no data.
	 */
	private IExternalResourceProvider mExternalResourceProvider;
	/**
	 * Maps each img src to its data URL when embedding, or to "" otherwise; its keys drive
	 * extractResources.
	 */
	private Hashtable mResources = new Hashtable();
	/**
	 * Must be set via setBase64Encoder before embedding, or every embedded image gets an empty
	 * src.
	 */
	private IBase64Encoder mBase64Encoder;
	private ITourUnpackerFilter mFilter;
	
	public TourUnpacker(IExternalResourceProvider externalResourceProvider, ITourUnpackerFilter filter){
		mExternalResourceProvider = externalResourceProvider;
		mFilter = filter;
		// A null filter becomes the default TourDescriptionModifierIPhone, whose beginDocument and
		// endDocument return false, so both its header and footer and this class's are written.
		if (mFilter == null){
			mFilter = new TourDescriptionModifierIPhone();
		}
	}

	public void setBase64Encoder(IBase64Encoder base64Encoder){
		mBase64Encoder = base64Encoder;
	}

	/**
	 * Erzeugt aus einen gezippten tourpackage einen String.
	 * 
	 * @param path
	 * @param targetPath
	 * @param embedResources
	 * @return HTML Text der Tour in der Basisversion
	 */
	public String unpack(String path, String targetPath, boolean embedResources) throws Exception {
		mResources.clear();
		
		String p = path;
	  // For a .pk package, the tour.trk inside it is read as a Track, whose document URL becomes
	  // the file to render. If file2stream returns null, the .pk path itself is used.
	  if (path.endsWith(".pk")){
	  	String trackPath = path + "/tour.trk";
	  	InputStream is = file2stream(trackPath, trackPath);
	    if (is != null) {
		    Track track = new Track(false, 2, is, true);
	      is.close();
	      track.setName( trackPath );
	      p = track.getFullPathDocumentUrl();
	    }
	  }
		// Images and root-relative links resolve against this directory: "tours/a/tour.html" gives
		// "tours/a". A path without '/' makes substring throw.
		String basePath = p.substring(0, p.lastIndexOf('/'));
		InputStream is = file2stream(p, p);
		// file2stream returns null only for a '#' name with no provider. Other missing files make
		// file2data throw, so that exception reaches the caller instead of this one.
		if (is != null){
	    String text = null;
	    try {
	    	text = parseTourFile(basePath, is, targetPath, embedResources);
	    } finally {
	    	is.close();
	    }
	    // Without embedding, images are copied to targetPath, after the parse has filled
	    // mResources.
	    if (!embedResources){
	    	extractResources(basePath, targetPath);
	    }
			return text;
		}
	  throw new Exception("Tour file not found \"" + p + "\"!");	  
	}
	
	/**
	 * cr becomes br, and sep becomes a br with its attributes removed. Callers run it after the
	 * filter's before-hook, so filters see the original names.
	 */
	private String translateTagName(String tagName, Hashtable hashtable){
  	if (tagName.equals("cr")){
  		tagName = "br";
  	}
  	else if (tagName.equals("sep")){
  		tagName = "br";
  		hashtable.clear();
  	}
  	return tagName ;
	}
	
	/**
	 * The callbacks close over target, baseDir and embed. The filter's before-hooks can veto each
	 * tag or text, and its line hook can veto or replace whole lines.
	 */
	private String parseTourFile(final String baseDir, InputStream in, final String targetDir, final boolean embed) throws Exception{
		final StringRenderTarget target = new StringRenderTarget();
		
	  XmlLineParser parser = new XmlLineParser() {
			protected void onStartTag(String tagName, Hashtable hashtable) throws Exception {
				
		 		// A false return drops the whole tag, so it is neither recorded in mResources nor
		 		// written.
		 		if (mFilter != null && !mFilter.filterStartTagBefore(tagName, hashtable, target)){
		 			return;
		 		}
				if (tagName.equals("img")){
					String src = (String) hashtable.get("src");
					
					if (!mResources.contains(src)){
						String url = "";
						// When embedding, the file at baseDir/src is read and turned into a data
						// URL. A missing encoder or any read error leaves "" instead of aborting
						// the page.
						if (embed){
							String destname = src;
							
							url = StringHelper.ensureSlashAtTheEnd(baseDir) + destname;
							try {
								String base64 = file2base64(destname, url);
								if (base64 != null){
									url = "data:image/png;base64," + base64;
								}
								else {
									url = "";
								}
							}
							catch (Exception ex){
								// ignoriere fehler bei base64 conversion!
								url = "";
							}
						}
						// Keyed by the src as written in the tour, which extractResources later
						// joins to baseDir and targetPath.
						mResources.put(src, url);
					}
				 
					if (embed){
						// src ersetzen durch base64 code
						hashtable.put("src", (String) mResources.get(src));
					}
				  // spezialfall #profil
					if (src.equals("#profil")){
						target.append("<br>");
					}
				}
				else if (tagName.equals("a")) {
					String href = (String) hashtable.get("href");
					if  (href != null && href.length() > 0){
						// relative links zu absolute machen
						if (href.startsWith("/")){
							try {
								href = StringHelper.ensureSlashAtTheEnd(baseDir) + href.substring(1);
								hashtable.put("href", href);
							}catch (Exception e){
							}
						}
					}
				}
				// Translation happens after the rewrites above, so the img and a handling and the
				// filter's before-hook use the source name.
				tagName = translateTagName(tagName, hashtable);
				// write all attributes
				Enumeration enumtag = hashtable.keys();
				
				target.append("<").append(tagName);
	  	  while (enumtag.hasMoreElements()) {		
	  		 String key = (String) enumtag.nextElement();
	  		 String value = (String) hashtable.get(key);
	  		 target.append(" ").append(key).append("=\"").append(value).append("\"");
	  	  }
	  	  target.append(">");
	  	  
	  	  // Called after the tag is written, with the translated name and the rewritten
	  	  // attributes.
	  	  if (mFilter != null){
	  	  	mFilter.filterStartTagAfter(tagName, hashtable, target);
	  	  }
			}

			protected void onEndTag(String tagName) throws Exception {
				if (mFilter != null && !mFilter.filterEndTag(tagName, target)){
					return;
				}
				// A throwaway table is passed because end tags carry no attributes; closing cr and
				// sep tags become closing br tags.
				tagName = translateTagName(tagName, new Hashtable());
				target.append("</").append(tagName).append(">");
			}

			protected void onTextFound(String text) throws Exception {
				if (mFilter != null && !mFilter.filterTextFound(text, target)){
					return;
				}
				// trennzeichen '|' entfernen
				text = StringHelper.replaceCharWithString(text, '|', "");
				target.append(text);
			}
		};
		
		// A false return from the filter adds this class's HtmlHeader after whatever the filter
		// wrote.
		if (mFilter == null || !mFilter.beginDocument(parser, target)){
			target.append(HtmlHeader);
		}
		
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		while(true){
			String line = reader.readLine();
			if (line == null){
				break;
			}
			// A rejected line gets no newline either; the filter may already have loaded it
			// through the parser itself.
			if (mFilter != null && !mFilter.filterLine(line, parser,target)){
				continue;
			}
			parser.load(line);
			target.append("\n");
		}

		if (mFilter == null || !mFilter.endDocument(parser, target)){
			target.append(HtmlFooter);
	  }
	  
		return target.toString();
	}

	/**
	 * Copies each recorded src from baseDir/src to targetPath/src, including entries whose
	 * embedding failed.
	 */
	private void extractResources(String baseDir, String targetPath) throws Exception  {
    Enumeration keys = mResources.keys();
    while(keys.hasMoreElements()){
    	String key = (String) keys.nextElement();
    	String targetFileName = key;
    	String source = StringHelper.ensureSlashAtTheEnd(baseDir) + key;
    	extractResource(targetFileName, source, targetPath);
    }
	}

	/**
	 * Read buffer shared by every file2data call on this instance.
	 */
	private byte[] mBuffer = new byte[2048];
	private void extractResource(String fileName, String source, String targetPath) throws Exception{
		// Names that climb above targetPath through ".." are skipped without error.
		if (!isInsideTargetPath(fileName)){
			return;
		}
		// read binary data
		final byte[] fullDataArray = file2data(fileName, source);
		// Reached only for '#' names when no provider is set.
		if (fullDataArray == null){
			return;
		}

		// write to target path
		class FileDataWriter extends FileIo{
			public FileDataWriter(String destname, int access) {
				super(destname, access);
			}
			protected void process(InputStream in, OutputStream out, Object additionalData) throws Exception {
				out.write(fullDataArray, 0, fullDataArray.length);
			}
		};
		FileIo io = new FileDataWriter(StringHelper.ensureSlashAtTheEnd(targetPath) + fileName, 3);
		io.process();
	}
	
	/**
	 * Splits on '/' and '\' and tracks depth: ".." steps up, while "." and empty segments do not
	 * count. The end of the string acts as a final separator, so the last segment is checked too.
	 * "img/../a.png" goes 1, 0 and passes; "a/../../b.png" goes 1, 0, -1 and fails.
	 */
	private static boolean isInsideTargetPath(String fileName){
		int depth = 0;
		int start = 0;
		int len = fileName.length();
		for (int i = 0; i <= len; i++){
			char c = (i < len) ? fileName.charAt(i) : '/';
			if (c == '/' || c == '\\'){
				String segment = fileName.substring(start, i);
				if (segment.equals("..")){
					depth--;
					if (depth < 0){
						return false;
					}
				}
				else if (segment.length() > 0 && !segment.equals(".")){
					depth++;
				}
				start = i + 1;
			}
		}
		return true;
	}

	private String file2base64(String fileName, String source) throws Exception{
		byte[] fullDataArray = file2data(fileName, source);
		if (fullDataArray == null){
			return null;
		}
		
		// Data is read before the encoder check, so a '#' name without a provider returns null
		// even when no encoder is set.
		if (mBase64Encoder == null){
			throw new Exception("Kein base64 encoder gesetzt!");
		}
		
		return mBase64Encoder.convertToBase64String(fullDataArray);
	}
	
	/**
	 * Reads the whole file before wrapping it, so the caller gets an in-memory stream; a null from
	 * file2data passes through.
	 */
	private InputStream file2stream(String fileName, String source) throws Exception{
		byte[] fullDataArray = file2data(fileName, source);
		if (fullDataArray == null){
			return null;
		}
		// create an input stream
		return new ByteArrayInputStream(fullDataArray);
	}

	private byte[] file2data(String fileName, String source) throws Exception{
		InputStream in = null;
	  ByteArrayOutputStream b = new ByteArrayOutputStream();
	  try {
	  	// '#' names go to the external provider by name; other names are looked up by the full
	  	// source path.
	  	if (fileName.startsWith("#")){
	  		// extra resources ?
	  		if (mExternalResourceProvider == null){
	  			return null;
	  		}
	  		in = mExternalResourceProvider.getExternalResourceAsStream(fileName);
	  	}
	  	else {
	  		in = FileDB.getFile(source, null, 10);
	  	}
	  	// A null stream becomes an exception naming the source.
	  	if (in == null){
	  		throw new Exception("could not open resource \"" + source + "\"!");
	  	}
  		while(true){
  			int read = in.read(mBuffer);
  			// Reading stops at the first read returning 0 or -1.
  			if (read <= 0){
  				break;
  			}
  			b.write(mBuffer, 0, read);
  		}
	  } 	finally {
	  	// If no stream was opened, close throws a NullPointerException that this catch swallows.
	  	try {
	  		in.close();
	  	} catch (Exception ex) {}
	  }
		return b.toByteArray();
	}
	
	
	
	/**
	 * Default wrapper, written whenever the filter's beginDocument returns false.
	 */
	String HtmlHeader = 
		"<html>"+
		"<header>"+
		"</header>"+
		"<body>";
	
	/**
	 * Closes what HtmlHeader opened; written when endDocument returns false.
	 */
	String HtmlFooter = 
  	"</body>" +
  	"</html>";

}
