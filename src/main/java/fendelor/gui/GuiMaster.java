package fendelor.gui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import fendelor.apps.common.PhoneInfo;
import fendelor.util.BackLight;

/**
 * Central UI class: holds the display, the one full screen LayerCanvas, the global progress
 * animation, the fonts and the display flags.
 */
public class GuiMaster
{
  /** the singleton, null until getInstance() or setDefaultDisplay() */
  public static GuiMaster This;

  /** number of active startProgressAnimation(true) calls */
  public static int mAnimRefCount;

  /** created once, callers compare it with == */
  public static final Command BACK_CMD = new Command("Zurück", Command.BACK, 1);

  public static final Font FONT_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final Font FONT_SMALL_BOLD = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static final Font FONT_SMALL_UNDERLINED = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
  public static final Font FONT_MEDIUM = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static final Font FONT_MEDIUM_BOLD = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static final Font FONT_MEDIUM_UNDERLINED = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
  public static final Font FONT_LARGE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  public static final Font FONT_LARGE_BOLD = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
  public static final Font FONT_LARGE_UNDERLINED = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE);

  /** fonts of the highlighted menu row for each size */
  public static final Font FONT_ITEM_SMALL_BOLD = FONT_SMALL_BOLD;
  public static final Font FONT_ITEM_MEDIUM_BOLD = FONT_MEDIUM_BOLD;
  public static final Font FONT_ITEM_LARGE_BOLD = FONT_LARGE_BOLD;

  /** the canvas uses the full screen (no soft key commands) */
  public static final boolean FULL_DISPLAY = true;
  /** MIDP Graphics ignores alpha, translucent parts are built with GraphicsImage */
  public static final boolean ALPHA_SUPPORT = false;
  /** build flag of touch platforms */
  public static final boolean TOUCH_SUPPORT = false;
  public static boolean PERSPECTIVE_VIEW = false;
  public static final boolean DIALOG_ICONS = PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_DIALOG_ICONS);

  public static int TRACK_PEN_SIZE = 1;
  /** shared arrays, so a colour change reaches the panes already built */
  public static final int[] TRACK_COLOR_REFERENCE = new int[] { 0xa0f020f0 };
  public static final int[] TRACE_COLOR_REFERENCE = new int[] { 0xa00000f0 };

  /** the last global progress animation, kept after its end for isProgressAnimationCanceled */
  private static ProgressAnimation mProgressAnimation;

  public DisplayWrapper mDefaultDisplay;
  public LayerCanvas mLayerCanvas;
  public BackLight mBackLight;

  public static void initStatic()
  {
    This = null;
    mAnimRefCount = 0;
    PERSPECTIVE_VIEW = false;
    mProgressAnimation = null;
  }

  public static GuiMaster getInstance()
  {
    if (This == null)
    {
      This = new GuiMaster();
    }
    if (This.mLayerCanvas == null)
    {
      This.mLayerCanvas = new LayerCanvas();
    }
    return This;
  }

  public static void setDefaultDisplay(Display d)
  {
    if (This == null)
    {
      This = new GuiMaster();
    }
    This.mDefaultDisplay = new DisplayWrapper(d);
    getInstance();
  }

  public static DisplayWrapper getDefaultDisplay()
  {
    return This == null ? null : This.mDefaultDisplay;
  }

  public static Displayable getLayerCanvasDisplay()
  {
    return getInstance().mLayerCanvas;
  }

  /** returns to the map canvas */
  public static void setLayerCanvasDisplay()
  {
    getDefaultDisplay().setCurrent(getInstance().mLayerCanvas);
  }

  public void init() throws Exception
  {
    mBackLight = BackLight.getInstance(mDefaultDisplay.getDisplay());
  }

  public void initPerspective()
  {
    GraphicsEx.initPerspective(getWidth() / 2, getHeight(), getHeight());
  }

  public int getWidth()
  {
    return mLayerCanvas.getScreenWidth();
  }

  public int getHeight()
  {
    return mLayerCanvas.getScreenHeight();
  }

  public static boolean hasTransformedView()
  {
    return false;
  }

  /** queues r on the UI thread; without a display it runs at once */
  public static void callSerially(Runnable r)
  {
    DisplayWrapper dw = getDefaultDisplay();
    if (dw == null)
    {
      r.run();
    }
    else
    {
      dw.getDisplay().callSerially(r);
    }
  }

  public static void callSeriallyEnforceQueuing(Runnable r)
  {
    callSerially(r);
  }

  public static void callSeriallyDelayed(final Runnable r, int delayMs)
  {
    final Timer t = new Timer();
    t.schedule(new TimerTask()
    {
      public void run()
      {
        t.cancel();
        callSerially(r);
      }
    }, delayMs < 0 ? 0 : delayMs);
  }

  public static void soundInfo()
  {
    soundInfo(AlertType.INFO, false);
  }

  public static void soundInfo(AlertType type, boolean vibrate)
  {
    DisplayWrapper dw = getDefaultDisplay();
    if (dw == null)
    {
      return;
    }
    type.playSound(dw.getDisplay());
    if (vibrate)
    {
      dw.getDisplay().vibrate(1000);
    }
  }

  /**
   * true: starts (or joins) the global cancelable progress animation on the layer canvas;
   * false: ends one start, the animation stops with the last one.
   */
  public static synchronized void startProgressAnimation(boolean on)
  {
    GuiMaster gm = getInstance();
    if (on)
    {
      if (mAnimRefCount++ == 0)
      {
        int w = gm.getWidth() / 3;
        if (w > 200)
          w = 200;
        mProgressAnimation = new ProgressAnimation(gm.getWidth() / 2, gm.getHeight() / 2, w, true);
        if (gm.mDefaultDisplay != null)
        {
          gm.mDefaultDisplay.setCurrent(gm.mLayerCanvas);
        }
        gm.mLayerCanvas.setAnimation(mProgressAnimation, true);
      }
    }
    else if (mAnimRefCount > 0)
    {
      if (--mAnimRefCount == 0)
      {
        if (mProgressAnimation != null)
        {
          mProgressAnimation.stopRendering();
        }
        gm.mLayerCanvas.repaint();
      }
    }
  }

  public static void setProgressAnimationText(String text)
  {
    ProgressAnimation anim = mProgressAnimation;
    if (anim != null && mAnimRefCount > 0)
    {
      anim.setText(text);
    }
  }

  /** stays true after a cancel until the next animation starts */
  public static boolean isProgressAnimationCanceled()
  {
    ProgressAnimation anim = mProgressAnimation;
    return anim != null && anim.isCanceled();
  }

} // GuiMaster
