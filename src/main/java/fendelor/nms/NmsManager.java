/*
 * Receives and sends SMS for a MIDlet through the wireless messaging API, and can also post NMS
 * objects over HTTP. The port is registered with PushRegistry, and then listen opens a
 * MessageConnection with this object as its listener. Incoming text and binary messages have the
 * sender's address stripped down, are parsed with NMS.create, and are handed to the abstract
 * notifyMessage methods that subclasses implement. Sending relies on the connection opened by
 * listen, so start must run first. The static This holds the most recently constructed instance
 * for close and getInstance.
 */
package fendelor.nms;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import fendelor.apps.common.IApplication;
import fendelor.apps.common.INms;
import fendelor.util.Log;
import fendelor.util.TypeUtil;

public abstract class NmsManager implements MessageListener, INmsReceiver, INms {
	/**
	 * Instance field, read by the constructor only when no port is passed in.
	 */
	public String DEFAULT_PORT = "7500";
	private String mNmsServerPort = null;
	private MessageConnection mCon;
	/**
	 * Shared by the static close and getInstance; initStatic resets it to null.
	 */
	private static NmsManager This = null;
	
	//Set via constructor :
	IApplication mApp;
	
	//Alerts that wants incoming nms (they'r notified in the order the were added)
	Vector mNmsReceiver=null;

	public NmsManager(String myPort, IApplication app) throws Exception {
		mApp = app;
		mNmsServerPort = (myPort==null)?DEFAULT_PORT:myPort;
		// Each new instance replaces the previous one here, so close then acts only on the newest
		// manager.
		This = this;
	}

	public void start() throws Exception {
	    // Registration comes before listen so that listen's PushRegistry lookups can find the sms
	    // entry for this port.
	    register(mNmsServerPort, mApp);
		listen();	    
	}
	public static void close (){
		try{
			if(This!=null && This.mCon!=null){
				// The listener is cleared before closing so no callback arrives on a closed
				// connection; mCon is nulled so a later listen opens a fresh one.
				This.mCon.setMessageListener(null);
				This.mCon.close();
				This.mCon=null;
			}
		}catch(Exception e){
			Log.println("nms "+e);
		}
	}
	
	public static void unregister(){
		// Drops every push connection registered for this suite, whatever its port.
		String cons[] = PushRegistry.listConnections(false);
		if (cons != null) {
			for (int i = 0; i < cons.length; i++) PushRegistry.unregisterConnection(cons[i]);
		}
	}
	public static void register(String myPort, IApplication app) throws Exception{
		if(app instanceof MIDlet){
			String cons[] = PushRegistry.listConnections(false);
			// Registers only when the suite has no push connection at all, so an existing
			// registration on another port is left as is; the filter "*" accepts any sender.
			if (cons == null || cons.length == 0) {
				String sConn = "sms://:" + myPort;
				try {
					PushRegistry.registerConnection(sConn, 
					app.getClass().getName(),
					"*");
				} catch (Throwable e) {
					// Any Throwable, including errors, is rethrown as a plain Exception prefixed
					// with "NMS".
					throw new Exception("NMS"+e.toString());
				}
			} 
		}
	}

	public static void initStatic(){
		This = null;
	}
	public static NmsManager getInstance(){
		return This;		
	}

	public void registerNmsReceiver(INmsReceiver nmsReceiver){
		// The list is created lazily, and the same receiver may be added twice; removeElement
		// drops only its first occurrence.
		if(this.mNmsReceiver==null){
			this.mNmsReceiver=new Vector();
		}
		this.mNmsReceiver.addElement(nmsReceiver);
	}
	public void unregisterNmsReceiver(INmsReceiver nmsReceiver){
		if(this.mNmsReceiver!=null){
			this.mNmsReceiver.removeElement(nmsReceiver);
		}
	}
	/**
	 * Calls every receiver in the order added, even after one has handled the message, and counts
	 * the true results; for example, three receivers with two returning true give 2, and no list
	 * gives 0.
	 */
	public int processNmsReceivers(NMS nms){
		int iRet=0;
		Vector vec = mNmsReceiver;
		if(vec==null){
			return 0;
		}else{
			for(int i=0; i<vec.size(); i++){
				INmsReceiver receiver=(INmsReceiver)vec.elementAt(i);
				boolean bProcessed = receiver.notifyMessage(nms);
				if(bProcessed){
					iRet++;
				}
			}
		} 
		return iRet;
	}
	/**
	 * @return true con le nuove SMS
	 * @throws Exception
	 */
	public boolean listen() throws Exception {
		// Does nothing when already connected. It first looks for a push connection with pending
		// input, meaning the MIDlet was started by an incoming SMS, and returns true only in that
		// case. Failing that, it tries any registered connection on the port, and last of all it
		// opens a plain server connection. Ports are matched by substring.
		try {
			Object o=null;
			if (mCon == null) {
				
				String sConn = null;
				String cons[] = PushRegistry.listConnections(true);
				if (cons != null) {
					for (int i = 0; i < cons.length; i++) {
						sConn = cons[i];
						if (sConn != null&& 
							sConn.indexOf(mNmsServerPort) != -1) {
							mCon = (MessageConnection) Connector.open(sConn);
							mCon.setMessageListener(this);
							return true;
						}
					}
				}
				cons = PushRegistry.listConnections(false);
				if (cons != null) {
					for (int i = 0; i < cons.length; i++) {
						sConn = cons[i];
						if (sConn != null &&
							sConn.indexOf(mNmsServerPort) != -1) {
							try{
								mCon = (MessageConnection) Connector.open(sConn);
							}catch(IOException e){
								String className = PushRegistry.getMIDlet(sConn);
								// If opening the registered connection fails with an IOException,
								// it is registered again under the MIDlet that owns it and opened
								// once more.
								PushRegistry.registerConnection(sConn, className, "*");
								mCon = (MessageConnection) Connector.open(sConn);
							}
							mCon.setMessageListener(this);
							return false;
						}
					}
				}
				mCon = (MessageConnection) Connector.open("sms://:"
						+ mNmsServerPort);
				if (mCon != null) {
					mCon.setMessageListener(this);
					return false;
				}

			}
			return false;
		} catch (Exception e) {
			Log.logErrorNoUi("Listen error! " + e);
			// The error is logged without UI and rethrown to the caller of start.
			throw e;
		}
	}

	public void notifyIncomingMessage(MessageConnection c) {
		Message m;
		try {
			// Receive the message
			m = c.receive();
			if (m instanceof TextMessage) {
				messageReceivedHandler((TextMessage) m);
			}
			if (m instanceof BinaryMessage) {
				messageReceivedHandler((BinaryMessage) m);
			}

		} catch (Exception e) {
			Log.logError("notifyIncomingMessage: ", e);
		}
	}

	public int sendMessage(byte[] msg, String from) throws Exception {
		int iLen = msg.length;
		int iLeftHeader = 160 ;
		String sAdd = from;
		if (from.startsWith("sms")==false){
			sAdd = "sms://"+from + ":" + mNmsServerPort;
		}
		BinaryMessage cm = (BinaryMessage)mCon.newMessage(MessageConnection.BINARY_MESSAGE, sAdd);

		// The payload is sent only when it is under 160 bytes; the return value is what remains,
		// so 150 bytes sends and returns 10, while 170 bytes sends nothing and returns -10.
		if (iLeftHeader > iLen) {
			cm.setPayloadData(msg);
			mCon.send(cm);
		}

		return iLeftHeader - iLen;
	}

	public int sendMessage(String msg, String from) throws Exception {

		return sendMessage(msg, from, true);
	}
	
	public int sendMessage(String msg, String from, boolean addPortNumber)
			throws Exception {
		
		int iLen = msg.length();
		int iLeftHeader = 160 ;
		String sAdd = from;
		if (from.startsWith("sms")==false){
		    // With addPortNumber false, the message goes to the plain SMS address, not to the
		    // application port.
		    if (addPortNumber) {
			    sAdd = "sms://"+from + ":" + mNmsServerPort;
		    } else {
			    sAdd = "sms://" + from;
		    }
		}

		if (iLeftHeader > iLen) {
			TextMessage m = (TextMessage)mCon.newMessage(MessageConnection.TEXT_MESSAGE, sAdd);
			m.setPayloadText(msg);
			mCon.send(m);
		}

		return iLeftHeader - iLen;
	}
	
	public int sendMessage(NMS nms) throws Exception{
		String address=nms.getAddress();
		// A null address yields 0 and nothing is sent.
		if(address==null){
			return 0; // not valid. Couldn't be sent
		}
		if(nms.isHTTP()){
			HttpConnection con = null;
	        InputStream is = null;
	        DataOutputStream output=null;
			String url = address.trim();
			try{
				// The prefix check ignores case, so https URLs keep their scheme.
				if(!url.toLowerCase().startsWith("http")){
					url = "http://"+url;
				}
		        //Open the connection
				con = (HttpConnection) Connector.open(url);
		        //Setting the request method to POST
		        con.setRequestMethod(HttpConnection.POST);
		        con.setRequestProperty("NMS", "Ape@map");
		        //http headers
		        String headers[]  =nms.toHttp();
		        // toHttp must give name/value pairs: names at even indices and values at the
		        // following odd ones.
		        for(int i=0; i<headers.length; i+=2){
		        	con.setRequestProperty(headers[i], headers[i+1]);
		        }

		        //Opening the input stream sends the request
		        is = con.openInputStream();
		
		        // Opening the input stream above sends the request; any status other than 200 is
		        // raised as an IOException after the finally block closes the streams.
		        int respCode = con.getResponseCode();
		        if(respCode != HttpConnection.HTTP_OK) {
		            throw new IOException("HTTP response code: "+ respCode);
		        }
			}catch(ClassCastException cce) {
		        // Connector.open returns a non-HTTP connection for other schemes, and the cast
		        // failure is reported as an argument error.
		        throw new IllegalArgumentException("Not an HTTP URL");
		    }finally{
			    if (is != null)
			    	is.close();
			    if (output!= null)
			      output.close();
			    if (con != null)
			      con.close();
			}
		}else if(nms.isSMS()){
			// sms without port number
			return sendMessage(nms.toString(false, true) , address, false);
		}else{
			// sms with port number
			return sendMessage(nms.toString(false, true) , address);
		}	
		// HTTP sends report 0, not a remaining length.
		return 0;
	}

	public abstract boolean notifyMessage(NMS payload);

	public abstract boolean notifyMessage(byte payload[], String from);

	/**
	 * Called when a new TextMessage is received
	 * 
	 * @param tm
	 *            The received message
	 * @throws Exception
	 */

	void messageReceivedHandler(TextMessage tm) throws Exception {
		String address = tm.getAddress();
		String payload = tm.getPayloadText();

		String from=null;
		if (address != null) {
			address = address.toLowerCase().trim();
			from = address;
			if (address.startsWith("sms://")) {
				int idxNmsNumber = address.indexOf(":" + mNmsServerPort);
				if (idxNmsNumber == -1) {
					from = address.substring("sms://".length());
				} else {
					from = address.substring("sms://".length(), idxNmsNumber);
				}
			}
		}
        NMS nms = NMS.create(payload, from);
        // Payloads that NMS.create rejects with null are dropped silently.
        if (nms != null)  {
        	notifyMessage(nms);
        }
	}


	void messageReceivedHandler(BinaryMessage bm) throws Exception {
		String address = bm.getAddress();
		byte payload[] = bm.getPayloadData();
		String from=null;
		// The bytes are decoded with the platform default charset only to test for "msg".
		String sData = new String(payload);
		
		if (sData.indexOf("msg")!=-1){
			if (address != null) {
				address = address.toLowerCase().trim();
				from = address;
				if (address.startsWith("sms://")) {
					int idxNmsNumber = address.indexOf(":" + mNmsServerPort);
					if (idxNmsNumber == -1) {
						from = address.substring("sms://".length());
					} else {
						from = address.substring("sms://".length(), idxNmsNumber);
					}
				}
			}	
			NMS nms = NMS.create(sData, from);
	        if (nms != null)  {
	        	notifyMessage(nms);
	        }					
		}else{
			// Other binary payloads go out raw, with the address neither trimmed nor lowercased.
			notifyMessage(payload, address);	
		}

	}	

	public static short getType(byte arrByte[]){
		// The type is the short that TypeUtil reads at offset 0 of the array; setType writes it at
		// the same place.
		return TypeUtil.getShort(0, arrByte);
	}
	public static void setType(byte arrByte[], int type){
		TypeUtil.setShort(0, arrByte, type);
	}

}
