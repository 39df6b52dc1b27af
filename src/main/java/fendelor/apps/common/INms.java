package fendelor.apps.common;

import fendelor.nms.INmsReceiver;
import fendelor.nms.INmsSender;

/**
 * NMS need not to be started by this or that plugin. You only register/UNregister to NMS. 
 * It is not allowd to asynchronous send data through the NMS. All this is done from the operation system. You will
 * receive AIS and TCP data over the INmsReceiver.
 *
 */

public interface INms extends INmsSender
{
    
    public void registerNmsReceiver(INmsReceiver receiver);
    

    public void unregisterNmsReceiver(INmsReceiver receiver);
    
    
}
