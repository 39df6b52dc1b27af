/*
 * Callback for dialog outcomes: code is FINISHED_OK, FINISHED_ERR or FINISHED_MORE_DATA, and the
 * result may be null.
 */
package fendelor.license.payment;

import fendelor.util.MyHashtable;

public interface IDialogFinished {
    public final static int FINISHED_OK = 0;
    public final static int FINISHED_ERR = 1;
    public final static int FINISHED_MORE_DATA = 2;
    public void onDialogFinished(int code, MyHashtable result);
}
