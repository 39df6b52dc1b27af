/*
 * Registers and unregisters listeners for location updates from the position provider.
 */
package fendelor.apps.common;

import fendelor.location.ILocationListener;

public interface IProvider 
{
    public void addLocationListener(ILocationListener listener);
    public void removeLocationListener(ILocationListener listener);
}
