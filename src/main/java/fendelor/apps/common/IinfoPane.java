/*
 * Info-pane buttons, registered with a callback and context like IMenu items, plus text shown with
 * a type code.
 */
package fendelor.apps.common;

public interface IinfoPane 
{
    public Object addButton(String name, String icon, IMenuCallback cb, Object obj);
    public boolean removeButton(Object item);
    public void setText(String text, int type);
}
