/*
 * IOException carrying a failed request's HTTP status in mErrorCode.
 */
package fendelor.io;

import java.io.IOException;

public class HttpException extends IOException
{
	public int mErrorCode;
	
	public HttpException(int errorCode, String message)
	{
		super(message);
		mErrorCode = errorCode;
	}
}
