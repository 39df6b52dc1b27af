/*
 * Checks that PropertyViewerMe shows the properties of one group as a form and writes an edit
 * through PropertyManagerMe to the record store. The test registers one boolean property and one
 * hidden string property in the GUI group, shows that group, and checks that the hidden one is
 * absent. It then selects the boolean choice, notifies the viewer and reads the value back from
 * memory and from a fresh manager.
 */
package fendelor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import org.junit.BeforeClass;
import org.junit.Test;

import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;

public class PropertyViewerMeTest extends GuiTestBase
{
  @BeforeClass
  public static void setUp() throws Exception
  {
    startGui();
  }

  /**
   * Returns the first form item whose label equals the given one, or null when none does.
   */
  private static Item find(Form f, String label)
  {
    for (int i = 0; i < f.size(); i++)
    {
      if (label.equals(f.get(i).getLabel()))
        return f.get(i);
    }
    return null;
  }

  /** An edit on the group form is written to the record store; hidden properties are not shown. */
  @Test
  public void editedValueIsStored() throws Exception
  {
    PropertyManagerMe pm = PropertyManagerMe.getInstance();
    // Registers a boolean property in the GUI group with the default "false".
    pm.setPropertyTypeInfo("Test Licht", "false",
        new PropertyTypeInfo(PropertyTypeInfo.GRP_GUI, PropertyTypeInfo.TYPE_BOOLEAN, 0));
    // FLAG_HIDDEN should keep this property out of the form.
    pm.setPropertyTypeInfo("Test versteckt", "x",
        new PropertyTypeInfo(PropertyTypeInfo.GRP_GUI, PropertyTypeInfo.TYPE_STRING, PropertyTypeInfo.FLAG_HIDDEN));

    PropertyViewerMe viewer = new PropertyViewerMe();
    viewer.initPropertyManager();
    // show builds the form for the group and makes it the current displayable, which is read back
    // on the next line.
    viewer.show(PropertyTypeInfo.GRP_GUI);
    Form form = (Form) GuiMaster.getDefaultDisplay().getCurrent();
    assertNull(find(form, "Test versteckt"));

    ChoiceGroup item = (ChoiceGroup) find(form, "Test Licht");
    // Selecting index 0 should store "true", as the asserts below expect.
    item.setSelectedIndex(0, true);
    // The viewer is notified by hand, because in MIDP a programmatic selection change does not
    // fire itemStateChanged.
    viewer.itemStateChanged(item);

    assertEquals("true", pm.getProperty("Test Licht"));
    // A fresh manager on the same store shows that the value reached persistent storage and not
    // only the shared instance.
    assertEquals("true", new PropertyManagerMe("Eigenschaften", "properties").getProperty("Test Licht"));
  }
}
