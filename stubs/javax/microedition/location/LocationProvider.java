/*
 * Stand-in for JSR-179 javax.microedition.location.LocationProvider: the phone's own GPS, only the
 * members the program calls. getInstance serves one provider that replays the NMEA file named by
 * the system property stub.jsr179.nmea (see gpsemu.NmeaFeed); without that property the phone has
 * no GPS and getInstance returns null. Each fix goes to the listener every `interval` seconds;
 * state changes (fix / no fix) go to providerStateChanged.
 */
package javax.microedition.location;

import gpsemu.NmeaFeed;

import java.io.IOException;
import java.util.List;

public abstract class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private static volatile Location sLastKnown;

    protected LocationProvider() {
    }

    /**
     * The criteria argument is ignored, and each call builds a new provider that reads the file
     * again; in JSR-179, getInstance picks a provider that meets the criteria.
     */
    public static LocationProvider getInstance(Criteria criteria) {
        try {
            return new NmeaProvider(NmeaFeed.fromProperty("stub.jsr179.nmea"));
        } catch (IOException e) {
            return null;
        }
    }

    public static Location getLastKnownLocation() {
        return sLastKnown;
    }

    public abstract int getState();

    public abstract void reset();

    public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);

    private static final class NmeaProvider extends LocationProvider implements Runnable {
        private final NmeaFeed mFeed;
        private volatile int mState = AVAILABLE;
        private LocationListener mListener;
        private long mIntervalMs;
        private Thread mThread;

        NmeaProvider(NmeaFeed feed) {
            mFeed = feed;
        }

        public int getState() {
            return mState;
        }

        /**
         * Does nothing in this stub, which has no getLocation; in JSR-179, reset aborts pending
         * getLocation calls, and their callers get an InterruptedException.
         */
        public void reset() {
        }

        /**
         * The stub ignores timeout and maxAge and checks no argument, unlike JSR-179, which throws
         * IllegalArgumentException for an interval below -1. Here -1, the provider's default,
         * becomes 1 s. With interval 0 no thread starts, so the listener gets no state changes,
         * though JSR-179 still sends them.
         */
        public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
            mListener = listener;
            mIntervalMs = (interval < 0 ? 1 : interval) * 1000L;
            if (listener != null && interval != 0 && mThread == null) {
                mThread = new Thread(this, "jsr179-stub");
                mThread.setDaemon(true);
                mThread.start();
            }
            notifyAll();
        }

        public void run() {
            while (true) {
                LocationListener l;
                synchronized (this) {
                    if (mListener == null || mIntervalMs == 0) {
                        mThread = null;
                        return;
                    }
                    l = mListener;
                }
                Location loc = toLocation(mFeed.nextFix());
                sLastKnown = loc;
                int state = loc.isValid() ? AVAILABLE : TEMPORARILY_UNAVAILABLE;
                if (state != mState) {
                    mState = state;
                    l.providerStateChanged(this, state);
                }
                l.locationUpdated(this, loc);
                synchronized (this) {
                    try {
                        if (mListener != null) wait(mIntervalMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        /** Builds a fix from its $GPGGA / $GPRMC sentences; a sentence with a wrong checksum is dropped. */
        private static Location toLocation(List<String> fix) {
            double lat = Double.NaN, lon = Double.NaN;
            float alt = Float.NaN, hacc = Float.NaN, speed = Float.NaN, course = Float.NaN;
            boolean valid = false;
            StringBuilder nmea = new StringBuilder();
            for (String s : fix) {
                if (!NmeaFeed.checksumOk(s)) continue;
                nmea.append(s).append("\r\n");
                String type = NmeaFeed.field(s, 0);
                if (type.equals("$GPGGA")) {
                    valid |= !NmeaFeed.field(s, 6).isEmpty() && !NmeaFeed.field(s, 6).equals("0");
                    lat = degrees(NmeaFeed.field(s, 2), NmeaFeed.field(s, 3));
                    lon = degrees(NmeaFeed.field(s, 4), NmeaFeed.field(s, 5));
                    alt = number(NmeaFeed.field(s, 9));
                    hacc = number(NmeaFeed.field(s, 8)) * 5; // HDOP times a user range error of 5 m
                } else if (type.equals("$GPRMC")) {
                    valid |= NmeaFeed.field(s, 2).equals("A");
                    lat = degrees(NmeaFeed.field(s, 3), NmeaFeed.field(s, 4));
                    lon = degrees(NmeaFeed.field(s, 5), NmeaFeed.field(s, 6));
                    speed = number(NmeaFeed.field(s, 7)) * 0.514444f;
                    course = number(NmeaFeed.field(s, 8));
                }
            }
            valid &= !Double.isNaN(lat) && !Double.isNaN(lon);
            QualifiedCoordinates qc = valid ? new QualifiedCoordinates(lat, lon, alt, hacc, Float.NaN) : null;
            return new Location(qc, speed, course, valid, nmea.toString());
        }

        /** ddmm.mmmm plus hemisphere letter to signed degrees. */
        private static double degrees(String value, String hemisphere) {
            if (value.isEmpty()) return Double.NaN;
            double v = Double.parseDouble(value);
            double deg = Math.floor(v / 100) + (v % 100) / 60;
            return hemisphere.equals("S") || hemisphere.equals("W") ? -deg : deg;
        }

        private static float number(String value) {
            return value.isEmpty() ? Float.NaN : Float.parseFloat(value);
        }
    }
}
