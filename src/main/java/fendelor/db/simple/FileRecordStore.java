package fendelor.db.simple;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import fendelor.db.FileRecord;
import fendelor.db.FileRecordEnumeration;
import fendelor.db.FileRecordImpl;

		/**
		 * Implements a simple file record store. The records for a key are
		 * looked up in the file storeRoot + first char + '/' + second char +
		 * "/data.bin" of the lower-cased key.
		 * 
		 * Note: This class keeps a cache for opened record stores.
		 */

public class FileRecordStore {
		private String storeRoot;
		private DataInputStream din;
		/**
		 * One shared instance per store name. Because din is per instance, only one enumeration
		 * per store can be read at a time.
		 */
		private static Hashtable stores = new Hashtable();

		/** Empties the cache of opened stores (static reset at application start). */
		public static void initStatic() {
			stores = new Hashtable();
		}

		/**
		 * Opens a File Based Record Store
		 * 
		 * @param recordStoreName
		 *            the file root
		 * @return the record store
		 * @throws Exception
		 *             if opening the record store fails
		 */
		public static synchronized FileRecordStore open(String recordStoreName)
				throws Exception {
			// Synchronized so concurrent opens of the same name share one instance. A failed
			// constructor leaves nothing cached, so a later open tries again.
			FileRecordStore ret = (FileRecordStore) stores.get(recordStoreName);
			if (ret == null) {
				ret = new FileRecordStore(recordStoreName);
				stores.put(recordStoreName, ret);
			}
			return ret;
		}

		private FileRecordStore(String recordStoreName) throws Exception {
			storeRoot = recordStoreName;
			FileConnection con = (FileConnection) Connector
					.open(this.storeRoot, Connector.READ);
			try {
				if (!(con.exists()))
					throw new Exception("FileRecordStore on " + recordStoreName
							+ " does not exist");
			} finally {
				con.close();
			}
		}

		/**
		 * This method returns an enumeration for traversing a set of records in
		 * the record store.
		 * 
		 * @return an enumeration for traversing a set of records in the record
		 *         store.
		 * @param key
		 *            the entire result must share this common string
		 */
		public FileRecordEnumeration getRecords(String key) {
			// Starting a new lookup closes the previous enumeration's stream, so any earlier
			// enumeration from this store can no longer be read.
			if (din != null) {
				try {
					din.close();
				} catch (IOException e) {
					log("getRecords()" + e);
				}
			}
			// This empty result is returned for keys shorter than two characters, keys with other
			// characters, a missing file, or any error.
			FileRecordEnumeration ret = getEmptyEnumeration(key);
			if (key == null)
				throw new NullPointerException();
			// Example: " Ab" becomes "ab" and maps to storeRoot + "a/b/data.bin". storeRoot is
			// concatenated directly, so it must end with a separator.
			key = key.toLowerCase().trim();
			if (key.length() != 0 && key.length() != 1) {
				char k0 = key.charAt(0);
				char k1 = key.charAt(1);
				if (isValidCharacter(k0) && isValidCharacter(k1)) {
					FileConnection con = null;

					try {
						con = (FileConnection) Connector.open(storeRoot + k0
								+ '/' + k1 + "/data.bin", Connector.READ);

						if (con.exists()) {
							din = con.openDataInputStream();
							ret = new FileRecordEnumerationImpl(key, din);
						}
					} catch (Throwable e) {
						log("getRecords()" + e);
					} finally {
						// Closing the connection leaves the opened stream usable, as the Generic
						// Connection Framework specifies for open streams.
						if (con != null) {
							try {
								con.close();
							} catch (IOException e) {
								log("getRecords()" + e);
							}
						}
					}
				}
			}
			return ret;
		}

		private boolean isValidCharacter(char c) {
			// Upper-case letters were already folded by toLowerCase().
			if (!(c >= 'a' && c <= 'z')) {
				if (c == '\u00e4' || c == '\u00f6' || c == '\u00fc')
					return true;
				else
					return false;
			}
			return true;
		}

		/***
		 * Not implemented.
		 * @param key
		 * @param imgData
		 */
		public void storeRecord(String key, byte[] imgData) {
			throw new RuntimeException("Method not implemented yet");
		}

		/**
		 * The size of the record store is not determined.
		 * 
		 * @return always -1
		 */
		public int getSize() {
			return -1;
		}

		/**
		 * Reads the file sequentially. Each record is an int marker (-1 ends the file), a UTF key,
		 * an int length and that many payload bytes. The enumeration skips to the first key that
		 * starts with the search key and stops at the first one that doesn't, so matching keys
		 * must be stored next to each other.
		 */
		private class FileRecordEnumerationImpl implements
				FileRecordEnumeration {

			private static final int FILEEND = -1;

			private String key;

			private DataInputStream din;

			private boolean moreElements;

			private FileRecord nextRecord;

			private int pointer = 0;

			/**
			 * Elapsed milliseconds per step; they are only used in the log line.
			 */
			long dNextRecord = 0;

			long dRegionMatches = 0;

			long dReadUTF = 0;

			long dCreateByteArray = 0;

			long dReadBytes = 0;

			long dCreateRecordObject = 0;

			public FileRecordEnumerationImpl(String key, DataInputStream din) {
				this.key = key;
				this.din = din;
				if (din != null) {
					while ((nextRecord = nextRecord()) != null) {
						long startTime = System.currentTimeMillis();

						// Case-insensitive prefix test: search key "ab" matches "Abc" but not
						// "xab".
						if (nextRecord.getKey().regionMatches(true, 0, key, 0,
								key.length())) {
							moreElements = true;
							break;
						}
						dRegionMatches += System.currentTimeMillis()
								- startTime;
					}

					log("number of records=" + pointer + " dRegionMatches="
							+ dRegionMatches + " dNextRecord=" + dNextRecord
							+ " dReadUTF=" + dReadUTF + " dCreateByteArray="
							+ dCreateByteArray + " dReadBytes=" + dReadBytes
							+ " dCreateRecordObject=" + dCreateRecordObject);

					if (nextRecord == null) {
						moreElements = false;
					}

				} else {
					moreElements = false;
				}
			}

			/**
			 * Returns the next FileRecord object in this enumeration.
			 * 
			 * @return the next FileRecord in this enumeration
			 * @throws NoSuchElementException
			 *             if there are no remaining FileRecords, i.e., if
			 *             hasNextElement() returns false.
			 */
			public FileRecord getNextRecord() {
				if (!moreElements)
					throw new NoSuchElementException();
				FileRecord ret = nextRecord;
				// Keeps one record of lookahead, so hasNextElement() is known without reading
				// further.
				nextRecord = nextRecord();
				if (nextRecord == null
						|| !nextRecord.getKey().regionMatches(true, 0, key, 0,
								key.length())) {
					nextRecord = null;
					moreElements = false;
				}
				return ret;
			}

			/**
			 * Returns true if this enumeration object contains more elements;
			 * returns false if there are no remaining FileRecords.
			 * 
			 * @return true if this enumeration object contains more elements;
			 *         returns false otherwise.
			 */
			public boolean hasNextElement() {
				return moreElements;
			}

			private FileRecord nextRecord() {
				long startTime = System.currentTimeMillis();
				long startTimeSegment;

				FileRecordImpl ret = null;
				try {
					// Any marker value other than -1 is read and ignored.
					if (din.readInt() != FILEEND) {
						startTimeSegment = System.currentTimeMillis();
						String keyT = din.readUTF();
						dReadUTF += System.currentTimeMillis() - startTimeSegment;

						int recordLength = din.readInt();

						startTimeSegment = System.currentTimeMillis();
						byte[] data = new byte[recordLength];
						dCreateByteArray += System.currentTimeMillis()
								- startTimeSegment;

						startTimeSegment = System.currentTimeMillis();
						din.readFully(data);
						dReadBytes += System.currentTimeMillis()
								- startTimeSegment;

						startTimeSegment = System.currentTimeMillis();
						ret = new FileRecordImpl(keyT, data);
						dCreateRecordObject += System.currentTimeMillis()
								- startTimeSegment;

						pointer++;
					}
				} catch (Throwable e) {
					// A read error, including end of file before a -1 marker, becomes a
					// RuntimeException. From getNextRecord() it reaches the caller; during
					// getRecords() it is caught there.
					log("FREI.nextRecord() rec[" + pointer + "]" + e);
					throw new RuntimeException("error during read from din");
				}
				dNextRecord += System.currentTimeMillis() - startTime;
				return ret;
			}

			// backwards navigation is not supported
			public FileRecord getPreviousRecord() {
				return null;
			}

			public boolean hasPreviousElement() {
				return false;
			}
		}

		/**
		 * This method closes the open record store. In this implementation no-op
		 * since the object can be reused.
		 */
		public void close() {
			return;
		}

		private FileRecordEnumeration getEmptyEnumeration(String key) {
			// With a null stream, hasNextElement() is false and getNextRecord() throws
			// NoSuchElementException.
			return new FileRecordEnumerationImpl(key, null);
		}

		private void log(Object msg) {
			String wmLog;
			{
				wmLog = ("FRS: " + msg);
			}
		}

}
