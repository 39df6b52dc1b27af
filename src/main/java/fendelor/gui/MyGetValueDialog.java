/*
 * A Form with one text field and Back and OK commands. It registers itself as its own listener, so
 * the subclass's commandAction decides what each command does and reads the text through
 * getResult.
 */
package fendelor.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public abstract class MyGetValueDialog extends Form implements CommandListener
{
    // --- constants ----------------------------------------------------------

    public static final Command CMD_BACK   = GuiMaster.BACK_CMD;
    /**
     * A single static instance is shared by all dialogs, so handlers can compare against it by
     * identity.
     */
    public static final Command CMD_OK     = new Command("Ok", Command.OK, 0);

    // --- members ------------------------------------------------------------
    private TextField mTextField = null;

    // --- methods ------------------------------------------------------------
    public String getResult()
    {
        return mTextField.getString();
    }

    public MyGetValueDialog(String title, String label, String text, int size, int constraints)
    {
        super(title);

        addCommand(CMD_BACK);
        addCommand(CMD_OK);

        mTextField = new TextField(label, text, size, constraints);
        append(mTextField);

        setCommandListener(this);
    }

    public MyGetValueDialog(String title, String label, String string)
    {
        // Defaults to at most 128 characters with no input constraint.
        this(title, label, string, 128, TextField.ANY);
    }

    public MyGetValueDialog(String title, String label)
    {
        this(title, label, "");
    }

    public void showDisplayable()
    {
        // Shows the form directly without recording the previous screen, so the subclass has to
        // switch the display back itself.
        GuiMaster.getDefaultDisplay().setCurrent(this);
    }

    public abstract void commandAction(Command cmd, Displayable widget);

    /**
     * Empty hook that subclasses may override.
     */
    public void fetchResult()
    {
    }
}
