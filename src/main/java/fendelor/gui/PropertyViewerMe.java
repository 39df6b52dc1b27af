/*
 * Shows the settings screen: a list of property groups, where choosing a group fills one shared
 * Form with an item for each visible property of that group. Each item writes user changes back
 * through the property manager. It first calls onPropertyChanged, which records whether a property
 * needing a restart got a new value, and hide later turns that record into an exit prompt. Callers
 * can add extra groups, which get doubling group ids, or callback commands kept in a static array
 * shared by all instances. initPropertyManager has to run before any group is shown, because fill
 * uses mPropertyManager, which starts as null.
 */
package fendelor.gui;

import java.util.Enumeration;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import fendelor.apps.common.Application;
import fendelor.apps.common.IMenu;
import fendelor.apps.common.IMenuCallback;
import fendelor.lang.StringTable;
import fendelor.util.BuildInfo;
import fendelor.util.Executor;
import fendelor.util.Icons;
import fendelor.util.Log;
import fendelor.util.ProfileStorage;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.PropertyValidatorChoice;
import fendelor.util.StringHelper;
import fendelor.util.ThreadLight;
import fendelor.util.UITask;

public class PropertyViewerMe extends List implements ItemStateListener, IMenu, CommandListener
{
	
	/**
	 * The callback runs once on the next hide, which then clears it, so it has to be set again for
	 * each showing.
	 */
	public void setHideCallback(IMenuCallback cb, Object ctx)
	{
		mHideCallback = cb;
		mHideCallbackContext = ctx;
	}

	public void invokeMenuItem(Object menuId)
	{
		
	}

	/**
	 * Menu priority grows from Back to About, so the profile and About commands sort after the
	 * item commands. CMD_OK is package-visible so the edit dialog in myStringValue can compare
	 * against it.
	 */
	private static final Command CMD_BACK = GuiMaster.BACK_CMD;
	private static final Command CMD_RESET = new Command("Reset", Command.ITEM, 2);
	private static final Command CMD_INFO = new Command("Information", Command.ITEM, 3);
	private static final Command CMD_EDIT = new Command("Edit", Command.ITEM, 4);
	static final Command CMD_OK = new Command("Ok", Command.OK, 14);
	private static final Command CMD_PROFIL_SAVE = new Command("Profil speichern", Command.SCREEN, 15);
	private static final Command CMD_PROFIL_LOAD = new Command("Profil laden", Command.SCREEN, 16);
	private static final Command CMD_SEL = new Command("Auswahl", Command.OK, 17);
	private static final Command CMD_ABOUT = new Command("Über ape@map", Command.SCREEN, 999);
	/**
	 * Static, so callback commands added through one viewer are seen by every instance; initStatic
	 * drops them all.
	 */
	private static Command[] mExCommads = null;
	/**
	 * How many entries of mExCommads have been added to this list; initPropertyType re-adds them
	 * when this differs from the array length.
	 */
	private int mExCommadsSize;
	/**
	 * Set only by onPropertyChanged and cleared only by hide after the restart prompt.
	 */
	private boolean mPropertyRequiringRestatChanged = false;
	
	// remembers that a property requiring a restart got a new value
	final void onPropertyChanged(String name, String newValue)
	{
		try
		{
			PropertyManagerMe pm = PropertyManagerMe.getInstance();
			PropertyTypeInfo pti = pm.getPropertyTypeInfo(name);
			if (newValue == null || pti == null)
				return;
			// FLAG_REQUIRES_RESTART marks a property that needs a restart. Any exception leaves
			// the flag as it was.
			if ((pti.mFlags & PropertyTypeInfo.FLAG_REQUIRES_RESTART) != 0)
				if (!newValue.equals(mPropertyManager.getProperty(name)))
					mPropertyRequiringRestatChanged = true;
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Clears the shared callback commands. Commands already added to a list stay on it.
	 */
	public static void initStatic()
	{
		mExCommads = null;
	}
	
	PropertyManagerMe mPropertyManager = null;

	/**
	 * The group shown last; after a reset, the form is filled again for this group.
	 */
	private int mLastGroupId = -1;
	/**
	 * Flat pairs: each even slot holds a list index returned by append, and the next odd slot
	 * holds the group id passed to getProperties. The "Alle Einstellungen" entry carries -1, which
	 * is handed on unchanged.
	 */
	private int[] mIdMapping = new int[32];
	private Form mPropertyForm = null;
    
	private IMenuCallback mHideCallback;
	private Object mHideCallbackContext;

	/**
	 * The viewer listens to both the list and the shared form. commandAction tells them apart
	 * through the Displayable argument, for example when Back is pressed.
	 */
	public PropertyViewerMe()
	{
		super("Eigenschaften", List.IMPLICIT);
		addCommand(CMD_BACK);
		addCommand(CMD_ABOUT);
		addCommand(CMD_PROFIL_SAVE);
		addCommand(CMD_PROFIL_LOAD);
		setSelectCommand(CMD_SEL);
		setCommandListener(this);
		initPropertyType();
		
		mPropertyForm = new Form("Allgemein");
		mPropertyForm.addCommand(CMD_BACK);
		mPropertyForm.setItemStateListener(this);
		mPropertyForm.setCommandListener(this);
	}

	/*
	 * TODO implement
	 */
	public void addMenuItem(Object item) { }
	public boolean contains(Object item) { return false; }
	
	/**
	 * With a null callback this adds a group and returns its id as an Integer. Otherwise it
	 * appends a CommandForCallback, whose priority is 99 plus the number already present (99, 100,
	 * 101, ...), and returns that command. Growing the array by one copy per call keeps the
	 * existing order.
	 */
	public Object addMenuItem(String label, String logLabel, IMenuCallback callback, Object context)
	{
		if (callback == null)
			return new Integer(addGrpItem(label, logLabel));
		
		Command cmd = null;

		if (mExCommads == null)
		{
			cmd = new CommandForCallback(label, Command.SCREEN, 99, callback, context);
			mExCommads = new Command[1];
			mExCommads[0] = cmd;
		}
		else
		{
			cmd = new CommandForCallback(label, Command.SCREEN, 99 + mExCommads.length, callback, context);
			Command cpy[] = new Command[mExCommads.length + 1];
			for (int i = 0; i < mExCommads.length; ++i) cpy[i] = mExCommads[i];
			cpy[mExCommads.length] = cmd;
			mExCommads = cpy;
		}
		initPropertyType();
		return cmd;
	}
	
	/**
	 * Always throws, whatever the argument.
	 */
	public boolean removeMenuItem(Object item)
	{
		throw new IllegalArgumentException("Not implemented!");
	}

	public void updateItems() { }
	
	
	//
	// gui
	//
	
	static class CommandForCallback extends Command
	{
		/**
		 * Carries the callback and its context, so commandAction can dispatch by type without any
		 * lookup table.
		 */
		public CommandForCallback(String label, int commandType, int priority, IMenuCallback cb, Object context)
		{
			super(label, commandType, priority);
			mCallback = cb;
			mCallbackContext = context;
		}
		public IMenuCallback mCallback;
		public Object mCallbackContext;
	}
	
	/**
	 * Group ids start at 16384 and each new group doubles the last one: 16384, 32768, 65536.
	 * logLabel becomes the command's long label, which initPropertyType reads as the icon file
	 * name. Priorities are 199 for the first group, then 199 plus the new array length, so the
	 * second group gets 201.
	 */
	private int addGrpItem(String label, String logLabel)
	{
		int retVal = -1;
		// The first group is added when GRP_EX is still empty; both static arrays are created with
		// one slot each.
		if (0 == PropertyTypeInfo.GRP_EX.length)
		{
			PropertyTypeInfo.GRP_EX = new int[1];
			PropertyTypeInfo.GRP_EX_CMD = new Command[1];
			PropertyTypeInfo.GRP_EX[0] = 16384;
			retVal = 16384;
			PropertyTypeInfo.GRP_EX_CMD[0] = new Command(label, logLabel, Command.SCREEN, 199);
			initPropertyType();
		}
		else
		{
			// The new id doubles the last id in GRP_EX, which keeps the group ids distinct powers
			// of two.
			retVal = PropertyTypeInfo.GRP_EX[PropertyTypeInfo.GRP_EX.length - 1] * 2;
			int grp[] = new int[PropertyTypeInfo.GRP_EX.length + 1];
			grp[PropertyTypeInfo.GRP_EX.length] = retVal;
			for (int i = 0; i < PropertyTypeInfo.GRP_EX.length; ++i)
				grp[i] = PropertyTypeInfo.GRP_EX[i];
			PropertyTypeInfo.GRP_EX = grp;
			
			Command cmd[] = new Command[grp.length];
			cmd[PropertyTypeInfo.GRP_EX_CMD.length] = new Command(label, logLabel, Command.SCREEN, 199 + cmd.length);
			
			for (int i = 0; i < PropertyTypeInfo.GRP_EX_CMD.length; ++i)
				cmd[i] = PropertyTypeInfo.GRP_EX_CMD[i];
			PropertyTypeInfo.GRP_EX_CMD = cmd;
			initPropertyType();
		}
		return retVal;
	}
	
	/**
	 * getInstance may throw; in that case mPropertyManager stays unset and the list is not
	 * refreshed.
	 */
	public void initPropertyManager() throws Exception
	{
		mPropertyManager = PropertyManagerMe.getInstance();
		initPropertyType();
	}
	
	/**
	 * Nine groups are built in, and each non-null extra group adds one to gSize. The list is
	 * rebuilt only when it holds fewer entries than that: with one extra group, gSize is 10 and a
	 * 9-entry list is rebuilt, while later calls find 10 entries and leave it alone.
	 */
	public void initPropertyType()
	{
		// add groups
		int gCount = 10;
		int gSize = 9;
		if (mExCommads != null)
			gCount += mExCommads.length;
		for (int i = 0; i < PropertyTypeInfo.GRP_EX_CMD.length; ++i)
		{
			if (PropertyTypeInfo.GRP_EX_CMD[i] != null)
			{
				++gCount;
				++gSize;
			}
		}

		if (size() < gSize)
		{
			// Everything is cleared and appended again in a fixed order, so the indices stored in
			// mIdMapping match the list positions.
			deleteAll();
			
			// pairs of list index and group id
			int icon_pos = 0;
			mIdMapping[icon_pos++] = append("Allgemein", Icons.getDialogIcon("props.png"));
			mIdMapping[icon_pos++] = 64;
			
	        mIdMapping[icon_pos++] = append("Karten", Icons.getDialogIcon("e_MAP.png"));
	        mIdMapping[icon_pos++] = 16;
			
			mIdMapping[icon_pos++] = append("Track", Icons.getDialogIcon("restart_track.png"));
			mIdMapping[icon_pos++] = 2;
			
			mIdMapping[icon_pos++] = append("Wegpunkte", Icons.getDialogIcon("edit_track.png"));
			mIdMapping[icon_pos++] = 4;
			
			mIdMapping[icon_pos++] = append("GPS", Icons.getDialogIcon("gps.png"));
			mIdMapping[icon_pos++] = 8;

			mIdMapping[icon_pos++] = append("Kommunikation", Icons.getDialogIcon("ae_NMS.png"));
			mIdMapping[icon_pos++] = 32;
			
			mIdMapping[icon_pos++] = append("Anzeige", Icons.getDialogIcon("stop_track.png"));
			mIdMapping[icon_pos++] = 256;
			
			mIdMapping[icon_pos++] = append("Alle Einstellungen", Icons.getDialogIcon("file.png"));
			mIdMapping[icon_pos++] = -1;

			mIdMapping[icon_pos++] = append("Plugins", Icons.getDialogIcon("up.png"));
			mIdMapping[icon_pos++] = 128;

			// Extra groups follow the nine built-in ones. A null long label falls back to the
			// "up.png" icon.
			for (int i = 0; i < PropertyTypeInfo.GRP_EX.length; ++i)
			{
				if (PropertyTypeInfo.GRP_EX_CMD[i] == null)
					continue;
				
				String text = PropertyTypeInfo.GRP_EX_CMD[i].getLabel();
				String iconName = PropertyTypeInfo.GRP_EX_CMD[i].getLongLabel();
				if (iconName == null)
					iconName = "up.png";
				
				mIdMapping[icon_pos++] = append(text, Icons.getDialogIcon(iconName));
				mIdMapping[icon_pos++] = PropertyTypeInfo.GRP_EX[i];
			}
		}
		
		// addCommand has no effect for a command already on the screen, so adding the whole array
		// again only really adds the new commands.
		if (mExCommads != null)
		{
			if (mExCommadsSize != mExCommads.length)
			{
				mExCommadsSize = 0;
				for (int i = 0; i < mExCommads.length; ++i)
				{
					addCommand(mExCommads[i]);
					++mExCommadsSize;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
	 *      javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command c, Displayable d)
	{
		// Searches the even slots for the selected list index. The form title is copied from that
		// list entry before the group's properties are loaded.
		if (c == CMD_SEL)
		{
			int selIdx = getSelectedIndex();
			for (int i = 0; i < mIdMapping.length; i += 2)
			{
				if (mIdMapping[i] == selIdx)
				{
					mPropertyForm.setTitle(getString(selIdx));
					show(mIdMapping[i + 1]);
					break;
				}
			}
		}
		else if (c == CMD_BACK)
		{
			// Back from the list closes the viewer; Back from the property form returns to the
			// group list.
			if (d == this)
				hide();
			else
				showDisplayable();
		}
		else if (c == CMD_ABOUT)
		{
			BuildInfo.about();
		}
		else if (c == CMD_PROFIL_SAVE)
		{
			// init does the file work and show reports the result: an info box with the path if
			// mErr is null, otherwise a logged error.
			Executor.exec(new UITask()
			{
				String file_name;
				public void init() throws Exception
				{
					file_name = StringHelper.ensureSlashAtTheEnd(Application.getInstance().getDirectory("app")) + "profile.txt";
					ProfileStorage.store(file_name, 3);
				}
				public void show()
				{
					if (mErr == null)
					{
						AlertBox.showInfo("Profil erfolgreich gespeichert unter:", file_name);
					}
					else
					{
						Log.logError("0143 Profil speichern fehlgeschlagen!", mErr);
					}
				}
			});
		}
		else if (c == CMD_PROFIL_LOAD)
		{
			// Loads from the same profile.txt path that the save command writes.
			Executor.exec(new UITask()
			{
				String file_name;
				public void init() throws Exception
				{
					file_name = StringHelper.ensureSlashAtTheEnd(Application.getInstance().getDirectory("app")) + "profile.txt";
					ProfileStorage.load(file_name);
				}
				public void show()
				{
					if (mErr == null)
					{
						AlertBox.showInfo(StringTable.mPropertiesProfilLoad, StringTable.mPropertiesProfilLoadInfo);
					}
					else
					{
						Log.logError(StringTable.mError_0142, mErr);
					}
				}
			});
		}
		else if (c instanceof CommandForCallback)
		{
			// The viewer is hidden first, which may raise the restart prompt, and the callback
			// runs afterwards with its stored context.
			CommandForCallback callback = (CommandForCallback)c;
			hide();
			callback.mCallback.onMenuItemSelected(callback.mCallbackContext);
		}
	}

	public void showDisplayable()
	{
		GuiMaster.getDefaultDisplay().setCurrent(this);		
	}
	
	/**
	 * Fills the form before making it current, so it never appears with another group's items.
	 */
	public void show(int groupId)
	{
		fill(mPropertyManager, groupId);
		GuiMaster.getDefaultDisplay().setCurrent(mPropertyForm);
	}
	
	/**
	 * While a restart-flagged change is pending, the exit prompt is shown instead of switching
	 * straight back to the canvas. The flag is then cleared, so the prompt appears once per batch
	 * of changes.
	 */
	public void hide()
	{
		if (mPropertyRequiringRestatChanged)
		{
			AlertBox.showInfoExit("Die von dir geänderten Einstellungen werden erst wirksam, wenn ape@map neu gestartet wird." +
					"\n\n" +
					"ape@map jetzt beenden?", 
					"Diese Änderung erfordert einen Neustart!", GuiMaster.getLayerCanvasDisplay(), true, true);
			mPropertyRequiringRestatChanged = false;
		}
		else
			GuiMaster.setLayerCanvasDisplay();
		if (mHideCallback != null)
		{
			mHideCallback.onMenuItemSelected(mHideCallbackContext);
			setHideCallback(null, null);
		}
	}
	
	/**
	 * A property whose loading throws is logged without UI and skipped, so one bad entry does not
	 * stop the rest of the group from showing.
	 */
	private void fill(PropertyManagerMe pm, int gId)
	{
		mLastGroupId = gId;
		initPropertyType();

		mPropertyForm.deleteAll();
		// The properties come from the manager passed in; show passes mPropertyManager.
		Enumeration e = pm.getProperties(gId);
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			try
			{
				PropertyTypeInfo ti = pm.getPropertyTypeInfo(key);
				String value = pm.getProperty(key);
				// Properties with FLAG_HIDDEN, and those that only have the manager's default type
				// info, are not shown.
				boolean hidden = (ti.mFlags & PropertyTypeInfo.FLAG_HIDDEN) != 0; 
				// A property that only has the manager's default type info is hidden, whatever its
				// flags say.
				if (ti == pm.mDefaultTypeInfo)
					hidden = true;
				if (!hidden)
					addProperty(ti, key, value);
			}
			catch (Exception ex)
			{
				Log.logErrorNoUi("Loading property \"" + key + "\" failed!", ex);
			}
		}
	}

	/**
	 * A reset asks for confirmation and then stores "" in a background task. On success the last
	 * group is refilled, so the item shows the new value. Answering No returns to the group list,
	 * not to the form.
	 */
	void removeProperty(final PropertyManagerMe pm, final String key)
	{
		AlertBox.showYesNo(key, "Willst du diese Eigenschaft wirklich zurückset" + "zen??", 
			new CommandListener()
			{
				public void commandAction(Command c, Displayable d)
				{
					if (c == AlertBox.YES)
					{
						Executor.exec(new UITask()
						{
							public void init() throws Exception
							{
								onPropertyChanged(key, "");
								pm.setProperty(key, "");
							}

							public void show()
							{
								if (mErr == null)
									PropertyViewerMe.this.show(mLastGroupId);
								else
									Log.logError("0046 Removing property @ failed!", mErr);
							}
						});
					}
					else
					{
						GuiMaster.getDefaultDisplay().setCurrent(PropertyViewerMe.this);
					}
				}
			});
	}


	/**
	 * Only items that implement IItemChanged react; they write their own new value.
	 */
	public void itemStateChanged(Item item)
	{
		if (item instanceof IItemChanged)
			((IItemChanged)item).changed();
	}
	
	/**
	 * A null value adds no item. A choice validator takes precedence over the declared type, so an
	 * integer with a choice validator shows as a popup. An editable boolean shows as a popup.
	 * Every other type shows as a text field.
	 */
	private void addProperty(PropertyTypeInfo ti, String key, String value)
	{
		if (value == null)
			return;
		String title = key;
		if (ti != null && ti.mTitle != null)
			title = ti.mTitle;
		
		if (ti.getValidator() != null && ti.getValidator() instanceof PropertyValidatorChoice)
		{
			mPropertyForm.append(new myChoiceValue(this, ti, key, title, value));
			return;
		}

		switch (ti.mType)
		{
			case PropertyTypeInfo.TYPE_BOOLEAN:
			{
				// FLAG_NO_EDIT marks a property as read-only. A read-only boolean is shown as a text
				// field holding the localized yes/no text, not as a popup.
				if ((ti.mFlags & PropertyTypeInfo.FLAG_NO_EDIT) == 0)
					mPropertyForm.append(new myBooleanValue(this, ti, key, title, value));
				else
				{
					if (value.equals("true"))
						mPropertyForm.append(new myStringValue(this, ti, key, title, 
								StringTable.mBooleanChoices[0]));
					else
						mPropertyForm.append(new myStringValue(this, ti, key, title, 
								StringTable.mBooleanChoices[1]));
				}
				break;
			}
			case PropertyTypeInfo.TYPE_STRING:
			case PropertyTypeInfo.TYPE_INTEGER:
			{
				mPropertyForm.append(new myStringValue(this, ti, key, title, value));
				break;
			}
			
			default:
				mPropertyForm.append(new myStringValue(this, ti, key, title, value));
				break;
		}
	}

	/**
	 * An inner class, so each item can reach the enclosing viewer's mPropertyManager and
	 * removeProperty; the item classes create it with viewer.new.
	 */
	class myPropertyBase
	{
		myPropertyBase(PropertyTypeInfo ti, String key, String title, String value)
		{
			mTypeInfo = ti;
			mPropertyName = key;
			mInitialValue = value;			
		}
		
		/**
		 * FLAG_NO_DELETE suppresses Reset. Info is offered only when the type has an info text.
		 * Choice and boolean items pass true, so they never get Reset.
		 */
		void addCommands(Item item, boolean withoutReset)
		{
			if (!withoutReset)
			{
				if ((mTypeInfo.mFlags & PropertyTypeInfo.FLAG_NO_DELETE) == 0)
					item.addCommand(CMD_RESET);
			}
			if (mTypeInfo.mInfo != null)
				item.addCommand(CMD_INFO);
		}
		
		/**
		 * Returns true when it handled Reset or Info, so callers can stop processing the command
		 * there.
		 */
		boolean processCommand(Command c, Item item)
		{
			if (c == CMD_RESET)
			{
				removeProperty(mPropertyManager, mPropertyName);
				return true;
			}
			if (c == CMD_INFO)
			{
				AlertBox.showInfo("Information \"" + mPropertyName + "\"", mTypeInfo.mInfo);
				return true;
			}
			return false;
		}

		String mPropertyName;
		PropertyTypeInfo mTypeInfo;
		String mInitialValue;
	}
	
	public interface IItemChanged
	{
		void changed();
	}
	
	/**
	 * The popup lists the validator's allowed values, and the selection starts at value2idx of the
	 * stored value.
	 */
	static class myChoiceValue extends ChoiceGroup implements ItemCommandListener, IItemChanged
	{
		public void commandAction(Command c, Item i)
		{
			 mBase.processCommand(c, i);
		}
		
		private final PropertyViewerMe viewer;
		myChoiceValue(PropertyViewerMe viewer, PropertyTypeInfo ti, String key, String title, String value)
		{
			super(title, ChoiceGroup.POPUP, ((PropertyValidatorChoice)ti.getValidator()).getAllowedValues(), null);
			this.viewer = viewer;
			mValidator = (PropertyValidatorChoice)ti.getValidator();
			mBase = viewer.new myPropertyBase(ti, key, title, value);
			setSelectedIndex(mValidator.value2idx(value), true);
			setItemCommandListener(this);
			mBase.addCommands(this, true);
		}
		
		public void changed()
		{
			int sel_idx = getSelectedIndex();
			String newVal;
			// Integer properties store the selected position and others store the option text. For
			// example, picking the third option of an integer choice stores "2".
			if (mBase.mTypeInfo.mType == PropertyTypeInfo.TYPE_INTEGER)
				newVal = "" + sel_idx;
			else
				newVal = mValidator.getAllowedValues()[sel_idx];
			try
			{
				viewer.onPropertyChanged(mBase.mPropertyName, newVal);
				viewer.mPropertyManager.setProperty(mBase.mPropertyName, newVal);
			}
			catch (Exception e)
			{
				Log.logError("0048 Setting property \"@\" to value \"@\" failed!\nError: @",
							 new String[] { mBase.mPropertyName, newVal }, e);
			}
		}
		
		myPropertyBase mBase;
		PropertyValidatorChoice mValidator;
	}

	/**
	 * Index 0 stands for "true" and index 1 for "false", following the order of
	 * StringTable.mBooleanChoices.
	 */
	static class myBooleanValue extends ChoiceGroup implements ItemCommandListener, IItemChanged
	{
		public void commandAction(Command c, Item i)
		{
			 mBase.processCommand(c, i);
		}
		
		private final PropertyViewerMe viewer;
		myBooleanValue(PropertyViewerMe viewer, PropertyTypeInfo ti, String key, String title, String value)
		{
			// Any stored value other than "true" preselects the second choice.
			super(title, ChoiceGroup.POPUP, StringTable.mBooleanChoices, null);
			this.viewer = viewer;
			mBase = viewer.new myPropertyBase(ti, key, title, value);
			if (value.equals("true"))
				setSelectedIndex(0, true);
			else
				setSelectedIndex(1, true);
			setItemCommandListener(this);
			mBase.addCommands(this, true);
		}
		
		public void changed()
		{
			int sel_idx = getSelectedIndex();
			String newVal = sel_idx == 0 ? "true" : "false";
			try
			{
				viewer.onPropertyChanged(mBase.mPropertyName, newVal);
				viewer.mPropertyManager.setProperty(mBase.mPropertyName, newVal);
			}
			catch (Exception e)
			{
				Log.logError("0048 Setting property \"@\" to value \"@\" failed!\nError: @",
							 new String[] { mBase.mPropertyName, newVal }, e);
			}
		}
		
		myPropertyBase mBase;
	}

	static class myStringValue extends TextField implements ItemCommandListener, IItemChanged
	{
		public void commandAction(Command c, Item i)
		{
			if (mBase.processCommand(c, i))
				return;
			
			// The edit dialog is numeric for integer properties. TYPE_FILE properties get no
			// dialog.
			if (c == CMD_EDIT && mBase.mTypeInfo.mType != PropertyTypeInfo.TYPE_FILE)
			{
				MyGetValueDialog dialog = new MyGetValueDialog("Neuer Wert", "Name", getString(), 128,
						mBase.mTypeInfo != null && mBase.mTypeInfo.mType == PropertyTypeInfo.TYPE_INTEGER ? TextField.NUMERIC : 0)
				{
					public void commandAction(Command cmd, Displayable displayable)
					{
						final String result = ((MyGetValueDialog)displayable).getResult();
						// Only OK with a non-null result goes on. The write runs on a ThreadLight,
						// and a value that fails validate is dropped without any message.
						if (cmd == CMD_OK && result != null)
						{
							new ThreadLight(StringHelper.replaceVariables("0047 Edit Property \"@\" failed!",
														 new String[] { mBase.mPropertyName}))
							{
								public void runProtected() throws Exception
								{
									if (mBase.mTypeInfo != null && mBase.mTypeInfo.validate(result))
									{
										myStringValue.this.setString(result);
										viewer.onPropertyChanged(mBase.mPropertyName, result);
										viewer.mPropertyManager.setProperty(mBase.mPropertyName, result);
									}
								}
							}.start();
						}
					}
				};
				dialog.showDisplayable();
			}
		}
		
		/**
		 * Runs on a ThreadLight labelled with the failure message. Empty text and values that fail
		 * validate are ignored, so the stored value stays as it was.
		 */
		public void changed()
		{
			new ThreadLight(StringHelper.replaceVariables("0047 Edit Property \"@\" failed!",
						 new String[] { mBase.mPropertyName}))
			{
				public void runProtected() throws Exception
				{
					String result = myStringValue.this.getString();
					if (mBase.mTypeInfo != null && result.length() > 0 && mBase.mTypeInfo.validate(result))
					{
						viewer.onPropertyChanged(mBase.mPropertyName, result);
						viewer.mPropertyManager.setProperty(mBase.mPropertyName, result);
					}
				}
			}.start();
		}
		
		myStringValue(PropertyViewerMe viewer, PropertyTypeInfo ti, String key, String title, String value)
		{
			// FLAG_NO_EDIT makes the field read-only. Its length is limited to 999 characters.
			super(title, value, 999,
					(ti.mFlags & PropertyTypeInfo.FLAG_NO_EDIT) != 0 ? TextField.UNEDITABLE : 0);
			this.viewer = viewer;
			mBase = viewer.new myPropertyBase(ti, key, title, value);
			setItemCommandListener(this);
			// Integer fields switch to DECIMAL but keep the UNEDITABLE bit. A read-only integer
			// thus ends up as DECIMAL | UNEDITABLE, not as an editable number.
			if (ti != null && ti.mType == PropertyTypeInfo.TYPE_INTEGER)
				setConstraints(TextField.DECIMAL | (getConstraints() & TextField.UNEDITABLE));
			// Text fields are the only items that pass false, so Reset can be offered here, unless
			// FLAG_NO_DELETE is set.
			mBase.addCommands(this, false);
		}
		
		final PropertyViewerMe viewer;
		myPropertyBase mBase;
	}
}
