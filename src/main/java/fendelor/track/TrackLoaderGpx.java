/*
 * Reads GPX XML through SAX into an existing Track. load() empties the point and waypoint lists,
 * parses, and then computes pixel positions for the bounding corners. The element callbacks
 * collect text into curChars and build a TrackPoint on each trkpt or wpt start. They fill
 * altitude, time and name from child elements, and on the closing tag append the point to the
 * track or waypoint list.
 */
package fendelor.track;

import java.io.InputStream;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import fendelor.location.Coordinate;
import fendelor.util.DateHelper;
import fendelor.xml.XmlSax;

/**
 * loads gpx files
 */
class TrackLoaderGpx extends DefaultHandler {

	private StringBuffer curChars = null;

	private int mTrackSegmentCount = 0;

	private TrackPoint mCurrentTrackPoint = null;

	private boolean mIsWaypoint;

	private Track mTrack;

	public void load(Track track, InputStream is) throws Exception {
		mTrack = track;
		mTrack.getTrackPoints().removeAllElements();
		mTrack.getWayPoints().removeAllElements();
		XmlSax.parse(is, this);
		// Corners get pixels only after parsing, once topleft/bottomright have seen every trkpt;
		// waypoints never widen the bounds.
		mTrack.fillPixelPos(mTrack.getTopLeft());
		mTrack.fillPixelPos(mTrack.getBottomRight());
	}

	public void startElement(String namespaceURI, String lName, // local name
			String qName, // qualified name
			Attributes attrs) {
		curChars = new StringBuffer();
		String name = (qName == null || qName.length() == 0) ? lName : qName;
		// Points from every trkseg go into one list; segments are only counted.
		if (name.equals("trkseg")) {
			if (mTrackSegmentCount > 0) {
				// further segments are not handled separately
			}
			mTrackSegmentCount++;
		}
		boolean isWpt = name.equals("wpt");
		if (name.equals("trkpt") || (isWpt)) {
			// Altitude starts at 0 and is replaced if an ele element follows; a missing lat or lon
			// attribute makes the parse fail.
			Coordinate c = new Coordinate(Double
					.valueOf(attrs.getValue("lat")).doubleValue(), Double
					.valueOf(attrs.getValue("lon")).doubleValue(), 0.0f);
			mCurrentTrackPoint = new TrackPoint(c, null, null);
			if (isWpt) {
				mIsWaypoint = true;
			}
		}
	}

	public void endElement(String namespaceURI, String sName, // simple name
			String qName // qualified name
	) {
		String name = (qName == null || qName.length() == 0) ? sName : qName;
		if (mCurrentTrackPoint != null) {
			TrackPoint ctp = mCurrentTrackPoint;
			if (name.equals("ele")) {
				// Float.valueOf throws NumberFormatException on non-numeric text, which aborts the
				// load.
				ctp.setAltitude(Float.valueOf(curChars.toString()));
			} else if (name.equals("time")) {
				Date d = DateHelper.createDateFromXml(curChars.toString());
				if (d != null) {
					ctp.setTimeStamp(d.getTime());
				}
			} else if (mIsWaypoint && name.equals("name")) {
				ctp.setMetaInfo(new TrackPointMetaInfo(curChars.toString()
						.trim()));
			}
			if (name.equals("trkpt")) {
				mTrack.fillPixelPos(mCurrentTrackPoint);
				mTrack.getTrackPoints().addElement(mCurrentTrackPoint);
				mTrack.getTopLeft().topleft(mCurrentTrackPoint);
				mTrack.getBottomRight().bottomright(mCurrentTrackPoint);
				mCurrentTrackPoint = null;
			} else if (name.equals("wpt")) {
				ctp = mCurrentTrackPoint;
				// Waypoints without a name are dropped.
				if (ctp.hasMetaInfo()) { // show only with name
					mTrack.fillPixelPos(mCurrentTrackPoint);
					mTrack.getWayPoints().addElement(mCurrentTrackPoint);
				}
				mIsWaypoint = false;
				mCurrentTrackPoint = null;
			}
		}
		// Clearing after every end tag keeps one child element's text out of the next.
		curChars = new StringBuffer();
	}

	public void characters(char ch[], int start, int length) {
		if (curChars == null) {
			curChars = new StringBuffer();
		}
		curChars.append(new String(ch, start, length));
	}
}
