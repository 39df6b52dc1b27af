/*
 * Called on selection with the context object given when the item or button was added.
 */
package fendelor.apps.common;

public interface IMenuCallback 
{
    public void onMenuItemSelected(Object ctx);    
}
