/*
 * Parses the server's XML reply with SAX into dialog forms and a property table, then shows those
 * dialogs in order. During parsing, startElement and endElement share the builder fields
 * curDialog, curChoice and curActions. These require nesting: option inside select, select, input,
 * text and action lists inside dialog, and action inside preactions or postactions. After parsing,
 * show steps through mDialogs and reports the outcome to the caller's IDialogFinished.
 */
package fendelor.license.payment;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import fendelor.util.MyHashtable;

public class ApemapLicenseResponse extends DefaultHandler
implements IDialog
{
	/**
	 * Completed dialogs in document order. Each one is added only when its closing tag is seen.
	 */
	private Vector/*of DlgForm*/ mDialogs = new Vector<>();
	/**
	 * Index of the dialog show is displaying. It advances only when a dialog finishes with command
	 * 0 and is never reset, so a later show call resumes at the current dialog.
	 */
	private int mCurDialogIdx = 0;
	public MyHashtable mProperties = new MyHashtable();

	public MyHashtable getProperties()
	{
		return mProperties;
	}

	public ApemapLicenseResponse(InputStream aResponse) throws Exception
	{
		  fill(aResponse);
	}

	public int getDialogCount()
	{
		return mDialogs.size();
	}

	/**
	 * With no dialogs, size()-1 is -1, so the index 0 passes the check and only the "last"
	 * property decides the result.
	 */
	public boolean isLast()
	{
		if (mCurDialogIdx >= mDialogs.size()-1)
			return mProperties.getString("last").equals("true");
		return false;
	}
	
	/**
	 * curDialog is null once parsing ends and is set again only by show, so cancel and onMoreData
	 * act only after show has run.
	 */
	public void cancel()
	{
		if (curDialog!=null)
			curDialog.hide();
	}

	public void onMoreData(MyHashtable aHash)
	{
		if (curDialog!=null)
			curDialog.onMoreData(aHash);
	}

	public String getTransactionId()
	{
		return (String)mProperties.get("transactionid");
	}

	private void fill(InputStream aStream) throws Exception
	{
		// The parser calls this object's startElement and endElement while the constructor runs,
		// so all dialogs and properties exist when construction returns.
		SAXParserFactory.newInstance().newSAXParser().parse(aStream, this);
	}

	/**
	 * External entities are never loaded, they resolve to empty content
	 */
	public InputSource resolveEntity(String aPublicId, String aSystemId)
	{
		return new InputSource(new StringReader(""));
	}
	
	private DlgForm curDialog = null;
	public void startElement(String uri, String localName, String name,	Attributes attributes)
	{
		// Uses the qualified name, and falls back to localName when the parser leaves the
		// qualified name empty.
		if (name == null || name.length() == 0 )
			name = localName;          //handle null pointer
		if (name.equals("dialog"))
		{
			String type = attributes.getValue("type");
			if (type!=null && type.equals("WaitForLicense"))
			{
				curDialog= new DlgFormWaitForLicense(attributes.getValue("id"), attributes.getValue("title"), attributes.getValue("timeout"));
			}
			else
			{
				curDialog = new DlgForm(attributes.getValue("id"), attributes.getValue("title"));
			}
		}
		else if (name.equals("select"))
		{
			String t=attributes.getValue("type");
			// Maps the select type to a numeric kind. "popup" gives 4, "multiple" gives 2, and a
			// missing or other value stays 1.
			int type=1;			// single selection
			if (t != null)
			{
				if (t.equals("popup"))
					type = 4;
				if (t.equals("multiple"))
					type = 2;
			}
			curChoice = new DlgForm.DlgChoice(attributes.getValue("id"), attributes.getValue("title"), type, attributes.getValue("shorttitle"));
		}
		else if (name.equals("option"))
		{
			String na=attributes.getValue("notallowed");
			// Adds the option to the open select. notallowed="true" marks the option as disabled.
			curChoice.append(new DlgForm.DlgChoiceOption(attributes.getValue("id"), attributes.getValue("text"), /*disabled*/na!=null && na.equals("true")));
		}
		else if (name.equals("input"))
		{
			curDialog.append(new DlgForm.DlgTextField(attributes.getValue("id"), attributes.getValue("title"), attributes.getValue("text"), attributes.getValue("expectedvalue"), attributes.getValue("shorttitle")));
		}
		else if (name.equals("text"))
			curDialog.append(attributes.getValue("text"));

		else if (name.equals("preactions"))
		{
			// Starts a fresh action list. Action elements outside preactions or postactions find
			// curActions null and are ignored.
			curActions = new Vector();
		}
		else if (name.equals("postactions"))
			curActions = new Vector();
		else if (name.equals("action"))
		{
			if (curActions != null)
			{
				String t=attributes.getValue("type");
				DlgActionBase action=null;
				// Only "settext" and "sendsms" create actions. Any other type leaves action null,
				// and the element is dropped.
				if (t.equals("settext"))
					action = new DlgActionSetText(attributes.getValue("title"), attributes.getValue("target"), attributes.getValue("value"));
				else if (t.equals("sendsms"))
					action = new DlgActionSendSms(attributes.getValue("title"), attributes.getValue("message"), attributes.getValue("phonenr"));
				if (action!=null)
					curActions.addElement(action);
			}
		}
		else if (name.equals("property"))
		{
			mProperties.put(attributes.getValue("name"), attributes.getValue("value"));
		}
	}

	private DlgForm.DlgChoice curChoice = null;
	private Vector/*of DlgActionBase*/ curActions = null;
	
	public void endElement(String uri, String localName, String name)
	{
		if (name == null || name.length() == 0 )
			name = localName;          //handle null pointer
		if (name.equals("dialog"))
		{
			// A dialog joins mDialogs only here, so dialogs that are never closed are never shown.
			mDialogs.addElement(curDialog);
			curDialog = null;
		}
		else if (name.equals("select"))
		{
			curDialog.append(curChoice);
			curChoice = null;
		}
		else if (name.equals("preactions"))
		{
			// The collected list replaces the dialog's pre-action list and is then detached, so
			// the next action block starts clean.
			curDialog.mPreActions = curActions;
			curActions = null;
		}
		else if (name.equals("postactions"))
		{
			curDialog.mPostActions = curActions;
			curActions = null;
		}
	}

	/**
	 * Text content is ignored because every value the reply carries is read from attributes.
	 */
	public void characters(char[] aCh, int aStart, int aLength)
	{
	}

	/**
	 * Shows the dialogs one after another
	 * @param aCallback
	 * @param aHash
	 */
	public void show(final IDialogFinished aCallback, final MyHashtable aHash)
	{
		// With no dialogs, the caller is told at once that the step finished, with command 0.
		if (mDialogs.size()==0)
		{
			aCallback.onDialogFinished(0, aHash);
			return;
		}
		curDialog = (DlgForm)mDialogs.elementAt(mCurDialogIdx);
		this.curDialog.show(new IDialogFinished ()
		{
			public void onDialogFinished(int aCmd, MyHashtable aCollectedData)
			{
				switch (aCmd)
				{
					case 0:
					 // After a dialog finishes with command 0, show runs again for the next
					 // dialog. After the last one, the caller receives 0 together with the
					 // original aHash rather than the dialog's data.
					 mCurDialogIdx++;
					 if (mCurDialogIdx < mDialogs.size())
					 {
							ApemapLicenseResponse.this.show(aCallback, aHash);
							break;
					 }
					 aCallback.onDialogFinished(0, aHash);
					 break;
					// Commands 1 and 2 pass the dialog's collected data to the caller without
					// advancing the index.
					case 1:
						aCallback.onDialogFinished(1, aCollectedData);
						break;
					case 2:
						aCallback.onDialogFinished(2, aCollectedData);
						break;

				}

			}

		}, aHash);

	}

}
