/*
 * A static logger that writes each line to one shared PrintStream. The stream starts as
 * System.out; setLogFile swaps it for a file that is opened lazily on the next println and
 * appended to. When a file grows past BACKUP_FILE_SIZE it is first moved to a ".bak" name. A
 * separate NMEA stream logs raw lines only while setNmeaLogFile has a file open. The error methods
 * always write to the stream. When interactive and a default display exists, they also show an
 * alert, and most of those alerts exit. logInfo is filtered by the verbose level.
 */
package fendelor.util;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;

public class Log
{
	private static String mLogFileName = null;
	/**
	 * Null means "open mLogFileName on the next println". Starting with System.out lets logging
	 * work before any file is set.
	 */
	private static PrintStream mLogStream = System.out;
	private static boolean mInteractive = true;
	
	/**
	 * logInfo prints only levels up to this value. With 31, VL_BASE (10) and VL_DETAILED (30) pass
	 * and VL_VERY_DETAILED (70) is dropped.
	 */
	private static int mVerboseLevel = 31;
	public void setInteractive(boolean is)
	{
		mInteractive = is;
	}

	public static void setLogStream(OutputStream os)
	{
		mLogStream = new PrintStream(os);
	}

	/**
	 * Nulling the stream under the mutex defers opening the new file to the next println. A null
	 * name leaves lines unwritten until setLogStream is called.
	 */
	public static void setLogFile(String fn)
	{
		synchronized (mMutex)
		{
			mLogFileName = fn;
			closeLogFile();
			mLogStream = null;
		}
	}

	// keep max 500KB
	public static final int BACKUP_FILE_SIZE = 500 * 1024;

	/**
	 * Connection behind the file stream; closeLogFile closes it after the stream.
	 */
	private static FileConnection mFc = null;	
	private static FileConnection mNmeaFc = null;	
	private static PrintStream mNmeaLogStream = null;

	/**
	 * Guards setLogFile and the lazy opening of the log file.
	 */
	private static Object mMutex = new Object();
	/**
	 * Cuts the name at its first dot, so "log.txt" and "log.1.txt" both give "log.bak". A name
	 * with no dot, or with a dot only at the start, gets ".bak" appended.
	 */
	private static String getBackupFile(String n)	
	{
		int ppos = n.indexOf('.');
		
		if (ppos > 0)
			return n.substring(0, ppos) + ".bak";
		else
			return n + ".bak";
	}
	
	/**
	 * getConnection - from log file name!!!
	 */
	private static FileConnection getConnection(String fn) throws Exception
	{
		// Opened read-write so the same connection can create, size, rename and append to the
		// file.
		FileConnection conn = (FileConnection) Connector.open(fn, Connector.READ_WRITE);
		
		if (!conn.exists())
		{
			conn.create();
		}
		else if (conn.fileSize() > BACKUP_FILE_SIZE)
		{
			// file too long
			FileConnection bakFc = (FileConnection) Connector.open(getBackupFile(fn), Connector.READ_WRITE);
			
			// Rotation deletes an old backup and renames the current file to the backup name.
			// rename takes a bare name, hence getName(). It then reopens fn and creates a fresh
			// empty file. A failure here is ignored and conn is returned as it stands.
			try
			{
				if (bakFc.exists())
				{
					bakFc.delete();
				}
				bakFc.close();
				conn.rename(getBackupFile(conn.getName()));
				conn.close(); // important to always close !!
				conn = (FileConnection) Connector.open(fn, Connector.READ_WRITE);
				
				if (!conn.exists())
				{
					conn.create();
				}
			}
			catch (Exception ex2)
			{

			}
		}
		
		return conn;
	}
	
	/**
	 * mLogStream is checked before and again inside the lock, so concurrent println calls open the
	 * file only once. Opening at offset fileSize() appends new lines. A failure shows an exiting
	 * alert instead of throwing.
	 */
	private static void requestOpenLogFileInternal()
	{
		if (mLogStream != null)
			return;
			
		if (mLogFileName == null)
			return;

		synchronized (mMutex)
		{
			if (mLogStream != null)
				return;
		
			String lName = mLogFileName;
		
			try
			{
				mFc = getConnection(lName);

				setLogStream(mFc.openOutputStream(mFc.fileSize()));
			}
			catch (Exception ex)
			{
				AlertBox.showInfoExit("ERROR", "setLogFile failed: " + ex + "(" + lName + ")");
			}
		}
	}

	/**
	 * Closes any previous NMEA stream and connection first. A null name just leaves NMEA logging
	 * off, which is how close() uses it. Size rotation works as for the main log through
	 * getConnection.
	 */
	public static void setNmeaLogFile(String fn)
	{
		try
		{
			if (mNmeaLogStream != null)
			{
				try
				{
					mNmeaLogStream.close();
				}
				catch (Exception ex3)
				{
				}
				mNmeaLogStream = null;
			}

			if (mNmeaFc != null)
			{
				try
				{
					mNmeaFc.close();
				}
				catch (Exception ex2)
				{
				}
				mNmeaFc = null; // important to always close !!
			}

			if (fn != null)
			{
				mNmeaFc = getConnection(fn);
					
				mNmeaLogStream = new PrintStream(mNmeaFc.openOutputStream(mNmeaFc.fileSize()));
			}
		}
		catch (Exception ex)
		{
			AlertBox.showInfoExit("ERROR", "setNmeaLogFile failed: " + ex + "(" + fn + ")");
		}
	}

	public static void println(String s)
	{
		if (mLogStream == null)			
			requestOpenLogFileInternal();

		// read once: setLogFile on another thread may clear the field meanwhile
		PrintStream ls = mLogStream;
		if (ls != null)
		{
			ls.println(s);
			ls.flush();
		}

		// close stream if file cannot be written; a stream that setLogFile already closed is left
		if (ls != null && ls.checkError() && ls == mLogStream)
		{
			// close() also ends NMEA logging. Reopening goes through getConnection, so an
			// oversized file is rotated here.
			close();
			requestOpenLogFileInternal();
		}
	}

	public static void logErrorNoUi(String s)
	{
		Log.println("ERROR    " + DateHelper.date2string(new Date()) + " " + s);
	}

	/**
	 * The stack trace goes out through printStackTrace, not into the log stream.
	 */
	public static void logErrorNoUi(String s, Throwable ex)
	{
		Log.println("ERROR    " + DateHelper.date2string(new Date()) + " " + s + "\n(" + ex.toString() + ": " + ex.getMessage() + ")");
		ex.printStackTrace();
	}
	
	/**
	 * Fills the placeholders in s from param before logging; no dialog is shown.
	 */
	public static void logErrorNoUi(String s, String[] param)
	{
		s = StringHelper.replaceVariables(s, param); 		
		
		Log.logErrorNoUi(s);
	}	
	
	/**
	 * Always logs. The exiting alert appears only when interactive and a default display exists.
	 */
	public static void logError(String s)
	{
		Log.logErrorNoUi(s);
		
		if (mInteractive)
		{
			if (GuiMaster.getDefaultDisplay() != null)
			{
				// remove class name
				int pos = s.indexOf("(class");
				
				// pos > 0 keeps pos-1 a valid index. Everything from the character before "(class"
				// up to the closing parenthesis is cut, so "Load failed (class Foo)" is shown as
				// "Load failed)".
				if (pos > 0)
				{
					int pos2 = s.indexOf(")", pos);
					
					if (pos2 >= 0)
						s = s.substring(0, pos-1) + s.substring(pos2);
				}
				
				AlertBox.showInfoExit("ERR", s);
			}
		}
	}

	public static void logError(String s, Throwable ex)
	{
		logError(s, ex, true);
	}
	/**
	 * abortFl chooses the exiting alert (the two-argument form passes true) or a plain one. A null
	 * or blank exception message adds nothing; otherwise it follows after an empty line, in
	 * parentheses.
	 */
	public static void logError(String s, Throwable ex, boolean abortFl)
	{
		Log.logErrorNoUi(s, ex);
		
		if (mInteractive)
		{
			if (GuiMaster.getDefaultDisplay() != null)
			{
				String show = ex.getMessage();

				if (show == null || show.trim().length() < 1)
					show = "";
				else
					show = "\n\n(" + show + ")";
					
				if (abortFl)
					AlertBox.showInfoExit("Fehler", s + show);
				else
					AlertBox.showInfo("Fehler", s + show);
			}
		}
	}	
	
	public static void logError(String s, String[] param)
	{
		s = StringHelper.replaceVariables(s, param); 		
		
		Log.logError(s);
	}
	
	public static void logError(String s, String[] param, Throwable ex)
	{
		s = StringHelper.replaceVariables(s, param); 		
		
		Log.logError(s, ex);
	}
	
	/**
	 * Uses the message as the alert title and the exception message as its text.
	 */
	public static void logErrorDb(String s, Throwable ex)
	{
		Log.logErrorNoUi(s, ex);
		
		if (mInteractive)
		{
			if (GuiMaster.getDefaultDisplay() != null)
				AlertBox.showInfoExit(s, ex.getMessage());
		}
	}

	public static final int VL_BASE = 10;
	public static final int VL_DETAILED = 30;
	public static final int VL_VERY_DETAILED = 70;
	
	/**
	 * When vl exceeds mVerboseLevel the method returns before any date formatting.
	 */
	public static void logInfo(String s, int vl)
	{
		if (mVerboseLevel < vl)
			return;
			
		Log.println("INFO(" + vl + ") " + DateHelper.date2string(new Date()) + " " + s);
	}

	/**
	 * Does nothing until setNmeaLogFile has opened a file; each line is flushed at once.
	 */
	public static void logNmeaInfo(String s)
	{
		if (mNmeaLogStream != null)
		{
			mNmeaLogStream.println(s);
			mNmeaLogStream.flush();
		}
	}

	public static boolean isNmeaLog()
	{
		return mNmeaLogStream != null;
	}

	/**
	 * The next println reopens the log file if a name is still set.
	 */
	public static void close()
	{
		closeLogFile();
		
		setNmeaLogFile(null);
	}

	/**
	 * System.out is never closed and stays the current stream. A file stream is closed before its
	 * connection.
	 */
	private static void closeLogFile()
	{
		PrintStream ls = mLogStream;
		if (ls != null && ls != System.out)
		{
			ls.close();
			mLogStream = null;
		}
		if (mFc != null)
		{
			try
			{
				mFc.close();
			}
			catch (Exception ex3)
			{
			}
			mFc = null;
		}
	}
}
