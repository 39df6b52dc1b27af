/*
 * Writes small PNG, JPEG and GIF files into navbr/test under the emulator root and starts test1.
 * It then fires the selected entry of the current list on the UI thread and polls
 * navbr/testlog.txt until it reports "total duration". The finished log must name the image/IO
 * duration and contain no "failed".
 */
package fendelor.apps.test1;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

import fendelor.gui.GuiMaster;
import fendelor.gui.WmList;
import fendelor.map.MapTestSupport;
import fendelor.testutil.Emu;

/** test1: "All Tests" runs the image and file load tests on the files in <app>/test and logs the times. */
public class PerformanceTestsTest
{
   @Test
   public void allTestsLogTheirDurations() throws Exception
   {
      File dir = new File(Emu.root(), "navbr/test");
      dir.mkdirs();
      // Both images are 16x16; rgb gets one red pixel at (3,3), and indexed stays blank.
      BufferedImage rgb = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
      rgb.setRGB(3, 3, 0xff0000);
      BufferedImage indexed = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_INDEXED);
      // The test files are written before the MIDlet starts.
      ImageIO.write(indexed, "png", new File(dir, "8bit.png"));
      ImageIO.write(rgb, "png", new File(dir, "rgb.png"));
      // This writes three JPEG copies of the same image, rgb1.jpg to rgb3.jpg.
      for (int i = 1; i <= 3; i++)
         ImageIO.write(rgb, "jpg", new File(dir, "rgb" + i + ".jpg"));
      // The GIF is written from the indexed image, although its name is rgb.gif.
      ImageIO.write(indexed, "gif", new File(dir, "rgb.gif"));

      Emu.start(test1.class.getName(), new String[0]);
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return Emu.current() != null;
         }
      }, 10000));
      // "All Tests" is the first entry: selecting it runs "Starten" (the list's select command)
      Emu.onUi(new Runnable()
      {
         public void run()
         {
            // The list is taken from GuiMaster's current layer, so this runs only after the wait
            // above has seen a current screen.
            WmList tests = (WmList) GuiMaster.getInstance().mLayerCanvas.mCurLayer;
            tests.onItemSelected(true, null, tests.getSelectedIndex());
         }
      });
      final File log = new File(Emu.root(), "navbr/testlog.txt");
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds() throws Exception
         {
            // The isFile check keeps MapTestSupport.read from running on a log that does not exist
            // yet.
            return log.isFile() && MapTestSupport.read(log).indexOf("total duration") >= 0;
         }
      }, 20000));
      String text = MapTestSupport.read(log);
      assertTrue(text, text.indexOf("Image/Io Performance duration") >= 0);
      // indexOf below 0 means the text "failed" appears nowhere in the log.
      assertTrue(text, text.indexOf("failed") < 0);
   }
}
