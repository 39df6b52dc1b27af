/*
 * Lets an item expose an identifying object through getId.
 */
package fendelor.gui;

public interface IIdentifyItem {
  public Object getId();
}
