/*
 * Base for statistic values. It holds the name, description, type key, scale and the enabled and
 * valid flags, and leaves location updates and value formatting to subclasses. Both constructors
 * mark each instance enabled and valid, and they log an error when the type key equals UNDEFINED.
 * Afterwards only enable changes enablement.
 */
package fendelor.statistic;

import fendelor.location.ILocation;
import fendelor.util.Log;

public abstract class AStatisticValue
{
   protected static final String ERROR_MESSAGE1 = "EEROR: StatisticValue has a dependence to another value but has a false position in the vector!";
   protected static final String ERROR_MESSAGE2 = "ERROR: No key value was assigned to the StatisticValue!";
   protected static final String ERROR_MESSAGE3 = "ERROR: Couldn't get wanted statistic value instance!";

   protected static final boolean ENABLED = true;
   protected static final boolean DISABLED = false;

   /**
    * Default of mValueType and the sentinel the constructor checks for; the float and long forms
    * hold the same value.
    */
   protected static final int UNDEFINED = -300 * 10000;
   protected static final float UNDEFINED_FLOAT = (float)UNDEFINED;
   protected static final long UNDEFINED_LONG = (long)UNDEFINED;
   
   protected static final boolean VALID = true;
   protected static final boolean INVALID = false;

   /**
    * Stays 1 unless the four-argument constructor sets it.
    */
   protected int mScale = 1;

   /**
    * The initialisers say invalid and disabled, but both constructors override them to valid and
    * enabled.
    */
   protected boolean mIsValid = INVALID;

   private String mDescription = null;
   private String mName = null;
   private int mValueType = UNDEFINED;

   private boolean mIsEnabled = DISABLED;


   /**
    * Method receiveLocationUpdate
    * 
    * @param location
    */
   abstract public void receiveLocationUpdate(ILocation location);

   
   /**
    * Method getFromatedValue
    * 
    * @return String
    */
   abstract public String getFromatedValue();

   
   /**
    * Method getIntValue
    * 
    * @return int
    */
   abstract public int getIntValue();
   
   
   /**
    * Method getFloatValue
    * 
    * @return float
    */
   abstract public float getFloatValue();
   
   
   /**
    * Method getDescription
    * 
    * @return String
    */
   public String getDescription()
   {
      return mDescription;
   }


   /**
    * Method getName
    * 
    * @return String
    */
   public String getName()
   {
      return mName;
   }


   /**
    * Method getValueType
    * 
    * @return int
    */
   public int getValueType()
   {
      return mValueType;
   }


   /**
    * Method isEnabled
    * 
    * @return boolean
    */
   public boolean isEnabled()
   {
      return mIsEnabled;
   }

	
   /**
    * Method isValid
    * 
    * @return boolean
    */
   public boolean isValid()
   {
   	return mIsValid;
   }
	
   
   /**
    * Method getScale
    * 
    * @return int
    */
   public int getScale(){
   	return mScale;
   }	
   

   /**
    * Constructor AStatisticValue.
    * @param valueType
    */
   protected AStatisticValue(int valueType, String valueName, String description, int scale)
   {
   	// Delegates name, description, type, the flags and the UNDEFINED check, then overwrites the
   	// default scale.
   	this(valueType, valueName, description);
   	mScale = scale;
   }


	
   /**
    * Constructor AStatisticValue.
    * 
    * @param valueType
    * 
    */
   protected AStatisticValue(int valueType, String valueName, String description)
   {
      mName = valueName;
      mDescription = description;
      mValueType = valueType;
      mIsEnabled = ENABLED;
      mIsValid = VALID;
      
      // The object is still built; a missing key is only logged.
      if(valueType == UNDEFINED ){
      	Log.logError(ERROR_MESSAGE2 + " : " + valueName);
      }
   }
   
   

   /**
    * Method enable.
    * 
    * @param enable
    */
   protected void enable(boolean enable)
   {
      // StatisticProvider calls this through enableStatisticValue and disableStatisticValue and
      // keeps its own count of enabled values alongside.
      mIsEnabled = enable;
   }
}
