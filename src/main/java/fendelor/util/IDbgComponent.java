/*
 * Declares one setter that takes a named property value as an Object.
 */
package fendelor.util;

public interface IDbgComponent {

    public void dbgSetProperty(String propertyName, Object property);
}
