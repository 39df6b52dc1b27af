package fendelor.util;

/**
 * Diese Schnittstelle beschreibt ein Objekt, das in einem String-String lesbar,
 * bzw. wieder ladbar ist.
*/
public interface IMySerialize {

    /**
     * fromString is meant to read back what toString writes, and may throw.
     */
    public String toString();

    public void fromString(String properties) throws Exception;
}
