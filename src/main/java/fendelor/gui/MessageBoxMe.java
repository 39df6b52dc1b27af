/*
 * Shows a message in a Form with command buttons chosen by type, and passes showing, hiding and
 * the blocking wait to a ModalDisplayableHelperMe that registers its own command listener. The
 * static helpers build a box and block in showModal until a command arrives. Because
 * convertCommand2Id here returns a negative value, the helper turns the command into an id through
 * myCommandMe's conversion.
 */
package fendelor.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

public class MessageBoxMe extends Form implements IModalDisplayable
{
	public static final int MB_OK = 0;
	public static final int MB_OKCANCEL = 1;
	public static final int MB_YESNO = 2;
	public static final int MB_EMPTY = 99;

	/**
	 * These command instances are static, so all boxes share them.
	 */
	private static final myCommandMe CMD_CANCEL = new myCommandMe("Abbrechen", Command.CANCEL, 1, -1);
	private static final myCommandMe CMD_OK = new myCommandMe("Ok", Command.OK, 1, 1);

	private static final myCommandMe CMD_YES = new myCommandMe("Ja", Command.SCREEN, 1, 2);
	private static final myCommandMe CMD_NO = new myCommandMe("Nein", Command.SCREEN, 1, 3);

	private ModalDisplayableHelperMe mModalHelper = null;

	public MessageBoxMe(String message, String title, int type)
	{
		super(title);
		append(message);

		switch(type)
		{
		// Execution falls through, so MB_OKCANCEL adds Cancel and then OK.
		case MB_OKCANCEL:
			addCommand(CMD_CANCEL);

		case MB_OK:
			addCommand(CMD_OK);
			break;

		case MB_YESNO:
			addCommand(CMD_YES);
			addCommand(CMD_NO);
			break;
		
		case MB_EMPTY:
			// do nothing
			break;
			
		default:
			// An unknown type throws before the helper exists.
			throw new RuntimeException("Unkown type " + type);
		}

		mModalHelper = new ModalDisplayableHelperMe(this, true);
	}

	public int convertCommand2Id(Command cmd)
	{
		// A negative result makes the helper fall back to myCommandMe.convertCommand2Id.
		return -98;
	}

	public void showDisplayable()
	{
		mModalHelper.showDisplayable();
	}

	public void hide()
	{
		mModalHelper.hide();
	}

	public int showModal()
	{
		return mModalHelper.showModal();
	}

	public static int showInfoBox(String message)
	{
		MessageBoxMe box = new MessageBoxMe(message, "Information", MB_OK);
		return box.showModal();
	}

	public static int showErrorBox(String message)
	{
		MessageBoxMe box = new MessageBoxMe(message, "Fehler", MB_OK);
		return box.showModal();
	}

	/**
	 * Unlike showErrorBox, this displays the box without waiting and returns 0 at once.
	 */
	public static int showErrorBoxDb(String message)
	{
		MessageBoxMe box = new MessageBoxMe(message, "Fehler", MB_OK);
		box.showDisplayable();
		return 0;
	}

	public static int showYesNoBox(String message, String title)
	{
		MessageBoxMe box = new MessageBoxMe(message, title, MB_YESNO);

		return box.showModal();
	}

	public static int showOkCancelBox(String message, String title)
	{
		MessageBoxMe box = new MessageBoxMe(message, title, MB_OKCANCEL);
		return box.showModal();
	}
}
