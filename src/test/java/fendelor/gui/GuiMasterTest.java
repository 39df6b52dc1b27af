package fendelor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import fendelor.io.HttpConnectionEx;
import fendelor.testutil.Emu;

public class GuiMasterTest extends GuiTestBase
{
  @BeforeClass
  public static void setUp() throws Exception
  {
    startGui();
  }

  /** FIRE on the global progress animation cancels it; the poll sees it until the next start. */
  @Test
  public void progressCancelIsSeenByPoll() throws Exception
  {
    final LayerCanvas c = GuiMaster.getInstance().mLayerCanvas;
    GuiMaster.startProgressAnimation(true);
    GuiMaster.setProgressAnimationText("0");
    assertFalse(GuiMaster.isProgressAnimationCanceled());
    assertTrue(Emu.waitFor(() -> c.mHasAnimation, 5000));

    c.keyPressed(c.getKeyCode(Canvas.FIRE));
    assertTrue(GuiMaster.isProgressAnimationCanceled());
    assertEquals(0, GuiMaster.mAnimRefCount);

    // the worker's own end call keeps the cancel visible
    GuiMaster.startProgressAnimation(false);
    assertEquals(0, GuiMaster.mAnimRefCount);
    assertTrue(GuiMaster.isProgressAnimationCanceled());

    GuiMaster.startProgressAnimation(true);
    assertFalse(GuiMaster.isProgressAnimationCanceled());
    GuiMaster.startProgressAnimation(false);
    HttpConnectionEx.mBreak = false;
  }

  /** Nested starts share one animation, which stops with the last end. */
  @Test
  public void progressAnimationIsCounted() throws Exception
  {
    LayerCanvas c = GuiMaster.getInstance().mLayerCanvas;
    GuiMaster.startProgressAnimation(true);
    Animation anim = c.getCurrentAnimation();
    GuiMaster.startProgressAnimation(true);
    assertTrue(anim == c.getCurrentAnimation());
    assertTrue(c.isAnimationExclusive());
    GuiMaster.startProgressAnimation(false);
    assertFalse(anim.mStopRendering);
    GuiMaster.startProgressAnimation(false);
    assertTrue(anim.mStopRendering);
    assertTrue(Emu.waitFor(() -> !c.isAnimationRunning(), 5000));
  }

  /** callSerially queues behind the running UI task instead of running inline. */
  @Test
  public void callSeriallyQueues() throws Exception
  {
    final boolean[] ran = new boolean[2];
    Emu.onUi(() -> {
      GuiMaster.callSerially(() -> ran[0] = true);
      ran[1] = ran[0];
    });
    assertFalse(ran[1]);
    assertTrue(Emu.waitFor(() -> ran[0], 5000));
  }
}
