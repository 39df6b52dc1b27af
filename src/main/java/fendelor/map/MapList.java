/*
 * Shows the map and atlas descriptors that match a position as a selectable list and passes the
 * user's choice to the subclass through selected. One of the init methods must run before
 * showDisplayable, because it fills mMaps. Without that, the list only shows a placeholder entry.
 * commandAction turns a command into either a selected map or the result -1 with null.
 */
package fendelor.map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import fendelor.gui.GuiMaster;
import fendelor.location.Coordinate;
import fendelor.util.Icons;
import fendelor.util.VectorNS;

/**
 * Listet alle Karten und erlaubt die Auswahl (evtl. auch keine)
 */
public abstract class MapList extends List implements CommandListener {
	private static final Command mBackCommand = GuiMaster.BACK_CMD;
	private static final Command mSelCommand = new Command("Auswahl", Command.OK, 2);

	/**
	 * Null until an init method runs. List entry i stands for mMaps[i]; showDisplayable relies on
	 * this when it appends entries in array order.
	 */
	MapDescriptorBase[] mMaps;
    MapDescriptorBase mOpenedMap; // Basis-Karte die verwendet wird
	int mCurrentitem;

    public abstract void selected(int selectedIndex, MapDescriptorBase map);

	public abstract void hide();

	
	public MapList() {
		super("Karte auswählen", List.IMPLICIT);
		addCommand(mBackCommand);
		addCommand(mSelCommand);
		setCommandListener(this);
	}
	
	/**
	 * @param myPos aktuelle GPS oder null
	 * @param currentMap Karte, die als aktuell geöffnet markiert wird
	 */
	public void initMaps(Coordinate myPos, MapDescriptorBase currentMap) throws Exception {
		mOpenedMap = currentMap;
		// Both atlas and map descriptors are requested.
		mMaps = MapAtlas.filterMaps(MapAtlas.getMaps(MapAtlas.INCLUDE_ATLANTEN | MapAtlas.INCLUDE_MAPS), myPos);
	}

	/**
	 * @param myPos aktuelle GPS oder null
	 * @param currentMap Karte, die als aktuell geöffnet markiert wird
	 */
	public void initMaps(VectorNS myPos, MapDescriptorBase currentMap) throws Exception {
		mOpenedMap = currentMap;
		mMaps = MapAtlas.filterMaps(MapAtlas.getMaps(MapAtlas.INCLUDE_ATLANTEN | MapAtlas.INCLUDE_MAPS), myPos);
	}

	/**
	 * Einschrenkung auf alle NetMaps
	 *
	 */
	public void initNetMaps(VectorNS myPos, MapDescriptorBase currentMap) throws Exception {
		mOpenedMap = currentMap;
		mMaps = MapAtlas.filterMaps(MapAtlas.getMaps(67), myPos);
	}

	
	private void selectedInt(int selIndex, MapDescriptorBase selMap) {
		selected(selIndex, selMap);
	}

	
	public void showDisplayable() {
    		// Stays -1 when no descriptor equals mOpenedMap, for example when it is null, and then
    		// the List keeps its default selection.
    		int openMapIndex = -1;
    	if (mMaps != null) {
    		for (int i = 0; i < mMaps.length; i++) {
    			boolean open =  mMaps[i].equals(mOpenedMap);
    			String name;
    			// TYPE_LIC is tested before TYPE_3D, so a type with both bits set gets the "net."
    			// prefix. For example, TYPE_NET_LIC_MAP (0x000D) becomes "net." plus the nick
    			// name.
    			if ((mMaps[i].mType & MapDescriptorBase.TYPE_LIC) != 0) {
    				name = "net." + mMaps[i].mMapNickName;
    			} else if ((mMaps[i].mType & MapDescriptorBase.TYPE_3D) != 0) {
    				name = "3d." + mMaps[i].mMapNickName;
    			} else {
    				name = mMaps[i].mMapNickName;
    			}
    					
    			append(name, Icons.getMapDialogIcon(false, true, open));
    			if (open) {
    				openMapIndex = i;
    			}
    		}
    		if (openMapIndex >= 0) {
    			setSelectedIndex(openMapIndex, true);
    		}
    
    		// Exactly one map skips the dialog and is reported at once as index 0.
    		if (mMaps.length > 1) {
    			GuiMaster.getDefaultDisplay().setCurrent(this);
    		} else if (mMaps.length == 1) { // Kein Auswahldialog bei genau einer Karte!
    			selectedInt(0, mMaps[0]);
    		} else {
    			append("Keine Karten vorhanden", null);
    			GuiMaster.getDefaultDisplay().setCurrent(this);
    		}
    	} else {
    		append("Keine Karten vorhanden", null);
    		GuiMaster.getDefaultDisplay().setCurrent(this);
    	}
	}

	public void commandAction(Command c, Displayable d) {
		final int selIndex = getSelectedIndex();

		// An empty or null map list makes the placeholder entry selectable, so this guard keeps
		// its index from reaching mMaps and reports -1 instead.
		if (mMaps != null && mMaps.length != 0 && (c.getCommandType() == Command.OK || c.getCommandType() == Command.SCREEN)) {
			MapDescriptorBase selMap = null;
			// getSelectedIndex gives -1 when nothing is selected, so the subclass then receives -1
			// with a null map.
			if (selIndex >= 0) {
				selMap = mMaps[selIndex];
			}
			selectedInt(selIndex, selMap);
		} else {
			selectedInt(-1, null);
		}
	}

}
