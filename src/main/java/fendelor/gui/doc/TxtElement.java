package fendelor.gui.doc;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import fendelor.gui.GuiMaster;

class TxtElement extends Element {
  String mTxt;

  Font   mFont;

  int    mColor, mX, mY, mW, mH;

  TxtElement(int x, int y, int w, int h, String txt, Font font, int color) {
    mFont = font;
    mTxt = txt;
    mColor = color;
    this.mX = x;
    this.mY = y;
    this.mW = w;
    this.mH = h;
    // The underlined medium font marks link text, which is always drawn blue.
    if (mFont == GuiMaster.FONT_MEDIUM_UNDERLINED) {
      mColor = 0x0000ff;
    }
  }

  void drawBg(int x, int y, Graphics g) {
    g.setColor(0xd0d0d0);
    // The grey highlight sits 1 px right and 2 px down and is 1 px shorter than the text box.
    g.fillRect(mX + x + 1, mY + y + 2, mW + 1, mH - 1);
    draw(x, y, g);
  }

  public void draw(int x, int y, Graphics g) {
    g.setColor(mColor);
    g.setFont(mFont);
    // Text is drawn with a 2 px left indent.
    g.drawString(mTxt, mX + 2 + x, mY + y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Compares with this element. Not really the meaning of equal(), should be cleaned up later.
   * 
   * @param e
   *          element to compare
   * @return true if the other element uses the same font
   */
  public boolean equals(TxtElement e) {
    // This overloads equals and does not override it, so calls through an Object-typed argument do
    // not reach it; only font identity is compared.
    return (e == null) ? false : (mFont == e.mFont);
  }

  public String toString() {
    return mTxt;
  }
}
