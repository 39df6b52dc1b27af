/*
 * Lists stored messages and templates and turns list commands into opening, creating, deleting or
 * locating them on a map, while subclasses supply hiding and the map calls. show loads messages of
 * a type in a UITask on Executor, builds one row per entry with an icon chosen by template,
 * emergency and viewed state, and may start a one-time background PIM address load that reloads
 * the list. showProgress sets lockUI and a completed show clears it; while set, only BACK commands
 * are handled. The constructor stores itself in the static This, which the anonymous callbacks and
 * getInstance use.
 */
package fendelor.nms;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import fendelor.gui.GuiMaster;
import fendelor.gui.Viewable;
import fendelor.location.Coordinate;
import fendelor.location.ILocationListener;
import fendelor.map.MapDescriptorBase;
import fendelor.map.MapList;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.UITask;

//#ifdef MESSAGES

/**
 * List of stored messages and templates.
 */
public abstract class NmsManagementDialog extends List
		implements CommandListener{

  private final static Command mShowCommand = new Command(
    "Karte zeigen",
    Command.OK, 2);

  private final static Command mBackCommand =GuiMaster.BACK_CMD;

	private final static Command mSelCommand = new Command(
		"Öffnen",
		Command.ITEM, 10);

	private final static Command mNewCommand = new Command(
		"Neue Vorlage",
		Command.SCREEN, 11);

    private final static Command mDelCommand = new Command(
    "Löschen",
    Command.ITEM, 14);

    private final static Command mDelAllCommand = new Command(
    "Alle löschen",
    Command.SCREEN, 15);

	static NmsManagementDialog This = null;

	/**
	 * Send dialog passed to show; the next template command uses it once and then clears it.
	 */
	private NmsSendDialog mNmsSendDialog;

	protected ILocationListener mGpsInfoListener;

	/**
	 * Row i of the list shows mNmsList[i]; both must stay in step, which is why deletion removes
	 * the entry and the row together.
	 */
	NMS []mNmsList;

	private boolean lockUI = false;

	/**
	 * Set by setLocation and passed to send dialogs created from templates; when not null, closing
	 * such a dialog hides this whole dialog instead of returning to the list.
	 */
	private Coordinate mCurrentPoint;

	public abstract void hide();

	//#ifdef MAPS
		public abstract boolean openMap(MapDescriptorBase pMd, NMS pNMS) ;
    //#endif


    //#ifdef MAPS
		public abstract void closeNMS();
    //#endif

    //#ifdef MAPS
		public abstract MapDescriptorBase getOpenedMap();
    //#endif

	/**
	 * Create the message list dialog.
	 */
 	public NmsManagementDialog() throws Exception {
		super("NMS", List.IMPLICIT);

		setTicker(null);

		This = this;
		setCommandListener(this);
		addCommand(mBackCommand);
		addCommand(mSelCommand);
		addCommand(mShowCommand);
		addCommand(mNewCommand);
		addCommand(mDelCommand);
		addCommand(mDelAllCommand);
	}
	public static void initStatic(){
		This = null;
	}
	public static NmsManagementDialog getInstance() {
		return This;
	}

	public void show(final int type,final boolean load) {
		show(type,load,null);
	}

	/**
	 * Show the message list of the given type.
	 * @param type Message type to list, 0 only redisplays the current content
	 * @param load True, load stored nms
	 */

	public void show(final int type,final boolean load,NmsSendDialog pSendWinnie) {
		// Wenn der Typ 0 war dann war der vorhergehende load einfach
		// die Aufforderung den Progressscreen anzuzeigen.
		if (type > 0) {
			// Rows are removed before the asynchronous load and rebuilt in the task's show.
			deleteAll();
	    mNmsSendDialog = pSendWinnie;

	    Executor.exec(new UITask() {
      public void init() throws Exception {
		  			// With load false the previous mNmsList is shown again.
		  			if (load) {
							mNmsList = NMS.load(type);
		    	  }

		    	  // If no messages are stored, show a welcome message.
		    	  if (mNmsList == null || mNmsList.length == 0) {
		    		  // A placeholder entry so the list is never empty.
		    		  mNmsList = new NMS[] {
		    				  new NMS(257,
               "ape@map", "",
                "Meine erste NMS!",
								null)
		    		  };
        }
      }

      public void show() {
    	  if (mErr == null) {
 	  			for (int i = 0; i < mNmsList.length; i++) {
							Image badge = null;

							if (mNmsList[i].isTemplate()) {
								if (mNmsList[i].isEmergency()) {
									badge = Icons.getDialogIcon("a_TENMS.png");
								} else {
									badge = Icons.getDialogIcon("a_TNMS.png");
								}
				  		} else {
								if (mNmsList[i].isViewed()) {
									badge = Icons.getDialogIcon("ae_NMS.png");
								} else {
									badge = Icons.getDialogIcon("a_NMS.png");
								}
				  		}
						// The date text, if any, is appended after formatInfoDat rewrites its
						// separators.
						String cmdname=mNmsList[i].getDate();
						if (cmdname.length()>0)cmdname=" "+formatInfoDat(cmdname);
					  if (mNmsList[i].mName!=null)append(mNmsList[i].mName+cmdname, badge);
					  else append(mNmsList[i].mAddress+cmdname, badge);
		  		}
					// The first row is preselected only when there is more than one.
					if (size() > 1) {
						setSelectedIndex(0, true);
        }

	    	  	// The flag is cleared before the load starts, so this runs once per raised flag;
	    	  	// the list reloads only if this dialog is still on screen when the addresses
	    	  	// arrive.
	    	  	if (NMS.hasPIMList()==false && NMS.mNewPimNms==true){
	    	  		NMS.mNewPimNms=false;
	    	  		Executor.exec(
						new UITask() {
							boolean loaded=false;
							public void init() throws Exception {
								loaded=NMS.loadPIMAdrList() != null;
							}

							public void show() {
								if (mErr == null) {
									if (loaded==true &&
									    GuiMaster.getDefaultDisplay().getCurrent()==This)
										This.show(36863,true);
								} else {
									Log.logError("0077 Konnte NMS store nicht öffnen",mErr);
								}
							}
				 		}, 101);
		    	}

					// Success and failure both unlock input and bring this list to the front.
					lockUI = false;
					GuiMaster.getDefaultDisplay().setCurrent(This);
    	   	} else {
    	  		lockUI = false;
					GuiMaster.getDefaultDisplay().setCurrent(This);
    	  		Log.logError("0077 Konnte NMS store nicht öffnen",mErr);
    	  	}
        }
      });
		} else {
			// Type 0 only redisplays the current rows, as showProgress and the delete branch need.
			GuiMaster.getDefaultDisplay().setCurrent(this);
			lockUI = false;
		}
	}


	/**
	 * Rewrites the first four underscores in order to '.', '.', '_' and ':' and leaves later ones
	 * unchanged, e.g. "a_b_c_d_e" becomes "a.b.c_d:e".
	 */
	private String formatInfoDat(String pStr){
		StringBuffer sb=new StringBuffer(pStr);
		char c;
		for (int i=0,cnt=0;i<sb.length();i++){
			c=sb.charAt(i);
			if (c=='_'){
				switch(cnt){
					case 0:
						sb.setCharAt(i,'.');
						break;
					case 1:
						sb.setCharAt(i,'.');
						break;
					case 2:
						sb.setCharAt(i,'_');
						break;
					case 3:
						sb.setCharAt(i,':');
						break;
				}
				cnt++;
			}
		}
		return sb.toString();
	}
	/**
	 * Display a generic progress screen.
	 */
	public void showProgress() {
  	 deleteAll();
     append(
    "Warten...",
    Icons.getDialogIcon("hourglass.png"));
     // show(0,...) clears lockUI, so the lock has to be set after it.
     show(0,true);
		lockUI = true;
	}

	/**
	 * Reload the message list and display self.
	 */
	public void showDisplayable() {
	  setTitle("NMS");
	  show(36863,true);
  }


	/**
	 * Handle the list commands.
	 * @param pCommand the command button.
	 * @param pDisplayable the current displayable.
	 */

	public void commandAction(Command pCommand, Displayable pDisplayable) {
		int selection = getSelectedIndex();
		int ctype;

		ctype=pCommand.getCommandType();

		// BACK is checked before lockUI so the dialog can always be left, even during a load.
		if (ctype==Command.BACK) {
			mNmsList = null;
			mCurrentPoint=null;
			setTicker(null);
			hide();
		} else if (lockUI) {
			// Keine Eingabe w<e4>hrend Execution.
		} else if (mNmsList != null
						&& selection != -1
						&& pCommand == mSelCommand) {
				// Aufmachen um zu lesen/senden.
				mNmsList[selection].setViewed(true);
				// Closing the send dialog reloads the list; its showDisplayable reloads and then
				// runs the map command on the current selection.
				NmsSendDialog winnie = NmsSendDialog.create(
					new Viewable() {
						public void hide() {
							This.showDisplayable();
						}
						public void showDisplayable() {
						 		This.showDisplayable();
								This.commandAction(mShowCommand, This);
						}
					});
				winnie.setNMS(mNmsList[selection]);
				winnie.showDisplayable();
		} else if (pCommand == mNewCommand) {
			NmsSendDialog dialog = NmsSendDialog.create(
				new Viewable() {
					public void hide() {
						This.showDisplayable();
					}
				});
			dialog.showDisplayable();
      // Alles l<f6>schen
		} else if (pCommand == mDelAllCommand && mNmsList != null) {
			for (int i = 0; i < mNmsList.length; i++) {
				mNmsList[i].delete();
			}
			showDisplayable();
    } else if (mNmsList != null
				&& selection != -1
				&& (ctype==Command.OK ||
						ctype==Command.SCREEN) &&
						mNmsList[selection].isTemplate()) {
				NmsSendDialog dialog;

				// List a new message out of the templates.
				if (mNmsSendDialog != null) dialog = mNmsSendDialog;
				else dialog = NmsSendDialog.create(
					 new Viewable() {
							 public void hide() {
								if (mCurrentPoint==null)This.showDisplayable();
								else This.hide();
							 }
							 public void showDisplayable() {
								This.show(256,true);
								This.commandAction(mShowCommand, This);
							 }
						}, mCurrentPoint);

				dialog.setNMS(mNmsList[selection]);
				dialog.showDisplayable();
				mNmsSendDialog = null;
		} else if (ctype!=Command.OK && ctype!=Command.SCREEN){
 			if (pCommand == mDelCommand &&
 					mNmsList != null &&
					selection != -1 &&
					mNmsList.length > selection) {
					mNmsList[selection].delete();
					mNmsList[selection] = null;

					// Copies every entry except the deleted one into an array one shorter.
					NMS[] tempHolder = new NMS[mNmsList.length-1];
					int m = 0;

					for (int i = 0; i < mNmsList.length; i++) {
						if (i != selection) {
							tempHolder[m++] = mNmsList[i];
						}
					}
					mNmsList = tempHolder;
					// The row is removed too so rows and mNmsList stay aligned.
					delete(selection);
					show(0,true);
			}
		}
    else  if (mNmsList!=null && selection != -1 &&
      mNmsList.length>selection &&
      mNmsList[selection].getLocation()!=null &&
      mNmsList[selection].getLocation().isValid()){
      {
        // Reached by OK or SCREEN commands such as mShowCommand on a message that is not a
        // template and has a valid location; selection is copied into the final i for the
        // anonymous tasks.
        final int i=selection;
        This.showProgress();
        // Choosing a map opens it at the message's location in the background, marks the message
        // viewed and hides this dialog; no choice returns to the list.
        final MapList list = new MapList() {
          public void selected(int pIndex, final MapDescriptorBase pMd) {
            // If the user selected a map then open it as goto.
            if (pMd != null) {
							This.showProgress();
				      Executor.exec(new UITask() {
        	      public void init() throws Exception {
									This.openMap(
										pMd,mNmsList[i]);
				  				mNmsList[i].setViewed(true);
        	      }
      				public void show() {
          			if (mErr == null) {
          				This.hide();
								} else {
									Log.logError("0078 Positionieren fehlgeschlagen!",mErr);
								}
							}});
            } else {
              // No map selected.
              hide();
            }
				  }
				  public void hide() {
						This.showDisplayable();
				  }
        };
        // The map list is filled in the background from the message location and the map now open,
        // then shown, or the error is logged.
        Executor.exec(new UITask() {
	        public void init() throws Exception {
			      list.initMaps(
							mNmsList[i].getLocation(),
							getOpenedMap());
	        }
	        public void show() {
	          if (mErr == null) {
	            list.showDisplayable();
	          } else {
	            Log.logError("0096 Open track failed!",mErr);
	          }
	        }
        });
      }
    }
	}

	/**
	 * Stored for later template commands; null restores returning to the list when their send
	 * dialog closes.
	 */
	public void setLocation(Coordinate pPoint){
		mCurrentPoint=pPoint;
	}
}
//#endif
