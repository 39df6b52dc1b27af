/*
 * Checked exception that carries only a message text.
 */
package fendelor.protocol;

public class ProtocolLightWeightException extends Exception
{
    public ProtocolLightWeightException(String msg)
    {
        super(msg);
    }
}
