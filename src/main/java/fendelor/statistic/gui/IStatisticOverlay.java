/*
 * Declares the drawing, sizing and on/off contract for a statistics overlay.
 */
package fendelor.statistic.gui;

import javax.microedition.lcdui.Graphics;

public interface IStatisticOverlay {

	
	public void draw(Graphics pG);
	public void initSize(int pHight, int pWidht);
	public void enable(boolean pSetOn);
	public boolean isEnabled();
}
