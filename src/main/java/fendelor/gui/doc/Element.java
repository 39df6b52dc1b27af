/*
 * Base for drawable document parts, carrying a focus flag; only subclasses that override
 * hasFocusEvents take focus.
 */
package fendelor.gui.doc;

import javax.microedition.lcdui.Graphics;

abstract class Element {
    boolean mFocus;
    public boolean hasFocusEvents() {
        return false;
    }
    public void setFocus( boolean focus) {
        mFocus = focus; 
    }
    public boolean hasFocus() {
        return mFocus;
    }
    public abstract void draw(int x, int y, Graphics g);
}
