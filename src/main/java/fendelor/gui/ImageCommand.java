package fendelor.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * A command with an image, shown by WmList in its command menu.
 */
public class ImageCommand extends Command
{
  /** may be null */
  public Image mImage;

  public ImageCommand(String label, int commandType, int priority, Image image)
  {
    super(label, commandType, priority);
    mImage = image;
  }

} // ImageCommand
