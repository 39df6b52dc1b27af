/*
 * Base for actions that dialogs run, such as sending a message or setting a field. run calls
 * runThrow and turns any exception into a RuntimeException whose text combines the title, the help
 * string and the original message.
 */
package fendelor.license.payment;

import fendelor.util.MyHashtable;
import fendelor.util.StringHelper;

abstract class DlgActionBase extends StringHelper implements Runnable
{
	
	protected String mTitle;

	public String getVariable(String aName)
	{
		return mHash.getString(aName);
	}
	
	protected String mErrorHelpString = "";

	/**
	 * mDlg and mHash are not set here. They must be assigned before run or getVariable, which read
	 * mHash.
	 */
	public DlgForm mDlg;
	public MyHashtable mHash;

	public void run()
	{
    try
    {
        runThrow();
    }
    catch (Exception e)
    {
				String msg="0165 Beim Ausführen von  \""+mTitle+"\"\n"+mErrorHelpString;
        if (e.getMessage()!=null)
        	msg+= e.getMessage();
        throw new RuntimeException(msg);
    }
	}

	public abstract void runThrow() throws Exception;
}
