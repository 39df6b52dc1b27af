/*
 * Draws an item through the abstract draw(x, y, selected, g). It draws straight onto the target,
 * or, when the platform's images report alpha support, draws once into cached normal and
 * (optionally) selected images and then copies those. drawChecked drops the cache whenever its
 * watch object changes.
 */
package fendelor.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import onyx.microedition.lcdui.ImageEx;

public abstract class BufferedDrawer {

	private Object ChangeWatcher;
	private Image BufferedImageNormal;
	private Image BufferedImageSelected;
	private boolean UseSelectedImage;
	/**
	 * -1 until first probed, then 1 or 0; it is static, so a single probe serves every instance.
	 */
	private static int AlphaDrawingSupported = -1;
	
	public BufferedDrawer(boolean useSelectedImage) {
		UseSelectedImage = useSelectedImage;
	}

	protected abstract void draw(int x, int y, boolean selected, Graphics g) throws Exception;

	public void reset()
	{
		BufferedImageNormal = null;
		BufferedImageSelected = null;
	}
	
	public void drawChecked(final Object newWatchObject, final boolean selected, final Graphics g, final int x, final int y, final int width, final int height) throws Exception
	{
		// A null old or new watch object counts as a change, so passing null rebuilds the images
		// on every call.
		if(ChangeWatcher == null || newWatchObject == null || !ChangeWatcher.equals(newWatchObject))
				{
					reset();
					ChangeWatcher = newWatchObject;
				}
		draw(selected, g, x, y, width, height);
	}
	
	public void draw(final boolean selected, final Graphics g, final int x, final int y, final int width, final int height) throws Exception
	{
		try {
			if (AlphaDrawingSupported == -1) {
				final Image test = Image.createImage(10, 10);
				if (test instanceof ImageEx && ((ImageEx) test).isAlphaSupported()) {
					AlphaDrawingSupported = 1;
				} else {
					AlphaDrawingSupported = 0;
				}
			}
			if (AlphaDrawingSupported == 0) {
				draw(x, y, selected, g);
			} else {
				// Width and height are used only when the cache is built; later calls with other
				// sizes reuse the old images until reset.
				if (BufferedImageNormal == null) {
					BufferedImageNormal = Image.createImage(width, height);
					draw(0, 0, false, BufferedImageNormal.getGraphics());
					if (UseSelectedImage) {
						BufferedImageSelected = Image.createImage(width, height);
						draw(0, 0, true, BufferedImageSelected.getGraphics());
					}
				}
				// Falls back to the normal image when no selected image was built.
				if (selected && BufferedImageSelected != null) {
					g.drawImage(BufferedImageSelected, x, y, Graphics.LEFT|Graphics.TOP);
				} else {
					g.drawImage(BufferedImageNormal, x, y, Graphics.LEFT|Graphics.TOP);
				}
			}
		} catch (final Exception e) {
			// Any failure in the probe, in image creation or in drawing clears the cache, so the
			// next call rebuilds it.
			BufferedImageNormal = null;
			BufferedImageSelected = null;
		}
	}

}
