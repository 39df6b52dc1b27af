/*
 * Provides a list API in the style of lcdui List (append, selection, select command, command
 * listener) on a CanvasLayer. Items sit in a WmMenuList drawn above a bottom bar whose left and
 * right labels act as soft keys. Commands that do not fit the two soft keys go into a second
 * WmMenuList; SOFT2 opens it, and while mCommandListActive is set, key and pointer input goes to
 * that list instead of the items. mOffsetY shifts the list and bar vertically, and showHideAnimate
 * animates it to slide the whole layer in.
 */
package fendelor.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;

import fendelor.apps.common.Application;
import fendelor.util.Log;
import fendelor.util.Region;

public class WmList extends CanvasLayer implements IWmItemSelectListener, Style
{
    private Vector mCommands = new Vector();

    private Command mSelectCommand;

    private CommandListener mCommandListener;

    /**
     * While false, append skips resizing; setAutoUpdateState(true) performs the deferred update.
     */
    private boolean mAutoUpateState = true;

    private Font mFont = GuiMaster.FONT_LARGE;

    private Region mBottomBarLeftRegion = new Region();

    private Region mBottomBarRightRegion = new Region();

    private WmMenuList mCommandList;

    private boolean mCommandListActive = false;

    /**
     * Vertical shift added when painting the list and the bottom bar; 0 is the resting position
     * and positive values move both down.
     */
    protected int mOffsetY = -50;

    private WmMenuList mMenuList = new WmMenuList();

    private boolean mScrollBarsRequired;

    public boolean mUseAnimation = true;

    /**
     * When set, moving the selection writes the item's text into the application's info pane.
     */
    private boolean mShowTextInInfopane;

    /**
     * When set, every command goes into the command list and the right soft key only opens it;
     * otherwise command 0 stays on the left soft key.
     */
    private boolean mSingleCmdList = false;

    /**
     * Limits the list height to this many items of the first item's height; 0 means no limit.
     */
    public int mMaxVisibleItemCount = 0;

    public void setShowTextInInfopane(boolean showTextInInfopane)
    {
        mShowTextInInfopane = showTextInInfopane;
        mMenuList.mSelectItemMode = showTextInInfopane;
    }

    @Override
    public void showDisplayable()
    {
        // Visibility is read before the superclass call so the slide-in runs only when the list
        // was not already visible.
        boolean visible = isVisible();
        super.showDisplayable();
        mOffsetY = 0;
        if (!visible && mUseAnimation)
        {
            showHideAnimate(true);
        }
    }

    public void setFont(Font font)
    {
        mFont = font;
    }

    public Font getFont()
    {
        return mFont;
    }

    public void hide()
    {
        mMenuList.release();
        setTicker(null);
        super.hide();
    }

    public void release()
    {
        mMenuList.release();
    }

    private void updateMaxWidth()
    {
        // Leaves a sixth of the screen width free, at least 17 pixels: width 240 gives 200, width
        // 90 gives 90 - 17 = 73.
        int ver = getWidth() / 6;
        if (ver < 17)
            ver = 17;
        mMenuList.mMaxWidth = getWidth() - ver;
    }

    public WmList(String title)
    {
        updateMaxWidth();
        mMenuList.mDontUseSmallFont = true;
        mMenuList.setItemSelectListener(this);
        mMenuList.setStyle(this);
        // Border is a fiftieth of the longer screen side.
        mMenuList.setBorder((getHeight() > getWidth()) ? (getHeight() / 50) : (getWidth() / 50));
    }

    public WmList()
    {
        this("");
    }

    public WmList(String title, int type)
    {
        this(title);
    }

    public void setFitPolicy(int fitPolicy)
    {
    }

    public void setFont(int i, Font font)
    {
    }

    public void setSelectedIndex(int index, boolean select)
    {
        mMenuList.setSelectedIndex(index, select);
    }

    public String getString(int index)
    {
        return mMenuList.getString(index);
    }

    public void setTicker(Ticker ticker)
    {
        // The ticker's text is not shown; a non-null ticker starts a centred progress animation a
        // third of the screen wide, capped at 200, and null stops it.
        if (ticker != null)
        {
            int width = getWidth() / 3;
            if (width > 200)
                width = 200;
            setAnimation(new ProgressAnimation(getWidth() / 2, getHeight() / 2, width, false));
        }
        else
        {
            stopAnimation();
        }
    }

    public int append(String title, Image icon)
    {
        mMenuList.add(icon, title, null);
        if (mAutoUpateState)
            updateMenuInternals();
        // Returns the item count after adding.
        return mMenuList.size();
    }

    public int size()
    {
        return mMenuList.size();
    }

    public void remove(int i)
    {
        mMenuList.remove(mMenuList.getChild(i));
    }

    public void removeAll()
    {
        mMenuList.removeAll();
    }

    public void deleteAll()
    {
        removeAll();
    }

    public void addCommand(Command command)
    {
        mCommands.addElement(command);
        int size = mCommands.size();
        // In normal mode the command list is needed from the third command on; in single-list mode
        // from the second.
        if (size > 2 || (size > 1 && mSingleCmdList))
        {
            if (mCommandList == null)
            {

                mCommandList = new WmMenuList();
                mCommandList.setStyle(this);
                mCommandList.setBorder((getHeight() > getWidth()) ? (getHeight() / 50)
                    : (getWidth() / 50));

                mCommandList.mShiftSelectedItemRight = false;
                mCommandList.setItemSelectListener(this);

                // The command list is created lazily, so the command already waiting at the list's
                // start (index 1 in normal mode, 0 in single mode) is added first. Example, normal
                // mode adding A, B, C: on C the list gets B then C, so list index i maps to
                // command i+1.
                Command first = mSingleCmdList ? ((Command)mCommands.elementAt(0)) : ((Command)mCommands.elementAt(1));
                if (first != command)
                {
                    if (first instanceof ImageCommand)
                    {
                        mCommandList.add(((ImageCommand)first).mImage, first.getLabel(), null);
                    }
                    else
                    {
                        mCommandList.add(null, first.getLabel(), null);
                    }
                }
            }

            if (command instanceof ImageCommand)
            {
                mCommandList.add(((ImageCommand)command).mImage, command.getLabel(), null);
            }
            else
            {
                mCommandList.add(null, command.getLabel(), null);
            }
            mCommandList.doItemAutoSize();
        }
    }

    public void setSelectCommand(Command command)
    {
        mSelectCommand = command;
    }

    public void setCommandListener(CommandListener listener)
    {
        mCommandListener = listener;
    }

    public int getSelectedIndex()
    {
        return mMenuList.getSelectedIndex();
    }

    public void setSelectedIndex(int index)
    {
        mMenuList.setSelectedIndex(index, true);
    }

    public void setAutoUpdateState(boolean value)
    {
        mAutoUpateState = value;
        if (mAutoUpateState)
        {
            updateMenuInternals();
        }
    }

    public void setMaxItemsHeight(int height)
    {
        int h = WmImageItem.getMinItemHeight();
        if (h != 0)
        {
            mMaxVisibleItemCount = 0;
            // Finds the smallest count whose total reaches the height, then subtracts one.
            // Example: height 100, item 24 stops at 5 (120) and stores 4; height 96 stops at 4 and
            // stores 3. A minimum height of 0 leaves the count unchanged.
            while (height > h * mMaxVisibleItemCount)
                mMaxVisibleItemCount++;
            mMaxVisibleItemCount--;
        }
    }

    private void updateMenuInternals()
    {
        mMenuList.doItemAutoSize();
        // Available height is the screen minus the bottom bar and a 30-pixel margin.
        int height = getHeight() - getBottomBarHeight() - 30;
        if (mMaxVisibleItemCount > 0)
        {
            // Uses the first item's height as the unit, so a limit only makes sense with at least
            // one item.
            int itemHeight = mMaxVisibleItemCount * mMenuList.getItemHeight(0);
            if (itemHeight > 0 && itemHeight < height)
                height = itemHeight;
        }

        mMenuList.setMaxHeight(height);
        // Once the items overflow the available height, widths are recomputed and items resized
        // once; the flag stays set so this happens only the first time.
        if (!mScrollBarsRequired)
        {
            if (mMenuList.getHeightTotal() > height)
            {
                updateMaxWidth();
                mMenuList.doItemAutoSize();
                mScrollBarsRequired = true;
            }
        }
    }

    protected void paintClientArea(Graphics g) throws Exception
    {
        int height = getHeight();
        // Places the list so its bottom rests on the bottom bar; adding mOffsetY pushes it down
        // during the slide animation.
        int offsetY = (mOffsetY + height - getPaintedHeight() - 1);
        // A fiftieth of the screen height is used as margin on the left and above the bar.
        int spaceY = height / 50;
        mMenuList.draw(spaceY, offsetY - spaceY, g);
    }

    @Override
    protected void paint(Graphics g)
    {
        super.paint(g);
        try
        {
            if (mCommandListActive)
            {
                int height = getHeight();
                int spaceY = height / 50;
                // The command list sits directly above the bottom bar, overlaying the items.
                int offsetY = height - getBottomBarHeight() - mCommandList.getHeight() - spaceY;
                mCommandList.draw(spaceY, offsetY, g);
            }
            else
                paintClientArea(g);
            String left = null;
            String right = null;
            int commandCount = mCommands.size();
            // In single-list mode with more than one command only the right label "Mehr..."
            // appears. Otherwise the left shows command 0 and the right shows command 1 if there
            // are exactly two, the select command if there is one, or "Mehr..." if there are more
            // than two.
            if (mSingleCmdList && commandCount > 1)
            {
                right = "Mehr...";
            }
            else
            {
                if (mCommands.size() > 0)
                {
                    left = ((Command)mCommands.elementAt(0)).getLabel();
                }
                if (mCommands.size() == 2)
                {
                    right = ((Command)mCommands.elementAt(1)).getLabel();
                }
                else if (mCommands.size() == 1 && mSelectCommand != null)
                {
                    right = mSelectCommand.getLabel();
                }
                else if (mCommands.size() > 2)
                {
                    right = "Mehr...";
                }
            }
            drawBottomBar(g, left, right, getWidth() - 10);
        }
        catch (Exception ex)
        {
            Log.logErrorNoUi("WMList", ex);
        }
    }

    public static int getBottomBarHeight()
    {
        // Includes 5 pixels below the visible bar, which is only font height + 10 tall; the touch
        // regions cover the full height.
        return GuiMaster.FONT_MEDIUM_BOLD.getHeight() + 15;
    }

    private void drawBottomBar(Graphics g, String leftText, String rightText, int width)
    {
        int fullHeight = getBottomBarHeight();
        int barHeight = GuiMaster.FONT_MEDIUM_BOLD.getHeight() + 10;
        g.setColor(0xffffff);
        int left = 5;
        // The bar follows mOffsetY, so it slides together with the list.
        int top = mOffsetY + getHeight() - fullHeight;
        int bottom = top + barHeight;
        if (GuiMaster.ALPHA_SUPPORT)
            GraphicsEx.setAlphaColor(g, 0xc0e0e0e0);

        g.fillRoundRect(left, top, width, barHeight, 10, 10);

        g.setColor(0x00e0e0e0);
        g.drawRoundRect(left, top, width, barHeight, 10, 10);

        g.setColor(0x1010ff);
        g.setFont(GuiMaster.FONT_MEDIUM_BOLD);

        if (leftText != null)
            g.drawString(leftText, left + 10, top + 7, Graphics.TOP | Graphics.LEFT);

        if (rightText != null)
            g.drawString(rightText, left + width - 10, top + 7, Graphics.TOP | Graphics.RIGHT);

        // each half of the bar acts as a soft key touch area
        mBottomBarLeftRegion.updateRegionWidth(left, top, width / 2, fullHeight);
        mBottomBarRightRegion.updateRegionWidth(left + width / 2, top, width / 2, fullHeight);
    }

    public boolean onItemSelected(boolean action, Object item, int index)
    {
        if (action)
        {
            // An action in the command list closes it and runs the matching command; in normal
            // mode the index is shifted by one because command 0 sits on the left soft key.
            if (mCommandListActive)
            {
                mCommandListActive = false;
                if (mSingleCmdList)
                    executeCommand(mCommandList.getSelectedIndex());
                else
                    executeCommand(mCommandList.getSelectedIndex() + 1);
            }
            else
            {
                // An action on an item runs the select command.
                executeCommand(mSelectCommand);
            }
            return true;
        }
        else
        {
            // A selection change without action only updates the info pane, and only when the
            // command list is closed.
            if (!mCommandListActive && mShowTextInInfopane)
            {
                Application.getInstance().getInfoPane().setText(getString(index), 1);
            }
        }
        // True is returned only when a command was run.
        return false;
    }

    protected void executeCommand(Command command)
    {
        if (mCommandListener != null)
        {
            // Nothing runs, and no click sounds, without a listener; the displayable argument is
            // always null.
            GraphicsEx.click();
            mCommandListener.commandAction(command, null);
        }
    }

    protected boolean executeCommand(int cmdIndex)
    {
        // Returns false for an index past the end so callers can fall back to another action.
        if (mCommands.size() <= cmdIndex)
            return false;
        executeCommand((Command)mCommands.elementAt(cmdIndex));
        return true;
    }

    public boolean pointerPressed(int x, int y)
    {
        if (mCommandListActive)
        {
            mCommandList.pointerPressed(x, y);
        }
        else
        {
            if (!mMenuList.pointerPressed(x, y))
            {
                // Taps on the bottom bar are handled on release. A tap that neither the items nor
                // the bar take hides the list.
                if (mBottomBarLeftRegion.contains(x, y))
                {
                }
                else if (mBottomBarRightRegion.contains(x, y))
                {
                }
                else
                {
                    hide();
                }
            }
        }
        repaint();
        return true;
    }

    public boolean pointerDragged(int x, int y)
    {
        if (mCommandListActive)
        {
            mCommandList.pointerDragged(x, y);
        }
        else
        {
            mMenuList.pointerDragged(x, y);
        }
        repaint();
        return true;
    }

    public boolean pointerReleased(int x, int y)
    {
        if (mCommandListActive)
        {
            // A release the command list does not handle closes it.
            if (!mCommandList.pointerReleased(x, y))
                mCommandListActive = false;
        }
        else
        {
            // Bar halves turn into SOFT1 and SOFT2 key presses, so touch and keys share the
            // command logic; other releases pass the pointer speed to the menu list for scrolling.
            if (mBottomBarLeftRegion.contains(x, y))
                keyPressed(SOFT1);
            else if (mBottomBarRightRegion.contains(x, y))
                keyPressed(SOFT2);
            else
                mMenuList.pointerReleased(x, y, pointerXSpeed(), pointerYSpeed());
        }
        repaint();
        return true;
    }

    protected void keyPressed(int keyCode)
    {
        if (mCommandListActive)
        {
            // While the command list is open either soft key closes it, and other keys navigate
            // it.
            if (keyCode == CanvasLayer.SOFT1 || keyCode == CanvasLayer.SOFT2)
            {
                mCommandListActive = false;
            }
            else
            {
                int gameKey = getGameAction(keyCode);
                mCommandList.keyAction(gameKey);
            }
            repaint();
        }
        else
        {
            if (keyCode == CanvasLayer.SOFT1)
                executeCommand(0);
            else if (keyCode == CanvasLayer.SOFT2)
            {
                // SOFT2 opens the command list if there is one, otherwise runs command 1, and with
                // fewer than two commands sends FIRE to the items.
                if (mCommandList != null)
                {
                    mCommandListActive = true;
                }
                else
                {
                    if (!executeCommand(1))
                    {
                        mMenuList.keyAction(Canvas.FIRE);
                    }
                }
            }
            else
            {
                int gameKey = getGameAction(keyCode);
                mMenuList.keyAction(gameKey);
            }
            repaint();
        }
    }

    protected int getPaintedHeight()
    {
        return mMenuList.getHeight() + getBottomBarHeight();
    }

    private void showHideAnimate(boolean show)
    {
        // Showing starts at the full painted height below the resting place and slides to 0;
        // hiding slides from the current offset to the painted height.
        int bottomHeight = getPaintedHeight();
        int startOffset = 0;
        int endOffset = 0;
        if (show)
        {
            mOffsetY = bottomHeight;
        }
        else
        {
            endOffset = bottomHeight;
        }
        startOffset = mOffsetY;

        final AnimationValueTranslator translator = new AnimationValueTranslator(startOffset, endOffset);
        // Two time units per pixel of travel: a 200-pixel slide gives 400.
        int duration = 2 * Math.abs(startOffset - endOffset);
        final WmList thiz = this;
        int height = getHeight();
        // The animated area starts just above the list and its two borders and reaches the bottom
        // of the screen.
        int shiftY = height - bottomHeight - mMenuList.getBorder() * 2;
        int shiftHeight = height - shiftY;
        // Read once when the animation is built; the animation paints its own background only when
        // the layer canvas has none.
        final boolean needBg = !GuiMaster.getInstance().mLayerCanvas.hasBg();
        Animation anim = new Animation(
            1,
            shiftY,
            getWidth(),
            GuiMaster.getInstance().getHeight(),
            15,
            duration,
            2,
            true)
        {
            protected boolean needBg(Graphics g)
            {
                return needBg;
            }

            @Override
            public void draw(Graphics g) throws Exception
            {
                if (needBg)
                    super.draw(g);
                // Each frame converts the cosine progress into an offset, then repaints the list
                // and bar at that offset.
                double cos = getProgressCos();
                mOffsetY = translator.getValue(cos);
                thiz.paint(g);
            }
        };
        anim.mForceFullRepaint = true;
        GuiMaster.getInstance().mLayerCanvas.setAnimation(anim);
    }

    /**
     * Factory that sets the item limit, the animation flag and the info-pane mode in one call.
     */
    public static WmList create(String title, boolean animate, int maxItems, boolean showTextInInfoBar)
    {
        WmList list = new WmList(title);
        list.mMaxVisibleItemCount = maxItems;
        list.mUseAnimation = animate;
        list.setShowTextInInfopane(showTextInInfoBar);
        return list;
    }
}
