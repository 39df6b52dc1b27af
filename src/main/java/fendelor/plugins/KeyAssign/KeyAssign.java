/*
 * Plugin whose state is built in a set order: init stores the application and registers one hidden
 * integer property per command id plus the menu entry. showList then builds mList and mCmds, whose
 * rows share indexes, and commandAction and keyPressed both read them, so the list must have been
 * shown before either runs. Choosing Assign sets mAssignCmd and switches to this canvas as the
 * prompt. keyPressed stores the key and rebuilds the list, while keyAction reads the same
 * properties on every map key.
 */
package fendelor.plugins.KeyAssign;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import fendelor.apps.common.IAppCommand;
import fendelor.apps.common.IApplication;
import fendelor.apps.common.IMenuCallback;
import fendelor.gui.AlertBox;
import fendelor.gui.CanvasLayer;
import fendelor.gui.GuiMaster;
import fendelor.gui.IKeyHandler;
import fendelor.lang.StringTable;
import fendelor.util.Executor;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;

/**
 * Plugin that puts the registered app commands on phone keys. The map canvas finds it as
 * component "KeyAssign" and hands every pressed key to keyAction. The screen "Befehle/Tasten"
 * (a command of the properties screen) lists the commands; the canvas itself is the
 * "Bitte Taste Drücken" prompt. The key of command id N is kept in property "keyassign.N".
 */
public class KeyAssign extends Canvas implements IKeyHandler, IMenuCallback, CommandListener
{
    private static final String PROPERTY_PREFIX = "keyassign.";

    /**
     * Set by init and cleared by uninit; keyAction, runCommand and showList all read it, so init
     * must run first.
     */
    static IApplication mApp;
    private static KeyAssign mInst;

    /**
     * Created once so commandAction can tell them apart with ==.
     */
    private static final Command CMD_EXECUTE = new Command(StringTable.mKeyAssign_Execute, Command.ITEM, 1);
    private static final Command CMD_ASSIGN = new Command(StringTable.mKeyAssign_AssignKey, Command.ITEM, 2);
    private static final Command CMD_REMOVE = new Command(StringTable.mKeyAssign_RemoveKey, Command.ITEM, 3);
    private static final Command CMD_INFO = new Command(StringTable.mKeyAssign_Info, Command.ITEM, 4);

    private List mList;
    /** One command per id, in the order of the list entries. */
    private IAppCommand[] mCmds;
    /** The command the prompt assigns a key to. */
    private IAppCommand mAssignCmd;

    public static String getPluginName()
    {
        return "KeyAssign";
    }

    public static void init(IApplication app) throws Exception
    {
        mApp = app;
        mInst = new KeyAssign();
        for (int i = 0; i < mApp.getAppCommandCount(); i++)
        {
            // Every listed command gets a property, with "" as its default and no editing on the
            // properties screen; commands sharing an id register the same name again.
            PropertyManagerMe.getInstance().setPropertyTypeInfo(
                PROPERTY_PREFIX + mApp.getAppCommand(i).getId(), "",
                new PropertyTypeInfo(0, PropertyTypeInfo.TYPE_INTEGER, PropertyTypeInfo.FLAG_NO_EDIT));
        }
        // The menu entry's callback is mInst, so selecting it reaches onMenuItemSelected.
        mApp.getPropertyMenu().addMenuItem(StringTable.mKeyAssign_KeyAssign, null, mInst, null);
        mApp.registerComponent(getPluginName(), mInst);
    }

    public static void uninit(IApplication app)
    {
        mApp = null;
        mInst = null;
    }

    private KeyAssign()
    {
        addCommand(GuiMaster.BACK_CMD);
        setCommandListener(this);
    }

    /**
     * Runs the command(s) the key is assigned to; returns 1 when the key was used, else 0.
     */
    public int keyAction(int keyCode)
    {
        try
        {
            // Stops at the first command whose stored key matches. runCommand then runs every
            // command with that id, so one key triggers all copies of a command.
            for (int i = 0; i < mApp.getAppCommandCount(); i++)
            {
                IAppCommand cmd = mApp.getAppCommand(i);
                if (getKey(cmd.getId()) == keyCode)
                {
                    runCommand(cmd.getId());
                    return 1;
                }
            }
        }
        catch (Exception e)
        {
            // A property read that fails is logged without UI and the key counts as unused (0).
            Log.logErrorNoUi("KeyAssign", e);
        }
        return 0;
    }

    /**
     * Runs every registered command with this id (each map canvas registers its own).
     */
    private void runCommand(int id)
    {
        for (int i = 0; i < mApp.getAppCommandCount(); i++)
        {
            final IAppCommand cmd = mApp.getAppCommand(i);
            if (cmd.getId() != id) continue;
            // A command that is itself Runnable is handed over as is. Any other command is wrapped
            // so that execute gets the command as its argument and its exceptions are only logged.
            if (cmd instanceof Runnable)
                Executor.exec((Runnable) cmd);
            else
                Executor.exec(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            cmd.execute(cmd);
                        }
                        catch (Exception e)
                        {
                            Log.logErrorNoUi("processKey", e);
                        }
                    }
                });
        }
    }

    private static int getKey(int id) throws Exception
    {
        return PropertyManagerMe.getInstance().getPropertyInt(PROPERTY_PREFIX + id);
    }

    private static void setKey(int id, int keyCode) throws Exception
    {
        // 0 means "no key" and is stored as an empty string; keyName shows 0 as no key.
        PropertyManagerMe.getInstance().setProperty(PROPERTY_PREFIX + id,
            keyCode == 0 ? "" : String.valueOf(keyCode));
    }

    /** The "Befehle/Tasten" entry of the properties screen. */
    public void onMenuItemSelected(Object ctx)
    {
        showList(0);
    }

    private void showList(int selected)
    {
        // Keeps only the first command of each id, in registration order. For example, ids 3, 5, 3
        // give mCmds = [3, 5] and two list rows.
        IAppCommand[] cmds = new IAppCommand[mApp.getAppCommandCount()];
        int n = 0;
        for (int i = 0; i < cmds.length; i++)
        {
            IAppCommand cmd = mApp.getAppCommand(i);
            boolean known = false;
            for (int j = 0; j < n; j++)
                if (cmds[j].getId() == cmd.getId()) known = true;
            if (!known) cmds[n++] = cmd;
        }
        mCmds = new IAppCommand[n];
        mList = new List(StringTable.mKeyAssign_KeyAssign, List.IMPLICIT);
        for (int i = 0; i < n; i++)
        {
            mCmds[i] = cmds[i];
            // If the key cannot be read, the row shows "no key" instead of failing the whole list.
            int key = 0;
            try
            {
                key = getKey(cmds[i].getId());
            }
            catch (Exception e)
            {
                Log.logErrorNoUi("KeyAssign", e);
            }
            mList.append(cmds[i].getName() + ": " + keyName(key), null);
        }
        // Puts the cursor back on the row it was on before the rebuild. An index past the end,
        // after the list has shrunk, is ignored.
        if (selected < n) mList.setSelectedIndex(selected, true);
        // Selecting a row runs the command, the same as choosing Execute.
        mList.setSelectCommand(CMD_EXECUTE);
        mList.addCommand(CMD_ASSIGN);
        mList.addCommand(CMD_REMOVE);
        mList.addCommand(CMD_INFO);
        mList.addCommand(GuiMaster.BACK_CMD);
        mList.setCommandListener(this);
        GuiMaster.getDefaultDisplay().setCurrent(mList);
    }

    public void commandAction(Command c, Displayable d)
    {
        // Only BACK is added to the prompt canvas, so any command coming from it leaves the prompt
        // without a key.
        if (d == this)
        {
            // the prompt was left without a key
            showList(mList.getSelectedIndex());
            return;
        }
        if (c == GuiMaster.BACK_CMD)
        {
            GuiMaster.setLayerCanvasDisplay();
            return;
        }
        int idx = mList.getSelectedIndex();
        if (idx < 0) return;
        IAppCommand cmd = mCmds[idx];
        try
        {
            if (c == CMD_EXECUTE)
            {
                // Switches to the map canvas first so the command's effect is shown there.
                GuiMaster.setLayerCanvasDisplay();
                runCommand(cmd.getId());
            }
            else if (c == CMD_ASSIGN)
            {
                // paint and keyPressed both read mAssignCmd, so it must be set before the prompt
                // is shown.
                mAssignCmd = cmd;
                GuiMaster.getDefaultDisplay().setCurrent(this);
                repaint();
            }
            else if (c == CMD_REMOVE)
            {
                setKey(cmd.getId(), 0);
                // Rebuilds the list so the row shows "no key" and keeps the same row selected.
                showList(idx);
            }
            else if (c == CMD_INFO)
            {
                AlertBox.showInfo(cmd.getName(), cmd.getInfo());
            }
        }
        catch (Exception e)
        {
            Log.logError("KeyAssign", e);
        }
    }

    /**
     * The prompt: a navigation key is refused, any other key is assigned to mAssignCmd and taken
     * from the command that had it before.
     */
    protected void keyPressed(int keyCode)
    {
        if (isNavigationKey(keyCode))
        {
            AlertBox.showInfo(StringTable.mKeyAssign_Key + " " + keyName(keyCode),
                StringTable.mKeyAssign_ForbiddenKey);
            return;
        }
        try
        {
            // Takes the key away from every id that holds it before setting it, so a key belongs
            // to at most one id. For example, if key 5 is on A and is then assigned to B, A is
            // cleared first and B is set afterwards, so B is not cleared.
            for (int i = 0; i < mCmds.length; i++)
                if (getKey(mCmds[i].getId()) == keyCode) setKey(mCmds[i].getId(), 0);
            setKey(mAssignCmd.getId(), keyCode);
        }
        catch (Exception e)
        {
            Log.logError("KeyAssign", e);
        }
        // Rebuilds the list from the properties, which also leaves the prompt.
        showList(mList.getSelectedIndex());
    }

    protected void paint(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        // Splits the text at the vertical centre: the prompt is drawn above the middle and the
        // command name below it.
        int y = getHeight() / 2;
        g.drawString(StringTable.mKeyAssign_PressKey, getWidth() / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
        if (mAssignCmd != null)
            g.drawString(mAssignCmd.getName(), getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
    }

    /** UP, DOWN, LEFT, RIGHT and FIRE, unless the key is a number key carrying that game action. */
    private boolean isNavigationKey(int keyCode)
    {
        // Number, star and pound keys are never refused, even where the device maps them to a game
        // action such as UP.
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND)
            return false;
        switch (gameAction(keyCode))
        {
            case UP:
            case DOWN:
            case LEFT:
            case RIGHT:
            case FIRE:
                return true;
        }
        return false;
    }

    private int gameAction(int keyCode)
    {
        try
        {
            // getGameAction throws for a code that is not a valid key; 0 stands for "no game
            // action", so such a key is not treated as navigation.
            return getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
            return 0;
        }
    }

    String keyName(int keyCode)
    {
        // Soft keys are named before the navigation check and before getKeyName.
        if (keyCode == 0) return StringTable.mKeyAssign_KeyNo;
        if (keyCode == CanvasLayer.SOFT1) return StringTable.mKeyAssign_Menue1;
        if (keyCode == CanvasLayer.SOFT2) return StringTable.mKeyAssign_Menue2;
        if (isNavigationKey(keyCode))
        {
            switch (gameAction(keyCode))
            {
                case UP: return StringTable.mKeyAssign_Up;
                case DOWN: return StringTable.mKeyAssign_Down;
                case LEFT: return StringTable.mKeyAssign_Left;
                case RIGHT: return StringTable.mKeyAssign_Right;
                // Only FIRE reaches this branch, because isNavigationKey let just five actions
                // through.
                default: return StringTable.mKeyAssign_Fire;
            }
        }
        try
        {
            return getKeyName(keyCode);
        }
        catch (IllegalArgumentException e)
        {
            // Used when the platform has no name for the code.
            return StringTable.mKeyAssign_Key + " " + keyCode;
        }
    }
}
