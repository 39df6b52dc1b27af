/*
 * Saves and restores a profile as a plain text file split into sections: one header line starts
 * the template section, another starts the properties section, and each later line belongs to the
 * last header seen. load walks the lines inside an anonymous FileIo subclass, rebuilding templates
 * and applying property values. store writes the sections selected by a bit mask through another
 * subclass. Both use PropertyManagerMe.getInstance, so the first call also opens and loads the
 * property record store.
 */
package fendelor.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

import fendelor.io.BufferedReader;
import fendelor.io.FileIo;
import fendelor.nms.NMS;

public class ProfileStorage {
	/**
	 * Bits for the store mask; FLAG_ALL (0x03) selects both sections at once.
	 */
	public final static int FLAG_PROPERTIES = 0x01;
	public final static int FLAG_NMS_TPL = 0x02;
	
	public final static int FLAG_ALL = 0x03;
	
	private static String SECTION_PROPERTIES = "---properties---";
	private static String SECTION_NMS_TPL = "---nms-tpl---";
	
	public static void load(String theFileName)
	throws Exception
	{
		new FileIo (theFileName,
			       1)
		{
			protected void process (InputStream theIs, OutputStream theOs, Object theParam)
			throws Exception
			{
				// Zero means no header has been read yet, so lines before the first header are
				// ignored.
				int aCurrentSection = 0;
				BufferedReader aReader = new BufferedReader (theIs);
				
				while (true)
				{
					String aLine = aReader.readLine();
					if (aLine == null) break;
					
					if (aLine.equals (SECTION_NMS_TPL))
					{
						aCurrentSection = FLAG_NMS_TPL;
						NMS.deleteAll (256);
						continue;
					}
					
					if (aLine.equals (SECTION_PROPERTIES))
					{
						aCurrentSection = FLAG_PROPERTIES;
						continue;
					}
					
					if (aCurrentSection == FLAG_NMS_TPL)
					{
						NMS aNewNms = new NMS (aLine);
						// A template line that fails to save is reported and skipped, so the rest
						// of the file still loads.
						try
						{
							aNewNms.save();
						}
						catch (Exception e){e.printStackTrace();}
					}
					else
					if (aCurrentSection == FLAG_PROPERTIES)
					{
						String [] aSplitted = StringHelper.split (aLine, '=', 2);					
						// Lines that do not yield exactly a key and a value are ignored.
						if ((aSplitted != null) && (aSplitted.length == 2))
						{
							String aOld = PropertyManagerMe.getInstance().getProperty (aSplitted[0]);		
							
							// Skipping equal values avoids a record write and a listener call for
							// an unchanged setting.
							if ((aOld != null) && (aOld.equals(aSplitted[1]))) continue; // old value and new value same, nothing todo!
							
							PropertyTypeInfo aInfo = PropertyManagerMe.getInstance().getPropertyTypeInfo (aSplitted[0]);
							// Keys with no registered type info get the default info, whose group
							// is GRP_NO, so unknown or unregistered keys in the file are never
							// applied.
							if ((aInfo != null) && (aInfo.mGroupId != PropertyTypeInfo.GRP_NO))
							{
								PropertyManagerMe.getInstance().setProperty (aSplitted[0], aSplitted[1]);
							}
						}
					}
				}
			}
		}.process();
	}
	
	public static void store (String theFileName, int theFlag)
	throws Exception
	{
		new FileIo (theFileName,
			       3)
		{
			protected void process (InputStream theIs, OutputStream theOs, Object theParam)
			throws Exception
			{
				PrintStream aOut = new PrintStream (theOs);
				
				// Templates are written before properties, but load accepts the sections in any
				// order.
				if ((theFlag & FLAG_NMS_TPL) > 0)
				{
					aOut.println (SECTION_NMS_TPL);
					NMS aNms [] = NMS.load ();
					
					for (int i=0; i<aNms.length; i++)
					{
						if (aNms[i].isTemplate ())
						{
							aOut.println (aNms[i].toString (true, false));
						}
					}
				}

				if ((theFlag & FLAG_PROPERTIES) > 0)
				{
					// The mask 0x00FFFFFF is not GRP_ANY, so getProperties filters by group and
					// leaves out keys whose group shares no bit with it, including all GRP_NO keys
					// that load would refuse anyway.
					Enumeration aProps = PropertyManagerMe.getInstance().getProperties (0x00FFFFFF);
					
					if (aProps != null)
					{
						aOut.println (SECTION_PROPERTIES);
						while (aProps.hasMoreElements())
						{
							String aPropName = (String) aProps.nextElement();
							String aPropValue = PropertyManagerMe.getInstance().getProperty (aPropName);
													
							// Keys registered without a default have a null value and are not
							// written.
							if (aPropValue != null)	aOut.println (aPropName + "=" + aPropValue);						
						}
					}					
				}				
			}
		}.process();
	}
}
