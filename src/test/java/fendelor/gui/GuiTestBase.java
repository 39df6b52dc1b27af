package fendelor.gui;

import fendelor.testutil.Emu;

/** Starts MicroEmulator and joins GuiMaster to its display, once per JVM. */
abstract class GuiTestBase
{
  static void startGui() throws Exception
  {
    Emu.start();
    if (GuiMaster.getDefaultDisplay() == null)
    {
      GuiMaster.setDefaultDisplay(Emu.display());
      GuiMaster.getInstance().init();
    }
  }
}
