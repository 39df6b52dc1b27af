package fendelor.license.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import fendelor.gui.GuiMaster;
import fendelor.license.LicenseManager;
import fendelor.testutil.Emu;
import fendelor.testutil.NetStub;
import fendelor.util.Executor;
import fendelor.util.PropertyManagerMe;
import fendelor.util.StringHelper;

/**
 * The purchase dialog asks the licence server (https, the stand-in, which always refuses): the
 * refusal is shown and no licence arrives.
 */
public class LicenseServerTest
{
   private static final String TOURS = "030000002CA04B70EA670FCE95E9339A0AA47408";

   @BeforeClass
   public static void setUp() throws Exception
   {
      NetStub.start(true);
      Emu.start();
      GuiMaster.setDefaultDisplay(Emu.display());
      Executor.initStatic();
      // the device id a former start has stored (the request carries it)
      PropertyManagerMe.getInstance().setProperty("PROP0002", "0102030405060708");
   }

   @Test
   public void purchaseRequestIsRefused() throws Exception
   {
      LicenseManager.me().requestLicenseForContentUi(TOURS);
      assertTrue(Emu.waitFor(new Emu.Condition()
      {
         public boolean holds()
         {
            return Emu.current() instanceof DlgForm;
         }
      }, 10000));
      Form f = (Form) Emu.current();
      assertEquals("Lizenz", f.getTitle());
      assertEquals("Lizenz-Server: Anfrage abgelehnt.", ((StringItem) f.get(0)).getText());
      assertFalse(LicenseManager.me().hasLicenseForContent(StringHelper.hex2bytes(TOURS)));
   }
}
