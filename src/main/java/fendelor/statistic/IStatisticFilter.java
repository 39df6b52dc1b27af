package fendelor.statistic;

/**
 * A filter checks one watched value, int or float, and returns true when it matches.
 */
public interface IStatisticFilter
{
	/**
	 * Method checkIntValue
	 * checks the watching value and returns
	 * true if there is a filter-matching
	 * else false
	 * @param value
	 * @return boolean
	 */
	public boolean checkIntValue(int value);
	
	
	/**
	 * Method checkFloatValue
	 * checks the watching value and returns
	 * true if there is a filter-matching
	 * else false
	 * @param value
	 * @return boolean
	 */
	public boolean checkFloatValue(float value);
}
