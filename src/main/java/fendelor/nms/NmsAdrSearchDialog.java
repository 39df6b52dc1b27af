/*
 * Lets the user tick PIM contacts in a multiple choice list that shows the loaded addresses in
 * pages of VIEW_SIZE rows. Showing the dialog queues a background job through Executor:
 * runSearchNext reloads the address list, finds the first name starting with the search text, and
 * appendNext fills the page from there. Every command first copies the ticked rows of the current
 * page into mSelAdrList, so getSelectedAdr gathers choices across pages. One shared instance is
 * reused by create.
 */
package fendelor.nms;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;
import fendelor.gui.Viewable;
import fendelor.util.Executor;
import fendelor.util.Log;

//#ifdef MESSAGES

/**
 * Multiple choice list of PIM addresses, shown page by page.
 * The selected addresses are collected in getSelectedAdr().
 */
public class NmsAdrSearchDialog extends List
		implements CommandListener, Runnable {

	/**
	 * Number of addresses per page.
	 */
	private final static int VIEW_SIZE=44;
	private final static int RUN_APPEND_NEXT=1;
	private final static int RUN_SEARCH_NEXT=2;

	private final static Command mBackCommand = GuiMaster.BACK_CMD;
	private final static Command mSearchAddressCommand =
		new Command("Suche Adresse", Command.ITEM, 3);

	private final static Command CMD_NEXT =
			new Command("Vorblättern", Command.SCREEN, 1);
	private final static Command CMD_PREVIOUS =
			new Command("Zurückblättern", Command.SCREEN, 1);

	/**
	 * Shared instance; also assigned by the constructor, and used by SearchInputDialog to reach
	 * the dialog.
	 */
	private static NmsAdrSearchDialog This = null;

	private Vector mAdrList;
	private Vector mSelAdrList;

	// View which owns this dialog
	private Viewable mPreView;
	private long mDelay;
	private NMS.Adr []mSelAdr;
	private String mSearchStr;
	/**
	 * mBegin to mEnd (end exclusive) is the range of mAdrList on screen; mSearch is the index of
	 * the first search match, and 0 means start at the top.
	 */
	private int mBegin,mSearch,mEnd;
	/**
	 * Job code for run, read and cleared there.
	 */
	private int mRun;

	/** Resets the shared instance.*/
	public static void initStatic(){
		This = null;
	}
	/**
	 * Clears the selection and the page start, but not mAdrList or mEnd; runSearchNext sets those
	 * before the first page is built.
	 */
	public static NmsAdrSearchDialog create(Viewable pPreWinne) {
		if (This==null) {
			This = new NmsAdrSearchDialog();
		}
		This.mPreView=pPreWinne;
		This.mPreView.setOwner(This);
		This.mSelAdrList=new Vector();
		This.mBegin=0;
		This.mSearch=0;
		return This;
	}

	private NmsAdrSearchDialog() {
		super("Adressen", List.MULTIPLE);

		setTicker(null);

		This = this;
		addCommand(mBackCommand);
		addCommand(mSearchAddressCommand);
		setCommandListener(this);
	}

	public Vector getSelectedAdr(){
		return mSelAdrList;
	}
	/**
	* Collect the selections of the current page and handle the command.
	* @param pCommand the command button.
	* @param pDisplayable the current displayable.
	*/
	public void commandAction(Command pCommand, Displayable pDisplayable) {
		NMS.stopPIMLoading();
		if (NMS.hasPIMList() && mAdrList!=null){
			int size=mAdrList.size();
			// idx is the row on screen and pos the matching index in mAdrList; contains keeps an
			// address from being added twice when the same page is confirmed again.
			for (int pos=mBegin,idx=0;pos<mEnd;pos++,idx++){
				if (isSelected(idx) && pos<size){
					Object o=mAdrList.elementAt(pos);
					if (mSelAdrList.contains(o)==false)	mSelAdrList.addElement(o);
				}
			}
		}
		if (pCommand==mSearchAddressCommand){
			GuiMaster.getDefaultDisplay().setCurrent(
				new SearchInputDialog(this));
		}
		else if (pCommand == CMD_NEXT ){
			appendNext();
		}
		else if (pCommand == CMD_PREVIOUS ){
			appendPrevious();
		}
		else {
			mPreView.hide();
		}
	}

	public void showDisplayable() {
		show(true,0);
	}

	/**
	 * Append next index range but check bounds.
	 */
	private void appendNext() {
		// size holds the count of addresses, and mEnd is capped to it below.
		int size = mAdrList.size();

		if (mEnd>=size) {
			return;
		}
		deleteAll();
		// A search match picks the page start, e.g. a match at 30 gives rows 30 to 43 (mEnd 44),
		// and a match at 100 gives rows 100 to 143.
		if (mSearch>0){
			mBegin=mSearch;
			if (mBegin<=VIEW_SIZE)mEnd=VIEW_SIZE;
			else mEnd=mBegin+VIEW_SIZE;
			mSearch=0;
		}
		else{
			// Without a match the page moves on from mEnd, e.g. 0-44 first, then 44-88; a list of
			// 44 or fewer always starts at 0.
			if (size<=VIEW_SIZE)mEnd=VIEW_SIZE;
			else {
				mBegin=mEnd;
				mEnd+=VIEW_SIZE;
			}
		}
		if (mEnd>size)mEnd=size;

		if (mBegin>0) {
			addCommand(CMD_PREVIOUS);
		} else {
			removeCommand(CMD_PREVIOUS);
		}

		for (int i = mBegin; i < mEnd; i++) {
			NMS.Adr val=(NMS.Adr)mAdrList.elementAt(i);
			append(val.mName, null);
		}
		if (mEnd < size) {
			addCommand(CMD_NEXT);
		} else {
			removeCommand(CMD_NEXT);
		}
		GuiMaster.getDefaultDisplay().setCurrent(this);
	}

	/**
	 * Append previous index range but check bounds.
	 */
	private void appendPrevious() {
		if (mBegin <= 0) {
			return;
		}
		deleteAll();

		// Steps back one page from the current start, e.g. mBegin 88 shows 44 to 87.
		mEnd = mBegin;
		mBegin -= VIEW_SIZE;
		if (mBegin < 0) {
			mBegin = 0;
		}

		if (mBegin > 0) {
			addCommand(CMD_PREVIOUS);
		} else {
			removeCommand(CMD_PREVIOUS);
		}

		for (int i = mBegin; i < mEnd; i++) {
			NMS.Adr val=(NMS.Adr)mAdrList.elementAt(i);
			append(val.mName, null);
		}
		if (mEnd < mAdrList.size()) {
			addCommand(CMD_NEXT);
		} else {
			removeCommand(CMD_NEXT);
		}
		GuiMaster.getDefaultDisplay().setCurrent(this);
	}

	public void run() {
		int run;

		// Cleared before dispatch so a second run without a new request does nothing.
		run = mRun;
		mRun = 0;
		switch (run) {
		case RUN_SEARCH_NEXT:
			runSearchNext();
			break;
		}
	}
	/**
	 * Start search thread.
	 */
	private void searchNext() {
		mRun = RUN_SEARCH_NEXT;
		Executor.exec(this);
	}
	public void runSearchNext() {
		try {
			// Reload the PIM address list.
			mAdrList=NMS.loadPIMAdrList();
			mSearch=0;
			mBegin=0;
			if (mAdrList!=null){
				if (mSearchStr!=null && mSearchStr.length()!=0){
					// Goto the first match.
					for(Enumeration e = mAdrList.elements(); e.hasMoreElements();){
						NMS.Adr val=(NMS.Adr)e.nextElement();
						// mSearchStr is already lowercased, so the match ignores case; after the
						// loop mSearch is the match index, or the list size if no name matched.
						if (val.mName!=null && val.mName.toLowerCase().startsWith(mSearchStr))break;
						mSearch++;
					}
					mSearchStr=null;
				}
				// Equal means no match or an empty list; otherwise mEnd is reset to 0 so the
				// bounds check in appendNext passes.
				if (mAdrList.size()==mSearch){
					AlertBox.showInfo("Kontaktsuche","Kein Kontakt gefunden!");
					return;
				}	else mEnd=mBegin;
				appendNext();
			}
			else {
				This.setTicker(null);
				mPreView.hide();
			}
		}
		catch (Exception e) {
			Log.logErrorNoUi("can't load PIM",e);
			AlertBox.showInfo("Kontaktsuche","Adressen konnten nicht geladen werden!");
		 }
	}

	private void cleanUp() {
		deleteAll();
	}

	private void show(boolean pReload,int pIndex) {
		if (pReload){
			searchNext();
		}
		else{
		 GuiMaster.getDefaultDisplay().setCurrent(this);
		}
	}

	static class SearchInputDialog extends Form
		implements CommandListener {
		// The input form fields.
		private TextField mAddressSearchField;
		private final NmsAdrSearchDialog dialog;

		public SearchInputDialog(final NmsAdrSearchDialog pOwner) {
			super("Suche");
			dialog = pOwner;
			setTicker(null);

			this.addCommand(mBackCommand);
			this.setCommandListener(this);

			mAddressSearchField = new TextField("Adressensuche:", "",
											32, TextField.ANY);
			append(mAddressSearchField);
		}
		/**
		 * Start the search with the entered text.
		 */
		public void commandAction(Command pCommand, Displayable pDisplayable) {
			// The text is trimmed and lowercased for runSearchNext; any command starts the search,
			// and empty text shows the list from the top.
			This.mSearchStr=mAddressSearchField.getString().trim().toLowerCase();
			This.show(true,0);
		}

	 }
}
//#endif
