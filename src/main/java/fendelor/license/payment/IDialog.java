/*
 * Shows a dialog; the outcome goes to the callback with the result hash.
 */
package fendelor.license.payment;

import fendelor.util.MyHashtable;

public interface IDialog {
    public void show(IDialogFinished finished, MyHashtable result);
}
