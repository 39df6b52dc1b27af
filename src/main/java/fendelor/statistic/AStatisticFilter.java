/*
 * Defines one sentinel value, in int, float and long form.
 */
package fendelor.statistic;

public abstract class AStatisticFilter
{
	protected static final int UNDEFINED = -333333333;
	protected static final float UNDEFINED_FLOAT = -333333333f;
	protected static final long UNDEFINED_LONG = -333333333;		
}
