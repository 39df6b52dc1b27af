/*
 * Contract the running application exposes to other modules: data directories, the MIDlet,
 * subsystems such as map, track, POIs, NMS, location provider and info pane, the menus, the
 * registries for commands and components, and MIDlet properties. Application.getInstance returns
 * the object that implements it.
 */
package fendelor.apps.common;

import javax.microedition.midlet.MIDlet;

import fendelor.location.Coordinate;
import fendelor.map.MapDescriptorBase;

public interface IApplication extends  Runnable
{
    public String getDirectory(String path) throws Exception;
    public void exitApplication(boolean flush);
    public MIDlet getMidlet();
    public INms getNms();
    public IMap getMap();
    public boolean openMap(MapDescriptorBase info, Coordinate coord);
    public void openGPS() throws Exception;
    public ITrack getTrack();
    public IProvider getProvider();
    public IPoi getPois();
    public IinfoPane getInfoPane();
    public void setInfoText(String text);
    
    public IMenu getMenu();
    public IMenu getPropertyMenu();

    public IMenu getTrackManagementMenu();
    public IMenu getSearchMenu();
    public IMenu getTrackMenu();
    public IMenu getWpMenu();

    public void registerAppCommand(IAppCommand appCommand);
    public int getAppCommandCount();
    public IAppCommand getAppCommand(int idx);
    public IAppCommand findAppCommand(int id);
    public void registerComponent(String id,Object comp) throws Exception;
    public Object findComponent(String id);
    
    /**
     * ApplicationKeyBase reads the "DeviceID" property through this before it falls back to the
     * Bluetooth address.
     */
    public String getMidletProperty(String name);
    
    public int getPluginSupport();

    public void run();
}
