package fendelor.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.map.MapComponentAdapter;
import fendelor.util.Icons;

/**
 * a canvas which shows a logo image and a text.
 *
 */
public class LogoCanvas extends Canvas implements Runnable
{
  private String mImageName;
  private String mTxt;
  private boolean mPostInvoke = true;

  public LogoCanvas(String txt, String imageName)
  {
    setFullScreenMode(GuiMaster.FULL_DISPLAY);
    mImageName = imageName;
    mTxt = txt;
  }

  /**
   * call from other thread - must be called on a non rendering thread.
   * Waits until a key is pressed or the time is over.
   * @param ms the maximum time to wait in milliseconds
   */
  public void waitFor(int ms)
  {
    synchronized (this)
    {
      try
      {
        // Blocks until keyPressed notifies or ms elapse; 0 waits until a key is pressed.
        // Interruption just ends the wait.
        this.wait(ms);
      }
      catch (Exception e)
      {
        // ignore
      }
    }
  }

  protected void paint(Graphics g)
  {
    int width = getWidth();
    int height = getHeight();
    MapComponentAdapter.init(width,height);
    int x = width / 2;
    int y = height / 2;
    Image image = Icons.getIcon(mImageName,false);
    int fontHeight = 32;
    g.setColor(0xffffff);
    g.fillRect(0,0,2 * x,2 * y);
    if (image != null)
    {
      g.drawImage(image,x,y,Graphics.HCENTER | Graphics.VCENTER);
      // Worked example: a height of 320 and an image 100 high give y = 160 + 50 + 38 = 248 for the
      // text; without an image the text sits at y 32.
      fontHeight = y + image.getHeight() / 2 + 38;
    }
    if (mTxt != null)
    {
      g.setColor(0);
      g.drawString(mTxt,x,fontHeight,
              Graphics.HCENTER | Graphics.TOP);
    }
    // postInvoke runs only once, after the first paint, queued through callSerially;
    // showPostInvoke arms it again.
    if (mPostInvoke)
    {
      mPostInvoke = false;
      GuiMaster.callSerially(this);
    }
  }

  public void run()
  {
    postInvoke();
  }

  public void postInvoke()
  {
  }

  public void showPostInvoke()
  {
    mPostInvoke = true;
    this.showNotify();
  }

  protected void showNotify()
  {
    repaint();
  }

  protected void keyPressed(int keyCode)
  {
    synchronized (this)
    {
      this.notify();
    }
  }
}
