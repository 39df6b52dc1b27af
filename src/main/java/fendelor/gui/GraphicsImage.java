package fendelor.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Off-screen ARGB image for translucent drawing. MIDP Graphics ignores alpha, so each shape is
 * drawn as a mask on a plain image and the current ARGB colour is written into a pixel buffer
 * wherever the mask is set.
 */
public class GraphicsImage
{
  private int mWidth;
  private int mHeight;
  private int[] mPixels;
  private int mColor = 0xff000000;
  private Image mMask;

  /** a mutable image */
  public static Image createImage(int w, int h, boolean alpha)
  {
    return Image.createImage(w, h);
  }

  /** draws a grey copy of img, alpha kept */
  public static void drawImageGray(Graphics g, Image img, int x, int y, int anchor)
  {
    int w = img.getWidth();
    int h = img.getHeight();
    int[] px = new int[w * h];
    img.getRGB(px, 0, w, 0, 0, w, h);
    for (int i = 0; i < px.length; i++)
    {
      int p = px[i];
      int grey = (((p >> 16) & 0xff) * 30 + ((p >> 8) & 0xff) * 59 + (p & 0xff) * 11) / 100;
      px[i] = (p & 0xff000000) | (grey << 16) | (grey << 8) | grey;
    }
    g.drawImage(Image.createRGBImage(px, w, h, true), x, y, anchor);
  }

  /** draws img; a not highlighted image is drawn grey */
  public static void drawImageEx(Graphics g, Image img, int x, int y, int anchor, boolean highlighted)
  {
    if (highlighted)
    {
      g.drawImage(img, x, y, anchor);
    }
    else
    {
      drawImageGray(g, img, x, y, anchor);
    }
  }

  public GraphicsImage(int w, int h)
  {
    mWidth = w;
    mHeight = h;
    mPixels = new int[w * h];
    for (int i = 0; i < mPixels.length; i++)
    {
      mPixels[i] = 0xffffffff;
    }
  }

  /** makes the whole image transparent */
  public void initAlpha()
  {
    for (int i = 0; i < mPixels.length; i++)
    {
      mPixels[i] = 0;
    }
  }

  public void setAlphaColor(int argb)
  {
    mColor = argb;
  }

  /** an opaque colour */
  public void setColor(int rgb)
  {
    mColor = 0xff000000 | rgb;
  }

  private Graphics beginMask()
  {
    mMask = Image.createImage(mWidth, mHeight);
    Graphics g = mMask.getGraphics();
    g.setColor(0xffffff);
    g.fillRect(0, 0, mWidth, mHeight);
    g.setColor(0);
    return g;
  }

  private void endMask()
  {
    int[] m = new int[mWidth * mHeight];
    mMask.getRGB(m, 0, mWidth, 0, 0, mWidth, mHeight);
    mMask = null;
    for (int i = 0; i < m.length; i++)
    {
      if ((m[i] & 0xff) < 0x80)
      {
        mPixels[i] = mColor;
      }
    }
  }

  public void fillRect(int x, int y, int w, int h)
  {
    beginMask().fillRect(x, y, w, h);
    endMask();
  }

  public void fillRoundRect(int x, int y, int w, int h, int aw, int ah)
  {
    beginMask().fillRoundRect(x, y, w, h, aw, ah);
    endMask();
  }

  public void fillArc(int x, int y, int w, int h, int sa, int aa)
  {
    beginMask().fillArc(x, y, w, h, sa, aa);
    endMask();
  }

  public void drawArc(int x, int y, int w, int h, int sa, int aa)
  {
    beginMask().drawArc(x, y, w, h, sa, aa);
    endMask();
  }

  public void drawLine(int x1, int y1, int x2, int y2)
  {
    beginMask().drawLine(x1, y1, x2, y2);
    endMask();
  }

  /** the translucent image drawn so far */
  public Image createImage()
  {
    return Image.createRGBImage(mPixels, mWidth, mHeight, true);
  }

} // GraphicsImage
