/*
 * A layer that a LayerCanvas draws and passes input to. Most methods forward to that canvas, whose
 * current layer, screen size and running animation all layers share. A layer built with the
 * no-argument constructor points at GuiMaster's default canvas but is added only when
 * showDisplayable runs; the constructor that takes a canvas adds the layer at once. Repaint
 * requests are dropped while the canvas has an animation running, and subclasses override the
 * empty event and paint hooks.
 */
package fendelor.gui;

import javax.microedition.lcdui.Graphics;

import fendelor.apps.common.PhoneInfo;

public abstract class CanvasLayer {

	protected LayerCanvas mCanvas;

	// nicer names for the most important keys
	public static int SOFT1 = PhoneInfo.getPhone().mSOFT1;
	/**
	 * Read from PhoneInfo once, when the class is loaded, and shared by all layers.
	 */
	public static int SOFT2 = PhoneInfo.getPhone().mSOFT2;

	// if this flag is set, the canvas is cleared with mBackgroundColor before rendering the layer
	public boolean mClearBackground;

	// this color is used for background clearing
	public int mBackGroundColor = 0xFFFFFF;

	protected int mLastPointerPressedLocationX;
	protected int mLastPointerPressedLocationY;

	public boolean isVisible() {
		// True only while the canvas itself is visible and this layer is one of its layers.
		return mCanvas.isVisible() && mCanvas.contains(this);
	}

	/**
	 * Adds the layer if it is absent, then makes GuiMaster's default canvas current; that canvas
	 * is mCanvas only for layers that kept the default.
	 */
	public void showDisplayable() {
		if (!mCanvas.contains(this))
			mCanvas.add(this);
		GuiMaster.getDefaultDisplay().setCurrent(GuiMaster.getInstance().mLayerCanvas);
		repaint();
	}

	public void hideDisplayable() {
		if (mCanvas.contains(this))
			mCanvas.remove(this);
	}

	public void hide() {
		remove();
		repaint();
	}

	public boolean hasBg() {
		return mCanvas.hasBg();
	}

	public boolean setBg(Object o) {
		return mCanvas.setBg(o);
	}

	public boolean setFg(Object o) {
		return mCanvas.setFg(o);
	}

	public boolean isCurrent() {
		return mCanvas.mCurLayer == this;
	}

	protected CanvasLayer() {
		// reference default LayerCanvas
		mCanvas = GuiMaster.getInstance().mLayerCanvas;
	}

	protected CanvasLayer(LayerCanvas canvas) {
		mCanvas = canvas;

		// add this layer
		mCanvas.add(this);
	}

	public void remove() {
		// Removes the layer from GuiMaster's default canvas, not from mCanvas.
		GuiMaster.getInstance().mLayerCanvas.remove(this);
	}

	// OVERWRITTEN EVENT ROUTINES
	protected void keyPressed(int keyCode) {
	}

	protected void keyRepeated(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void pointerGesture(int gesture) {
	}

	public boolean pointerPressed(int x, int y) {
		return false;
	}

	public boolean pointerReleased(int x, int y) {
		return false;
	}

	public boolean pointerDragged(int x, int y) {
		return false;
	}

	protected void pointerPressed(int pointer, int x, int y, int viewport) {
	}

	protected void pointerReleased(int pointer, int x, int y, int viewport) {
	}

	protected void pointerDragged(int pointer, int x, int y, int viewport) {
	}

	protected float pointerXSpeed() {
		return mCanvas.mTouchSpeedCalculator.pointerXSpeed();
	}

	protected float pointerYSpeed() {
		return mCanvas.mTouchSpeedCalculator.pointerYSpeed();
	}

	protected void paint(Graphics g) {
		// Fills the whole screen size reported by the canvas with mBackGroundColor, white by
		// default, before subclasses draw over it.
		if (mClearBackground) {
			g.setColor(mBackGroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	// CANVAS FUNCTIONAILITY
	public boolean contains(CanvasLayer cl) {
		return mCanvas.contains(cl);
	}

	public final boolean hasPointerClickEvents() {
		return mCanvas.hasPointerClickEvents();
	}

	public final boolean hasPointerEvents() {
		return mCanvas.hasPointerEvents();
	}

	public final boolean hasPointerMotionEvents() {
		return mCanvas.hasPointerMotionEvents();
	}

	public final boolean hasRepeatEvents() {
		return mCanvas.hasRepeatEvents();
	}

	public final int getKeyCode(int gameAction) {
		return mCanvas.getKeyCode(gameAction);
	}

	public final String getKeyName(int keyCode) {
		return mCanvas.getKeyName(keyCode);
	}

	public final int getGameAction(int keyCode) {
		return mCanvas.getGameAction(keyCode);
	}

	protected void initSize() {
	}

	protected boolean isNewScreenSize() {
		return mCanvas.mNewScreenSize;
	}

	public final int getHeight() {
		return mCanvas.mScreenHeight;
	}

	public final int getWidth() {
		return mCanvas.mScreenWidth;
	}

	public final void repaint(int x, int y, int width, int height) {
		if (mCanvas.mAnimationRunning == null)
			mCanvas.repaint(x, y, width, height);
	}

	public final void repaint() {
		if (mCanvas.mAnimationRunning == null)
			mCanvas.repaint();
	}

	public final void repaintSerially() {
		if (mCanvas.mAnimationRunning == null)
			mCanvas.repaintSerially();
	}

	public final void serviceRepaints() {
		if (mCanvas.mAnimationRunning == null)
			mCanvas.serviceRepaints();
	}

	public void setFullScreenMode(boolean fullScreen) {
		mCanvas.setFullScreenMode(fullScreen);
	}

	public boolean isShown() {
		return mCanvas.isShown();
	}

	public final void setDisplayable(LayerCanvas canvas) {
		// Only swaps the reference; it neither removes the layer from the old canvas nor adds it
		// to the new one.
		mCanvas = canvas;
	}

	public final LayerCanvas getDisplayable() {
		return mCanvas;
	}

	public boolean isAnimationRunning() {
		return mCanvas.isAnimationRunning();
	}

	public void setAnimation(Animation a) {
		mCanvas.setAnimation(a);
	}

	public Animation getAnimation() {
		return mCanvas.getCurrentAnimation();
	}

	public void stopAnimation() {
		mCanvas.stopAnimation();
	}

	public void showNotify() {
	}

	public void hideNotify() {
	}
}
