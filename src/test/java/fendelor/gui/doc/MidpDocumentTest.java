/*
 * Opens GUI documents from resources in MicroEmulator and checks their layout and link following.
 * Each test starts an asynchronous build and polls until MidpDocument.mThis is visible. It reads
 * the first laid-out Page through reflection and presses FIRE, which follows the focused link.
 * That replaces mThis with a new document.
 */
package fendelor.gui.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import fendelor.gui.GuiMaster;
import fendelor.testutil.Emu;
import fendelor.util.Executor;

public class MidpDocumentTest
{
  /**
   * Reads the private mPages vector by reflection and returns page i.
   */
  private static Page page(MidpDocument d, int i) throws Exception
  {
    Field f = MidpDocument.class.getDeclaredField("mPages");
    f.setAccessible(true);
    return (Page) ((Vector) f.get(d)).elementAt(i);
  }

  /** Starts MicroEmulator and joins GuiMaster to its display, once per JVM. */
  private static void startGui() throws Exception
  {
    // Runs before the check, so the emulator is up before its display is read.
    Emu.start();
    // The null check makes the Executor and GuiMaster setup happen only once, however many tests
    // call this.
    if (GuiMaster.getDefaultDisplay() == null)
    {
      Executor.initStatic();
      GuiMaster.setDefaultDisplay(Emu.display());
      GuiMaster.getInstance().init();
    }
  }

  /**
   * Concatenates only the text elements, each followed by '|', so the assert message shows what
   * was laid out.
   */
  private static String text(Page p)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < p.size(); i++)
    {
      if (p.elementAt(i) instanceof TxtElement)
        sb.append(p.elementAt(i)).append('|');
    }
    return sb.toString();
  }

  /** A page with a head (no icon), text and a link is laid out; FIRE follows the link. */
  @Test
  public void pageIsLaidOutAndLinkFollowed() throws Exception
  {
    startGui();
    Document.buildAndShowDocumentAsync("res:/guidoc/a.txt", DocumentBase.SIZE_MODE_FULL_SIZE, null, null);
    // Waits up to 10 s until the layer canvas is current and a visible document exists; the build
    // runs asynchronously.
    assertTrue(Emu.waitFor(() -> GuiMaster.getDefaultDisplay().getCurrent() == GuiMaster.This.mLayerCanvas
        && MidpDocument.mThis != null && MidpDocument.mThis.isVisible(), 10000));
    final MidpDocument first = MidpDocument.mThis;
    Page p = page(first, 0);
    assertEquals("Start", p.getHead().mTitle);
    // The head has no icon, so no image is loaded.
    assertNull(p.getHead().mImage);
    assertTrue(text(p), text(p).indexOf("Hallo") >= 0 && text(p).indexOf("Welt") >= 0);
    // The link is the focused element, so FIRE acts on it.
    LinkElement link = (LinkElement) p.getFocusElement();
    assertEquals("res:/guidoc/b.txt", link.getPath());

    first.keyPressed(GuiMaster.This.mLayerCanvas.getKeyCode(Canvas.FIRE));
    // Following the link creates a new document, so the wait checks for an instance other than the
    // first.
    assertTrue(Emu.waitFor(() -> MidpDocument.mThis != null && MidpDocument.mThis != first
        && MidpDocument.mThis.isVisible(), 10000));
    Page q = page(MidpDocument.mThis, 0);
    assertEquals("Ziel", q.getHead().mTitle);
    // The linked document gets a return link back to its source.
    assertTrue(q.getReturnLink() != null);
  }

  /** A relative link resolves against the folder of the document it is in. */
  @Test
  public void relativeLinkIsFollowed() throws Exception
  {
    startGui();
    Document.buildAndShowDocumentAsync("res:/guidoc/c.txt", DocumentBase.SIZE_MODE_FULL_SIZE, null, null);
    // The title check is needed because mThis may still be the visible document left by the other
    // test.
    assertTrue(Emu.waitFor(() -> MidpDocument.mThis != null && MidpDocument.mThis.isVisible()
        && "Rel".equals(page(MidpDocument.mThis, 0).getHead().mTitle), 10000));
    final MidpDocument first = MidpDocument.mThis;
    first.keyPressed(GuiMaster.This.mLayerCanvas.getKeyCode(Canvas.FIRE));
    assertTrue(Emu.waitFor(() -> MidpDocument.mThis != null && MidpDocument.mThis != first
        && MidpDocument.mThis.isVisible(), 10000));
    assertEquals("Ziel", page(MidpDocument.mThis, 0).getHead().mTitle);
  }
}
