/*
 * Declares a callback, allowed to throw, that gets a changed property's name.
 */
package fendelor.util;

public interface IPropertyListener {

    public void propertyChanged(String propertyName) throws Exception;
}
