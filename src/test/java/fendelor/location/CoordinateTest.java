/*
 * Checks Coordinate text formats, the coordinate parser, and distance and bearing, partly through
 * CoordinateDialog in MicroEmulator. STD_COORDINATE_FORMAT is static and shared, so each test that
 * changes it sets it first or puts DD_MM_SS back. The dialog tests show the point in every format,
 * read it back within a tolerance per format, convert entered text when the format choice changes,
 * and refuse bad input with a null coordinate.
 */
package fendelor.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import fendelor.gui.GuiMaster;
import fendelor.testutil.Emu;

/**
 * Coordinates: the text of every format of Coordinate.COORDINATE_FORMATS, entered and read back
 * through CoordinateDialog; the parser's rules; distance and bearing.
 */
public class CoordinateTest
{
   /** Zürich */
   private static final Coordinate P = new Coordinate(47.3769, 8.5417, 0f);

   /**
    * The dialog is an lcdui Form, so the emulator display must exist first.
    */
   @BeforeClass
   public static void startEmu() throws Exception
   {
      Emu.start();
      GuiMaster.setDefaultDisplay(Emu.display());
   }

   /**
    * The empty commandAction means no command of the dialog does anything.
    */
   private static CoordinateDialog dialog(Coordinate preset)
   {
      return new CoordinateDialog("Punkt hinzuf\u00fcgen", preset)
      {
         public void commandAction(Command c, Displayable d)
         {
         }
      };
   }

   /**
    * Text of the dialog item at index i, which must be a TextField (1 is latitude, 2 is
    * longitude).
    */
   private static String field(CoordinateDialog d, int i)
   {
      return ((TextField) d.get(i)).getString();
   }

   @Test
   public void dialogShowsAndReadsEveryFormat()
   {
      // Expected field text per format. For example, 47.3769° gives 0.3769 × 60 = 22.614', so
      // 4722.614 in DD_MM.MMM, and 0.614 × 60 = 36.84", so 472236 with whole seconds.
      String[][] text = { { "472236", "83230" }, { "4722.614", "832.502" }, { "47.3769", "8.5417" },
            { "472236.84", "83230.12" }, { "5247150", "465403" }, { "247925", "683304" } };
      // Whole seconds lose up to 1/3600°, which is the loosest of the degree formats.
      double[] tolerance = { 1.0 / 3600, 1e-6, 1e-6, 1e-6, 2e-5, 5e-5 };
      // Format numbers start at 1, so arrays are indexed with f - 1.
      for (int f = 1; f <= Coordinate.COORDINATE_FORMATS.length; f++)
      {
         Coordinate.STD_COORDINATE_FORMAT = f;
         CoordinateDialog d = dialog(P);
         String name = Coordinate.COORDINATE_FORMATS_COMPRESSED[f - 1];
         assertEquals(name, ((ChoiceGroup) d.get(0)).getString(((ChoiceGroup) d.get(0)).getSelectedIndex()));
         assertEquals(name, text[f - 1][0], field(d, 1));
         assertEquals(name, text[f - 1][1], field(d, 2));
         // onValueEnteredInt parses the fields and returns true when they are valid.
         assertTrue(name, d.onValueEnteredInt());
         assertEquals(name, P.getLatitude(), d.getCoordinate().getLatitude(), tolerance[f - 1]);
         assertEquals(name, P.getLongitude(), d.getCoordinate().getLongitude(), tolerance[f - 1]);
      }
      // UTM: zone chosen from the position
      Coordinate.STD_COORDINATE_FORMAT = Coordinate.UTM;
      ChoiceGroup zone = (ChoiceGroup) dialog(P).get(3);
      // 8.5417° E lies in zone floor((8.5417 + 180) / 6) + 1 = 32.
      assertEquals("32", zone.getString(zone.getSelectedIndex()));
      // Restores the shared default for the other tests.
      Coordinate.STD_COORDINATE_FORMAT = Coordinate.DD_MM_SS;
   }

   @Test
   public void choosingAnotherFormatConvertsTheEnteredValue()
   {
      Coordinate.STD_COORDINATE_FORMAT = Coordinate.DD_MM_SS;
      CoordinateDialog d = dialog(null);
      ((TextField) d.get(1)).setString("334500");
      ((TextField) d.get(2)).setString("1511530");
      ChoiceGroup format = (ChoiceGroup) d.get(0);
      // Choice indices are format numbers minus 1.
      format.setSelectedIndex(Coordinate.DD - 1, true);
      d.itemStateChanged(format);
      // 33°45'00" is 33 + 45/60 = 33.75, and 151°15'30" is 151 + 15.5/60 = 151.25833, shown as
      // 151.2583.
      assertEquals("33.75", field(d, 1));
      assertEquals("151.2583", field(d, 2));
      assertTrue(d.onValueEnteredInt());
      assertEquals(33.75, d.getCoordinate().getLatitude(), 1e-9);
   }

   @Test
   public void dialogRefusesBadInput()
   {
      Coordinate.STD_COORDINATE_FORMAT = Coordinate.DD_MM_SS;
      // Rejected in DD_MM_SS: a decimal point, too few digits, an empty field and a lone "-".
      String[][] bad = { { "4722.36", "83230" }, { "4722", "83230" }, { "", "83230" }, { "472236", "-" } };
      for (int i = 0; i < bad.length; i++)
      {
         CoordinateDialog d = dialog(null);
         ((TextField) d.get(1)).setString(bad[i][0]);
         ((TextField) d.get(2)).setString(bad[i][1]);
         assertFalse(bad[i][0] + "/" + bad[i][1], d.onValueEnteredInt());
         // A refused entry leaves no coordinate.
         assertNull(d.getCoordinate());
      }
   }

   @Test
   public void textOfEveryFormatAndParsingBack()
   {
      String[] text = { "La 47:22:36 Lo 8:32:30", "La 47:22.614 Lo 8:32.502", "La 47.3769 Lo 8.5417",
            "La 47:22:36.84 Lo 8:32:30.12", "32T 465403E 5247150N", "E 683304 N 247925" };
      for (int f = 1; f <= text.length; f++)
      {
         Coordinate.STD_COORDINATE_FORMAT = Coordinate.str2format(Coordinate.COORDINATE_FORMATS[f - 1]);
         assertEquals(text[f - 1], P.toString());
      }
      Coordinate.STD_COORDINATE_FORMAT = Coordinate.DD_MM_SS;
      // Each part is parsed on its own: 47 + 22/60 + 36.84/3600 = 47.3769, and 8 + 32.502/60 =
      // 8.5417.
      Coordinate c = new Coordinate("47:22:36.84", "8:32.502");
      assertEquals(47.3769, c.getLatitude(), 1e-9);
      assertEquals(8.5417, c.getLongitude(), 1e-9);
      // The sign applies to the whole value: 24.75/60 = 0.4125.
      assertEquals(-47.4125, Coordinate.convert("-47:24.75"), 1e-9);
      // Each string must raise IllegalArgumentException, for example minutes or seconds of 60,
      // degrees alone, a trailing letter and 181 degrees.
      String[] bad = { "07:30", "47:60:00", "47:24:60", "47", "47:24:45N", "181:00" };
      for (int i = 0; i < bad.length; i++)
      {
         try
         {
            Coordinate.convert(bad[i]);
            fail(bad[i]);
         }
         catch (IllegalArgumentException e)
         {
            // refused
         }
      }
   }

   @Test
   public void distanceAndBearing()
   {
      Coordinate bern = new Coordinate(46.9480, 7.4474, 0f);
      // Zürich to Bern is about 95.7 km, within 300 m.
      assertEquals(95700, P.distance(bern), 300);
      assertEquals(240.52, P.azimuthTo(bern), 0.05);
      Coordinate c = new Coordinate(47, 8, 0f);
      assertEquals(111189.6, c.distance(new Coordinate(48, 8, 0f)), 0.5);
      assertEquals(0, c.azimuthTo(new Coordinate(48, 8, 0f)), 1e-3);
      // A great circle from 47° N heads slightly north of due east, so 89.634 rather than 90, and
      // west gives 270.366.
      assertEquals(89.634, c.azimuthTo(new Coordinate(47, 9, 0f)), 0.01);
      assertEquals(180, c.azimuthTo(new Coordinate(46, 8, 0f)), 1e-3);
      assertEquals(270.366, c.azimuthTo(new Coordinate(47, 7, 0f)), 0.01);
      // From the north pole every other point lies due south.
      assertEquals(180, new Coordinate(90, 8, 0f).azimuthTo(c), 0);
      // an altitude difference counts as a right-angle leg
      assertEquals(Math.sqrt(111189.6 * 111189.6 + 1000 * 1000), c.distance(new Coordinate(48, 8, 1000f)), 0.5);
   }
}
