/*
 * A MIDlet that shows a form with "Date" and "Pos" items and drives a GPS receiver from menu
 * commands. When it is constructed it also opens a Bluetooth serial connection and starts a thread
 * that reads NMEA GPS records from it in a loop. startApp binds the display and calls showOption,
 * which builds the form once and then shows it. Command handlers do their receiver work on
 * separate ThreadLight threads, and they share mGpsReceiver. Connect Test installs a file-backed
 * receiver whose updates reach the form through callSerially, after showOption has created the
 * items.
 */
package fendelor.apps.testGps;

import java.io.InputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import fendelor.gps.GpsInformationListenerIntervallAdapter;
import fendelor.gps.GpsReceiver;
import fendelor.gps.IGpsInformation;
import fendelor.gui.GuiMaster;
import fendelor.location.ILocation;
import fendelor.location.ILocationListener;
import fendelor.location.LocationProvider;
import fendelor.protocol.nmea0183.ProtocolHandler;
import fendelor.util.BuildInfo;
import fendelor.util.DateHelper;
import fendelor.util.Log;
import fendelor.util.ThreadLight;

public class testGps extends MIDlet
{
	private Display display;
	private Form mainForm;
	/**
	 * True until showOption has built the form, so a later startApp call does not append the items
	 * and commands a second time.
	 */
	private boolean firstTime;

	/**
	 * About and Exit get priorities 99 and 100, while the working commands get 1 to 5; in MIDP a
	 * lower value marks a more important command.
	 */
	private static final Command CMD_ABOUT      = new Command("About",Command.SCREEN,99);
	private static final Command CMD_EXIT       = new Command("Exit",Command.SCREEN,100);

	private static final Command CMD_CONNECT    = new Command("Connect",Command.SCREEN,1);
	private static final Command CMD_DISCONNECT = new Command("Disonnect",Command.SCREEN,2);
	private static final Command CMD_CONNECT_TEST = new Command("Connect Test",Command.SCREEN,3);
	private static final Command CMD_PROPERTIES = new Command("Eigenschaften",Command.SCREEN,4);
	private static final Command CMD_MAP        = new Command("Map",Command.SCREEN,5);

	private StringItem mItemDate,mItemPos;

	/**
	 * Null until Connect Test creates a receiver; Connect and Disconnect act on whatever receiver
	 * this holds at that moment, from their own threads.
	 */
	GpsReceiver  mGpsReceiver=null;

    public testGps()
    {
        firstTime = true;
        mainForm = new Form("testGps");
		StreamConnection modemConnection = null;

        // A btspp (serial port profile) URL for channel 1 that turns off authentication and
        // encryption and does not ask for the master role.
        String connectionUrl = "btspp://000276FD41B5:1;authenticate=false;encrypt=false;master=false";
            try {
            	// Create a connection to the bluetooth server
                modemConnection = (StreamConnection) Connector.open(connectionUrl);

                // open an input stream for the connection to receive data
                final InputStream stream = modemConnection.openInputStream();

                // Reads records until readGpsInformation throws; the exception ends the loop and
                // is printed, and the thread then finishes.
                Thread finger = new Thread(){
                	public void run(){
                		 int pos;
                		 try {
                			 Log.logInfo("S T A R T",30);
                			 ProtocolHandler protocolHandler = new ProtocolHandler();
                			 protocolHandler.setInputStream(stream);
                			 pos=0;
                			 int count=0;
                			 byte[] buffer = new byte[256];
                			 while(true){
                				 IGpsInformation gpsInfo = protocolHandler.readGpsInformation();
                				 count++;
                				 // Only records 10, 20, 30 and so on are logged, so the log gets
                				 // one line per ten records read.
                				 if (count%10==0){
                					 Log.logInfo("Data:"+gpsInfo,30);
                				 }
                			 }
                		 }
                		 catch (Exception e)
                		 {
                			 System.out.println("ERROR2: " + e.toString());
                		 }
                		};
                };
                finger.start();

             }
        catch (Exception e)
        {
             // catch errors, ie device not found
             System.out.println("ERROR: " + e.toString());
        }
            finally
            {
                // clean up, which will close connections
                try{modemConnection.close();}catch(Exception e){}
            }
    }

    /**
     * The platform may call startApp again after pauseApp, so the display is fetched each time
     * while showOption guards the one-time setup.
     */
    protected void startApp()
    {
        try {
            display = Display.getDisplay(this);
            GuiMaster.setDefaultDisplay(display);
            showOption();
            }
        catch(Exception e) {
            System.out.println("startApp failed: " + e);
            e.printStackTrace();
        }
    }

	/**
	 * On the first call, sets the log file and creates the items, commands and listener; on every
	 * call, makes the form the current screen.
	 */
	private void showOption()
    {
        if(firstTime)
        {
    		String logfile="file:///e:/fendelor.log";
    		Log.setLogFile(logfile);
            mItemDate=new StringItem("Date", "");
            mainForm.append(mItemDate);

            mItemPos=new StringItem("Pos", "");
            mainForm.append(mItemPos);


            mainForm.addCommand(CMD_ABOUT);
            mainForm.addCommand(CMD_EXIT);
            mainForm.addCommand(CMD_CONNECT);
            mainForm.addCommand(CMD_DISCONNECT);
            mainForm.addCommand(CMD_CONNECT_TEST);
            mainForm.addCommand(CMD_PROPERTIES);
            mainForm.addCommand(CMD_MAP);
            // The listener gets this MIDlet so it can pass it on to the location listener that
            // Connect Test creates.
            mainForm.setCommandListener(new myCommandListener(this));
            firstTime = false;
        }
        display.setCurrent(mainForm);
    }
    protected void destroyApp(boolean p1)
	{
	}
    protected void pauseApp()
	{}
    /**
     * Picks the action by comparing references against the static Command instances.
     */
    class myCommandListener implements CommandListener
	{
		testGps This=null;
		CommandListener thisListener=null;
		public myCommandListener(testGps This)
		{
			this.This=This;
			this.thisListener=this;
		}
        public void commandAction(Command cmd,Displayable displayable)
        {
			if (cmd==CMD_CONNECT)
			{
				// commandAction runs on the UI event thread, and a blocking connect there would
				// freeze the screen, so the call runs on its own thread.
				new ThreadLight()
				{
					public void run()
					{
						try
						{
							mGpsReceiver.connect(2);
						}
						catch (Exception e)
						{
							Log.logError("Connect failed!\nError: " + e);
						}
					}
				}.start();
			}
			else if (cmd==CMD_DISCONNECT)
			{
				new ThreadLight()
				{
					public void run()
					{
						try
						{
							mGpsReceiver.disconnect();
						}
						catch (Exception e)
						{
							Log.logError("Disconnect failed!\nError: " + e);
						}
					}
				}.start();
			}
			else if (cmd==CMD_CONNECT_TEST)
			{
				new ThreadLight()
				{
					public void run()
					{
						try
						{
							// The old receiver is disconnected before it is replaced, so that
							// Connect Test never leaves a previous connection open.
							if (mGpsReceiver!=null)
								mGpsReceiver.disconnect();
							String filename="file:///c:/gps.txt";
							mGpsReceiver=new GpsReceiver(filename,false);
							// The location listener is wrapped in the interval adapter with
							// argument 1000 before it is registered, and connect is called only
							// after this registration.
							mGpsReceiver.addLocationListener(new GpsInformationListenerIntervallAdapter(new myGpsInformationListener(This),1000));
							mGpsReceiver.connect(2);
						}
						catch (Exception e)
						{
							System.out.println(e);
							e.printStackTrace();
						}
					}
				}.start();
			}
			else if (cmd==CMD_MAP || cmd==CMD_PROPERTIES)
			{
			}
			else if (cmd==CMD_ABOUT)
            {
                BuildInfo.about();
            }
            else if (cmd==CMD_EXIT)
            {
                // destroyApp(false) runs the cleanup first, and notifyDestroyed then tells the
                // platform that the MIDlet has ended.
                destroyApp(false);
                notifyDestroyed();
            }
        }
    }
    /**
     * Receives updates from the Connect Test receiver and shows each fix's position and the time
     * it arrived in the form's "Pos" and "Date" items.
     */
    class myGpsInformationListener implements ILocationListener
	{
		testGps This=null;
		myGpsInformationListener(testGps This)
		{
			this.This=This;
		}
		public int getPriority() {return 2;}
	    /**
	     * Null updates are dropped. The strings are built on the calling thread, and callSerially
	     * then applies them on the UI thread. "Date" shows the time the update arrived, not a time
	     * taken from the fix.
	     */
	    public void locationUpdated(LocationProvider provider, ILocation location)
	    {
	    	if (location == null)
	    		return;
	    	final String pos = location.getLocation().toString();
	    	final String date = DateHelper.date2string(new Date());
	    	display.callSerially(new Runnable()
	    	{
	    		public void run()
	    		{
	    			mItemPos.setText(pos);
	    			mItemDate.setText(date);
	    		}
	    	});
	    }
	   
	}

}
