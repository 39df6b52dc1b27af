/*
 * Locates and creates the application's storage directory on the device file systems through the
 * JSR-75 FileConnection API. The constructor registers the instance as a static singleton that the
 * static helpers rely on, so one instance must exist before getFileSystemRoots or
 * setFileSystemRoots is called. initRoots chooses the directory: it keeps the stored path when
 * that is usable, otherwise it picks a root where the directory already exists, otherwise it
 * creates or searches for a writable place. The result is stored under DIR_APP in the property
 * manager, and the roots list is built once, sorted by size and cached.
 */
package fendelor.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class DirectoryManager
{
    static String log;

    /**
     * Key for the root directory.
     */
    public static final String DIR_ROOT  = "root";

    /**
     * Key for the application directory.
    **/
    public static final String DIR_APP = "app";

    /** The minimum size for a SD-Card to be searched. */
    public static final long MIN_SD_SIZE = 512000000L;

    /**
     * Last constructed instance; each constructor call replaces it and initStatic clears it.
     */
    protected static DirectoryManager mThis;

    protected PropertyManagerMe mProperties = null;
    protected String            mAppDir = null;
    protected String            mLastError = null;
    /**
     * Cached file system roots, largest first; null until first read or after a failed read.
     */
    protected DirectoryItem[]   mRoots;

	public DirectoryManager(String appDir, PropertyManagerMe property)
    {
        mProperties = property;
        mAppDir = appDir;
        // Registering here makes this the instance that every static member works on.
        mThis = this;
    }

    public static DirectoryManager getInstance()
    {
        return mThis;
    }

    public static void initStatic()
    {
        mThis = null;
    }
    
    /**
     * Returns the path name of a specific directory used by the application.
     *
     * @param param    one of the available directory keys (DIR_XXXXX)
     * @return         the path name, null means unknown parameter
     */
	public String getDirectory(String param) throws Exception
	{
        // Only DIR_APP is resolved, from the properties; DIR_ROOT and any other key give null.
        if (param.equals(DIR_APP) == true)
        {
            return getAppDirectory();
        }

        //else unknown parameter
        return null;
	}

    // Returns the list of available SD-Cards (FS=File System)
    public static DirectoryItem[] getFileSystemRoots() throws Exception
    {
        // Roots are read once; later calls reuse the cache until setFileSystemRoots replaces it.
        if (mThis.mRoots == null)
        {
            mThis.mRoots = mThis.getFileSystemRootsItems();
        }

        if (mThis.mRoots == null)
        {
            // A failed read leaves the cache null, so the next call tries again; the exception
            // carries the message set by getFileSystemRootsItems.
            throw new Exception(mThis.getLastError());
        }

        return mThis.mRoots;
    }

    public static void setFileSystemRoots(DirectoryItem[] roots)
    {
        mThis.mRoots = roots;
    }

    /**
     * If the path name exists open it, otherwise create it.
     *
     * @param  key             the application property key (property caching is disabled)
     * @param  prefixPath        the device specific part of the directory name (like "file:///SDCard")
     * @param  appPath           the App specific part of the directory name (like "/Java/")
     * @param  storeProperty   not used
     * @return the path name
     */
    protected String getXxxDirectory(String key, String prefixPath, String appPath, boolean storeProperty) throws Exception
    {
        // Same as the five-argument form with hidden set to false.
        return getXxxDirectory(key, prefixPath, appPath, storeProperty, false);
    }

    /**
     * If the path name exists open it, otherwise create it.
     *
     * @param  key             the application property key (property caching is disabled)
     * @param  prefixPath        the device specific part of the directory name (like "file:///SDCard")
     * @param  appPath           the App specific part of the directory name (like "/Java/")
     * @param  storeProperty   not used
     * @param  hidden   if true the directory is hidden afterwards
     * @return the path name
     */
    protected String getXxxDirectory(String key, String prefixPath, String appPath, boolean storeProperty, boolean hidden) throws Exception
    {
        // With useProperty fixed to false, the key is neither read nor written, so the path is
        // always built from prefixPath and appPath.
        boolean useProperty = false;
        String pathName = null;
        
        if (useProperty)
        {
            pathName = mProperties.getProperty(key);

            if ((pathName != null) && (pathName.length() > 0))
            {
                return pathName;
            }
        }

        // open (or create) the application path name
        pathName = prefixPath + appPath + "/";

        if (useProperty)
        {
            mProperties.setProperty(key, pathName);
        }

        // Creates the directory if it is absent; a failure surfaces as an IOException and no path
        // is returned.
        DirectoryManager.doesDirectoryExist(pathName, true, hidden);

        return pathName;
    }
    
    private String searchDirectoryWithWriteAccess(String basePath, int lvl)
    {
        FileConnection c = null;
        try
        {
            // Opened read-only; the listing includes hidden entries.
            c = (FileConnection) Connector.open(basePath, Connector.READ);
            Enumeration e = c.list("*", true);
            String pathName = null;
   
            while (e.hasMoreElements())
            {
                String str = e.nextElement().toString().trim();
                str = StringHelper.ensureSlashAtTheEnd(str);
               
                String candidate = basePath + str + mAppDir + "/";
                try
                {
                    DirectoryManager.doesDirectoryExist(candidate, true);
                    pathName = candidate;
                    break;
                }
                catch(Exception ex)
                {
                    // When creation fails and depth remains, the same search runs one level deeper
                    // inside that entry; with lvl 1 it tries base/X/mAppDir and then
                    // base/X/Y/mAppDir for each sub-entry Y.
                    if (lvl > 0)
                    {
                        String r = searchDirectoryWithWriteAccess(basePath + str, lvl - 1);
                        if (r != null)
                        {
                            pathName = r;
                            break;
                        }
                    }
                }
            }
            // The first writable candidate ends the loop; null means no entry accepted the
            // directory.
            c.close();
            
            return pathName;
        }
        catch(Exception e)
        {
            // Any failure to open or list the base path counts as not found.
            closeQuietly(c);
            return null;
        }
    }

    public String getAppDirectory() throws Exception
    {
        return mProperties.getProperty(DirectoryManager.DIR_APP);
    }

    public void setAppDirectory(String newDir) throws Exception
    {
        mProperties.setProperty(DirectoryManager.DIR_APP, newDir);
    }
    
    public boolean initRoots(boolean gps)
    {
        try
        {
            mLastError = null;
            boolean openAppPathOk = false;
            String appPath = mProperties.getProperty(DirectoryManager.DIR_APP);
            DirectoryManager.DirectoryItem point = null;
            FileConnection c = null;

            //first try to see if path is not empty
            if (appPath != null)
            {
                try
                {
                    // The stored path is probed together with its total size, which is the size of
                    // the file system it lives on.
                    c  = (FileConnection) Connector.open(appPath);
                    openAppPathOk = c.exists() && c.isDirectory();
                    point = new DirectoryManager.DirectoryItem(appPath, c.totalSize());
                    c.close();
                }
                catch(Exception e)
                {
                    closeQuietly(c);
                    openAppPathOk = false;
                }

                // A stored directory is accepted at once only on a root larger than MIN_SD_SIZE; a
                // smaller one stays available as a fallback through openAppPathOk.
                if (openAppPathOk && (point.mSize > DirectoryManager.MIN_SD_SIZE))
                {
                    return true;
                }
            }

            // Goes through the singleton's cache; if reading fails this throws and initRoots
            // reports error 0104.
            mRoots = DirectoryManager.getFileSystemRoots();

            // A lone root smaller than MIN_SD_SIZE is not searched unless gps is set; the result
            // then depends only on whether the stored path opened.
            if ((mRoots == null) || ((mRoots.length == 1) && (mRoots[0].mSize < DirectoryManager.MIN_SD_SIZE) && !gps))
            {
                if (openAppPathOk)
                {
                    return true;
                }
                return false;
            }

            boolean ok = false;
            // Roots are sorted largest first, so this takes the largest root where the directory
            // was already found, or the only root regardless of its size.
            for (int i = 0; i < mRoots.length; i++)
            {
                if (mRoots[i].mAppPath != null)
                {
                    if (mRoots.length == 1 || mRoots[i].mSize > DirectoryManager.MIN_SD_SIZE)
                    {
                        mProperties.setProperty(DirectoryManager.DIR_APP, mRoots[i].mAppPath);
                        ok = true;
                        break;
                    }
                }
            }

            // No found directory qualified; an openable stored path still wins over creating a new
            // one.
            if (ok == false)
            {
                if (openAppPathOk)
                {
                    return true;
                }
                String pathName = null;
check:          for (int i = 0; i < mRoots.length; i++)
                {
                    try
                    {
                        // Internal memory is skipped only when it sorted to first place and at
                        // least one other root exists.
                        if (mRoots.length > 1 && i == 0 && mRoots[i].mInternal)
                        {
                            continue;//do not search in internal memory, if more than one device available
                        }

                        //check if maybe the own directory is on this root
                        pathName = StringHelper.ensureSlashAtTheEnd(mRoots[i].mPath) + mAppDir + "/";
                        try
                        {
                            // Tries to create the directory directly under the root; success ends
                            // the search with this path.
                            DirectoryManager.doesDirectoryExist(pathName, true);
                            break check;
                        }
                        catch(Exception e1)
                        {
                            //nothing to do here
                        }

                        //only the first eligible root is searched
                        pathName = searchDirectoryWithWriteAccess(mRoots[i].mPath, 0);
                        // A flat search of the root's entries comes first, then one level deeper;
                        // either way the loop stops at this root, so later roots are not tried
                        // once one gets this far.
                        if (pathName == null)
                        {
                            pathName = searchDirectoryWithWriteAccess(mRoots[i].mPath, 1);
                        }
                        break check;
                    }
                    catch(Exception e)
                    {
                        // An unexpected exception on this root moves on to the next one.
                        pathName = null;
                    }
                }

                if (pathName == null)
                {
                    return false;
                }
                // Stored so that getAppDirectory and later initRoots calls find it.
                mProperties.setProperty(DirectoryManager.DIR_APP, pathName);
            }
            return true;
        }
        catch(Exception e)
        {
             // Reached when the roots cannot be read or a property write fails.
             mLastError = "0104 Could not create application directory! (" + e.getMessage() + ")";
             return false;
        }
    }

    /** Returns the list of available SD-Cards (FS=File System), sorted by size */
    private DirectoryItem[] getFileSystemRootsItems()
    {
        // Read all file system roots
        Enumeration e = FileSystemRegistry.listRoots();

        Vector listOfSDCards = new Vector();

        while(e.hasMoreElements())
        {
            String root = (String) e.nextElement();
            DirectoryItem directoryItem = null;
            FileConnection fc = null;

            try
            {
                String fileSystem;
                if(root.startsWith("/") == false)
                {
                    fileSystem = "file:///" + root;
                }
                else
                {
                    fileSystem = "file://" + root;
                }

                fc = (FileConnection) Connector.open(fileSystem, Connector.READ);

                if ((fc.exists()) && (fc.isDirectory()))
                {
                    // The size is the total size of the root's file system, used for sorting and
                    // for the MIN_SD_SIZE checks.
                    directoryItem = new DirectoryItem(fc.getURL(), fc.totalSize());

                    // indexOf relies on DirectoryItem.equals, so a root with the same URL and the
                    // same positive size counts as a duplicate; it replaces the earlier entry only
                    // when its URL holds a second colon (mReal), and it moves to the end before
                    // sorting.
                    int index = listOfSDCards.indexOf(directoryItem);
                    if (index == -1)
                    {
                        listOfSDCards.addElement(directoryItem);
                    }
                    else
                    {
                        if (directoryItem.mReal)
                        {
                            listOfSDCards.removeElementAt(index);
                            listOfSDCards.addElement(directoryItem);
                        }
                    }

                    Enumeration e1 = fc.list("*", true);

                    while (e1.hasMoreElements())
                    {
                        String name = e1.nextElement().toString();
                        String item = name.toLowerCase();

                        // Entry names are lowercased before a substring test, so mAppDir must
                        // itself be lowercase to match; the first matching entry wins.
                        if (item.indexOf(mAppDir) != -1)
                        {
                            // mAppPath keeps the entry's original spelling and always ends with a
                            // slash.
                            directoryItem.mAppPath = StringHelper.ensureSlashAtTheEnd(StringHelper.ensureSlashAtTheEnd(fc.getURL()) + name);
                            break;
                        }
                    }

                }

                fc.close();
            }
            catch(Exception ex)
            {
                try
                {
                    if (fc != null)
                    {
                        fc.close();
                    }
                }
                catch (Exception exc)
                {
                }

                mLastError = "0107 (2)Could not open filesystem root @ (" + ex.getMessage() + ")";
                // A single root that cannot be opened or listed discards the whole result; the
                // caller sees null and this message.
                return null;
            }
        }


        int size = listOfSDCards.size();
        DirectoryItem[] rootsInfo = null;

        if (size > 0)
        {
            rootsInfo = new DirectoryItem[size];

            for (int i = 0;i < size; i++)
            {
                rootsInfo[i] = (DirectoryItem)listOfSDCards.elementAt(i);
            }

            //sort by size
            for (int j = 1; j < rootsInfo.length; j++)
            {
                for (int i = 0; i < rootsInfo.length - 1; i++)
                {
                    if (rootsInfo[i].mSize < rootsInfo[i + 1].mSize)
                    {
                        DirectoryItem tmp = rootsInfo[i];
                        rootsInfo[i] = rootsInfo[i + 1];
                        rootsInfo[i + 1] = tmp;
                    }
                }
            }
        }

        return rootsInfo; // all file system roots
    }

    public String getLastError()
    {
        return mLastError;
    }

    private static void closeQuietly(FileConnection c)
    {
        try
        {
            if (c != null)
            {
                c.close();
            }
        }
        catch (Exception e)
        {
        }
    }
    
    public static class DirectoryItem
    {
        public DirectoryItem(String path, long size)
        {
            mPath = (path.startsWith("file") ? path : "file:///" + path);
            mSize = size;
            mReal = (mPath.indexOf(':') != mPath.lastIndexOf(':'));
            // Any C: in the path, in either case, marks the root as internal memory.
            mInternal = (mPath.indexOf("C:") != -1) || (mPath.indexOf("c:") != -1);
        }

        public String mPath;
        public String mAppPath; //set when the application directory was found on this root
        public long mSize;
        public boolean mReal;
        public boolean mInternal;

        public boolean equals(Object obj)
        {
            if (obj instanceof DirectoryItem)
            {
                DirectoryItem o = (DirectoryItem) obj;
                // Equality needs the other item's size to be positive, so roots of size zero never
                // count as duplicates.
                return (o.mSize > 0 && o.mSize == mSize && mPath.equals(o.mPath));
            }
            return false;
        }
        
        public String toString()
        {
            return mPath + " size:" + mSize + " realPath:" + mReal + " internal:" + mInternal + " appPath:" + mAppPath;
        }
    }
    
    public static boolean doesFileExist(String path)
    {
        FileConnection c = null;
        boolean ok = false;
        
        // Null or single-character paths are reported as missing without opening anything.
        if (path != null && path.length() > 1)
        {
            try
            {
                c = (FileConnection) Connector.open(path, Connector.READ);
                if (c.exists())
                {
                    ok = true;
                }
                c.close();
            }
            catch(Exception e)
            {
                closeQuietly(c);
                ok = false;
            }
        }
            
        return ok;
    }
    
    public static boolean doesDirectoryExist(String path, boolean create) throws Exception
    {
        return doesDirectoryExist(path, create, false);
    }

    /**
     * Returns true when a directory is present or was created, and false when it is absent and
     * create is false.
     */
    public static boolean doesDirectoryExist(String path, boolean create, boolean hidden) throws Exception
    {
        FileConnection fc = null;
        boolean ok = false;

        try
        {
            fc = (FileConnection) Connector.open(path);
            if (fc.exists())
            {
                if (!fc.isDirectory())
                {
                    // A file in the way raises WmException, which the catch below turns into an
                    // IOException when create is set and into false otherwise.
                    throw new WmException("0108 createDirectory(@) a file with the same name already exists!", path);
                }
                ok = true;
            }
            else
            {
                if (create)
                {
                    fc.mkdir();
                    ok = true;
                }
            }

            if (hidden)
            {
                // Hidden is applied whether the directory already existed or was just created.
                fc.setHidden(true);
            }
            
            fc.close();
            fc = null;
        }
        catch(Exception e)
        {
            closeQuietly(fc);
            // With create set, any failure propagates with the path appended to the message;
            // without it the result is simply false.
            if (create)
            {
                throw new IOException(e.getMessage() + " " + path);
            }
            ok = false;
        }

        return ok;
    }
}
