package fendelor.location;

/**
 * This interface can be used to get notified about
 * incoming location info's from any location provider.
 * 
 */
public interface ILocationListener {

	/**
	 * Interface fields are implicitly public, static and final.
	 */
	static final float QUALITY_UNDEF=1000;
	
	/**
	 * Just so, that the importance of the values
	 * can be judged
	 * @return the highest value is 10, < 0 means this has not been defined
	 */
	public int getPriority();
	/**
	 * This method is called from the location provider
	 * when a position has been received
	 * @param ctx the location provider
	 * @param location the incoming location information
	 */
	public void locationUpdated(LocationProvider ctx,ILocation location);
}
