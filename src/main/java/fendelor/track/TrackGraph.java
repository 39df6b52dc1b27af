/*
 * Turns a track into an altitude-over-distance profile and paints it with MIDP Graphics. The
 * constructor picks round axis divisions from the track length and altitude span. It then converts
 * either the track's packed graph samples or its raw points into a flat array of pixel pairs
 * relative to the graph origin. draw() renders grid, labels, the polyline and an optional position
 * marker at the current mX/mY, scrolled horizontally by mOffset. getImage() paints the same
 * content into an offscreen image, and setPos() sets the marker that draw() shows.
 */
package fendelor.track;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.gui.GraphicsEx;
import fendelor.gui.GuiMaster;
import fendelor.util.VectorNS;

public class TrackGraph implements TrackInfo {
	// location of graph
	public int mX, mY, mH, mW;

	/**
	 * Applied with translate to the grid, the track and the x labels, so only the plot scrolls
	 * while the axes stay put.
	 */
	public int mOffset; // offset x axis in px

	/**
	 * Alternating x,y pixel values; only the first mSize entries are filled.
	 */
	private int[] mTrack; // graph of a track (px)

	private int mXOff, mYOff; // offset of tracks in graph

	private int mSize; // size of int Array

	// variables to optimize
	private int mXDiv, mYDiv; // divisions

	/**
	 * Minimum division counts per axis; the constructor replaces both with the counts it settles
	 * on.
	 */
	private int mXStep = 6, mYStep = 5; // divisions

	private int mMin; // smallest value on y axis

	/**
	 * When mW is larger, the header and the right edge of grid and clip stop at this width.
	 */
	private int mSW; // maximum graph width

	/**
	 * 0 means no marker is drawn.
	 */
	private int mXPos; // position on x axis

	private TrackPoint mStart;

	/**
	 * Pixels per metre on the x axis, kept so setPos can convert a distance.
	 */
	private float mMul;

	private String mTitle;

	public int mTxtColor = 0x505050;

	public int mGraphColor = 0xFF;

	public TrackGraph(Track track, int x, int y, int w, int h, int maxWidth,
			String title) {
		VectorNS points = track.getTrackPoints();
		this.mStart = (TrackPoint) points.elementAt(0);
		mTitle = title;
		// An explicit width, or no maxWidth, gives a graph exactly w wide. Otherwise the graph is
		// 2x maxWidth, or 3x for tracks over 50000 m, and mXStep grows by the same factor (6
		// becomes 12 or 18).
		if (maxWidth <= 0 || w != -1) {
			mW = w;
			maxWidth = w;
		} else {
			if (track.mTrackLength > 50000)
				mW = maxWidth * 3;
			else
				mW = maxWidth * 2;
			mXStep *= (mW / maxWidth);
		}

		mSW = maxWidth;
		mY = y;
		mX = x;
		mH = (h == -1) ? mSW / 2 : h; // proposed aspect

		// speed ups
		mXOff = GuiMaster.FONT_SMALL.stringWidth("0000") + 3;
		mYOff = GuiMaster.FONT_SMALL.getHeight();
		float min = track.mMinAltTrackPoint.getAltitude();
		float diff = track.mMaxAltTrackPoint.getAltitude() - min;

		// Max Distance e.g 200 km ...
		mXDiv = 0;
		// Tries 40000, 20000, 10000, 5000, 2500, 2000, 1000, 500, 250, 200, 100, 50 and 25 m, and
		// takes the largest that yields at least mXStep divisions. Example: a 12000 m track with
		// mXStep 6 gives 1, 1, 2, 3 and 5 divisions, then 7 at 2000 m, so the axis spans 7 x 2000
		// = 14000 m.
		for (int i = 40 * 1000; i >= 25; i /= 2) { // the higher, the smoother
			if (i == 1250)
				i = 2000;
			if (i == 125)
				i = 200; // e.g. 200km or 20 km
			int div = (int) (track.mTrackLength / i) + 1;
			if (div >= mXStep) { // maxstep
				mXDiv = i;
				mXStep = div;
				break;
			}
		}
		if (mXDiv == 0) // shorter than mXStep of the smallest division tried
			mXDiv = 25;
		float xmul = mMul = (float) (mW - mXOff) / (mXStep * mXDiv);

		mYDiv = 0;
		// Same search for altitude over 400, 200, 100, 50, 25, 20, 10, 5, 2 and 1 m, with two
		// extra divisions as headroom. Example: a 230 m span first reaches 5 at 25 m (9
		// divisions), so mYStep becomes 11 and the axis covers 275 m.
		for (int i = 400; i >= 1; i /= 2) { // the higher, the smoother
			if (i == 12)
				i = 20;
			int div = (int) diff / i;
			if (div >= mYStep) { // maxstep
				mYDiv = i;
				mYStep = div + 2;
				break;
			}
		}
		if (mYDiv == 0) { // span smaller than mYStep metres
			mYDiv = 1;
			mYStep += 2;
		}
		float ymul = (float) (mH - mYOff) / (mYDiv * mYStep);
		// Rounds the lowest altitude to a multiple of mYDiv, e.g. 437 with mYDiv 25 gives 425, so
		// grid lines fall on round heights; the int cast truncates toward zero.
		mMin = (int) (min / mYDiv) * mYDiv;
		int tracksizefull = track.mGraph.size();
		int h2 = mH;
		if (tracksizefull > 0) {
			mTrack = new int[tracksizefull * 2];
			for (int i = 0, j = 0; i < tracksizefull; i++) {
				int mapSec = ((Integer) track.mGraph.elementAt(i)).intValue();
				// lower 17 bits: distance / 4, upper bits: altitude
				mTrack[j] = (int) ((mapSec & 0x1FFFF) * 4 * xmul) + mXOff;
				mTrack[j + 1] = h2 - (int) (((mapSec >> 17) - mMin) * ymul);
				mSize += 2;
				j += 2;
			}
		} else {
			int size = points.size();
			int lastx = -1;
			float dist = 0;
			mTrack = new int[size * 2];
			TrackPoint old = mStart;
			for (int i = 0, j = 0; i < size; i++) {
				TrackPoint point = (TrackPoint) points.elementAt(i);
				dist += point.distance(old);
				old = point;
				int px = (int) (dist * xmul) + mXOff;
				// Only points that reach a new pixel column are kept, so mSize can be smaller than
				// mTrack.length.
				if (px > lastx) {
					mTrack[j] = px;
					mTrack[j + 1] = h2 - (int) ((point.getAltitude() - mMin)
							* ymul);
					lastx = px;
					mSize += 2;
					j += 2;
				}
			}
		}
	}

	public void setPos(float pos) {
		// Zero, negative and beyond-axis positions clear the marker.
		if (mXStep * mXDiv > pos && pos > 0)
			mXPos = (int) (pos * mMul);
		else
			mXPos = 0;
	}

	public Image getImage() {
		// The extra mYOff of height leaves room for the x labels under the plot. Translating by
		// -mX,-mY moves the stored origin to the image corner.
		Image image = Image.createImage(mW, mH + mYOff * 2);
		Graphics g = image.getGraphics();
		g.translate(-mX, -mY);
		draw(g);
		return image;
	}

	public int getWidth() {
		return mW;
	}

	public int getHeight() {
		return mH + mYOff;
	}

	public void draw(int x, int y, Graphics g) {
		mX = x;
		mY = y;
		draw(g);
	}

	public void draw(Graphics g) {
		int yStep = (mH - mYOff) / mYStep;
		int ex1 = mY + mH;
		int ex2 = mX + mW;
		int ex3 = ex2;
		int sx = mX + mXOff;
		int y = mY + mYOff;
		// description --- header
		g.setFont(GuiMaster.FONT_SMALL);
		g.setColor(mGraphColor);
		g.drawString(" m", mX + 1, mY, Graphics.TOP | Graphics.LEFT);
		// If the graph is wider than mSW, the unit, the title and ex3 use mSW instead of the full
		// width.
		if (mSW >= mW) {
			g.drawString("km", ex2, mY, Graphics.TOP | Graphics.RIGHT);
			if (mTitle != null)
				g.drawString(mTitle, ex2 / 2, mY, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.drawString("km", mSW, mY, Graphics.TOP | Graphics.RIGHT);
			if (mTitle != null)
				g.drawString(mTitle, mSW / 2, mY, Graphics.TOP
						| Graphics.HCENTER);
			ex3 = mSW;
		}

		// draw rough y lines
		g.setColor(0xD0D0D0);
		for (int i = 0; i < mYStep; i++) {
			g.drawLine(sx, y, ex3, y);
			y += yStep;
		}
		int hhh = 0;
		// Number of grid rows a label needs. 0 labels every line, 1 every second line, 2 top,
		// middle and bottom, and anything more only top and bottom.
		hhh = ((mYOff + 4) / yStep) + 0; // --> text
		g.setColor(mTxtColor);
		int hh = mYDiv * mYStep; // top
		y = mY + mYOff;
		switch (hhh) {
		case 0: // each
			for (int ty = y; ty < ex1; ty += yStep) {
				g
						.drawString("" + (hh + mMin), mX + 1, ty, Graphics.TOP
								| Graphics.LEFT);
				hh -= mYDiv;
			}
			break;
		case 1: // each 2
			yStep *= 2;
			for (int ty = y; ty < ex1; ty += yStep) {
				g
						.drawString("" + (hh + mMin), mX + 1, ty, Graphics.TOP
								| Graphics.LEFT);
				hh -= mYDiv * 2;
			}
			break;
		case 2: // top & middle
			g
					.drawString("" + (hh / 2 + mMin), mX + 1, y
							+ (mH - mYOff) / 2, Graphics.TOP | Graphics.LEFT);
			g.drawString("" + (hh + mMin), mX + 1, y, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("" + mMin, mX + 1, ex1, Graphics.TOP | Graphics.LEFT);
			break;
		default: // top & bottom
			g.drawString("" + (hh + mMin), mX + 1, y, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("" + mMin, mX + 1, ex1, Graphics.TOP | Graphics.LEFT);
		}

		// draw track
		int clipox = g.getClipX();
		int clipoy = g.getClipY();
		int clipow = g.getClipWidth();
		int cliphw = g.getClipHeight();
		// Clip to the plot area and shift by mOffset so the scrolled grid and track stay inside
		// the axes; the caller's clip is restored at the end.
		g.setClip(sx, y, ex3 - sx, ex1 - y);
		g.translate(-mOffset, 0);

		int sxStep = (mW - mXOff) / mXStep;
		float xx = 0;

		// draw division x
		g.setColor(0xD0D0D0);
		for (int i = sx; i < ex2; i += sxStep) {
			g.drawLine(i, y, i, ex1);
		}

		// draw track
		g.setColor(mGraphColor);
		for (int i = 0; i < mSize - 2; i += 2) {
			GraphicsEx.drawLine(g, mTrack[i] + mX, mTrack[i + 1] + mY,
					mTrack[i + 2] + mX, mTrack[i + 3] + mY, 3);
		}

		g.translate(mOffset, 0);
		// Reopened taller so the x labels below ex1 still show while scrolled.
		g.setClip(sx, y, ex3 - sx, mH + y);
		g.translate(-mOffset, 0);

		// draw text x
		hhh = ((mXOff + 4) / sxStep); // --> text
		g.setColor(mTxtColor);
		switch (hhh) {
		case 0: // each
			for (int i = sx; i < ex2; i += sxStep) {
				g.drawString("" + (xx / 1000f), i, ex1 + 3, Graphics.TOP
						| Graphics.LEFT);
				xx += mXDiv;
			}
			break;
		case 1: // each 2
			int stepOne = sxStep * 2;
			for (int i = sx; i < ex2; i += stepOne) {
				g.drawString("" + (xx / 1000f), i, ex1 + 3, Graphics.TOP
						| Graphics.LEFT);
				xx += mXDiv * 2;
			}
			break;
		default: // first & last
			g.drawString("0", sx, ex1 + 3, Graphics.TOP | Graphics.LEFT);
			g.drawString("" + (mXDiv * mXStep / 1000f), mX - mXOff + sxStep
					* mXStep, ex1 + 3, Graphics.TOP | Graphics.LEFT);
			break;
		}

		if (mXPos > 0) { // actual position on axis
			g.setColor(0xFF0000);
			g.drawString("POS.", mXPos + sx + 1, y, Graphics.TOP
					| Graphics.LEFT);
			g.drawLine(mXPos + sx, y, mXPos + sx, ex1);
		}

		// Undo the scroll and the clip before painting the fixed axes.
		g.translate(mOffset, 0);
		g.setClip(clipox, clipoy, clipow, cliphw);
		g.setColor(0xD0D0D0);
		GraphicsEx.drawLine(g, sx, ex1, ex3, ex1, 3);
		GraphicsEx.drawLine(g, sx, y, sx, ex1, 3);
	}
}
