/* Stand-in for the phone's SMS service (JSR-120): a loopback SMS service between program instances on
   this machine. MicroEmulator's Connector opens every "sms://" URL through this class.
   - Own number: system property sms.number (default 5550000).
   - Spool folder: system property sms.spool (default ${java.io.tmpdir}/sms-loopback).
   - A message sent to sms://<number>:<port> is written whole into <spool>/<number>/<port>/; the instance
     with that number that listens on "sms://:<port>" takes it from there, and its getAddress() is
     sms://<sender>:<port>, so a reply routes back.
   - A message without a port (a plain SMS to a phone's inbox) is appended to <spool>/<number>/inbox.txt
     and logged. */
package org.microemu.cldc.sms;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection, Runnable {

	/** "number:port" of every open server connection in this JVM. */
	private static final Set OPEN = new HashSet();
	private static int sSeq;

	private String mNumber;
	private String mPort; // set only for a server connection "sms://:port"
	private File mDir;
	private final LinkedList mQueue = new LinkedList();
	private MessageListener mListener;
	private Thread mPoller;
	private boolean mClosed;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection c = new Connection();
		c.mNumber = System.getProperty("sms.number", "5550000");
		String[] a = split(name);
		if (a[0].length() == 0) {
			if (a[1] == null) {
				throw new IllegalArgumentException("no port: " + name);
			}
			synchronized (OPEN) {
				if (!OPEN.add(c.mNumber + ":" + a[1])) {
					throw new IOException("sms port in use: " + a[1]);
				}
			}
			c.mPort = a[1];
			c.mDir = dir(c.mNumber, a[1]);
			c.mDir.mkdirs();
		}
		return c;
	}

	/** "sms://number:port" gives {number, port}; the port is null when the URL has none. */
	static String[] split(String url) throws IOException {
		if (url == null || !url.startsWith("sms://")) {
			throw new IllegalArgumentException("not an sms address: " + url);
		}
		String s = url.substring("sms://".length());
		int i = s.indexOf(':');
		return i < 0 ? new String[] { s, null } : new String[] { s.substring(0, i), s.substring(i + 1) };
	}

	static File dir(String number, String port) {
		File spool = new File(System.getProperty("sms.spool",
				new File(System.getProperty("java.io.tmpdir"), "sms-loopback").getPath()));
		File d = new File(spool, number);
		return port == null ? d : new File(d, port);
	}

	public Message newMessage(String type, String address) {
		if (TEXT_MESSAGE.equals(type)) {
			return new Text(address, null);
		}
		if (BINARY_MESSAGE.equals(type)) {
			return new Binary(address, null);
		}
		throw new IllegalArgumentException("message type " + type);
	}

	public void send(Message msg) throws IOException {
		if (mClosed) {
			throw new IOException("connection closed");
		}
		String[] a = split(msg.getAddress());
		if (a[0].length() == 0) {
			throw new IllegalArgumentException("no number: " + msg.getAddress());
		}
		boolean text = msg instanceof TextMessage;
		byte[] data = text ? ((Text) msg).mText.getBytes("UTF-8") : ((Binary) msg).mData;
		if (a[1] == null) {
			String line = "from " + mNumber + ": " + (text ? ((Text) msg).mText : data.length + " bytes");
			File d = dir(a[0], null);
			d.mkdirs();
			Writer w = new OutputStreamWriter(new FileOutputStream(new File(d, "inbox.txt"), true), "UTF-8");
			try {
				w.write(line + "\n");
			} finally {
				w.close();
			}
			System.out.println("sms to " + a[0] + " (no port, logged) " + line);
			return;
		}
		File d = dir(a[0], a[1]);
		d.mkdirs();
		String name;
		synchronized (OPEN) {
			name = System.currentTimeMillis() + "-" + (100000 + (sSeq++ % 900000)) + "-";
		}
		File tmp = File.createTempFile(name, ".tmp", d);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
		try {
			out.writeUTF(text ? TEXT_MESSAGE : BINARY_MESSAGE);
			out.writeUTF(mNumber);
			out.write(data);
		} finally {
			out.close();
		}
		String fn = tmp.getName();
		if (!tmp.renameTo(new File(d, fn.substring(0, fn.length() - 4) + ".sms"))) {
			throw new IOException("sms spool " + d);
		}
	}

	/** Moves the spooled messages of this number and port into the queue, oldest first; gives their count. */
	private synchronized int scan() throws IOException {
		String[] names = mDir == null ? null : mDir.list();
		if (names == null) {
			return 0;
		}
		Arrays.sort(names);
		int n = 0;
		for (int i = 0; i < names.length; i++) {
			if (!names[i].endsWith(".sms")) {
				continue;
			}
			File f = new File(mDir, names[i]);
			byte[] all = Files.readAllBytes(f.toPath());
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(all));
			String type = in.readUTF();
			String address = "sms://" + in.readUTF() + ":" + mPort;
			byte[] data = new byte[in.available()];
			in.readFully(data);
			f.delete();
			synchronized (mQueue) {
				mQueue.addLast(TEXT_MESSAGE.equals(type) ? (Message) new Text(address, new String(data, "UTF-8"))
						: new Binary(address, data));
			}
			n++;
		}
		return n;
	}

	public Message receive() throws IOException {
		if (mPort == null) {
			throw new IOException("not a server connection");
		}
		while (true) {
			if (mClosed) {
				throw new InterruptedIOException("connection closed");
			}
			synchronized (mQueue) {
				if (!mQueue.isEmpty()) {
					return (Message) mQueue.removeFirst();
				}
			}
			if (mListener == null) {
				scan();
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
	}

	public synchronized void setMessageListener(MessageListener l) throws IOException {
		if (mClosed) {
			throw new IOException("connection closed");
		}
		mListener = l;
		if (l == null) {
			mPoller = null;
		} else if (mPoller == null) {
			mPoller = new Thread(this, "sms-loopback " + mNumber + ":" + mPort);
			mPoller.setDaemon(true);
			mPoller.start();
		}
	}

	/** The listener's thread: calls the listener once for each message that arrives. */
	public void run() {
		while (mPoller == Thread.currentThread() && !mClosed) {
			try {
				int n = scan();
				for (int i = 0; i < n; i++) {
					MessageListener l = mListener;
					if (l != null) {
						l.notifyIncomingMessage(this);
					}
				}
			} catch (IOException e) {
				System.err.println("sms loopback: " + e);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public synchronized void close() throws IOException {
		if (!mClosed) {
			mClosed = true;
			mPoller = null;
			if (mPort != null) {
				synchronized (OPEN) {
					OPEN.remove(mNumber + ":" + mPort);
				}
			}
		}
	}

	static class Msg implements Message {
		final String mAddress;

		Msg(String address) {
			mAddress = address;
		}

		public String getAddress() {
			return mAddress;
		}
	}

	static class Text extends Msg implements TextMessage {
		String mText;

		Text(String address, String text) {
			super(address);
			mText = text;
		}

		public String getPayloadText() {
			return mText;
		}

		public void setPayloadText(String data) {
			mText = data;
		}
	}

	static class Binary extends Msg implements BinaryMessage {
		byte[] mData;

		Binary(String address, byte[] data) {
			super(address);
			mData = data;
		}

		public byte[] getPayloadData() {
			return mData;
		}

		public void setPayloadData(byte[] data) {
			mData = data;
		}
	}
}
