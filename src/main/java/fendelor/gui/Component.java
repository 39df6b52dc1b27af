/*
 * Contract for a GUI element that can be drawn and take input: draw paints it, initSize gives its
 * area, key and pointer callbacks deliver input, and setEnabled and isEnabled switch it on and
 * off.
 */
package fendelor.gui;

import javax.microedition.lcdui.Graphics;

public interface Component {

  public boolean draw(Graphics g) throws Exception;

  public int keyAction(int keyCode,
                       int nDownTimes);

  public void initSize(int w, int h);

  public String getTxt();

  public void update();

  public boolean pointerPressed(int x, int y);

  public boolean pointerReleased(int x, int y);

  public boolean pointerDragged(int x, int y);

  public void pointerPressed(int choiceIdx, int lvlsUp, int x, int y);

  public void pointerReleased(int choiceIdx, int lvlsUp, int x, int y);

  public void pointerDragged(int choiceIdx, int lvlsUp, int x, int y);

  public void setEnabled(boolean e);

  public boolean isEnabled();

}
