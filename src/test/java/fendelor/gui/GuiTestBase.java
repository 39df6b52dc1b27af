package fendelor.gui;

import fendelor.testutil.Emu;
import fendelor.util.Executor;

/** Starts MicroEmulator and joins GuiMaster to its display, once per JVM. */
abstract class GuiTestBase
{
  static void startGui() throws Exception
  {
    Emu.start();
    if (GuiMaster.getDefaultDisplay() == null)
    {
      Executor.initStatic();
      GuiMaster.setDefaultDisplay(Emu.display());
      GuiMaster.getInstance().init();
    }
  }
}
