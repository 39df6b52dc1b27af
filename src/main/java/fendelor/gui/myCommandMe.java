/*
 * Command that carries an integer id, with fixed ids for standard choices and errors.
 */
package fendelor.gui;

import javax.microedition.lcdui.Command;

public class myCommandMe extends javax.microedition.lcdui.Command {
    public final static int ID_ERROR = -99;
    public final static int ID_UNKNOWN = -98;
    
    public final static int ID_CANCEL = -1;
    public final static int ID_OK = 1;
    public final static int ID_YES = 2;
    public final static int ID_NO = 3;
    public final static int ID_SELECT = 4;
    
    public myCommandMe( String label,int commandType, int priority, int id) {
        super( label, commandType, priority);
        mId = id;
    }
    
    private int mId;
    
    public int getId() {
        return mId;
    }
    
    /**
     * Maps any command to an id: null gives ID_ERROR, a command of this class its own id, any
     * other command ID_UNKNOWN.
     */
    public static int convertCommand2Id(Command cmd) {
        if( cmd == null) {
            return ID_ERROR;
        } else if( cmd instanceof myCommandMe) {
            return ((myCommandMe)cmd).getId();
        } else {
            return ID_UNKNOWN;
        }
    }
    
}
