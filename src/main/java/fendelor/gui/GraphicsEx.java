/*
 * Static drawing helpers over LCDUI Graphics. setPenSize keeps a shared pen width, and drawLine
 * draws a thick line of that width as several one-pixel lines. setAlphaColor delegates to
 * GuiMaster.This.mBackLight when it is set. The path, shadow, anti-alias, perspective and click
 * methods have empty bodies, and hasPathMode returns false.
 */
package fendelor.gui;

import javax.microedition.lcdui.Graphics;

public class GraphicsEx {

  private static int mPenSize = 1;

  public static void setAlphaColor(Graphics g, int a) {
    if (GuiMaster.This.mBackLight == null) return;
    GuiMaster.This.mBackLight.setAlphaColor(g, a);
  }

  public static boolean hasPathMode() {
    return false;
  }

  public static void drawString(Graphics g, String txt, int x, int y, int alignment, int decoration) {}

  public static void drawPath(Graphics g, Path p) {}

  public static void setShadowLayer(Graphics g, boolean b) {}

  public static void setAntiAlias(Graphics g, boolean b) {}

  /**
   * Returns the previous size so that callers can restore it.
   */
  public static int setPenSize(Graphics g, int penSize) {
    int oldPenSize = mPenSize;
    mPenSize = penSize;
    return oldPenSize;
  } // setPenSize

  public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
    drawLine(g, x1, y1, x2, y2, mPenSize);
  }

  public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int penSize) {
    g.drawLine(x1, y1, x2, y2);
    // Extra lines are shifted vertically for flat lines and horizontally for steep ones. They
    // alternate sides, and the offset grows after every second line; for penSize 4 on a flat line
    // the extras sit at y+1, y-1 and y+2.
    if (Math.abs(y1 - y2) < Math.abs(x1 - x2)) { // flacher Winkel
      int offset = 1;
      for (int i = 1; i < penSize; i++) {
        if (i % 2 != 0) {
          g.drawLine(x1, y1 + offset, x2, y2 + offset);
        } else {
          g.drawLine(x1, y1 - offset, x2, y2 - offset);
          ++offset;
        }
      }
    } else {
      int offset = 1;
      for (int i = 1; i < penSize; i++) {
        if (i % 2 != 0) {
          g.drawLine(x1 + offset, y1, x2 + offset, y2);
        } else {
          g.drawLine(x1 - offset, y1, x2 - offset, y2);
          ++offset;
        }
      }
    }
  } // drawLine

  public static void drawPerspectiveOn(Graphics g) {}
  public static void drawPerspectiveOff(Graphics g) {}

  public static void initPerspective(int eyeX, int eyeY, int eyeZ) {}

  public static void click() {}

} // class GraphicsEx
