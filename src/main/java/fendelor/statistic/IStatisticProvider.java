package fendelor.statistic;

import fendelor.apps.common.ITrack;

/**
 * interface to provide various types of statistic values
 * 
 */
public interface IStatisticProvider
{
   /**
    * Method addListener
    * 
    * @param sListener
    */
   public void addListener(IStatisticListener sListener);


   /**
    * Method removeListener
    * 
    * @param sListener
    */
   public void removeListener(IStatisticListener sListener);


   /**
    * Method getStatistcValues
    * 
    * @param type
    * 
    * @return Object[]
    */
   public Object[] getStatistcValues(int type);


   /**
    * Method getStatistcValue
    * 
    * @param valueType
    * 
    * @return AStatisticValue
    */
   public AStatisticValue getStatistcValue(int valueType);


   /**
    * Method enableStatisticValue
    * 
    * @param valueType
    */
   public void enableStatisticValue(int valueType);


   /**
    * Method disableStatisticValue
    * 
    * @param valueType
    */
   public void disableStatisticValue(int valueType);

   
   /**
    * Method setTrack
    * 
    * @param track
    */
   public void setTrack(ITrack track);
   

   /**
    * Method getNumberOfValue
    * 
    * @return int
    */
   public int getNumberOfValue();
   


   /**
    * Method getUpdateTime
    * 
    * @return long
    */
   public long getUpdateTime();

   
   /**
    * method to start the provider - can throw exception if something goes wrong!
    * @throws Exception
    */
   public void start() throws Exception;
   
   
   /**
    * method to stop the provider - can throw exception if something goes wrong!
    * @throws Exception
    */
   public void stop() throws Exception;
}
