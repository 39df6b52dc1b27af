/*
 * Draws a light grey horizontal line of width mW, mY pixels below the given origin.
 */
package fendelor.gui.doc;

import javax.microedition.lcdui.Graphics;

class SeparatorElement extends Element {
  int mY = 0;
  int mW = 0;

  SeparatorElement(int y, int w) {
    mY = y;
    this.mW = w;
  }

  public void draw(int x, int y, Graphics g) {
    g.setColor(0xd0d0d0);
    g.drawLine(x, y + mY, x + mW, y + mY);
  }
}
