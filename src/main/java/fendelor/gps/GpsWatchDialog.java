/*
 * Shows the latitude, longitude and altitude of the latest location on a form. setLocation stores
 * the location and queues run on the display thread via callSerially, where the text items are
 * updated. Any command calls hide, which subclasses implement along with showDisplayable.
 */
package fendelor.gps;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import fendelor.gui.GuiMaster;
import fendelor.location.Coordinate;
import fendelor.location.ILocation;

public abstract class GpsWatchDialog extends Form implements CommandListener, Runnable
{
  private static Command mExitCommand = new Command("Back", Command.BACK, 1);
  private static Command mMyCmd = new Command("Tttt", Command.BACK, 1);

  /**
   * These items are static, so each new dialog replaces them and run writes into the items of the
   * most recently constructed dialog.
   */
  private static StringItem mLatitudeField;
  private static StringItem mLongitudeField;
  private static StringItem mAltitudeField;

  private boolean mEnabled;
  private static ILocation mLoc;

  private static StringItem mStatistic[] = null;
  private Object mValues[] = null;

  public GpsWatchDialog()
  {
    super("GPS Coordinates");

    mLatitudeField = new StringItem("Breite", "");
    append(mLatitudeField);
    mLongitudeField = new StringItem("L\u00e4nge", "");
    append(mLongitudeField);
    mAltitudeField = new StringItem("H\u00f6he", "");
    append(mAltitudeField);
    addCommand(mExitCommand);

    setCommandListener(this);
  }

  public void setEnabled(boolean enabled)
  {
    mEnabled = enabled;
  }

  public boolean isEnabled()
  {
    return mEnabled;
  }

  public void setLocation(ILocation location)
  {
    // Null locations are ignored, so the form keeps showing the previous values.
    if (location != null)
    {
      mLoc = location;
      GuiMaster.getDefaultDisplay().mDisplay.callSerially(this);
    }
  }

  public abstract void hide() ;
  public abstract void showDisplayable();

  public void run()
  {
    if (mLoc != null)
    {
      ILocation info = mLoc;
      Coordinate coord = mLoc.getLocation();

      mLatitudeField.setText(Coordinate.convert(coord.getLatitude(), 4));
      mLongitudeField.setText(Coordinate.convert(coord.getLongitude(), 4));
      mAltitudeField.setText("" + coord.getAltitude());
    }
  }

  /**
   * Every command, whichever was chosen, hides the dialog.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    hide();
  }
}
