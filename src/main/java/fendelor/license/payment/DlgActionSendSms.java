/*
 * Action that sends a message through NmsManager. Both the message text and the phone number pass
 * through replaceVariables first. The help string explains which setting to check if sending
 * fails.
 */
package fendelor.license.payment;

import fendelor.nms.NmsManager;

class DlgActionSendSms extends DlgActionBase
{
	private String mMessage;

	private String mPhoneNr;

	public DlgActionSendSms(String aTitle, String aMessage, String aPhoneNr)
	{
		mTitle = aTitle;
		mMessage = aMessage;
		mPhoneNr = aPhoneNr;
		mErrorHelpString = "0166 Bitte stelle sicher, dass \"Eigenschaften=>Kommunikation=>NMS verwenden\" auf  \"ein\" gesetzt ist, und dass die Programmrechte korrekt gesetzt sind.";
	}
	
	public void runThrow() throws Exception
	{
		NmsManager.getInstance().sendMessage(replaceVariables(mMessage), replaceVariables(mPhoneNr), false);
	}
}
