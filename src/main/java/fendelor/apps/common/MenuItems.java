/*
 * Keeps menu entries as Object[4] arrays of name, icon name, callback and context, in insertion
 * order. apply appends every entry to an LCDUI List and records which list index belongs to which
 * entry. processItem then looks up a selected index in that map and calls the entry's callback
 * with its context, so apply must run on the shown list before any selection is processed.
 */
package fendelor.apps.common;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import fendelor.util.Icons;

public class MenuItems implements IMenu
{
    /**
     * The handle that addMenuItem returns is the array itself, and arrays compare by identity, so
     * removal and contains need that same handle.
     */
    private Vector mItems = new Vector();
    private Hashtable mActiveItems = new Hashtable();
    
    
    public Object addMenuItem(String name, String icon, IMenuCallback cb , Object obj)
    {
        Object[] item = new Object[4];
        item[0] = name;
        item[1] = icon;
        item[2] = cb;
        item[3] = obj;
        mItems.addElement(item);
        return item;
    }
    
    
    public boolean removeMenuItem(Object item)
    {
    	return mItems.removeElement(item);
    }
    
    public void addMenuItem(Object item)
    {
    		// The item must be an Object[4] in the layout above, or the casts in apply and
    		// processItem fail.
    		mItems.addElement(item);
    }
    
    public boolean contains(Object item)
    {
    	return mItems.contains(item);
    }

    public void updateItems()
    {
    }
    
    
    public void invokeMenuItem(Object cmdObj)
    {
    }
    
    
    public void apply(List list)
    {
        int size = mItems.size();
        // The map is cleared so indices from an earlier list no longer resolve, and it is keyed by
        // the index List.append returns, so it stays right even if the list already held entries.
        mActiveItems.clear();
        
        for (int i=0; i<size; i++)
        {
            Object[] item = (Object[])mItems.elementAt(i);
            Image img = null;

            if (item[1] != null)
            {
                // A null icon name leaves the entry without an image.
                img = Icons.getDialogIcon((String)item[1]);
            }
            
            int idx = list.append((String)item[0], img);
            mActiveItems.put(new Integer(idx), item);
        }
    }
    
    public boolean processItem(int idx)
    {
        // we have to find the item
        Object ret = mActiveItems.get( new Integer(idx));
        
        if (ret != null)
        {
            Object[] item = (Object[])ret;
            IMenuCallback cb = (IMenuCallback) item[2];
            // A null callback would throw a NullPointerException here.
            cb.onMenuItemSelected(item[3]);
            return true;
        }
       
        // False for any index not produced by the last apply.
        return false;
    }
    

    
    
}
