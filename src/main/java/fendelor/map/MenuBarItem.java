/*
 * Holds a menu bar entry: id, label, style, icon names, an optional sub menu, a click region and a
 * bit set of MENU_STATE_* flags. The constructor derives selected, deselected and alive icon
 * variants from one base name, and the getters choose between them by the MENU_STATE_ACTIVE_ALIVE
 * flag.
 */
package fendelor.map;

import fendelor.gui.Style;
import fendelor.gui.WmMenuList;
import fendelor.util.Region;

public class MenuBarItem  {
  public static final int MENU_STATE_ACTIVE = 1;
  public static final int MENU_STATE_ACTIVE_ALIVE = 2;
  public static final int MENU_STATE_ACTIVE_SUPMENU = 4; // there is a sub menu showing
  public static final int MENU_STATE_AUTO_SUPMENU_INVOKE = 8;
  public static final int MENU_STATE_ALIVE_ITEM = 16; // item is considered as being alive
  public static final  int MENU_STATE_ANCHOR_RIGHT_ITEM = 32; // item is considered as being drawn at right hand of screen
  /**
   * getFlag, setFlag and clearFlag lock on the item; the is* checks read this field without
   * locking.
   */
  private int mFlags;
  public int mId;

  public Style mStyle;
  public String mTxt;
  public String mIcon;
  public String mIconDeselected;
  public String mIconAlive;
  public String mIconDeselectedAlive;
  public Region mClickRegion=null;

  WmMenuList mSubMenu;
  Object mSubMenuAnimator;

  public MenuBarItem(int id, String icon, String text, int flags) {
    mId = id;
    mTxt = text;
    mFlags = flags;
    // A name without '_' gets the prefixes "e_" for selected and "d_" for deselected, plus "ae_"
    // and "ad_" for alive items, so "MENU.png" yields "e_MENU.png". A name containing '_' serves
    // both states and leaves the alive names null.
    if (icon.indexOf('_') == -1) {
      mIconDeselected="d_" + icon;
      mIcon="e_" + icon;
      if (isAliveItem()) {
        mIconAlive="ae_" + icon;
        mIconDeselectedAlive="ad_" + icon;
      }
    } else {
      mIconDeselected=icon;
      mIcon=icon;
    }
  }

  /**
   * list must be non-null and takes this item's current style, so mStyle has to be set before this
   * call.
   */
  public void setSubMenu (WmMenuList list) {
    mSubMenu = list;
    list.setStyle(mStyle);
    list.doItemAutoSize();
  }

  public WmMenuList getSubMenu() {
    return mSubMenu;
  }

  synchronized public boolean getFlag(int flag) {
    return 0 != (mFlags & flag);
  }

  synchronized public void setFlag(int flag) {
     mFlags |= flag;
   }

  synchronized public void clearFlag(int flag) {
    mFlags &= ~flag;
  }


  public String getIconNameDeselected() {
    if (isAlive()) {
      return mIconDeselectedAlive;
    } else {
       return mIconDeselected;
    }
  }

  public String getIconNameSelected() {
    if (isAlive()) {
      return mIconAlive;
    } else {
       return mIcon;
    }
  }

  public String getIconName() {
    return mIcon;
  }

  public boolean isAlive() {
    return (MENU_STATE_ACTIVE_ALIVE & mFlags) != 0;
  }

  public boolean isAliveItem() {
    return (MENU_STATE_ALIVE_ITEM & mFlags) != 0;
  }

  public boolean isAnchorRightItem() {
    return (MENU_STATE_ANCHOR_RIGHT_ITEM & mFlags) != 0;
  }

  public void  initClickRegion(int regionX1, int regionY1, int regionX2, int regionY2) {
      // A new Region is built only when none exists yet or a corner has changed.
      if( mClickRegion == null ||
                  mClickRegion.mTopLeftX!=regionX1 ||
                  mClickRegion.mTopLeftY!=regionY1 ||
                  mClickRegion.mBottomRightX!=regionX2 ||
                  mClickRegion.mBottomRightY!=regionY2 )    {
          mClickRegion = new Region(regionX1, regionY1, regionX2, regionY2);
      }
  }

  public String toString() {
    return mTxt;
  }
}
