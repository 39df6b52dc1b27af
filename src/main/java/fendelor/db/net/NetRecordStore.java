package fendelor.db.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import fendelor.db.FileRecord;
import fendelor.db.FileRecordEnumeration;
import fendelor.db.FileRecordImpl;
import fendelor.io.BufferedReader;
import fendelor.io.InputStreamReaderUtf8;
import fendelor.util.Log;
import fendelor.util.StringHelper;

/**
 * Implements a simple NetRecordStore
 * Reads Records from a Server via HTTP
 * 
 * The key is sent UTF-8 and hex encoded as parameter of a GET Request.
 * 
 * Server answers with HTTP 200 and a body whose first line is "OK"
 * (or "ERROR <message>"), followed by one record per line:
 * the record key and the record data, both in hex, separated by ';'.
 */
public class NetRecordStore implements FileRecordEnumeration {

	/**
	 * The request URL is this prefix plus the key as UTF-8 bytes in hex, two hex digits per byte,
	 * so a 3-byte key adds 6 characters.
	 */
	private static String BaseUrl = "http://maps-service.example/service/LocationSearch?key=";
	private Vector mValues;
	private int mPos;

	public NetRecordStore() {
		// Starts one before the first index, so the first getNextRecord() returns element 0.
		mPos = -1;
	}

	/**
	 * Fetches all records for the key in one request and returns them in a new instance; this
	 * instance's own position and values are not touched. An "ERROR" header yields an empty
	 * enumeration; a bad status, a declared body over 2,000,000 bytes, or a bad header or line
	 * throws.
	 */
	public FileRecordEnumeration getRecords(String key) throws Exception {
		String url = BaseUrl + StringHelper.bytes2hex(InputStreamReaderUtf8.getBytesUtf8(key));
		byte[] res = null;
		HttpConnection httpConn = null;
		InputStream in = null;
		try {
			httpConn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			httpConn.setRequestMethod(HttpConnection.GET);
			int responseCode = httpConn.getResponseCode();
			in = httpConn.openDataInputStream();
			int len = (int) httpConn.getLength();
			// getLength() returns -1 when the server sends no length; that skips the size check
			// and falls through to the chunked read below.
			if (responseCode != HttpConnection.HTTP_OK || len > 2000000) {
				throw new IOException("HTTP response code: " + responseCode);
			}

			// readFully needs exactly len bytes and throws if the stream ends earlier. The cast
			// holds because the stream came from openDataInputStream().
			if (len > 0) {
				res = new byte[len];
				((DataInputStream) in).readFully(res);
			} else {
				// length unknown: read in chunks until the end of the stream
				int chunkSize = 2048;
				int readLen = 0;
				byte[] buffer = new byte[chunkSize];
				ByteArrayOutputStream bo = new ByteArrayOutputStream(chunkSize);
				readLen = in.read(buffer);
				while (readLen != -1) {
					// read() may return 0 without being at the end; only -1 ends the loop.
					if (readLen > 0) {
						bo.write(buffer, 0, readLen);
					}
					readLen = in.read(buffer);
				}
				res = bo.toByteArray();
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
			if (httpConn != null)
				try {
					httpConn.close();
				} catch (IOException e) {
				}
		}

		if (res == null)
			throw new Exception("Fehler beim Herstellen der Netzwerk-Verbindung!");

		BufferedReader din = new BufferedReader(new InputStreamReaderUtf8(new ByteArrayInputStream(res)));
		NetRecordStore ret = new NetRecordStore();
		ret.mValues = new Vector();

		// read Header
		String onLine = din.readLine();
		if (onLine == null)
			throw new Exception("NetRecordStore Header missing!");
		if (onLine.startsWith("ERROR")) {
			// Drops "ERROR" and the one separator character after it; the rest is the server
			// message.
			String errStr = onLine.length() > 6 ? onLine.substring(6) : "";
			Log.logErrorNoUi("Fehler von Server: \"" + errStr + "\"!");
			return ret;
		} else if (!onLine.equals("OK")) {
			throw new Exception("NetRecordStore unexpected header \"" + onLine + "\"");
		}

		while ((onLine = din.readLine()) != null) {
			// A line that does not give exactly two fields aborts the whole result, not just that
			// line.
			String[] vals = StringHelper.split2(onLine, (int) ';');
			if (vals.length != 2)
				throw new Exception("NetFileRecord: Invalid Entry \"" + onLine + "\"");
			// The key is hex-decoded and read as UTF-8 text; the data stays raw bytes.
			ret.mValues.addElement(new FileRecordImpl(InputStreamReaderUtf8
					.getStringUtf8(StringHelper.hex2bytes(vals[0])), StringHelper.hex2bytes(vals[1])));
		}
		return ret;
	}

	/**
	 * Returns true if this enumeration object contains more elements;
	 * returns false if there are no remaining FileRecords.
	 * @return true if this enumeration object contains more elements;
	 * returns false otherwise.
	 */
	public boolean hasNextElement() {
		if (mValues == null || mValues.size() == 0)
			return false;
		// mPos is the index of the record returned last.
		return mPos < mValues.size() - 1;
	}

	/**
	 * Returns the next FileRecord object in this enumeration.
	 * Must only be called if hasNextElement() returns true.
	 * @return the next FileRecord in this enumeration.
	 */
	public FileRecord getNextRecord() {
		mPos++;
		return (FileRecord) mValues.elementAt(mPos);
	}

	public FileRecord getPreviousRecord() {
		mPos--;
		// At mPos 0 this steps to -1, and Vector.elementAt throws ArrayIndexOutOfBoundsException.
		return (FileRecord) mValues.elementAt(mPos);
	}

	public boolean hasPreviousElement() {
		if (mValues == null || mValues.size() == 0)
			return false;
		// True only when a record exists before the current one.
		return mPos > 0;
	}
}
