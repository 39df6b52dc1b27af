/*
 * Builds an LCDUI form whose items report string values under ids, shows it in place of the
 * current screen, and reports the outcome to an IDialogFinished callback. show stores the callback
 * and the shared result hash, runs the pre-actions, then switches the display. On Ok each IDlgItem
 * is read and checked and its value is stored under the form id plus the item id; then the
 * post-actions run, the previous screen is restored and FINISHED_OK is sent. Cancel restores the
 * screen and sends FINISHED_ERR with no result.
 */
package fendelor.license.payment;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import fendelor.gui.GuiMaster;
import fendelor.util.Log;
import fendelor.util.MyHashtable;
import fendelor.util.StringHelper;

public class DlgForm extends Form implements IDialog, CommandListener {

    /**
     * Contract for form items that contribute a value; getValue throws with a user-facing message
     * when the input is not acceptable.
     */
    interface IDlgItem {
        String getID();
        String getValue() throws Exception;
    }

    public String mId;
    /**
     * Lists of DlgActionBase run in order, before showing and after an accepted Ok; null means no
     * actions.
     */
    public Vector mPreActions;
    public Vector mPostActions;

    private IDialogFinished mFinishedCb;
    /**
     * Screen that was current before this form, restored by hide; it stays null until show runs,
     * so hide before show changes nothing.
     */
    private Displayable mPrevDisplayAble;
    private Command mOkCommand = new Command("Ok", Command.OK, 1);
    private Command mCancelCommand = new Command("Abbrechen", Command.CANCEL, 2);
    /**
     * Result hash handed in by show; it is shared with the actions and filled on Ok.
     */
    protected MyHashtable mResultHash;

    public DlgForm(String id, String title) {
        super(title);
        setTicker(null);
        mId = id;

        addCommand(mOkCommand);
        addCommand(mCancelCommand);
        setCommandListener(this);
    }

    public void show(IDialogFinished finished, MyHashtable result) {
        mFinishedCb = finished;
        mResultHash = result;
        // Pre-actions run before the display switch, so they can still change the items before the
        // user sees them.
        executeActions(mPreActions);
        // Capturing the current screen before setCurrent(this) is what lets hide return to it.
        mPrevDisplayAble = GuiMaster.getInstance().mDefaultDisplay.getCurrent();
        GuiMaster.getInstance().mDefaultDisplay.setCurrent(this);
    }

    public void hide() {
        if (mPrevDisplayAble != null) {
            GuiMaster.getInstance().mDefaultDisplay.setCurrent(mPrevDisplayAble);
        }
    }

    public void onMoreData(MyHashtable result) {
    }

    /**
     * Scans items in display order and returns the first IDlgItem whose id matches, or null;
     * DlgChoiceOption entries are not form items, so they are never found here.
     */
    public IDlgItem findDlgItem(String id) {
        int count = size();
        for (int idx = 0; idx < count; idx++) {
            Item item = get(idx);
            if (item instanceof IDlgItem) {
                IDlgItem dlgItem = (IDlgItem)item;
                if (dlgItem.getID().equals(id)) {
                    return dlgItem;
                }
            }
        }
        return null;
    }
    
    /**
     * Does nothing when show was given no callback.
     */
    protected void sendFinish(int code, MyHashtable result) {
        if (mFinishedCb != null) {
            mFinishedCb.onDialogFinished(code, result);
        }
    }

    /**
     * Each action is pointed at this form and the current mResultHash right before it runs, so an
     * action always sees the form that is running it.
     */
    private void executeActions(Vector actions) {
        if (actions == null) {
            return;
        }
        int count = actions.size();
        for (int idx = 0; idx < count; idx++) {
            DlgActionBase action = (DlgActionBase)actions.elementAt(idx);
            action.mDlg = this;
            action.mHash = mResultHash;
            action.run();
        }
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c == mOkCommand) {
            // Falls back to a fresh hash when show got none; the actions still receive
            // mResultHash, not this local one.
            MyHashtable result = mResultHash;
            if (result == null) {
                result = new MyHashtable();
            }
            try {
                int count = size();
                for (int idx = 0; idx < count; idx++) {
                    Item item = get(idx);
                    if (item instanceof IDlgItem) {
                        IDlgItem dlgItem = (IDlgItem)item;
                        // Key is the form id, a dot, then the item id: form "pay" with field
                        // "email" stores under "pay.email". A failing getValue stops the loop, so
                        // values of earlier items stay in the hash while the form remains shown.
                        result.put(mId + "." + dlgItem.getID(), dlgItem.getValue());
                    }
                }
                // Post-actions run before hide and the callback; if one throws, the form stays
                // shown and no finish is sent.
                try {
                    executeActions(mPostActions);
                    hide();
                    sendFinish(IDialogFinished.FINISHED_OK, result);
                } catch (Exception e) {
                    Log.logError("0164 Fehler beim Lizenz beziehen!", e);
                }
            } catch (Exception ex) {
                // Validation messages from getValue end up here; the form stays on screen for the
                // user to correct the input.
                Log.logError("0167 Fehlerhafte Eingabe!", ex);
            }
        } else {
            // Any command other than Ok ends the dialog with FINISHED_ERR and no result.
            hide();
            sendFinish(IDialogFinished.FINISHED_ERR, null);
        }
    }

    /**
     * Text item with an optional check of the entered text, limited to 256 characters with no
     * input constraints.
     */
    static class DlgTextField extends TextField implements IDlgItem {

        public String mId;
        public String mExpectedValue;
        private String mLabel;
        private String mShortLabel;

        public DlgTextField(String id, String dlgText, String defVal, String expectedValue, String shortLabel) {
            super(dlgText, defVal, 256, 0);
            mId = id;
            mLabel = dlgText;
            mShortLabel = shortLabel;
            mExpectedValue = expectedValue;
        }
        
        public String getID() {
            return mId;
        }

        public String getValue() throws Exception {
            String text = getString();
            // A null or empty expected value means no check; "*" means any non-empty text;
            // anything else must match exactly, so expected "1234" with entry "1243" throws naming
            // both.
            if ((mExpectedValue != null) && (mExpectedValue.length() > 0)) {
                if (mExpectedValue.equals("*")) {
                    if (text.length() == 0) {
                        throw new Exception("Bitte gib für \"" + mShortLabel + "\" einen Wert ein!");
                    }
                } else if (!mExpectedValue.equals(text)) {
                    throw new Exception("Der eingegebene Wert \"" + text + "\" für \"" + mShortLabel + "\" stimmt nicht mit dem erwarteten Wert \"" + mExpectedValue + "\" überein!");
                }
            }
            return text;
        }
    }

    /**
     * Choice item that keeps its DlgChoiceOption objects alongside the ChoiceGroup entries so
     * selections can be mapped back to option ids.
     */
    static class DlgChoice extends ChoiceGroup implements IDlgItem {

        public String mId;
        private Vector mItems = new Vector();
        private String mLabel;
        private String mShortLabel;

        public DlgChoice(String id, String label, int choiceType, String shortLabel) {
            super(label, choiceType);
            mId = id;
            mLabel = label;
            mShortLabel = shortLabel;
        }

        /**
         * Stores the ChoiceGroup index in the option before keeping it, so getValue can test
         * isSelected on it; only options added through this method are counted.
         */
        public int append(DlgChoiceOption option) {
            option.mItemIdx = append(option.mText, null);
            mItems.addElement(option);
            return option.mItemIdx;
        }

        public String getID() {
            return mId;
        }

        /**
         * Returns the ids of all selected allowed options joined by "@"; throws the "0168" message if none is selected.
         */
        public String getValue() throws Exception {
            String selection = null;
            int count = mItems.size();
            for (int idx = 0; idx < count; idx++) {
                DlgChoiceOption option = (DlgChoiceOption)mItems.elementAt(idx);
                // Not-allowed options are skipped even when selected, so a selection made only of
                // them still throws.
                if (option.mNotAllowed) {
                    continue;
                }
                if (isSelected(option.mItemIdx)) {
                    if (selection == null) {
                        selection = option.mId;
                    } else {
                        selection = selection + "@" + option.mId;
                    }
                }
            }
            if (selection == null) {
                throw new Exception(StringHelper.replaceVariables("0168 Bitte wähle für \"@\" einen Wert aus!", new String[] {mShortLabel}));
            }
            return selection;
        }
    }

    /**
     * Data holder for one choice entry; its own getValue returns null because DlgChoice builds the
     * value from the option ids.
     */
    static class DlgChoiceOption implements IDlgItem {

        public String mId;
        public String mText;
        public boolean mNotAllowed;
        /**
         * Index inside the owning ChoiceGroup, set by DlgChoice.append.
         */
        int mItemIdx;

        public DlgChoiceOption(String id, String text, boolean notAllowed) {
            mId = id;
            mText = text;
            mNotAllowed = notAllowed;
        }

        public String getID() {
            return mId;
        }

        public String getValue() throws Exception {
            return null;
        }
    }

}
