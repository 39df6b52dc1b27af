/*
 * Menu contract: addMenuItem returns an opaque handle, which is later passed back to remove,
 * contains and invoke.
 */
package fendelor.apps.common;

public interface IMenu 
{
    public Object addMenuItem(String name, String icon, IMenuCallback cb, Object obj);
    public void addMenuItem(Object item);
    public boolean removeMenuItem(Object item);
    public void invokeMenuItem(Object cmd);
    public boolean contains(Object cmd);
    public void updateItems();
}
