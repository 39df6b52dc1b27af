package fendelor.map;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

import fendelor.apps.common.PhoneInfo;
import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;
import fendelor.io.FileIo;
import fendelor.io.HttpException;
import fendelor.io.NetContentLoader;
import fendelor.license.LicenseManager;
import fendelor.location.Coordinate;
import fendelor.location.ReferenceSection;
import fendelor.track.Track;
import fendelor.track.TrackPoint;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.MyHashtable;
import fendelor.util.RunnableWithParams;
import fendelor.util.StringHelper;
import fendelor.util.ThreadLight;
import fendelor.util.UITask;
import fendelor.util.VectorNS;

/**
 * Laedt Kartentiles entlang eines Tracks sowie Kartenbeschreibungen aus dem Netz.
 */
public class MapLoader extends UITask {
	/**
	 * Zusaetzlicher Randbereich (in Pixeln), in welchem geladen wird.
	 */
	private final static int BUF = 120;
	
	private static int mPreTrack = 0;
	private MapAtlas mAtlas;
	private Track mTrack;
	private MapDescriptor mMap;
	private MapDescriptor.Details mDetail;
	private String mCurMapPath;
	private ThreadLight mAktion;
	private static boolean mAskingForDownloadAllPosted = false;

	/**
	 * Laedt Kartentiles fuer die Track-Strecke fuer alle Unterkarten.
	 * @param atlas
	 * @param track
	 */
	public MapLoader(MapAtlas atlas, Track track) {
		mAtlas = atlas;
		mTrack = track;
	}

	/**
	 * Laedt Kartentiles fuer die Track-Strecke und fuehrt danach die Aktion aus.
	 * @param atlas
	 * @param track
	 * @param aktion
	 */
	public MapLoader(MapAtlas atlas, Track track, ThreadLight aktion) {
		mAtlas = atlas;
		mTrack = track;
		mAktion = aktion;
	}
	
	/**
	 * The progress animation started here is stopped again in show. Meanwhile downloadTiled writes
	 * its counter into it and checks its cancel flag.
	 */
	public void create() {
		GuiMaster.startProgressAnimation(true);
	}

	public void init() throws Exception {
		if (mTrack != null && mAtlas != null) {
			downloadTiles(0);
		}
		// The action runs after the downloads, even when nothing was downloaded. It is cleared so
		// a repeated init does not run it twice.
		if (mAktion != null) {
			mAktion.run();
			mAktion = null;
		}
	}
	
	public void show() {
		if (mErr != null) {
			Log.logError("Herunterladen der Daten abgebrochen.", mErr, false);
		}
		GuiMaster.startProgressAnimation(false);
	}

	/**
	 * Laedt die Map-Details vom Netz (falls noch nicht lokal vorhanden) und sucht danach den Atlas.
	 * @param me zu ladendes Kartenobjekt. Wird Map+Dateiname verwendet.
	 * @return "echtes" Kartenobjekt.
	 * @throws Exception 
	 */
	public static MapAtlas getAtlasNet(MapEntry me) throws Exception {
		// Fetched only if the atlas descriptor is not yet stored locally. The lookup with true is
		// used only when the first lookup returns null.
		requestDownloadMapDescriptor(me.mFile);
		MapAtlas atlas = MapAtlas.findAtlasByName(me.mName, false);
		if (atlas != null) {
			return atlas;
		}
		return MapAtlas.findAtlasByName(me.mName, true);
	}

	/**
	 * Laedt die Kartenteile des MapAtlas entlang des Tracks.
	 * @param index erste zu beruecksichtigende Kartenreferenz.
	 * @return Anzahl der bearbeiteten Maptiles
	 * @throws Exception
	 */
	public int downloadTiles(int index) throws Exception {
		MapReference[] mapRefs = mAtlas.getMapReferences();
		mAtlas.getName();
		int count = 0;
		int total = mapRefs.length;

		// One table is shared by all map references from index on. The name is the key, so a tile
		// reached from several maps or segments is fetched once.
		Hashtable allTiles = new Hashtable();

		for (int i = index; i < total; i++) {
			MapReference curMapRef = mapRefs[i];
			allTiles = getTrackTiles(curMapRef.mMap, allTiles);
		}
			
		count = 0;
		total = allTiles.size();
		// Hashtable order is unspecified, so tiles are not fetched in track order.
		Enumeration iter = allTiles.elements();
		while (iter.hasMoreElements()) {
			String fileName = iter.nextElement().toString();
			try {
				// An HttpException skips only this tile. Any other exception leaves downloadTiles
				// and the remaining tiles are not processed.
				downloadTiled(fileName, count, total);
			} catch (HttpException e) {
			}
			++count;
		}
		// Counts every tile visited, including ones that already existed or failed.
		return count;
	}



	/**
	 * ggf. Anzeigen des Tour-Service Lizenz-Dialoges.
	 * Danach weitere Downloads ausfuehren.
	 * @param atlas MapAtlas, zu welchem der Track sich befindet.
	 * @param track Track welcher geladen werden soll.
	 */
	public static void showTourLicenseDialog(final MapAtlas atlas, final Track track) {
		// A track needs at least two points to offer the download choice.
		final boolean hasTrack = (track != null) && (track.getPointCount() > 1);
		CommandListener licenseListener = new CommandListener() {
			// prev is captured when the listener is created, before showChoice replaces the
			// screen. Cancel and continue-without-activation return to it.
			Displayable prev = GuiMaster.getDefaultDisplay().getCurrent();
			public void commandAction(Command c, Displayable d) {
				if (c == AlertBox.CONTINUING) {
					Form f = (Form)d;
					//Ermittle selektierten Index in der ChoiceGroup.
					int selected = 0;
					int sz = f.size();
					for (int i = 0; i < sz; ++i) {
						Item item = f.get(i);
						if (item instanceof ChoiceGroup) {
							selected = ((ChoiceGroup)item).getSelectedIndex();
						}
					}
					if (selected == 0) {
						// Continue is removed before the license request starts, so it cannot be
						// triggered again from this form.
						d.removeCommand(AlertBox.CONTINUING);
						LicenseManager.me().requestLicenseForContentUi("YOUR_CONTENT_LICENSE_ID");
					} else {
						if (hasTrack) {
							GuiMaster.getDefaultDisplay().setCurrent(prev);
							Executor.exec(new MapLoader(atlas, track));
						} else {
							//Jetzt lizenzieren...
							LicenseManager.me().requestLicenseForContentUi("YOUR_CONTENT_LICENSE_ID");
						}
					}
				} else {
					if (c == AlertBox.YES) {
						//Jetzt lizenzieren...
						LicenseManager.me().requestLicenseForContentUi("YOUR_CONTENT_LICENSE_ID");
					} else {
						//cancel...
						GuiMaster.getDefaultDisplay().setCurrent(prev);
					}
				}
			}
		};
		Item[] content = null;
		if (hasTrack) {
			ChoiceGroup cg = new ChoiceGroup("Lizenz-Aktivierung", ChoiceGroup.EXCLUSIVE);
			cg.append("Lizenz-Karte laden (mit Aktivierung)", Icons.getIcon("reload.png"));
			cg.append("Lizenz-Karte laden (ohne Aktivierung)", Icons.getIcon("reload.png"));
			cg.setSelectedIndex(0, true);
			content = new Item[] {
				cg,
				new StringItem("Hinweis:", "Ohne Aktivierung wird die Karte für die Tour nur vorgeladen. Du kannst Sie dann später Aktivieren, ohne Sie erneut herunterladen zu müssen. Eine detaillierte Kartenansicht ist erst nach der Aktivierung möglich."),
				new ImageItem("Für die Lizenz-Aktivierung wird eine sichere und verschlüsselte Verbindung aufgebaut.", Icons.getIcon("trust.png"), ImageItem.LAYOUT_LEFT, null)
			};
		} else {
			content = new Item[] {
					new StringItem("Lizenz-Aktivierung:", "Lizenz-Karte laden"), 
					new ImageItem("Für die Lizenz-Aktivierung wird eine sichere und verschlüsselte Verbindung aufgebaut.", Icons.getIcon("trust.png"), ImageItem.LAYOUT_LEFT, null)
			};
		}		
		AlertBox.showChoice("Lizenzen", content, licenseListener);
	}

	/**
	 * @return true, wenn lokale Properties vorhanden sind.
	 */
	public static boolean hasMapProperties() {
		return NetContentLoader.getInstance().hasLocalProperties();
	}
	
	/**
	 * Prueft ob fuer die aktuelle Strecke Kartentiles fehlen und stoesst ggf. deren Download an.
	 * @param atlas aktueller Atlas, zu welchem der Track zeigt.
	 * @param returnKeyCode wird nicht verwendet.
	 * @param track Aktuelle Strecke.
	 * @param askForDownload true, wenn der Benutzer vorher gefragt werden soll.
	 * @param delayMs Verzoegerung, nach welcher der Download angestossen wird.
	 * @return true, wenn download gestartet wurde.
	 */
	public static boolean downloadTrackTiledsAsync(final MapAtlas atlas, int returnKeyCode, final Track track, final boolean askForDownload, int delayMs) {
		// A track whose hashCode equals mPreTrack has already been checked or declined, so no new
		// check or prompt is started for it.
		if (atlas == null 
			|| track == null 
			|| track.getPointCount() < 2
			|| track.hashCode() == mPreTrack
			|| NetContentLoader.getInstance().isDontConnect()
		) {
			return false;
		}
		
		// Only one prompt may be pending at a time. The flag is cleared when the posted runnable
		// has run, which happens when the dialog is shown, not when it is answered.
		if (!mAskingForDownloadAllPosted && checkHasDownload(track, atlas.getMapDescriptor(0))) {
			mPreTrack = 0;
			mAskingForDownloadAllPosted = true;
			GuiMaster.callSeriallyDelayed(new Runnable() {
				public void run() {
					if (askForDownload) {
						AlertBox.showYesNo("Laden",	"Alle Zoomstufen für die geöffnente Tour vorladen?", new CommandListener() {
							// The previous screen is captured before showYesNo displays the
							// question. The same applies to the dialog screen restored on either
							// answer.
							Displayable prev = GuiMaster.getDefaultDisplay().getCurrent();
							public void commandAction(Command c, Displayable d) {
								GuiMaster.getDefaultDisplay().setCurrent(prev);
								if (c == AlertBox.YES) {
									Log.println("AlertBox.YES");
									Executor.exec(new MapLoader(atlas, track));
								} else { 
									// Declining remembers this track, so later calls return early
									// for it.
									MapLoader.mPreTrack = track.hashCode();
								}
							}
						});
					} else {
						Log.println("AlertBox.NO");
						Executor.exec(new MapLoader(atlas, track));
					}
					mAskingForDownloadAllPosted = false;
				}}, delayMs);
			return true;
		} else {
			// Nothing is missing, or a prompt is already pending. Either way the track is
			// remembered, so later calls return early.
			mPreTrack = track.hashCode();
		}
		return false;
	}
	
	/**
	 * Laedt (falls noetig) ein Kartentile. Dieses muss als Dateiname uebergeben werden.
	 * @param fileName Dateiname des Kartentiles
	 * @param count Aktuelle Nummer
	 * @param size Gesamtanzahl
	 * @throws Exception
	 */
	private static void downloadTiled(String fileName, int count, int size) throws Exception {
		GuiMaster.setProgressAnimationText(count + " von " + size);
		// Existing files are skipped. Cancelling stops further downloads, but the remaining tiles
		// are still enumerated and the counter text still advances.
		if (!FileIo.exists(fileName) && !GuiMaster.isProgressAnimationCanceled()) {
			NetContentLoader.getInstance().downloadFile(fileName);
		}
	}

	/**
	 * @param map Karte, deren Tiles ermittelt werden.
	 * @param allTiles bisher gesammelte Tiles oder null.
	 * @return alle Tiles entlang des Tracks.
	 * @throws Exception
	 */
	public Hashtable getTrackTiles(MapDescriptor map, Hashtable allTiles) throws Exception {
		mMap = map;
		pcol = -1;
		prow = -1;
		if (allTiles == null) {
			allTiles = new Hashtable();
		}
		mDetail = map.getDetail();
		int []xy = new int[2];
		TrackPoint code;
		int bw = mDetail.mTiledWidth;
		int bh = mDetail.mTiledHeight;
		mCurMapPath = StringHelper.ensureSlashAtTheEnd(FileIo.getDirectoryFromPath(map.getFilePath()));

		VectorNS allTrack = mTrack.getTrackPoints();
		int count = allTrack.size();
		Object [] ttp = allTrack.getAllElements();
		if (count > 1) {
			map.toXyPoint((TrackPoint)ttp[0], xy);
			// The first point uses half a tile width as its buffer instead of BUF.
			addFileWithBuffer(xy[0], xy[1], bw, bh, bw / 2, allTiles);
			for (int i = 1; i < count; ++i) {
				code = (TrackPoint)ttp[i];
				int px = xy[0];
				int py = xy[1];
				map.toXyPoint(code, xy);
				addNextPos(px, py, xy[0], xy[1], allTiles);
			}
		}
		allTrack = mTrack.getWayPoints();
		count = allTrack.size();
		if (count > 1) {
			map.toXyPoint((TrackPoint)allTrack.elementAt(0), xy);
			addFile(xy[0] / bw, xy[1] / bh, allTiles);
			for (int i = 1; i < count; ++i) {
				map.toXyPoint((TrackPoint)allTrack.elementAt(i), xy);
				addFile(xy[0] / bw, xy[1] / bh, allTiles);
			}
		}
		return allTiles;
	}
	
	/**
	 * Fuegt die Tiles zwischen zwei Punkten zur Liste hinzu.
	 * @param x1 vorherige x-Position
	 * @param y1 vorherige y-Position
	 * @param x2 neue x-Position
	 * @param y2 neue y-Position
	 * @param hmc Liste der Tiles
	 */
	private void addNextPos(int x1, int y1, int x2, int y2, Hashtable hmc) {
		// This limit applies to the squared distance. Points more than about 31.6 px apart get
		// intermediate samples.
		final int fastPoint2 = 1000;
		float dx = x1 - x2;
		float dy = y1 - y2;
		int bw = mDetail.mTiledWidth;
		int bh = mDetail.mTiledHeight;
		int le = (int)(dx * dx);
		int x, y;
		int	le2 = (int)(dy * dy);
		boolean hor = le > le2;
		int newTileX = x2 / bw; 
		int newTileY = y2 / bh;
		// If the new point lies in the tile of the previous point, nothing is added.
		if (newTileX != x1 / bw || newTileY != y1 / bh) {
			addFileWithBuffer(x2, y2, bw, bh, BUF, hmc);
			//Quadrat der Distanz zu gross => Dazwischen muessen weitere Tiles geladen werden.
			if (le + le2 > fastPoint2) {
				//Entlang der laengeren Achse schrittweise vorgehen.
				float s = hor ? dy / dx : dx / dy;
				// The slope s was taken before the signs are dropped, so it keeps its sign.
				// Walking forward from the endpoint with the smaller coordinate then follows the
				// segment in either direction.
				if (dx < 0) {
					dx *= -1;
				}
				if (dy < 0) {
					dy *= -1;
				}
				if (hor) {
					int stx, sty;
					if (x1 > x2) {
						stx = x2;
						sty = y2;
					} else {
						stx = x1;
						sty = y1;
					}
					// Each pass advances k twice, by BUF and then by one, so samples lie 121 px
					// apart. With the 120 px buffer around each sample the gaps stay covered.
					// Example: dx = 500 samples k = 0, 121, 242, 363, 484.
					for (int k = 0; k < dx; k += BUF / 1, ++k) {
						x = k + stx;
						y = (int)(k * s) + sty;
						addFileWithBuffer(x, y, bw, bh, BUF, hmc);
					}
				} else {
					int stx, sty;
					if (y1 > y2) {
						stx = x2;
						sty = y2;
					} else {
						stx = x1;
						sty = y1;
					}
					for (int k = 0; k < dy; k += BUF / 1, ++k) {
						x = (int)(k * s) + stx;
						y = k + sty;
						addFileWithBuffer(x, y, bw, bh, BUF, hmc);
					}
				}
			}
		}
	}

	/**
	 * Adds the tile of the point plus the tiles of the four diagonal corners at distance buffer.
	 * Integer division truncates toward zero. Example: bw = 256, x = 10, buffer = 120 gives (10 -
	 * 120) / 256 = 0, not -1. So only offsets of -256 or less produce a negative column, which
	 * addFile drops.
	 */
	private void addFileWithBuffer(int xx, int yy, int bw, int bh, int buffer, Hashtable hmc) {
		addFile(xx / bw, yy / bh, hmc);
		addFile((xx + buffer) / bw, (yy + buffer) / bh, hmc);
		addFile((xx + buffer) / bw, (yy - buffer) / bh, hmc);
		addFile((xx - buffer) / bw, (yy + buffer) / bh, hmc);
		addFile((xx - buffer) / bw, (yy - buffer) / bh, hmc);
	}
	
	/**
	 * These are fields holding the last added tile. getTrackTiles resets them for each map.
	 */
	private int pcol, prow;

	private void addFile(int cCol, int cRow, Hashtable hmc) {
		// Negative columns or rows are dropped. A name already in the table is not added again and
		// does not move pcol/prow.
		if ((cCol != pcol || cRow != prow) && cCol >= 0 && cRow >= 0) {
			String name = mDetail.getImageName(mCurMapPath, cCol, cRow);
			if (!hmc.containsKey(name)) {
				hmc.put(name, name);
				pcol = cCol;
				prow = cRow;
			}
		}		
	}

	private static boolean contains(int lftUp, int rghDown, int top, int bottom, int x, int y) {
		return !(lftUp > x || rghDown < x || top > y || bottom < y);
	}

	/**
	 * Sucht eine Karte, deren Referenzbereich beide Koordinaten enthaelt.
	 * @param lftUp
	 * @param rghDown
	 * @return name to open or null
	 * @throws Exception 
	 */
	public static MapEntry findMap(Coordinate lftUp, Coordinate rghDown) throws Exception {
		MyHashtable props = NetContentLoader.getInstance().getProperties();
		if (props == null) {
			return null;
		}
		for (int i = 0; i < 100; ++i) {
			String cR = "map_name" + i;		
			Object m = props.get(cR);
			if (m == null) {
				break;
			}
			//Pruefe Bounding BBOX.
			String curRef = "";
			int cur = 0;
			// Reads at most 20 sections per map and stops at the first empty value.
			for (cur = 0; cur < 20; ++cur) {
				curRef = "map_refsection" + i + "_" + cur;
				curRef = props.getString(curRef);
				if (curRef.length() == 0) {
					break;
				}
				//Pruefe jeden MR...
				ReferenceSection bb = new ReferenceSection(curRef);
				// A map matches only when both coordinates pass contains against reference points
				// 0 and 2 of the same section. The first match wins.
				if (	lftUp.contains(bb.mRefPoints[0].mWorldCoordinate, bb.mRefPoints[2].mWorldCoordinate)
					&&	rghDown.contains(bb.mRefPoints[0].mWorldCoordinate, bb.mRefPoints[2].mWorldCoordinate)
				) {
					return new MapEntry(props.getString(cR));
				}
			}
		}
		return null;
	}
	
	/**
	 * Liest alle im Netz verfuegbaren Maps aus den Properties.
	 * "map_name" + <index> fuer "name;verzeichnis"
	 * @return Liste aller vorhandenen Eintraege oder null.
	 * @throws Exception 
	 */
	public static MapEntry[] getMapNames() throws Exception {
		MyHashtable props = NetContentLoader.getInstance().getProperties();
		if (props == null) {
			throw new Exception("Einstellungen konnten nicht geladen werden. Eventuell keine Netzverbindung?");
		}
		Vector data = new Vector();
		int i = 0;
		for (i = 0; i < 100; ++i) {
			String cR = "map_name" + i;		
			Object m = props.get(cR);
			if (m == null) {
				break;
			}
			data.addElement(m);
		}
		int sz = data.size();
		if (sz > 0) {
			MapEntry[] ret = new MapEntry[data.size()];
			for (i = 0; i < sz; ++i) {
				ret[i] = new MapEntry((String)data.elementAt(i)); 
			}
			return ret;
		}
		return null;
	}
	
	/**
	 * Laedt eine MapDescriptorCollection atlas.mf in das Lokale verzeichnis unter GetLocalMapPath
	 * Ist dieses schon vorhanden, wird es ohne Vergleich nicht wieder geladen.
	 * Desweiteren die map.mf jeder enthaltenen Map.
	 * @param relAtlasPath AtlasVerzeichnis unter GetLocalMapPath.
	 * @throws Exception 
	 */
	public static void requestDownloadMapDescriptor(String relAtlasPath) throws Exception {
		String mapPathLocal = getLocalMapPath() + "/" + relAtlasPath;
		String atlasLocal = mapPathLocal + "/" + "atlas.mf";
		NetContentLoader cl = NetContentLoader.getInstance();
		// An existing atlas.mf is neither re-downloaded nor compared, and neither are the map.mf
		// files of its maps.
		if (!FileIo.exists(atlasLocal)) {
			try {
				byte[] atlas = cl.downloadFile(atlasLocal);
				if (atlas != null) {
					MyHashtable ht = new MyHashtable();
					ht.load(new ByteArrayInputStream(atlas));
					int i = 0;
					// Reads at most 100 entries, mapName0 upward, and stops at the first missing
					// index. The same scheme applies to map_name and mapsize entries.
					for (i = 0; i < 100; ++i) {
						String cp = "mapName" + i;
						String component = (String)ht.get(cp);
						if (component == null) {
							break;
						}
						String mapDescLocal = mapPathLocal + "/" + component + "/map.mf";
						cl.downloadFile(mapDescLocal);
					}
				}
			} catch (Exception e) {
				// The presence of atlas.mf is the only check above. Deleting it after any failure
				// makes the next call retry the whole set. A failure to delete is ignored so the
				// original exception is rethrown.
				try {
					FileIo.delete(atlasLocal);
				} catch (Exception ex) {
					//Do nothing
				}
				throw e;
			}
		}
	}
	
	/**
	 * Prueft ob fuer den uebergebenen Track ein Download noetig ist. Fehler werden ignoriert.
	 * @param track vorhandener Track.
	 * @param desc aktuell geladener Mapdescriptor.
	 * @return true, wenn mindestens ein Tile lokal fehlt.
	 */
	private static boolean checkHasDownload(Track track, MapDescriptor desc) {
		try {
			MapDescriptor.Details details = desc.getDetail();
			VectorNS tp1 = track.getTrackPoints();
			Object[] tp = tp1.getAllElements();
			int sz = tp1.size();
			// About ten points are sampled. Example: sz = 25 gives step 2 and 13 samples. With
			// fewer than 10 points step equals sz, so only the first point is checked.
			int step = sz / 10;
			if (step == 0) {
				step = sz;
			}
			int lastCol = -1;
			int lastRow = -1;
			
			if (sz > 1 && desc != null) {
				String mapPathLocal = StringHelper.ensureSlashAtTheEnd(FileIo.getDirectoryFromPath(desc.getFilePath()));
				int[] data = {0, 0}; 
				for (int i = 0; i < sz; i += step) {
					data = desc.toXyPoint((TrackPoint)tp[i], data);
					int cx = data[0];
					int cy = data[1];
					int cCol = cx / details.mTiledWidth;
					int cRow = cy / details.mTiledHeight;
					if (cCol != lastCol || cRow != lastRow) {
						lastCol = cCol;
						lastRow = cRow;
						if (!FileIo.exists(mapPathLocal + details.getImageName(cCol, cRow))) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			//Fehler ignorieren
		}
		return false;
	}
	
	/**
	 * @return Basisverzeichnis in welchem die Karten gelagert sind oder null, wenn keine Kartenaufloesung bekannt ist.
	 * @throws Exception
	 */
	public static String getLocalMapPath() throws Exception {
		String x = NetContentLoader.getInstance().getLocalBasePath();
		String resolution = getMapResolution();
		if (resolution == null) {
			return null;
		}
		x += "/" + resolution + "/maps";
		return x;
	}

	
	
	/**
	 * Ermittelt aus den properties die Kartenresolution; fehlt sie, wird sie aus der Bildschirmgroesse bestimmt.
	 * @return Resolution.
	 * @throws Exception 
	 */
	private static String getMapResolution() throws Exception {
		MyHashtable props = NetContentLoader.getInstance().getProperties();
		if (props == null) {
			return null;
		}
		String mapres = (String)props.get("mapresolution");
		if (mapres == null) {
			// A resolution derived from the screen size is put back into the properties, so later
			// calls reuse it.
			mapres = convertScreenSizeToMapResolution(GuiMaster.This.getWidth(), GuiMaster.This.getHeight(), true, MapResolution.fromHash(props));
			if (mapres != null) {
				props.put("mapresolution", mapres);
			}
		}
		return mapres;
	}


	/**
	 * Konvertiert eine freie Bildschirmgroesse zu einer vordefinierten Kartengroesse.
	 * @param width Bildschirmbreite.
	 * @param height Bildschirmhoehe.
	 * @param squared true, wenn auch quadratische Groessen zulaessig sind.
	 * @param resolutions Vordefinierte Groessen.
	 * @return passende Resolution oder null.
	 */
	private static String convertScreenSizeToMapResolution(int width, int height, boolean squared, MapResolution[] resolutions) {
		// The first fitting entry in list order wins. With squared false, square entries are
		// skipped, and if none fits the search is repeated with squared true. Example: 240x320
		// against [176x208, 240x320, 320x320] gives "240x320". A width of 0 yields null.
		if (width != 0) {
			for (int i = 0; i < resolutions.length; ++i) {
				if (width <= resolutions[i].mWidth && height <= resolutions[i].mHeight) {
					if (resolutions[i].isQuadratic()) {
						if (squared) {
							return resolutions[i].toString();
						}
					} else {
						return resolutions[i].toString();
					}
				}
			}
		}
		if (!squared) {
			return convertScreenSizeToMapResolution(width, height, true, resolutions);
		}
		return null;
	}
	
	
	/**
	 * Laedt die Netzkarten, ggf. nach Rueckfrage beim Benutzer.
	 * @param disp Display auf welches zurueckgekehrt werden soll.
	 * @param callbackWithLoadedMaps Aktion welche die geladenen Karten erhaelt.
	 */
	public static void loadNetMaps(final Displayable disp, final RunnableWithParams callbackWithLoadedMaps) {
		final boolean loadWithoutQuestion = PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_LOAD_MAPS_WITHOUT_QUESTION);
		CommandListener cl = new CommandListener() {
			public void commandAction(Command c, final Displayable d) {
				if (c == AlertBox.YES) {
					d.setTicker(new Ticker("Lade Netzkarten..."));
					Executor.exec(new UITask() {
						public void init() throws Exception {
							MapDescriptorBase[] baseLevels;
							StringBuffer err = new StringBuffer();
							baseLevels = MapAtlas.getMaps(39, err);
							// Faulty descriptors do not stop init. The collected error makes show
							// log it instead of switching the screen.
							if (err.length() > 0) {
								mErr = new Exception("Fehlerhafte(r) Mapdescriptor(en) gefunden! " + err.toString());
							}
							
							if (loadWithoutQuestion && baseLevels != null && baseLevels.length > 0) {
								if (callbackWithLoadedMaps != null) {
									callbackWithLoadedMaps.run(baseLevels);
								}
							}
						}
						public void show() {
							d.setTicker(null);
							if (mErr == null) {
								if (disp != null) {
									GuiMaster.getDefaultDisplay().setCurrent(disp);
								} else {
									GuiMaster.getDefaultDisplay().setCurrent(GuiMaster.getInstance().mLayerCanvas);
								}
							} else {
								Log.logError("Verbindungsfehler", mErr);
							}
						}
					});
				} else {
					GuiMaster.getDefaultDisplay().setCurrent(GuiMaster.getInstance().mLayerCanvas);
				}
			}
		};
		// When the flag is set, the YES branch runs directly without a dialog. Only in that case
		// does init pass the loaded maps to the callback.
		if (loadWithoutQuestion) {
			cl.commandAction(AlertBox.YES, GuiMaster.getDefaultDisplay().getCurrent());
		} else {
			if (PhoneInfo.isVendor(PhoneInfo.VENDOR_ANDROID)) {
	            AlertBox.showYesNoTickerForm("Netzkarten", "Es liegen noch keine Netzkarten am Handy vor welche für den Tourenservice notwendig sind. Mit der Option 'Ok' werden diese jetzt ONLINE geladen.", cl);
			} else {
				AlertBox.showYesNo("Netzkarten", "Es liegen noch keine Netzkarten am Handy vor welche für den Tourenservice notwendig sind. Mit der Option 'Ok' werden diese jetzt ONLINE geladen.", cl);
			}
		}
	}
	
	/**
	 * Repraesentiert einen Atlas.
	 * Jeder Eintrag besteht aus einer durch Semikolon getrennten Liste "name;verzeichnis".
	 */
	public static class MapEntry {
		/**
		 * Name des Atlasses.
		 */
		public String mName;
		/**
		 * Dateiname (Verzeichnis) des Atlasses.
		 */
		public String mFile;

		/**
		 * @param serializedForm Name;Verzeichnis
		 */
		public MapEntry(String serializedForm) {
			String [] dat = StringHelper.split(serializedForm, ';', 2);
			mName = dat[0];                              
			mFile = dat[1];
		}

		/**
		 * @param name Title
		 * @param directory Dateiname, aber relativ zum MapDirectory
		 */
		public MapEntry(String name, String directory) {
			mName = name;
			mFile = directory;
		}
	}

	/**
	 * POJO zur unterstuetzung der unterschiedlichen Kartenaufloesungen in der properties Hashtable.
	 */
	static class MapResolution {
		/**
		 * Maximale Kartenbreite.
		 */
		public int mWidth;
		/**
		 * Maximale Kartenhoehe.
		 */
		public int mHeight;
		
		public boolean isQuadratic() {
			return mWidth == mHeight;
		}
		
		/**
		 * Serialisiert die Resolution.
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			return "" + mWidth + "x" + mHeight;
		}
		
		
		/**
		 * Erzeugt aus der Hashtable alle Resolutions
		 * @param ht Hashtable mit den Eintraegen "mapsize.width" + i und "mapsize.height" + i
		 * @return alle gefundenen Resolutions
		 */
		public static MapResolution[] fromHash(MyHashtable ht) {
			String key;
			int i;
			Vector a = new Vector();
			for (i = 0; i < 100; ++i) {
				MapResolution mr = new MapResolution();
				key = "mapsize.width" + i;
				String key2 = "mapsize.height" + i;
				if (ht.get(key) == null) {
					break;
				}
				// Only the width key is checked for presence. The height is read for the same
				// index.
				mr.mWidth = ht.getInt(key);
				mr.mHeight = ht.getInt(key2);
				a.addElement(mr);
			}
			// Without mapsize entries this is an empty array, and the conversion then returns
			// null.
			MapResolution [] mr = new MapResolution[a.size()];
			for (i = 0; i < a.size(); ++i) {
				mr[i] = (MapResolution)a.elementAt(i);
			}
			return mr;
		}
	}
}
