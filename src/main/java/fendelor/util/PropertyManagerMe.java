/*
 * Keeps named string properties in memory and mirrors each one as a "key@value" record in a MIDP
 * record store. The constructor loads every record into the map and keeps its record id, so
 * setProperty can overwrite that same record later. Type info is attached separately through
 * setPropertyTypeInfo; it drives the typed getters, group filtering in getProperties and change
 * listeners. getInstance returns one shared instance on the "properties" store, and each write
 * opens and closes the store around the change.
 */
package fendelor.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import fendelor.gui.AlertBox;

public class PropertyManagerMe
{
	/**
	 * Separates key from value in each stored record; loading expects exactly two parts per
	 * record.
	 */
	static final char mSeperator = '@';
	private Hashtable mProperties = new MyHashtableKeepOrder();
	
	private static PropertyManagerMe mInstance = null;
	private String mRecordStoreName = null;
	
	public PropertyTypeInfo mDefaultTypeInfo = new PropertyTypeInfo();
	
	private String mTitel = null;
	
	// Cached values of the info pane lines
	public static String mCache_Info_pane_line_1 = null;
	public static String mCache_Info_pane_line_2 = null;
	
	// Listener that asks for a restart after the property was changed
	public static final IPropertyListener EXIT_REQUESTED = new IPropertyListener()
	{
		public void propertyChanged (String theKey)
			throws Exception
		{
			AlertBox.showInfoExit (theKey, "Diese Änderung erfordert einen Neustart!");
		}
	};
	
	public static void initStatic()
	{ 
	}	
	
	/**
	 * Called on each set and on load, so the two static info pane caches hold the latest value for
	 * those keys.
	 */
	private void onSetProperty (String theKey, String theValue)
	{
		if (theKey.equals ("Info pane line 1"))
		{
			mCache_Info_pane_line_1 = theValue;
		}
		else
		if (theKey.equals ("Info pane line 2"))
		{
			mCache_Info_pane_line_2 = theValue;
		}
	}
	
	public static PropertyManagerMe getInstance ()
		throws Exception
	{
		// Created on the first call; the constructor throws if the store cannot be opened or a
		// record cannot be parsed.
		if (mInstance == null) mInstance = new PropertyManagerMe ("Eigenschaften", "properties");
		return mInstance;
	}
	
	public String getTitel ()
	{
		return mTitel;
	}
	
	public PropertyManagerMe (String theTitel, String theMetaDataName)
		throws Exception
	{
		mTitel = theTitel;
		mRecordStoreName = theMetaDataName;
		
		// true creates the store if it is missing; finally closes it even when loading fails.
		RecordStore aRs = RecordStore.openRecordStore (mRecordStoreName, true);
		
		try
		{
			loadFromRecordStore (aRs);
		}
		catch (Exception e){throw e;}
		finally
		{
			aRs.closeRecordStore();
		}
	}
	
	private PropertyEntry getPropertyEntry (String theKey)
		throws Exception
	{
		return (PropertyEntry) mProperties.get (theKey);
	}
	
	// If value not found, null is returned
	public String getProperty (String theKey)
		throws Exception
	{
		PropertyEntry aPropEntry = getPropertyEntry (theKey);

		if (aPropEntry != null)
		{
			return aPropEntry.mString;		
		}

		return null;
	}
	
	// If value not found or not a number, 0 is returned
	public int getPropertyInt (String theKey)
		throws Exception
	{
		PropertyEntry aPropEntry = getPropertyEntry (theKey);
		
		if (aPropEntry != null)
		{
			// Untyped entries skip the check; a typed entry of another type throws instead of
			// returning 0.
			if ((aPropEntry.mTypeInfo != null) && (aPropEntry.mTypeInfo.mType != PropertyTypeInfo.TYPE_INTEGER))
			{
				throw new Exception ("getPropertyInt(\"" + theKey + "\") - Invalid type, Integer expected, found: " + aPropEntry.mTypeInfo.getTypeString());
			}
			if (aPropEntry.equals (""))
				return 0;
			try
			{
				// Non-numeric text yields 0, e.g. "12" gives 12 but "abc" gives 0.
				return Integer.parseInt (aPropEntry.mString);
			}
			catch (Exception e)
			{
				return 0;
			}
		}
		return 0;
	}	

	public int getPropertyColor (String theKey)
		throws Exception
	{
		PropertyEntry aPropEntry = getPropertyEntry (theKey);
		
		if (aPropEntry != null)
		{
			// Color properties carry TYPE_INTEGER because PropertyTypeInfo rewrites TYPE_COLOR to
			// it.
			if ((aPropEntry.mTypeInfo != null) && (aPropEntry.mTypeInfo.mType != PropertyTypeInfo.TYPE_INTEGER))
			{
				throw new Exception ("getPropertyColor(\"" + theKey + "\") - Invalid type, Color expected, found: " + aPropEntry.mTypeInfo.getTypeString());
			}
						
			if ((aPropEntry.mString != null) && (!aPropEntry.mString.equals("")))
			{
				try
				{
					// The stored value is an index into the color table; e.g. "3" gives the fourth
					// color, while "9" or unparsable text falls back to index 0.
					return PropertyTypeInfo.idx2color (Integer.parseInt (aPropEntry.mString));
				}
				catch (Exception e)
				{
					return PropertyTypeInfo.idx2color (0);
				}
			}		
			else
				return PropertyTypeInfo.idx2color (0);
		}
		else return PropertyTypeInfo.idx2color (0);
	}
	
	public boolean getPropertyBool (String theKey)
		throws Exception
	{
		PropertyEntry aPropEntry = getPropertyEntry (theKey);
		
		if (aPropEntry != null)
		{
			if ((aPropEntry.mTypeInfo != null) && (aPropEntry.mTypeInfo.mType != PropertyTypeInfo.TYPE_BOOLEAN))
			{
				throw new Exception ("getPropertyInt(\"" + theKey + "\") - Invalid type, Integer expected, found: " + aPropEntry.mTypeInfo.getTypeString());
			}			
			// Only the exact text "true" counts; "TRUE" or "1" give false.
			return "true".equals(aPropEntry.mString);
		}
		return false;
	}	
	
	public void setProperty (String theKey, String theValue)
		throws Exception
	{
		setProperty (theKey, theValue, true);
	}
	
	public void setProperty (String theKey, String theValue, boolean theNotifyValueChanged)
		throws Exception
	{
		// The cache is updated before the store is written, so it changes even if the write then
		// fails.
		onSetProperty (theKey, theValue);
		
		byte [] aBytes = (theKey + mSeperator + theValue).getBytes();
		
		int aIndex = -1;

		PropertyEntry aPropEntry = (PropertyEntry) mProperties.get (theKey);
		
		RecordStore aRs = RecordStore.openRecordStore (mRecordStoreName, true);
		
		try
		{
			if (aPropEntry != null)
			{
				// Entries created by setPropertyTypeInfo have index -1 and no record, so they get
				// a new record whose id is kept for later overwrites.
				if (aPropEntry.mIndex >= 0)
				{
					aRs.setRecord (aPropEntry.mIndex, aBytes, 0, aBytes.length);
				}
				else
				{
					aPropEntry.mIndex = aRs.addRecord (aBytes, 0, aBytes.length);		
				}
				
				aPropEntry.mString = theValue;
				
				// Listeners fire only for keys already in the map, so a brand-new key set here
				// never notifies anyone.
				if ((aPropEntry.mTypeInfo != null) && (aPropEntry.mTypeInfo.mListener != null) && (theNotifyValueChanged))
				{
					aPropEntry.mTypeInfo.mListener.propertyChanged (theKey);
				}
			}
			else
			{			
				aIndex = aRs.addRecord (aBytes, 0, aBytes.length);		
				
				// New keys are stored without type info, so typed getters skip their type check
				// until setPropertyTypeInfo is called.
				mProperties.put (theKey, new PropertyEntry (theValue, aIndex));
			}
		}
		catch (Exception e){throw e;}
		finally
		{
			aRs.closeRecordStore();
		}
	}	
	
	/**
	 * An existing key keeps its stored value and only gets the new type info; theDefaultValue is
	 * used only for a key not yet in the map.
	 */
	public void setPropertyTypeInfo (String theKey, String theDefaultValue, PropertyTypeInfo theTypeInfo)
			throws Exception
	{
		PropertyEntry aEntry = (PropertyEntry) mProperties.get (theKey);
		
		if (aEntry != null)
		{
			aEntry.mTypeInfo = theTypeInfo;
		}
		else
		{
			mProperties.put (theKey, new PropertyEntry (theTypeInfo));
			((PropertyEntry) mProperties.get (theKey)).mTypeInfo = theTypeInfo;
		
			if (theDefaultValue != null)
			{
				// Runs through the existing-entry branch of setProperty, which adds the record and
				// keeps its id, with notification off.
				setProperty (theKey, theDefaultValue, false);
			}
		}
	}
	
	// Get cached PropertyTypeInfo structure, or the default one if none is set
	public PropertyTypeInfo getPropertyTypeInfo (String theKey)
	{
		PropertyEntry aEntry = (PropertyEntry) mProperties.get (theKey);
		
		if ((aEntry != null) && (aEntry.mTypeInfo != null))
			return aEntry.mTypeInfo;
		else
			return mDefaultTypeInfo;
	}
	
	// Get list of properties of which you can call getPropertyTypeInfo() to have all details
	public Enumeration getProperties ()
	{
		return mProperties.keys();
	}
	
	// Get filtered list of properties of which you can call getPropertyTypeInfo() to have all details
	public Enumeration getProperties (int theMask)
	{
		// GRP_ANY returns every key unfiltered; any other mask keeps keys whose group shares at
		// least one bit, e.g. mask 0x0A keeps groups 0x02 and 0x08 but never GRP_NO (0).
		if (theMask == PropertyTypeInfo.GRP_ANY)
		{
			return getProperties ();
		}
		else
		{
			Vector aProps = new Vector ();
			Enumeration aPropEnum = getProperties ();
			
			while (aPropEnum.hasMoreElements())
			{
				try
				{
					String aPropName = (String) aPropEnum.nextElement();
					
					PropertyTypeInfo aTypeInfo = getPropertyTypeInfo (aPropName);
					
					if ((aTypeInfo != null) && ((aTypeInfo.mGroupId & theMask) != 0))
					{
						aProps.addElement (aPropName);
					}
				}
				catch (Exception e)
				{
					// A failing key is logged and skipped; the remaining keys are still returned.
					Log.logErrorNoUi ("PropertyManager.getProperties() " + e);
				}
			}
			
			return aProps.elements();	
		}	
	}
	
	private void loadFromRecordStore (RecordStore theRs)
		throws Exception
	{		
		// Clearing first makes the store the only source after loading; any type info attached
		// earlier is dropped.
		mProperties.clear();

		// Null filter and comparator enumerate all records in no defined order; true keeps the
		// enumeration tracking store changes.
		RecordEnumeration aRe = theRs.enumerateRecords (null, null, true);
		
		while (aRe.hasNextElement())
		{
			int aRecordId = aRe.nextRecordId();
			
			byte [] aData = theRs.getRecord (aRecordId);
			
			String [] aSplittedString = StringHelper.split2 (new String (aData), mSeperator);
			
			if (aSplittedString.length != 2)
			{
				// A malformed record aborts loading and therefore the constructor.
				throw new RuntimeException ("PropertyManagerMe - parser error, length:" + aSplittedString.length);
			}
			
			// The record id becomes the entry index, so setProperty overwrites this record instead
			// of adding another.
			mProperties.put (aSplittedString[0], new PropertyEntry (aSplittedString[1], aRecordId));
			
			onSetProperty (aSplittedString[0], aSplittedString[1]);			
		}
	} 
}
