/*
 * Shared helpers for 20-byte keys. They pack bytes into five little-endian ints and back, fold a
 * key into a 32-bit id by XOR, stretch short inputs by repeating them, combine two keys by XOR,
 * and turn a user id string into key bytes. They also obtain a device id that lasts across runs.
 * The device id is read first from stored properties; if none is stored, it comes from the
 * MIDlet's DeviceID property or the Bluetooth address, is made into 20 bytes by str2id, and is
 * stored as hex so later starts do not need Bluetooth.
 */
package fendelor.apps.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;

import fendelor.util.PropertyManagerMe;
import fendelor.util.StringHelper;

public class ApplicationKeyBase
{
    /**
     * Property names under which the two device-id forms are stored as hex strings.
     */
    static final String PROPERTY_DEVICE_ID_BT = "PROP0001";
    static final String PROPERTY_DEVICE_ID = "PROP0002";
    
  static public final int KEY_LEN = 20;

  /**
   * A key together with the 32-bit id that key2id folds it into.
   */
  public static class KeyPair
  {
      public int KeyId;
      public byte[] Key;
  }

     
     // ********************************************************
     // * internal helper functions
     // ********************************************************

     static public int[] byte2int(byte[] arr)
     {
         // Exactly five words are read, so arr needs at least 20 bytes; shorter arrays throw
         // ArrayIndexOutOfBoundsException and bytes past 20 are ignored.
         int n = 5;
         int[] res = new int[n];
   
         for (int i=0; i<n; i++)
         {
             res[i] = 0;
             for (int j=0; j<4; j++)
             {
                 int tmp = (int)(arr[4*i+j] & 0xFF); // make unsigned
                 // Little-endian: byte 4i is the low byte, so bytes 01 02 03 04 give 0x04030201.
                 res[i] ^= tmp << (8*j);
             }
         }
         
         return res;
     }

     static public int byte2int(byte[] arr, int offset)
     {
        int res = 0;
        
         for (int j=0; j<4; j++)
         {
             int tmp = (int)(arr[j] & 0xFF); // make unsigned
             res ^= tmp << (8*j);
         }
         
         return res;
     }
	 
     static public byte[] int2byte(int[] arr)
     {
         byte[] res = new byte[4 * arr.length];
         
         for (int i=0; i<res.length; i++) res[i] = 0;
         
         for (int i=0; i<arr.length; i++)
         {
             // The compound ^= narrows to byte and keeps only the low 8 bits of each shift, so
             // 0x04030201 becomes 01 02 03 04; this is the inverse of byte2int.
             res[4*i+0] ^=  arr[i] >>> 0;
             res[4*i+1] ^= (arr[i] >>> 8);
             res[4*i+2] ^= (arr[i] >>> 16);
             res[4*i+3] ^= (arr[i] >>> 24);
         }
         
         return res;
     }        

     static public byte[] int2byte(int a)
     {
        // The same value is repeated in all five words to give a 20-byte array.
        int[] tmp = new int[5];
        tmp[0] = a;
        tmp[1] = a;
        tmp[2] = a;
        tmp[3] = a;
        tmp[4] = a;

        return int2byte(tmp);
     }
     
     static public int key2id(byte[] key)
     {
         key = ensureKeyLength( key );
         int[] items = byte2int(key);
         int id = 0;
         for (int i=0; i<items.length; i++)
         {
             // The id is the XOR of the five words; with five equal words a the result is a, so
             // key2id(int2byte(a)) == a.
             id = id ^ items[i];
         }

         return id; 
     }

     static public byte[] ensureKeyLength(byte[] deviceId)
     {
         byte[] key = deviceId;
         
         // Only an input whose length is not 20 is rebuilt, by cycling its bytes: a 6-byte input
         // gives bytes 0-5, 0-5, 0-5, 0-1, and a longer one keeps its first 20. A 20-byte input
         // comes back as the same array.
         if (key.length != KEY_LEN)
         {
             int realLen = deviceId.length;
             key = new byte[KEY_LEN];
             for (int i=0; i<key.length; i++) key[i] = deviceId[ i % realLen ];
         }
         
         return key;
     }

     
  static private String padStringSpacy(String str, int len)
  {
      // A null or blank user id is replaced by the "xxxxx" placeholder, and a string at least len
      // long is returned unchanged; userid2key then reads only its first 20 chars.
      if (str == null || str.trim().length() == 0) str = "xxxxx"; 
      if (str.length() >= len) return str;
      
      StringBuffer tmp = new StringBuffer();
      int strlen = str.length();
      for (int i=0; i<len; i++)
      {
          // Repeats the string cyclically, so "abc" becomes "abcabcabc..." cut at len chars.
          tmp.append( str.charAt(i % strlen) );
      }
      
      return tmp.toString();
  }  
     
  static public byte[] combineKeys(byte[] deviceKey, byte[] contentKey)
  {
     byte[] res = new byte[KEY_LEN];
     for (int i=0; i<KEY_LEN; i++)
     {
       // Both arrays must hold at least KEY_LEN bytes.
       res[i] = (byte) (deviceKey[i] ^ contentKey[i]);
     }
        
     return res;
  }
          
  static public byte[] userid2key(String userid)
  {
      String tmp = padStringSpacy(userid, KEY_LEN);
      byte[] res = new byte[KEY_LEN];
      for (int i=0; i<KEY_LEN; i++)
      {
          // The cast keeps only the low 8 bits of each char.
          res[i] = (byte) tmp.charAt(i);
      }
      
      return res;
      
  }
  

     
  static public int createContentSignature(String userId, String contentKey)
  {
      // The signature is the user-id key XORed with the hex-decoded content key, folded into one
      // int; the content key must decode to at least 20 bytes.
      byte[] ukey = ApplicationKeyBase.userid2key(userId);
      byte[] contentKey_ = StringHelper.hex2bytes( contentKey );
      byte[] comb = ApplicationKeyBase.combineKeys( ukey, contentKey_);
      int contentsig = ApplicationKeyBase.key2id( comb );
      
      return contentsig;
  }
 
  
  
    static public DataOutputStream convert2dataoutputstream(OutputStream os)
    {
        DataOutputStream dos=null;
        // An existing DataOutputStream is reused so the stream is not wrapped twice; the input
        // version does the same.
        if(os instanceof DataOutputStream) dos = (DataOutputStream)os;
        else  dos= new DataOutputStream(os);
        return dos;
    }
  
  
    static public DataInputStream convert2datainputstream( InputStream  is)
    {
        DataInputStream dis=null;
        if(is instanceof DataInputStream) dis=(DataInputStream) is;
        else dis= new DataInputStream(is);
        return dis;
    }
    
    
  private static String getBluetoothId() throws Exception {
    // A DeviceID MIDlet property takes precedence over the Bluetooth address;
    // LocalDevice.getLocalDevice throws when Bluetooth is not available.
    String dev = Application.getInstance().getMidletProperty( "DeviceID" );
    if (dev == null)
    {
      dev = LocalDevice.getLocalDevice( ).getBluetoothAddress( );
    }
    return dev;
  }


  public static byte[] getDeviceIdBluetooth() throws Exception {
    byte[] retKey = null;
    try
    {
      String btaddr = PropertyManagerMe.getInstance().getProperty(PROPERTY_DEVICE_ID_BT);
      // A stored hex value is returned directly, so Bluetooth is only needed when nothing is
      // stored yet.
      if (btaddr != null)
      {
        retKey = StringHelper.hex2bytes(btaddr);
        return retKey;
      }
      else
      {
    	  String id = getBluetoothId();
    	  retKey = str2id(id);
    	  if (retKey != null)
    	  {
    		  // The derived key is stored only when an id was found; otherwise null is returned
    		  // and nothing is written.
    		  PropertyManagerMe.getInstance().setProperty(PROPERTY_DEVICE_ID_BT, StringHelper.bytes2hex(retKey));
    	  }
    	  
          return retKey;
      }
      
    }
    catch (Exception e)
    {
        // Every failure is rethrown as the user message asking to switch Bluetooth on, with the
        // cause appended.
        throw new Exception("0119 TrailNav benötigt beim ersten Start eingeschaltenes Bluetooth.\n"+
                    "Bitte schalte Bluetooth ein und starte dann erneut."+e );
    }
  }
  
  static private byte[] str2id(String id)
  {
	  byte[] retKey = null;
	  if (id != null)
      {
  	      // The string is doubled until it has at least 20 chars and then cut to 20; for example a
  	      // 12-char address becomes 24 chars and then 20.
  	      int devlen = id.length();
  	      final int keylen = ApplicationKeyBase.KEY_LEN;

      	  // extend if bluetooth address to short  
  	      while( devlen<keylen ) 
  	      {
  	    	id += id; 
  	    	devlen = id.length();
  	      };
      	  
  	      // truncate if too long
  	      if( devlen>keylen ) devlen=keylen;
  	    	  
  		  // build key
  		  final byte[] deviceKey = new byte[devlen];
  	      // Each char is narrowed to a byte; because devlen is now exactly KEY_LEN, the following
  	      // ensureKeyLength call returns the array unchanged.
  	      for (int i=0; i<deviceKey.length; i++) deviceKey[i] = (byte) id.charAt(i);
  	      retKey = ApplicationKeyBase.ensureKeyLength(deviceKey);
      }
	  return retKey;
  }
  
  public static byte[] getDeviceId() throws Exception {
    
	byte[] retKey = null;
	try
    {
      if (retKey == null)
      {
    	  String tmp = PropertyManagerMe.getInstance().getProperty(ApplicationKeyBase.PROPERTY_DEVICE_ID);
    	  // A stored id wins and is returned without being written again.
    	  if (tmp != null) return StringHelper.hex2bytes(tmp);
    	  
    	  String id = getBluetoothId();
          // An id shorter than two characters counts as missing and leads to the exception below.
          if (id != null && id.length() < 2)id = null;
          
          if (id == null) throw new Exception("no device id found!");
          retKey = str2id(id);
      }
                  
      // The new id is stored as hex so the next start takes the early return above.
      PropertyManagerMe.getInstance().setProperty(ApplicationKeyBase.PROPERTY_DEVICE_ID, StringHelper.bytes2hex(retKey));

      return retKey;
    }
    catch (Throwable thr)
    {
        throw new Exception("0119 TrailNav benötigt beim ersten Start eingeschaltenes Bluetooth.\n"+
                    "Bitte schalte Bluetooth ein und starte dann erneut.*"+thr );
    }
  }

}
