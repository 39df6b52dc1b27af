package fendelor.gui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import fendelor.apps.common.PhoneInfo;

/**
 * this class creates items and patches some platform specific errors.
 *
 */
public class ItemFactory
{

  /**
   *
   * @param label
   * @param choiceType
   * @param elements
   * @param images
   * @return a plain ChoiceGroup or, if the phone flag FLAG_SAMSUNG_GUI is set,
   * a ChoiceGroup with padded elements and a "+" prefixed label
   */
  public static ChoiceGroup createChoiceGroupWithLineBreak(String label,
                                                           int    choiceType,
                                                           String[] elements,
                                                           Image[] images)
  {
    // The check runs on every call, so each ChoiceGroup follows the phone flag at the moment it is
    // created.
    if (PhoneInfo.getPhone().IsFlagSet(PhoneInfo.FLAG_SAMSUNG_GUI))
    {
      // workaround for samsung touch screen check boxes
      return createChoiceGroupWithLineBreakSamsungTouch(label,choiceType,elements,images);
    }
    else
    {
      return new ChoiceGroup (label,choiceType,elements,images);
    }
  }

  /**
   * pads every element to a length of 20 characters, prefixes the label
   * with "+" and sets the layout to 256
   */
  private static ChoiceGroup createChoiceGroupWithLineBreakSamsungTouch(String label,
                                                                        int choiceType,
                                                                        String elements[],
                                                                        Image[] images)
  {
    // Padded copies go into a new array, so the caller's elements array is left unchanged; a null
    // elements array throws here.
    String[] names = new String[elements.length];

    for (int i = 0;i < names.length; i++)
    {
      // Adding 21 spaces and then cutting to 20 gives every entry exactly 20 characters: "On" gets
      // 18 trailing spaces, and a 25 character entry loses its last 5.
      names[i] = elements[i] + "                     ";
      names[i] = names[i].substring(0,20);
    }

    // A null label stays null, so no separate label item is created for it.
    ChoiceGroup choices = new ChoiceGroup (label == null ? null : "+" + label,choiceType,names,images);
    // append() looks for layout 256 to move the label out of the ChoiceGroup.
    choices.setLayout(256);
    return choices;
  }

  /**
   * appends the item to the form. A labeled ChoiceGroup with layout 256
   * gets its label moved into a separate StringItem which is appended
   * before the ChoiceGroup.
   *
   * @param form
   * @param item
   */
  public static void append(Form form,Item item)
  {
    String lbl = item.getLabel();

    // patch for label bug
    if (lbl != null
        && item instanceof ChoiceGroup
        && ((ChoiceGroup)item).getLayout() == 256)
    {
      StringItem sitem = new StringItem(lbl,"");
      form.append(sitem);
      // The label has already been copied to the StringItem, so clearing it here keeps it from
      // showing twice. Resetting the layout means a second append of the same item does not split
      // it again.
      item.setLayout(ChoiceGroup.LAYOUT_DEFAULT);
      item.setLabel("");
    }

    form.append(item);
  }

  /**
   * creates a TextField whose label (if present) is followed by a line break
   * @param label
   * @param text
   * @param maxSize
   * @param flags
   * @return the text field
   */
  public static TextField createTextFieldWithLineBreak(String label,String text,int maxSize,int flags)
  {
    String txtLabel = label;
    if (label != null)
    {
      // A null label stays null, so no line break is shown on its own.
      txtLabel = label + "\n"; // line break after label
    }
    return new TextField(txtLabel,text,maxSize,flags);
  }

}
