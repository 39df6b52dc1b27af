package fendelor.track;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import fendelor.util.StringHelper;

/**
 * Items of a point's meta text, split on ';'. Flags are derived from a single-item text, or set by
 * createTempTrackPointMetaInfo.
 */
public class TrackPointMetaInfo
{
	/* Path to this track (provides information where a documents is) */
	public String mTrackPath;

	/* Parts of this metainfo segment. parts[0] is the doc URL if present */
	public String[] mParts = null;

	/* index to document URL string */
	public static final int DocIndex = 0;

	/* index to title of document URL */
	public static final int TitleIndex = 1;

	/* index to flags */
	public static final int FlagsIndex = 2;

	/* Flag: This point is temporary meta data (guide/tourist info) (not */
	/* saved in rms) */
	public static final int FlagTempMetaData = 0x1;
	/* Flag: This point is an command e.g. clipping command (not */
	/* saved in rms) */
	public static final int FlagCommand = 0x2;

	/* Flags of this meta info (FlagTempMetaData, FlagCommand) */
	public int mFlags = 0x0;

	/**
	 * Escapes backslash, newline and ';' so an item can be joined with ';' and split back. For example, "a;b"
	 * becomes "a\x".
	 */
	private static String encodeString(String str)
	{
		StringBuffer buffer = new StringBuffer();
		int len = str.length();
		for (int i = 0; i < len; i++)
		{
			switch (str.charAt(i))
			{
				case '\\':
					buffer.append("\\\\");
					break;
				case '\n':
					buffer.append("\\n");
					break;
				case ';':
					buffer.append("\\x");
					break;
				default:
					buffer.append(str.charAt(i));
					break;
			}
		}
		return buffer.toString();
	}

	private static String decodeString(String str)
	{
		StringBuffer buffer = new StringBuffer();
		// The loop stops one character early so that charAt(i + 1) always exists. An empty string
		// gives len = -1 and returns "".
		int len = str.length() - 1;
		int i;
		for (i = 0; i < len; i++)
		{
			if (str.charAt(i) == '\\')
			{
				char next = str.charAt(i + 1);
				switch (next)
				{
					case 'n':
						buffer.append("\n");
						break;
					case 'x':
						buffer.append(";");
						break;
					case '\\':
						buffer.append('\\');
						break;
					default:
						buffer.append('\\');
						buffer.append(next);
						break;
				}
				// Skip the character consumed by the escape.
				i++;
			}
			else
			{
				buffer.append(str.charAt(i));
			}
		}
		/* Append the last character unless it was consumed by an escape sequence */
		if (len >= 0 && i == len)
			buffer.append(str.charAt(len));
		return buffer.toString();
	}

	/**
	 * Get count of embeded items
	 *
	 * @return Count of embeded meta info items
	 */
	public int getItemCount()
	{
		return mParts.length;
	}

	/// <summary>
	/// Gets an item. Index beyond range will not throw an exception
	/// (return null)
	/// </summary>
	/// <param name="pos">Position of the item</param>
	/// <returns>The item at the position, or null</returns>
	public String getItem(int pos)
	{
		// Only the upper bound is checked; a position past the end returns null.
		if (pos >= mParts.length)
		{
			return null;
		}
		else
		{
			return mParts[pos];
		}
	}

	/// <summary>
	/// Create a meta info object from a vector containing the strings
	/// </summary>
	/// <param name="parts">Vector with all info strings</param>
	/// <param name="start">The start pos of first entry (0 for doc, 1 for text etc.)</param>
	public TrackPointMetaInfo(String[] parts, int start)
	{
		this(parts, parts.length, start);
	}

	/// <summary>
	/// Create a meta info object from a vector containing the strings
	/// </summary>
	/// <param name="parts">Vector with all info strings</param>
	/// <param name="end">The end pos (exclusive) of last entry</param>
	/// <param name="start">The start pos of first entry (0 for doc, 1 for text etc.)</param>
	public TrackPointMetaInfo(String[] parts, int end, int start)
	{
		// The caller must ensure end >= start; the create methods return null otherwise. Each item
		// is unescaped here.
		this.mParts = new String[end - start];
		for (int i = start; i < end; i++)
			mParts[i - start] = decodeString(parts[i]);

		/* Check if only start or end info is contained in the meta information */
		if (this.mParts.length == 1)
		{
			// Flags are derived only when there is exactly one item.
			if (this.mParts[0].equals("START") ||
					this.mParts[0].equals("END"))
			{
				mFlags |= FlagTempMetaData;
			}

			// The "#CMD" prefix matches both CMD_CLIP and CMD_NEW_SEGMENT.
			if (this.mParts[0].startsWith("#CMD"))
			{
				mFlags |= FlagCommand;
			}
		}
	}

	/// <summary>
	/// A meta info object containing only a simple information (no doc URL, no
	/// document title)
	/// </summary>
	/// <param name="info">Info text</param>
	public TrackPointMetaInfo(String info)
	{
		this(new String[]{info}, 0);
	}

	public static TrackPointMetaInfo createTempTrackPointMetaInfo(String info)
	{
		TrackPointMetaInfo point = new TrackPointMetaInfo(info);
		// This replaces the flags, so a "#CMD" text made here loses FlagCommand.
		point.mFlags = TrackPointMetaInfo.FlagTempMetaData;
		return point;
	}

	/// <summary>
	/// Converts this meta info component to a string
	/// </summary>
	/// <returns>The string representation of this meta info component</returns>
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0, cnt = getItemCount(); i < cnt; i++)
		{
			if (i != 0)
				buffer.append(';');
			buffer.append(encodeString(getItem(i)));
		}
		return buffer.toString();
	}

	/// <summary>
	/// Writes the string representation of this meta info component to the stream
	/// </summary>
	/// <param name="stream">The stream to write to</param>
	public void toStream(DataOutputStream stream) throws Exception
	{
		// mFlags is not written. On reading, flags come back only from the single-item checks in
		// the constructor. writeUTF throws if the encoded text exceeds 65535 bytes.
		stream.writeUTF(this.toString());
	}

	/// <summary>
	/// Factory method to create new object.
	/// </summary>
	/// <param name="parts"></param>
	/// <param name="start"></param>
	/// <returns>NULL if the part doesn't contain enough items, else new TrackPointMeteInfo object</returns>
	static TrackPointMetaInfo create(String[] parts, int start)
	{
		// start equal to parts.length is allowed and gives zero items.
		if (parts == null || parts.length - start < 0)
			return null;
		else
			return new TrackPointMetaInfo(parts, start);
	}

	/// <summary>
	/// Factory method to create new object.
	/// </summary>
	/// <param name="parts"></param>
	/// <param name="end"></param>
	/// <param name="start"></param>
	/// <returns>NULL if the part doesn't contain enough items, else new TrackPointMeteInfo object</returns>
	static TrackPointMetaInfo create(String[] parts, int end, int start)
	{
		if (parts == null || end - start < 0)
			return null;
		else
			return new TrackPointMetaInfo(parts, end, start);
	}

	static TrackPointMetaInfo create(DataInputStream stream)
			throws Exception
	{
		String str = stream.readUTF();
		// An empty string yields no meta info, even though the stream flag was set.
		if (str != null && str.length() > 0)
		{
			return create(StringHelper.split(str, ';', TrackPoint.UNDEF), 0);
		}
		return null;
	}

	static TrackPointMetaInfo createCommandMetaInfo(String command)
	{
		return new TrackPointMetaInfo(command);
	}
}
