/*
 * Shows up to two slots of text in a translucent panel at the top of the map, with signal-quality
 * bars beside the first slot and, on touch screens, a column of overlay buttons below the panel.
 * The setText calls go through formatLines, which picks a font from the text length, wraps the
 * text into mSlotLines and sums each slot's pixel height into mSlotHeight; draw then paints from
 * those arrays. stateUpdated stores mLevel, which draw uses both for the bars and for the
 * satellite-search message. formatLines and draw are synchronized on the pane, so a text update
 * never runs while the panel is painting.
 */
package fendelor.map;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import fendelor.apps.common.Application;
import fendelor.apps.common.IMenuCallback;
import fendelor.apps.common.IinfoPane;
import fendelor.gui.GuiMaster;
import fendelor.gui.TransparentRectangle;
import fendelor.gui.WmMenuList;
import fendelor.location.ILocation;
import fendelor.util.Format;
import fendelor.util.StringTokenizer;

public class InfoPane extends MapComponentAdapter implements IinfoPane {
	public static final Font FONT_SMALL = GuiMaster.FONT_SMALL;

	public static final Font FONT_MEDIUM = GuiMaster.FONT_MEDIUM;

	public static final Font FONT_LARGE = GuiMaster.FONT_LARGE;

	/**
	 * Maximale Anzahl der Textzeilen.
	 */
	public static final int MAX_LINES = 16;

	/**
	 * Number of characters that fit across the pane, taken as mWidth divided by the width of 'o'
	 * (e.g. 240 / 6 = 40); it is set once in the constructor and does not follow later size
	 * changes.
	 */
	private int mStrMaxLenS;

	private int mStrMaxLenM;

	/**
	 * Breite des Zeichens "o" im kleinen Font.
	 */
	private int mWS = FONT_SMALL.charWidth('o');

	private int mWM = FONT_MEDIUM.charWidth('o');

	private TransparentRectangle mPanel = new TransparentRectangle(false,
			GuiMaster.ALPHA_SUPPORT);

	/**
	 * Erste Zeile des Textes.
	 */
	private String[] mFirstLine = new String[1];

	/**
	 * -1 hides the bars, 0 means no fix yet, and higher values are the location's quality level.
	 */
	private int mLevel;

	private boolean mPressed;

	private WmMenuList mOverlayButtons = null;

	/**
	 * One array of wrapped lines per slot; a null slot is skipped and a null entry ends that
	 * slot's lines.
	 */
	private String[][] mSlotLines = new String[2][];

	private Font[] mSlotLinesFont = new Font[] { FONT_MEDIUM, FONT_MEDIUM };

	private int[] mSlotHeight = new int[2];

	public InfoPane() {
		mStrMaxLenS = mWidth / mWS;
		mStrMaxLenM = mWidth / mWM;
		mLevel = -1;


		// Buttons exist only on devices with pointer events; otherwise addButton returns null,
		// removeButton returns false and draw skips them.
		if (GuiMaster.getInstance().mLayerCanvas.hasPointerEvents()) {
			mOverlayButtons = new WmMenuList();
			mOverlayButtons.mNoSelectedItem = true;
		}

		mPanel.setColor(0xc0e0e0e0);
	}

	public boolean useMapAnchor() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fendelor.apps.common.IinfoPane#setText(java.lang.String)
	 */
	public void setText(final String text) {
		setText(text, 0);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fendelor.apps.common.IinfoPane#setText(java.lang.String, int)
	 */
	public void setText(final String text, final int slot) {
		// The slot wraps onto the two available slots, so slot 2 writes to slot 0 and slot 3 to
		// slot 1.
		final int cslot = slot % mSlotLines.length;
		try {
			formatLines(text, cslot);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null format makes the call do nothing.
	 */
	public void setText(final Object text, final Format format) {
		if (format != null) {
			setText(text, format, 0);
		}
	}

	public void setText(final Object text, final Format format, final int slot) {
		if (format != null) {
			setText(format.parseObject(text), slot);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fendelor.apps.common.IinfoPane#addButton(java.lang.String, java.lang.String,
	 *      fendelor.apps.common.IMenuCallback, java.lang.Object)
	 */
	public Object addButton(final String title, final String text,
			final IMenuCallback callback, final Object callbackParam) {
		if (mOverlayButtons != null) {
			final Object res = mOverlayButtons.addMenuItem(title, text, callback,
					callbackParam);
			mOverlayButtons.doItemAutoSize();
			return res;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fendelor.apps.common.IinfoPane#removeButton(java.lang.Object)
	 */
	public boolean removeButton(final Object ident) {
		return mOverlayButtons != null && mOverlayButtons.removeMenuItem(ident);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fendelor.apps.common.IinfoPane#stateUpdated(int, fendelor.location.ILocation)
	 */
	public void stateUpdated(final int status, final ILocation loc) {
		// Status 1 with a valid location shows its quality level, status 3 hides the bars, and any
		// other status sets 0, which draw shows as a satellite search.
		if (status == 1 && loc != null
				&& loc.getLocation().isValid()) {
			mLevel = loc.getQualityLevel();
		} else {
			mLevel = status == 3 ? -1 : 0;
		}
	}

	public void drawLevel(final Graphics g, final int level) {
		// Four bars, each a quarter of the first slot's font height, run top to bottom for level4
		// = 4..1; a bar is green when level >= level4, so level 2 colours the lower two. With
		// height 16, l = 4 and bars start at y = 4, 8, 12, 16.
		final int l = mSlotLinesFont[0].getHeight() / 4;
		final int le = l * 4;
		{
			// Mode 1 draws wider bars further from the right edge.
			if (MapSymbols.MODE == 1) {
				for (int i = 0, level4 = 4; i < le; i += l, level4--) {
					if (level == 0 && level4 == 1) {
						g.setColor(0x000000);
					} else {
						if (level >= level4) {
							g.setColor(0x008040);
						} else {
							g.setColor(0xD0D0D0);
						}
					}
					g.fillRect(mWidth - 19, i + 4, 15, l - 2);
				}
			} else {
				for (int i = 0, level4 = 4; i < le; i += l, level4--) {
					if (level == 0 && level4 == 1) {
						g.setColor(0x000000);
					} else {
						if (level >= level4) {
							g.setColor(0x008040);
						} else {
							g.setColor(0xD0D0D0);
						}
					}

					g.fillRect(mWidth - 14, i + 4, 10, l - 1);
				}
			}
		}
	}

	private boolean isMapCanvasActive() {
		return GuiMaster.This != null
				&& GuiMaster.This.mLayerCanvas != null
				&& Application.getInstance() != null
				&& GuiMaster.This.mLayerCanvas.getCurrent() == Application
				.getInstance().getMap();
	}

	public synchronized boolean draw(final Graphics g) throws Exception {
		if (mSlotLines[0] == null) {
			return false;
		}
		final String mode = mSlotLines[0][0];
		int yy = 0;

		int offsetX = 0;
		// Compact layout: one line in slot 0 and no second slot.
		if (mSlotLines[1] == null && mSlotLines[0].length == 1) {
			mPanel.draw(g, 3, 3, mWidth - 6, mSlotHeight[0] + 3);
			if (mode != null) {
				final Font f = mSlotLinesFont[0];
				g.setColor(0x0000ff);
				g.setFont(f);
				if (mLevel == 0) {
					g.drawString("Suche nach Satelliten...", 5, 4, Graphics.TOP
							| Graphics.LEFT);
				} else {
					g.drawString(mode, 5, 4, Graphics.TOP | Graphics.LEFT);
				}
				yy += f.getHeight() + 1;
			}

			if (mLevel != -1) {
				drawLevel(g, mLevel);
			}
		} else {
			// The panel is sized to the total height of both slots.
			for (int py = 0; py < mSlotLines.length; py++) {
				yy += mSlotHeight[py];
			}
			// A filled second slot gets two nested rounded frames around it.
			if (mSlotLines[1] != null && mSlotLines[1][0] != null) {
				mPanel.draw(g, 3, 3, mWidth - 6, yy + 5);
				g.setColor(0xb0b0ff);
				g.drawRoundRect(3, mSlotHeight[0] + 3, mWidth - 7,
						mSlotHeight[1] + 6, 9, 9);
				g.setColor(0x8080ff);
				g.drawRoundRect(4, mSlotHeight[0] + 4, mWidth - 9,
						mSlotHeight[1] + 4, 7, 7);
			} else {
				mPanel.draw(g, 3, 3, mWidth - 6, yy + 3);
			}
			yy = 0;
			for (int py = 0; py < mSlotLines.length; py++) {
				if (mSlotLines[py] == null) {
					continue;
				}
				for (int px = 0; px < mSlotLines[py].length; px++) {
					final String line = mSlotLines[py][px];
					if (line == null) {
						break;
					}
					final Font f = mSlotLinesFont[py];
					g.setColor(0x0000ff);
					g.setFont(f);
					// Slot 1 lines sit 3 px lower so they fall inside the frame drawn around that
					// slot.
					if (py == 0) {
						g.drawString(line.trim(), 7, 4 + yy, Graphics.TOP
								| Graphics.LEFT);
					} else {
						g.drawString(line.trim(), 7, 7 + yy, Graphics.TOP
								| Graphics.LEFT);
					}
					yy += f.getHeight();
				}
				if (py == 0 && mLevel != -1) {
					drawLevel(g, mLevel);
				}
			}
			yy += 4;
		}
		// yy is now just below the panel, where the buttons start.
		yy += 7;

		offsetX = 3;
		if (isMapCanvasActive() && mOverlayButtons != null) {
			// The button border is 2% of the longer screen side, e.g. 320 x 240 gives 6.
			final int border = mWidth > mHeight ? mWidth / 50 : mHeight / 50;
			mOverlayButtons.setBorder(border);
			mOverlayButtons.draw(border, yy + border, g);
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fendelor.apps.common.IinfoPane#keyAction(int, int)
	 */
	public int keyAction(final int type, final int keyCode) {
		return 0;
	}

	public String getTxt() {
		return null;
	}

	private synchronized void formatLines(String text, final int slot) {
		if (text != null) {
			int px = 0;

			final int n = text.length();
			// Short text stays on one line; slot 0 reuses mFirstLine instead of allocating.
			if (n < mStrMaxLenS) {
				final String[] line = slot == 0 ? mFirstLine : new String[1];
				line[0] = text.replace('_', ' ');
				mSlotLines[slot] = line;
				if (n <= mStrMaxLenM) {
					// Once slot 0 uses the small font it keeps it for shorter text, and its height
					// stays unchanged.
					if (slot != 0 || mSlotLinesFont[slot] != FONT_SMALL) {
						mSlotLinesFont[slot] = FONT_MEDIUM;
						mSlotHeight[slot] = FONT_MEDIUM.getHeight();
					}
				} else if (n <= mStrMaxLenS) {
					mSlotLinesFont[slot] = FONT_SMALL;
					mSlotHeight[slot] = FONT_SMALL.getHeight();
				} else {
					mSlotLines[slot] = null;
					mSlotHeight[slot] = 0;
				}
				return;
			}

			int maxLineHeight = 0;
			// Text longer than about six medium-font lines uses the small font: with 30 characters
			// per line, 210 characters give 7 and switch, 200 give 6 and stay medium.
			if (n / mStrMaxLenM > 6) {
				mSlotLinesFont[slot] = FONT_SMALL;
				mSlotLines[slot] = new String[n + 1];
				maxLineHeight = FONT_SMALL.getHeight();
			} else {
				mSlotLinesFont[slot] = FONT_MEDIUM;
				mSlotLines[slot] = new String[n + 1];
				maxLineHeight = FONT_MEDIUM.getHeight();
			}

			final String tokenizerString = " -,\n";
			// Delimiters come back as tokens, so spaces, hyphens and commas stay in the wrapped
			// lines.
			StringTokenizer st = new StringTokenizer(text.trim(), tokenizerString,
					true);
			StringBuffer sb = new StringBuffer();
			String tok = null;
			mSlotHeight[slot] = 0;

			int currentLineWidth = 0;
			final int widthWithBorder = mWidth - 16;
			while (st.hasMoreTokens()) {
				tok = st.nextToken();
				currentLineWidth += mSlotLinesFont[slot].stringWidth(tok);
				// When a token would overflow, the collected line is stored and the token starts
				// the next line; a single token wider than the line still gets a line of its own.
				if (currentLineWidth > widthWithBorder) {
					mSlotLines[slot][px] = sb.toString().replace('_', ' ');
					mSlotHeight[slot] += maxLineHeight;
					sb = new StringBuffer();

					currentLineWidth = mSlotLinesFont[slot].stringWidth(tok);
					px++;
				}
				sb.append(tok);
			}
			// Stores the last partial line.
			if (sb.length() > 0) {
				mSlotLines[slot][px] = sb.toString().replace('_', ' ');
				mSlotHeight[slot] += maxLineHeight;
			}
		} else {
			// Null text clears the slot so draw skips it.
			mSlotLines[slot] = null;
			mSlotHeight[slot] = 0;
		}
	}

	public String toString() {
		return "infoPane";
	}

	public boolean pointerPressed(final int x, final int y) {
		// A press is passed on as a release, so a button acts on touch-down; the result stays in
		// mPressed so pointerDragged reports drags as handled until pointerReleased clears it.
		if (isMapCanvasActive() && mOverlayButtons != null) {
			mPressed = mOverlayButtons.pointerReleased(x, y);
		} else {
			mPressed = false;
		}
		return mPressed;
	}

	public boolean pointerReleased(final int x, final int y) {
		mPressed = false;
		return mPressed;
	}

	public boolean pointerDragged(final int x, final int y) {
		return mPressed;
	}
}
