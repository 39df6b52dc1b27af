package fendelor.statistic;

/**
 * Interface IStatisticListener Listener interface to get important change to
 * Statistics.
 * 
 */
public interface IStatisticListener
{
   /**
    * Called after every enabled statistic value has processed a location update.
    */
   public void notifyStatisticValueChange();
}
