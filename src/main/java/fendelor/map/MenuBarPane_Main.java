/*
 * Builds the main map menu bar from six items created at construction, plus the inherited
 * mNextBackItem unless the screen is wide enough and alpha is supported. It also rebuilds the zoom
 * sub menu each time a map opens. Zoom selections and menu disabling go to the MapCanvas given to
 * setMapCanvas; requestDisableMenu needs it set, while the zoom code skips its work when it is
 * null.
 */
package fendelor.map;

import fendelor.apps.common.Permissions;
import fendelor.gui.GuiMaster;
import fendelor.gui.WmMenuList;
import fendelor.util.Icons;

public abstract class MenuBarPane_Main extends MenuBarPane {
  // IDs of menu items
  public final static int MENU_ID = 0;
  public final static int SEARCH_ID = 1;
  public final static int ZOOM_ID = 2;
  public final static int TRACK_ID = 3;
  public final static int WP_ID = 4;
  public final static int NMS_ID = 5;

  MapCanvas mMapCanvas;

  private MenuBarItem mHideMenuItem =  new MenuBarItem(MENU_ID, "MENU.png", "Menu verlassen", MenuBarItem.MENU_STATE_ACTIVE|MenuBarItem.MENU_STATE_AUTO_SUPMENU_INVOKE);
  public MenuBarItem getHideMenuItem() {
    return mHideMenuItem;
  }

  private MenuBarItem mSearchItem =  new MenuBarItem(SEARCH_ID, "SEARCH.png", "Suche", MenuBarItem.MENU_STATE_ACTIVE|MenuBarItem.MENU_STATE_AUTO_SUPMENU_INVOKE);
  public MenuBarItem getSearchMenuItem() {
    return mSearchItem;
  }

  private MenuBarItem mZoomMenuItem =  new MenuBarItem(ZOOM_ID, "ZOOM.png", "Zoom", MenuBarItem.MENU_STATE_ACTIVE|MenuBarItem.MENU_STATE_AUTO_SUPMENU_INVOKE);
  private MenuBarItem mTrackMenuItem =  new MenuBarItem(TRACK_ID, "TRACK.png", "Karte<->Track", MenuBarItem.MENU_STATE_ACTIVE|MenuBarItem.MENU_STATE_AUTO_SUPMENU_INVOKE);
  public MenuBarItem getTrackMenuItem() {
    return mTrackMenuItem;
  }


  private MenuBarItem mWpMenuItem =  new MenuBarItem(WP_ID, "WP.png", "Wegpunkte", MenuBarItem.MENU_STATE_ACTIVE|MenuBarItem.MENU_STATE_AUTO_SUPMENU_INVOKE);
  public MenuBarItem getWpMenuItem() {
    return mWpMenuItem;
  }

  private MenuBarItem mNmsMenuItem =  new MenuBarItem(NMS_ID, "NMS.png", "Position versenden", MenuBarItem.MENU_STATE_ACTIVE|MenuBarItem.MENU_STATE_AUTO_SUPMENU_INVOKE);

  public MenuBarPane_Main(int width, int height) {
    super(null, width, height);

   MenuBarItem items[];

   // without the next/back item only if the screen is wide enough and alpha is supported
   boolean needSmallZoomMenu = width/Icons.getIcon(mSearchItem.mIcon).getWidth() > 7 && GuiMaster.ALPHA_SUPPORT;
   // Integer division: width 240 with 30-pixel icons gives 8, so on an alpha-capable device
   // mNextBackItem is left out, while width 210 gives 7 and keeps it.
   if (needSmallZoomMenu) {
     items = new MenuBarItem[]{mHideMenuItem,  mSearchItem, mZoomMenuItem, mTrackMenuItem, mWpMenuItem, mNmsMenuItem};
   } else {
     items = new MenuBarItem[]{mHideMenuItem,  mSearchItem, mZoomMenuItem, mTrackMenuItem, mWpMenuItem, mNmsMenuItem, mNextBackItem};
   }

    setMenuItems(items);
  }

  public void  setMapCanvas(MapCanvas canvas) {
    mMapCanvas=canvas;
  }

  public void requestDisableMenu () {
    mMapCanvas.requestDisableMenu();
  }

  public void onMapOpened(MapDescriptorBase mapDescriptor) {
    updateZoomMenuList(mapDescriptor);
  }

  public void showHidePopup() {
    showHidePopup(true);
  }

  public void showHidePopup(boolean bOn) {
    // Selects index 6, which is mNextBackItem's slot in the seven-item layout.
    setCurrentItem(6);
  }

  /**
   * Relabels the last zoom entry with the next doubling: scale 1 shows 2x, 2 shows 4x and 3 shows
   * 6x, while scale 4 and up leave the label as it is. Needs the zoom sub menu that onMapOpened
   * builds.
   */
  public void zoomIdx(int currentIdx) {
    if ( mMapCanvas != null) {
      WmMenuList zoomMenu = mZoomMenuItem.getSubMenu();

      int scale = mMapCanvas.getScale();
      if (scale > 1 && scale * 2 < 8) {
        zoomMenu.setString(zoomMenu.size() - 1, "Zoom(+) " + (scale * 2) + "x");
      } else if (scale == 1) {
        zoomMenu.setString(zoomMenu.size() - 1, "Zoom(+) 2x");
      }

      zoomMenu.setSelectedIndex(currentIdx, true);
    }
  }

  private void updateZoomMenuList(MapDescriptorBase mapDescriptor) {
    MapAtlas atlas = null;
    if (mapDescriptor instanceof MapAtlas) {
       atlas=(MapAtlas)mapDescriptor;
    }


      // Each entry carries an Integer context. A value of 0 or more is passed to openZoom as an
      // atlas reference index, a null context counts as 0, and a negative value is scaled as
      // below.
      class MainMenuList extends WmMenuList {
        int mSelectedItem=0;
        public void  initIdx(int idx) {
        }
        public boolean onItemSelected(boolean bSelected, Object anchor, int newIdx) {
          if (bSelected && MenuBarPane_Main.this.mMapCanvas != null) {
            mSelectedItem = newIdx;
            getString(newIdx);
            Object ctx = getContext(newIdx);
            int zoomIndex = 0;
            if (ctx != null) {
              zoomIndex = ((Integer) ctx).intValue();
            }
            // For the -2 entry: scale 1 gives -2, scale 2 gives -4, and scale 3 gives -6, which is
            // clamped to -4.
            if (zoomIndex < 0) {
              zoomIndex = MenuBarPane_Main.this.mMapCanvas.getScale() * zoomIndex;
              if (zoomIndex < -4) {
                zoomIndex = -4;
              }
            }
            return MenuBarPane_Main.this.mMapCanvas.openZoom(zoomIndex);
          }
          return false;
        }
      }

    WmMenuList zoomMenuList = new MainMenuList();

    zoomMenuList.setStyle(MenuBarPane_Main.this);
    int nMapCount=0;

    if ( atlas != null ) {
      MapReference refs[] = atlas.getMapReferences();
      nMapCount=refs.length;
      for (int i = 0; i < refs.length; i ++) {
        // Entries run from the last map reference to the first, each keeping its own index as
        // context. The e_ icon shows when Permissions grants this zoom for that reference, and the
        // d_ icon when it does not.
        int ref =  refs.length - i - 1;// reverse order

        if (Permissions.getPERMISSION_ZOOM_BIGGER_THAN_TWO(ref,false)) {
          zoomMenuList.add(Icons.getIcon("e_MAP.png"), refs[ref].mMapType, new Integer(ref));
        } else {
          zoomMenuList.add(Icons.getIcon("d_MAP.png"), refs[ref].mMapType, new Integer(ref));
        }
      }
    }
    // An atlas with zero or one map gets an extra 1:1 entry with index 0. The trailing -2 entry is
    // the one zoomIdx relabels.
    if (nMapCount <= 1) {
      zoomMenuList.add(Icons.getIcon("e_MAP.png"), "1:1", new Integer(0));
    }
    zoomMenuList.add(Icons.getIcon("e_MAP.png"), "Zoom(+) 2x  ", new Integer(-2));
    zoomMenuList.doItemAutoSize();

    if (zoomMenuList.size() > 1) {
      zoomMenuList.initIdx(zoomMenuList.size()-2);
    }
    mZoomMenuItem.setSubMenu(zoomMenuList);
  }
}
