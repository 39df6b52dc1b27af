/*
 * Lays out a page of a markup document as a Vector of elements and then serves focus movement and
 * drawing for it. The constructor picks the shared fonts and optionally installs a head element.
 * It then has buildPage read tokens and dispatch each tag or word to an add method. Those methods
 * share a text cursor (mXPos, mYPos, mWPos), the current left and right text bounds, and the
 * extents of floating images. initWidthBounding recomputes the bounds for each new line band. When
 * a method reports that the page is full, parsing stops and the tokenizer is reset, so the next
 * page is built from the marked token. After building, keyAction moves focus cyclically among
 * elements with focus events, and draw paints them with the head last.
 */
package fendelor.gui.doc;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.apps.common.Application;
import fendelor.gui.GuiMaster;
import fendelor.io.FileDB;
import fendelor.io.FileInputStream;
import fendelor.track.TrackGraph;
import fendelor.util.Icons;
import fendelor.util.ImageUtil;
import fendelor.util.StringTokenizer;

class Page extends Vector
{
	// token delimiters of the page content
	public static final String PAGE_DELIM  = "><| \n\r";

	// add elements mode
	public static final int OVER_ELM     = (1);
	public static final int ADD_ELM      = (2);
	public static final int ADD_OVER_ELM = (3);

	/**
	 * Static, so it is shared by every Page. It holds the tokenizer position of the last honoured
	 * "<n" break, so that re-reading that token at the start of the following page does not break
	 * again.
	 */
	protected static int mLastNewPagePos = 0;

	protected int mWidth; 
	protected int mHeight;	
	
	private   int  mFileMode;
	protected int  mPageSizeMode;
	private   String mDocPath;
	private   HeadElement  mHeadElm; 
	private   LinkElement  mReturnLink; 
	private   boolean      mOnlyPageEvents   = true;
	private   int          mCurFocusElement;
	private   int          mPreFocusElement;
	boolean                debug;	
	
	/**
	 * Set by a "|" token. The next word is then joined without a space, and a line broken while it
	 * is set gets a trailing hyphen.
	 */
	private boolean mConj;
	private boolean mLastTxtImg;
	/**
	 * Height of the inline image on the current line, or zero. A line break advances mYPos by this
	 * when mLastTxtImg is set.
	 */
	private int   mImgH;

	/**
	 * mXPos is the x where the pending line in mFormatedLine starts. mWPos is the x where the next
	 * word would start.
	 */
	private int mXPos;
	private int mYPos;

	private int mWPos;
	private int mCurWL;
	private int mCurWR;
	private int mCurColor;

	/**
	 * Left (mElmWL, mElmHLTop..mElmHLBot) and right (mElmWR, mElmHRTop..mElmHRBot) floating
	 * regions that narrow mCurWL and mCurWR while a line overlaps them.
	 */
	private int mElmWL;
	private int mElmWR;
	private int mElmHRTop;
	private int mElmHRBot;

	private int mElmHLTop;
	private int mElmHLBot;

	private String mToken;
	private String mPath;	
	private StringBuffer mFormatedLine;

	public static Font mFontHL;
	public static Font mFontLINK;
	public static Font mFontTXT;
	private Font mCurFont;

	public boolean isMultiPage()
	{
		return mHeadElm.mPageCount > 1;
	}

	boolean hasOnlyPageEvents()
	{
		return mOnlyPageEvents;
	}

	boolean isValid()
	{
		return size() > 0;
	}

	/**
	 * Font modes 1 to 3 replace the static fonts shared by all pages; any other value keeps the
	 * fonts already set. Without a head_element, a "<head" tag in the content must supply the page
	 * size. If any step throws, all elements are removed before the exception is rethrown.
	 */
	Page(StringTokenizer content, String doc_path, int fileMode, int size_mode, int font_size_mode, Element head_element)
		throws Exception
	{
		try 
		{
			mPageSizeMode    = size_mode;
			mFileMode        = fileMode;
			mDocPath         = doc_path;

			mFormatedLine    = null;
			mConj            = false;
			mImgH            = 0;

			mXPos            = 0;
			mYPos            = 0;

			mWPos            = 0;
			mCurWL           = 0;

			mToken           = null;

			mElmWL           = 0;
			mElmWR           = 0;
			mElmHRTop        = 0;
			mElmHRBot        = 0;

			mElmHLTop        = 0;
			mElmHLBot        = 0;

			switch (font_size_mode)
			{
			case 1:
				mFontTXT     = GuiMaster.FONT_SMALL;
				mFontLINK    = GuiMaster.FONT_SMALL_UNDERLINED;
				mFontHL      = GuiMaster.FONT_SMALL_BOLD;
				break;

			case 2:
				mFontTXT     = GuiMaster.FONT_MEDIUM;
				mFontLINK    = GuiMaster.FONT_MEDIUM_UNDERLINED;
				mFontHL      = GuiMaster.FONT_MEDIUM_BOLD;
				break;

			case 3:
				mFontTXT     = GuiMaster.FONT_LARGE;
				mFontLINK    = GuiMaster.FONT_LARGE_UNDERLINED;
				mFontHL      = GuiMaster.FONT_LARGE_BOLD;
				break;

			default: break;
			}

			mCurFont         = mFontTXT;
			
			if (head_element != null)
				setHead(head_element);

			buildPage(content);

			// The first LinkElement gets focus and clears mOnlyPageEvents. With no link, focus
			// stays at index 0, which is the head when there is one.
			int id = 0;
			int s = size();
			while (id < s)
			{
				Element element = (Element) elementAt(id);
				if (element instanceof LinkElement)
				{
					mOnlyPageEvents  = false;
					mCurFocusElement = id;
					element.setFocus(true);
					break;
				}
				++id;
			}			
		}
		catch (Exception e)
		{
			removeAllElements();
			throw e;
		}
	}

	/**
	 * A path starting with '#' names a built-in image. Without a dot, only names starting with
	 * "profil" yield an image: an elevation graph of the opened track, width-20 wide and a quarter
	 * of the page high. Graph errors are swallowed and give null. With a dot, the name is looked
	 * up in Icons. Otherwise the path is relative to the document, from the classpath for "res:"
	 * documents or from FileDB. The stream is closed in every case, and close errors are ignored.
	 */
	Image getImage(String path)
		throws Exception
	{
		InputStream fs = null;
		Image handle = null;
		try
		{
			if (path.charAt(0) == '#')
			{
				String icon = path.substring(1);
				if (icon.indexOf('.') == -1)
				{
					if (icon.startsWith("profil"))
					{
						try
						{
							TrackGraph graph = new TrackGraph(Application.getInstance().getTrack().getOpenedTrackApp(), 0, 0, mWidth - 20, mHeight / 4, mWidth, "H\u00f6henverlauf");
							handle = graph.getImage();
						}
						catch (Exception exc)
						{}
					}
				}

				else
					handle = Icons.getIcon(icon);
			}
			else if (mDocPath.startsWith("res:"))
			{
				fs = getClass().getResourceAsStream(mDocPath.substring(4) + path);
				handle = ImageUtil.getImage(fs);
			}
			else
			{
				FileInputStream vfb = FileDB.getFile(mDocPath + path, null, mFileMode|8);
				fs = vfb;
				handle = ImageUtil.getImage(vfb.readFully());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				if (fs != null)
					fs.close();
			}
			catch (Exception e)
			{}
		}
		return handle;
	}

	/**
	 * Replacing a link first removes the old one. A non-null link is appended as the last element
	 * and takes focus, and the previous focus index is kept in mPreFocusElement. Null restores
	 * that saved focus.
	 */
	public void setReturnLink(LinkElement rl)
	{
		if (mReturnLink != null)
		{
			removeElement(mReturnLink);            
			if (mCurFocusElement >= size())
				mCurFocusElement = mPreFocusElement;
		}

		mReturnLink = rl;
		if (mReturnLink != null)
		{
			Element focus = getFocusElement();
			if (focus != null)
				focus.setFocus(false);

			mPreFocusElement = mCurFocusElement;
			mCurFocusElement = size();
			mReturnLink.setFocus(true);
			addElement(mReturnLink);
		}
		else
		{
			mCurFocusElement = mPreFocusElement;
			Element focus = getFocusElement();
			if (focus != null)
				focus.setFocus(true);

		}
	}

	public LinkElement getReturnLink()
	{
		return mReturnLink;
	}

	public boolean hasReturnLink()
	{
		return mReturnLink != null;
	}

	/**
	 * The cursor restarts 5 pixels below the head height. The head area is recorded as a
	 * zero-width left float, so mElmHLBot starts at the head's bottom.
	 */
	void setHead(Element head)
	{
		mHeadElm = (HeadElement)head;
		mWidth   = mHeadElm.mW;
		mHeight  = mHeadElm.mH;

		mCurWL   = 0;
		mCurWR   = mWidth;
		mXPos    = 0;
		mWPos    = 0;
		mYPos    = mHeadElm.mHH + 5;

		mElmWL     = 0;
		mElmHLTop  = 0;
		mElmHLBot  = mHeadElm.mHH;
		addElement(mHeadElm);
	}

	HeadElement getHead()
	{
		return mHeadElm;
	}

	/**
	 * Each tag's name follows '<' as the next token. Tag tests use startsWith, so "br" must be
	 * tested before "b", and "/a" and "/b" are matched only because "a" and "b" do not match them.
	 * pos is the position of the current token, so markToken(pos) makes that token the restart
	 * point for the next page.
	 */
	void buildPage(StringTokenizer content)
		throws Exception
	{
		if (content == null)
			return;

		mFormatedLine = new StringBuffer();

		try 
		{
			while (content.hasMoreTokens())
			{
				int pos = content.getTokenPos();
				mToken = content.nextToken();
				int ret = 0;

				if (mToken.charAt(0) == '<')
				{
					mToken = content.nextToken();

					if (mToken.startsWith("img"))
					{
						// An image that did not fit is marked at its own tag, so it is retried on
						// the next page.
						ret = addImageElement(content);
						if (ret == (OVER_ELM))
							content.markToken(pos);
					}
					else if (mToken.startsWith("a"))
					{
						ret = addTxtElement("");
						addLinkElement(content);
						mCurFont = mFontLINK;
					}
					else if (mToken.startsWith("/a"))
					{
						ret = addTxtElement("");
						addLinkElement(null);
						mCurFont = mFontTXT;
					}
					else if (mToken.startsWith("br") || mToken.startsWith("cr"))
					{
						if (size() > 0)
						{
							ret = addTxtElement(null);
							if (ret == (OVER_ELM))
								content.markToken();
						}
					}
					else if (mToken.startsWith("n"))
					{
						// A page break is honoured only if it is not the break that ended the
						// previous page and the page holds more than the head.
						if (mLastNewPagePos != content.getTokenPos() && size() > 1)
						{
							ret = OVER_ELM;
							mLastNewPagePos = content.getTokenPos();
						}
					}

					else if (mToken.startsWith("b"))
					{
						mCurFont = mFontHL;
					}
					else if (mToken.startsWith("/b"))
					{
						ret = addTxtElement("");
						mCurFont = mFontTXT;
					}

					else if (mToken.startsWith("sep"))
					{
						ret = addSeparatorElement(content);
					}
					else if (mToken.startsWith("head"))
					{
						ret = addHeadElement(content);
					}
					else if (mToken.startsWith("sound"))
					{
						ret = addSoundElement(content);
					}
					else if (mToken.startsWith("font"))
					{
						while (content.hasMoreTokens())
						{
							mToken = content.nextToken();
							if (mToken.startsWith("color"))
							{
								// The colour is parsed as hex after the pending text is flushed,
								// so earlier words keep the old colour.
								int newColor = Integer.parseInt(getColorValue(mToken), 16);

								ret = addTxtElement("");
								if (ret == OVER_ELM)
									content.markToken();

								mCurColor = newColor;

							}
							else if (mToken.charAt(0) == '>')
								break;                             
						}
					}
					else if (mToken.startsWith("/font"))
					{
						ret = addTxtElement("");
						if (ret == OVER_ELM)
							content.markToken();

						mCurColor = 0;
					}
					if (ret == (ADD_ELM))
						content.markToken();
				}
				else if (mToken.charAt(0) == '>' || mToken.charAt(0) == ' ')
				{
				}
				else if (mToken.charAt(0) == '|')
					mConj = true;
				else
				{
					// Words longer than 40 characters are dropped.
					if (mToken.length() > 40)
						continue;
					
					ret = addTxtElement(mToken);                     
					// Marking the word means that if the page overflows later, the next page
					// resumes at the first word not yet emitted as an element.
					if (ret == ADD_ELM || ret == ADD_OVER_ELM)
						content.markToken(pos);

					mConj = false;
				}

				// A full page stops parsing here. The tokenizer is reset to its mark so the next
				// page continues from there.
				if (ret == OVER_ELM || ret == ADD_OVER_ELM)
				{
					lastElement();
					content.resetToken();
					return;
				}
			}
			// At the end of the content, the pending line is flushed and a line break is taken.
			addTxtElement(null);
		}
		catch (Exception e)
		{
			// Any parse or number-format error is rethrown with the token that was being handled.
			throw new Exception (e.toString() + " parsing faild at '" + mToken + "'");
		}
	}

	/**
	 * Reads icon, size and title attributes up to '>'. A title swallows every following token up
	 * to '>' and ends attribute parsing. The "guide" and "wp" icons come from Icons, and any other
	 * value is loaded with getImage. A head is created only when a title was given and none exists
	 * yet. The screen-derived size is then overwritten by the head's own size in setHead. Always
	 * returns 0.
	 */
	int addHeadElement(StringTokenizer content)
		throws Exception
	{ 
		Image img = null;
		String title = null;

		while (content.hasMoreTokens())
		{
			mToken = content.nextToken();
			if (mToken.startsWith("icon"))
			{
				String path = getValue(mToken);
				if (path.startsWith("guide"))
					img = Icons.getIcon("file.png");
				else if (path.startsWith("wp"))
					img = Icons.getIcon("wp.png");
				else
					img = getImage(path);
			}

			else if (mToken.startsWith("size"))
			{
				String size_mode = getValue(mToken);
				if (size_mode.startsWith("full"))
					mPageSizeMode = 0;

				else if (size_mode.startsWith("half"))
					mPageSizeMode = 1;
			}

			else if (mToken.startsWith("title"))
			{
				title = getValue(mToken);
				while (content.hasMoreTokens()) 
				{
					mToken = content.nextToken();
					if (mToken.charAt(0) == '>')
						break;

					title += mToken;
				}
				break;
			}
			else if (mToken.charAt(0) == '>')
				break;
		}

		// Full mode uses the screen height minus 8, and half mode half the screen height minus 8.
		// For example, a 320 pixel screen gives 312 or 152.
		mWidth = GuiMaster.This.mLayerCanvas.getScreenWidth()- 8;
		if (mPageSizeMode == 0)
			mHeight   = GuiMaster.This.mLayerCanvas.getScreenHeight() - 8;
		else
			mHeight   = GuiMaster.This.mLayerCanvas.getScreenHeight() / 2 - 8;

		if (title != null && mHeadElm == null)
		{
			if (img != null)
				mHeadElm = new HeadElement(title, img, mWidth, mHeight);
			else
				mHeadElm = new HeadElement(title, null, mWidth, mHeight);

			setHead(mHeadElm);
		}
		return 0;
	}

	/**
	 * An opening tag collects href plus any further tokens up to '>' into the path. A null
	 * tokenizer adds the closing marker with a null path. Both markers sit at the cursor with the
	 * link font height.
	 */
	int addLinkElement(StringTokenizer content)
		throws Exception
	{
		if (content != null)
		{
			String path = "";

			while (content.hasMoreTokens()) 
			{
				mToken = content.nextToken();
				if (mToken.startsWith("href"))
				{
					path = getValue(mToken);
				}
				else if (mToken.charAt(0) == '>')
					break;
				else
					path += mToken;
			}
			// text based link
			addElement(new LinkElement(mXPos, mYPos , mFontLINK.getHeight(), path));
		}
		else
			addElement(new LinkElement(mXPos, mYPos , mFontLINK.getHeight(), null));

		return 0;
	}

	/**
	 * Consumes the tag's attributes up to '>' and adds no element; always returns 0.
	 */
	int addSoundElement(StringTokenizer content)
		throws Exception
	{

		while (content.hasMoreTokens()) 
		{
			mToken = content.nextToken();
			if (mToken.startsWith("src"))
				getValue(mToken);
			else if (mToken.charAt(0) == '>')
				break;
		}

		return 0;
	}

	/**
	 * The pending line is flushed before the rule is placed. half = size/2+1. For example, size 6,
	 * mYPos 30 and mElmHLBot 20 give half 4 and t 34, so the rule is drawn at y 30 and the cursor
	 * moves to 34. When the flush overflows or t reaches the page height, nothing is added.
	 */
	int addSeparatorElement(StringTokenizer content)
		throws Exception
	{

		int size = 0;
		while (content.hasMoreTokens()) 
		{
			mToken = content.nextToken();
			if (mToken.startsWith("size"))
				size = Integer.parseInt(getValue(mToken));
			else if (mToken.charAt(0) == '>')
				break;
		}

		int ret = addTxtElement(null);

		int half = (size/2)+1;
		int t = mYPos + half;

		if (ret != OVER_ELM && t < mHeight)
		{
			if (t < mElmHLBot)
			{
				mYPos = mElmHLBot + half;
				addElement(new SeparatorElement(mElmHLBot - half, mCurWR - 2));
			}
			else
			{
				mYPos = mYPos + half;
				addElement(new SeparatorElement(t - half, mCurWR - 2));
			}

			initWidthBounding(size);
			mWPos = mCurWL; 
			mXPos = mWPos;

		}

		return ret;      
	}

	/**
	 * Both src and align are required, otherwise the tag is ignored with 0. Images wider than the
	 * page or taller than the page minus head height minus 10 are also ignored. A head must exist,
	 * since mHeadElm.mHH is read.
	 */
	int addImageElement(StringTokenizer content)
		throws Exception
	{

		String path  = null;
		String align = null;

		while (content.hasMoreTokens()) 
		{
			mToken = content.nextToken();
			if (mToken.startsWith("src"))
				path  = getValue(mToken);
			else if (mToken.startsWith("align"))
				align = getValue(mToken);
			else if (mToken.charAt(0) == '>') 
				break;
		}

		if (path == null || align == null)
			return 0;

		Image img = getImage(path);
		if (img == null)
			return 0;

		int w = img.getWidth() + 2;
		int h = img.getHeight();

		if (w > mWidth || h >  (mHeight - mHeadElm.mHH - 10))
			return 0; // image is to big


		// A right float starts below the previous right float, or at 0 if that float is the page
		// index area reaching the page bottom. If it fits beside the current line, it sits at
		// mYPos and narrows mCurWR. A float above the cursor is pushed one font line below it.
		if (align.equals("right"))
		{
			Object o = lastElement();
			if ((o instanceof ImageElement && ((ImageElement)o).mTxt == false) &&
				(OVER_ELM == addTxtElement(null)))
				return OVER_ELM;

			int y;
			if (mElmHRBot != mHeight)
				y = mElmHRBot;
			else
				y = 0;

			int x =  mWidth - w;
			
			if ((mWidth - mWPos) > (w))
			{
				y = mYPos;
				mCurWR = x;
			}

			if (y < mYPos)
				y = mYPos + mCurFont.getHeight();

			mElmWR   = x;
			mElmHRTop  = y; 
			mElmHRBot  = y + h; 
			mImgH    = h;
			if (mElmHRBot > mHeight)
				return OVER_ELM;

			addElement(new ImageElement(x, y, img));

		}
		else if (align.equals("left"))
		{
			Object o = lastElement();
			if ((o instanceof ImageElement && ((ImageElement)o).mTxt == false) &&
				(OVER_ELM == addTxtElement(null)))
				return OVER_ELM;

			int y;
			if (mElmHLBot != mHeight)
				y = mElmHLBot;
			else
				y = 0;

			if ((mWidth - mWPos) > (w))
			{
				y = mYPos;
				mXPos = w;
				mWPos += w;
				mCurWL = w;
			}

			if (y < mYPos)
				y = mYPos + mCurFont.getHeight();

			mElmWL   = w;
			mElmHLTop  = y;
			mElmHLBot  = y + h ;
			mImgH    = h; 
			if (mElmHLBot > mHeight)
				return OVER_ELM;

			addElement(new ImageElement(0, y, img));

		}
		else if (align.equals("center"))
		{
			// A centred image gets its own band. For example, mWidth 232 and a 100 pixel image
			// give w 102 and x (232-102+2)/2 = 66, and mYPos then advances by the image height.
			mXPos   = 0;
			mWPos= 0;

			initWidthBounding(h);
			addTxtElement(null);
			int y  = mYPos;
			int x  = (mWidth - w + 2) / 2;
			mImgH  = 0;
			mLastTxtImg = true;
			if (y + h > mHeight)
				return (OVER_ELM);
			else
			{
				mYPos += h;
				addElement(new ImageElement(x, y, img));
			}
		}
		else
		{
			// Any other align value places the image inline in the text. b is the taller of the
			// font and the image. If the image is not narrower than the available width, nothing
			// is added.
			int f = mCurFont.getHeight();
			int b = f > h ? f : h;

			if (w >= (mCurWR - mCurWL))
			{
				mXPos = 0;
				mWPos = 0;
				initWidthBounding(b);
			}
			else
				initWidthBounding(b);

			if (w < (mCurWR - mCurWL))
			{
				// If the image fits on the rest of the line, pending text is flushed without a
				// line break. Otherwise the line is broken first.
				if ((mWPos + w) < mCurWR)
				{
					if (mFormatedLine.length() > 0)
						addTxtElement("");
				}
				else
					addTxtElement(null);

				mImgH  = h; 
				mLastTxtImg = true;
				int x  = mWPos;
				int y  = mYPos;
				// A font taller than the image centres it vertically. For example, f 14 and h 10
				// give y+2 and a line height of 14. Otherwise the line height is the image height
				// plus 1.
				if (f >= mImgH)
				{
					y = y + (f - mImgH)/2;
					mImgH = f;
				}
				else
					mImgH++;

				mXPos = mWPos + w; 
				mWPos= mXPos;

				if (y + mImgH > mHeight)
					return (OVER_ELM);
				else
					addElement(new ImageElement(x, y, img, true));
			}
		}
		return 0;
	}

	/**
	 * Null or "" flushes the pending line as a TxtElement. "" continues on the same line, and null
	 * also breaks the line. A word is measured with its trailing space and either appended to the
	 * pending line or, when it passes mCurWR, ends the pending line and starts a new one.
	 */
	int addTxtElement(String txt)
	{
		int ret = 0;
		if (txt == null || txt.length() <= 0)
		{
			int h = mCurFont.getHeight();
			mToken = mFormatedLine.toString().trim();
			if (mYPos + h > mHeight)
				return (OVER_ELM);
			else if (mToken.length() > 0)
			{
				addElement(new TxtElement(mXPos, mYPos, mCurFont.stringWidth(mToken), h, mToken, mCurFont, mCurColor));
				mFormatedLine = new StringBuffer();
				ret = ADD_ELM;
			}

			// A line break needs room for two lines, otherwise the page ends.
			if (mYPos + (h * 2) > mHeight && txt == null)
				return (OVER_ELM);

			else
			{
				
				if (txt == null)
				{
					if (mLastTxtImg && mImgH != 0)
						mYPos += mImgH;
					else
						mYPos += h;
					initWidthBounding(h);
					mImgH = 0;
					mXPos = mWPos = mCurWL;
				}
				else
					mXPos = mWPos;
			}
			return ret;
		}

		mToken = txt + " ";

		int h = mCurFont.getHeight();            
		int sw = mCurFont.stringWidth(mToken);   
		int rx = mWPos; 
		mWPos  += sw;

		if (mWPos > mCurWR)
		{
			// No pending text means the word alone is too wide. It drops below an inline image if
			// one is narrowing the line, then restarts at the left bound.
			if (mFormatedLine.length() == 0)
			{
				if (mImgH != 0 && (mCurWR - mCurWL) < sw)
				{
					mYPos += mImgH;
					mImgH = 0;
					h = 0; 
				}

				initWidthBounding(h);
				mXPos = mCurWL;
				mWPos = mCurWL + sw;  
			}
			else
			{
				if ((mYPos + h) > mHeight)
					return OVER_ELM;

				String line = mFormatedLine.toString().trim();
				int lw = mCurFont.stringWidth(line);

				// While floats leave less width than the line needs, the line moves down one band.
				// Each move is checked against the page height.
				while ((mCurWR - mCurWL) < lw)
				{
					mYPos += h;
					if ((mYPos + h) > mHeight)
						return OVER_ELM;

					initWidthBounding(h);
				}

				if (mConj)
				{
					line += "-";
					addElement(new TxtElement(mXPos, mYPos, lw + 7, h, line, mCurFont, mCurColor));
				}
				else
					addElement(new TxtElement(mXPos, mYPos, lw, h, line, mCurFont, mCurColor));

				// Returning ADD_OVER_ELM here keeps the current word out of the buffer. buildPage
				// marks its position, so it starts the next page.
				if ((mYPos + h * 2) > mHeight)
					return ADD_OVER_ELM;

				ret = ADD_ELM;
			}

			mFormatedLine = new StringBuffer(mToken);
			if (mLastTxtImg && mImgH != 0)
				mYPos += mImgH;
			else
				mYPos += h;
			initWidthBounding(h);

			if (sw > mCurWR && mImgH != 0 && !mLastTxtImg)
				mYPos += mImgH;

			mImgH = 0;
			mXPos = mCurWL;
			mWPos = mCurWL + sw;
			mLastTxtImg  = false;
		}
		else
		{
			if ((mYPos + h) > mHeight)
				return (OVER_ELM);
			else if (mConj)
			{
				// A joined word replaces the space left after the previous word.
				int pos = mFormatedLine.length();
				pos--;
				if (pos >= 0 && mFormatedLine.charAt(pos) == ' ')
					mFormatedLine.deleteCharAt(pos);
			}
			mFormatedLine.append(mToken);
			initWidthBounding(h);
		}
		return ret;
	}

	/**
	 * Sets mCurWL and mCurWR for the band from mYPos to mYPos+g. For example, a right float
	 * spanning 50 to 90 with mYPos 40 and g 14 overlaps, so mCurWR becomes mElmWR. Once the cursor
	 * is below the right float, that float is replaced by the page index area and tested again.
	 * The result has bit 1 set for a narrowed right side and bit 2 for a narrowed left side.
	 */
	int initWidthBounding(int g)
	{
		int ret = 0;

		if (mElmHRTop < (mYPos + g) && mElmHRBot > (mYPos))
		{
			mCurWR = mElmWR;
			ret |= 1;
		}
		else
		{
			mCurWR  = mWidth;
			if (mElmHRBot < (mYPos))
			{
				initPageIdxBounding();
				if (mElmHRTop < mYPos + g)
				{
					mCurWR = mElmWR;
					ret |= 1;
				}
			}
		}

		if (mElmHLTop < (mYPos + g) && mElmHLBot > (mYPos))
		{
			mCurWL = mElmWL;
			ret |= 2;
		}
		else
			mCurWL = 0;

		return ret;
	}

	/**
	 * Reserves the head's mPW by mPH index area in the bottom right corner as a right float down
	 * to the page bottom.
	 */
	void initPageIdxBounding()
	{
		if (mHeadElm != null)
		{
			mElmWR   = mWidth - mHeadElm.mPW;
			mElmHRTop  = mHeight - mHeadElm.mPH; 
			mElmHRBot  = mHeight;
		}
	}

	/**
	 * Returns the text after the first '=', or "0" when there is none. For example, "size=6" gives
	 * "6".
	 */
	static String getValue(String in)
	{
		String ret = "0";
		int pos = in.indexOf('=');
		if (pos != -1)
			ret = in.substring(pos + 1);

		return ret;
	}

	/**
	 * Skips the character right after '='. For example, "color=#00ff00" gives "00ff00".
	 */
	static String getColorValue(String in)
	{
		String ret = "0";
		int pos = in.indexOf('=');
		if (pos != -1)
			ret = in.substring(pos + 2);

		return ret;

	}

	/**
	 * A LinkElement toggles background drawing: text after a focused begin marker is drawn with a
	 * background until the next LinkElement, except on touch screens. The head is drawn after all
	 * other elements so it covers them. The return link is attached to the head only while it is
	 * drawn.
	 */
	void draw(int x, int y, Graphics g)
	{
		HeadElement head = null;
		boolean bg_draw = false;
		int s = size();
		for (int i = 0; i < s; i++) 
		{
			Object item = elementAt(i);
			if (item instanceof TxtElement)
			{
				if (!bg_draw)
					((Element)item).draw(x, y, g);
				else
				{
					// text of the focused link is drawn with background
					if(Application.isTouchSrceen())
						((Element)item).draw(x, y, g);
					else
						((TxtElement)item).drawBg(x, y, g);
				}
			}
			else if (item instanceof LinkElement)
			{
				LinkElement l = (LinkElement)item;
				bg_draw = l.hasFocus() && l.isBegin();

			}
			else if (item instanceof HeadElement)
			{
				head = (HeadElement)item;
				if (mReturnLink != null)
					head.mReturnLink = mReturnLink;
			}
			else
				((Element)item).draw(x, y, g);
		}

		// draw always head lastest and over all
		if (head != null)
		{
			head.draw(x, y, g);
			head.mReturnLink = null;
		}
	}

	/**
	 * An empty page makes elementAt throw.
	 */
	Element getFocusElement()
	{
		return (Element)elementAt(mCurFocusElement);
	}

	void setFocusElement(int id)
	{
		((Element)elementAt(mCurFocusElement)).mFocus = false;
		mCurFocusElement = id;
		((Element)elementAt(mCurFocusElement)).mFocus = true;
	}

	/**
	 * Type 1 searches backward and type 6 searches forward, wrapping around, for the next element
	 * with focus events other than the current one. Moving returns 0. Reaching the head or having
	 * no links returns the type, so the caller handles it. Type 8 returns the type when the
	 * current element takes focus events.
	 */
	int keyAction(int type)
	{
		int l       = mCurFocusElement;
		int search  = size();
		Element current = (Element)elementAt(l);

		Element pre_focus  = current;
		switch (type)
		{
		case 1:
			{
				if (mOnlyPageEvents)
					return type;

				for (int i = 0; i < search; ++i)
				{
					if (current.hasFocusEvents() && (mCurFocusElement != l))
					{
						if (current == mHeadElm)
							return type;
						else
						{
							pre_focus.setFocus(false);
							current.setFocus(true);
							mCurFocusElement = l;
							return 0;
						}
					}
					else
					{
						l = l == 0 ? (search - 1) : (l - 1);
						current = (Element)elementAt(l);
					}
				}
				break;
			}
		case 6:
			{

				// When the head holds focus, a forward key clears it and is passed on.
				if (mOnlyPageEvents || mHeadElm.hasFocus())
				{
					mHeadElm.setFocus(false);
					return type;
				}
				else
				{
					for (int i = 0; i < search; ++i)
					{
						if (current.hasFocusEvents() && (mCurFocusElement != l))
						{
							if (current == mHeadElm)
								return type;
							else
							{
								pre_focus.setFocus(false);
								current.setFocus(true);
								mCurFocusElement = l;
								return 0;
							}
						}
						else
						{
							l = (l + 1) % search;
							current = (Element)elementAt(l);
						}
					}
				}                        
				break;
			}

		case 8:
			{
				if (current.hasFocusEvents())
					return type;

				break;
			}
		}
		return 0;
	}
}
