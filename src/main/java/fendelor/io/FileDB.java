/*
 * Resolves a path to a FileInputStream in one of three layouts, chosen by the low two bits of a
 * mode value: a plain file (with a network download for missing paths containing /navbr/net/), a
 * directory of numbered .bk block files, or a single .pk package file. Two shared instances,
 * picked by the FILE_DB_2 bit, each hold one open connection, its byte position mCurAdr, and up to
 * 16 cached directory indexes in table, reused round-robin. A block or package result is a
 * length-limited window over that shared connection. FileInputStream.open(boolean) takes the
 * instance's Open flag as a lock, and its close() adds the bytes consumed to mCurAdr and releases
 * the lock, so the next lookup can often skip forward instead of reopening. navPath is a separate
 * helper that resolves relative paths.
 */
package fendelor.io;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import fendelor.util.Log;

public final class FileDB {
    public static final int FILE_MODE = 0;
    public static final int BLOCK_MODE = 1;
    public static final int PACKAGE_MODE = 2;
    /**
     * Bit flags ORed onto a mode: FILE_DB_2 (8) selects DB_2, and any mode without it, including
     * FILE_DB_1, uses DB_1.
     */
    public static final int FILE_DB_1 = 4;
    public static final int FILE_DB_2 = 8;
    public static final String BLOCK_STR = ".bk";
    public static final String PACKAGE_STR = ".pk";
    /**
     * Each row is a cached directory index: element 0 holds the lowercase directory hash, followed
     * by triples sorted by name hash (name hash, address, size info).
     */
    private int table[][] = new int[16][1];
    /**
     * Package index of pairs (directory hash, absolute directory address) sorted by hash; null
     * while no package index is loaded.
     */
    private int dTable[] = null;
    private byte skipBuf[];
    /**
     * initSkip becomes true once the timing in skip() has settled on native or read-based
     * skipping.
     */
    private boolean nativeSkipMode = true, initSkip;
    /**
     * cInHash is the lowercase hash of the block file or package currently open; counter is the
     * next table slot to overwrite, cycling 0..15.
     */
    private int initSkipCounter, cInHash, counter;
    private FileConnection fc = null;
    private InputStream fin = null;
    private DataInput din = null;
    /**
     * Byte length of the package header (count plus index); file addresses inside a package are
     * relative to it.
     */
    private int offset;
    private String lastPath = null;
    private long mMarkPos;
    /**
     * Lock flag guarded by synchronizing on this instance; FileInputStream sets it while a window
     * reads the shared connection.
     */
    protected boolean Open;
    /**
     * Byte position of fin within the currently open file, which lets lookups skip forward from
     * where the last read stopped.
     */
    protected int mCurAdr = 0;
    
    public static FileDB DB_1;
    public static FileDB DB_2;
    
    /**
     * Drops both shared instances without closing them; the next getFile creates new ones.
     */
    public static void initStatic() {
        DB_1 = null;
        DB_2 = null;
    }
        
    /**
     * Example: mode PACKAGE_MODE | FILE_DB_2 (2 | 8 = 10) uses DB_2 with package lookup. A low-bit
     * value of 3 matches no case and returns null.
     */
    public final static FileInputStream getFile(String path, 
    FileInputStream Store, int mode) throws Exception {
        if ((mode & FILE_DB_2) != 0) {
            if (DB_2 == null)
                DB_2 = new FileDB();
            switch (mode & 0x03) {
                case FILE_MODE:
                    return DB_2.getFile_FileMode(path, Store);
                case BLOCK_MODE:
                    return DB_2.getFile_BlockMode(path, Store);
                case PACKAGE_MODE:
                    return DB_2.getFile_PackageMode(path, Store);
            }
        } else {
            if (DB_1 == null)
                DB_1 = new FileDB();
            switch (mode & 0x03) {
                case FILE_MODE:
                    return DB_1.getFile_FileMode(path, Store);
                case BLOCK_MODE:
                    return DB_1.getFile_BlockMode(path, Store);
                case PACKAGE_MODE:
                    return DB_1.getFile_PackageMode(path, Store);
            }
        }
        return null;
    }
    
    /**
     * Opens the path as its own connection, which the returned stream owns and closes. A missing
     * file gives null, except paths with /navbr/net/ after the first character, whose contents are
     * downloaded into memory. An interrupt during the download propagates, and other download
     * failures are logged and give null.
     */
    private final FileInputStream getFile_FileMode(String path, 
    FileInputStream Store) throws Exception {
        FileConnection fc = null;
        if (Store == null)
            Store = new FileInputStream();
        // Sem is set, but no lock is taken; close() of a file- or array-backed stream closes its
        // own resources instead of touching this FileDB.
        Store.Sem = this;
        Store.mFc = this.fc;
        
        try {            
            fc = (FileConnection) 
            Connector.open(path, Connector.READ);
            
            if (FileIo.exists(path, fc)) {
                Store.open(fc);
            } else {
                try {
                    fc.close();
                } catch (Exception ignore) {}
                if (path.indexOf("/navbr/net/") > 0) {
                    try {
                        byte[] data = NetContentLoader.getInstance()
                                .downloadFile(path);
                        if (data != null)
                            Store.open(data);
                        else
                            return null;
                    } catch (InterruptedException e) {
                        throw e;
                    } catch (Exception e) {
                        Log.logErrorNoUi("Laden fehlgeschlagen!", e);
                        return null;
                    }
                } else {
                    return null;
                }
            }
        } catch (Exception e) {            
            // Closes the partly opened stream and connection before rethrowing, so neither is left
            // open by a failed call.
            try {
                if (Store != null)
                    Store.close();
            } catch (Exception ignore) {}
            
            try {
                if (fc != null)
                    fc.close();
            } catch (Exception ignore) {}
            
            throw e;
        }        
        
        return Store;   
    }
    
    /**
     * Finds name in the directory index read from 0.bk, then positions the shared connection at
     * that entry inside the numbered block file the entry names. If a file cannot be opened or the
     * name is not found, the locked Store is returned with no input stream, and isEmpty() reports
     * true.
     */
    private final FileInputStream getFile_BlockMode(
    String path, FileInputStream Store) throws Exception {
        if (Store == null)
            Store = new FileInputStream();
        Store.Sem = this;        
        // Takes this instance's lock; closeable true makes the stream's close() also close the
        // shared connection.
        Store.open(true);

        try {        
            String dir, name;
            int ps, hash, hash2, lastInd = -1;
    
            if ((ps = path.lastIndexOf('/')) == -1)
                return null;
            dir = path.substring(0, ps);
            name = path.substring(ps+1);
            
            // Directory and name are matched by hashes of their lowercase forms, so lookups ignore
            // case.
            hash = dir.toLowerCase().hashCode();
            hash2 = name.toLowerCase().hashCode();
            
            for (int i = 0; i < table.length; i++) {
                if (table[i][0] == hash) {
                    lastInd = i;
                    break;
                }
            }
            
            if (lastInd == -1) { // directory index not cached yet: read it from block 0
                String fn = dir + "/0" + BLOCK_STR;
                if (open(fn) == false)
                    return Store;
                
                lastInd = counter;
                counter++;
                counter %= 16;
                
                // 0.bk starts with an entry count n, then n triples of ints; the row gets 3n+1
                // elements with the directory hash in slot 0, e.g. n = 5 gives 16 elements.
                table[lastInd] = new int[(din.readInt()*3)+1];
                table[lastInd][0] = hash;
                
                for (int i = 1; i < table[lastInd].length; i++)
                    table[lastInd][i] = din.readInt();
                
                cInHash = fn.toLowerCase().hashCode();
                // The header just read takes 4 bytes per row element (the count plus 3n ints), so
                // this is the stream's position in 0.bk.
                mCurAdr = table[lastInd].length*4;
            }

            // Searches the triples starting at index 1 in steps of 3; the result is the index of
            // the matched name hash.
            int res = binarySearch(table[lastInd], hash2, 3, 1);
            if (res >= 0) {
                int adr = table[lastInd][res+1];
                int temp = table[lastInd][res+2];
                // The third field packs the block number in the low 8 bits and the entry length in
                // the upper 24, e.g. 0x00012305 gives block 5.bk and length 0x123 = 291 bytes.
                int bkn = temp & 255;
                int length = temp >>> 8;
                
                String fn = dir+"/"+bkn+BLOCK_STR;
                // Opens the block file when nothing is open or a different file is; otherwise it
                // moves within the current one.
                if (fin == null || cInHash != fn.toLowerCase().hashCode()) {
                    
                    if (open(fn) == false)
                        return Store;
                    
                    skip(adr);
                } else {
                    // Forward targets are reached by skipping the gap. Backward ones reset to the
                    // mark set at byte 0 in open() and skip from there, or reopen the file when
                    // marks are unsupported.
                    if (adr >= mCurAdr) {
                        skip(adr-mCurAdr);
                    } else {
                        if (fin.markSupported()) {
                            reset();
                            skip(adr);
                        } else {
                            if (open(fn) == false)
                                return Store;
                            
                            skip(adr);
                        }
                    }
                }
                mCurAdr = adr;
                // Store now reads length bytes starting at adr, and its close() adds what it
                // consumed to mCurAdr.
                Store.init(fin, length);
            } 
        } catch (Exception e) {
            Store.close();
            throw e;
        }
        
        return Store;
    }
    
    /**
     * Path form: <package>.pk/<dir>/<name>. Reads the package index from the .pk header, then the
     * directory index at the address that index gives, then positions at the file entry, whose
     * address is relative to the header end. The lock is taken with closeable false, so the
     * connection stays open between calls and later lookups in the same package can skip forward.
     */
    private final FileInputStream getFile_PackageMode(
    String path, FileInputStream Store) throws Exception {
        String dir, name;
        int ps, hash, hash1, hash2;
        int lastInd = -1;

        if ((ps = path.lastIndexOf('/')) == -1)
            return null;
        name = path.substring(ps+1);
        dir = path.substring(0, ps);

        // Uses the first .pk (lowercase or all uppercase) in the directory part; without one, the
        // supplied Store is returned as given, possibly null and without taking the lock.
        ps = dir.indexOf(PACKAGE_STR);
        if (ps == -1)
            ps = dir.indexOf(PACKAGE_STR.toUpperCase());
        
        if (ps == -1)
            return Store;

        // e.g. dir /root/maps.pk/city gives package path /root/maps.pk, and the directory key is
        // the hash of .pk/city.
        path = dir.substring(0, ps+3);
        
        // Switching packages closes the connection and, if a package index was loaded, drops it
        // and every cached directory index, since directory keys (.pk/<dir>) do not include the
        // package name.
        if (path.equalsIgnoreCase(lastPath) == false) {
            close();
            resetTable();
        }
        
        if (Store == null)
            Store = new FileInputStream();
        Store.Sem = this;
        Store.open(false);

        try {
            hash = dir.substring(ps, dir.length()).
                                toLowerCase().hashCode();
            hash2 = name.toLowerCase().hashCode();
            hash1 = path.toLowerCase().hashCode();

            if (dTable == null || hash1 != cInHash) {
            // package index not cached yet: read it from the package header
                cInHash = hash1;

                if (open(path) == false)
                    return Store;

                // A count above 10000 is rejected: the stream is released and null is returned.
                int size = din.readInt();
                if (size > 10000) {
                    Store.close();
                    return null;
                }

                dTable = new int[size*2];
                for (int i = 0; i < dTable.length; i++)
                    dTable[i] = din.readInt();

                // Header size is a 4-byte count plus 4 bytes per index int, e.g. 3 directories
                // give 6 ints and 28 bytes; this becomes the base for file addresses.
                mCurAdr = dTable.length*4 + 4;
                offset = mCurAdr;
            }

            for (int i = 0; i < table.length; i++) {
                if (table[i][0] == hash) {
                    lastInd = i;
                    break;
                }
            }

            if (lastInd == -1) {
                // directory index not cached yet: locate it via the package index

                if ((ps = binarySearch(dTable, hash, 2, 0)) < 0)
                    return Store;

                // Directory addresses in dTable are absolute within the .pk file, unlike file
                // addresses.
                int adr = dTable[ps+1];
                if (adr >= mCurAdr) {
                    skip(adr-mCurAdr);
                } else {
                    if (fin.markSupported()) {
                        reset();
                        skip(adr);
                    } else {
                        if (open(path) == false)
                            return Store;

                        skip(adr);
                    }
                }
                mCurAdr = adr;

                // The directory index at that address is a count n followed by n triples (name
                // hash, relative address, length).
                int size = din.readInt();
                if (size > 10000) {
                    Store.close();
                    return null;
                }

                lastInd = counter;
                counter++;
                counter %= 16;

                table[lastInd] = new int[(size * 3) + 1];
                table[lastInd][0] = hash;

                for (int i = 1; i < table[lastInd].length; i++)
                    table[lastInd][i] = din.readInt();

                // Advances past the count and the 3n ints just read, (3n+1)*4 bytes.
                mCurAdr += table[lastInd].length * 4;
            }

            ps = binarySearch(table[lastInd], hash2, 3, 1);

            if (ps >= 0) {
                int adr = table[lastInd][ps+1];
                // e.g. relative address 100 with a 28-byte header is absolute 128.
                adr += offset;
                int length = table[lastInd][ps+2];

                if (adr >= mCurAdr) {
                    ps = adr - mCurAdr;
                    mCurAdr += ps;
                    skip(ps);
                } else {
                    if (fin.markSupported()) {
                        reset();
                        skip(adr);                   
                    } else {                    
                        if (open(path) == false)
                            return Store;

                        skip(adr);                    
                    }
                }            
                mCurAdr = adr;
                // With closeable false, closing this stream keeps the package open and advances
                // mCurAdr by the bytes read.
                Store.init(fin, length);
            }
        } catch (Exception e) {
            Store.close();
            throw e;
        }
        
        return Store;
    }
    
    /**
     * Clears caches only when a package index is loaded; while dTable is null, the directory cache
     * in table is kept.
     */
    public void resetTable() {
        if (dTable != null) {
            dTable = null;
            table = new int[16][1];
        }
    }
    
    /**
     * Static form that picks the instance by the FILE_DB_2 bit; an instance not created yet is
     * left alone.
     */
    public final static void resetTable(int mode) {
        if ((mode & FILE_DB_2) != 0) {
            if (DB_2 != null) 
                DB_2.resetTable();
        } else {
            if (DB_1 != null) 
                DB_1.resetTable();
        }
    }
    
    private final void reset() throws IOException {
        fin.reset();
    }
    
    private final void mark(int readLimit) 
    throws IOException {
        fin.mark(readLimit);
    }
    
    /**
     * Until initSkip is set, each skip above 32000 bytes is done natively and timed: more than 50
     * ms counts up, otherwise down. Reaching +2 switches for good to reading through a 4096-byte
     * buffer, and reaching -2 settles on native skipping. Smaller skips use the current mode,
     * which starts as native.
     */
    private final void skip(int skip) throws IOException {
        int rcv = 0, read;
        
        if (initSkip == false && skip > 32000) {
            // time the native skip to decide which skip mode to use
            long start = System.currentTimeMillis();
            // fin.skip may skip fewer bytes than asked, so it is repeated until the total is
            // reached or it returns 0.
            while (rcv < skip && (read = (int)fin.skip(skip-rcv)) > 0)
                rcv += read;

            if (System.currentTimeMillis() - start > 50)
                initSkipCounter++;
            else
                initSkipCounter--;

            if (initSkipCounter == 2) {
                nativeSkipMode = false;
                initSkip = true;
                skipBuf = new byte[4096];
            } else if (initSkipCounter == -2) {
                nativeSkipMode = true;
                initSkip = true;
            }
        } else {
            if (nativeSkipMode == false) {
                int rest = skip, count;
                do {
                    count = fin.read(skipBuf, 0, 
                    rest > 4096 ? 4096 : rest);
                    rest -= count;
                } while (count != -1 && rest > 0);
            } else {
                while (rcv < skip && (read = (int)fin.skip(skip-rcv)) > 0)
                    rcv += read;
            }
        }
    }
    
    private final boolean open(String path) {
        // Replaces any shared connection. Marking with the file size as the read limit lets
        // reset() return to byte 0 for backward moves. On IOException, the failure is logged, the
        // connection is closed if no stream came from it, and false is returned.
        close();

        lastPath = path;

        try {
            fc = (FileConnection)
            Connector.open(path, Connector.READ);
            fin = fc.openDataInputStream();
            din = (DataInput)fin;
            if (fin.markSupported())
                mark((int)fc.fileSize());
            cInHash = path.toLowerCase().hashCode();
        } catch (IOException e) {
            if (fin == null && fc != null) {
                try {fc.close();} catch (Exception ignore){}
                fc = null;
            }
            Log.logErrorNoUi(path + 
                    " can't open!", e);
            return false;
        }

        return true;
    }
    
    public void close() {
        // Zeroes the position and forgets the path; cInHash is kept, which is why block mode also
        // checks fin == null before reusing a file.
        mCurAdr = 0;
        lastPath = null;
        if (fin != null) {
            try {fin.close();} catch (Exception ignore){}
            try {fc.close();} catch (Exception ignore){}
            
            fin  = null;
            din  = null;
            fc   = null;
        }
    }
    
    /**
     * Searches records of step ints sorted by the field at pos; a.length/step records are
     * considered, so one leading header element is ignored when a.length = step*n + 1. Returns the
     * array index of the matched field, or -(insertion record + 1). Example: step 3, pos 1, length
     * 7 compares keys at indexes 1 and 4.
     */
    private final static int binarySearch(int a[], int key, 
    int step, int pos) {
        int low = 0;
        int high = a.length/step-1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midVal = a[(mid*step)+pos];

            if (midVal < key)
                low = mid + 1;
            else if (midVal > key)
                high = mid - 1;
            else
                return (mid*step)+pos;
        }
        return -(low+1);
    }
    
    /*
     * converts a relative path like ../../rsc/file 
     * into a complete path like http://domain.tld/rsc/file
     */
    public static final String navPath(String cPath, final String newPath)
    {
        // c counts each .. as one level up, and m keeps the start of the last one.
        int l = newPath.indexOf("..");
        int c = 0; // level          
        int m = l;
        while (l != -1) {
          l = newPath.indexOf("..",l+2);
          c++;
          if (l > 0)
              m = l;
        }
        
        // Keeps the text after the last ../, e.g. ../../rsc/file gives rsc/file with c = 2;
        // without .. the whole newPath is kept.
        String np = (m != -1) ? newPath.substring(m+3) :
                                newPath;

        if (np.startsWith("/"))
            np = np.substring(1);
        else if (np.startsWith("./"))
            np = np.substring(2);
        
        // A last segment containing a dot is treated as a file name and cut off; a trailing slash
        // is then added in either case.
        if (!cPath.endsWith("/")) {
          int a = cPath.lastIndexOf('/');
          int b = cPath.lastIndexOf('.');
          if (a != -1 && b != -1 && a < b)
            cPath = cPath.substring(0, a);
            
            cPath = cPath + "/";
        }
        int x = 0;
        m = l = cPath.lastIndexOf('/');
        while (l != -1) {
          int k = cPath.lastIndexOf('/',l-1);
          if (k > 0 && k < l && c == ++x)
            m = k;
          l = k;
        }
        
        // More levels than the slashes walked cannot be resolved.
        if (c > x) {
            throw new IllegalStateException
            ("can't navigate into the target path: " + 
            cPath + " >> " + np);
        }

        return cPath.substring(0, m+1) + np;
    }    
}
