package fendelor.gui;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import fendelor.apps.common.IMenuCallback;

public class WmMenuListTest extends GuiTestBase
{
  @BeforeClass
  public static void setUp() throws Exception
  {
    startGui();
  }

  /** Down and fire on a menu built with addMenuItem reach the item's callback with its context. */
  @Test
  public void selectedItemReachesCallback() throws Exception
  {
    final Object[] got = new Object[1];
    IMenuCallback cb = new IMenuCallback()
    {
      public void onMenuItemSelected(Object ctx)
      {
        got[0] = ctx;
      }
    };
    WmMenuList menu = new WmMenuList();
    menu.addMenuItem("Eins", null, cb, "eins");
    menu.addMenuItem("Zwei", null, cb, "zwei"); // a later item goes on top
    menu.addMenuItem("Drei", null, cb, "drei");
    assertEquals("Drei", menu.getString(0));

    menu.keyAction(6);
    menu.keyAction(8);
    assertEquals("zwei", got[0]);

    menu.keyAction(1);
    menu.keyAction(1); // wraps to the last item
    menu.keyAction(8);
    assertEquals("eins", got[0]);
  }
}
