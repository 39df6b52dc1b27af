package fendelor.map;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import fendelor.apps.common.Application;
import fendelor.apps.common.IApplication;
import fendelor.apps.navBrowser.NavBrowserDirectoryManager;
import fendelor.gui.GuiMaster;
import fendelor.poi.PoiProvider;
import fendelor.testutil.Emu;

/**
 * Test fixture of the map/track/tour/POI tests: the emulator with the JSR-75 root "c", the app
 * folder file:///c/navbr/ found by the program's own NavBrowserDirectoryManager, and an
 * IApplication that answers getDirectory through it and getPois with the PoiProvider.
 */
public final class MapTestSupport
{
   private MapTestSupport()
   {
   }

   /** Starts the emulator and the application's directories (once per JVM). */
   public static synchronized void start() throws Exception
   {
      Emu.start();
      if (GuiMaster.This == null)
      {
         GuiMaster.setDefaultDisplay(Emu.display());
      }
      if (Application.getInstance() != null)
      {
         return;
      }
      new File(Emu.root(), "navbr").mkdirs();
      final NavBrowserDirectoryManager dirs = new NavBrowserDirectoryManager();
      if (!dirs.initRoots(true))
      {
         throw new IllegalStateException("initRoots: " + dirs.getLastError());
      }
      Application.setInstance((IApplication) Proxy.newProxyInstance(IApplication.class.getClassLoader(),
            new Class[] { IApplication.class }, new InvocationHandler()
            {
               public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
               {
                  if (m.getName().equals("getDirectory"))
                  {
                     return dirs.getDirectory((String) args[0]);
                  }
                  if (m.getName().equals("getPois"))
                  {
                     return PoiProvider.getInstance();
                  }
                  Class r = m.getReturnType();
                  if (r == boolean.class)
                  {
                     return Boolean.FALSE;
                  }
                  return r == int.class ? (Object) new Integer(0) : null;
               }
            }));
   }

   /** The folder of the app directory key (e.g. "maps") on disk. */
   public static File dir(String key) throws Exception
   {
      String url = Application.getInstance().getDirectory(key);
      return new File(Emu.root(), url.substring("file:///c/".length()));
   }

   /** Copies the test resource folder or file /fendelor/<res> to dest (recursively). */
   public static void copy(String res, File dest) throws Exception
   {
      File src = new File(MapTestSupport.class.getResource("/fendelor/" + res).toURI());
      copyFile(src, dest);
   }

   private static void copyFile(File src, File dest) throws Exception
   {
      if (src.isDirectory())
      {
         dest.mkdirs();
         String[] names = src.list();
         for (int i = 0; i < names.length; i++)
         {
            copyFile(new File(src, names[i]), new File(dest, names[i]));
         }
      }
      else
      {
         dest.getParentFile().mkdirs();
         Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
   }

   /** Writes text (ISO-8859-1) to a file. */
   public static File write(File f, String text) throws Exception
   {
      f.getParentFile().mkdirs();
      FileOutputStream os = new FileOutputStream(f);
      os.write(text.getBytes("ISO-8859-1"));
      os.close();
      return f;
   }

   /** Reads a file as ISO-8859-1 text. */
   public static String read(File f) throws Exception
   {
      InputStream is = Files.newInputStream(f.toPath());
      try
      {
         byte[] b = new byte[(int) f.length()];
         int n = 0;
         while (n < b.length)
         {
            n += is.read(b, n, b.length - n);
         }
         return new String(b, "ISO-8859-1");
      }
      finally
      {
         is.close();
      }
   }
}
