package fendelor.util;

import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** Log: a thread that logs while another sets the log file (testGps's reader and startApp). */
public class LogTest
{
   @Test
   public void loggingSurvivesASetLogFileOnAnotherThread() throws Exception
   {
      final Throwable[] failed = new Throwable[1];
      Thread reader = new Thread()
      {
         public void run()
         {
            try
            {
               for (int i = 0; i < 200000; i++)
               {
                  Log.println("Data:" + i);
               }
            }
            catch (Throwable e)
            {
               failed[0] = e;
            }
         }
      };
      reader.start();
      while (reader.isAlive())
      {
         Log.setLogStream(new ByteArrayOutputStream());
         // no file name: the stream stays cleared until the next setLogStream
         Log.setLogFile(null);
      }
      assertNull(failed[0]);
   }
}
