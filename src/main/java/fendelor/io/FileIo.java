package fendelor.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import fendelor.gui.GuiMaster;
import fendelor.util.Log;
import fendelor.util.StringHelper;
import fendelor.util.WmException;

/**
 *  Klasse zum vereinfachten Zugriff auf Dateien. Abstrahiert fc.openInputStream und fc.openOutputStream.
 *  Zudem ist eine threaded Abarbeitung möglich.
 */
public abstract class FileIo implements Runnable
{
	public static final int MODE_READ = Connector.READ;
	public static final int MODE_WRITE = Connector.READ_WRITE;
	public static final int MODE_APPEND = Connector.READ_WRITE | 512;

	/** Datei wird erzeugt, wenn sie nicht existiert. Bestehende Datei wird allerdings NICHT gelöscht */
	public static final int MODE_WRITE_IF_NOT_EXISTS = Connector.READ_WRITE | 256;

	/** Datei wird erst gelesen, dann gelöscht */
	public static final int MODE_READ_DELETE  = Connector.READ_WRITE | 1024;

	/** Flag für operationFlags, keine Exception, wenn Datei zum Lesen nicht vorhanden sein sollte */
	public static final int FLAG_NO_ERROR_IF_NOT_EXISTS = 1;

    public String mFilename;
    public int mMode;
    public Object mContext;
    public int mOperationFlags;

	//Cache für Existenz von Dateien.
	public static Hashtable mFileNameCache1 = new Hashtable(301);
	public static Hashtable mFileNameCache2 = new Hashtable(301);
	public static int mCacheCount;

	private static int mDelCount;
	FileConnection fc;

	public FileIo(String filename)
	{
		this(filename, MODE_READ);
	}

	public FileIo(String filename, int mode)
	{
		this(filename, mode, null);
	}

	public FileIo(String filename, int mode, int operationFlags)
	{
		this(filename, mode, null);
		mOperationFlags = operationFlags;
	}

	public FileIo(String filename, int mode, Object context)
	{
		mFilename = filename;
		mMode = mode;
		mContext = context;
	}

	public void run()
	{
		try
		{
			process();
		}
		catch (Throwable e)
		{
			Log.logErrorNoUi("FILE_IO Error " + e + " " + mFilename);
		}
	}

	public long getFileSize() throws Exception
	{
		if (fc == null)
			return 0;
		else
			return fc.fileSize();
	}

	/**
	 * Kapselt das Lesen. pk-Ressourcen werden über die Datenbank gelesen,
	 * andere Dateien ohne FileConnection als Ressource.
	 */
	private InputStream processRead(boolean readFromDb) throws Exception
	{
		InputStream istream = null;

		if (fc == null)
		{
			if (readFromDb)
				istream = FileDB.getFile(mFilename, null, 10);
			else
				istream = getClass().getResourceAsStream(mFilename.substring(4));

			if (istream == null)
				throw new IllegalArgumentException(StringHelper.replaceVariables("0021 Konnte Datei nicht \u00f6ffnen! \"@\"", new String[]{mFilename}));
		}
		else
		{
			if (!FileIo.exists(mFilename,fc))
			{
				if ((mOperationFlags&FLAG_NO_ERROR_IF_NOT_EXISTS)!=0)
					return null;
				else
					throw new IllegalArgumentException(StringHelper.replaceVariables("0021 Konnte Datei nicht \u00f6ffnen! \"@\"", new String[]{mFilename}));
			}
			istream = fc.openInputStream();
		}
		return istream;
	}

	public void process() throws Exception
	{
		InputStream istream = null;
		OutputStream ostream = null;

		try
		{
			boolean readFromCache = mFilename.indexOf(".pk") != -1;

			if (!mFilename.startsWith("res:") && !readFromCache)
				fc = (FileConnection)Connector.open(mFilename, mMode & 0xFF);

			switch (mMode)
			{
				case MODE_READ:
					istream = processRead(readFromCache);
					break;
				case MODE_WRITE:
					if (FileIo.exists(mFilename,fc))
						fc.delete();
					fc.create();
					ostream = fc.openOutputStream();
					break;
				case MODE_WRITE_IF_NOT_EXISTS:
					if (!FileIo.exists(mFilename,fc))
					{
						fc.create();
						ostream = fc.openOutputStream();
					} else
					{
						//Datei ist bereits vorhanden, also brich ab, aber werfe keinen Fehler
						fc.close();
						return;
					}
					break;

				case MODE_APPEND:
					if (!FileIo.exists(mFilename,fc))
					{
						fc.create();
						ostream = fc.openOutputStream();
					}
					else
						ostream = fc.openOutputStream(fc.fileSize());
					break;
				case MODE_READ_DELETE:
					istream = processRead(readFromCache);
					break;
			}

			process(istream, ostream, mContext);

			if (mMode == MODE_READ_DELETE && fc != null)
				removeExists(mFilename);
			else if (istream != null || ostream != null)
				setExists(mFilename.toLowerCase(), true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				if (istream != null)
					istream.close();

				if (ostream != null)
				{
					ostream.flush();
					ostream.close();
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			finally
			{
				if (fc != null)
				{
					if (mMode == MODE_READ_DELETE)
						fc.delete();
					fc.close();
				}
			}
		}
	}

	/**
	 * Prüft, ob Datei / Verzeichnis existiert. Schaut nur im Cache nach.
	 */
	public static boolean existsLazy(String filename)
	{
		filename = filename.toLowerCase();

		Object obj = mFileNameCache1.get(filename);
		if (obj == null)
			obj = mFileNameCache2.get(filename);

		if (obj != null)
			return ((Boolean)obj).booleanValue();

		return false;
	}

	public static boolean exists(String filename)
	{
		return exists(filename,null);
	}

	/**
	 * Prüft, ob Datei / Verzeichnis existiert. Schaut erst im Cache nach.
	 * @param fc Optionales FileConnection; ist es null, wird eine eigene Verbindung geöffnet
	 */
	public static boolean exists(String filename,FileConnection fc)
	{
		boolean ret = false;
		boolean isLocalConnection;
        String key = filename.toLowerCase();

		Object obj = mFileNameCache1.get(key);
		if (obj == null)
			obj = mFileNameCache2.get(key);


		if (obj == null)
		{
			isLocalConnection = fc == null;

			try
			{
				if (isLocalConnection)
					fc = (FileConnection)Connector.open(filename);

				ret = fc.exists();
			}
			catch (Exception e)
			{
				Log.println("exists " + e);
			}
			finally
			{
				//Nur selbst geöffnete Verbindungen schließen
				try
				{
					if (fc != null && isLocalConnection)
						fc.close();
				}
				catch (Exception ex)
				{}
			}
			setExists(key, ret);
		}
		else
		{
			ret = ((Boolean)obj).booleanValue();
		}

		return ret;
	}

	/**
	 * Entfernt ein Element aus dem Cache, beim nächsten Zugriff wird der
	 * Wert vom Dateisystem geholt
	 */
	public static void removeExists(String filename)
	{
		filename = filename.toLowerCase();
		mFileNameCache1.remove(filename);
		mFileNameCache2.remove(filename);
	}

	/**
	 * Speichert eine Existenz in zwei 300er Hashtables. Wenn die erste vollgelaufen ist,
	 * wird eben die zweite genutzt. Falls die zweite ebenfalls voll ist, wird die
	 * erste entsorgt, die zweite neu das erste, und es wird eine neue zweite Tabelle
	 * erzeugt. Nicht der schnellste Weg, tut aber...
	 * @param filename
	 * @param exists
	 */
	public static void setExists(String filename, boolean exists)
	{
		if (mCacheCount < 300)
		{
			mCacheCount++;
			if (exists)
				mFileNameCache1.put(filename, Boolean.TRUE);
			else
				mFileNameCache1.put(filename, Boolean.FALSE);
		}
		else
		if (mCacheCount < 600)
		{
			mCacheCount++;
			if (exists)
				mFileNameCache2.put(filename, Boolean.TRUE);
			else
				mFileNameCache2.put(filename, Boolean.FALSE);
		}
		else
		{
			//1er wird entlassen, 2er wird 1er, neuer 2er wird angelegt
			mCacheCount = 0;
			mFileNameCache1 = mFileNameCache2;
			mFileNameCache2 = new Hashtable(301);

			if (exists)
				mFileNameCache1.put(filename, Boolean.TRUE);
			else
				mFileNameCache1.put(filename, Boolean.FALSE);
		}
	}

	/** Löscht aus einem Dateisystem eine Datei, oder ein Verzeichnis */
	public static void delete(String filename) throws Exception
	{
		delete(filename,false);
	}

	public static void deleteCache()
	{
		mFileNameCache1.clear();
		mFileNameCache2.clear();
	}

	/** Löscht aus einem Dateisystem eine Datei, oder ein Verzeichnis */
	public static void delete(String filename, boolean showprogress) throws Exception
	{
		try
		{
			mDelCount = 0;
			if (showprogress)
			{
				GuiMaster.startProgressAnimation(true);
				GuiMaster.setProgressAnimationText("0");
			}
			//Cache 1/2 leeren
			mCacheCount = 0;
			mFileNameCache1.clear();
			mFileNameCache2.clear();

			delete(filename,true,showprogress);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (showprogress)
				GuiMaster.startProgressAnimation(false);
		}
	}

	public static void createDirectoryRecursive(String pathfilename) throws Exception
	{
		if (FileIo.exists(StringHelper.ensureSlashAtTheEnd(pathfilename)))
			return;

		createDirectoryRecursive(FileIo.getDirectoryFromPath(pathfilename));
		createDirectory(StringHelper.ensureSlashAtTheEnd(pathfilename));
	}

	/** Löscht rekursiv ein Verzeichnis! */
	private static void delete(String filename, boolean testexists,boolean showprogress) throws Exception
	{
		FileConnection fc = (FileConnection)Connector.open(filename, Connector.READ_WRITE);

		try
		{
			if (testexists && !fc.exists())
				throw new WmException("0049 File Not found: \"@\"!", filename);

			if (fc.isDirectory())
			{
				Enumeration list = fc.list("*", true);
				while (list.hasMoreElements())
				{
					String localfilename = list.nextElement().toString(); //Dateiname ohne url!
					delete(fc.getURL() + localfilename, false, showprogress); //Rekursives Löschen (vor dem Verzeichnislöschen!)
				}
			}

			if (showprogress && GuiMaster.isProgressAnimationCanceled())
				return;

			fc.delete();
			mDelCount++;

			if (showprogress && (mDelCount % 10 == 0))
				GuiMaster.setProgressAnimationText(mDelCount+"");
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (fc != null)
				fc.close();
		}
	}


	/** Extrahiert Dateinamen vom kompletten Pfad */
	static
	public String getFileFromPath(String pathfilename)
	{
		int slashpos = pathfilename.lastIndexOf('/');
		if (slashpos < 0)
			return pathfilename;
		else
			return pathfilename.substring(slashpos + 1);
	}

	/** Extrahiert Pfadnamen vom kompletten Pfad (schließt abschließenden Slash aus)! */
	static
	public String getDirectoryFromPath(String pathfilename)
	{
		int slashpos = pathfilename.lastIndexOf('/');
		if (slashpos < 0)
			return "";
		else
			return pathfilename.substring(0, slashpos);
	}

	/** Erzeugt im Filesystem Verzeichnis, wenn es noch nicht existiert! */
	static
	public boolean createDirectory(String directory) throws Exception
	{
		if (FileIo.exists(directory))
			return false;

		boolean ret = false;

		FileConnection fc = null;
		try
		{
			fc = (FileConnection)Connector.open(directory, Connector.READ_WRITE);
			if (!FileIo.exists(directory,fc) || !fc.isDirectory())
			{
				fc.mkdir();
				setExists(directory.toLowerCase(), true);
				ret = true;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (fc != null)
			{
                fc.close();
			}
		}
		return ret;
	}


	/** Benennt Datei oder Verzeichnis um */
	public static void rename(String oldname, String newname) throws Exception
	{
		FileConnection fc = (FileConnection)Connector.open(oldname, Connector.READ_WRITE);

		try
		{
			if (!fc.exists())
				throw new WmException("0051 Rename directory \"@\" failed!\nDirectory not found!", oldname);

			fc.rename(newname);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (fc != null)
			{
				fc.close();
			}
		}
	}

	public static void copyFile(final String srcfile, final String dstfile) throws Exception
	{
		//Einlesen...
		FileIo fio_src = new FileIo(srcfile)
		{
			//Hinschreiben...
			protected void process(final InputStream src_istream,OutputStream os, Object context) throws Exception
			{
				FileIo fio_dst = new FileIo(dstfile, FileIo.MODE_WRITE)
				{
					protected void process(InputStream is, OutputStream os, Object context) throws Exception
					{
						byte[] buffer = new byte[2048];
						int cnt;
						do
						{
							cnt = src_istream.read(buffer);
							if (cnt > 0)
								os.write(buffer, 0, cnt);
						} while (cnt != -1);
					}
				};
				fio_dst.process();
			}
		};

		fio_src.process();
	}

	public static byte[] file2buffer(String filename) throws Exception
	{
		final byte[][] ret = new byte[1][];

		FileIo fio = new FileIo(filename)
		{
			//Komplette Datei in den Puffer lesen
			protected void process(final InputStream istream,OutputStream os, Object context) throws Exception
			{
				DataInputStream dis = new DataInputStream(istream);
				if (fc == null)
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[2048];
					int cnt;
					while ((cnt = dis.read(buffer)) != -1)
						bos.write(buffer, 0, cnt);
					ret[0] = bos.toByteArray();
				}
				else
				{
					ret[0] = new byte[(int)getFileSize()];
					dis.readFully(ret[0]);
				}
			}
		};

		fio.process();
		return ret[0];
	}

	abstract
	protected void process(InputStream is, OutputStream os, Object context) throws Exception;
}
