package fendelor.gui;

import javax.microedition.lcdui.Command;

/**
 * A displayable that can be shown modally; ModalDisplayableHelperMe asks it for command ids.
 */
public interface IModalDisplayable
{
  /**
   * @return the id of cmd, or a negative value to use the myCommandMe mapping
   */
  public int convertCommand2Id(Command cmd);

  public void showDisplayable();

  public void hide();

  public int showModal();

} // IModalDisplayable
