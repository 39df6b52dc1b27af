/*
 * Adapts a RunnableWithParams to Runnable by storing one parameter and passing it on run; a null
 * target makes run do nothing.
 */
package fendelor.util;

public class Runnable2RunnableWithParams
implements Runnable
{
	public RunnableWithParams mRunnableWithParams;
	public Object mParam;
	
	public Runnable2RunnableWithParams (RunnableWithParams theRunnableWithParams, Object theParam)
	{
		mRunnableWithParams = theRunnableWithParams;
		mParam = theParam;		
	}

	public void run()
	{
		if (mRunnableWithParams != null)
			mRunnableWithParams.run (mParam);
	}
}
