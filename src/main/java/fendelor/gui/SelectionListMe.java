package fendelor.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Erlaubt bis zur Selektion eines Eintrags innerhalb einer Auswahlliste
 * mit der modal-Methode zu warten.
 *
 */

public class SelectionListMe extends List
{
	/**
	 * Standard-Befehl, um Eintrag auszuwählen
	 */
	public static final myCommandMe CMD_SELECT =
		new myCommandMe("Auswählen",Command.ITEM,1,0x4);
	/**
	 * Standard-Befehl, um Auswahl abzubrechen
	 */
	public static final myCommandMe CMD_CANCEL =
		new myCommandMe("Abbrechen",Command.CANCEL,2,-1);
	private String[] mItems=null;
	
	public int convertCommand2Id (Command pCmd)
	{
		// The list's own select command maps to 0x04, the same id as CMD_SELECT, so both count as
		// a selection; any other command gives -98.
		if (pCmd == List.SELECT_COMMAND)
			return 0x04;
		else return -98;
	}
	/**
	 * Konstruktor mit Menü-Einträgen
	 * @param pTitle Titel der Dialogbox
	 * @param pStr Liste der Einträge
	 */
	public SelectionListMe(String pTitle, String pStr[])
	{
		this(pTitle,pStr,null);
	}
	/**
	 * Konstruktor mit Menü-Einträgen und Icons
	 * @param pTitle Titel der Dialogbox
	 * @param pStr Liste der Einträge
	 * @param pImage Icon der Einträge
	 */
	public SelectionListMe(String pTitle, String pStr[], Image pImage[])
	{
		this(pTitle,pStr,pImage,true);
	}
	public SelectionListMe(String pTitle, String pStr[], Image pImage[], boolean pModal)
	{
		super(pTitle,List.IMPLICIT,pStr,pImage);
		this.mItems = pStr;
		if (pModal)
		{
			// Non-modal lists get neither command, so selecting an entry then uses the list's
			// default select command.
			super.setSelectCommand(CMD_SELECT);
			super.addCommand(CMD_CANCEL);
		}
		mModalHelper = new ModalDisplayableHelperMe(this,pModal);
	}
	
	protected 	ModalDisplayableHelperMe mModalHelper = null;
	public void show(Displayable pParent) { mModalHelper.show(pParent); }
	public void showDisplayable () { mModalHelper.showDisplayable(); }
	public void showDirect () { mModalHelper.showDirect(); }
	public void hide() { mModalHelper.hide();	}

	/**
	 * Zeigt den Dialog an und wartet bis einer der Einträge ausgewaehlt wurde.
	 * @return Index des ausgewählten Eintrags, das Ergebnis des Dialogs wenn
	 * kein Eintrag ausgewählt wurde, oder -1 wenn der Eintrag nicht gefunden wurde
	 */
	public int showModal()
	{
		int ln = mModalHelper.showModal();
		// Only helper result 4 means an entry was chosen; any other result, such as -1 for
		// CMD_CANCEL, is returned unchanged.
		if (ln != 4)
			return ln;
		int idx = getSelectedIndex();
		if (mItems != null)
		{
			String txt = this.getString(idx);
			// Common case: the entry at the selected index still has the same text as in the
			// constructor array.
			if (txt.equals(mItems[idx]))
				return idx;
			// Index über den Text des Eintrags korrigieren
			for (int i=0; i < mItems.length; i++)
				if (txt.equals(mItems[i]))
					return i;
		}
		// Reached when no item array was given or the selected text matches none of the original
		// entries.
		return -1;
	}
	/**
	 * Zeigt eine Auswahlliste mit dem angegebenen Titel und Items an
	 * @param pTitle Titel der Auswahlliste
	 * @param pItems Liste der Einträge
	 * @return Ergebnis von {@link #showModal()}
	 */
	public static int showSelectionList(String pTitle, String pItems[])
	{
		return new SelectionListMe(pTitle,pItems).showModal();
	}
	public static int showSelectionList(String pTitle, String pItems[], Image pImages[])
	{
		return new SelectionListMe(pTitle,pItems,pImages).showModal();
	}

}
