/*
 * Declares comparing this object with another; Executor.removeItemPraedicate removes the first
 * queued task where this returns zero.
 */
package fendelor.util;

public interface ICompareable {

    public int compareTo(Object o);
}
