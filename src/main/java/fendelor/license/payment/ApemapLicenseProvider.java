package fendelor.license.payment;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import fendelor.gui.GuiMaster;
import fendelor.util.Executor;
import fendelor.util.Log;
import fendelor.util.MyHashtable;
import fendelor.util.UITask;

public class ApemapLicenseProvider extends UITask implements IDialogFinished
{
	private TransportLayer mTransport = new TransportLayer();
	private String mContentId;
	private String mResponseData;
	private String mTransactionId;
	private ApemapLicenseResponse mResponsePending;			// response that is waiting for more data
	
	public void startGetLicense(String aContentId)
	{
		reset();
		mContentId = aContentId;
		Executor.exec(this);
	}

	public void create()
	{
		GuiMaster.getDefaultDisplay().setTicker("Suche Lizenzen...");
	}

	public void init() throws Exception
	{
		ApemapLicenseRequest request = new ApemapLicenseRequest("lic.create.step");
		request.setContentId(mContentId);
		if (mTransactionId != null)
			request.setTransactionId(mTransactionId);
		if (mResponse!=null)
			transferProperties(mResponse.mProperties, request.getProperties(), false);			// append new set variables (like from input fields) to newest request!

		StringBuffer sb = new StringBuffer();
		request.toXml(sb);
		mResponseData = mTransport.sendData(sb.toString());
		
	}
	
	private ApemapLicenseResponse mResponse;

	public void show()
	{
		try
		{
			GuiMaster.getDefaultDisplay().setCurrent(null);
			if (mErr!=null)
				throw mErr;

			ByteArrayInputStream r = new ByteArrayInputStream(mResponseData.getBytes());
			ApemapLicenseResponse response = new ApemapLicenseResponse(r);
			if (mTransactionId == null)
				mTransactionId = response.getTransactionId();
			if (response.getDialogCount()>0)
			{
				mResponse = response;
				if (mResponsePending != null)
				{
					mResponsePending.cancel();
					mResponsePending = null;
				}
				mResponse.show(this, mResponse.mProperties);
			}
			else
			{
				if (mResponsePending != null)
					mResponsePending.onMoreData(response.getProperties());
			}
		}
		catch (Throwable e)
		{
			Log.logError("0164 Fehler beim Lizenz beziehen!", e);
		}
	}

	public void onDialogFinished(int aCmd, MyHashtable aCollectedData)
	{
		if (aCollectedData != null)
		{
			if (aCollectedData.get("error") != null)
			{
				Log.logError("Abgebrochen!");
				return;
			}
			if (mResponse.isLast())
				return;		// done successfully
		}
		switch (aCmd)
		{
			case 0:
			{			// dialogs finished -> continue the session with the server
				mResponsePending = null;
				reset();
				Executor.exec(this);
				break;
			}
			case 2:
			{			// long running task started (e.g. waiting for a license)
				mResponsePending = mResponse;			// store it and wait for more data from server!
				reset();			// quit this task
				Executor.exec(this);
				break;
			}
		}
	}
	
	/**
	 * Adds all key-value pairs from source that are not inside target to target. Other can be overwriten or not
	 * @param aSource
	 * @param aTarget
	 * @param aOverwrite
	 */
	public void transferProperties(MyHashtable aSource, MyHashtable aTarget,	boolean aOverwrite)
	{
		Enumeration enm = aSource.keys();
		while (enm.hasMoreElements())
		{
			Object key = enm.nextElement();
			Object val = aSource.get(key);
			if (aTarget.get(key)!=null)
			{
				if (aOverwrite)
				{
					aTarget.remove(key);
					aTarget.put(key, val);
				}
			}
			else
				aTarget.put(key, val);
		}
	}
}
