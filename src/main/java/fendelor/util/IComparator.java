/*
 * Declares a two-argument comparison of objects that returns an int.
 */
package fendelor.util;

public interface IComparator {

    public int compare(Object o1, Object o2);
}
