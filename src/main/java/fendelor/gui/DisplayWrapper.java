/*
 * Wraps an LCDUI Display and remembers the displayable it last made current. This matters because
 * setCurrent may route a CanvasLayer, or any other object, through the shared layer canvas held by
 * GuiMaster.This. getCurrent returns that remembered displayable, and setTicker uses it to attach
 * tickers only to screens that are not canvases.
 */
package fendelor.gui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;

public class DisplayWrapper {

  public Display mDisplay;
  Displayable mCurrentDisplayable;

  DisplayWrapper(Display d) {
    mDisplay = d;
    mCurrentDisplayable = mDisplay.getCurrent();
  }

  public void setCurrent(Object o) {
    if (o instanceof Displayable) {
      Displayable d = (Displayable)o;
      mDisplay.setCurrent(d);
      mCurrentDisplayable = d;
    } else if (o instanceof CanvasLayer && GuiMaster.mAnimRefCount <= 0) {
      CanvasLayer cl = (CanvasLayer)o;
      GuiMaster.This.mLayerCanvas.stopAnimation();
      cl.showDisplayable();
      mDisplay.setCurrent(cl.getDisplayable());
      mCurrentDisplayable = cl.getDisplayable();
    } else {
      if (mCurrentDisplayable != null) {
        // The previous screen's ticker is cleared before switching to the layer canvas.
        mCurrentDisplayable.setTicker(null);
      } // if
      mDisplay.setCurrent(GuiMaster.This.mLayerCanvas);
      mCurrentDisplayable = GuiMaster.This.mLayerCanvas;
    }
  }

  public void setCurrent(Alert alert, CanvasLayer cl) {
    GuiMaster.This.mLayerCanvas.stopAnimation();
    cl.showDisplayable();
    mDisplay.setCurrent(alert, cl.getDisplayable());
    mCurrentDisplayable = cl.getDisplayable();
  }

  public void setCurrent(Alert alert, Displayable d) {
    mDisplay.setCurrent(alert, d);
    mCurrentDisplayable = d;
  }

  public CanvasLayer getCurrentLayer() {
    return GuiMaster.This.mLayerCanvas.getCurrent();
  }

  public Displayable getCurrent() {
    return mCurrentDisplayable;
  }

  public Display getDisplay() {
    return mDisplay;
  }

  public void setTicker(String msg) {
    if (mCurrentDisplayable == null || mCurrentDisplayable instanceof Canvas) return;
    if (msg != null) {
      mCurrentDisplayable.setTicker(new Ticker(msg));
    } else {
      mCurrentDisplayable.setTicker(null);
    }
  }

} // DisplayWrapper
