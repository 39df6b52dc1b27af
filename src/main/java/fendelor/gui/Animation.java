package fendelor.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.util.Log;

// abstract class acting as an animation thread
public abstract class Animation implements Runnable {
	// constants for usage of setDuration()
	public static final int MODE_DURATION_FRAMES = 1;
	public static final int MODE_DURATION_MILLISECONDS = 2;
	public static final int MODE_DIRECT = 3;

	// geometry of animated area
	protected int mX;
	protected int mY;
	protected int mWidth;
	protected int mHeight;
	protected int mBorder; // additional border (bg Image is mBorder pixels larger than area)

	// time or frame delay between executions
	protected int mDelay;

	// exection count mode
	protected int mDurationMode;

	// target duration (interpreted with mDurationMode)
	protected int mDurationExp;

	// current duration of execution (interpreted with mDurationMode)
	protected long mDurationCur;

	// background image of animation
	public Image mBgImage;

	// paint time of last frame (ms)
	private long mPtime = time();

	// if true, stops animation after next frame
	protected boolean mStopRendering;

	// Displayable to be updated
	protected LayerCanvas mCanvas;

	// if true, animation not run as infinite thread, but only execute one render() cycle
	protected boolean mSingleTimeExecution;

	// if true, hasFrame() was true last time it was called
	protected boolean mAlive;

	/**
	 * Counts repaints requested but not yet rendered; run() does nothing while it is positive, and
	 * render() counts it down.
	 */
	protected int mRepaintCounter;

	/**
	 * True when the bg image covers the full canvas and is drawn at 0,0 instead of at the bordered
	 * area.
	 */
	protected boolean mBgImageFullSize;

	public boolean mForceFullRepaint;

	public boolean mSuppressKeyAndMouseEventsWhenRunning = true;

	/**
	 * Set once the time limit has passed; it grants one final frame and pins progress at 1.0.
	 */
	protected boolean mOnce = false;

	public void setCanvas(LayerCanvas canvas) {
		mCanvas = canvas;
	}

	public Animation(int x, int y, int width, int height, int delay) {
		// Single-cycle frame mode with a zero frame limit and no border.
		this(x, y, width, height, 0, delay, 0, MODE_DURATION_FRAMES, true);
	}

	public Animation(int x, int y, int width, int height, int delay, int durationMaximum, int mode,
			boolean singleRenderCycle) {
		this(x, y, width, height, 0, delay, durationMaximum, mode, singleRenderCycle);
	}

	public Animation(int x, int y, int width, int height, int border, int delay, int durationMaximum, int mode,
			boolean singleRenderCycle) {
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
		mDelay = delay;
		mBorder = border;
		mSingleTimeExecution = singleRenderCycle;

		// set duration limit and mode
		setDuration(durationMaximum, mode);
	}

	/**
	 * Drops the background image and marks the animation dead; returns itself so callers can pass
	 * it on.
	 */
	public Runnable release() {
		mRepaintCounter = 0;
		mBgImage = null;
		mAlive = false;
		return this;
	}

	/**
	 * Draws a last frame (the cached background) before releasing; draw errors are printed and
	 * ignored.
	 */
	public Runnable release(Graphics g) {
		try {
			draw(g);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return release();
	}

	public boolean isAlive() {
		return mAlive;
	}

	public void stopRendering() {
		mStopRendering = true;
	}

	public void setDuration(int durationMaximum, int mode) {
		mDurationMode = mode;
		// Resets progress; frame mode counts rendered frames up from zero.
		mDurationCur = 0;

		// time based: start time is taken on the first rendered frame
		if (mDurationMode == MODE_DURATION_MILLISECONDS) {
			mDurationExp = durationMaximum;
			mDurationCur = -1;
		} else
			mDurationExp = durationMaximum;
	}

	public static final long time() {
		return System.currentTimeMillis();
	}

	/**
	 * Returns null in MODE_DIRECT; otherwise returns this after pacing to mDelay.
	 */
	public Runnable render(Graphics g) {
		// One pending repaint is now served.
		if (mRepaintCounter > 0) {
			mRepaintCounter--;
		}

		// increase render counter
		if (mDurationMode == MODE_DURATION_FRAMES) {
			mDurationCur++;
		} else {
			if (mDurationMode == MODE_DURATION_MILLISECONDS) {
				if (mDurationCur < 0)
					mDurationCur = time();
			}
		}

		// render frame
		try {
			draw(g);
		} catch (Exception e) {
			Log.println("e: " + e);
		}

		// direct mode: no sleeping, return null
		if (mDurationMode == MODE_DIRECT)
			return null;

		// estimate paint time and sleep accordingly
		long elapsed = time() - mPtime;
		// Sleeps only the rest of mDelay: delay 40 with 15 ms since the last frame sleeps 25 ms;
		// an overrun skips sleeping.
		long timeToSleep = mDelay - elapsed;
		if (timeToSleep > 0)
			try {
				Thread.sleep(timeToSleep);
			} catch (Exception e) {
			}
		mPtime = time();

		return this;
	}

	public Graphics initBgImage() {
		mBgImageFullSize = false;

		// locally cache background image
		if (mWidth != 0 && mHeight != 0 && needBg()) {
			// The image is enlarged by mBorder on each side: 100x50 with border 4 gives 108x58.
			mBgImage = GraphicsImage.createImage(mWidth + mBorder * 2, mHeight + mBorder * 2, false);
			Graphics bg = mBgImage.getGraphics();
			// Translates so screen position (mX-mBorder, mY-mBorder) lands at the image origin;
			// subtracting the current translation makes this absolute.
			bg.translate(-(mX - mBorder) - bg.getTranslateX(), -(mY - mBorder) - bg.getTranslateY());
			return bg;
		} else
			return null;
	}

	public Graphics initBgImage(int width, int height) {
		// Marks the image as full size so draw() places it at 0,0.
		mBgImageFullSize = true;

		// locally cache background image
		if (width != 0 && height != 0 && needBg()) {
			mBgImage = GraphicsImage.createImage(width, height, false);
			return mBgImage.getGraphics();
		} else
			return null;
	}

	public Image getBgImage() {
		return mBgImage;
	}

	// returns duration since start of animation (in frames or milliseconds)
	private int getDuration() {
		if (mDurationMode == MODE_DURATION_MILLISECONDS) { // uses time duration ?

			// duration may be negative (only positive if run() was called)
			if (mDurationCur < 0)
				return 0;
			else
				return (int) (time() - mDurationCur);
		} else
			return (int) mDurationCur;
	}

	// returns esimtated time (in frames or milliseconds) until end of animation (or numeric problems...)
	public int getRemainingDuration() {
		// Negative once the limit has passed.
		return mDurationExp - getDuration();
	}

	private static double cosAcceleration(double progress) {
		final double pi = 3.141592653589793;

		// Ease in and out: progress 0 maps to 0, 0.5 to 0.5 and 1 to 1, slow at both ends.
		return (Math.cos(-pi + pi * progress * 1.0D) + 1.0D) / 2.0D;
	}

	public double getProgressCos() {
		if (mOnce)
			return 1.0;
		return cosAcceleration(getProgress());
	}

	// returns the estimated progress of the animation (between 0 and one)
	public double getProgress() {
		if (mOnce)
			return 1.0;

		// Example: 300 ms elapsed of 1000 gives 0.3.
		double p = ((double) getDuration()) / (double) mDurationExp;
		if (p > 1.0)
			p = 1.0; // just for security
		return p;
	}

	// returns true if paint time has not been left
	public boolean hasFrame() {
		if (mStopRendering) {
			mAlive = false;
			return mAlive;
		}

		boolean c = getDuration() < mDurationExp;

		// draw at least once in time based mode
		if (!c && !mOnce && mDurationMode == MODE_DURATION_MILLISECONDS) {
			// mOnce forces getProgress() to 1.0, so the extra frame shows the end state.
			mOnce = true;
			c = true;
		}

		mAlive = c;
		return c;
	}

	/**
	 * Base drawing only restores the cached background; overriders can call it first and draw on
	 * top.
	 */
	public void draw(Graphics frame) throws Exception {
		// draw cached bg image
		if (frame != null && mBgImage != null)
			if (mBgImageFullSize)
				frame.drawImage(mBgImage, 0, 0, 0);
			else
				frame.drawImage(mBgImage, mX - mBorder, mY - mBorder, 0);
	}

	// to be overwritten
	public void paint(Graphics frame) {
	}

	// various functions called when animation thread starts
	public void run() {
		// set redraw rect
		if (mCanvas != null && mRepaintCounter <= 0) {
			// The repaint rectangle includes the border on every side.
			int x = mX - mBorder;
			int y = mY - mBorder;
			int width = mWidth + 2 * mBorder;
			int height = mHeight + 2 * mBorder;

			// single time execution of animation?
			if (mSingleTimeExecution) {
				// repaint only needed area
				if (mForceFullRepaint || x < 0 || y < 0 || width <= 0 || height <= 0 || !mAlive)
					mCanvas.repaintAnim();
				else
					mCanvas.repaint(x, y, width, height);
				// Blocks further repaint requests until render() serves this one.
				mRepaintCounter++;
			} else {
				// run animation in this cycle
				while (hasFrame()) {
					// render to screen
					render(null);
					mRepaintCounter++;
				}
				// Clears the bg image and the alive flag once the frames run out.
				release();
			}
		}
	}

	// EVENTS
	protected void pointerGesture(int gesture) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	protected void pointerPressed(int pointer, int x, int y, int viewport) {
	}

	protected void pointerReleased(int pointer, int x, int y, int viewport) {
	}

	protected void pointerDragged(int pointer, int x, int y, int viewport) {
	}

	protected boolean keyCodePressed(int keyCode) {
		return false;
	}

	/**
	 * Returning false skips creating the background image in both initBgImage variants.
	 */
	protected boolean needBg() {
		return true;
	}
}
