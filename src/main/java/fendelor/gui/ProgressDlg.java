/*
 * A single shared progress form, obtained through getInstance, with one Cancel command. It is
 * shown non-modally through a ModalDisplayableHelperMe whose auto-hide is off, so pressing Cancel
 * only records the command and leaves the form on screen. Callers poll isCanceled and call hide
 * themselves. mTitle holds the base title so that animateTitle can append the next
 * CharacterAnimation frame without the frames piling up.
 */
package fendelor.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import fendelor.util.ThreadLight;

/**
  * Progress dialog.
  **/
public class ProgressDlg extends Form implements IModalDisplayable
{
    // --- members ------------------------------------------------------------

    /**
     * Helper handling showing, hiding and commands
     **/
    private ModalDisplayableHelperMe mModalHelper = null;

    /**
     * Built with -1 as its last argument; isCanceled tests whether the helper converts the last
     * command to -1.
     */
    private static final myCommandMe CMD_CANCEL = new myCommandMe("Abbrechen", Command.CANCEL, 1, -1);

    static private ProgressDlg This = null;

    private String mTitle = null;

    private String[] mAnimationCharacters =
        {
            "<->          ",
            "<-->         ",
            "<--->        ",
            "<---->       ",
            "<----->      ",
            "<------>     ",
            "<------->    ",
            "<-------->   ",
            "<--------->  ",
            "<----------> ",
            "<----------->",
            "<----------> ",
            "<--------->  ",
            "<-------->   ",
            "<------->    ",
            "<------>     ",
            "<----->      ",
            "<---->       ",
            "<--->        ",
            "<-->         "
        };

    private CharacterAnimation mAnimation = null;

    private ThreadLight mAnimationThread = null;

    private boolean mVisible = false;

    // --- methods ------------------------------------------------------------

    public ProgressDlg()
    {
        super("");
        setTicker(null);
        mModalHelper = new ModalDisplayableHelperMe(this, true);

        addCommand(CMD_CANCEL);
        // With auto-hide off, Cancel does not close the dialog; hide must be called explicitly.
        mModalHelper.setAutoHide(false);
        mAnimation = new CharacterAnimation(mAnimationCharacters);
    }

    /**
     * Resets the shared instance.
     **/
    public static void initStatic()
    {
        // Drops the shared instance so that the next getInstance builds a fresh one.
        This = null;
    }

    private void startAnimationThread()
    {
        if(mAnimationThread != null)
            return;
    }

    public int convertCommand2Id(Command cmd)
    {
        return -98;
    }

    public void setTitle(String title)
    {
        // Keeps the plain title for animateTitle, which passes the decorated title to
        // super.setTitle only.
        mTitle = title;
        super.setTitle(title);
    }

    private void animateTitle()
    {
        super.setTitle(mTitle + " " + mAnimation.getNextChar());
    }

    public void setInfo(String info)
    {
        // Replaces all form contents with the single info string.
        deleteAll();
        append(info);
    }

    public void show(String title)
    {
        startAnimationThread();
        mVisible = true;
        setTitle(title);
        mModalHelper.showDisplayable();
    }

    public void showDisplayable()
    {
        startAnimationThread();
        mVisible = true;
        mModalHelper.showDisplayable();
    }

    public void hide()
    {
        mVisible = false;
        mModalHelper.hide();
    }

    /**
     * Use showDisplayable() instead!
     **/
    public int showModal()
    {
        // Always throws; the helper's showModal would block the caller on this form.
        throw new RuntimeException("It does not make much sense to display a ProgressDlg modal.");
    }

    public boolean isCanceled()
    {
        return mModalHelper.getLastExecutedCommandId() == -1;
    }

    public static ProgressDlg getInstance()
    {
        if(This == null)
            This = new ProgressDlg();

        return This;
    }
}
