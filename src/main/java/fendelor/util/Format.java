/*
 * Declares one method that turns any object into a String.
 */
package fendelor.util;

public interface Format {

    public String parseObject(Object o);
}
