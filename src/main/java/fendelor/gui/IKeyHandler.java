/*
 * Handles one key code and returns an int result.
 */
package fendelor.gui;

public interface IKeyHandler {
  public int keyAction(int keyCode);
}
