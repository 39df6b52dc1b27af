package fendelor.track;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import fendelor.location.Coordinate;
import fendelor.util.MathUtil;
import fendelor.util.StringHelper;

/**
 * A Coordinate plus a timestamp in seconds, optional meta info and a cached pixel position. The
 * timestamp field also holds the AIRWAY and NOT_STOREABLE markers.
 */
public class TrackPoint extends Coordinate
{
	/**
	 * Fixed-point scale for the stream format: degrees times 5,000,000 stored as int. For example,
	 * 48.1 degrees is stored as 240,500,000. The top bit of each stored int is a flag, so only 31
	 * bits carry the value.
	 */
	private static final int FIX_COMMA_DIVIDER = 5000000;
	/**
	 * On the stream, the top bit of latitude means meta info follows. The top bit of longitude
	 * means altitude and timestamp follow.
	 */
	private static final int MSB_MASK = 0x80000000;
	private static final int MSB_NOT_MASK = 0x7fffffff;
	/* Keyword to 'Track-Start' */
	public static final String TrackStartText = "Track-Start";

	/* Keyword to 'Track-End' */
	public static final String TrackEndText = "Track-Ende";

	/* Keyword: Clip Track to: true = Start at this point (trashing points to beginning),
	 * false = End at this point (trashing points to end
	 */
	public static final String CMD_CLIP = "#CMDClip";

	/* Keyword: Start new Segment at this Track 
	 */
	public static final String CMD_NEW_SEGMENT = "#CMDNewSegment";

	/* Parameters for toString() (2 Parts: Lat & Long) */
	public static final int TOSTR_2PTS = 2;
	/* Parameters for toString() (3 Parts: Lat & Long & Alt) */
	public static final int TOSTR_3PTS = 3;
	/* Parameters for toString() (4 Parts: Lat & Long & Alt & TimStamp) */
	public static final int TOSTR_4PTS = 4;

	/* no timestamp available */
	public static final int UNDEF = -1;
	/**
	 * AIRWAY and NOT_STOREABLE are written into mTimeStamp, so marking a point replaces its real
	 * time.
	 */
	public static final int AIRWAY = -2;
	/* Do not store trackpoint in rms */
	public static final int NOT_STOREABLE = -3;

	/* Coordinated timestamp (secs) */
	long mTimeStamp = 0;

	/* Meta informatin of a trackpoint e.g. trackpoint title etc. */
	public TrackPointMetaInfo mMetaInfo = null;

	/* For fast distance calculation the point is converted into pixels (dependend */
	/* on the scale but always constant on zooming and unzooming the map */
	public int mPixelPosX = UNDEF;
	public int mPixelPosY = UNDEF;

	public int mTrackAltLength;

	/// <summary>
	/// Create a new trackpoint object from stream
	/// </summary>
	/// <param name="stream">The stream to read from</param>
	public TrackPoint(DataInputStream stream)
			throws Exception
	{
		// The zero coordinate is only a placeholder; fromStream overwrites latitude, longitude and
		// altitude.
		super(0, 0, UNDEF);
		fromStream(stream);
	}

	/// <summary>
	/// Create a new empty trackpoint object.
	/// </summary>
	public TrackPoint()
	{
		super(0, 0, UNDEF);
	}

	/// <summary>
	/// Basic constructor
	/// </summary>
	/// <param name="coordinate">The gps coordinate of this track point</param>
	/// <param name="metaInfoString">optional meta information</param>
	/// <param name="trackPath">optional track path</param>
	public TrackPoint(Coordinate coordinate, String metaInfoString,
					  String trackPath)
	{
		// Timestamps are kept in whole seconds, so the current milliseconds are divided by 1000.
		this(coordinate, metaInfoString, trackPath, System.currentTimeMillis() / 1000);
	}

	/// <summary>
	/// Constructor
	/// </summary>
	/// <param name="coordinate">The gps coordinate of this track point</param>
	/// <param name="metaInfoString">optional meta information</param>
	/// <param name="trackPath">optional track path</param>
	/// <param name="timeStamp">specify time stamp (secs)</param>
	public TrackPoint(Coordinate coordinate, String metaInfoString,
					  String trackPath, long timeStamp)
	{
		super(0, 0, UNDEF);
		transferValues(coordinate);
		mTimeStamp = timeStamp;

		/* Set Meta info data */
		setMetaInfoString(metaInfoString);
		// The track path is kept only when meta info was created; with a null string it is
		// dropped.
		if (mMetaInfo != null)
		{
			mMetaInfo.mTrackPath = trackPath;
		}
	}

	/// <summary>
	/// Set MetaInfo String 
	/// </summary>
	/// <param name="metaInfoString">optional meta information</param>
	public void setMetaInfoString(String metaInfoString)
	{
		/* Set Meta info data */
		if (metaInfoString != null)
		{
			// A null string leaves any existing meta info unchanged rather than clearing it.
			mMetaInfo = TrackPointMetaInfo.create(
					StringHelper.split(metaInfoString, ';', UNDEF), 0);
		}
	}

	/// <summary>
	/// Create a new trackpoint object from the given string
	/// </summary>
	/// <param name="str">
	/// String containing coordinates and meta info (optional).<br></br>
	/// Formatting: (<i>latitude,longitude,altitude,time[;meta_info]</i>)
	/// </param>
	/// <param name="trackPath">Path to track file (needed for meta info)</param>
	public TrackPoint(String str, String trackPath)
	{
		super(true);
		int iValues;

		if (str == null)
			throw new IllegalArgumentException(
					"0101 TrackPoint - str==null");

		// The field count is taken as one more than split's result. parts is a shared static
		// buffer that is refilled by the second split below.
		iValues = 1 + StringHelper.split(str, ';', parts);
		if (parts.length < 1)
			throw new IllegalArgumentException(
					StringHelper.replaceVariables("0102 TrackPoint(\"@\") no part found!",
							new String[]{str}));

		/* Split the "common" part of the trackpoint from the meta info part. */
		str = StringHelper.removeBrackets(parts[0]);

		/* if length > 1 the meta info exist. */
		if (iValues > 1)
		{
			// Meta info must be built here, before the second split overwrites parts.
			mMetaInfo = TrackPointMetaInfo.create(parts, iValues, 1);
			if (mMetaInfo != null)
				mMetaInfo.mTrackPath = trackPath;
		}

		/* Split "common" part ... */
		iValues = 1 + StringHelper.split(str, ',', parts);
		// Only 2 to 4 comma-separated values are accepted: lat,lon[,alt[,time]].
		if ((iValues < 2) || (iValues > 4))
		{
			/* Trackpoint is no vector with (2..4) dimensions! */
			throw new IllegalArgumentException(
					StringHelper.replaceVariables(
							"0103 Trackpoint - \"@\" not a vector with 2-4 dimensions!",
							new String[]{parts[0]}));
		}

		setLatitude(MathUtil.parseDouble(parts[0]));
		setLongitude(MathUtil.parseDouble(parts[1]));

		/* Set Altitude to UNDEF */
		setAltitude(UNDEF);

		/* Depending on the content of the String iValues can be
		 * 2: (lat,lon)
		 * 3: (lat,lon,alt)
		 * 4: (lat,lon,alt,time)
		 */
		if (iValues > 2)
			setAltitude(MathUtil.parseFloat(parts[2]));
		// The time value is in seconds, as written by toString.
		if (iValues > 3)
			mTimeStamp = Long.parseLong(parts[3]);
	}

	/// <summary>
	/// Factory method to create command items
	/// </summary>
	/// <param name="command">commad of new track point</param>
	/// <returns>new track point</returns>
	public static TrackPoint createCommandItem(String command)
	{
		TrackPoint tp = new TrackPoint();
		tp.mMetaInfo = TrackPointMetaInfo.createCommandMetaInfo(command);
		return tp;
	}

	/// <summary>
	/// Factory method to create command items
	/// </summary>
	/// <param name="command">commad of new track point</param>
	/// <param name="tp">Position of track point (coordinate)</param>
	/// <returns>new track point</returns>
	public static TrackPoint createCommandItem(TrackPoint tp, String command)
	{
		TrackPoint tp_n = new TrackPoint(tp, null, null);
		tp_n.mMetaInfo = TrackPointMetaInfo.createCommandMetaInfo(command);
		return tp_n;
	}

	/// <summary>
	/// Create a new trackpoint object from stream
	/// </summary>
	/// <param name="stream">The stream to read from</param>
	private void fromStream(DataInputStream stream)
			throws Exception
	{
		// Stream layout: int lat, int lon, then short alt and int time if the lon flag is set,
		// then a UTF meta string if the lat flag is set. This order must match toStream.
		double latitude;
		double longitude;

		/* Get fix part of lat & lon */
		latitude = stream.readInt();
		longitude = stream.readInt();

		// Without the altitude flag, altitude stays UNDEF and mTimeStamp keeps its current value.
		int alt = UNDEF;
		if ((((int) longitude) & MSB_MASK) != 0)
		{
			/* Alt data */
			alt = stream.readShort();
			mTimeStamp = stream.readInt();
			longitude = (((int) longitude) & MSB_NOT_MASK);
		}

		// Meta info is read after altitude and time because toStream writes it last.
		if ((((int) latitude) & MSB_MASK) != 0)
		{
			/* Meta info exists in this trackpoint */
			mMetaInfo = TrackPointMetaInfo.create(stream);
			latitude = (((int) latitude) & MSB_NOT_MASK);
		}

		// The 31 value bits hold a signed number; restore the sign from bit 30.
		latitude = (((int) latitude) << 1) >> 1;
		longitude = (((int) longitude) << 1) >> 1;

		// Undo the fixed-point scale, for example 240,500,000 / 5,000,000 = 48.1.
		latitude /= (double) FIX_COMMA_DIVIDER;
		longitude /= (double) FIX_COMMA_DIVIDER;

		setLatitude(latitude);
		setLongitude(longitude);
		setAltitude(alt);
	}

	/// <summary>
	/// Write this trackpoint object to stream
	/// </summary>
	/// <param name="stream">The stream to write to</param>
	public void toStream(DataOutputStream stream)
			throws Exception
	{
		/* Convert polar coodinates (to base grad) into fixed comma base integer */
		int latitude = (int) (getLatitude() * FIX_COMMA_DIVIDER);
		// The casts truncate toward zero, for example 48.1234567 * 5,000,000 becomes 240,617,283.
		int longitude = (int) (getLongitude() * FIX_COMMA_DIVIDER);
		// Altitude is narrowed to a short (-32768..32767). A negative altitude writes no altitude
		// or time, so the point reads back with altitude UNDEF.
		short altitude = (short) getAltitude();

		/* Get lat & lon + msb bits */
		latitude = (latitude & MSB_NOT_MASK);
		longitude = (longitude & MSB_NOT_MASK);

		// The flag bits are set only after masking, so the value bits cannot clear them.
		if (mMetaInfo != null)
			latitude |= MSB_MASK;

		/* If alitude is set add timestam */
		if (altitude >= 0)
			longitude |= MSB_MASK;

		/* Store lat & lon fix coordinats to stream */
		stream.writeInt(latitude);
		// This write order is the order fromStream reads in.
		stream.writeInt(longitude);

		/* If alitude is set add timestam */
		if (altitude >= 0)
		{
			stream.writeShort(altitude);
			// The seconds are narrowed to int for the stream.
			stream.writeInt((int) mTimeStamp);
		}

		/* Write meta information to stream */
		if (mMetaInfo != null)
			mMetaInfo.toStream(stream);
	}

	/// <summary>
	/// Returns a string representation of this trackpoint.
	/// </summary>
	/// <param name="format">Number of points of the coordinate</param>
	/// <returns>The string representation of this track point</returns>
	public String toString(int format)
	{
		// Format 2 gives (lat,lon) and 3 adds altitude. Any other value gives all four fields,
		// which the string constructor can parse back.
		StringBuffer buffer = new StringBuffer();
		switch (format)
		{
			case TOSTR_2PTS:
				buffer.append("(" + getLatitude() + "," + getLongitude() + ")");
				break;
			case TOSTR_3PTS:
				buffer.append("(" + getLatitude() + "," + getLongitude() + ","
						+ getAltitude() + ")");
				break;
			default:
				buffer.append("(" + getLatitude() + "," + getLongitude() + ","
						+ getAltitude() + "," + mTimeStamp + ")");
				break;
		}
		// Meta info follows a ';', matching what the string constructor splits on.
		if (mMetaInfo != null)
		{
			buffer.append(";");
			buffer.append(mMetaInfo.toString());
		}
		return buffer.toString();
	}

	/// <summary>
	/// Returns the string representation of the underlying coordinate.
	/// </summary>
	/// <param name="format">Number of points of the coordinate</param>
	/// <returns>The string representation of the coordinate</returns>
	public String toStringSuper(int format)
	{
		return super.toString(format);
	}

	/**
	 * Returns the time stamp in ms
	 */
	public long getTimeStamp()
	{
		// Stored in seconds, so milliseconds are lost: setTimeStamp(1500) then getTimeStamp()
		// gives 1000. A marker value comes back scaled, for example AIRWAY gives -2000.
		return mTimeStamp * 1000;
	}

	/**
	 * Set the time stamp in ms
	 */
	public void setTimeStamp(long msec)
	{
		mTimeStamp = msec / 1000;
	}

	/**
	 * Get time stamp of trackpoint as date.
	 *
	 * @return Date (time) of this trackpoint.
	 */
	Date getDate()
	{
		return new Date(mTimeStamp * 1000);
	}

	//=== Meta information of a specified charpoint =====================
	/**
	 * Get meta info component.
	 *
	 * @return Meta info component
	 */
	public TrackPointMetaInfo getMetaInfo()
	{
		return mMetaInfo;
	}

	/**
	 * Get count of meta info items
	 *
	 * @return Count of meta info items
	 */
	public int getMetaInfoItemCount()
	{
		if (mMetaInfo == null)
			return 0;
		return mMetaInfo.getItemCount();
	}

	/**
	 * Get meta info item
	 *
	 * @param pos position of meta info item
	 * @return Meta info item
	 */
	public String getMetaInfoItem(int pos)
	{
		if (mMetaInfo == null)
			return null;
		return mMetaInfo.getItem(pos);
	}

	/**
	 * Check if this track point has a document URL
	 *
	 * @return true if document URL is available, else false
	 */
	public boolean hasMetaInfoDocumentUrl()
	{
		String str;

		/* Meta info is always on pos. 0 */
		str = getMetaInfoItem(0);
		// A document link is recognised only by the "doc=" prefix on item 0.
		if (str != null && str.startsWith("doc="))
			return true;
		else
			return false;
	}

	/**
	 * Get optional document URL.
	 *
	 * @return Document URL (optional)
	 */
	public String getMetaInfoDocumentUrl()
	{
		String str;

		/* Meta info is always on pos. 0 */
		str = getMetaInfoItem(0);
		// substring(4) strips the 4-character "doc=" prefix.
		if (str != null && str.startsWith("doc="))
			return str.substring(4);
		else
			return null;
	}

	/**
	 * Get meta info text. If document URL exists, the title of the document is
	 * delivered. If no title is available the tags for details is delivered
	 * (Localized: messageForDetails).
	 *
	 * @return Document title or simply meta info if title is no supported
	 */
	public String getMetaInfoText()
	{
		/* Meta info is always on pos. 0 */
		String str = getMetaInfoItem(0);

		/* Document URL with included title? */
		if (str != null && str.startsWith("doc="))
		{
			/* Return the title of the document */
			str = getMetaInfoItem(1);
			// Item 1 holds the document title when item 0 is a document link.
			if (str != null)
			{
				return str;
			}
			else
			{
				/* If no title aavailable show string for details */
				return "Für Details [Taste drücken]";
			}
		}
		else
		{
			/* No document URL. Return the trackpoints meta info text */
			return str;
		}
	}

	/**
	 * Check if this point has meta information
	 *
	 * @return yes information available. False - no information on this point.
	 */
	public boolean hasMetaInfo()
	{
		return (mMetaInfo != null);
	}

	/**
	 * Check if this point has meta information (other than FLAG_TEMP_META_DATA) 
	 *
	 * @return true: information available, false: no information on this point. 
	 */
	public boolean hasMetaInfoNotTemp()
	{
		return (mMetaInfo != null) &&
				(mMetaInfo.mFlags & TrackPointMetaInfo.FlagTempMetaData) == 0;
	}

	/**
	 * Check if this point has meta information (other than FLAG_IS_CMD) 
	 *
	 * @return true: information available, false: no information on this point. 
	 */
	public boolean hasMetaInfoNoCommand()
	{
		return (mMetaInfo != null) &&
				(mMetaInfo.mFlags & TrackPointMetaInfo.FlagCommand) == 0;
	}

	/**
	 * Check if this point has meta information
	 *
	 * @param flags Meta info flag to check
	 * @return true: information available, false: no information on this point. 
	 */
	public boolean hasMetaInfo(int flags)
	{
		if (mMetaInfo != null)
		{
			return (mMetaInfo.mFlags & flags) != 0;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Check if this item sperador item
	 *
	 * @return true: Is separator item (starting a new track),<br>
	 * false: simple track point
	 */
	public boolean isNewSegmentSeparator()
	{
		// Any command meta info counts as a separator, including CMD_CLIP.
		return hasMetaInfo(TrackPointMetaInfo.FlagCommand);
	}

	/**
	 * Check if this item is an airway
	 *
	 * @return true: Is airway,
	 * false: no airway
	 */
	public boolean isAirWay()
	{
		// This only compares the timestamp, so a real timestamp of -2 would also match.
		return mTimeStamp == AIRWAY;
	}

	/**
	 * Set track point as airway
	 *
	 * @param isAirway true: Is airway, false: no change
	 */
	public void setAirway(boolean isAirway)
	{
		// Passing false does not restore the earlier timestamp.
		if (isAirway)
		{
			mTimeStamp = AIRWAY;
		}
	}

	/**
	 * Check if this item is not storable in the rms data
	 *
	 * @return true: Is not storeable,
	 * false: storeable
	 */
	public boolean isNotStoreable()
	{
		return mTimeStamp == NOT_STOREABLE;
	}

	/**
	 * Set track point as not storeable. Point is ignored on writing the
	 * track point to data store.
	 *
	 * @param notStoreable true: Is not storeable,
	 * false: no change
	 */
	public void setNotStoreable(boolean notStoreable)
	{
		if (notStoreable)
		{
			mTimeStamp = NOT_STOREABLE;
		}
	}

	/**
	 * Set track point meta info.
	 *
	 * @param mMetaInfo2 New mMetaInfo.
	 */
	public void setMetaInfo(TrackPointMetaInfo mMetaInfo2)
	{
		mMetaInfo = mMetaInfo2;
	}

	/// <summary>
	/// Set the pixel position of this track point
	/// </summary>
	/// <param name="pixelX">X position in pixels</param>
	/// <param name="pixelY">Y position in pixels</param>
	public void setPixelXYPos(int pixelX, int pixelY)
	{
		mPixelPosX = pixelX;
		mPixelPosY = pixelY;
	}

	/// <summary>
	/// Calculates distance in pixels to other track point. For speed reason
	/// gps coordinates are transformd into pixels when painting track on
	/// map.
	/// </summary>
	/// <param name="tp"> Track point to calculate distance to</param>
	/// <returns>Distance in pixels</returns>
	public int calcDis(TrackPoint tp)
	{
		// This is meaningful only after setPixelXYPos has run for both points; otherwise the
		// positions are UNDEF (-1).
		return (MathUtil.calcDis(mPixelPosX, mPixelPosY, tp.mPixelPosX,
				tp.mPixelPosY));
	}

	/**
	 * A scratch buffer shared by every string construction. Its content is valid only within one
	 * constructor call.
	 */
	private static String[] parts = new String[5];
}
