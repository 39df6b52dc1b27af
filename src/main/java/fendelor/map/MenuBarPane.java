/*
 * Draws and drives a bottom menu bar of icon items that can spread over two horizontal panes,
 * switching between them with a sliding animation. Key, pointer and drag input all update one
 * shared selection index. That index decides which icon is raised and which item's submenu is
 * drawn above the bar. Each draw pass records the click regions that later pointer presses test
 * against. The nested MoveAnimation moves the shared scroll offset, either along a cosine curve or
 * by following the finger. When it is released it snaps the bar to one pane and sets which pane is
 * current.
 */
package fendelor.map;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import fendelor.apps.common.PhoneInfo;
import fendelor.gui.Animation;
import fendelor.gui.AnimationValueTranslator;
import fendelor.gui.Component;
import fendelor.gui.GraphicsEx;
import fendelor.gui.GraphicsImage;
import fendelor.gui.GuiMaster;
import fendelor.gui.Style;
import fendelor.gui.WmMenuList;
import fendelor.util.Icons;
import fendelor.util.Region;

/**
 * Subclasses decide what selecting an item does through onMenuItemSelected; the pane passes itself
 * as the Style of its items and submenus.
 */
public abstract class MenuBarPane implements Component, Style
{	
	public static final int NEXT_ID = 6;
	
	private MenuBarItem [] mItems ;
	/**
	 * Arrow item that switches between panes; next() and previous() step over it, and a press on
	 * it starts the pane animation.
	 */
	public MenuBarItem mNextBackItem = new MenuBarItem(NEXT_ID, "NEXT.png", "Position", 33);
	
	protected int mHeight;
	protected int mWidth;
	
	/**
	 * Count of left-anchored items on the first pane; items at this index or above belong to the
	 * second pane.
	 */
	private int mMaxItems;
	public Font mFont = GuiMaster.FONT_LARGE;
	/**
	 * Two rows of mWidth pixels in the bar colour, used by drawRGB when the device lacks alpha
	 * support.
	 */
	private int [] mPanel;
	/**
	 * True only after an off-to-on change of mEnabled; while true, draw raises no icon until a key
	 * or press clears it.
	 */
	private boolean mIsNewVisible;
	
	private int mCurIdx;
	protected boolean mShowOptions;
	private int mX;
	private int mY;
	private int mH;
	private int mW;
	protected boolean mEnabled;
	protected boolean mIsNew;
	/**
	 * Horizontal offset for the left-anchored icons. It rests at 0 on the first pane and at mWidth
	 * on the second, and moves between them during animations.
	 */
	protected int mScrollPosX;
	protected int mScrollPosY;
	protected int mXOffset;
	public boolean mInAnimation;
	public static int SOFT1 = PhoneInfo.getPhone().mSOFT1;
	public static int SOFT2 = PhoneInfo.getPhone().mSOFT2;
	protected boolean mNextPane;
	/**
	 * X of the current press; 0 means no press is active, and pointerDragged ignores drags then.
	 */
	int mPointerPressedX;
	boolean mHasNextItems;

	public static final int MENU_EVENT_PROCESSED = 999999999;
	
	public abstract int onMenuItemSelected(MenuBarItem item);

	/**
	 * Forwards the chosen submenu entry to the submenu itself and always reports it as handled.
	 */
	protected boolean onSubMenuItemSelected(MenuBarItem item, WmMenuList subMenu, Object selectedItem, int itemId) {
		subMenu.onItemSelected(true, selectedItem, itemId);
		return true;
	}

	/**
	 * Opening resets to the first pane and item 0. Options are not yet marked as shown when
	 * incrementCurIdx(0) runs, so it only clears item 0's active-submenu flag and enables its
	 * submenu.
	 */
	public void showOptions(boolean opt) {
		if (opt) {
			mNextPane = false;
			mCurIdx = 0;
			mScrollPosX = 0;
			incrementCurIdx(0);
		}
		mShowOptions = opt;
	}

	public MenuBarPane( MenuBarItem [] items, int width, int height)
	{
		mHeight = height;
		mWidth = width;
		// Layout values such as mMaxItems, mXOffset, mW and mH come from the items, so they are
		// set before anything is drawn.
		setMenuItems(items);
		mPanel = new int[mWidth * 2];
		for (int i = 0; i < mPanel.length; i++) {
			mPanel[i] = -1059004192;
		}
	}
	
	/**
	 * Submenus whose font differs from the new one are asked to resize their items; the loop does
	 * not assign the font to the submenu.
	 */
	public void setFont(Font font) {
		mFont = font;
		if (mItems != null) {
			WmMenuList submenu;
			for (int i = 0; i < mItems.length; i++) {
				submenu = mItems[i].getSubMenu();
				if (submenu!= null && submenu.mFont != mFont) {
					submenu.doItemAutoSize();
				}
			}
		}
	}
	
	public Font getFont() {
		return mFont;
	}

	public static boolean isMenuKey(int key) {
		if (key == SOFT1 || key == SOFT2) {
			return true;
		}
		return false;
	}

	/**
	 * Linear search that returns the first item with the id, or null if no item has it.
	 */
	public MenuBarItem getItem(int id) {
		for (int i = 0; i < mItems.length; i++) {
			if (mItems[i].mId == id) return mItems[i];
		}
		return null;
	}
	
	/**
	 * Sizes come from the first item's icon only. Example: mWidth 240 and 32-pixel icons give
	 * mMaxItems 7. With 4 items and alpha support, 5 > 4, so the items are centred with mXOffset
	 * 56 and mMaxItems becomes 4. Otherwise 7*32 + 10*2 = 244 > 236, so mMaxItems drops to 6. A
	 * null or empty array leaves all sizes unchanged.
	 */
	protected void setMenuItems(MenuBarItem[] items) {
		mItems = items;
		if (mItems != null && mItems.length > 0) {
			mH = Icons.getIcon(mItems[0].mIcon).getHeight();
			mW = Icons.getIcon(mItems[0].mIcon).getWidth();
			mMaxItems = mWidth / mW;
			if (mMaxItems - 2 > mItems.length && GuiMaster.ALPHA_SUPPORT) {
				mXOffset = (mWidth - (mItems.length * mW)) / 2;
				mMaxItems = mItems.length;
			} else if (mMaxItems * mW + (mW / 3) * 2 > mWidth - 4)
				mMaxItems--;
			
			for (int i =0; i < items.length; i++) {
				MenuBarItem item = items[i];
				item.mStyle = this;
				// The existing submenu is passed through setSubMenu again after mStyle has been
				// set.
				if (item.mSubMenu != null) {
					item.setSubMenu(item.mSubMenu);
				}
			}
		}
	}
	
	/**
	 * Values of zero or below are ignored and the computed count is kept.
	 */
	public void setPanelSize(int maxItems) {
		if (maxItems > 0) {
			mMaxItems = maxItems;
		}
	}
	
	/**
	 * Keeps the existing Region when the coordinates match, so repeated draw passes do not
	 * allocate a new region each frame.
	 */
	public void initClickRegion(MenuBarItem item, int x1, int y1, int x2, int y2) {
		if (item.mClickRegion != null) {
			Region region = item.mClickRegion;
			if (region.mTopLeftX == x1 &&
				region.mTopLeftY == y1 &&
				region.mBottomRightX == x2 &&			
				region.mBottomRightY == y2) 
				return;
		}
		item.mClickRegion = new Region(x1,y1,x2,y2);
	}
	
	/**
	 * Also sets mX and mY, which draw and the animations read. Without alpha support the bar is
	 * made of 2-pixel strips copied from mPanel, so mH 32 gives 16 strips.
	 */
	public void drawBg(Graphics g) {
		mY = mHeight - mH;
		mX = mXOffset;
		int left = mX + 4;
		int width = mWidth - 2 * mXOffset + mMaxItems + 6;
		if (GuiMaster.ALPHA_SUPPORT) {
			GraphicsEx.setAlphaColor(g, -1059004192);
			g.fillRoundRect(mX, mY - 3, width, mH, 10, 10);
		} else {
			// rebuild the pane buffer if the width has changed
			if (mPanel.length != mWidth * 2) {
				mPanel = new int[mWidth * 2];
				for (int i = 0; i < mPanel.length; i++) {
					mPanel[i] = -1059004192;
				}
			}
			for (int i = 0; i < mH; i += 2) {
				g.drawRGB(mPanel, 0, mWidth, mX + 3, mY + i - 2, mWidth - 6, 2, true);
			}
		}
		g.setColor(14737632);
		g.drawLine(left, mY - 3, width - 4, mY - 3);
		g.drawLine(left, mY + mH - 3, width - 4, mY + mH - 3);
	}
	
	/**
	 * Right-anchored items are laid out from the right edge leftward, and left-anchored items from
	 * mXOffset rightward, shifted by mScrollPosX. The selected icon sits 4 pixels higher (mHeight
	 * - 6 instead of mHeight - 2). Items without flag 3 lose their click region and take no space.
	 * Each icon's width overwrites mW, and the method always returns true.
	 */
	public boolean draw(Graphics g) throws Exception 
	{	
		mY = mHeight - mH;
		mX = mXOffset;
		int left = mX;
		int mX2 = mWidth - mXOffset;
		
		if (!mInAnimation) {
			drawBg(g);
		} 
		
		int x,y;
		int aa = 0;
		MenuBarItem item = null;
		int length = mItems.length;
		// While options are shown, only item 0 is drawn, and it is forced to be the selection.
		if (mShowOptions) {
			mCurIdx = 0;
			length = 1;
		}
		boolean iconToDraw;
		for (int j = 0; j < length; j++) 
		{
			item = mItems[j];	
			// The second pane's first item restarts at the left edge, so both panes share the same
			// x positions.
			if (j == mMaxItems) {
				left = mX;
			}
			if (! item.getFlag(3))
			{
				item.mClickRegion = null;
				continue;
			}
			iconToDraw = j == mCurIdx && !mIsNewVisible;
			if (item.isAnchorRightItem() ) {
				if (item.isAliveItem()) {
					Image icon = Icons.getIcon(iconToDraw ? item.getIconName() : item.getIconNameDeselected());
					g.drawImage(icon, mX2 - 4, iconToDraw ? mHeight - 6 : mHeight - 2, Graphics.RIGHT|Graphics.BOTTOM);
					
					initClickRegion(item, mX2 - 3 - icon.getWidth(), mHeight - 6 - icon.getHeight(), mX2 , mHeight);
					aa = icon.getWidth();
					mW = aa;
					x = mX2 - 3;
					y = mHeight - 3 - icon.getHeight();
					mX2 -= mW + 1;
				} else {
					Image icon = Icons.getIcon(item.getIconName());
					if (mInAnimation) {
						iconToDraw = false;
					} else {
						initClickRegion(item, mX2 - 10 - icon.getWidth(), mHeight - 6 - icon.getHeight(), mX2, mHeight);
					} 
					// On the second pane the right-anchored arrow is drawn rotated 180 degrees, so
					// it points back.
					if (mNextPane) {
						g.drawRegion(icon, 0, 0, icon.getWidth(), icon.getHeight(), Sprite.TRANS_ROT180, mX2 - 4, iconToDraw ? mHeight - 6 : mHeight - 2, Graphics.RIGHT|Graphics.BOTTOM);
					} else {
						g.drawImage(icon, mX2 - 4, iconToDraw ? mHeight - 6 : mHeight - 2, Graphics.RIGHT|Graphics.BOTTOM);
					}
					aa = icon.getWidth();
					mW = aa;
					x = mX2 - 3;
					y = mHeight - 3 - icon.getHeight();
					mX2 -= (mW + 1);
				}
			} else {
				Image icon = Icons.getIcon(item.getIconName());
				if (j == mMaxItems) {
					left = mX;
				}
				// During an animation both panes are drawn side by side, one mWidth apart, and no
				// click regions are set. The pane that is sliding out moves by mScrollPosX and the
				// other follows one width behind.
				if (mInAnimation) { 
					if (j < mMaxItems) {
						if (mNextPane) {
							g.drawImage(icon, left + 3 + mScrollPosX + mWidth, mHeight - 2, Graphics.LEFT|Graphics.BOTTOM);
						} else {
							g.drawImage(icon, left + 3 + mScrollPosX, mHeight - 2, Graphics.LEFT|Graphics.BOTTOM);
						}
					} else {
						if (mNextPane) {
							g.drawImage(icon, left + 3 + mScrollPosX, mHeight - 2, Graphics.LEFT|Graphics.BOTTOM);
						} else {
							g.drawImage(icon, left + 3 + mScrollPosX - mWidth, mHeight - 2, Graphics.LEFT|Graphics.BOTTOM);
						}
					}
				} else { 
					if (mNextPane ) {
						if (j >= mMaxItems) {
							GraphicsImage.drawImageEx(g, icon, left + 3 + mScrollPosX - mWidth, iconToDraw ? mHeight - 6 : mHeight - 2, Graphics.LEFT|Graphics.BOTTOM, iconToDraw);
							// The click region uses the resting x without mScrollPosX, because
							// outside an animation the second pane's offset cancels to left + 3.
							initClickRegion(item, left + 3, mHeight - 6 - icon.getHeight(), left + 3 + icon.getWidth(), mHeight);
						}
					} else {
						if (j < mMaxItems) {
							GraphicsImage.drawImageEx(g, icon, left + 3 + mScrollPosX, iconToDraw ? mHeight - 6 : mHeight - 2, Graphics.LEFT|Graphics.BOTTOM, iconToDraw);
							initClickRegion(item, left + 3, mHeight - 6 - icon.getHeight(), left + 3 + icon.getWidth(), mHeight);
						}
					}
				}
				aa = icon.getWidth();
				mW = aa;
				x = left + 3;
				y = mHeight - 3 - mW;
				left += (mW + 1);
			}
			
			if (iconToDraw && !mInAnimation) {
				// draw submenu if available
				WmMenuList submenu = mItems[j].mSubMenu;
				if (submenu != null)
				{
					if (mItems[j].getFlag(MenuBarItem.MENU_STATE_ACTIVE_SUPMENU) || mItems[j].getFlag(MenuBarItem.MENU_STATE_AUTO_SUPMENU_INVOKE)) 
					{
						// Padding is one fiftieth of the larger screen side. For 240x320 this
						// gives 6.
						int pad = mWidth > mHeight ? mWidth / 50 : mHeight / 50;
						// A submenu too wide to fit from x is right-aligned with the icon's right
						// edge when it fits there. Otherwise it starts at 0, and either way it is
						// then pushed to at least pad.
						if (mWidth < x + submenu.getMaximalRequiredWidth()) {
							if (aa + x >= submenu.mWidth)
								x = x + aa - submenu.mWidth;
							else {
								x = 0;
							}
						}
						
						if (x < pad)
							x = pad;
						
						submenu.setBorder(pad);						
						submenu.setMaxHeight(y - MapSymbols.UP_ARROW.getHeight() - 10 - 20);
						submenu.draw(x, y - submenu.getHeight() - pad, g);
					}
					else {
						// forces the submenu to close
						submenu.release();
					}
				}
			}
		}
		return true;
	}
	
	public boolean isEnabled()
	{
		return mEnabled;
	}
	
	/**
	 * Clearing mPointerPressedX ends any drag in progress, so later drag events are ignored until
	 * a new press.
	 */
	public void setEnabled(boolean flag)
	{
		mPointerPressedX = 0;
		setEnabledInternal(flag);
	}
	
	/**
	 * Also called by MoveAnimation, which switches the pane off while it runs and back on in
	 * paint. Switching off releases every submenu.
	 */
	protected void setEnabledInternal(boolean flag) {
		if (!mEnabled && flag) {
			mIsNewVisible = true;			
		} else {
			mIsNewVisible = false;
		}
		mEnabled = flag;
		if (!flag) {
			MenuBarItem item;
			WmMenuList submenu;
			for (int i = 0 ; i < mItems.length; i++) {
				item = mItems[i];
				submenu = mItems[i].mSubMenu;
				if (submenu != null) {
					submenu.release();
				}
			}
		}
	}
	
	public int previous()
	{
		// If the step lands on the arrow item, the method steps once more in the same direction,
		// then returns the id of the new selection.
		incrementCurIdx(-1);
		if (mNextBackItem == mItems[mCurIdx]) {
			incrementCurIdx(-1);
		}
		return mItems[mCurIdx].mId;
	}
	
	public int next()
	{
		incrementCurIdx(1);
		if (mNextBackItem == mItems[mCurIdx]) {
			incrementCurIdx(1);
		}
		return mItems[mCurIdx].mId;
	}
	
	/**
	 * get current menu id
	 */
	public int current()
	{
		return mItems[mCurIdx].mId;
	}
	
	public MenuBarItem currentItem() {
		return mItems[mCurIdx];
	}
	
	/**
	 * return -1 in case nothing happened, else an item id to be processed further
	 */
	public int keyAction(int key, int t)
	{	
		if (mShowOptions) {
			mCurIdx = 0;
		}
		WmMenuList submenu = mItems[mCurIdx].mSubMenu;
		boolean showOnlySubmenu = mItems[mCurIdx].getFlag(MenuBarItem.MENU_STATE_ACTIVE_SUPMENU) || mItems[mCurIdx].getFlag(MenuBarItem.MENU_STATE_AUTO_SUPMENU_INVOKE);
		if (isMenuKey(t)) {
			if (showOnlySubmenu) {
				mItems[mCurIdx].clearFlag(MenuBarItem.MENU_STATE_ACTIVE_SUPMENU);
			}
			return 1;
		}
		
		if (submenu != null && showOnlySubmenu) {
			int ret = submenu.keyAction(key);
			if (-1 != ret) return ret;
		}
		
		switch (key) {
			// Key 2 steps back. On the first pane at index 0, when second-pane items exist, it
			// starts the slide and wraps backwards.
			case 2: {
				if (showOnlySubmenu) {
					mItems[mCurIdx].clearFlag(MenuBarItem.MENU_STATE_ACTIVE_SUPMENU);
				}
				mIsNewVisible = false;
				if (mNextPane) {
					previous();
					if (mCurIdx < mMaxItems) {
						moveBack();
					}
				} else {
					if (hasNextItems() && mCurIdx == 0) {
						moveNext();
						previous();
						return -1;
					} else {
						// Finds the highest flagged index below mMaxItems, stopping at 1. If the
						// selection lies past it, on a right-anchored or second-pane item, the
						// selection jumps straight to that index.
						int k = mMaxItems - 1;
						
						for (k = mMaxItems -1 ; k > 0 && k < mItems.length; k--) {
							if (mItems[k].getFlag(3)) {
								if (mCurIdx > k) {
									mCurIdx = k;
									incrementCurIdx(0);
									return -1;
								} else {
									break;
								}
							}
						}
						previous();
					}
				}
			}
			break;
			// Key 5 steps forward. On the second pane, when the next flagged item is the last
			// item, selection wraps to item 0 and the bar slides back to the first pane.
			case 5: {
				if (showOnlySubmenu) {
					mItems[mCurIdx].clearFlag(MenuBarItem.MENU_STATE_ACTIVE_SUPMENU);
				}
				mIsNewVisible = false;
				if (mNextPane) {
					if (mItems[mCurIdx] == mNextBackItem) {
						mCurIdx = mMaxItems-1;
					}
					int k=1 + mCurIdx;
					for (; k < mItems.length; k++) {
						if (mItems[k].getFlag(3)) {
							if (k == mItems.length -1) {
								mCurIdx = 0;
								incrementCurIdx(0);
								moveBack();
								return -1;
							} else {
								break;
							}
						}
					}
					
					next();
				} else {
					if (hasNextItems()) {
						for (int k = mCurIdx+1; k < mItems.length; k++) {
							if (mItems[k].getFlag(3)) {
								// Entering the first item of the second pane selects it and starts
								// the slide to that pane.
								if (k == mMaxItems) {
									mCurIdx = k;
									incrementCurIdx(0);
									moveNext();
									return -1;
								} else {
									break;
								}
							}
						}
					}
					next();
				}
			}
			break;
			// Key 1 only marks the submenu as open; it appears on the next draw.
			case 1:
				if (submenu != null) {
					mItems[mCurIdx].setFlag(MenuBarItem.MENU_STATE_ACTIVE_SUPMENU);
				}
				break;
			// Key 8 returns the current id when a submenu was open, and otherwise returns whatever
			// onMenuItemSelected reports for the item.
			case 8:
				if (showOnlySubmenu) {
					mItems[mCurIdx].clearFlag(MenuBarItem.MENU_STATE_ACTIVE_SUPMENU);
				}
				mIsNewVisible = false;
				GuiMaster.getInstance().mLayerCanvas.repaint();
				return showOnlySubmenu ? current() : onMenuItemSelected(mItems[mCurIdx]);
		}
		
		return -1; 
	}
	
	public String getTxt() {
		return mItems[mCurIdx].mTxt;
	}
	
	/**
	 * Every selection change re-enables the new item's submenu, if it has one.
	 */
	private void onChangeCurrentIndex() {
		WmMenuList subMenu = mItems[mCurIdx].mSubMenu;
		if (subMenu != null) {
			subMenu.setEnabled(true);
		}
	}
	
	/**
	 * True when an item at mMaxItems or above, other than the arrow item, has flag 3.
	 */
	private boolean hasNextItems() {
		for (int i = mMaxItems; i < mItems.length; i++) {
			MenuBarItem item = mItems[i];
			if (item == mNextBackItem) continue;
			if (item.getFlag(3)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Moves the selection by add (-1, 0 or 1) and wraps at both ends. When add is nonzero it then
	 * scans on to the next item with flag 3 in that direction. With five items and add 1 from
	 * index 3, it checks 3, 4, 0, 1, 2, 3. If no item has flag 3, the index stops on one without
	 * it. MENU_STATE_ACTIVE_SUPMENU is always cleared on the item being left, and add is forced to
	 * 0 while options are shown.
	 */
	private void incrementCurIdx(int add) {
		if (mShowOptions) {
			add = 0;
		}
		mItems[mCurIdx].clearFlag(MenuBarItem.MENU_STATE_ACTIVE_SUPMENU);
		mCurIdx = mCurIdx + add;
		
		if (add > 0 && mCurIdx >= mItems.length)
		{
			mCurIdx = 0;
		}
		
		if (add < 0 && mCurIdx < 0)
		{
			mCurIdx = mItems.length - 1;
		}
		// The scans below use prevIdx as their base, so each candidate is an offset from where the
		// step landed, not from the previous candidate.
		int prevIdx = mCurIdx;
		if (add > 0) {
			int i = 0;
			while (i <= mItems.length && !mItems[mCurIdx].getFlag(3)) {
				mCurIdx = (prevIdx + i) % mItems.length;
				i++;
			}
		} else if (add < 0){
			int i = mItems.length;
			while (i > 0 && !mItems[mCurIdx].getFlag(3)) {
				mCurIdx = (prevIdx + i) % mItems.length;
				i--;
			}
		}
		onChangeCurrentIndex();
	}
	
	public void pointerPressed(int x, int y, int w, int h) {}

	public void pointerReleased(int x, int y, int w, int h) {}

	public void pointerDragged(int x, int y, int w, int h) {}

	public void update()
	{
		// not needed 
	}

	public void initSize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}

	/**
	 * A live slide is finished smoothly toward the other pane. Otherwise an open submenu gets the
	 * release. Otherwise a release at most one region height above the selected icon opens its
	 * submenu.
	 */
	public boolean pointerReleased(int i, int t) { 
		WmMenuList submenu = mItems[mCurIdx].mSubMenu;
		mPointerPressedX = 0;
		Animation anim = GuiMaster.getInstance().mLayerCanvas.getCurrentAnimation();
		if (anim != null && anim instanceof MoveAnimation && anim.isAlive()) {
			if (mNextPane) {
				((MoveAnimation) anim).stopSmooth(-mWidth);
			} else {
				((MoveAnimation) anim).stopSmooth(mWidth);
			}
		} else if (submenu != null && (mItems[mCurIdx].getFlag(MenuBarItem.MENU_STATE_ACTIVE_SUPMENU) || mItems[mCurIdx].getFlag(MenuBarItem.MENU_STATE_AUTO_SUPMENU_INVOKE))
				&& submenu.pointerReleased(i, t)) {
			return submenu.mHideMenu;
		} else {
			MenuBarItem item = mItems[mCurIdx];
			if (item.mClickRegion != null && item.mClickRegion.contains(i, t + item.mClickRegion.getHeight())) {
				if (submenu != null) {
					mItems[mCurIdx].setFlag(MenuBarItem.MENU_STATE_ACTIVE_SUPMENU);
				}
			}
		}
		return false;
	}
	
	/**
	 * A drag goes to the submenu when the selected item has one. Otherwise, when second-pane items
	 * exist and the drag exceeds 10 pixels, it starts a finger-following MoveAnimation in mode 3.
	 */
	public boolean pointerDragged(int i, int t) {
		if (mPointerPressedX != 0) {
			WmMenuList submenu = mItems[mCurIdx].mSubMenu;
			int diff = mPointerPressedX - i;
			if (submenu != null) {
				return submenu.pointerDragged(i, t);
			} else if (mHasNextItems && (diff > 10 || diff < -10 )) {
				Animation anim = GuiMaster.getInstance().mLayerCanvas.getCurrentAnimation();
				if (anim == null || !anim.isAlive()) {
					anim = new MoveAnimation(this, mX + 3, mY - 7, mWidth - 9, mH+4, 10000, 3);
					GuiMaster.getInstance().mLayerCanvas.setAnimation(anim);
				}
				if (anim instanceof MoveAnimation  && anim.isAlive()) {
					((MoveAnimation) anim).animate(i);
				}
			}
		}
		return false;	
	}
	
	/**
	 * Returns true when an item was activated or when the press hit nothing. A miss also stops a
	 * running slide, while a hit plays the click feedback.
	 */
	public boolean pointerPressed(int i, int t) {
		boolean ret = false;
		WmMenuList submenu = mItems[mCurIdx].mSubMenu;
		mHasNextItems = hasNextItems();
		mPointerPressedX = i;
		if (submenu != null && (mItems[mCurIdx].getFlag(MenuBarItem.MENU_STATE_ACTIVE_SUPMENU) || mItems[mCurIdx].getFlag(MenuBarItem.MENU_STATE_AUTO_SUPMENU_INVOKE))
				&& submenu.pointerPressed(i, t)) {
			return submenu.mHideMenu;
		}
		int size = mShowOptions ? 1 : mItems.length;
		MenuBarItem item;
		boolean consumed = false;
		for (int a = 0; a < size; a++) {
			item = mItems[a];
			if (item.mClickRegion != null) {
				if (item.mClickRegion.contains(i, t)) {
					mIsNewVisible = false;
					if (item == mNextBackItem) {
						mCurIdx = a;
						incrementCurIdx(0);
						if (hasNextItems()) {
							// The arrow switches panes only when there are more items than the
							// first pane holds.
							if (mMaxItems < size-1) {
								if (mNextPane) {
									moveBack();
								} else {
									moveNext();
								}
								consumed = true;
							}
						}
						break;
					} else if (mNextPane && a >= mMaxItems || !mNextPane && a < mMaxItems) {
						// A second press on the selected item activates it, unless the item opens
						// its submenu automatically. A first press only moves the selection.
						if (mCurIdx == a) {
							if (!item.getFlag(MenuBarItem.MENU_STATE_AUTO_SUPMENU_INVOKE)) {
								onMenuItemSelected(item);
								ret = true;
							} 
						} else {
							mCurIdx = a;
							incrementCurIdx(0);
						}
						consumed = true;
						break;
					}
				}
				// A press up to one region height above the selected icon, where its submenu is
				// drawn, is consumed without other effect.
				if ((mNextPane && a >= mMaxItems || !mNextPane && a < mMaxItems) && mCurIdx == a) {
					if (item.mClickRegion.contains(i, t + item.mClickRegion.getHeight())) {
						consumed = true;
						break;
					}
				}
			}
		}
		
		if (!consumed) {
			ret = true;
			Animation anim = GuiMaster.getInstance().mLayerCanvas.getCurrentAnimation();
			if (anim instanceof MoveAnimation && anim.isAlive()) {
				((MoveAnimation) anim).stop();
			} 
		} else {
			GraphicsEx.click();
		}
		return ret;
	}

	/**
	 * Ids that match no item are ignored.
	 */
	public synchronized void setFlag(int id, int flag) {
		MenuBarItem item = itemid2item(id);
		if (item != null)
			item.setFlag(flag);
	}
	
	/**
	 * clears the given flag of the item with the given id
	 */
	public synchronized void clearFlag(int id, int flag) {
		MenuBarItem item = itemid2item(id);
		if (item != null) {
			item.clearFlag(flag);
			// If an active flag is cleared on the selected item, the selection falls back to index 0
			// without checking flag 3.
			if (((flag & MenuBarItem.MENU_STATE_ACTIVE)!= 0 || (flag & MenuBarItem.MENU_STATE_ACTIVE_ALIVE) != 0)
					&& item == mItems[mCurIdx]) {
				mCurIdx = 0;
				onChangeCurrentIndex();
			}
		}
	}
	
	/**
	 * Unknown ids are ignored, and then the menu's style is not set.
	 */
	public void setSubMenu(int id, WmMenuList menu) {
		int idx = itemid2itemidx(id);
		if (idx >= 0) {
			mItems[idx].setSubMenu(menu);
			menu.setStyle(this);
		}
	}
	
	private int itemid2itemidx(int id) {
		for (int i = 0; i < mItems.length; i++) {
			if (mItems[i].mId == id)
				return i;
		}
		return -1;
	}
	
	private MenuBarItem itemid2item(int id) {
		int i = itemid2itemidx(id);
		if (i < 0) 
			return null;
		else
			return mItems[i];
	}
	
	/// set the current active item
	public void setCurrentItem(int id) {
		int idx = itemid2itemidx(id);
		if (idx >= 0) {
			mCurIdx = idx;
			onChangeCurrentIndex();
		}
	}
	
	public String toString() {
		return "MenuPane";
	}
	
	/**
	 * Sets whether MenuBar is anchored to Map panel or Screen
	 * @return true means: anchored to map panel
	 */
	public boolean useMapAnchor() {
		return false;
	}
	
	/**
	 * Positive distance slides toward the second pane, and moveBack uses the negative distance.
	 */
	private void moveNext() {
		GuiMaster.getInstance().mLayerCanvas.setAnimation(createAnimation(mWidth));
	}
	
	private void moveBack() {
		GuiMaster.getInstance().mLayerCanvas.setAnimation(createAnimation(-mWidth));
	}
	
	private Animation createAnimation(int distance) {
		AnimationValueTranslator translator = new AnimationValueTranslator(0, distance);
		// Duration equals the distance in pixels, for example 240 for a 240-pixel bar.
		int duration = Math.abs(distance);
		GuiMaster.getInstance().mLayerCanvas.repaint();
		return new MoveAnimation(this, mX + 3, mY - 7, mWidth - 9, mH + 4, duration, 2, translator);
	}
	
	/*---------- Menu Pane Animation ----------*/
	
	static class MoveAnimation extends Animation {
		private MenuBarPane menuBar;
		private long mDrawTimeLast;
		private int mXDarwLast;

		private AnimationValueTranslator mValueTranslator;
		private boolean mNeedBg;

		public MoveAnimation(MenuBarPane menu, int x,int y, int w, int h, int duration, int mode) {
			this(menu, x,y,w,h,duration, mode, null);
		}
		
		public MoveAnimation(MenuBarPane menu, int x,int y,int w,int h,int duration, int durationMode, AnimationValueTranslator mValueTranslator) {
			super(x,y,w,h,PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_DIALOG_ICONS)? 15:30, duration, durationMode, true);
			// Without a canvas background, the animation's own background is used and the bar is
			// drawn once more in paint.
			mNeedBg = !GuiMaster.getInstance().mLayerCanvas.hasBg();
			this.mValueTranslator = mValueTranslator;
			this.menuBar = menu;
		}
		
		public void draw(Graphics g) throws Exception
		{
			if (mNeedBg) {
				super.draw(g);
			} else {
				menuBar.drawBg(g);
			}
			if (mValueTranslator != null) {
				double progress = getProgressCos();
				menuBar.mScrollPosX = mValueTranslator.getValue(progress);
			}
			menuBar.draw(g);
		}
		
		public void paint(Graphics g) {
			if (mNeedBg) {
				menuBar.drawBg(g);
			}
			// The pane was switched off in initBgImage, so this switch back on also sets
			// mIsNewVisible.
			menuBar.setEnabledInternal(true);
		}
		
		public Graphics initBgImage() {
			Graphics g = super.initBgImage();
			// Switching off releases the submenus, and mInAnimation makes draw skip its own
			// background and click regions.
			menuBar.setEnabledInternal(false);
			menuBar.mInAnimation = true;
			return g;
		}
		
		public Graphics initBgImage(int w, int h) {
			Graphics g = super.initBgImage(w, h);
			menuBar.setEnabledInternal(false);
			menuBar.mInAnimation = true;
			return g;
		}
		
		protected boolean needBg() {
			return mNeedBg;
		}
		
		/**
		 * Snaps to a rest position. A non-positive offset on the first pane stays at 0, and a
		 * non-negative one on the second pane stays at mWidth. Any other offset switches panes;
		 * for example, offset 240 on the first pane moves to the second pane at 240.
		 */
		public Runnable release() {
			Runnable run =  super.release();
			menuBar.mInAnimation = false;
			if ((menuBar.mScrollPosX <= 0 && !menuBar.mNextPane)) {
				menuBar.mScrollPosX = 0;
			} else if ((menuBar.mScrollPosX >= 0 && menuBar.mNextPane)) {
				menuBar.mScrollPosX = menuBar.mWidth;
			} else {
				menuBar.mNextPane = !menuBar.mNextPane;
				if (menuBar.mNextPane) {
					menuBar.mScrollPosX = menuBar.mWidth;
				} else {
					menuBar.mScrollPosX = 0;
				}
			}
			return run;
		}
		
		public boolean hasFrame()
		{
			// Drag mode stays alive after every frame until stop or stopSmooth switches it to mode
			// 2.
			if (mDurationMode == 3) {
				super.hasFrame();
				mAlive = true;
				mOnce = false;
				return true;
			} else {
				return super.hasFrame();
			}
		}
		
		public void animate(int ddaX) {
			long time = time();
			// The offset follows the finger relative to the press. A frame is drawn only after 30
			// ms or after a move of more than 6 pixels, since 36 is 6 squared.
			menuBar.mScrollPosX = ddaX - menuBar.mPointerPressedX;
			int diffX = ddaX - mXDarwLast;
			if (time - mDrawTimeLast > 30 || diffX * diffX > 36) {
				mDrawTimeLast = time;
				mXDarwLast = ddaX;
				run();
			}
		}
		
		/**
		 * immediately stop rendering
		 */
		public void stop() {
			mDurationMode = 2;
			mStopRendering = true;
			run(); // just render the last frame once
		}
		
		/**
		 * If the drag went back toward the current pane, the target becomes 0 so release keeps
		 * that pane. Example: on the first pane, offset 80 with x 240 animates from 80 to 240 over
		 * duration 160, and release then switches to the second pane.
		 */
		public void stopSmooth(int x) {
			int startVal = menuBar.mScrollPosX;
			
			if ((menuBar.mScrollPosX < 0 && !menuBar.mNextPane) || 
				(menuBar.mScrollPosX > 0 && menuBar.mNextPane)	) {
				startVal = menuBar.mScrollPosX;
				x = 0;
			}
			
			mValueTranslator = new AnimationValueTranslator(startVal, x);
			
			setDuration(Math.abs(x - startVal), 2);
			run();
		}
	}
}
