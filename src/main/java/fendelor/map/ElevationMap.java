package fendelor.map;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import fendelor.io.FileDB;
import fendelor.io.FileIo;
import fendelor.io.NetContentLoader;
import fendelor.location.Coordinate;
import fendelor.util.Executor;
import fendelor.util.Log;

/**
 * H&ouml;henmodell, das die H&ouml;hendaten kachelweise l&auml;dt und liest.
 *
 */
public class ElevationMap implements Runnable {
	private MapDescriptor mMap;
	private String mMapPath, mMapName;
	private MapDescriptor.Details mDetails;
	private byte[] mBuf;
	private Vector mQueue = new Vector();

	/**
	 * Konstruktor, der direkt die Initialisierung durchf&uuml;hrt.
	 *
	 * @param mapSrc Karte, &uuml;ber die das H&ouml;henmodell geladen werden soll
	 */
	public ElevationMap(final MapDescriptor mapSrc) {
		// Derives the tile path from the map's detail level, so calling init again switches to
		// another map or level.
		init(mapSrc);
	}

	/**
	 * Initialisiert das Elevationobjekt f&uuml;r eine gegebene Karte.
	 *
	 * @param mapSrc Quelle der Karte
	 */
	public void init(final MapDescriptor mapSrc) {
		mMap = mapSrc;
		mDetails = mMap.getDetail();
		mMapPath = mMap.mMapPath + mDetails.mMapPath;
	}

	/**
	 * Liest die H&ouml;he an der &uuml;bergebenen Koordinate aus den Daten.
	 *
	 * @param coord Koordinate
	 * @return H&ouml;he an dieser Position
	 * @throws Exception falls das Laden fehlgeschlagen ist
	 */
	public int getAltitude(final Coordinate coord) throws Exception {
		final int[] xy = mMap.toXyPoint(coord);
		return getAltitude(xy[0], xy[1]);
	}

	/**
	 * Liest die H&ouml;he von der &uuml;bergebenen Position aus den Daten.
	 *
	 * @param x Pixelkoordinate
	 * @param y Pixelkoordinate
	 * @return H&ouml;he an dieser Position
	 * @throws Exception falls das Laden fehlgeschlagen ist
	 */
	public int getAltitude(final int x, final int y) throws Exception {
		final String imgName = mDetails.getImageNameFromXY(mMapPath, x, y, ".npg");
		// Only the most recently read tile is held in memory; a different tile name or no buffer
		// yet reads the whole tile file again.
		if (mMapName != imgName || mBuf == null) {
			mMapName = imgName;
			mBuf = FileDB.getFile(imgName, null, 0).readFully();
		}
		final int tXlength = mMap.getDetail().mTiledWidth;
		// Tiles are treated as square, with mTiledWidth used for both axes. Example: width 256,
		// x=300, y=10 gives p = 44 + 2560 = 2604, which is byte offset 5208. Assumes x and y are
		// not negative.
		final int p = (x % tXlength) + tXlength * (y % tXlength);
		// zwei Bytes je Wert, h\u00f6herwertiges Byte zuerst
		final int lat = p * 2;
		// The high byte keeps its sign and the low byte is masked, so the result is a signed
		// 16-bit value from -32768 to 32767.
		return ((mBuf[lat] << 8) | (0xFF & mBuf[lat + 1]));
	}

	public void notifyTile(final String[] path) {
		for (int i = 0; i < path.length; i++) {
			System.out.println("notifyTile" + path[i]);
		}
	}

	/**
	 * The first pass settles tiles whose .npg file already exists. The second pass handles the
	 * rest, including downloads.
	 */
	public void run() {
		processItemsInQueue(true);
		processItemsInQueue(false);
	}

	private void processItemsInQueue(final boolean pre) {
		String name;
		String[] path;
		FileConnection fc;
		// len is read once at the start, so entries added while this runs wait for the next run.
		for (int py = 0, len = mQueue.size(); py < len; py++) {
			name = mQueue.elementAt(py).toString();
			path = new String[] { name + ".npg", name + ".loc" };
			fc = null;
			for (int j = 0; j < path.length; j++) {
				try {
					fc = (FileConnection) Connector.open(path[j], Connector.READ);
					if (!FileIo.exists(path[j], fc)) {
						if (pre) {
							path[j] = null;
						} else {
							System.out.println("Link = " + path[j]);
							// Only paths with this segment after the first character are
							// downloaded. A failed download keeps the entry but prefixes it with
							// "ERROR ".
							if (path[j].indexOf("/navbr/net/") > 0) {
								try {
									if (NetContentLoader.getInstance().downloadFile(path[j]) == null) {
										path[j] = "ERROR " + path[j];
										Log.println("Daten NULL: " + path[j]);
									}
								} catch (final Exception e) {
									Log.logErrorNoUi("Laden fehlgeschlagen!",e);
									path[j] = "ERROR " + path[j];
								}
							}
						}
					}
					fc.close();
					fc = null;
				} catch (final Exception e) {
					// If opening fails, the remaining files of this tile are skipped and their
					// paths stay unchanged.
					try {
						if (fc != null) {
							fc.close();
						}
						break;
					} catch (final Exception ex) {
						break;
					}
				}
			}
			// The queue shrinks by one, so the index and length step back to reach the entry that
			// moved into this slot.
			if (path[0] != null) {
				mQueue.removeElement(name);
				len--;
				py--;
				notifyTile(path);
			}
		}
	}

	/**
	 * Fordert die Kachel an, in der die &uuml;bergebene Koordinate liegt.
	 *
	 * @param center Koordinate
	 * @return Name der angeforderten Kachel
	 */
	public String requestTile(final Coordinate center) {
		final int[] xy = mMap.toXyPoint(center);
		return requestTile(xy[0], xy[1]);
	}

	public String requestTile(final int x, final int y) {
		return requestTile(mDetails.getImageNameFromXY(mMapPath, x, y, ""));
	}

	/**
	 * A tile already queued is not added twice, but the loader is scheduled on every request.
	 */
	public String requestTile(final String tileName) {
		if (!mQueue.contains(tileName)) {
			mQueue.addElement(tileName);
		}
		Executor.exec(this, 17, 0, false);
		return tileName;
	}

	public String getTilePath(final int x, final int y) {
		return mDetails.getImageNameFromXY(mMapPath, x, y);
	}

	public boolean hasToLoad() {
		return !mQueue.isEmpty();
	}

	public boolean breakTile(final String path) {
		return mQueue.removeElement(path);
	}

	public void breakAll() {
		mQueue.removeAllElements();
	}
}
