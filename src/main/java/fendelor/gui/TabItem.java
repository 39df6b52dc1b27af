package fendelor.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import fendelor.util.Executor;
import fendelor.util.Icons;

/** GUI-Item zur Darstellung von Tabulator-ähnlichen Listen.
 */
public class TabItem extends CustomItem implements Runnable
{
	int mH, mW, mOffset, mMaxLengthTap, mTabCount, mCmdCount,  mSelectedTab;
	String mTabs[];
	int mIds[];
	Font mFont;
	public Item mItem;
	private static boolean mSupportInvalidate=true;
	/** Konstruktor für ein TabItem.
	 * @param pH Höhe der Tab-Anzeige
	 * @param pW Breite des gesamten Items
	 * @param pOffset Abstand zum Rand des Items
	 * @param pCount maximale Anzahl der Tabs
	 */
	public TabItem(int pH, int pW, int pOffset, int pCount)
	{
		super(null);
		mItem = this;
		// Höhe muss immer mindestens so hoch sein, wie der Font dafür
		mH = GuiMaster.FONT_LARGE.getHeight();
		// A font taller than pH wins with 4 pixels of margin, e.g. font 20 and pH 16 give 24;
		// otherwise pH is kept as given.
		mH = mH > pH? mH+4 : pH;
		mW = pW;
		mOffset = pOffset;
		mTabs = new String[pCount];
		mIds = new int[pCount];
	}
	public void add(String pTxt)
	{
		add(pTxt,0);
	}
	public void add(String pTxt, int pId)
	{
		// Tabs beyond pCount wrap around and overwrite from slot 0, while mTabCount keeps
		// counting, e.g. pCount 3 and a fourth add writes slot 0.
		int idx = mTabCount % mTabs.length;
		mTabs[idx] = pTxt;
		mIds[idx] = pId;
		mTabCount++;
		// The font only ever steps down (LARGE, then MEDIUM, then SMALL) and stops adapting once
		// FONT_SMALL is set. The limit is two thirds of the width, e.g. mW 240 gives 160.
		if (mFont != GuiMaster.FONT_SMALL)
		{
			if (mFont == null)
				mFont = mItem == this? GuiMaster.FONT_LARGE:GuiMaster.FONT_LARGE_UNDERLINED;
			int myW = mFont.stringWidth(pTxt);
			int mx = mW / 3 * 2;
			if (myW > mx)
			{
				// Anzeigefont anpassen
				if(mFont == GuiMaster.FONT_LARGE)
				{
					// kleineren Font verwenden
					mFont = mItem == this? GuiMaster.FONT_MEDIUM:GuiMaster.FONT_MEDIUM_UNDERLINED;
					myW = mFont.stringWidth(pTxt);
				}
				if (myW > mx && mFont == GuiMaster.FONT_MEDIUM)
				{
					mFont = mItem == this? GuiMaster.FONT_SMALL:GuiMaster.FONT_SMALL_UNDERLINED;
				}
				// Height is recomputed only when the font shrank, as font height plus 4.
				mH = mFont.getHeight()+4;
			}
		}
		// Tracks the slot with the longest text by character count, not by pixel width.
		if (mTabs[mMaxLengthTap].length() < pTxt.length())
			mMaxLengthTap = idx;
	}
	public void initPreferredSize()
	{
		if (mItem.getPreferredHeight() != mH)
		{
			mItem.setPreferredSize(mW,mH);
		}
	}
	/**
	 * Liefert die Anzahl der erzeugten tabs
	 */
	public int size()
	{
		return mTabCount;
	}
	/**
	 * Liefert die Anzahl der erzeugten commands
	 */
	public int cmdSize()
	{
		return mCmdCount;
	}
	/** Setzt ob der Tab x selektiert wird. Wenn der gegebene Wert größer als
	 * die Tab-Anzahl ist, werden die Tabs beginnend von 0 neu durchnumeriert
	 * und nun dieser Durchgang selektiert.
	 * @param pTab
	 * @return Index des selektierten Tabs
	 */
	public int setSelectedTab(int pTab)
	{
		// Values of zero or below select tab 0, so stepping left from the first tab stays at 0.
		// Larger values wrap over the filled slots, e.g. 5 with 3 tabs gives 2. Without any tab,
		// tab 0 is selected.
		if (pTab > 0 && mTabCount > 0)
			mSelectedTab = pTab % Math.min(mTabCount, mTabs.length);
		else
			mSelectedTab = 0;
		if (mItem == this)
		{
			// The flag is static: if invalidate throws once, no TabItem calls it again, but
			// repaint still runs.
			if (mSupportInvalidate)
			{
				try
				{
					this.invalidate();
				}catch(Exception ex)
				{
					mSupportInvalidate=false;
				}
			}
			this.repaint();
		}
		else if (mItem instanceof StringItem)
		{
			// A StringItem shows only the selected tab's text, in the chosen font.
			StringItem si = (StringItem)mItem;
			// Text setzen
			si.setFont(mFont);
			si.setText(mTabs[mSelectedTab]);
		}
		return mSelectedTab;
	}
	public void setSelectedTabId(int pId)
	{
		// Every matching filled slot is selected in turn, so the last match wins. Slots added without an
		// id have id 0.
		for (int i=0; i < Math.min(mTabCount, mIds.length); i++)
			if (mIds[i] == pId)
				setSelectedTab(i);
	}
	public int getSelectedTab()
	{
		return mSelectedTab;
	}
	/** Wird gerufen, sobald der Nutzer ausgewählt hat
	 * @param pId
	 */
	public void fireSelectedId(int pId)
	{

	}
	boolean runUI = false;
	/**
	 * Runs in two steps under the GuiMaster.This lock. The first call sets runUI and queues this
	 * object via callSerially. The second call clears the flag and fires the selection.
	 */
	public void run()
	{
		synchronized (GuiMaster.This)
		{
			if (runUI)
			{
				runUI = false;
				// No event fires when the selected index lies outside the id array.
				if (mSelectedTab < mIds.length)
					fireSelectedId(mIds[mSelectedTab]);
			}
			else
			{
				runUI = true;
				GuiMaster.callSerially(this);
			}
		}
	}
	protected void keyPressed(int pKeyCode)
	{

	}
	protected void pointerPressed(int pX, int pY)
	{
		synchronized (GuiMaster.This)
		{
			// The right third moves forward, the left third moves back, and taps in the middle
			// third are ignored.
			if (pX > mW / 3 * 2)
			{
				// für Weiterspringen bereits
				setSelectedTab(++mSelectedTab);
				Executor.exec(this,0,1000);
			}
			else if (pX < mW / 3)
			{
				// für Weiterspringen bereits
				setSelectedTab(--mSelectedTab);
				Executor.exec(this,0,1000);
			}

		}
	}
	protected void traverseOut()
	{
		first = true;
	}
	boolean first = true;
	protected boolean traverse(int pDir, int pViewportWidth, int pViewportHeight,
			int[] pVisRect_inout)
	{
		// The first traverse after entering only takes focus, so that key press does not change
		// the tab. traverseOut arms this again.
		if (first)
		{
			first = false;
			// verhindern das im Item sofort weitergesprungen wird
			return true;
		}
		if (pDir == Canvas.LEFT || pDir == Canvas.RIGHT)
		{
			if (pDir == Canvas.LEFT)
				setSelectedTab(--mSelectedTab);
			else if (pDir == Canvas.RIGHT)
				setSelectedTab(++mSelectedTab);
			Executor.exec(this,0,1000);
			// Left and right stay inside the item; all other directions return false so focus can
			// leave.
			return true;
		}
		else return false;
	}
	protected int getMinContentHeight()
	{
		return mH;
	}
	protected int getMinContentWidth()
	{
		return mW;
	}
	protected int getPrefContentHeight(int pWidth)
	{
		return getMinContentHeight();
	}
	protected int getPrefContentWidth(int pHeight)
	{
		return getMinContentWidth();
	}
	public void setItemCommandListener(ItemCommandListener l)
	{
		if (mItem == this)
			super.setItemCommandListener(l);
		else mItem.setItemCommandListener(l);
	}
	/**
	 * Commands go to mItem when it is another item; mCmdCount counts them either way.
	 */
	public void addCommand(Command pCmd)
	{
		if (mItem == this)
			super.addCommand(pCmd);
		else mItem.addCommand(pCmd);
		mCmdCount++;
	}

	protected void paint(Graphics pGraphics, int pWidth, int pHeight)
	{
		if (mTabCount == 0)
		{
			return;
		}
		if (mW != pWidth)
		{
			mW = pWidth;
		}
		Image img;
			img = Icons.getIcon("dot.png");
		Font oldFont = pGraphics.getFont();
		pGraphics.setFont(mFont);
		// The selected tab is drawn as wide as the longest text plus the dot icon. All slots share
		// the rest: l = (pWidth - s1w) / (mTabCount + 1), e.g. (240 - 100) / 4 = 35.
		int s1w = pGraphics.getFont().stringWidth(mTabs[mMaxLengthTap]) + img.getWidth();
		int s1h = pGraphics.getFont().getHeight();
		// Farben holen
		int bgColor = GuiMaster.This.mDefaultDisplay.mDisplay.getColor(Display.COLOR_BACKGROUND);
		int textColor = GuiMaster.This.mDefaultDisplay.mDisplay.getColor(Display.COLOR_FOREGROUND);
		// Falls back to the current graphics color, and to white on black if that also matches the
		// background.
		if (textColor == bgColor)
		{
			textColor = pGraphics.getColor();
			if (textColor == bgColor)
			{
				// Notfall: weiß auf schwarz
				textColor = 0x00FFFFFF;
				bgColor = 0x00000000;
			}
		}
		// Hintergrund für Roundrekt
		pGraphics.setColor(bgColor);
		pGraphics.fillRoundRect(0,0,pWidth, pHeight,9,9);
		// Covers everything below y 10, so only the top corners stay rounded.
		pGraphics.fillRect(0,10,pWidth, pHeight-10);
		pGraphics.setColor(textColor);
		int t = mTabCount + 1;
		int by = pHeight - mOffset*2;
		int bx = pWidth - mOffset*2;
		int x = mOffset;
		int y = mOffset;
		int l = (pWidth - s1w) / t;
		for (int a=0; a < t; a++)
		{
			if (a < mSelectedTab)
			{
				// Ecke oben links
				pGraphics.drawArc(x,3+y,9,9,90,90);
				pGraphics.drawLine(x,3+y + 5,x, by);
				pGraphics.drawLine(x + 5,3+y,x + l - 1,3+ y);
				x += l;
			}
			else if (a == mSelectedTab)
			{
				int myW = s1w + l;
				// Ecke unten links
				x++;
				pGraphics.drawImage(img, x+3, (mH-img.getHeight())/2,Graphics.LEFT | Graphics.TOP);
				pGraphics.drawLine(x,y + 5,x, by);
				pGraphics.drawLine(0,by,x, by);
				pGraphics.drawArc(x,y,9,9,90,90);
				pGraphics.drawLine(x + 5,y,x + myW - 5,y);

				pGraphics.drawString(mTabs[a], x +img.getWidth()+ 4, (mH-s1h)/2, Graphics.LEFT|Graphics.TOP);
				x += myW;
				// Ecke unten rechts
				pGraphics.drawArc(x-9,y,9,9,0,90);
				pGraphics.drawLine(x,y + 5,x, by);
				pGraphics.drawLine(x,by,pWidth - 2, by);
			}
			else if (mTabCount - 1 > mSelectedTab)
			{
				// Ecke oben rechts
				if (a == mSelectedTab+1)
				{
					if (a < t)
						pGraphics.drawLine(x+2,3+y, x + l - 5,3+y);
				}
				else
				{
					pGraphics.drawArc(x-9,y+3,9,9,0,90);
					pGraphics.drawLine(x,3+y + 5,x, by);
					// Obere Zwischenlinie
					if (a < t-1)
						pGraphics.drawLine(x + 1,3+y, x + l - 5,3+ y);
				}
				x += l;
			}
		}
		pGraphics.setFont(oldFont);
	}



}
