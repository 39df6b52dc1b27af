/*
 * Supplies the NMEA protocol handler and decides which reader to use. A name starting with "comm"
 * selects a serial reader; any other name is treated as a file. Without a file name, a reader
 * serialized in the "gpsreader" property is tried first. Failing that, a Bluetooth search fills a
 * device list the user picks from, and commandAction wakes the waiting thread. A newly created
 * reader is serialized back into the property so the next connect can reuse it.
 */
package fendelor.gps;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import fendelor.bluetooth.BtGpsReaderMoniker;
import fendelor.gui.AlertBox;
import fendelor.protocol.nmea0183.ProtocolHandler;
import fendelor.util.Log;
import fendelor.util.MyObjectSerializer;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.StringHelper;

public class GpsReceiver extends GpsReceiverBase implements CommandListener
{
  /**
   * Property key under which the last created reader is stored in serialized form.
   */
  static final String mPropertyGpsReader="gpsreader";

  String mFileName=null;
  String mCommUrl=null;
  /**
   * Static guard for initProperties; initStatic clears it so the next initProperties call
   * registers the property again.
   */
  static boolean mPropertiesInitialized=false;
  boolean mSendStartStop=false;

  public GpsReceiver() throws Exception
  {
  }

  public static void initStatic()
  {
    mPropertiesInitialized = false;
  }

  /**
   * Only "filename" is accepted, with a String or null value; anything else raises
   * IllegalArgumentException with the property name filled into the message.
   */
  public void dbgSetProperty( String name, Object value )
  {
    if ( name.equals( "filename" ) )
    {
      if ( value == null || value instanceof String )
        mFileName = ( String ) value;
      else
        throw new IllegalArgumentException(StringHelper.replaceVariables("0022 Property \"@\" expects a String as argument!",new String[]{name}));
    }
    else
      throw new IllegalArgumentException(StringHelper.replaceVariables("0023 Property \"@\" not found!",new String[]{name}));
  }

  public GpsReceiver( String name, boolean sendStartStop) throws Exception
  {
  	mSendStartStop = sendStartStop;
    // The prefix test is case-sensitive. Example: "comm:port" becomes the comm URL, while
    // "track.nmea" becomes the file name.
    if (name.startsWith( "comm" ) )
      mCommUrl = name;
    else
      mFileName = name;
  }

  protected IGpsProtocolHandler createProtocolHandler() throws Exception
  {
    return new ProtocolHandler();
  }

  /**
   * Mode 3 skips the stored reader. Mode 1 returns the stored reader even when it is null, so no
   * device search starts. Other modes fall back to a new reader. A set comm URL does not skip
   * storage; only a file name does.
   */
  protected IGpsReader createReader(int mode) throws Exception
  {
    Log.logInfo("createReader-0", 30);
    IGpsReader reader=null;
    if ( mFileName == null && mode != 3 )
    {
      reader = createReaderFromStorage();
      if ( mode == 1 )
        return reader;
    }
    if ( reader == null )
    {
      Log.logInfo("createReader - No reader created from storage", 30);
      reader = createReaderNew();
      try
      {
        if ( reader != null )
        {
          Log.logInfo("createReader - Store the reader.", 30);
          // If storing fails, the new reader is closed before the exception is rethrown, so its
          // connection is not left open.
          PropertyManagerMe.getInstance().setProperty(mPropertyGpsReader, MyObjectSerializer.doObject2String(reader) );
        }
        else
	        Log.logError("0024 createReader - No reader found.");
      }
      catch ( Exception e )
      {
        Log.logErrorNoUi("createReader - ???: reader: " + reader, e);
        if (reader != null)
          reader.close();
        throw e;
      }
    }
    return reader;
  }

  private IGpsReader createReaderFromStorage() throws Exception
  {
    try
    {
      // Any exception while reading or deserializing the property is logged and turned into null,
      // which makes createReader fall back to a new reader.
      return (IGpsReader) MyObjectSerializer.doString2Object( PropertyManagerMe.getInstance().getProperty(mPropertyGpsReader));
    }
    catch ( Exception e )
    {
      Log.logInfo("createReaderFromStorage() failed!: "+PropertyManagerMe.getInstance().getProperty(mPropertyGpsReader) + "  " + e, 10);
      return null;
    }
  }

  public IGpsReader createReaderNew() throws Exception
  {
    IGpsReader reader = null;
    try
    {
      reader = createReaderNewNoProgress();
      return reader;
    }
    catch ( Exception e )
    {
      throw e;
    }
  }

  /**
   * Written by commandAction on the UI side and read after wait returns in
   * createReaderNewNoProgress.
   */
  int mIdx=0;

  /**
   * Stores the index chosen in the device list and wakes up the waiting selection.
   */
  public void commandAction( Command command, Displayable item )
  {
    // The index matches the moniker list because getDeviceNames keeps positions.
    mIdx = ((List)item).getSelectedIndex();
    synchronized (this)
    {
      notify();
    }
  }

  /**
   * Must be synchronized for wait. wait releases the monitor so commandAction can notify. A comm
   * URL, then a file name, takes precedence over the Bluetooth search.
   */
  synchronized public IGpsReader createReaderNewNoProgress() throws Exception
  {
    final GpsReaderMonikerList[] monikerList = new GpsReaderMonikerList[]
    { null
    };
    IGpsReader reader = null;
    IGpsReaderMoniker moniker = null;

    Log.logInfo("getReaderNew - 0", 30);
    if ( mCommUrl != null )
    {
    	return new GpsReaderComm(mCommUrl, mSendStartStop);
    }
    if ( mFileName != null )
      return new GpsReaderFile( mFileName );
    
    monikerList[ 0 ] = new GpsReaderMonikerList();
    BtGpsReaderMoniker.addAllBtGpsReaderMoniker( monikerList[ 0 ] );
    Log.logInfo("getReaderNew - filled GpsMoniker list, size: " + monikerList[ 0 ].size(), 30);

    reader = null;
    if ( monikerList[ 0 ].size() > 0 )
    {
      // Waits up to 100 seconds for commandAction. On timeout mIdx keeps its previous value,
      // initially 0. With a single device, index 0 is used regardless. Example: three devices,
      // user picks the third, mIdx is 2, so elementAt(2) is used.
      AlertBox.showList("Bitte w\u00e4hle ein GPS Ger\u00e4t",monikerList[0].getDeviceNames(),this,null);
      wait(100000);
      if ( monikerList[ 0 ].size() > 1 )
        moniker = monikerList[ 0 ].elementAt( mIdx );
      else
        moniker = monikerList[ 0 ].elementAt( 0 );
      if ( moniker != null )
      {
        Log.logInfo("getReaderNew - Before create actual reader (from moniker)", 30);
        reader = moniker.createReader();
        Log.logInfo("getReaderNew - After create actual reader (from moniker)", 30);
      }
      else
      {
        Log.logInfo("getReaderNew - No Gps Reader selected", 10);
        // A null moniker at the chosen index ends the search with a RuntimeException rather than
        // returning null.
        throw new RuntimeException("Kein GpsReader gew\u00e4hlt!");
      }
    }
    else
    {
      // An empty Bluetooth search also throws, so this method never returns null on the search
      // path.
      throw new RuntimeException("Kein GpsReader gefunden!");
    }
    return reader;
  }

  /**
   * Registers type information and help text for the reader property. The guard is set only after
   * success, so a failed registration is retried on the next call.
   */
  public static void initProperties()
  {
    if (mPropertiesInitialized )
      return;
    try
    {
      PropertyManagerMe.getInstance().setPropertyTypeInfo(GpsReceiver.mPropertyGpsReader,null,
                                                          new PropertyTypeInfo(0,
                                                                               1,
                                                                               4,
                                                                               "Speichert das letzte erfolgreich verwendete GPS Ger\u00e4t!\n"+
                                                                               "Wenn du diese property zur\u00fccksetzt muss nach neuen GPS Ger\u00e4ten gesucht werden beim n\u00e4chsten Verbinden."));
      mPropertiesInitialized = true;
    }
    catch (Exception e)
    {
      Log.logError("0025 GpsReceiver creation propertie(s) failed! @",e);
    }

  }
}
