package fendelor.testutil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Test harness: starts MicroEmulator headless inside the test JVM, as the phone the code runs on.
 * <ul>
 * <li>{@link #start()} starts the small {@link EmuMidlet}; {@link #start(String, String[])} starts
 * a MIDlet of the project by class name (e.g. NavBrowser), with extra emulator arguments such as
 * {"--propertiesjad", "src/main/jad/NavBrowser.jad"}. Only one MIDlet can run in a JVM; surefire
 * forks a new JVM for each test class (pom.xml), so each class may start one.</li>
 * <li>RMS is kept in memory; JSR-75 has the single root "c", a fresh folder on disk for each JVM:
 * {@link #root()} is that folder, {@link #url(String)} its file:/// URL.</li>
 * </ul>
 */
public final class Emu
{
   private static MIDlet mMidlet;
   private static File mRoot;

   private Emu()
   {
   }

   /** Starts the harness MIDlet (once per JVM) and returns it. */
   public static MIDlet start() throws Exception
   {
      return start(EmuMidlet.class.getName(), new String[0]);
   }

   /** Starts the given MIDlet class (once per JVM) and returns it; startApp has run on return. */
   public static synchronized MIDlet start(String midletClass, String[] extraArgs) throws Exception
   {
      if (mMidlet != null)
      {
         return mMidlet;
      }
      System.setProperty("java.awt.headless", "true");
      root();
      // the file system is registered before the MIDlet starts, so its startApp sees the root
      Map params = new HashMap();
      params.put("fsRoot", mRoot.getParentFile().getAbsolutePath() + File.separator);
      new org.microemu.cldc.file.FileSystem().registerImplementation(params);
      String[] args = new String[5 + extraArgs.length];
      args[0] = "--rms";
      args[1] = "memory";
      args[2] = "--appclassloader";
      args[3] = "system";
      System.arraycopy(extraArgs, 0, args, 4, extraArgs.length);
      args[args.length - 1] = midletClass;
      org.microemu.app.Headless.main(args);
      mMidlet = org.microemu.MIDletBridge.getCurrentMIDlet();
      if (mMidlet == null)
      {
         throw new IllegalStateException("MIDlet did not start: " + midletClass);
      }
      return mMidlet;
   }

   /** The folder on disk that is the JSR-75 root "c" (file:///c/). */
   public static synchronized File root()
   {
      if (mRoot == null)
      {
         try
         {
            File base = File.createTempFile("emu", "");
            base.delete();
            mRoot = new File(base, "c");
            mRoot.mkdirs();
         }
         catch (java.io.IOException e)
         {
            throw new RuntimeException(e);
         }
      }
      return mRoot;
   }

   /** "file:///c/" + path. */
   public static String url(String path)
   {
      return "file:///c/" + path;
   }

   public static Display display()
   {
      return Display.getDisplay(mMidlet);
   }

   public static Displayable current()
   {
      return display().getCurrent();
   }

   /** Runs r on the UI thread (Display.callSerially) and waits until it has run. */
   public static void onUi(final Runnable r) throws InterruptedException
   {
      final Object done = new Object();
      final boolean[] ran = new boolean[1];
      display().callSerially(new Runnable()
      {
         public void run()
         {
            try
            {
               r.run();
            }
            finally
            {
               synchronized (done)
               {
                  ran[0] = true;
                  done.notifyAll();
               }
            }
         }
      });
      synchronized (done)
      {
         long end = System.currentTimeMillis() + 10000;
         while (!ran[0] && System.currentTimeMillis() < end)
         {
            done.wait(100);
         }
      }
      if (!ran[0])
      {
         throw new IllegalStateException("UI thread did not run the task");
      }
   }

   /**
    * Presses the command with this label on d as the user would (its CommandListener gets it);
    * label null selects the chosen entry of an IMPLICIT List (List.SELECT_COMMAND).
    */
   public static void press(Displayable d, String label) throws Exception
   {
      java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
      java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
      commands.setAccessible(true);
      listener.setAccessible(true);
      javax.microedition.lcdui.Command c = label == null ? javax.microedition.lcdui.List.SELECT_COMMAND : null;
      if (label == null)
      {
         // the list's own select command (setSelectCommand), as the select key fires it
         java.lang.reflect.Field sel = javax.microedition.lcdui.List.class.getDeclaredField("selCommand");
         sel.setAccessible(true);
         if (sel.get(d) != null) c = (javax.microedition.lcdui.Command) sel.get(d);
      }
      java.util.Vector v = (java.util.Vector) commands.invoke(d);
      for (int i = 0; c == null && i < v.size(); i++)
      {
         if (((javax.microedition.lcdui.Command) v.elementAt(i)).getLabel().equals(label))
         {
            c = (javax.microedition.lcdui.Command) v.elementAt(i);
         }
      }
      if (c == null)
      {
         throw new IllegalArgumentException("no command " + label);
      }
      ((javax.microedition.lcdui.CommandListener) listener.invoke(d)).commandAction(c, d);
   }

   /** Tells f's ItemStateListener that the user changed item (as MicroEmulator does on input). */
   public static void changed(javax.microedition.lcdui.Form f, javax.microedition.lcdui.Item item) throws Exception
   {
      java.lang.reflect.Method fire = javax.microedition.lcdui.Form.class.getDeclaredMethod("fireItemStateListener",
            javax.microedition.lcdui.Item.class);
      fire.setAccessible(true);
      fire.invoke(f, item);
   }

   /** Presses the item command with this label on item as the user would (its ItemCommandListener gets it). */
   public static void pressItem(javax.microedition.lcdui.Item item, String label) throws Exception
   {
      java.lang.reflect.Field commands = javax.microedition.lcdui.Item.class.getDeclaredField("commands");
      java.lang.reflect.Method listener = javax.microedition.lcdui.Item.class.getDeclaredMethod("getItemCommandListener");
      commands.setAccessible(true);
      listener.setAccessible(true);
      java.util.Vector v = (java.util.Vector) commands.get(item);
      for (int i = 0; i < v.size(); i++)
      {
         javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) v.elementAt(i);
         if (c.getLabel().equals(label))
         {
            ((javax.microedition.lcdui.ItemCommandListener) listener.invoke(item)).commandAction(c, item);
            return;
         }
      }
      throw new IllegalArgumentException("no item command " + label);
   }

   /** A condition for {@link #waitFor}. */
   public interface Condition
   {
      boolean holds() throws Exception;
   }

   /**
    * Waits until the program's Executor with this id has run all it had queued: a marker queued
    * behind them runs last, as each id has one worker that keeps its queue in order.
    */
   public static boolean executorDone(int id, long ms) throws Exception
   {
      return onExecutor(id, null, ms);
   }

   /**
    * Runs r (may be null) as a task of the program's Executor with this id, after all it had
    * queued and before anything queued later, and waits until it has run.
    */
   public static boolean onExecutor(int id, final Runnable r, long ms) throws Exception
   {
      final boolean[] ran = new boolean[1];
      fendelor.util.Executor.exec(new Runnable()
      {
         public void run()
         {
            try
            {
               if (r != null) r.run();
            }
            finally
            {
               synchronized (ran)
               {
                  ran[0] = true;
               }
            }
         }
      }, id);
      return waitFor(new Condition()
      {
         public boolean holds()
         {
            synchronized (ran)
            {
               return ran[0];
            }
         }
      }, ms);
   }

   /** Polls c every 20 ms until it holds or ms pass; returns whether it held. */
   public static boolean waitFor(Condition c, long ms) throws Exception
   {
      long end = System.currentTimeMillis() + ms;
      while (true)
      {
         if (c.holds())
         {
            return true;
         }
         if (System.currentTimeMillis() > end)
         {
            return false;
         }
         Thread.sleep(20);
      }
   }
}
