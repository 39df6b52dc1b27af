/*
 * Lazily created singleton that serves files from a local cache folder "net" under the application
 * directory. Files missing locally are fetched over HTTP from a fixed server and saved to the same
 * local path. getFile checks the local copy first and falls back to downloadFile, and
 * getProperties builds on getFile to load and cache properties.mf. Local paths map to remote URLs
 * by dropping everything up to and including the first "/net"; that offset is computed once and
 * kept in a static field. initStatic resets the singleton, the offset and the file cache.
 */
package fendelor.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import fendelor.apps.common.Application;
import fendelor.util.Log;
import fendelor.util.MyHashtable;
import fendelor.util.StringHelper;

public class NetContentLoader
{

    /**
     * Created by the first getInstance call and discarded by initStatic, so the next getInstance
     * builds a fresh instance with no cached properties.
     */
    private static NetContentLoader mInstance;
    /**
     * Cached properties table; null means either not loaded yet or the last load failed, so the
     * next getProperties call tries again.
     */
    private MyHashtable mProperties;

    /**
     * When true, downloadFile returns null instead of contacting the server, so only files already
     * present locally are served.
     */
    private boolean mDontConnect;

    private static final String Server = "http://content-server.example/net";
    /**
     * Index in a local path where the remote-relative part starts, with 0 meaning not yet
     * computed. It is taken from the first path converted and reused for all later paths, so every
     * local path must have its "/net" segment at the same position.
     */
    private static int LocalPathOffset = 0;

    private static final String PROP_CURRENT_SCREEN_RESOLUTION
            = "PROP_SCREEN_RES";

    public static NetContentLoader getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new NetContentLoader();
        }
        return mInstance;
    }

    public static void initStatic()
    {
        mInstance = null;
        LocalPathOffset = 0;
        FileIo.deleteCache();
    }

    public void dontConnect(boolean dontConnect)
    {
        mDontConnect = dontConnect;
    }

    public boolean isDontConnect()
    {
        return mDontConnect;
    }

    /**
     * Creates the parent directory if needed and downloads the file. Returns null when the file
     * already exists, when connecting is disabled, or when the request produced no data; otherwise
     * it saves the bytes to path and returns them.
     */
    public byte[] downloadFile(String path) throws Exception
    {
        String dir = FileIo.getDirectoryFromPath(path);
        if (!FileIo.exists(dir))
            FileIo.createDirectoryRecursive(dir);
        else if (FileIo.exists(path))
            return null; // Datei ist bereits vorhanden

        if (mDontConnect)
            return null;

        String url = toRemotePath(path);
        final byte[] buffer = HttpConnectionEx.getInstance().getOrPost(url, null, null);
        if (buffer != null)
        {
            // The anonymous FileIo subclass writes the downloaded buffer to path through the
            // output stream that process() supplies.
            new FileIo(path, 3)
            {
                protected void process(InputStream is_, OutputStream os, Object exData)
                        throws Exception
                {
                    os.write(buffer);
                }
            }.process();
        }
        return buffer;
    }

    public byte[] getFile(String path) throws Exception
    {
        if (!FileIo.exists(path))
        {
            // Wenn eine Datei nicht gefunden wird, wird sie vom Server geholt
            return downloadFile(path);
        }
        return FileIo.file2buffer(path);
    }

    /**
     * Loads properties.mf from the local base path on the first call, downloading it if absent,
     * and returns the cached table afterwards. Returns null when the file cannot be obtained or
     * parsing throws; the failure is logged and not cached.
     */
    public MyHashtable getProperties() throws Exception
    {
        if (mProperties == null)
        {
            mProperties = new MyHashtable();

            try
            {
                String path = StringHelper.ensureSlashAtTheEnd(getLocalBasePath());
                path += "properties.mf";
                byte[] buf = getFile(path);
                if (buf == null)
                {
                    // Resetting to null keeps an empty table from being cached, so a later call
                    // retries the load.
                    mProperties = null;
                    return null;
                }

                ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                mProperties.load(bis);
            }
            catch (Exception ex)
            {
                // Loading .properties failed
                Log.logErrorNoUi("Loading.properties.mf failed!", ex);
                mProperties = null;
            }
        }
        return mProperties;
    }

    /**
     * Checks only for a local copy and never downloads; any failure while resolving the base path
     * counts as absent.
     */
    public boolean hasLocalProperties()
    {
        String basePath = null;
        try
        {
            basePath = getLocalBasePath();
        }
        catch (Exception ignore)
        {
            return false;
        }
        String path = StringHelper.ensureSlashAtTheEnd(basePath);
        path += "properties.mf";
        return FileIo.exists(path);
    }

    /**
     * Deletes the local copy and forgets the cached table, so the next getProperties call
     * downloads the file again.
     */
    public void clearProperties() throws Exception
    {
        String path = StringHelper.ensureSlashAtTheEnd(getLocalBasePath());
        path += "properties.mf";
        if (FileIo.exists(path))
            FileIo.delete(path);

        mProperties = null;
    }

    /**
     * Example: an "app" directory of "/data/app" gives "/data/app/net", with no trailing slash.
     */
    public String getLocalBasePath() throws Exception
    {
        String fsepa = null;
        fsepa = Application.getInstance().getDirectory("app");
        String path = StringHelper.ensureSlashAtTheEnd(fsepa);
        path += "net";
        return path;
    }

    private String getRemoteBasePath()
    {
        return Server;
    }

    /**
     * Example: for ".../app/net/img/a.png" the offset lands just after "/net", giving Server +
     * "/img/a.png". If "/net" is absent, indexOf gives -1 and the offset becomes 3.
     */
    private String toRemotePath(String localPath) throws Exception
    {
        if (LocalPathOffset == 0)
        {
            LocalPathOffset = localPath.indexOf("/net");
            LocalPathOffset += 4;
        }
        String substring = localPath.substring(LocalPathOffset);
        String remote = getRemoteBasePath();
        return remote + substring;
    }

}
