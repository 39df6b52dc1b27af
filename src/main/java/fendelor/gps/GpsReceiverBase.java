/*
 * Runs the GPS read loop on its own thread. connect installs a protocol handler, asks the subclass
 * for a reader and starts run. run reads fixes, keeps the last one and passes new RMC or GGA fixes
 * to a notifier thread, which informs listeners at most once per 800 ms. After errors the reader
 * is closed and recreated, at most four times, one second apart. mState is 3 when disconnected, 2
 * after connect and 1 while fixes arrive; each change is announced with a null location.
 */
package fendelor.gps;

import java.io.IOException;

import fendelor.location.Compass;
import fendelor.location.ILocation;
import fendelor.location.LocationProvider;
import fendelor.protocol.ProtocolLightWeightException;
import fendelor.util.Log;
import fendelor.util.StringHelper;
import fendelor.util.WmException;

abstract class GpsReceiverBase extends LocationProvider implements IGpsReceiver, Runnable
{
  /**
   * With 0, the first IO error already gives ioErrors 1 > 0, so every IO error leads to a
   * reconnect.
   */
  static final int MAX_ERRORS_BEFORE_STOP=0;
  /**
   * Parser errors are tolerated until the eleventh in a row; a successful read resets the count.
   */
  static final int MAX_PARSER_ERRORS_BEFORE_STOP=10;
  static final int MAX_RECONNECT_TRIALS=4;

  IGpsReader mReader=null;
  IGpsProtocolHandler mProtocolHandler=null;
  boolean mStopRunning=false;
  IGpsInformation mLastGpsInformation=null;
  Thread mThread=null;
  int mReconnectCount=0;
  int mMode=0;
  /**
   * Values used in this class: 1 while reading succeeds, 2 after connect starts the thread, 3 when
   * not connected; starts as 3.
   */
  int mState = 3;


  public abstract void dbgSetProperty(final String name, final Object value);

  /**
   * Creates a reader for the given mode and starts the receiver thread with it.
   */
  public void connect( int mode ) throws Exception
  {
    try
    {
      mMode = mode;
      synchronized ( this )
      {
        if ( isRunning() )
        {
	        Log.logError("0026 Schon verbunden!");
	        return ;
        }
        // The handler must exist before createReaderInternal, which attaches the new reader to it.
        setGpsProtocolHandler( createProtocolHandler() );
        final IGpsReader reader = createReaderInternal( mode );
        if ( reader != null )
        {
	        mState = 2;
          notifyLocationListeners((ILocation) null);
	        startWithReader( reader );
        }
        else
        {
	        mState = 3;
	        notifyLocationListeners((ILocation) null);
        }
      }
    }
    catch ( Exception e )
    {
      // Any failure resets the state to 3, notifies listeners and rethrows to the caller.
      mState = 3;
      notifyLocationListeners((ILocation) null);
      Log.logErrorNoUi("Open Reader failed!", e);
      throw e;
    }
  }

  public int getState()
  {
    return mState;
  }

  public void reset()
  {
    //ignored
  }

  public void start( int mode ) throws Exception
  {
    if ( !isRunning() )
      connect( mode );
  }

  public void disconnect() throws Exception
  {
    stop();
  }

  public ILocation getLastKnownLocation()
  {
    // Locks the runtime class object, not this instance.
    synchronized ( getClass() )
    {
      return mLastGpsInformation;
    }
  }

  public boolean isConnected()
  {
    return isRunning();
  }

  protected IGpsProtocolHandler createProtocolHandler() throws Exception
  {
    throw new WmException("0027 createProtocolHandler() - not implemented");
  }

  protected IGpsReader createReader(int mode) throws Exception
  {
    throw new WmException("0027 createProtocolHandler() - not implemented");
  }

  /**
   * If attaching the reader to the handler fails, the reader is closed before rethrowing; if
   * createReader itself throws, there is nothing to close.
   */
  private IGpsReader createReaderInternal(int mode) throws Exception 
  {
    IGpsReader reader = null;
    reader = createReader( mode );
    try
    {
      if ( reader != null && mProtocolHandler != null )
        mProtocolHandler.setReader( reader );
      return reader;
    }
    catch ( Exception e )
    {
      Log.logErrorNoUi("createReaderInternal",e);
      if (reader != null)
        reader.close();
      throw e;
    }
  }

  /**
   * Clears the stop flag before anything else, returns quietly on a missing reader or handler, and
   * throws if the thread is still alive.
   */
  protected void startWithReader( IGpsReader reader )
  {
    mStopRunning = false;
    if ( reader == null )
    {
      Log.logErrorNoUi("start reader==0");
      return;
    }
    if ( mProtocolHandler == null )
    {
      Log.logErrorNoUi("mProtocolHandler==0");
      return;
    }
    if ( !isRunning() )
    {
      setGpsReader( reader );
      mThread = new Thread( this, "GpsReceiverBase" );
      mThread.start();
    }
    else
    {
      Log.logErrorNoUi("start - Thread was already started!");
      throw new RuntimeException("0028 Thread was already started!");
    }
  }

  private void closeReader()
  {
    if ( mReader != null )
    {
      try
      {
        mReader.close();
      }
      catch ( Exception e )
      {
      Log.logErrorNoUi("Closing Reader failed!",e);
      }
      mReader = null;
     } 
  }

  /**
   * Stops the notifier, sets the flag and joins the reader thread, so it returns only after the
   * current read finishes. The flag makes a repeated stop a no-op until startWithReader clears it.
   */
  public void stop()
  {
    if ( !mStopRunning )
    {
      try
      {
      	if ( mAsyncInformationNotifier != null)
      	  mAsyncInformationNotifier.stopRunning();
        mStopRunning = true;
        if ( isRunning() )
        {
          mThread.join();
        }
      }
      catch ( Exception e )
      {
        Log.logErrorNoUi("Close Reader failed!",e);
      }
      mProtocolHandler = null;
      mThread = null;
      mState = 3;
      try
      {
        notifyLocationListeners((ILocation) null);
      }
      catch ( Exception e )
      {
        Log.logErrorNoUi("Close Reader failed!",e);
      }
    }
  }


  protected boolean isRunning()
  {
    if ( mThread != null )
      return mThread.isAlive();
    return false;
  }

  public void run()
  {
    int ioErrors=0;
    int parserErrors=0;
    boolean reconnect=false;
    IGpsInformation gpsInformation=null;

    mAsyncInformationNotifier = new AsyncGpsInformationNotifier(this, 800);
    mAsyncInformationNotifier.start();
    
    while ( !mStopRunning )
    {
      try
      {
        if ( mReader != null )
        {
          // A successful read resets every error counter, the reconnect request and the trial
          // count, and marks the state as 1.
          gpsInformation = mProtocolHandler.readGpsInformation();
          mState = 1;
          mReconnectCount = 0;
          ioErrors = 0;
          parserErrors = 0;
          reconnect = false;
          // Fixes without a new RMC or GGA part only update the last known location; the notifier
          // drops a fix while one is still pending.
          if (gpsInformation.isNewGpRmc() || gpsInformation.isNewGpGga())
            mAsyncInformationNotifier.requestNotifyInformationListeners(gpsInformation);
          mLastGpsInformation = gpsInformation;
          colorSwitch();
        }
        else
        {
	        Log.logErrorNoUi("We do not have a reader! reconnect: " + reconnect);
        }
      }
      catch ( IOException e )
      {
        mState = 3;
        notifyLocationListeners((ILocation) null);
        Log.logErrorNoUi("IO failed!", e);
        ioErrors++;
        if ( ioErrors > MAX_ERRORS_BEFORE_STOP )
          reconnect = true;
      }
      catch ( ProtocolLightWeightException e )
      {
        Log.logErrorNoUi("readGpsInformation failed (parser error)!", e);
        mState = 3;
        notifyLocationListeners((ILocation) null);
        parserErrors++;
        if ( parserErrors > MAX_PARSER_ERRORS_BEFORE_STOP )
          reconnect = true;
      }
      catch ( Exception e )
      {
        mState = 3;
        notifyLocationListeners((ILocation) null);
        Log.logErrorNoUi("readGpsInformation failed!", e);
        reconnect = true;
      }
      // Example: an IO error sets reconnect, the reader is closed, and after one second trial 1
      // runs. reconnect stays set until a read succeeds, so a failed trial leads straight to the
      // next one. After four failed trials the loop ends.
      if ( !reconnect && mReader != null)
        continue;
      closeReader();
      if ( mReconnectCount < MAX_RECONNECT_TRIALS )
      {
        try
        {
          Thread.sleep( 1000 );
        }
        catch ( Exception e )
        {
        }
        // Holding the lock keeps a reconnect from overlapping connect, which creates readers under
        // the same monitor.
        synchronized ( this )
        {
          mReconnectCount++;
          Log.logInfo("Before reconnect, trial: " + mReconnectCount, 30);
          try
          {
            // With GpsReceiver, mode 1 reuses only the stored reader and never shows the device
            // list. On failure mReader stays null, which the loop treats as a reason to try again.
            mReader = createReaderInternal( 1 );
          }
          catch ( Exception e )
          {
            Log.logErrorNoUi(StringHelper.replaceVariables("0029 Verbinden mit dem GPS fehlgeschlagen! Versuche: @\n\n"+
                             "Bitte schalten Sie ihr Mobiltelefon aus und wieder ein und starten dann ape@map erneut.",
                             new String[]{""+mReconnectCount})+"\n\nException:\n",e);
          }
          Log.logInfo("After reconnect, trial: " + mReconnectCount, 30);
        }
      }
      else
      {
        mStopRunning = true;
        Log.logError(StringHelper.replaceVariables("0029 Verbinden mit dem GPS fehlgeschlagen! Versuche: @\n\n"+
                     "Bitte schalten Sie ihr Mobiltelefon aus und wieder ein und starten dann ape@map erneut.",
                     new String[]{""+mReconnectCount}));
      }
    } 
    // Cleanup runs on every exit from the loop: state 3, listener notice, notifier stopped, reader
    // closed and handler dropped.
    mState = 3;
    notifyLocationListeners((ILocation) null);
    mStopRunning = true;
    if ( mAsyncInformationNotifier != null )
      mAsyncInformationNotifier.stopRunning();
    closeReader();
    mProtocolHandler = null;
    Log.logInfo("GpsReceiverBase - Left Thread!", 30);
  } 

  private void setGpsReader( final IGpsReader reader )
  {
    mReader = reader;
  }

  private void setGpsProtocolHandler( final IGpsProtocolHandler ph )
  {
    mProtocolHandler = ph;
  }
  
	AsyncGpsInformationNotifier  mAsyncInformationNotifier;

	/**
	 * Hands fixes from the read loop to listeners through a single slot. The notifier checks the
	 * slot every interval, so listeners get at most one fix per interval, namely the first one
	 * that arrived.
	 */
	static class AsyncGpsInformationNotifier extends Thread
	{
	  private int mTestIntervallMs;
	  private boolean mNewGpsInformationAvailable;
	  IGpsInformation mNewGpsInformation;
	  int mReason;
	  boolean mStopRunning;
	  private final GpsReceiverBase receiver;
	
	  public AsyncGpsInformationNotifier(GpsReceiverBase receiverBase, int testIntervallMs)
	  {
	  	receiver=receiverBase;
		  mNewGpsInformationAvailable = false;
		  mNewGpsInformation = null;
		  mStopRunning = false;
		  mTestIntervallMs = testIntervallMs;
	  }
	
	  /**
	   * While a fix is pending, newer fixes are ignored rather than replacing it.
	   */
	  public void requestNotifyInformationListeners(IGpsInformation neuerInformer)
	  {
	    if (mNewGpsInformationAvailable)
	    {
	      return;
	    }
	    mNewGpsInformation = neuerInformer;
	    mNewGpsInformationAvailable = true;
	  }
	
	  public boolean canAcceptNewGpsInformation()
	  {
	  	return ! mNewGpsInformationAvailable;
	  }
	
	  /**
	   * Returns only after run notices the flag, which can take up to one sleep interval.
	   */
	  void stopRunning()
	  {
	    if (isAlive())
	    {
	      mStopRunning = true;
	      try
	      {
	        join();
	      }
	      catch (Exception e)
	      {
	      }
	    }
	  }
	
	  public void run()
	  {
	    while (!mStopRunning)
	    {
	      try
	      {
	        Thread.sleep(mTestIntervallMs);
	      }
	      catch (Exception e)
	      {
	      }
	      if (mNewGpsInformationAvailable)
	      {
	        try
	        {
	        	// The compass is evaluated only for fixes with new RMC data. Exceptions from
	        	// compass, altitude or listeners are ignored, and the slot is cleared either way.
	        	if ( mNewGpsInformation.isNewGpRmc() )
	        	  Compass.evalCompass(mNewGpsInformation);	/* give compass chance to adjust course */
	        	receiver.adjustAltitude(mNewGpsInformation);
	          receiver.notifyLocationListeners(mNewGpsInformation);
	        }
	        catch (Exception e)
	        {
	          ;
	        }
	        mNewGpsInformationAvailable = false;
	      }
	    }
	  }
	}
}
