/*
 * Sends HTTP/1.1 GET and POST requests over one reused raw socket, parsing the status line and
 * headers itself and then reading exactly Content-Length bytes of body. getOrPost and
 * postEncrypted go through getOrPostInternal, which calls getOrPostStreamInternal to take host and
 * path from the URL, write the request and parse the header, then reads the body into an array
 * while reporting progress. The socket and its two streams stay open between calls and are dropped
 * by reset when the host or port changes or a call fails. The static mBreak flag aborts a running
 * read.
 */
package fendelor.io;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import fendelor.apps.common.ApplicationKeyEx;
import fendelor.util.Log;
import fendelor.util.MyHashtable;
import fendelor.util.SealLight;
import fendelor.util.StringHelper;

public class HttpConnectionEx 
{
	public static HttpConnectionEx mInstance;
	private String mServer;
	/**
	 * Used until setServer parses a URL; a URL without a port switches it to 80.
	 */
	private int mPort = 8080;
	/**
	 * Opened lazily by getSocket and kept across requests; mDataInputStream and mOutputStream
	 * belong to it and reset clears all three together.
	 */
	private SocketConnection mSocket;
	private DataInputStream mDataInputStream;
	private OutputStream mOutputStream;
	private ProgressListener mProgressListener;
	private Random mRandom;
	private SealLight mSeal;
	
	/**
	 * Sorgt für verschlüsselte Transfers mit Anti-Spoofing.
	 */
	public synchronized byte[] postEncrypted(String serveraddress, byte[] postData) throws Exception 
	{
		// The same 20 bytes that feed the key generation are sent hex-encoded in the ampad header.
		byte[] antiSpoof = createRandomPad(20);
		byte[] keyseal = ApplicationKeyEx.generate(antiSpoof);		
		String strAntiSpoof = StringHelper.bytes2hex(antiSpoof);
		
		SealLight seal = getSeal(keyseal);
		seal.seal_encrypt(postData, 0, postData.length); //ENCRYPT POST
		
		// Null means no socket could be opened; a non-200 status arrives as HttpException instead.
		byte[] data = getOrPost(serveraddress,postData,new String[]{"ampad: "+strAntiSpoof});
		if (data == null)
			throw new Exception("No connection to \""+serveraddress+"\"");
		
		seal.seal_reset();
		seal.seal_decrypt(data,0,data.length); //DECRYPT RETURNED DATA					
		return data;
	}
	
	/**
	 * Retries once after a generic failure: reset drops the connection so the second attempt opens
	 * a new one, and its exception, if any, reaches the caller. An interruption also resets but is
	 * rethrown, while HttpException is rethrown with the socket left open.
	 */
	public synchronized byte[] getOrPost(final String serveraddress,final byte[] postData,final String headers[]) throws Exception
	{
		byte[] data = null;

		//Bei einem Verbindungsfehler wird die Verbindung zurückgesetzt und einmal neu versucht.
		try 
		{
			data = getOrPostInternal(serveraddress,postData,headers);
		} 
		catch (InterruptedException ex)
		{
			reset();
			throw ex;
		}
		catch (HttpException e)
		{
			throw e;
		}
		catch (Exception ex)
		{
			reset();
			data = getOrPostInternal(serveraddress,postData,headers);
		}			
		return data;
	}

	/**
	 * Same retry rule as getOrPost, but hands back the open stream positioned at the body, with
	 * its length in ret_contentLength[0].
	 */
	private synchronized DataInputStream getOrPostStream(final String serveraddress,final byte[] postData,final String headers[], int[] ret_contentLength) throws Exception
	{
		DataInputStream is = null;
		//Bei einem Verbindungsfehler wird die Verbindung zurückgesetzt und einmal neu versucht.
		try 
		{
			is = getOrPostStreamInternal(serveraddress,postData,headers,ret_contentLength);
		} 
		catch (InterruptedException ex)
		{
			reset();
			throw ex;
		}
		catch (HttpException e)
		{
			throw e;
		}
		catch (Exception ex)
		{
			reset();
			is = getOrPostStreamInternal(serveraddress,postData,headers,ret_contentLength);
		}			
		return is;
	}
	
	public void setProgressListener(ProgressListener prog_listener)
	{
		mProgressListener = prog_listener;
	}
	
	public static HttpConnectionEx getInstance()
	{
		if (mInstance == null)
			mInstance = new HttpConnectionEx();
		return mInstance;
	}
	
	/**
	 * Closes the shared instance's connection and forgets it, so the next getInstance builds a
	 * fresh one.
	 */
	public static void initStatic()
	{
		if (mInstance != null)
		{
			mInstance.reset();
			mInstance = null;
		}
	}
	
	private byte[] createRandomPad(int length) 
	{
		if (mRandom == null)
			mRandom = new Random();
		
		byte[] ret = new byte[20];
		for (int i=0;i<ret.length;i++)
			ret[i] = (byte)mRandom.nextInt();
		
		return ret;
	}
	
	/**
	 * One seal object is rekeyed and reused on every call, so a seal from an earlier call changes
	 * when this runs again.
	 */
	private SealLight getSeal(final byte[] keyseal)
	{
		if (mSeal == null)
			mSeal = new SealLight();
		mSeal.seal_key(keyseal, 0);
		mSeal.seal_reset();
		return mSeal;
	}

	
	/**
	 * Static, so shared by every instance: setting it from outside stops the body loop and
	 * readLineHeader, which clear it and throw InterruptedException.
	 */
	public static boolean mBreak;
	private synchronized byte[] getOrPostInternal(final String serveraddress,final byte[] postData,final String headers[]) throws Exception
	{
		mBreak = false;
		int[] mContentLength = new int[1];
		DataInputStream dis = getOrPostStreamInternal(serveraddress,postData,headers,mContentLength);
		byte[] ret = null;
		
		if (dis != null)
		{
			// Example: Content-Length 5000 gives progStep 50 and maxRd 500, so each read asks for
			// at most 500 bytes; after 1500 bytes currentProzent is 30, and the listener hears
			// only once the value has grown by at least 5 since its last report.
			int contentLength = mContentLength[0];
			ret = new byte[contentLength];
			
			//- Einlesen über 100% in 1% Steps einteilen (geht bei der Ausgabe in %
			// aus):
			int progStep = (contentLength / 100); 
			if (progStep < 1)
				progStep = 1;
			int currentProzent = 0, lastProzent = 0;		
			
			int curpos = 0;					
			int maxRd = (contentLength / 10); //Maximale Blockgröße, damit die Progressbar gut läuft!
			if (maxRd < 1)
				maxRd = 1;
			int cnt=0;
			while (curpos < contentLength && !mBreak)
			{
				int read=0;
		
				// Never asks past contentLength, so the stream stays at the end of this response
				// for the next request on the same socket.
				if (contentLength-curpos > maxRd)
					read = dis.read(ret,curpos,maxRd);
				else
					read = dis.read(ret,curpos,contentLength-curpos);							
								
				if (read < 0)
					throw new EOFException();
				curpos += read;
	
				currentProzent = curpos / progStep;
				if (currentProzent >= lastProzent + 5 && mProgressListener != null)
				{
					mProgressListener.onStatusChanged(currentProzent);
					lastProzent = currentProzent;
				}
				
				// Zero-byte reads are counted over the whole body; more than 1000 end the loop
				// with EOFException instead of spinning.
				if (read == 0)
					cnt++;
				
				//Sicherheits-Limit
				if (cnt > 1000)
				{
					throw new EOFException();
				}
			}
			
			if (mProgressListener != null)
				mProgressListener.onStatusChanged(100);
			
			// The partly filled array is dropped; clearing the flag lets the next call start
			// normally.
			if (mBreak)
			{
				mBreak=false;
				throw new InterruptedException();
			}			
		}
		
		return ret;		
	}
	
	private synchronized DataInputStream getOrPostStreamInternal(final String serveraddress,final byte[] postData,final String headers[], int[] ret_contentLength) throws Exception
	{
		String resource = serveraddress;
		// An absolute URL updates host and port and keeps only the path; a bare path needs a host
		// set by an earlier absolute call.
		if (serveraddress.startsWith("http://"))
		{
			String[] parts = splitUrl(serveraddress);
			setServer(parts[0]);
			resource = parts[1];
		}

		if (mServer == null)
			throw new Exception("No Host specified, either pass a fully http url, or specify a server during construction!");

		OutputStream os = null; 	
		DataInputStream is = null;

		os = getOutputStream(); 
		is = getInputStream();

		if (os == null || is == null)
			return null; 
	
		writeRequest(os,mServer,resource,headers,postData);		
		//- Header einlesen
    	MyHashtable headerData = readResponseHeader(is);
    	int contentLength = headerData.getInt("Content-Length");

		// Only bytes already available are skipped before HttpException is thrown; the connection
		// is kept.
		if (!headerData.get("responsecode").equals("200"))
		{
			//- Verfügbare Restdaten überspringen
			is.skip(is.available());
			throw new HttpException(headerData.getInt("responsecode"), "Failed: "+headerData.get("responsecode")+" "+headerData.get("responseinfo")+" \""+mServer+resource+"\"");
		}
		
		if (ret_contentLength == null || ret_contentLength.length != 1)
			throw new Exception("ret_contentLength must not be null and size must be 1!");
		
		ret_contentLength[0] = contentLength;
		return getInputStream();
	}
	
	/**
	 * Close errors are ignored so every member is still released and nulled.
	 */
	public synchronized void reset()
	{
		if (mDataInputStream != null)
			try { mDataInputStream.close(); } catch (Exception ex) {}
		if (mOutputStream != null)
			try { mOutputStream.close(); } catch (Exception ex) {}
		if (mSocket != null)		
			try { mSocket.close(); } catch (Exception ex) {}
		
		mDataInputStream = null;
		mOutputStream = null;
		mSocket = null;
	}
	
	private DataInputStream getInputStream() throws Exception
	{
		if (mDataInputStream == null)
		{
			getSocket();
			if (mSocket != null)
				mDataInputStream = mSocket.openDataInputStream();
		}
		return mDataInputStream;
	}
	
	private OutputStream getOutputStream() throws Exception
	{
		if (mOutputStream == null)
		{
			getSocket();
			if (mSocket != null)
				mOutputStream = mSocket.openOutputStream();
		}
		return mOutputStream;
	}	
		
	private synchronized SocketConnection getSocket()
	{
		if (mSocket == null)
		{
			try
			{					
				// A failure is only logged and leaves mSocket null, which makes
				// getOrPostStreamInternal return null.
				mSocket = (SocketConnection) Connector.open("socket://"+mServer+":"+mPort, Connector.READ_WRITE, true);
				if (mSocket != null)
					mSocket.setSocketOption(SocketConnection.LINGER, 4);
			}
			catch (Exception ex)
			{
				Log.logErrorNoUi("Socket Err",ex);
			}
		}
		
		return mSocket;
	}
		
	/**
	 * Example: "host:8081" gives port 8081 and host "host"; "host" alone gives port 80. When
	 * either differs from the current value it returns true and resets, so the next request
	 * connects to the new address.
	 */
	private boolean setServer(final String serveraddress)
	{
		boolean ret = false;
		
		String server = serveraddress;
		int newPort = 80;
		int colIndex = server.indexOf(":");
		if (colIndex >= 0)
		{
			String strPort = serveraddress.substring(colIndex + 1);
			newPort = Integer.valueOf(strPort);
			server = serveraddress.substring(0,colIndex);
		}		
		
		if (mPort != newPort)
		{
			mPort = newPort;
			ret = true;
		}
		
		if (mServer == null || !mServer.equals(server))
		{
			mServer = server;
			ret = true;
		}
		
		if (ret)
			reset();
		return ret;
	}
			
	/**
	 * Splittet eine URL in Host und Pfad auf.
	 */
	private static String[] splitUrl(String url) throws Exception
	{
		final String header = "http://";
		if (!url.startsWith(header))
			throw new Exception("Unkown protcol, must start with "+header+"!");

		int indexOfPath = url.indexOf("/",header.length());
		if (indexOfPath <= 0)
			throw new Exception("Could not extract host from url \""+url+"\"");
		String server = url.substring(header.length(),indexOfPath).toLowerCase();
		String path = url.substring(indexOfPath);//beinhaltet "/"
		
		return new String[] { server,path }; 
	}	
	
	/**
	 * Builds the request line, Host, Content-Length only when a body exists, each extra header on
	 * its own CRLF line, then the empty line that ends the header, followed by the body; null data
	 * makes it a GET.
	 */
	private static void writeRequest(OutputStream os,String server,String path,String headers[],byte[] data) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		
		//- Wir gehen über HTTP 1.1			
    	if (data == null)
    		sb.append("GET ");
    	else
    		sb.append("POST ");
    	sb.append(path);
    	sb.append(" HTTP/1.1");
		sb.append("\r\n");
		
		sb.append("Host: ");
		sb.append(server);
	    
	    if (data != null)
	    {
	    	sb.append("\r\n");
	    	sb.append("Content-Length: ");
	    	sb.append(String.valueOf(data.length));
	    }
	    
	    if (headers != null)
	    {
	    	for (int i=0;i<headers.length;i++)
	    	{
				sb.append("\r\n");
				sb.append(headers[i]);
	    	}
	    }		    

		sb.append("\r\n");
		
		sb.append("\r\n");
	    
		os.write(sb.toString().getBytes());
		if (data != null)
			os.write(data);
		os.flush();		
	}

	/**
	 * Returns a line without CR or LF, stopping at CRLF or end of stream; a lone LF is dropped.
	 * After about 1000 characters it sets mBreak itself and throws InterruptedException.
	 */
	private static String readLineHeader(InputStream is) throws Exception
	{
		char lastChar=' ';
		StringBuffer sb = new StringBuffer();
		int counter = 1000;				
    	while (!mBreak)
    	{
    		int ret = is.read();
    		
    		if (ret < 0)
    			break;
    		char curChar=(char)ret;
    		
    		if (curChar == '\n')
    		{
    			if (lastChar == '\r')
    				break;
    		}
    		else
    		if (curChar != '\r')
    			sb.append(curChar);    			
    		
    		lastChar = curChar;
    		
    		if (counter-- < 0)
    		{
    			mBreak = true;
    		}
    	}   		
    	
		if (mBreak)
		{
			mBreak=false;
			throw new InterruptedException();
		}		
		
		return sb.toString();
	}
	
	/**
	 * Liest einen HTTP 1.1 Response-Header
	 */
	private static MyHashtable readResponseHeader(InputStream is) throws Exception
	{
		//- Header einlesen
    	MyHashtable headerData = new MyHashtable();
    	
    	String responsecode = readLineHeader(is);
		if (!responsecode.startsWith("HTTP/1.1"))
			throw new Exception("Response does not start with HTTP/1.1: "+responsecode);
		// Example: "HTTP/1.1 200 OK" gives code 200 from characters 9 to 11 and responseinfo "OK"
		// from character 13 on.
		int code = Integer.valueOf(responsecode.substring(9, 12)).intValue();
		String responsetext = responsecode.substring(13);
			
		headerData.put("responsecode", String.valueOf(code));
		headerData.put("responseinfo", responsetext);
    	while (true)
    	{
    		String line = readLineHeader(is);
    		//- Leerzeile beendet den Header
    		if (line == null || line.length() == 0)
    			break;
    			
    		// Names keep the server's case, so lookups such as Content-Length must match it
    		// exactly; values are trimmed after the first colon.
    		int seppos = line.indexOf(":");
    		headerData.put(line.substring(0,seppos), line.substring(seppos+1).trim());
    	}
    	
    	return headerData; 
	}	
}
