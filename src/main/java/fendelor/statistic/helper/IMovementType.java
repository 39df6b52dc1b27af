/*
 * Exposes one query that returns the current movement category as an int.
 */
package fendelor.statistic.helper;

public interface IMovementType {
	
	public int getMovementType();

}
