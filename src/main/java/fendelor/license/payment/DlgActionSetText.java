/*
 * Action that writes a value into a dialog text field. The field is found by id in mDlg, and the
 * value passes through replaceVariables first. If no matching text field exists, nothing happens.
 */
package fendelor.license.payment;

class DlgActionSetText extends DlgActionBase
{

	private String mTarget;
	private String mValue;

	public DlgActionSetText(String aTitle, String aTarget, String aValue)
	{		super();
		mTitle = aTitle;
		mTarget = aTarget;
		mValue = aValue;
	}

	public void runThrow() throws Exception
	{
		DlgForm.IDlgItem item=mDlg.findDlgItem(mTarget);
    if (item!=null && item instanceof DlgForm.DlgTextField)
				((DlgForm.DlgTextField)item).setString(replaceVariables(mValue));
	}
}
