package fendelor.gui;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GraphicsImageTest extends GuiTestBase
{
  @BeforeClass
  public static void setUp() throws Exception
  {
    startGui();
  }

  private static int pixel(Image img, int x, int y)
  {
    int[] p = new int[1];
    img.getRGB(p, 0, 1, x, y, 1, 1);
    return p[0];
  }

  /** Shapes keep their translucent colour, the rest stays transparent; setColor is opaque. */
  @Test
  public void drawsTranslucentShapes() throws Exception
  {
    GraphicsImage gi = new GraphicsImage(10, 10);
    gi.initAlpha();
    gi.setAlphaColor(0x80ff0000);
    gi.fillRect(0, 0, 5, 20); // clipped at the image border
    gi.setColor(0x0000ff);
    gi.drawLine(9, 0, 9, 9);
    Image img = gi.createImage();

    assertEquals(0x80ff0000, pixel(img, 2, 9));
    assertEquals(0, pixel(img, 6, 5) >>> 24);
    assertEquals(0xff0000ff, pixel(img, 9, 3));
  }
}
