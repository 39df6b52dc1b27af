package fendelor.statistic.values;

import fendelor.location.ILocation;
import fendelor.statistic.AStatisticValue;
import fendelor.statistic.IStatisticProvider;
import fendelor.statistic.StatisticProvider;
import fendelor.util.Log;

/**
 * STV class to calc the caloric consumption. The needed computations are a little complicated 
 * and need several variables:
 * <ul>
 * <li>mCalorieConsumtpion are all calories consumed in total after the calories consumption 
 * due to the daily life is added</li>
 * <li>mConsumptionFactor is used to caluclate the calories consumption due to daily life caluclated by the mass, gender, age and height</li>
 * <li>mDuration is just needed to remember the session duration</li>
 * <li>mPropertyKilo,mPropertyAge,mPropertySize are used as the physical properties of the person
 * training for the calc. of the calories burning.</li>
 * <li>mStatisticProvider is an instance of the STP</li>
 * </ul>
 */
public class StatisticValueCalories extends AStatisticValue {
	
	/**
	 * No issue by assuming that this variable is just used withim the STP instance which calls it.
	 * Moreover it is needed to get the value within other STV classes.
	 */
	public static int KEY = -3000000;
	
	/** The human readable name of this STV */
	private static final String NAME = "Calorie Consumption (kcal)";

	/** Some words to describe this STV a little bit more in detail */
	private static final String DESCRIPTION = "Total calorie consumption over a certain amount of time";
	
	/** The scale of this statistical value */
	private static final int SCALE = 100;

	/** Constant to determine if a men did the training */
	public static final boolean MAN = true;
	
	/** Constant to determine if a woman did the training */
	public static final boolean WOMAN = false;
	
	/** The factor to calculate the caloric consumption for a woman (not a real factor)*/
	private static final int FACTOR_WOMAN = 16100;
	
	/** The factor to calculate the caloric consumption for a man (not a real factor)*/
	private static final int FACTOR_MAN = 500;
	
	/** The factor for the body weight to calculate the caloric consumption*/
	private static final int FACTOR_MASS = 1000;

	/** The factor for the body size to calculate the caloric consumption*/
	private static final int FACTOR_SIZE = 625;

	/** The factor for the body age to calculate the caloric consumption*/
	private static final int FACTOR_AGE = 500;
	
	/** The factor for the ratio g/(h*kg) */
	private static final int FACTOR_SPORT = 4000;
	
	/** The factor for the transition from kJ to kcal */
	private static final int FACTOR_KJ_TO_KCAL = 419;

	
	/** Amount of minutes per day */
	private static final int MINUTE_PER_DAY = 1440;
	
	/** The current calories consumption <b>all</b> consumed calories of the human body sum up! */
	private int mCalorieConsumtpion = -3000000;
	
	/** Factor to calculate the caloric consumption due to the daily life aspects */
	private int mConsumptionFactor = -3000000;
	
	/** The current duration of the training */
	private int mDuration = -3000000;
	
	/** The current mass of the person */
	private int mPropertyKilo = -3000000;
	
	/** The current age of the person */
	private int mPropertyAge = -3000000;

	/** The current size of the person */
	private int mPropertySize = -3000000;

	
	/** To transfer the current sampling timer from millionseconds to minutes */
	private int mMilliSecToMin = 60000;
	
	/** The instance to the STP */
	private IStatisticProvider mStatisticProvider = null;
	
	/** The key to access the STV timer value */
	private int mKeyTime = -3000000;
	
	
	/**
	 * The constructor initialises the STV superclass.
	 * @param key The primary key within the STP instance
	 * @param man A bollean variable to decide, if its a man or a woman training (important for the calc. of the caloriy consumption)
	 * @param kilo The weight of the person
	 * @param age The age of the person
	 * @param size The size of the person
	 */
	public StatisticValueCalories(int key, boolean man, int kilo, int age, int size){
		// The constructor also sets the class-wide static KEY, so the last instance built decides
		// which key other STVs use to look this value up.
		super(key, NAME, DESCRIPTION);
		KEY = key;
		mPropertyAge = age;
		mPropertyKilo = kilo;
		mPropertySize = size;
		// The time STV must be constructed first, because its static KEY is only copied here once.
		mKeyTime = StatisticValueTime.KEY;
		mStatisticProvider = StatisticProvider.getInstance();	
		
		// A wrong order is only logged; construction goes on.
		if(KEY < mKeyTime)
			Log.logError("EEROR: StatisticValue has a dependence to another value but has a false position in the vector! : "+ NAME);
			
		// Calc the mass and size factor in advance
		if(man){
			// The factors are 100 times the per-day coefficients, so the result is in 1/SCALE kcal
			// per minute. For example, a man with kilo 80, size 180 and age 30 gives (80000 +
			// 112500 - 15000 + 500) / 1440 = 123, which is 1.23 kcal per minute after integer
			// truncation.
			mConsumptionFactor = ( FACTOR_MASS * mPropertyKilo + FACTOR_SIZE * mPropertySize - FACTOR_AGE * mPropertyAge + FACTOR_MAN) / MINUTE_PER_DAY ;
		}else{
			mConsumptionFactor = ( FACTOR_MASS * mPropertyKilo + FACTOR_SIZE * mPropertySize - FACTOR_AGE * mPropertyAge - FACTOR_WOMAN) / MINUTE_PER_DAY ;
		}
	}


	/**
	 * The value stored under mKeyTime must be a StatisticValueTime, or the cast fails. The period
	 * in ms is cut to whole minutes, so updates in the first minute give 0.
	 */
	public void receiveLocationUpdate(ILocation location) {
		//Get the time the GPS is active (in minutes)
		mDuration = (int)(((StatisticValueTime)mStatisticProvider.getStatistcValue(mKeyTime)).getTimePeriod() / mMilliSecToMin);
		
		// The intermediate product is computed as long to avoid an overflow on longer sessions
		Log.println("CALORIES: consumption factor = " + mConsumptionFactor*mDuration + ", performance = " + (int)(((long)mPropertyKilo*FACTOR_SPORT*mDuration*SCALE) / 60 / FACTOR_KJ_TO_KCAL ));
		
		// The total is recomputed from the whole session duration on each update, not added up.
		// For 80 kg and 30 min, the sport part is 80*4000*30*100/60/419 = 38186 and the daily part
		// is 123*30 = 3690, which gives 41876, shown as 418 kcal.
		mCalorieConsumtpion = mConsumptionFactor*mDuration + (int)( ((long)mPropertyKilo*FACTOR_SPORT*mDuration*SCALE) / 60 / FACTOR_KJ_TO_KCAL );
	}

	public String getFromatedValue() {
		// Integer division drops the hundredths, so 41876 becomes 418.
		return String.valueOf(mCalorieConsumtpion/SCALE);
	}

	public int getIntValue() {
		return (mCalorieConsumtpion/SCALE);
	}

	public float getFloatValue() {
		return ((float)mCalorieConsumtpion/(float)SCALE);
	}
}
