/*
 * Presents a window of at most mLimit bytes over an underlying stream, counting consumed bytes in
 * mByteCount. It is filled in one of three ways. open(boolean) takes a FileDB lock, and FileDB
 * then calls init() with its shared connection and the entry length. open(FileConnection) owns a
 * whole file, and open(byte[]) reads downloaded data from memory. close() either closes its own
 * file or array stream, or credits the consumed bytes to the FileDB position, optionally closes
 * that connection, and releases the lock.
 */
package fendelor.io;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import javax.microedition.io.file.FileConnection;

public class FileInputStream extends InputStream {
    protected FileConnection mFc;
    protected InputStream mIs;
    protected DataInput mDi;
    /**
     * Reads past this many bytes return -1; the window is unlimited until init() sets it.
     */
    protected int mLimit = Integer.MAX_VALUE;
    /**
     * Bytes consumed in the window through read, skip, readInt or readUTF.
     */
    protected int mByteCount;
    private int mMarkCount;
    /**
     * When true, closing a shared-window stream also closes the FileDB connection.
     */
    protected boolean mCloseable;
    protected boolean mOpen;
    protected byte[] mByteArray;
    
    public FileDB Sem;
    
    OutputStream mCacheOutputStream = null;
    
    /**
     * Waits for the FileDB lock in at most four 4-second waits. If the lock is still held after the
     * last wait, the call throws. Sem must be set first.
     */
    public final void open(boolean closeable) throws Exception {
        // Calling again while open does nothing.
        if (!mOpen) {
            synchronized (Sem) {
                int c = 4;
                while (Sem.Open && c > 0) {
                    // wait releases the monitor, so the current holder's close() can clear Open
                    // and notify.
                    Sem.wait(4000); 
                    c--;
                }
                if (Sem.Open)
                    throw new IOException("Stream timeout!");
                Sem.Open = true;
            }
            mOpen = true;
            // With no byte array, close() takes the lock-release branch unless mFc is set.
            mByteArray = null;
            mCloseable = closeable;
        }
    }
    
    public final void open(FileConnection fc) throws Exception {
        // A missing file leaves the stream closed and empty.
        if (fc.exists()) {
            mOpen = true;
            mCloseable = true;
            
            mFc = fc;
            mByteArray = null;
            init(fc.openDataInputStream(), 
                (int)fc.fileSize());
        }
    }
    
    public final void open(byte[] array) throws Exception {
        mOpen = true;
        mCloseable = true;
        mFc = null;
        mByteArray = array;
        init(new DataInputStream(
        new ByteArrayInputStream(array)), array.length);
    }  

    /**
     * The stream must also implement DataInput or the cast throws ClassCastException; the callers
     * shown pass DataInputStream instances.
     */
    void init(InputStream is, int limit) {
        mIs = is;
        mDi = (DataInput) is;
        mLimit = limit;
    }
    
    public void setCacheStream(OutputStream cacheOutputStream) {
        mCacheOutputStream = cacheOutputStream;
    }
    
    /**
     * True when no input stream was attached, e.g. a block or package lookup that found no entry.
     */
    public boolean isEmpty() {
        return mIs == null;
    }
    
    public boolean hasByteArray() {
        return mByteArray != null;
    }
    
    public int read() throws java.io.IOException {
        // Stops at the window end even if the underlying stream has more, which on a shared
        // connection belongs to later entries.
        if (mByteCount >= mLimit)
            return -1;
        int r = mIs.read();
        if (r == -1)
            return r;
        mByteCount++;
        return r;
    }
    
    public int read(byte[] buffer, int offset, int length) 
    throws java.io.IOException {
        if (mByteCount >= mLimit)
            return -1;
        // Clamps the request to the bytes left, e.g. limit 100 with 90 consumed and a request of
        // 64 reads at most 10.
        int rest = mLimit - mByteCount;
        int r = mIs.read(buffer, offset, length > rest ? rest : length);
        if (r <= 0)
            return r;
        mByteCount += (r);
        return r;
    }
    
    public int read(byte[] buffer) 
    throws java.io.IOException {
        return read(buffer, 0, buffer.length);
    }
    
    public byte[] readFully() throws java.io.IOException {
        // Array-backed streams return the downloaded array itself, whatever has already been read.
        if (mByteArray != null)
            return mByteArray;
        // Sized to the rest of the window; if the stream ends early, the tail of the array stays
        // zero.
        byte[] res = new byte[available()];
        int size = res.length, c = 0;
        while (c < size) {
            int r = read(res, c, size-c);
            if (r < 0)
                break;
            c += r;
        }
        
        return res;
    }
    
    public final void close() throws java.io.IOException {
        if (!mOpen)
            return;
        mOpen = false;
        if (mByteArray != null || mFc != null) {
            try {
                if (mIs != null)
                    mIs.close();
            } catch (Exception ignore) {}
            
            try {
                if (mFc != null)
                    mFc.close();
            } catch (Exception ignore) {}
        } else {
            // Adding mByteCount to mCurAdr tells FileDB where the connection now stands. A
            // closeable window closes it instead, and clearing Open with notify wakes one thread
            // waiting in open(boolean).
            synchronized (Sem) {
                Sem.mCurAdr += mByteCount;
                if (mCloseable)
                    Sem.close();
                Sem.Open = false;
                Sem.notify();
            }
        }
    }
    
    public final void mark(int limit) {
        // Records the count so reset() can restore it.
        mMarkCount = mByteCount;
        mIs.mark(limit);
    }
    
    public final void reset() throws java.io.IOException {
        // The window count returns to the mark together with the underlying position.
        mByteCount = mMarkCount;
        mIs.reset();
    }

    public final int available() 
    throws java.io.IOException {
        // Bytes left in the window, not what the underlying stream reports.
        return mLimit-mByteCount;
    }

    public final int size() 
    throws java.io.IOException {
        return mLimit;
    }

    public final long skip(long n) 
    throws java.io.IOException {
        // Clamped to the window in the same way as read.
        long s = mIs.skip(n > mLimit - mByteCount ? mLimit - mByteCount : n);
        mByteCount += (int)s;
        return s;
    }

    public final boolean markSupported() {
        return false;
    }
    
    public final boolean isOpen() {
        // Reports the FileDB lock flag, not whether this stream itself is open.
        return Sem.Open;
    }
    
    public final int readInt() throws IOException {
        // Counts the four bytes before reading; the limit is not consulted.
        mByteCount += 4;
        return mDi.readInt();
    }
    
    public final String readUTF() throws IOException {
        // Same encoding as DataInput.readUTF: a two-byte length, then modified UTF-8 of that many
        // bytes; the count grows by length + 2.
        int utflen = mDi.readUnsignedShort();
        mByteCount += utflen + 2;
        byte[] bytearr = new byte[utflen];
        char[] chararr = new char[utflen];

        int c, char2, char3;
        int count = 0;
        int chararr_count = 0;

        mDi.readFully(bytearr, 0, utflen);

        // Fast path that copies leading ASCII bytes until the first byte above 127.
        while ((count) < utflen) {            
            c = (int) bytearr[count] & 0xff;
            if (c > 127) break;
            count++;
            chararr[chararr_count++]=(char)c;
        }

        while (count < utflen) {
            c = (int) bytearr[count] & 0xff;
            switch (c >> 4) {
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    /* 0xxxxxxx*/
                    count++;
                    chararr[chararr_count++]=(char)c;
                    break;
                // Two-byte form, e.g. C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                case 12: case 13:
                    {
                        /* 110x xxxx   10xx xxxx*/
                        count += 2;
                        if (count > utflen)
                            throw new UTFDataFormatException("malformed input: partial character at end");
                        char2 = (int) bytearr[count-1];
                        if ((char2 & 0xC0) != 0x80)
                            throw new UTFDataFormatException("malformed input around byte " + count);
                        chararr[chararr_count++]=(char)(((c & 0x1F) << 6) |
                                                        (char2 & 0x3F));
                        break;
                    }
                // Three-byte form joining 4 + 6 + 6 bits into one char.
                case 14:
                    {
                        /* 1110 xxxx  10xx xxxx  10xx xxxx */
                        count += 3;
                        if (count > utflen)
                            throw new UTFDataFormatException("malformed input: partial character at end");
                        char2 = (int) bytearr[count-2];
                        char3 = (int) bytearr[count-1];
                        if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                            throw new UTFDataFormatException("malformed input around byte " + (count-1));
                        chararr[chararr_count++]=(char)(((c     & 0x0F) << 12) |
                                                        ((char2 & 0x3F) << 6)  |
                                                        ((char3 & 0x3F) << 0));
                        break;
                    }
                // Rejects out-of-place continuation bytes and four-byte lead bytes.
                default:
                    /* 10xx xxxx,  1111 xxxx */
                    throw new UTFDataFormatException("malformed input around byte " + count);
            }
        }
        return new String(chararr, 0, chararr_count);
    }
}
