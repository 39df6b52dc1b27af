/*
 * Base class for named objects read from a key=value descriptor whose only own entry is MapPath.
 * The load overloads narrow a path to a FileConnection, then to a stream, then to a MyHashtable.
 * That table goes to the protected load, which subclasses can override to read more keys. Writing
 * produces the MapPath line that this load reads back.
 */
package fendelor.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public abstract class LoadableObject {

    public String mMapPath;

    public abstract String getName();

    /**
     * Keys are lower-cased names, so names that differ only in case collide and the later element
     * wins; a null array gives null.
     */
    public static Hashtable array2hash(LoadableObject[] c) {
        if (c == null)
            return null;

        Hashtable hash = new Hashtable();

        for (int i = 0; i < c.length; i++) {
            hash.put(c[i].getName().toLowerCase(), c[i]);
        }

        return hash;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // extern
    ////////////////////////////////////////////////////////////////////////////////
    public void transferValues(LoadableObject obj) {
        mMapPath = obj.mMapPath;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // read
    ////////////////////////////////////////////////////////////////////////////////
    private static final int MAP_DESCRIPTOR_SIZE = 20;
    private static final String MAP_PATH = "MapPath";

    public void load(boolean allways, InputStream in, String path) throws Exception {
        // A null path becomes empty because it is only used as the name in error messages.
        MyHashtable ht = new MyHashtable(MAP_DESCRIPTOR_SIZE);

        if (path == null)
            path = "";

        ht.load(in);
        load(allways, ht, path);
    }

    public void load(boolean allways, FileConnection fc) throws Exception {
        String path = fc.getURL();

        if (fc == null) {
            throw new WmException("0112 load(FileConnection) - fc==null");
        }

        // A missing file, a null stream or any read failure is reported as a WmException carrying
        // the URL; an inner WmException is wrapped again with its message.
        if (!fc.exists()) {
            throw new WmException("0113 Mapdescriptor(\"@\") does not exist anymore, Please reload.", path);
        }

        InputStream in = null;

        try {
            in = fc.openInputStream();

            if (in == null) {
                throw new WmException("0114 Mapdescriptor(\"@\") Could not open InputStream!", path);
            }

            load(allways, in, path);
        } catch (Exception e) {
            throw new WmException("0115 Mapdescriptor(\"@\") " + e.getMessage(), path);
        } finally {
            if (in != null) {
                in.close();
            }
        }

        mMapPath = fc.getPath().endsWith("/") ? fc.getPath() + fc.getName() : fc.getPath();

        if (mMapPath.charAt(0) == '/') {
            mMapPath = "file://" + mMapPath;
        } else {
            mMapPath = "file:///" + mMapPath;
        }
    }

    public void load(boolean allways, String path) throws Exception {
        if (path == null) {
            throw new WmException("0116 load(file_name) - file_name==null!");
        }

        // The connection is opened read-only and closed whether loading succeeds or fails.
        FileConnection fc = (FileConnection) Connector.open(path, Connector.READ);

        try {
            load(allways, fc);
        } catch (Exception e) {
            throw e;
        } finally {
            if (fc != null) {
                fc.close();
            }
        }
    }

    public void load(boolean allways, byte[] data, String name) throws Exception {
        load(allways, new ByteArrayInputStream(data), name);
    }

    protected void load(boolean allways, MyHashtable ht, String filename) throws Exception {
        try {
            String p = ht.getString(MAP_PATH);

            // An empty MapPath keeps the current mMapPath; runtime errors from the table are
            // rethrown with the filename.
            if (p.length() > 0) {
                mMapPath = p;
            }
        } catch (RuntimeException e) {
            throw new Exception("LoadableObject(\"" + filename + "\") " + e.getMessage());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // write
    ////////////////////////////////////////////////////////////////////////////////
    public byte[] getBytes(boolean allways) {
        try {
            // Encodes as ISO8859_1 and falls back to the platform default if that charset is
            // unavailable.
            return toString(allways).getBytes("ISO8859_1");
        } catch (Exception e) {
            return toString(allways).getBytes();
        }
    }

    public String toString(boolean allways) {
        StringBuffer sb = new StringBuffer();
        sb.append(MAP_PATH).append("=").append(mMapPath).append("\n");
        return sb.toString();
    }
}
