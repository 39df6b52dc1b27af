/*
 * Stand-in helper (not part of the program): the signal of the GPS devices a phone has, replayed
 * from an NMEA-0183 text file. Used by the JSR-179 stand-in, the virtual Bluetooth GPS and the
 * comm: port stand-in. The file is read once and played in a loop; nextLine() waits the pace
 * (system property stub.nmea.pace, ms, default 1000) before each new fix, i.e. before a sentence
 * whose UTC time differs from the one before, and before starting the file over.
 */
package gpsemu;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class NmeaFeed {
    private final List<String> mLines = new ArrayList<>();
    private final long mPaceMs = Long.getLong("stub.nmea.pace", 1000L);
    private int mPos;
    private String mLastTime;

    public NmeaFeed(String file) throws IOException {
        for (String l : Files.readAllLines(Paths.get(file), StandardCharsets.ISO_8859_1)) {
            if (l.trim().startsWith("$")) mLines.add(l.trim());
        }
        if (mLines.isEmpty()) throw new IOException("no NMEA sentences in " + file);
    }

    /** The feed of the file that system property prop names. */
    public static NmeaFeed fromProperty(String prop) throws IOException {
        String f = System.getProperty(prop);
        if (f == null) throw new IOException("system property " + prop + " (NMEA file) is not set");
        return new NmeaFeed(f);
    }

    /** Field i of a sentence ("" if missing); the checksum is cut off. */
    public static String field(String s, int i) {
        int star = s.indexOf('*');
        String[] f = (star < 0 ? s : s.substring(0, star)).split(",", -1);
        return i < f.length ? f[i] : "";
    }

    /** True when the sentence has no checksum or a right one. */
    public static boolean checksumOk(String s) {
        int star = s.indexOf('*');
        if (star < 0) return true;
        int c = 0;
        for (int i = 1; i < star; i++) c ^= s.charAt(i);
        return s.length() >= star + 3 && Integer.parseInt(s.substring(star + 1, star + 3), 16) == c;
    }

    /** The next sentence, at the pace of the fixes. */
    public synchronized String nextLine() throws InterruptedException {
        String l = mLines.get(mPos);
        String t = field(l, 1);
        if (mLastTime != null && (mPos == 0 || !t.equals(mLastTime))) Thread.sleep(mPaceMs);
        mLastTime = t;
        mPos = (mPos + 1) % mLines.size();
        return l;
    }

    /** The sentences of the next fix (same UTC time), without waiting. */
    public synchronized List<String> nextFix() {
        List<String> fix = new ArrayList<>();
        String t = field(mLines.get(mPos), 1);
        do {
            fix.add(mLines.get(mPos));
            mPos = (mPos + 1) % mLines.size();
        } while (mPos != 0 && field(mLines.get(mPos), 1).equals(t));
        return fix;
    }

    /** An endless stream of the sentences, each ended by CR LF, as a GPS device sends them. */
    public InputStream openStream() {
        return new InputStream() {
            private byte[] mBuf = new byte[0];
            private int mOff;
            private boolean mClosed;

            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                if (mClosed) return -1;
                if (len == 0) return 0;
                if (mOff >= mBuf.length) {
                    try {
                        mBuf = (nextLine() + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
                    } catch (InterruptedException e) {
                        throw new IOException("interrupted");
                    }
                    mOff = 0;
                }
                int n = Math.min(len, mBuf.length - mOff);
                System.arraycopy(mBuf, mOff, b, off, n);
                mOff += n;
                return n;
            }

            public int available() {
                return mBuf.length - mOff;
            }

            public void close() {
                mClosed = true;
            }
        };
    }
}
