/*
 * Wraps a numeric id, name and info text around a host command handler, and keeps a static
 * registry of every such command so it can be listed by index or looked up by id. Each proxy
 * registers itself when it is built. Executing or running a proxy hands the proxy itself to the
 * host, so one host can serve many commands and tell them apart by getId. The registry is a Vector
 * that keeps insertion order plus a Hashtable keyed by id, and initStatic empties both.
 */
package fendelor.apps.common;

import java.util.Hashtable;
import java.util.Vector;

import fendelor.util.Log;

public class AppCommandProxy implements IAppCommand, Runnable
{
    //################################################################
    //###============ private attributes =============================
    //################################################################
    
    private IAppCommand mHost;
    private int mId;
    private String mName;
    private String mInfo;
    
    //################################################################
    //###============ static ==========================================
    //################################################################
    
    private static Vector mRegisteredCommands = new Vector();
    private static Hashtable mRegisteredCommandsIdx = new Hashtable();
    
    //################################################################
    //###============ public methods =================================
    //################################################################
    
    public AppCommandProxy(IAppCommand host, int id, String name, String info)
    {
        mHost = host;
        mId = id;
        mName = name;
        mInfo = info;
    
        // Because registration happens in the constructor, a proxy is listed as soon as it exists;
        // a second command with the same id replaces the first in the id index, while both stay in
        // the ordered list.
        registerAppCommand(this);
    }
    

    public Object execute(IAppCommand sender) throws Exception {
        // The host receives this proxy rather than sender, so it can see which command fired; the
        // sender argument is not used.
        return  mHost.execute(this);
    }

    public void run() {
        try {
            // Runnable entry point for firing the command on another thread; the host's result is
            // dropped and any exception is logged, not rethrown.
            mHost.execute(this);
        } catch (Exception e) {
            Log.logErrorNoUi("processKey", e);
        }
    }

    public String getName() {
        return mName;
    }
    public String getInfo() {
        return mInfo;
    }
    public int getId() {
        return mId;
    }

    //################################################################
    //###============ static ==========================================
    //################################################################

    public static void initStatic()
    {
        if (mRegisteredCommands != null) mRegisteredCommands.removeAllElements();
        if (mRegisteredCommandsIdx != null) mRegisteredCommandsIdx.clear();
    }
    
    public static void registerAppCommand(IAppCommand cmd)
    {
        mRegisteredCommands.addElement(cmd);
        // The id is boxed as an Integer because a Hashtable key must be an object; findAppCommand
        // boxes the same way, so equal ids find the same entry.
        mRegisteredCommandsIdx.put(new Integer(cmd.getId()), cmd);
    }
    
    public static IAppCommand findAppCommand(int cmdid)
    {
        return (IAppCommand)mRegisteredCommandsIdx.get(new Integer(cmdid));
    }
    
    public static int getAppCommandCount()
    {
        return mRegisteredCommands.size();
    }
    
    public static IAppCommand getAppCommand(int idx)
    {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for idx outside 0 to
        // getAppCommandCount()-1.
        return (IAppCommand)mRegisteredCommands.elementAt(idx);
    }
   
}
