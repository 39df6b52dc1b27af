package fendelor.gui;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * to avoid identification problems of menu items. we store a context object
 * for each list index in a Hashtable
 */
class ListWithContext extends List
{
  private Hashtable mItemContexts = new Hashtable();

  public ListWithContext(String title,int listType)
  {
    super(title,listType);
  }

  public int append(String lbl,Image img,Object entity)
  {
    int idx = super.append(lbl,img);
    // Contexts are keyed by the index that append returns; only this method fills the table.
    mItemContexts.put(new Integer(idx),entity);
    return idx;
  }

  public Object getContext(int idx)
  {
    // Returns null for an index that has no stored context.
    return mItemContexts.get(new Integer(idx));
  }

  public String toString()
  {
    return "FileDialog("+super.toString()+")";
  }

}
