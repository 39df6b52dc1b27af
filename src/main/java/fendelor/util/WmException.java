package fendelor.util;

/**
 * The program's checked exception; an "@" in the message is filled by the parameter.
 */
public class WmException extends Exception
{
	public WmException(String message)
	{
		super(message);
	}

	public WmException(String message, String param)
	{
		super(StringHelper.replaceVariables(message, new String[] { param }));
	}
}
