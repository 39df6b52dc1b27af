/*
 * Callback for selecting or deselecting an item at an index.
 */
package fendelor.gui;

public interface IWmItemSelectListener {
  public boolean onItemSelected(boolean      bSelected,
                                Object       item,
                                int          itemIndex);
}
