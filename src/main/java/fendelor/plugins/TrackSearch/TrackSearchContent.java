package fendelor.plugins.TrackSearch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

import fendelor.gui.GuiMaster;
import fendelor.io.FileDB;
import fendelor.map.MapDescriptorBase;
import fendelor.track.Track;
import fendelor.track.tour.TrackItem;
import fendelor.util.StringHelper;

/**
 * This class is a container for the content of a TrackItem.
 * If the track file is not stored locally yet, it is downloaded first.
 */
public class TrackSearchContent
{
	public MapDescriptorBase mMap;
	public Track mTrack;
	public TrackItem mItem;
	
	public TrackSearchContent(TrackItem item)
	{
		mItem = item;
	}
	
	/**
	 * Resolves the item's URL under the "touren" directory, downloads it from mFromUrl when no
	 * local file exists, then parses it. Returns false when the download fails or is canceled, or
	 * when the name ends in neither "trk" nor "pk"; any exception is rethrown as an IOException.
	 */
	public boolean loadTrack() throws IOException
	{
		String dstFilename = null;
		FileConnection fcDst = null;
		OutputStream os = null;
		InputStream is = null;
		HttpConnection connection = null;
		try
		{
			// check if the track is local or remote
			String relativeName;
			// A leading slash is dropped so the path is always appended relative to the track
			// directory.
			if (mItem.mUrl.startsWith("/"))
			{
				// local url: start with a /
				relativeName = mItem.mUrl.substring(1);
			}
			else
			{
				relativeName = mItem.mUrl;
			}
			// Checked before the file name is built, so no ".." segment, plain or percent-encoded,
			// can reach Connector.open.
			if (!staysInsideBase(relativeName))
			{
				throw new IOException("Invalid track path: " + mItem.mUrl);
			}
			dstFilename = StringHelper.ensureSlashAtTheEnd(TrackSearch.mApp.getDirectory("touren")) +
					relativeName;

			// Opened READ_WRITE because the file may be created and written, or deleted after a
			// failed download.
			fcDst = (FileConnection) Connector.open(dstFilename, Connector.READ_WRITE);
			if (!fcDst.exists())
			{
				// Make an HTTP request for the track and save it to the memory card.
				boolean success = false;
				try
				{
					connection = (HttpConnection)Connector.open(mItem.mFromUrl, Connector.READ_WRITE, true);
					connection.setRequestMethod(HttpConnection.GET);
	
					// See what kind of response we get.
					int rc = connection.getResponseCode();
					
					is = connection.openDataInputStream();
					int dataLen = (int) connection.getLength();
					
	                // Bodies over 2,000,000 bytes are refused. A length of -1 (not sent) passes
	                // and is read until end of stream.
	                if ((rc != HttpConnection.HTTP_OK) || (dataLen > 2000000))
	                {
	                    throw new IOException("HTTP response code: " + rc);
	                }
					
					fcDst.create();  // create the file if it doesn't exist
					os = fcDst.openOutputStream();
					
					byte data[] = new byte[2048];
					int read = 0;
					int readTotal = 0;
					do
					{
						read = is.read(data);
						if (read == -1)
						{
							break;
						}
						
						if (read > 0)
						{
							os.write(data, 0, read);
						}
						readTotal += read;
					}
					// a negative length means the server did not send one: read until the end of the stream
					while ((dataLen < 0 || readTotal < dataLen) && !GuiMaster.isProgressAnimationCanceled());
	
					os.flush();
					
					// A canceled or short download counts as a failure, so the finally block deletes
					// the partial file.
					success = !GuiMaster.isProgressAnimationCanceled() && (dataLen < 0 || readTotal >= dataLen);
				}
				finally
				{
					// os is set to null so the outer finally does not close it a second time.
					try { if (os != null) { os.close(); os = null; } } catch (Exception e) { }
					if (!success)
					{
						// clean up partial downloads
						fcDst.delete();
					}
				}

				// release the download and the file before reading the track
				try { if (is != null) { is.close(); is = null; } } catch (Exception e) { }
				try { if (connection != null) { connection.close(); connection = null; } } catch (Exception e) { }
				// Set to null after closing so the outer finally does not close them again.
				try { if (fcDst != null) { fcDst.close(); fcDst = null; } } catch (Exception e) { }
				if (!success)
				{
					return false;
				}
			}

			// A ".trk" file is read directly. A ".pk" package is read through its inner
			// "tour.trk". Any other ending leaves is null and the method returns false.
			if (dstFilename.endsWith("trk"))
			{
				is = FileDB.getFile(dstFilename, null, 8);
			}
			else if (dstFilename.endsWith("pk"))
			{
				dstFilename = dstFilename + "/tour.trk";
				is = FileDB.getFile(dstFilename, null, 10);
			}
			if (is != null)
			{
				mTrack = new Track(false, 2, is, true);
				is.close();
				is = null;
				// For packages, the name includes the "/tour.trk" suffix.
				mTrack.setName(dstFilename);
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new IOException(e.toString());
		}
		finally
		{
			try { if (is != null) { is.close(); } } catch (Exception e) { }
			try { if (os != null) { os.close(); } } catch (Exception e) { }
			try { if (fcDst != null) { fcDst.close(); } } catch (Exception e) { }
			try { if (connection != null) { connection.close(); } } catch (Exception e) { }
		}
	}
	
	public boolean loadMap()
	{
		return true;
	}

	/**
	 * Checks that a relative path contains no parent directory segments.
	 */
	private static boolean staysInsideBase(String relative)
	{
		int start = 0;
		int len = relative.length();
		// Running to i == len treats the text after the last separator as a segment too.
		for (int i = 0; i <= len; ++i)
		{
			if (i == len || relative.charAt(i) == '/' || relative.charAt(i) == '\\')
			{
				String segment = relative.substring(start, i).toLowerCase();
				if (segment.equals("..") || segment.equals("%2e%2e") ||
						segment.equals(".%2e") || segment.equals("%2e."))
				{
					return false;
				}
				start = i + 1;
			}
		}
		return true;
	}
}
