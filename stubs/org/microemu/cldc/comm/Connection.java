/*
 * Stand-in for the serial port of a phone (MicroEmulator has no "comm:" protocol): MicroEmulator's
 * Connector loads org.microemu.cldc.<scheme>.Connection, so Connector.open("comm:AT5;baudrate=9600")
 * lands here. The port has a GPS receiver attached that sends the NMEA file named by the system
 * property stub.comm.nmea (see gpsemu.NmeaFeed); what the program writes to the port (the HGE-100
 * start/stop commands) is accepted and not answered.
 */
package org.microemu.cldc.comm;

import gpsemu.NmeaFeed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, CommConnection {
    private NmeaFeed mFeed;
    private InputStream mIn;
    private int mBaudRate = 9600;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection c = new Connection();
        c.mFeed = NmeaFeed.fromProperty("stub.comm.nmea");
        int i = name.indexOf("baudrate=");
        if (i >= 0) c.mBaudRate = Integer.parseInt(name.substring(i + 9).split(";")[0]);
        return c;
    }

    public InputStream openInputStream() throws IOException {
        if (mIn == null) mIn = mFeed.openStream();
        return mIn;
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() {
        return new OutputStream() {
            public void write(int b) {
            }
        };
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    public int getBaudRate() {
        return mBaudRate;
    }

    public int setBaudRate(int baudrate) {
        int old = mBaudRate;
        mBaudRate = baudrate;
        return old;
    }

    public void close() throws IOException {
        if (mIn != null) mIn.close();
    }
}
