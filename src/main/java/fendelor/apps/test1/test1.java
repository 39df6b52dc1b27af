/*
 * MIDlet that lists performance test groups and runs the chosen one on a background thread. The
 * constructor builds the list form and initializes Executor; startApp gets the Display and calls
 * showOption. On its first call, showOption sets up the GUI, a navbr DirectoryManager with its
 * roots and the log file, and two TestGroups that time image decoding and raw file reading over
 * the same six files. It then fills the list with "All Tests" followed by each group. The command
 * listener maps list index 0 to a group of all tests and index n to mTests element n-1.
 */
package fendelor.apps.test1;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import fendelor.gui.GuiMaster;
import fendelor.gui.WmList;
import fendelor.util.DirectoryManager;
import fendelor.util.Executor;
import fendelor.util.Log;
import fendelor.util.PropertyManagerMe;
import fendelor.util.ThreadLight;

public class test1  extends MIDlet {
    private static final Command CMD_EXIT = new Command ("Exit",1,1);
    private static final Command CMD_SELECT = new Command ("Starten",1,99);
    private Display display;
    /**
     * Keeps showOption from rebuilding the list when startApp is called again, for example after a
     * pause.
     */
    private boolean firstTime;
    private WmList mainForm;
    private DirectoryManager mDirMgr;
    
    Vector  mTests=new Vector();
    
    /**
     * Application constructor
     */
    public test1() {
        firstTime = true;
        mainForm = new WmList ("Tests");
        mainForm.mClearBackground=true;
        mainForm.mBackGroundColor=0xFFFFDD;
        Executor.initStatic();
    }
    
   
    /**
     * Application startup
     */
    protected void startApp() {
        display = Display.getDisplay (this);
        showOption();
	}

 
    /**
     * Prints every entry of a file connection URL, hidden ones included, to standard output;
     * errors are printed instead of thrown.
     */
    private void listDir(String mPath) {
		try {
			System.out.println("**********************");
			System.out.println("List: "+mPath);
			FileConnection fc = (FileConnection)Connector.open(mPath, Connector.READ);
			if(fc.exists()) {
			    Enumeration en = fc.list("*",true);
			    while(en.hasMoreElements()) {
					String filePath = en.nextElement().toString();
					System.out.println("file: "+filePath);
			    }
			}
		} catch(Exception err) {			
			System.out.println(err);
		}
	}

    /**
     * Show main menu options
     */
    private synchronized void showOption() {

        if (firstTime){
               try{
                System.out.println("showOption");

                GuiMaster.setDefaultDisplay(display);
                GuiMaster.getInstance().init();
                
                firstTime = false;
                mainForm.addCommand (CMD_EXIT);
                mainForm.setSelectCommand (CMD_SELECT);
                mainForm.setCommandListener (new myCommandListener(this));
                
                // Runs before the Test objects below are built, whose constructors resolve the
                // application directory through DirectoryManager.getInstance().
                mDirMgr=new DirectoryManager("navbr", PropertyManagerMe.getInstance());
                mDirMgr.initRoots(true);
                Log.setLogFile(new StringBuffer().append(mDirMgr.getAppDirectory()).append("testlog.txt").toString());
                
                mTests.addElement(new TestGroup("Image/Io Performance", new Test[]{
                		new ImageLoadPerfTest("8Bit.png", "8bit.png"),
                		new ImageLoadPerfTest("rgb.png", "rgb.png"),
                		new ImageLoadPerfTest("jpg-min-quality", "rgb1.jpg"),
                		new ImageLoadPerfTest("jpg-avrg-quality", "rgb2.jpg"),
                		new ImageLoadPerfTest("jpg-max-quality", "rgb3.jpg"),
                		new ImageLoadPerfTest("gif", "rgb.gif")
                }));
            
                
                mTests.addElement(new TestGroup("File/Io Performance", new Test[]{
                		new FileLoadPerfTest("8Bit.png", "8bit.png"),
                		new FileLoadPerfTest("rgb.png", "rgb.png"),
                		new FileLoadPerfTest("jpg-min-quality", "rgb1.jpg"),
                		new FileLoadPerfTest("jpg-avrg-quality", "rgb2.jpg"),
                		new FileLoadPerfTest("jpg-max-quality", "rgb3.jpg"),
                		new FileLoadPerfTest("gif", "rgb.gif")
                }));
                
            }catch(Exception e){            	
            }

            // Reached even when setup threw, so the list may hold only "All Tests" and the groups
            // added before the failure; the listener relies on this entry being at index 0.
            mainForm.append("All Tests", null);

            for(int i=0;i<mTests.size();i++){
            	Test test=(Test)mTests.elementAt(i);
            	mainForm.append(test.getName(), null);
            }

            mainForm.showDisplayable();
        }

    }
    
    /**
     * Called on destroy of application
     */
    protected void destroyApp (boolean unconditional){
    }
    
    /**
     * Called on pause
     */
    protected void pauseApp(){
    }
    
    /**
     * Class that handles the user event
     */
    class myCommandListener implements CommandListener {
        
        test1 owner = null;
        CommandListener listener = null;
        
        public myCommandListener (test1 owner) {
            this.owner = owner;
            this.listener = this;
        }
        
        public void commandAction (Command cmnd, Displayable dspbl) {
            System.out.println ("commandAction "+cmnd);
            
            if (cmnd == CMD_SELECT) {
                int idxSelected = mainForm.getSelectedIndex ();
                
                Log.logInfo("***--------------------------BeginTest-----------------------------***", 0);
                
                
                // Copied into a final local so the anonymous thread can read it.
                final int selectedIndex=idxSelected;
                
                // The tests run on a separate ThreadLight, so the command callback returns at once
                // while the timing runs.
                new ThreadLight("Testing"){

					@Override
					public void runProtected() throws Exception {
						// Index 0 wraps all groups into one TestGroup, so each group is shown
						// nested under its bracketed name; any other index n starts mTests element
						// n-1 directly.
						if(selectedIndex==0){
                    		Test[] tests=new Test[mTests.size()];
                    		for(int i=0;i<mTests.size();i++){
                    			tests[i]=(Test)mTests.elementAt(i);
                    		}
                    		
                    		new TestGroup("AlleTests",tests).start();
                    	}else
                    		((Test)(mTests.elementAt(selectedIndex-1))).start();
            	
					}
                	
                }.start();
                           } else if (cmnd == CMD_EXIT) {
                
                // destroyApp does nothing here; notifyDestroyed then tells the platform that the
                // MIDlet has ended.
                destroyApp (false);
                notifyDestroyed ();
            }
        }
    }
}
