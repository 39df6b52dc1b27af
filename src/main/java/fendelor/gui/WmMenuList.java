/*
 * A vertically scrolling menu of image-and-text rows drawn on a canvas, driven by keys and by
 * pointer taps, drags and flings. Items are stacked in add() and re-laid out by doItemAutoSize(),
 * which picks a font that fits the screen and gives every row the same pitch. Scrolling is the
 * non-positive offset mScrollPosY: key and arrow navigation animate to a target through
 * createAnimation(), while drags run a MoveAnimation that follows the finger and can coast to the
 * end of the range after release. Selection always goes through setSelectedIndex(), and "fire"
 * runs an IMenuCallback stored in an item's context as a {callback, context} pair, or else the
 * item-select listener. draw() must have run before visibility and hit tests are meaningful, since
 * they read mLastDrawX/mLastDrawY.
 */
package fendelor.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import fendelor.apps.common.IMenu;
import fendelor.apps.common.IMenuCallback;
import fendelor.apps.common.PhoneInfo;
import fendelor.util.Icons;

public class WmMenuList extends WmRenderObjectCollection 
														 implements IWmItemSelectListener, IMenu
{
	/**
	 * Default gap passed by add(obj); add() raises any gap below WmImageItem.getMinItemDistanceY()
	 * to that minimum.
	 */
	private static int          ITEM_DISTANCE_Y					= 2;

	/**
	 * -1 means nothing selected; add() selects index 0 as soon as an item exists, and removeAll()
	 * resets to -1.
	 */
	private int                 mSelectedIndex						= -1;
	/**
	 * Y offset where the next appended item goes; each add() advances it by the item height plus
	 * gap and copies it into mHeight.
	 */
	private int 				mPosY;
	private IWmItemSelectListener mItemSelectListener;
	public  int                 mMaxImageSizeX;
	private int					mMaxItemWidth;
	/**
	 * True while an animation draws this menu; draw() then skips the shadow outline and shows both
	 * arrows, and keyAction() and pointerPressed() ignore input.
	 */
	boolean                     mInAnimation;
	/**
	 * Only ever true on the Android vendor, both here and in setBorder(boolean, String).
	 */
	private boolean				mBorder;
	private String				mBorderTxt;
	private WmMenuList			mList;
	public	boolean				mDontUseSmallFont;
	public  int                 mMaxWidth;
	public boolean mShiftSelectedItemRight;
	public boolean mNoSelectedItem;

	//-1 not set!
	public int mViewBorder = -1;
	/**
	 * Without an animator, moveScrollPosY() and MoveAnimation.start() do nothing, so the scroll
	 * position never changes through them.
	 */
	private LayerCanvas mAnimator;
	public boolean mSelectItemMode = false;
	private WmArrowItem	mItemUp = new WmArrowItem(true);
	private WmArrowItem	mItemDown = new WmArrowItem(false);
	public boolean mHideMenu = false;
	/**
	 * Background image kept by the last animation's release(); the next animation reuses it
	 * instead of capturing a new one, until release() clears it.
	 */
	Image               mBg;
	
	public WmMenuList()
	{
		// Uses the GuiMaster's layer canvas as the animator.
		this(GuiMaster.getInstance().mLayerCanvas);
	}
	
	public WmMenuList(Object animator)
	{
		mBorder = PhoneInfo.isVendor(PhoneInfo.VENDOR_ANDROID);
		setAnimator(animator);
	}
	
	/**
	 * Any object that is not a LayerCanvas is ignored and leaves the previous animator in place.
	 */
	public void setAnimator(Object animator)
	{
		if (animator instanceof LayerCanvas) {
			mAnimator = ((LayerCanvas) animator);
		}
	}
	
	/** 
	 * @return The height of the item at idx plus distance between items 
	 */
	public int getItemHeight(int idx)
	{
		int res = 0;
		
		if (size() > 0) {
			res = getChild(idx).mHeight + WmImageItem.getMinItemDistanceY();
		}
		return res;
	}
	
	/**
	 * Rounds the height down to a whole number of rows of the first item's size, e.g. height 100
	 * with a row of 22 gives 100 - 100%22 = 88, then subtracts one gap. With no items the row size
	 * is 0 and no rounding happens.
	 */
	public void setMaxHeight(int height)
	{
		int ih = getItemHeight(0);
		if (ih > 0) {
			height = height - (height%ih);
		}
		super.setMaxHeight(height - WmImageItem.getMinItemDistanceY());
	}

	
	/**
	 * 
	 * @param idx
	 * @param topAlign Align the item to the top of the view instead of to the bottom.
	 * 
	 * @return
	 */
	private int getScrollPosForItemNr(int idx, boolean topAlign)
	{
		WmRenderObject o = getChild(idx);
		if (topAlign) {
			return -o.getPosY();
		}
		else {
			// item verticaly aligned on the bottom of the view
			return -((o.getPosY() + o.getHeight()) - getHeight());
		}
	}
	
	/**
	 * Works in screen coordinates from the last draw. Since bottom is top plus h, the two tests
	 * together hold exactly when some part of the item overlaps the view.
	 */
	private boolean isItemVisible(int idx)
	{
		WmRenderObject o = getChild(idx);
		int h = o.getHeight();
		int b = mLastDrawY + getHeight();

		int top = mLastDrawY + o.getPosY() + mScrollPosY;
		int bottom = top + h;
		
		return (	((mLastDrawY-h) < top && top < b) 
						&&
						(mLastDrawY < bottom && bottom < b+h) );
	}

	/**
	 * Holds when the whole item lies inside the view, with up to one pixel of slack at the top and
	 * bottom edges.
	 */
	private boolean isItemFullVisible(int idx)
	{
		WmRenderObject o = getChild(idx);
		int h = o.getHeight();
		int b = mLastDrawY + getHeight();

		int top = mLastDrawY + o.getPosY() + mScrollPosY;
		int bottom = top + h;
		
		return (	((mLastDrawY-2) < top && top < b) 
						&&
						(mLastDrawY < bottom && bottom < b+2) );
	}
	
	/**
	 * Content height is the last item's y plus its height; a null child gives 0.
	 */
	public int getHeightTotal()
	{
		WmRenderObject o = getChild(size()-1);
		return o != null ? o.mY + o.mHeight : 0;
	}
	
	private int getFirstVisible()
	{
		// Returns 0 when no item is visible, while getLastVisible() returns the last index in that
		// case.
		int s = size();
		for (int i = 0; i < s; ++i) {
			if (isItemVisible(i)) {
				return i;
			}
		}
		
		return 0;
	}
	
	private int getLastVisible()
	{
		int s = size();
		for (int i = s-1; i >= 0; --i) {
			if (isItemVisible(i)) {
				return i;
			}
		}
		
		return s-1;
	}

	/**
	 * Dropping the cached background makes the next animation capture a fresh one.
	 */
	public void release() {
		mBg = null;
	}
	
	/**
	 * Repaints the same shadow outline that draw() paints when not animating; animations call it
	 * when the canvas already has its own background.
	 */
	final void drawBg(Graphics dd) {
		if (mBorder) {
			getChild(0);
			int col = dd.getColor();
			int border = mViewBorder/2;
			int oh = getHeight();
			int pensize = border/2;
			int x = mLastDrawX;
			int y = mLastDrawY;
			GraphicsEx.setShadowLayer(dd , true);
			dd.setColor(0xffe0e0e0);
			GraphicsEx.setPenSize(dd , pensize);
			dd.drawRoundRect(x-pensize, y-pensize, mWidth+3*border, oh+border, mViewBorder, mViewBorder);
			GraphicsEx.setPenSize(dd , 1);
			GraphicsEx.setShadowLayer(dd , false);
			dd.setColor(col);
		}
	}
	
	/**
	 * Ignored on vendors other than Android. A non-null text is drawn rotated in the side strip
	 * instead of the triangle.
	 */
	public void setBorder(boolean use, String txt ) {
		if ( PhoneInfo.isVendor(PhoneInfo.VENDOR_ANDROID) ) {
			mBorder = use;
			mBorderTxt = txt;
		}
	}
	
	/**
	 * Builds a one-shot animation from the current scroll position to scrollPos, lasting 2 per
	 * pixel of travel, e.g. 0 to -60 gives 120. Each frame maps the cosine progress through the
	 * translator into mScrollPosY and redraws the menu. The corner value is the smaller of x and
	 * 10.
	 */
	private Animation createAnimation(final int scrollPos)
	{
		final WmMenuList m = this;
		final int x = mLastDrawX;
		final int y = mLastDrawY;
		final AnimationValueTranslator translator = new AnimationValueTranslator(mScrollPosY , scrollPos);
		int time = Math.abs(scrollPos - mScrollPosY) * 2;
		int orner = x < 10 ? x:10;
		// When the layer canvas has no background the animation paints its own captured one;
		// otherwise each frame repaints only the menu outline.
		final boolean needBg = !GuiMaster.getInstance().mLayerCanvas.hasBg();
		return new Animation(x, y, mWidth + m.mItemUp.mIH, getHeight(), orner, 15, time, 2, true) {
			public void draw(Graphics g) throws Exception
			{
				if (needBg) {
					super.draw(g);
				} else {
					m.drawBg(g);
				}
				double x = getProgressCos();
				mScrollPosY = translator.getValue(x);
				m.draw(mX, mY, g);
			}
			
			protected boolean needBg(Graphics g) {
				return needBg;
			}
			
			public void paint(Graphics g)
			{
				if (needBg) m.drawBg(g);
				m.setEnabled(true);
				mInAnimation = true;
			}
			
			// With a cached mBg the capture is skipped. Otherwise the menu is disabled, so draw()
			// returns at once until paint() or release() enables it again.
			public Graphics initBgImage()
			{
				if (m.mBg != null) {
					mBgImage = m.mBg;
					mInAnimation = true;
					mBgImageFullSize = false;
					return null;
				} else {
					Graphics g = super.initBgImage();
					m.setEnabled(false);
					return g;
				}
			}
			
			public Graphics initBgImage(int screenWidth, int screenHeight)
			{
				if (m.mBg != null) {
					mBgImage = m.mBg;
					mInAnimation = true;
					mBgImageFullSize = true;
					return null;
				} else {
					Graphics g = super.initBgImage(screenWidth, screenHeight);
					m.setEnabled(false);
					return g;
				}
			}

			// Keeps the animation's background image in mBg so the next animation can reuse it.
			public Runnable release()
			{
				m.mBg = mBgImage;
				Runnable res = super.release();
				mInAnimation = false;
				m.setEnabled(true);
				return res;
			}
		};
	}
			
	/**
	 * Does nothing when the position is already reached or while a drag animation runs, so key
	 * scrolling cannot fight a drag.
	 */
	public void moveScrollPosY(int scrollPos)
	{
		if (mScrollPosY != scrollPos && mMoveAnimation == null) {
			if (mAnimator != null) {
				Animation anim = createAnimation(scrollPos);
				mAnimator.setAnimation(anim);
			}
		}
	}	
	

	/**
	 * Example: widest item 100 and a first row 20 high gives nxImg 10, raised to 15, so 100 + 5 +
	 * 15 + 5 = 125.
	 */
	public int getMaximalRequiredWidth()
	{
		int res = mMaxItemWidth + 5; 
		
		if (size() > 0) {
			int nxImg = getChild(0).mHeight / 2;

			if (nxImg < 15) {
				nxImg = 15;
			}
			
			res += nxImg + 5;
		}
		
		return res;
	}
	
	/**
	 * Caps the border at 16; the value is used both as a width and as the corner arc.
	 */
	public void setBorder(int border){
		
		mViewBorder = border > 16 ? 16:border;
	}
	
	public int getBorder(){
		return mViewBorder;
	}
	
	/**
	 * Returns without drawing when empty or disabled. Otherwise it records the draw origin that
	 * every visibility and hit test relies on.
	 */
	public void draw(final int x, final int y, final Graphics dd) throws Exception
	{
		int s = size();
		
		if (s == 0 || isEnabled() == false) {
			return;
		}
		mLastDrawX = x;
		mLastDrawY = y;
		WmRenderObject o = getChild(0);
		int col = dd.getColor();
		int border;
		// With the side strip, the border is half of mViewBorder. Without it, the border centers
		// the arrow icon on the first row: half the row height minus half the icon height.
		if (mBorder) {
			border = mViewBorder/2;
		} else {
			border = o.mHeight/2 - mItemUp.mIH/2;
		}
		int oh = getHeight();
		int pensize = border/2;
		// While animating, the outline comes from drawBg() through the animation, so it is not
		// painted twice.
		if (!mInAnimation) {
			if (mBorder) {
				GraphicsEx.setShadowLayer(dd , true);
				dd.setColor(0xffe0e0e0);
				GraphicsEx.setPenSize(dd , pensize);
				dd.drawRoundRect(x-pensize, y-pensize, mWidth+3*border, oh+border, mViewBorder+pensize, mViewBorder+pensize);
				GraphicsEx.setPenSize(dd , 1);
				GraphicsEx.setShadowLayer(dd , false);
			}
		}
		// Limits the superclass to the rows that are at least partly on screen.
		int fv = getFirstVisible();
		int lv = getLastVisible();
		setStartItem(fv);
		setEndItem(lv);
		super.draw(x, y, dd);
		if (mBorder) {
			int oh2 = oh/2;
			GraphicsEx.setPenSize(dd , border);
			dd.setColor(0xe0e0e0);
			dd.drawRoundRect(x, y, mWidth+2*border, oh, mViewBorder, mViewBorder);
			GraphicsEx.setPenSize(dd , 1);
			dd.fillRoundRect(x+mWidth-3, y, 3*border, oh, mViewBorder, mViewBorder);
			// Draw MENU
			if (mBorderTxt != null ) {
				dd.setColor(0xff43ace2);
				// A border below 6 gives 3*border; otherwise a half border is taken off, e.g.
				// border 8 gives 24 - 4 = 20 and a pad of 3.
				int stringbord = border < 6 ? 3*border : 3*border-border/2;
				int pad = stringbord/6;
				GraphicsEx.drawString(dd, mBorderTxt, stringbord, x+mWidth+pad, y+mViewBorder/4 ,90);
			} else {
				dd.setColor(0xffffff);
				// A right-pointing triangle centered on the strip's vertical middle, with a grey
				// lower edge.
				dd.fillTriangle(x+mWidth+2, y+oh2-2*border, x+mWidth+2, y+oh2+2*border, x+mWidth+2*border, y+oh2);
				dd.setColor(0xa0a0a0);
				dd.drawLine(x+mWidth+2, y+oh2+2*border, x+mWidth+2*border, y+oh2);
			}
		}

		// Arrows need at least two items and sit at least 10 pixels from the top and bottom.
		// During animation both show; otherwise each appears only when the first or last item is
		// not fully visible.
		if (s > 1) {
			int pos = border < 10 ? 10:border;
			if (mInAnimation) {
				mItemUp.mX = mWidth;
				mItemUp.mY = pos;
				mItemUp.draw(x, y, dd);
				
				mItemDown.mX = mWidth;
				mItemDown.mY = oh - pos;
				mItemDown.draw(x, y, dd);
			} else {
				boolean b1 = isItemFullVisible(0);
				boolean b2 = isItemFullVisible(size() - 1);
				if (b1 == false || b2 == false) {
					if (b1 == false) {
						mItemUp.mX = mWidth;
						mItemUp.mY = pos;
						mItemUp.draw(x, y, dd);
					}
					if (b2 == false) {
						mItemDown.mX = mWidth;
						mItemDown.mY = oh - pos;
						mItemDown.draw(x, y, dd);
					}
				}
			}
		}
		dd.setColor(col);
	}
	
	/**
	 * previous() and next() wrap at the ends and always return 0.
	 */
	public int previous()
	{
		incrementCurIdx(-1, false);
		return 0;	
	}
	
	public int next()
	{
		incrementCurIdx(1, false);
		return 0;
	}
	
	/**
	 * A hit needs the point inside the item and inside the drawn area, and the item must be on
	 * screen, so rows scrolled out of view are not hit. Returns -1 when no item is hit.
	 */
	private int getItemUnderMouse(int x, int y)
	{
		int s = size();
		for (int idx = 0; idx < s; ++idx) {
			WmRenderObject o = getChild(idx);
			if (o.contains(x, y) && containsDraw(x, y) && isItemVisible(idx)) {
				return idx;
			}
		}
		return -1;
	}
	
	/**
	 * Item hit by the previous release; in select-item mode, a release over a different item more
	 * than 500 ms after the press is dropped.
	 */
	private int mLastItemUnderMouse_PointerReleased = -1;
	
	public boolean pointerReleased(int x, int y) {
		return pointerReleased(x, y, 0, 0);
	}

	/**
	 * During a drag, a press held over 100 ms that moved over 10 pixels hands off to a coasting
	 * stop with accY; any other release stops the drag and is treated as a tap. With several
	 * items, a tap that moved more than half the minimum item height is ignored. A tap on an item
	 * selects it, fires it through keyAction(8) and sets mHideMenu.
	 */
	public boolean pointerReleased(int x, int y, float accX, float accY)
	{
		long eventTime = System.currentTimeMillis();
		int deltaY = Math.abs(pointerPressedY - y);

		if (mMoveAnimation != null) {

			if (eventTime - pointerPressedTime > 100 && deltaY > 10) {
				mMoveAnimation.stopSmooth(accY);
				return true;
			}
			mMoveAnimation.stop();
		}

		boolean res = false;
		int s = size();
		if (s <= 0 || (s > 1 && deltaY > WmImageItem.getMinItemHeight()/2)) {
		} else {
			int idx = getItemUnderMouse(x, y);
			
			if (idx != mLastItemUnderMouse_PointerReleased) {
				mLastItemUnderMouse_PointerReleased = idx;
				if (mSelectItemMode && eventTime - pointerPressedTime > 500) return false;
			}
			if (idx >= 0) {
				setSelectedIndex(idx, true);
				keyAction(8);
				mHideMenu = true;
				res = true;
			}
		}
		return res;
	}
	
	private MoveAnimation mMoveAnimation;
	/**
	 * The scroll target is the position at press plus the finger's movement, clamped to [-(total -
	 * view), 0]; e.g. a press at -20 and a 30-pixel move gives 10, clamped to 0. A drag animation
	 * starts only inside the drawn area and only when the content does not fit. Always returns
	 * true.
	 */
	public boolean pointerDragged(int x, int y)
	{
		int posY = pointerPressedScrollPosY + (y - pointerPressedY);
		
		if (posY > 0) {
			posY = 0;
		} else {
			int hh = getHeightTotal() - getHeight();
			if (posY < -hh) {
				posY = -hh;
			}
		}

		if (mMoveAnimation != null) {
			mMoveAnimation.animate(posY, y);
			return true;
		} else if (containsDraw(x, y)) {
			boolean b1 = isItemFullVisible(0);
			boolean b2 = isItemFullVisible(size() - 1);
			if (b1 == false || b2 == false) {
				mMoveAnimation = new MoveAnimation(this);
				mMoveAnimation.start(posY, y);
				return true;
			}
		}

		return true;
	}
	
	/**
	 * Tracks the finger through animate(), then stopSmooth() may continue with constant
	 * deceleration. While in duration mode 3, hasFrame() keeps it alive until it is stopped or
	 * released.
	 */
	static class MoveAnimation extends Animation {

		private WmMenuList menu;

		public MoveAnimation(WmMenuList menu)
		{
			super(menu.mLastDrawX, menu.mLastDrawY, menu.mWidth + menu.mItemUp.mIH, menu.getHeight(), menu.mLastDrawX<10 ? menu.mLastDrawX:10, 40, 10000, 3, true);
			this.menu = menu;			
		}

		private int mStartPosY = 0;
		private boolean mIsSmooth;
		private float mPms, mF, mTdp;
		private int mH;
		private boolean mOrientation;
		private long mStartTime;
		/**
		 * Fixed at construction; it decides whether frames paint the animation's own background or
		 * only the menu outline.
		 */
		private boolean mNeedBg = !GuiMaster.getInstance().mLayerCanvas.hasBg();

		/**
		 * Time of the last redraw triggered by animate(); stopSmooth() coasts only if this was
		 * under 150 ms before the release.
		 */
		protected long mDrawTimeLast;
		protected int mYDarwLast;
		protected int mXDarwLast;
		
		public void paint(Graphics g)
		{
			if (mNeedBg) menu.drawBg(g);
			menu.setEnabled(true);
			menu.mInAnimation = true;
			menu.mBg = mBgImage;
		}
		
		protected boolean needBg(Graphics g)
		{
			return mNeedBg;
		}

		/**
		 * In mode 3 it still calls super.hasFrame() but overrides the result, forcing the
		 * animation to stay alive and repeat.
		 */
		public boolean hasFrame()
		{
			if (mDurationMode == 3) {
				super.hasFrame();
				mAlive = true;
				mOnce = false;
				return true;
			}
			return super.hasFrame();
		}

		float mPP;
		/**
		 * mTdp is the distance left to the end of the range in the fling direction: a positive v
		 * heads toward 0 and a negative v toward -mH. The deceleration mF is chosen so the motion
		 * stops exactly after mTdp: with mTdp 100 and mPms 0.5, t = 400 and mF = (200-100)/80000 =
		 * 0.00125, so at t = 400 the distance is 200 - 100 = 100.
		 */
		public void stopSmooth(float v)
		{
			mPP = v;
			mOrientation = v > 0;
			mPms = Math.abs(v*0.7f);
			
			mH = menu.getHeightTotal() - menu.getHeight();
			mTdp = mOrientation ?  -menu.mScrollPosY : mH + menu.mScrollPosY;
			mStartTime = time();
			
			if (mTdp != 0 && mPms > 0.05 && mStartTime - mDrawTimeLast < 150) {

				mStartPosY = menu.mScrollPosY;
				float t = mTdp/mPms*2f;
				mF = (mPms*t - mTdp)/(t*t/2f);
				mIsSmooth = true;
				// Leaving duration mode 3 stops hasFrame() from forcing the animation alive, so it
				// can end.
				setDuration(3000, 2);
				run();
			} else {
				stop();
			}
		}

		/**
		 * Distance so far is mPms*t - mF*t²/2. Rendering stops within one pixel of mTdp, and
		 * positions outside [-mH, 0] are not applied. The do-while(false) lets that break skip the
		 * position update while still drawing the menu.
		 */
		public void draw(Graphics g) throws Exception
		{
			if (mNeedBg) super.draw(g); else menu.drawBg(g);
			if (mIsSmooth) do {
				float t = (float)(time() - mStartTime);
				float pt = mPms*t - mF*(t*t/2);
				if (mTdp - 1 > pt) {
					int postY;
					if (mOrientation) {
						postY = (int)(mStartPosY + pt);
						if(postY <= 0 && postY >= -mH) {
							int scrollDY = menu.mScrollPosY - postY;
							menu.mScrollPosY = postY;
						}
					} else {
						postY = (int)(mStartPosY - pt);
						if(postY <= 0 && postY >= -mH) {
							int scrollDY = menu.mScrollPosY - postY;
							menu.mScrollPosY = postY;
						}
					}
				} else { 
					mStopRendering = true;
					break;
				}
			} while(false);			
			menu.setEnabled(true);
			menu.draw(mX, mY, g);
		}
			
		/**
		 * Same reuse-or-capture scheme as the one-shot animation in createAnimation().
		 */
		public Graphics initBgImage()
		{
			if (menu.mBg != null) {
				mBgImage = menu.mBg;
				menu.mInAnimation = true;
				mBgImageFullSize = false;
				return null;
			} else {
				Graphics g = super.initBgImage();
				menu.setEnabled(false);
				return g;
			}
		}
		
		public Graphics initBgImage(int screenWidth, int screenHeight)
		{
			if (menu.mBg != null) {
				mBgImage = menu.mBg;
				menu.mInAnimation = true;
				mBgImageFullSize = true;
				return null;
			} else {
				Graphics g = super.initBgImage(screenWidth, screenHeight);
				menu.setEnabled(false);
				return g;
			}
		}

		/**
		 * Clearing mMoveAnimation lets the next drag start a new animation and lets key scrolling
		 * resume.
		 */
		public Runnable release()
		{
			Runnable res = super.release();
			menu.mInAnimation = false;
			menu.mMoveAnimation = null;
			menu.setEnabled(true);
			mIsSmooth = false;
			return res;
		}

		/**
		 * Sets the scroll directly. The y sentinel of 1000 makes the first animate() call see a
		 * large movement for typical coordinates, so it redraws.
		 */
		public void start(int scrollPos, int y)
		{
			if (menu.mAnimator != null) {
				mStartTime = time();
				menu.mScrollPosY = scrollPos;
				mYDarwLast = 1000;
				menu.mAnimator.setAnimation(this);
				run();
			}
		}
		
		/**
		 * Removes the animation from the animator and resets the menu flags; without an animator
		 * nothing changes.
		 */
		public void stop()
		{
			if (menu.mAnimator != null) {
				menu.mAnimator.setAnimation((Animation)null);
				menu.mInAnimation = false;
				menu.mMoveAnimation = null;
				menu.setEnabled(true);
			}
		}
		
		/**
		 * A press during the animation stops it and passes the press to the menu.
		 */
		protected void pointerPressed(int x, int y)
		{
			stop();
			menu.pointerPressed(x, y);
		}

		/**
		 * The scroll position is always updated, but redraws are throttled to every 40 ms or to
		 * moves beyond 6 pixels (compared squared), e.g. a 5-pixel move gives 25, which is not
		 * above 36.
		 */
		public void animate(int posY, int y)
		{
			long time = time();
            menu.mScrollPosY = posY;
            int deltay = y - this.mYDarwLast;
            if (time - mDrawTimeLast > 40 || deltay*deltay > 6*6) {
                mDrawTimeLast = time;
                this.mYDarwLast = y;
                run();
            }
		}
	};
	
	/**
	 * Press state read later by pointerDragged() and pointerReleased().
	 */
	private long             	pointerPressedTime;
	private int                 pointerPressedX;
	private int                 pointerPressedY;
	private int         		pointerPressedScrollPosY;
	
	/**
	 * While animating, the press is swallowed. A press on an item only selects it, and firing
	 * waits for the release. The click sound plays here only when no listener is set.
	 */
	public boolean pointerPressed(int x, int y)
	{
		pointerPressedTime = System.currentTimeMillis();
		pointerPressedX = x;
		pointerPressedY = y;
		pointerPressedScrollPosY = mScrollPosY;

		int s = size();
		if (s <= 0) {
			return false;
		}
		if (mInAnimation) {
			mHideMenu = false;
			return true;
		}
		mHideMenu = true;
		
		int curidx = getItemUnderMouse(x, y);
		
		if (curidx >= 0) {
			if (mItemSelectListener == null) {
				GraphicsEx.click();
			}
			setSelectedIndex(curidx, true);
			mHideMenu = false;
			return true;
		}
		// Page size is the view height divided by the row pitch, rounded and at least 1, e.g.
		// 100/22 = 4.54, plus 0.5, gives 5.
		int c = 0;
		if(size() >= 2) {
			c = (int)( (float)getHeight()/(getChild(1).mY - getChild(0).mY) + 0.5f);
		}
		if(c < 1) {
			c = 1;
		}
		// Arrow taps page from the first or last visible row and stop at the ends instead of
		// wrapping.
		if(mItemUp.contains(x , y) == true) {
			GraphicsEx.click();
			setSelectedIndex(getFirstVisible(), true);
			incrementCurIdx(-c, true);
			mHideMenu = false;
			return true;
		}
		if(mItemDown.contains(x , y) == true) {
			GraphicsEx.click();
			setSelectedIndex(getLastVisible(), true);
			incrementCurIdx(c, true);
			mHideMenu = false;
			return true;
		}
		
		return false;
	}
	
	public void setItemSelectListener(IWmItemSelectListener l)
	{
		mItemSelectListener = l;
	}
	
	/**
	 * 
	 * @param dir	positive for next, negative for previous
	 * @param page	stop at the first/last item instead of wrapping around
	 * @return true if the selection wrapped around
	 */
	private boolean incrementCurIdx(int dir, boolean page) 
	{
		boolean res = false;
		
		if(size() <= 0) {
			return false;
		}

		mSelectedIndex += dir;
		
		if (dir > 0 && mSelectedIndex >= size()) {
			if (page) {
				mSelectedIndex = size() - 1;
			}
			else {
				res = true;
				mSelectedIndex = 0;
			}
		}
		if (dir < 0 && mSelectedIndex < 0) {
			if (page) {
				mSelectedIndex = 0;
			}
			else {
				res = true;
				mSelectedIndex = size() - 1;
			}	
		}

		setSelectedIndex(mSelectedIndex, true);
		if (isItemFullVisible(mSelectedIndex) == false) {
			boolean alignTop = dir < 0;
			moveScrollPosY(getScrollPosForItemNr(mSelectedIndex, res ? !alignTop:alignTop));
		}
		
		return res;
	}

	/**
	 * Also resets the layout cursor, image width and scroll position so new items start at y 0.
	 */
	public void removeAll()
	{
		super.removeAll();
		mSelectedIndex = -1;
		mPosY = 0;
		mMaxImageSizeX = 0;
		mScrollPosY = 0;
	}

	/**
	 * Re-lays out the rows, then moves the scroll position back by the removed height, never above
	 * 0.
	 */
	public void remove(WmRenderObject obj)
	{
		super.remove(obj);
		doItemAutoSize();
		mScrollPosY += obj.getHeight();
		if (mScrollPosY > 0) mScrollPosY = 0;
	}
	
	public void add(WmRenderObject obj)
	{
		add(obj, ITEM_DISTANCE_Y);
	}

	public void add(WmRenderObject obj, int distanceY)
	{
		add(obj, distanceY, false);
	}
	
	/**
	 * The first item always goes to the bottom path. Inserting at the top shifts every other item
	 * down by the new height plus gap and selects row 0; either way mPosY and mHeight grow by the
	 * same amount.
	 */
	public void add(WmRenderObject obj, int distanceY, boolean addToTop)
	{
		super.add(obj, addToTop);
		if (size() == 1 && addToTop) addToTop = false;
		
		if (distanceY < WmImageItem.getMinItemDistanceY()) {
			distanceY = WmImageItem.getMinItemDistanceY();
		}

		obj.mParent = this;
		if (mMaxWidth != 0) obj.mWidth = mMaxWidth;
		if (addToTop) {
			obj.mY = 0;
			for (int i = 1; i < size(); ++i) {
				WmRenderObject o = getChild(i);
				o.mY += obj.mHeight + distanceY;
			}
			setSelectedIndex(0, true);
		} else {
			obj.mY = mPosY;
		}
		mPosY += obj.mHeight + distanceY;
		mHeight = mPosY;

		if (mSelectedIndex < 0) {
			setSelectedIndex(0, true);
		}
	}

	public void add(Image image, String text, Object context, int distanceY)
	{
		add(new WmImageItem(image, text, context), distanceY);
	}

	public void add(Image image, String text, Object context)
	{
		add(new WmImageItem(image, text, context));
	}
	
	/**
	 * Calls the superclass add() directly, so none of the gap, width or selection handling of
	 * add(obj, distanceY, addToTop) happens; every item after the first is added to the top.
	 */
	public void addMenuItem(Object o)
	{
		super.add((WmImageItem)o, size() != 0);
	}

	/**
	 * Icons are dropped when the minimum item height is below 12. The {cb, context} pair is what
	 * invokeMenuItem() and onItemSelected() look for, and the gap of 0 is raised to the minimum.
	 */
	public Object addMenuItem(String txt, String iconName, IMenuCallback cb, Object context)
	{
		boolean addToTop = size() != 0;
		if (WmImageItem.getMinItemHeight() < 12) iconName = null;
		WmImageItem o = new WmImageItem(iconName != null ? Icons.getIcon(iconName) : null, txt, new Object[] {cb, context});
		add(o, 0, addToTop);
		return o;
	}
	
	/**
	 * Selection resets to row 0 even when o is null.
	 */
	public boolean removeMenuItem(Object o)
	{
		setSelectedIndex(0, true);
		
		if (o == null) {
			return false;
		} else {
			return remove(o);
		}
	}

	public void updateItems() {
		doItemAutoSize();		
	}
	
	/**
	 * With action true the row becomes the action component; otherwise the action component is
	 * cleared only if it was this row. The listener is notified with forced false, so no callback
	 * runs from here.
	 */
	public void setSelectedIndex(int idx, boolean action)
	{
		if(size() <= 0) {
			return;
		}
		WmRenderObject newActionComp = getChild(idx);

		if (newActionComp != null) {
			mSelectedIndex = idx;
			if (action) {
				setActionComp(newActionComp);
			}
			else if (getActionComp() == newActionComp) {
				setActionComp(null);
			}
			
			onItemSelected(false, newActionComp, mSelectedIndex);
		}
	}
	
	public int getSelectedIndex()
	{
		return mSelectedIndex;
	}

	/**
	 * Maps the three base fonts to their bold item variants; any other font is returned as given.
	 */
	private Font getSelectedFont(Font font) {
		if (font == GuiMaster.FONT_SMALL) return GuiMaster.FONT_ITEM_SMALL_BOLD;
		else if (font == GuiMaster.FONT_MEDIUM) return GuiMaster.FONT_ITEM_MEDIUM_BOLD;
		else if (font == GuiMaster.FONT_LARGE) return GuiMaster.FONT_ITEM_LARGE_BOLD;
		return font;
	}
	
	/**
	 * Measures the widest text in the bold font and the widest image. If text + image + 32 exceeds
	 * the shorter screen side, it falls back to medium bold, then small bold unless
	 * mDontUseSmallFont is set. Every row is then placed at a uniform pitch of row height plus
	 * gap; e.g. on 240x320 the limit is 240, and 220 + 16 + 32 = 268 forces a smaller font.
	 */
	public void doItemAutoSize()
	{
		int s = size();
		if (s <= 0) return;

		Style st = getStyle();
		Font font = null;
		if (st != null) font = st.getFont();
		if (font == null) font = mFont == null ? GuiMaster.FONT_LARGE : mFont;

		int maxTextX = 0, maxImageX = 0, maxImageY = 0;
		int nxd = WmImageItem.getMinItemDistanceY();
		String maxText = "";
		
		WmImageItem img = null;

		//fitting the application screen
		final int sx =  GuiMaster.This.mLayerCanvas.getScreenWidth();
		final int sy = GuiMaster.This.mLayerCanvas.getScreenHeight();
		final int decreaseFontHardLimit = sx > sy ? sy : sx ;
		

		//try to use cached value
		Font bfont = getSelectedFont(font);
		
		for (int i = 0; i < s; ++i) {
			img = (WmImageItem)getChild(i);
			if (img != null) {
				String text = img.getText();
				if (text != null) {
					int w;
					// A cached width is reused only while the font matches the one chosen on the
					// previous run and the item has been measured (-1 means not yet).
					if(mFont != font || img.mTextInitWidth == -1) {
						w = bfont.stringWidth(text);
						img.mTextInitWidth = w;
					}
					else {
						w = img.mTextInitWidth;
					}
					if (w > maxTextX) {
						maxTextX = w;
						maxText = text; 
					}
				}
				if (img.mImage != null) {
					int maxImageXTmp = img.mImage.getWidth();
					if (maxImageXTmp > maxImageX) {
						maxImageX = maxImageXTmp;
						maxImageY = img.mImage.getHeight();
					}
				}
			}
		}
		
		int calculatedX = maxTextX + maxImageX + 32;
		
		if (calculatedX > decreaseFontHardLimit) {
			maxTextX = GuiMaster.FONT_MEDIUM_BOLD.stringWidth(maxText);
			calculatedX = maxTextX + maxImageX + 32;
			if (mDontUseSmallFont == false && calculatedX > decreaseFontHardLimit) {
				maxTextX = GuiMaster.FONT_SMALL_BOLD.stringWidth(maxText);
				calculatedX = maxTextX + maxImageX + 32;
				font = GuiMaster.FONT_SMALL;
			}else {
				font = GuiMaster.FONT_MEDIUM;
			}
		}
		
		mFont = font;
		
		// True when even the last font tried does not fit; it is passed on to each item's
		// initSize().
		boolean longIsParse = calculatedX > decreaseFontHardLimit; 
		maxTextX += 10;
		int maxTextY = font.getHeight();
		int nmh = maxTextY > maxImageY ? maxTextY : maxImageY;
		
		if (nmh < WmImageItem.getMinItemHeight()) {
			nmh = WmImageItem.getMinItemHeight();
		}

		// A fixed width leaves the text whatever the image does not use, and 10 if that is
		// negative.
		if (mMaxWidth > 0) {
			maxTextX = mMaxWidth - maxImageX;
			if (maxTextX < 0) maxTextX = 10;
		}
		int y = 0;
		for (int i = 0; i < s; ++i) {
			img = (WmImageItem)getChild(i);
			if (img != null) {
				// initSize() runs only when a row's position, font or longest text changed; the
				// text is compared by reference.
				if (img.mY != y || img.mFont != font || img.mInitText != maxText) {
					img.mY = y;
					img.mFont = font;
					img.mInitText = maxText;
					img.initSize(maxTextX, maxTextY, maxImageX, maxImageY, longIsParse);
				}
			}
			y += nmh + nxd;
		}
		
		if (st != null && st.getFont() != font) {
			st.setFont(font);
		}
		
		// The menu width comes from the last item plus 2, and the layout cursor and height end one
		// gap after the last row.
		if (img != null) {
			mMaxImageSizeX = maxImageX;
			mMaxItemWidth = img.mWidth + 2;
			mWidth = img.mWidth + 2;
			mPosY = img.mY + img.mHeight + nxd;
			mHeight = mPosY;
		}		
	}

	public String getString(int idx)
	{
		WmImageItem o = (WmImageItem)getChild(idx);
		return o != null ? o.getText() : null;
	}
	
	public void setString(int idx, String txt)
	{
		WmImageItem o = (WmImageItem)getChild(idx);
		if (o != null) o.setText(txt);
	}
	
	public Object getContext(int idx)
	{
		WmImageItem o = (WmImageItem)getChild(idx);
		return o != null ? o.mContext : null;
	}

	/**
	 * Accepts an item or a String looked up with getChild(String); only a {IMenuCallback, context}
	 * context runs a callback.
	 */
	public void invokeMenuItem(Object idx)
	{
		if (idx instanceof String) {
			idx = getChild((String)idx);
		}
		if (idx instanceof WmImageItem) {
			WmImageItem wmi = (WmImageItem)idx;
			Object cc = wmi.mContext;
			if (cc instanceof Object[]) {
				Object[] cba = (Object[])cc;
				if (cba.length == 2 && cba[0] instanceof IMenuCallback) {
					IMenuCallback cb = (IMenuCallback)cba[0];
					cb.onMenuItemSelected(cba[1]);
				}
			}
		}
	}
	
	/**
	 * A forced call on an item with a callback pair runs it and returns true without the listener.
	 * Every other call goes to the listener, or returns false if none is set.
	 */
	public boolean onItemSelected(boolean forced, Object o, int idx)
	{
		if (forced && o instanceof WmImageItem) {
			WmImageItem wmi = (WmImageItem)o;
			Object cc = wmi.mContext;
			if (cc instanceof Object[]) {
				Object[] cba = (Object[])cc;
				if (cba.length == 2 && cba[0] instanceof IMenuCallback) {
					IMenuCallback cb = (IMenuCallback)cba[0];
					cb.onMenuItemSelected(cba[1]);
					return true;
				}
			}
		}
		if (mItemSelectListener != null) {
			return mItemSelectListener.onItemSelected(forced, o, idx);
		}
		return false;
	}
	/**
	 * Returns 1 only when fire was handled and -1 in every other case, including an empty list or
	 * a running animation.
	 */
	public int keyAction(int key)
	{
		if (size() <= 0) {
		    return -1;
		}
		if (mInAnimation) {
			return -1;
		}
		
		switch (key) {
		case 1: // up
			previous();
			break;
			
		case 6: // down
			next();
			break;
			
		case 8: // fire
			if(onItemSelected(true, getChild(getSelectedIndex()), getSelectedIndex())) {
				return 1;
			}
			break;
		}
		
		return -1;
	}


	/**
	 * A scroll button drawing the move.png icon, rotated 180 degrees for up; mY is the icon's top
	 * edge for the up arrow and its bottom edge for the down arrow.
	 */
	static class WmArrowItem extends WmRenderObject {
		
		private boolean				mUpArrow;
		private int	     			mVirtualBorder;
		private Image				mPointerImage;
		int							mIH;
		
		public WmArrowItem(boolean up)
		{
			mWidth = WmImageItem.getMinItemHeight();
			mHeight = WmImageItem.getMinItemHeight();
			mUpArrow = up;
			mPointerImage = Icons.getIcon("move.png");
			mIH = mPointerImage.getHeight();
			mVirtualBorder = mIH/2;
		}

		public void draw(final int x, final int y, final Graphics dd) throws Exception
		{
			mLastDrawX = x;
			mLastDrawY = y;
			// Pad of one eighth of the icon height; the translucent backdrop is a rounded square
			// that much larger than the icon.
			int vh = mIH/8; // vertical handle
			int col = dd.getColor();
			GraphicsEx.setAlphaColor(dd , 0xc0e0e0e0);
			if (mUpArrow) {
				dd.fillRoundRect(x+mX-1 - vh/2, y+mY - vh/2, mIH + vh, mIH + vh, 2*vh, 2*vh);
				dd.setColor(col);
				dd.drawRegion(mPointerImage, 0, 0, mIH, mIH, Sprite.TRANS_ROT180, x+mX-1, y+mY, Graphics.LEFT | Graphics.TOP);
			} else {
				dd.fillRoundRect(x+mX-1 - vh/2, y+mY - mIH - vh/2, mIH + vh, mIH + vh, 2*vh, 2*vh);
				dd.setColor(col);
				dd.drawRegion(mPointerImage, 0, 0, mIH, mIH, Sprite.TRANS_NONE, x+mX-1, y+mY-mIH, Graphics.LEFT | Graphics.TOP);
			}
		}

		/**
		 * The arrow consumes no keys and always returns 0.
		 */
		public int keyAction(int key)
		{
			return 0;
		}
		
		/**
		 * Uses the last draw position and enlarges the drawn box by mVirtualBorder, half the icon
		 * height, so taps near the arrow still hit.
		 */
		protected boolean contains(int x, int y)
		{
			int vh = mIH/8;
			int dx1=0, dy1=0, dx2=0, dy2=0;
			if (mUpArrow) {
				dx1 = mLastDrawX + mX - 3 - vh / 2;
				dy1 = mLastDrawY + mY - mVirtualBorder;
				dx2 = dx1+mIH + vh + mVirtualBorder;
				dy2 = dy1+mIH + vh + mVirtualBorder;
			} else {
				dx1 = mLastDrawX + mX - 3 - vh / 2;
				dy1 = mLastDrawY + mY - mIH - vh/2;
				dx2 = dx1+mIH + vh + mVirtualBorder;
				dy2 = dy1+mIH + vh + mVirtualBorder;
				
				dy1 -= mVirtualBorder;
			}
			if ((dx1 <= x && x <= dx2) && (dy1 <= y && y <= dy2)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Text of the selected row, or null when the list is empty or nothing is selected.
	 */
	public String getTxt() {
		int s = size();
		if (s <= 0) 
			return null;
		if (mSelectedIndex!=-1) return getString(mSelectedIndex);
		return null;
	}

}
