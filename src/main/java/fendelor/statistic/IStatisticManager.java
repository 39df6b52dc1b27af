/*
 * Lets location updates be fed into statistics and the current track be fetched.
 */
package fendelor.statistic;

import fendelor.apps.common.ITrack;
import fendelor.location.ILocation;

public interface IStatisticManager
{
	public void receivedGPSUpdate(ILocation actLocation);
	
	public ITrack getTrack();
}
