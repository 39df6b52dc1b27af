/*
 * Builds the single reusable form for composing a navigation message and then sending or saving
 * it. The message goes either to one address or to several, and is either tied to a location or
 * kept as a template without one. create resets and returns the shared instance, and setNMS can
 * then fill it from an existing NMS. Each layout change goes through init, which rebuilds the item
 * list from mType, mAdrList, mPoint, mNms and the emergency checkbox. The type popup and the
 * address search keep bits 1, 2 and 4 of mType in step with the chosen channel. Send and save run
 * as UITask jobs through Executor, and sending blocks further commands behind a progress screen
 * until the task's show runs.
 */
package fendelor.nms;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import fendelor.gui.AlertBox;
import fendelor.gui.GuiMaster;
import fendelor.gui.Viewable;
import fendelor.location.Coordinate;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.UITask;

/**
 * Form that is also its own command listener; the constructor is private, so instances come only
 * from create.
 */
public class NmsSendDialog extends Form implements CommandListener
{
	private static final Command mSendCommand     = new Command("Senden", Command.OK, 1);
	private static final Command mExitCommand    = new Command("Zurück", Command.BACK, 2);
	private static final Command mSaveCommand    = new Command("Speichern", Command.ITEM, 4);
	private static final Command mTemplateCommand    = new Command("Vorlage verwenden", Command.ITEM, 5);
	private static final Command mSearchAddressCommand    = new Command("Adressen", Command.ITEM, 3);
	
	private StringItem	  mCoordinateField;
	private TextField     mAddressFieldTel;
	private TextField     mAddressFieldUrl;
	private TextField     mMessageField;
	private TextField[]   mChoiceTextField;
	private ChoiceGroup   mChoiceText;
	private ChoiceGroup	  mResponsable;
	private ChoiceGroup   mEmergency;
	private ChoiceGroup   mAdrs;
	private Coordinate	  mPoint;
	/**
	 * Set while the progress screen is up so that non-BACK commands are ignored; cleared again in
	 * the send task's show.
	 */
	private boolean		  lockUI = false;
	/**
	 * Shared instance built on the first create and reused afterwards; initStatic drops it so the
	 * next create builds a new one.
	 */
	private static NmsSendDialog This;
	/**
	 * Type bits passed to NMS. The type popup and the address search rewrite bits 1, 2 and 4, and
	 * create starts it at 1 with a coordinate or at 257 (1 plus 0x100) without one.
	 */
	private int			  mType;
	private Viewable	  mPreView;
	/**
	 * Addresses picked in the search dialog; more than one switches init to the mAdrs checklist
	 * and makes send loop over them. Reset to null at the end of every commandAction.
	 */
	private Vector		  mAdrList;
	/**
	 * NMS loaded by setNMS; save updates this object instead of creating a new one, and while it
	 * is set the template command is removed.
	 */
	private NMS			  mNms;
	private ItemCommandListener mSearchListener;
	
	public static void initStatic()
	{
		This = null;
	}
	public static NmsSendDialog create(Viewable preView)
	{
		return create(preView,null);
	}
	/**
	 * Reuses the shared form, clears every input and selects the first type entry. Without a
	 * coordinate the form starts in template mode, with one it shows the position; init runs last
	 * so the layout matches the reset state.
	 */
	public static NmsSendDialog create(Viewable preView, Coordinate coordinate)
	{
		if (This==null) This = new NmsSendDialog(); 
		
		This.mPreView = preView;
		This.mNms = null;
		This.mPoint = coordinate;
		if (coordinate==null)
		{
			This.mType = 257;
			This.mCoordinateField.setText("NMS-Vorlage");
		}
		else
		{
			This.mType = 1;
			This.setLocation(coordinate);
		}
		
		This.setTitle("Nav. Message");
		This.mResponsable.setSelectedIndex(0,true);
		This.mEmergency.setSelectedIndex(0,false);
		for (int i=0;i<This.mChoiceTextField.length;i++) 
		{
			This.mChoiceText.setSelectedIndex(i, false);
			This.mChoiceTextField[i].setString("");
		}
		This.mAddressFieldTel.setString("");
		This.mAddressFieldUrl.setString("");
		This.mMessageField.setString("");
		
		This.init();
		return This;
	}
	/**
	 * Builds every item once; which ones appear is decided later by init. The address search
	 * command and its listener are attached only when NMS.isUsedPIM() is true.
	 */
	private NmsSendDialog()
	{
		super("Nav. Message");
		mCoordinateField = new StringItem("Koordinaten:","");
		mAddressFieldUrl = new TextField("Adresse:","",48,TextField.URL);
		if (NMS.isUsedPIM())
		{
			mAddressFieldTel = new TextField("Nummer:","",16,TextField.PHONENUMBER);
			mAddressFieldTel.addCommand(mSearchAddressCommand);
			mAddressFieldUrl.addCommand(mSearchAddressCommand);
		// Opens the address search dialog; the Viewable passed to it reads the selection in hide
		// and then returns to this form.
		mSearchListener = new ItemCommandListener()
		{
			public void commandAction(Command command, Item item)
			{
				try
				{
					NmsAdrSearchDialog.create(
						new Viewable()
							{
								public void hide()
								{
									NmsAdrSearchDialog owner = (NmsAdrSearchDialog)getOwner();
									mAdrList = owner.getSelectedAdr();
									if (mAdrList!=null)
									{
										// One address fills the matching field and selects the
										// popup entry directly; several fill mAdrs with every
										// entry ticked; an empty selection changes no field.
										if (mAdrList.size()==1)
										{
											NMS.Adr adr = (NMS.Adr)mAdrList.elementAt(0);
											if (adr.isUrl())
											{
												mResponsable.setSelectedIndex(1, true);
												mAddressFieldUrl.setString(adr.mAdr);
												// A single URL address switches to the HTTP choice:
												// bits 1 and 4 cleared, bit 2 set, as the state
												// listener does for index 1.
												mType &= ~5;
												mType |= 2;
											}
											else 
											{
												mResponsable.setSelectedIndex(0, true);
												if (adr.mAdr.startsWith("+"))
												{
													// A leading + is written as 00, so +4912 becomes
													// 004912.
													mAddressFieldTel.setString("00"+adr.mAdr.substring(1));
												}
												else
												{
													mAddressFieldTel.setString(adr.mAdr);
												}
												// Same bit change as the Text choice in the state
												// listener: bits 2 and 4 cleared, bit 1 set.
												mType &= ~6;
												mType |= 1;
											}
										}
										else if (mAdrList.size()>1)
										{
											mAdrs.deleteAll();
											int size = mAdrList.size();
											for (int i=0;i<size;i++)
											{
												NMS.Adr adr = (NMS.Adr)mAdrList.elementAt(i);
												mAdrs.append(adr.mName,null);
												mAdrs.setSelectedIndex(i,true);
											}
										}
									}
									// showDisplayable reruns init, so a multi-address selection
									// now appears as the mAdrs checklist.
									This.showDisplayable();
								}
							}).showDisplayable();
				}
				catch(Exception err)
				{
					Log.logErrorNoUi("can't cerate NmsAdrSearchDialog",err);
				}
			}
		};
		mAddressFieldTel.setItemCommandListener(mSearchListener);
		mAddressFieldUrl.setItemCommandListener(mSearchListener);
		} 
		else 
		{
			mAddressFieldTel = new TextField("Nummer:","",16,TextField.PHONENUMBER);
		}

		mMessageField = new TextField("Nachricht:","",120,TextField.ANY);
		mResponsable = new ChoiceGroup("NMS Type",ChoiceGroup.POPUP,NMS.NMS_TYPES,null);
		mEmergency = new ChoiceGroup(null,ChoiceGroup.MULTIPLE,new String[] {"Als Hilferuf"},null);
		mAdrs = new ChoiceGroup(null,ChoiceGroup.MULTIPLE);
		mChoiceTextField= new TextField[3];
		for (int i=0;i<mChoiceTextField.length;i++)
		{
			mChoiceTextField[i] = new TextField((i+1)+"."+"Textvorlage:","",32,TextField.ANY);
		}
		mChoiceText = new ChoiceGroup("Textvorlage:",ChoiceGroup.MULTIPLE,new String[] {"","",""},null);
	
		// Changing the type popup rewrites the type bits and rebuilds the layout; ticking the
		// emergency box prefills or clears the message text.
		setItemStateListener(new ItemStateListener()
		{
			public void itemStateChanged(Item item)
			{
				if (mResponsable==item)
				{
					// E.g. switching from Text to SMS: mType 1 becomes (1 & ~2) | 5 = 5; from HTTP
					// it is (2 & ~2) | 5 = 5 as well.
					switch (mResponsable.getSelectedIndex())
					{
						case 0: // Text
							mType &= ~6;
							mType |= 1;
						break;

						case 1: // HTTP
							mType &= ~5;
							mType |= 2;
						break;
						
						case 2: // SMS
							mType &= ~2;
							mType |= 5;
						break;
						default:
					}
					init();
				}
				else if (mEmergency==item)
				{
					// Overwrites any typed message; showDisplayable also reruns init so the
					// template fields appear or disappear.
					if (mEmergency.isSelected(0)) mMessageField.setString("Hilferuf");
					else mMessageField.setString("");
					showDisplayable();
				}
			}
		});
		addCommand(mExitCommand);	
		addCommand(mSaveCommand);	
		addCommand(mTemplateCommand);	
		setCommandListener(this);
		// Same value setLocation substitutes for null, so mPoint is non-null until create passes a
		// null coordinate.
		mPoint = new Coordinate(0.0,0.0,-1.0F);
	}
	/**
	 * Returns one entry per template field. With a valid position only ticked entries are filled
	 * and the rest stay null, which send and save skip; without one each field's text is returned,
	 * possibly empty.
	 */
	public String[] getChoice()
	{
		String[] result = new String[mChoiceTextField.length];
		if (mPoint!=null && mPoint.isValid())
		{
			for (int i=0;i<mChoiceTextField.length;i++)
			{
				if (mChoiceText.isSelected(i)) result[i] = mChoiceTextField[i].getString();
			}
		}
		else
		{
			for (int i=0;i<mChoiceTextField.length;i++)
			{
				result[i] = mChoiceTextField[i].getString();
			}
		}
		return result;
	}
	/**
	 * A null point is replaced by a coordinate at 0,0 with -1 as third value, so mPoint is
	 * non-null after this call.
	 */
	public void setLocation(Coordinate point)
	{
		if (point==null) point = new Coordinate(0.0,0.0,-1.0F);
		mCoordinateField.setText(point.toString(1));
		mPoint = point;
	}
	/**
	 * Loads a message or template into the form and shows it. A template opened without a position
	 * stays a template; opened with one, bit 0x100 is cleared, the current position is kept and
	 * mNms is dropped so saving creates a new message.
	 */
	public void setNMS(NMS nms)
	{
		mNms = nms;
		if (nms.isTemplate())
		{
			if (mPoint==null)
			{
				mCoordinateField.setText("NMS-Vorlage");
				mType = nms.getType();
			}
			else
			{
				mType = nms.getType();
				mType &= ~0x100;
				setLocation(mPoint);
				mNms = null;
			}
		}
		else
		{
			mType = nms.getType();
			setLocation(nms.getLocation());
		}
		mMessageField.setString(nms.getMessage());
		if (nms.isSMS()) mResponsable.setSelectedIndex(2,true);
		else if (nms.isTXT()) mResponsable.setSelectedIndex(0,true);
		else if (nms.isHTTP()) mResponsable.setSelectedIndex(1,true);
		if (nms.isHTTP()) mAddressFieldUrl.setString(nms.getAddress());
		else
		{
			// Non-HTTP addresses are normalised for the phone field: each + becomes 00 and each -
			// is removed, so +49-12-3 gives 0049123.
			String tmp = nms.getAddress();
			StringBuffer filter = new StringBuffer();
			for (int i=0;i<tmp.length();i++)
			{
				char c = tmp.charAt(i);
				if (c=='+') filter.append("00");
				else if (c!='-') filter.append(c);
			}
			mAddressFieldTel.setString(filter.toString());
		}
		if (nms.mName!=null)		
		{
			setTitle("NMS ("+nms.mName+")");
		}
		else
		{
			setTitle("Nav. Message");
		}
		// Template choices are loaded only for emergency templates, and cleared when such a
		// template has none; other messages only get the emergency box unticked.
		if (nms.isEmergency() && nms.isTemplate())
		{
			String[] choice = nms.mChoice;
			if (choice!=null)
			{
				for (int i=0;i<choice.length;i++)
				{
					mChoiceText.set(i,choice[i],null);
					mChoiceTextField[i].setString(choice[i]);
				}
			}
			else
			{
				for (int i=0;i<This.mChoiceTextField.length;i++)
				{
					mChoiceText.setSelectedIndex(i, false);
					mChoiceTextField[i].setString("");
				}
			}
			mEmergency.setSelectedIndex(0,true);
		}
		else 
		{
			mEmergency.setSelectedIndex(0,false);
		}
			
		showDisplayable();
	}
    /**
     * BACK always returns to the previous view, even during a send; every other command is ignored
     * while lockUI is set.
     */
    public void commandAction(Command command, Displayable displayable) 
    {
		NmsManagementDialog nmsDialog = NmsManagementDialog.getInstance();
		if (command.getCommandType()==Command.BACK)
		{
			mPreView.hide();
		}
		else
		{
			if (lockUI) return;
			if (command==mSendCommand)
			{
				showProgress();
				nmsDialog.setLocation(null);
				final StringBuffer sb = new StringBuffer();
				sb.append(mMessageField.getString().trim());
				final String[] choice = getChoice();
				// Non-empty choices are appended as "(a,b)", the final comma turned into ')'. E.g.
				// "Hilferuf" with "x", "", "y" gives "Hilferuf(x,y)"; without any, it stays "Hilferuf".
				if (choice!=null && mEmergency.isSelected(0))
				{
					if (choice.length>0)
					{
						sb.append('(');
						for (int i=0;i<choice.length;i++)
						{
							if (choice[i]!=null && choice[i].length()>0)
							{
								sb.append(choice[i]);
								sb.append(',');
							}
						}
						if (sb.charAt(sb.length()-1)==',') sb.setCharAt(sb.length()-1,')');
						else sb.setLength(sb.length()-1);
					}
				}
				final String message = sb.toString();
				// Copied into a final local because mAdrList is reset to null at the end of this
				// method.
				final Vector adrList = mAdrList;

				Executor.exec(new UITask()
					{
						// Result of the last send; a negative value stops the address loop and is
						// reported as a too-long message.
						int l=0;
						public void init() throws Exception
						{
							// With several addresses, each ticked, non-empty one gets its own NMS,
							// and the type is flipped between TXT and HTTP to suit the address
							// kind, so one send can reach phone numbers and URLs together.
							if (adrList!=null && adrList.size()>1)
							{
								int size = adrList.size();
								for (int i=0;i<size && l >= 0;i++)
								{
									if (mAdrs.isSelected(i))
									{
										NMS.Adr adr = (NMS.Adr)adrList.elementAt(i);
										if (adr.mAdr!=null && adr.mAdr.length()>0)
										{
											if (!adr.isUrl())
											{
												NMS nms = new NMS(mType,null,adr.mAdr,message,mPoint);
												if (nms.isHTTP())
												{
													nms.setHTTP(false);
													nms.setTXT(true);
												}
												l = nms.send();
											}
											else // URL
											{
												NMS nms = new NMS(mType,null,adr.mAdr,message,mPoint);
												if (nms.isTXT())
												{
													nms.setTXT(false);
													nms.setHTTP(true);
												}
												l = nms.send();
											}
										}
									}
								}
							}
							else
							{
								// Single target: the address is read from the URL field or the
								// phone field depending on the type bits.
								NMS nms = new NMS(mType,null,null,message,mPoint);
								if (nms.isHTTP()) nms.setAddress(mAddressFieldUrl.getString().trim());
								else nms.setAddress(mAddressFieldTel.getString().trim());
								l = nms.send();
							}
							Thread.sleep(100);
						}
						public void show()
						{
							lockUI = false;
							if (mErr==null) 
							{
								// init restores the items that showProgress removed before the
								// alert shows the negative result.
								if (l < 0) 
								{
									This.init();
									AlertBox.showInfo("NMS","Nachricht zu lange! "+l);
								}
								else
								{
									mPreView.hide();
								}
							}
							else 
							{
								mErr.printStackTrace();
								mPreView.hide();
								Log.logError("0079 NMS Send Error",mErr);
							}
						}
					});
			}
			else if (command==mSaveCommand)
			{
				nmsDialog.setLocation(null);

				Executor.exec(new UITask()
					{
						public void init() throws Exception
						{
							NMS nms;
							// An NMS under edit is updated in place; otherwise a new one is built
							// from the current type bits and position.
							if (mNms!=null) nms = mNms;
							else nms = new NMS(mType,null,null,null,mPoint);
							nms.setType((short)mType);
							if (nms.isHTTP()) nms.setAddress(mAddressFieldUrl.getString());
							else nms.setAddress(mAddressFieldTel.getString());
							nms.setEmergency(mEmergency.isSelected(0));
							StringBuffer sb = new StringBuffer(mMessageField.getString());
							if (nms.isEmergency()) 
							{
								String[] choice = getChoice();
								// Templates keep the choices as a separate array; a normal message
								// gets them appended in the same (a,b) form used when sending.
								if (nms.isTemplate()) 
								{
									nms.mChoice = choice;
								}
								else if (choice!=null && choice.length>0)
								{
									sb.append('(');
									for (int i=0;i<choice.length;i++)
									{
										if (choice[i]!=null && choice[i].length()>0)
										{
											sb.append(choice[i]);
											sb.append(',');
										}
									}
									if (sb.charAt(sb.length()-1)==',') sb.setCharAt(sb.length()-1,')');
									else sb.setLength(sb.length()-1);
								}
							}
							nms.setMessage(sb.toString());
							nms.save();
						}
						public void show()
						{
							mPreView.hide();
							if (mErr!=null) Log.logError("0080 NMS Save Error",mErr);
						}
					});
			}
			else if (command==mTemplateCommand)
			{
				nmsDialog.setLocation(mPoint);
				nmsDialog.show(256,true,this);
			}
			else
			{
				mPreView.hide();
			}
		}
		// Runs after every command, so a multi-address selection lasts only until the next
		// command.
		mAdrList = null;
    }
	/**
	 * Replaces all items with a wait indicator and blocks commands until init rebuilds the form.
	 */
	public void showProgress()
	{
		deleteAll();
		append(Icons.getDialogIcon("hourglass.png"));
		append("Warten...");
		GuiMaster.getDefaultDisplay().setCurrent(this);
		lockUI = true;
	}
	/**
	 * Rebuilds the items from the current state: message, one address item, type popup,
	 * position-dependent items, coordinate label last. With a valid position send is offered, and
	 * the template choices appear when the emergency box is ticked; without one the emergency box
	 * and the editable template fields appear instead and send is removed.
	 */
	public void init()
	{
		deleteAll();
		append(mMessageField);
		if (mAdrList!=null && mAdrList.size()>1)
		{
			append(mAdrs);
		}
		else if (mResponsable.isSelected(1))
		{
			mAddressFieldUrl.setLabel("Adresse:");
			append(mAddressFieldUrl);
		}
		else
		{
			mAddressFieldTel.setLabel("Nummer:");
			append(mAddressFieldTel);
		}
		append(mResponsable);
		boolean emergency = mEmergency.isSelected(0);
		if (mPoint!=null && mPoint.isValid())
		{
			if (emergency)
			{
				append(mChoiceText);
				addCommand(mSendCommand);
			}
			else addCommand(mSendCommand);
		}
		else
		{
			append(mEmergency);
			if (emergency)
			{
				for (int i=0;i<mChoiceTextField.length;i++) append(mChoiceTextField[i]);
			}
			removeCommand(mSendCommand);
		}
		// The template command is offered only with a valid position and no NMS under edit.
		if (mPoint==null || !mPoint.isValid() || mNms!=null) removeCommand(mTemplateCommand);
		else addCommand(mTemplateCommand);
		append(mCoordinateField);
	}
	/**
	 * Visible state changes go through here so the layout is rebuilt before the form is made
	 * current.
	 */
	public void showDisplayable()
	{
		init();		
		GuiMaster.getDefaultDisplay().setCurrent(this);
	}
}
