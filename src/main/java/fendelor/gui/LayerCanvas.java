package fendelor.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import onyx.microedition.lcdui.CanvasEx;

import fendelor.apps.common.PhoneInfo;
import fendelor.util.Log;

/**
 * main canvas of the screen
 * class contains the canvas layers (the current layer and maybe overlays),
 * the latest layer is painted last
 */
public final class LayerCanvas extends Canvas implements CommandListener,Runnable
{
  /**
   * Read from the phone info once, when the class is loaded.
   */
  public static int SOFT1 = PhoneInfo.getPhone().mSOFT1;// = left command
  public static int SOFT2 = PhoneInfo.getPhone().mSOFT2;// = right command

  /**
   * commandAction sends this code for every command except back.
   */
  public static final int SOFT_OK = -5;   // for emulation mode
  private static Command mBackCommand = GuiMaster.BACK_CMD;
  private static Command mOkCommand   = new Command("Ok",Command.OK, 2);

  private Vector     mLayers;      // contains  all the layers, the latest layer is painted last
  public CanvasLayer mCurLayer;  // the current layer

  private long mLastTimeStamp;
  private boolean mIgnorePointer; // ignore pointer for because of double clicks - or because an animation was running

  /**
   * true while an animation is being rendered
   */
  protected boolean mHasAnimation;

  /**
   *  true == animation which isn't stopped by another animation,
   *          the current animation must be stopped or finalized
   */
  protected boolean mAnimationExclusive;
  protected boolean mNewScreenSize;
  /**
   * the first size change is always accepted in sizeChanged()
   */
  protected boolean mInitScreenSize = true;
  /**
   * flag is true while a multi pointer event is in progress
   */
  protected boolean mMultiPointer;
  protected int mScreenWidth, mScreenHeight; // cache for performance reasons

  /**
  * the touch speed calculator organises all touch events (pointer events)
  */
  public TouchSpeedCalculator mTouchSpeedCalculator;

  /**
   * borders of the middle third of the screen
   */
  private int mXmin,mXmax, // for default touch event gesture support
              mYmin,mYmax;

  private Animation mAnimationWaitingForExecution;
  protected Animation   mAnimationRunning;
  private   Animation   mAnimationCurrent;  // is always set if the currentAnimation is running or is held by other layers

  public boolean hasBg()
  {
    // The cast through Object lets the check compile; only a runtime CanvasEx has background
    // views, and any other canvas answers false.
    if ((Object) this instanceof CanvasEx)
    {
      return ((CanvasEx) (Object) this).hasBgView();
    }
    else
    {
      return false;
    }
  }

  public boolean setBg(Object bg)
  {
    if ((Object) this instanceof CanvasEx)
    {
      return ((CanvasEx) (Object) this).setBgView(bg);
    }
    else
    {
      return false;
    }
  }

  public boolean setFg(Object fg)
  {
    if ((Object) this instanceof CanvasEx)
    {
      return ((CanvasEx) (Object) this).setFgView(fg);
    }
    else
    {
     return false;
    }
  }

  private boolean areEventsSuppressedByAnimation()
  {
   if (mHasAnimation)
   {
     // mHasAnimation is only true while mAnimationRunning is set; every path that clears the flag
     // or the field clears both.
     return this.mAnimationRunning.mSuppressKeyAndMouseEventsWhenRunning;
   }
   return false;
  }

  public final boolean hasPointerClickEvents()
  {
    return false;
  }

  /**
   * equals setAnimation(anim, false)
   * @param anim
   * @see #setAnimation(Animation, boolean)
   */
  public void setAnimation(Animation anim)
  {
    setAnimation(anim, false);
  }
  /**
   * replaces the current animation and tries to start the new one
   * @param anim the animation which will be waiting for execution
   * @param exclusive whether the animation is started exclusive
   */
  public void setAnimation(final Animation anim,boolean exclusive)
  {
    // The previous running animation is dropped without stopRendering(); the new one is only
    // queued until tryStartAnimation accepts it. Passing null clears the animation state.
    mHasAnimation = false;
    mAnimationRunning = null;
    mAnimationWaitingForExecution = anim;
    mAnimationCurrent = anim;
    mAnimationExclusive = exclusive;

    if (anim != null)
    {
      // Resetting this lets a stopped animation instance be run again.
      mAnimationCurrent.mStopRendering = false;
      tryStartAnimation();
    }
  }

  public Animation getCurrentAnimation()
  {
    return mAnimationCurrent;
  }

  private Animation getAnimations()
  {
    // The waiting slot is emptied on read, so a queued animation is started at most once.
    Animation anim  = mAnimationWaitingForExecution;
    mAnimationWaitingForExecution = null;
    return anim;
  }

  public boolean isAnimationRunning()
  {
    return (mAnimationRunning != null); // return mHasAnimation would be more accurate
  }

  public boolean isAnimationExclusive()
  {
    return mAnimationExclusive;
  }

  public void stopAnimation()
  {
    mAnimationExclusive = false;
    if (this.mAnimationCurrent != null)
    {
      mAnimationCurrent.stopRendering();
    }
    if (this.mAnimationRunning != null)
    {
      mAnimationRunning.stopRendering();
    }
  }

  private void tryStartAnimation()
  {
     Animation animation = getAnimations();
     if (animation != null)
     {
       // An animation without a frame is discarded here, but mAnimationCurrent still refers to it.
       if (animation.hasFrame())
       {
         Graphics g;
         if (GuiMaster.hasTransformedView())
         {
           g = animation.initBgImage(mScreenWidth,mScreenHeight);
         }
         else
         {
           g = animation.initBgImage();
         }
         if (g != null)
         {
           // paint the current screen into the animation background
           paint(g);
           animation.paint(g);
         }
         else if (animation.mBgImage != null)
         {
         }
         mAnimationRunning = animation;
         mAnimationRunning.setCanvas(this);
         // we trigger the repaint call ...
         mAnimationRunning.mRepaintCounter = 0;
         GuiMaster.callSerially(mAnimationRunning);
       }
     }
  }

  /**
   * creates a canvas which uses frames if it is a CanvasEx
   */
  public LayerCanvas()
  {
	  this(true);
  }
  public LayerCanvas(boolean useFullScreen)
  {
    if ((Object) this instanceof CanvasEx)
    {
      ((CanvasEx) (Object) this).useFrames(useFullScreen);
    }

    setFullScreenMode(GuiMaster.FULL_DISPLAY);

    mLayers = new Vector();

    // getWidth()/getHeight() may report 0 before the canvas is shown, so the display's best image
    // size is used instead.
    mScreenWidth = (this.getWidth()>0) ? this.getWidth(): GuiMaster.getDefaultDisplay().getDisplay().getBestImageWidth(Display.ALERT);
    mScreenHeight= (this.getHeight()>0)? this.getHeight(): GuiMaster.getDefaultDisplay().getDisplay().getBestImageHeight(Display.ALERT);
    mTouchSpeedCalculator = new TouchSpeedCalculator(this);

    // Worked example: a width of 240 gives borderX 80, so taps with x from 80 to 160 count as the
    // middle column.
    int borderX = mScreenWidth/3; // default is middle third ==> 2/3 ... 1/3
    int borderY = mScreenHeight/3;
    mXmin = borderX;
    mXmax = 2*borderX;
    mYmin = borderY;
    mYmax = 2*borderY;

    // The instance counter is used only by toString().
    ccc++;
    cc = ccc;

    // Commands exist only outside full display mode; they are turned into key codes in
    // commandAction.
    if (!GuiMaster.FULL_DISPLAY)
    {
    	this.setCommandListener(this);
      this.addCommand(this.mBackCommand);
      this.addCommand(this.mOkCommand);
    }
  }

  static int ccc = 0;
  int cc;


  public void commandAction(Command c, Displayable d)
  {
    if (c==this.mBackCommand)
    {
      this.keyPressed(SOFT2);
    }
    else
    {
      this.keyPressed(SOFT_OK);
    }
  }

  public int getScreenWidth()
  {
    return mScreenWidth;
  }

  public int getScreenHeight()
  {
    return mScreenHeight;
  }

  public void initSize()
  {
    int borderX = mScreenWidth/3;
    int borderY = mScreenHeight/3;
    mXmin = borderX;
    mXmax = 2*borderX;
    mYmin = borderY;
    mYmax = 2*borderY;
    try
    {
      for (int i=0;i<mLayers.size();i++)
      {
        CanvasLayer cl= (CanvasLayer)mLayers.elementAt(i);
        cl.initSize();
      }
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    finally
    {
      // The flag is cleared even when a layer throws, so paint does not retry initSize until
      // sizeChanged sets it again.
      mNewScreenSize = false;
    }

  }

  public void run()
  {
    this.repaint();
  }

  protected void repaintSerially()
  {
    GuiMaster.callSerially(this);
  }

  protected void keyPressed(int keyCode)
  {
    try
    {
      // While an animation renders, keys go to the animation as game actions instead of the layer;
      // the backlight is refreshed after every key either way.
      if (!mHasAnimation && mCurLayer != null)
      {
        mCurLayer.keyPressed(keyCode);
      }
      else
      {
        if (mAnimationCurrent != null)
        {
          mAnimationCurrent.keyCodePressed(getGameAction(keyCode));
        }
      }
      if (GuiMaster.This != null)
      {
        if (GuiMaster.This.mBackLight != null
           && GuiMaster.This.mBackLight.getLevel() != -1)
        {
          GuiMaster.This.mBackLight.setFullLevelTime(2);
        }
      }
    }
    catch (Exception e)
    {
      Log.logErrorNoUi("key err",e);
    }
  }

  protected void keyRepeated(int keyCode)
  {
    if (!mHasAnimation)
    {
      if (mCurLayer != null)
      {
        mCurLayer.keyRepeated(keyCode);
      }
    }
  }

  protected void keyReleased(int keyCode)
  {
    if (!mHasAnimation)
    {
      if (mCurLayer != null)
      {
        mCurLayer.keyReleased(keyCode);
      }
    }
  }

    protected void pointerGesture(int pointerGesture)
    {
      // Single pointer gestures are ignored while a multi pointer event is in progress.
      if (this.mMultiPointer)
      {
        return;
      }
      if (!mHasAnimation && mCurLayer != null)
      {
        mCurLayer.pointerGesture(pointerGesture);
      }
      else if (mAnimationCurrent != null && mAnimationCurrent.keyCodePressed(pointerGesture))
      {
        // Animation uses a click to stop ==> ignore further events
        this.mIgnorePointer = true;
      }
    }

  protected void pointerPressed(int pointerId,int x,int y, int pressure)
  {
    // Setting this flag makes the two argument pointer handlers skip events until the pointer is
    // released.
    mMultiPointer = true;
    if (this.mCurLayer != null)
    {
      if (!mHasAnimation)
      {
        mCurLayer.pointerPressed(pointerId,x,y, pressure);
      }
      else if (mAnimationRunning != null)
      {
        mAnimationRunning.pointerPressed(pointerId,x,y, pressure);
      }
      else
      {
        mCurLayer.pointerPressed(pointerId,x,y, pressure);
      }
    }
  }


  protected void pointerPressed(int x,int y)
  {
    this.mTouchSpeedCalculator.pointerPressed(x,y);
    if (this.mMultiPointer)
    {
      return;
    }
    long ts = System.currentTimeMillis();
    // A press within 250 ms of the previous one is ignored, and so is its release; pointerReleased
    // resets the flag.
    mIgnorePointer = (ts - mLastTimeStamp) < 250; // ignore doubleclicks
    mLastTimeStamp = ts;

    if (this.mCurLayer != null)
     {
       // The press location is stored even when the press itself is ignored.
       this.mCurLayer.mLastPointerPressedLocationX = x;
       this.mCurLayer.mLastPointerPressedLocationY = y;

       if (!mIgnorePointer)
       {
         if (!mHasAnimation)
         { // quick hack to avoid event distribution to a temporarly deactivated animation
           mCurLayer.pointerPressed(x,y);
         }
         else if (mAnimationRunning != null)
         { // to support canvas scrollers etc.
           mAnimationRunning.pointerPressed(x,y);
         }
        if (GuiMaster.This.mBackLight.getLevel() != -1)
        {
          GuiMaster.This.mBackLight.setFullLevelTime(2);
        }

        // the gestures are game actions, 0 means no gesture
        int gesture = 0;
        // Worked example for 240x320 (x middle 80..160, y middle 106..212): (20,150) gives LEFT,
        // (120,300) gives DOWN, (120,150) gives FIRE, and the corner (20,10) gives no gesture at
        // all.
        if (x<mXmin)
        {
          gesture = Canvas.LEFT;
        }
        else if (x>mXmax)
        {
          gesture = Canvas.RIGHT;
        }
        if (gesture == 0)
        {
          if (y<mYmin)
          {
            gesture = Canvas.UP;
          }
          else if (y>mYmax)
          {
            gesture = Canvas.DOWN;
          }
        }
        else if (y<mYmin || y>mYmax)
        {
          // gesture already identified ==> ignore y
          return;
        }

        if (gesture != 0)
        {
          pointerGesture(gesture);
        }
        else
        {
          pointerGesture(Canvas.FIRE);
        }
       }
    }
  }


  protected void pointerReleased(int pointerId,int x,int y, int pressure)
  {
    if (mCurLayer != null)
    {
      mCurLayer.pointerReleased(pointerId,x,y, pressure);
    }
    if (this.mHasAnimation && mAnimationRunning != null)
    {
      mAnimationRunning.pointerReleased(pointerId,x,y, pressure);
    }
    if (this.mMultiPointer)
    {
      this.mMultiPointer = false;
    }
  }

  protected void pointerReleased(int x,int y)
  {
    this.mTouchSpeedCalculator.pointerReleased(x,y);
    // A release that ends a multi pointer event clears the flag and returns before the double
    // click handling.
    if (this.mMultiPointer)
    {
      pointerReleased(x,y,-1,-1);
      this.mMultiPointer = false;
      return;
    }
    if (!mIgnorePointer)
    {
      if (mCurLayer != null)
      {
        mCurLayer.pointerReleased(x,y);
      }
      if (this.mHasAnimation && mAnimationRunning != null)
      {
        mAnimationRunning.pointerReleased(x,y);
      }
    }
    // Only the ignored press/release pair is skipped.
    mIgnorePointer = false;
  }

  protected void pointerDragged(int pointerId,int x,int y, int pressure)
  {
	if (mCurLayer != null)
	{
	  mCurLayer.pointerDragged(pointerId,x,y, pressure);
	}
  }

  protected void pointerDragged(int x,int y)
  {
    this.mTouchSpeedCalculator.pointerDragged(x,y);
    if (this.mMultiPointer || mCurLayer == null)
    {
      return;
    }
    mCurLayer.pointerDragged(x,y);
  }

  /**
   * gets called by the system ....
   * @param w the width
   * @param h the height
   */
  public void sizeChanged(int w, int h)
  {
    // Accepted: the first call; the same width with a taller height; a wider width with the same
    // or a smaller height; a narrower width with a taller height; the same width with a height
    // change over 200. Worked example: 240x320 to 240x250 is ignored, while 240x320 to 240x100 is
    // accepted. Every other change, including a wider and taller screen, keeps the cached size.
    if (mInitScreenSize
    || (mScreenWidth == w && h>mScreenHeight)
    || (mScreenWidth < w && h==mScreenHeight)
    || (mScreenWidth < w && mScreenHeight>h)
    || (mScreenWidth > w && mScreenHeight<h)
    || (mScreenWidth == w && Math.abs(mScreenHeight-h)>200)
       )
    {
      mInitScreenSize = false;
    }
    else
    {
      /* if
       * w < mScreenWidth && h == mScreenHeight  ==> dont touch already loaded images
       * w == mScreenWidth && h == mScreenHeight  ==> called but nothing changed
       */
      return;
    }
    // The next paint runs initSize() because of this flag.
    mNewScreenSize = true;
    mScreenWidth = w;
    mScreenHeight = h;
    repaint();
  }

  public final void repaintAnim()
  {
    super.repaint();
  }

  protected void paint(Graphics g)
  {
    if (mNewScreenSize)
    {
      try
      {
        initSize();          // init all screen sizes
      }
      catch (IllegalArgumentException e)
      {
        return; // continues with the next similar call
      }
    }
    final int size = mLayers.size();
    // Layers are skipped while an animation renders, because the animation paints the whole
    // screen.
    if (!mHasAnimation)
    {
      for (int i=0;i<size;i++)
      {
        final CanvasLayer cl = (CanvasLayer)mLayers.elementAt(i);
        cl.paint(g);
      }
    }
    if (mAnimationRunning != null)
    {

      final int x1 = this.mAnimationRunning.mX - mAnimationRunning.mBorder;
      final int y1 = this.mAnimationRunning.mY - mAnimationRunning.mBorder;
      final int x2 = g.getClipX();
      final int y2 = g.getClipY();
      // If the clip origin differs from the animation's top left corner on both axes, this is a
      // partial repaint. On a CanvasEx it ends after the layers, without rendering an animation
      // frame.
      if (!mAnimationRunning.mForceFullRepaint
          && x1 != x2
          && y1 != y2)
      {
        // partial repaint of the layers
        for (int i=0;i<size;i++)
        {
          final CanvasLayer cl = (CanvasLayer)mLayers.elementAt(i);
          cl.paint(g);
        }
        if ((Object) this instanceof CanvasEx)
        {
          return;
        }
      }
      if (mAnimationRunning.isAlive())
      {
        Runnable r;
        if (mAnimationRunning.hasFrame())
        {
          // Once an animation has no frame left it is released and cleared. The Runnable it
          // returns is queued, not run inside paint.
          mHasAnimation = true;
          r = mAnimationRunning.render(g);
        }
        else
        {
          mHasAnimation = false;
          r = mAnimationRunning.release(g);
          mAnimationRunning = null;
        }
        if (r != null)
        {
          GuiMaster.callSerially(r);// a time critical operation ==> no repaint allowed
          // ==> postpones some events to be fired between the following repaint
        }
      }
      else
      {
        // The first loop skipped the layers while mHasAnimation was true, so they are drawn here
        // once before the state is reset.
        if (this.mHasAnimation)
        {
          // repaint the layers after the animation has stopped
          for (int i=0;i<size;i++)
          {
            final CanvasLayer cl = (CanvasLayer)mLayers.elementAt(i);
            cl.paint(g);
          }
        }
        mHasAnimation = false;
        mAnimationExclusive = false;
        mAnimationRunning = null;
      }
      return;
    }
    else if (mAnimationRunning == null)
    {
      // A queued animation starts only when none is running.
      tryStartAnimation();
    }
  }

  public boolean contains(CanvasLayer layer)
  {
    return this.mLayers.contains(layer);
  }

  public void add(CanvasLayer layer)
  {
    layer.setDisplayable(this);
    mLayers.addElement(layer);
    // The layer added last becomes current and is painted on top; remove() falls back to the last
    // remaining layer, or to null.
    mCurLayer = layer;
  }
  public void remove(CanvasLayer layer)
  {
    mLayers.removeElement(layer);
    mCurLayer = (this.mLayers.isEmpty()) ? null : (CanvasLayer)this.mLayers.lastElement();
  }

  /**
   * @return the current layer
   */
  public CanvasLayer getCurrent()
  {
    return mCurLayer;
  }

  public void finalizes()
  {
    if (mLayers!=null)
    {
      mLayers.removeAllElements();
    }
  }

  public boolean isVisible()
  {
     // this check is a good check if there are dialog boxes
     return GuiMaster.getDefaultDisplay().getCurrent() == this;
  }

  protected void showNotify()
  {
    if (mCurLayer != null)
    {
       mCurLayer.showNotify();
    }
  }

  protected void hideNotify()
  {
    if (mCurLayer != null)
    {
       mCurLayer.hideNotify();
    }
  }

  public String toString()
  {
    return "i=" +cc;
  }
}
