/*
 * Static helpers that put MIDP alerts, forms and lists on GuiMaster's default display. They share
 * four Command objects, so a caller's listener can compare the command it receives against YES,
 * NO, EXIT or CONTINUING by identity. Alerts are shown with setCurrent(alert, next) using the
 * screen that was current, so the display goes back to that screen once the alert is dismissed.
 * showChoice and showList build their screens later, inside a runnable passed to
 * GuiMaster.callSerially.
 */
package fendelor.gui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

import fendelor.apps.common.Application;
import fendelor.util.Icons;

public class AlertBox {
	
	public static Command NO = new Command("Nein", Command.CANCEL, 2);
	public static Command YES = new Command("Ok", Command.OK, 1);
	public static Command EXIT = new Command("Exit", Command.EXIT,
			3);
	public static Command CONTINUING = new Command("Weiter",
			Command.OK, 1);
	
	public static void showInfo(String that, String msg)
	{
		
		if(GuiMaster.getDefaultDisplay()!=null)
		{
			Alert a1 = new Alert(that, msg, Icons.getIcon("logo.png"), AlertType.CONFIRMATION);
			
			// The timeout is in milliseconds, so the alert closes on its own after 100 seconds
			// unless dismissed earlier.
			a1.setTimeout(100000);
			
			// Instruct the Display to display the alert and then the displayable
			GuiMaster.getDefaultDisplay().setCurrent(a1,GuiMaster.getDefaultDisplay().getCurrent());
		}
	}
	public static void showInfo2(String that, String msg)
	{
		if(GuiMaster.getDefaultDisplay()!=null)
		{
			// No timeout is set, so the device's default alert timeout applies.
			Alert a1 = new Alert(that, msg, null, AlertType.INFO);
			GuiMaster.getDefaultDisplay().setCurrent(a1,GuiMaster.getDefaultDisplay().getCurrent());
		}	
	}
	public static void showInfo2(String that, String msg, int timeout)
	{
		if(GuiMaster.getDefaultDisplay()!=null)
		{
			Alert a1 = new Alert(that, msg, null, AlertType.INFO);
			a1.setTimeout(timeout);
			GuiMaster.getDefaultDisplay().setCurrent(a1,GuiMaster.getDefaultDisplay().getCurrent());
		}	
	}
	public static void showInfoExit(String that, String msg){
		if(GuiMaster.getDefaultDisplay()!=null)
		showInfoExit(that,msg,GuiMaster.getDefaultDisplay().getCurrent(),true,false);
	}
	
	public static void showInfoExit(final String that, final String msg, final Displayable prev, boolean allowBack, final boolean store)
	{
		// When going back is allowed but there is no previous screen, nothing is shown.
		if(prev != null || !allowBack)
		{
			final Alert a2 = new Alert(that, msg, null, AlertType.CONFIRMATION);
			if (allowBack)
				a2.addCommand(new Command("Zur\u00fcck", Command.ITEM, 1));
			a2.addCommand(EXIT);
			a2.setCommandListener(new CommandListener() {
				// EXIT ends the application and passes on the caller's store flag; any other
				// command, such as the back command, returns to prev when one was given.
				public void commandAction(Command command, Displayable d) {
					if(command == EXIT)
						Application.getInstance().exitApplication(store);
					else if (prev != null)
					{
						GuiMaster.getDefaultDisplay().setCurrent(prev);
					}			
				}
			});
			// -2 is Alert.FOREVER: the alert stays until one of its commands is chosen.
			a2.setTimeout(-2);
			GuiMaster.getDefaultDisplay().setCurrent(a2,prev);
		}
	}

	public static void showYesNoForm(String that, String msg, CommandListener yesNo)
	{
		Form f = new Form(that);
		f.append(msg);
		f.addCommand(YES);
		f.addCommand(NO);
		if(yesNo != null)
		f.setCommandListener(yesNo);
		GuiMaster.getDefaultDisplay().setCurrent(f);		
	}
	
	public static void showYesNoTickerForm(String that, String msg, CommandListener yesNo)
	{
		Form f = new Form(that);
		f.setTicker(null);
		f.append(msg);
		f.addCommand(YES);
		f.addCommand(NO);
		if(yesNo != null)
		f.setCommandListener(yesNo);
		GuiMaster.getDefaultDisplay().setCurrent(f);		
	}
	
	public static void showYesNo(String that, String msg, CommandListener yesNo)
	{
		if(GuiMaster.getDefaultDisplay()!=null){
			Alert a2 = new Alert(that, msg, null, AlertType.CONFIRMATION);
	
			a2.addCommand(YES);
			a2.addCommand(NO);
			if(yesNo != null)
			a2.setCommandListener(yesNo);
			a2.setTimeout(-2);
			GuiMaster.getDefaultDisplay().setCurrent(a2,GuiMaster.getDefaultDisplay().getCurrent());
		}
	}
	
	/**
	 * The same Continue/Exit alert, but here the caller's listener decides what each command does;
	 * with a null listener none is installed.
	 */
	public static void showInfoExit(String that, String msg, CommandListener yesNo)
	{
		if(GuiMaster.getDefaultDisplay()!=null){
			Alert a2 = new Alert(that, msg, null, AlertType.CONFIRMATION);
			a2.addCommand(CONTINUING);
			a2.addCommand(EXIT);	
			if(yesNo != null)
			a2.setCommandListener(yesNo);
			a2.setTimeout(-2);
			GuiMaster.getDefaultDisplay().setCurrent(a2,GuiMaster.getDefaultDisplay().getCurrent());
		}
	}
	
	public static void showChoice(final String title, final Item[] choices, final CommandListener l)
	{

		// The display check and form building happen when the runnable runs, not at call time, and
		// the choices array is read then, so changes made before that point show up.
		GuiMaster.callSerially(new Runnable(){
			public void run() {
				if(GuiMaster.getDefaultDisplay()!=null){
					Form dlg = new Form(title);
					dlg.addCommand(GuiMaster.BACK_CMD);
					dlg.addCommand(AlertBox.CONTINUING);
					for(int i = 0; i < choices.length; i++)
					{
						dlg.append(choices[i]);
					}
					if(l != null)
						dlg.setCommandListener(l);
					GuiMaster.getDefaultDisplay().setCurrent(dlg);
				}
			}	
		});
	}
	
	public static void showList(final String title, final String[] choices, final CommandListener l, final Image img)
	{
		GuiMaster.callSerially(new Runnable(){
			public void run() {
				if(GuiMaster.getDefaultDisplay()!=null)
				{
					// An IMPLICIT list sends List.SELECT_COMMAND to the listener when an entry is
					// chosen, along with GuiMaster.BACK_CMD; every entry gets the same image.
					List dlg = new List(title, Choice.IMPLICIT);
					dlg.addCommand(GuiMaster.BACK_CMD);
					for(int i = 0; i < choices.length; i++)
					{
						dlg.append(choices[i],img);
					}
					if(l != null)
						dlg.setCommandListener(l);
				
					GuiMaster.getDefaultDisplay().setCurrent(dlg);
				}
			}	
		});
	}
}
