/*
 * Holds an ordered list of child render objects, draws them inside its own clip rectangle and
 * passes key events to them. Only enabled, non-null children count for size() and getChild(int),
 * and draw() indexes children through getChild(int), so the start and end item bounds refer to
 * positions among enabled children. Adding a child makes this collection its parent and gives it
 * the collection's current style.
 */
package fendelor.gui;

import javax.microedition.lcdui.Graphics;

import onyx.microedition.lcdui.IGraphicsEx;

import fendelor.util.VectorNS;

public class WmRenderObjectCollection extends WmRenderObject {
    protected VectorNS mChildren = new VectorNS();
    protected WmRenderObject mActionComponent = null;
    protected Style mStyle;
    public int mScrollPosX = 0;
    public int mScrollPosY = 0;

    /**
     * First child position drawn by draw(); never negative.
     */
    private int mStartItem = 0;
    /**
     * Last child position drawn, inclusive; 0 means draw up to the end of the list.
     */
    private int mEndItem = 0;
    
    public void initIdx( int idx) {
    }
    
    protected void setStartItem(int startItem) {
        if( startItem < 0) {
            mStartItem = 0;
        } else {
            mStartItem = startItem;
        }
    }
    
    /**
     * Clamps to the last list index, so on an empty list mEndItem becomes -1 and draw() then uses
     * the full list size.
     */
    protected void setEndItem(int endItem) {
        int lastItem = mChildren.size()-1;
        if( endItem >= lastItem) {
            mEndItem = lastItem;
        } else {
            mEndItem = endItem;
        }        
    }
    
    /**
     * Counts only enabled, non-null children. For children A (enabled), B (disabled), C (enabled)
     * the result is 2.
     */
    public int size() {
        int result = 0;
        Object[] objs = mChildren.getAllElements();
        for( int i=0, n=mChildren.size(); i<n;i++) {
            WmRenderObject roe = (WmRenderObject)objs[i];
            if( roe != null && roe.isEnabled()) {
                result++;
            }
        }
        return result;
    }
    
    /**
     * Returns the idx-th enabled child, skipping null and disabled entries, or null if there are
     * fewer. With A, B (disabled), C, getChild(1) returns C.
     */
    public WmRenderObject getChild( int idx) {
        WmRenderObject result = null;
        Object[] objs = mChildren.getAllElements();
        int cnt = 0;
        for( int i=0, n=mChildren.size(); i<n;i++) {
            WmRenderObject roe = (WmRenderObject)objs[i];
            if( roe != null && roe.isEnabled()) {
                if( idx == cnt) {
                    result = roe;
                    break;
                } else {
                    cnt++;
                }
            }
        }
        return result;
    }
    
    /**
     * Matches on toString() over every child, enabled or not, and returns the shared do-nothing
     * object rather than null when nothing matches.
     */
    public WmRenderObject getChild( String name) {
        for( int i=0, n=mChildren.size(); i<n;i++) {
            WmRenderObject roe = (WmRenderObject)mChildren.elementAt( i);
            if( roe != null && roe.toString().equals( name)) {
                return roe;
            }
        }
        return mDummyObject;
    }
    
    public void setStyle( Style style) {
        mStyle = style;
    }
    
    public Style getStyle() {
        return mStyle;
    }

    public void add(WmRenderObject renderObjectEntry) {
        add( renderObjectEntry, false);
    }
    public void add(WmRenderObject renderObjectEntry, boolean insertBeg) {

        // Removing first means a child already present is moved instead of appearing twice.
        mChildren.removeElement( renderObjectEntry);
        
        if( insertBeg) {
            mChildren.insertElementAt( renderObjectEntry, 0);
        } else {
            mChildren.addElement( renderObjectEntry);
        }
        renderObjectEntry.mParent = this;
        renderObjectEntry.setStyle( mStyle);
    }

    public void removeAll() {
        mChildren.removeAllElements();
    }
    public boolean remove( Object entry) {
        return mChildren.removeElement( entry);
    }
    public boolean contains( Object entry) {
        return mChildren.contains( entry);
    }
    public void draw(int x, int y, Graphics paramGraphics) throws Exception {
        mLastDrawX = x;
        mLastDrawY = y;

        if( isEnabled() == false) {
            return;
        }
            
        Graphics g = paramGraphics;
        IGraphicsEx debugG = null;
        if(g instanceof IGraphicsEx) {
            debugG = (IGraphicsEx)g;
        }
        // The four values are the clip's x, y, width and height, kept so the caller's clip can be
        // put back after the children draw.
        int clipX1 = g.getClipX();
        int clipX2 = g.getClipY();
        int clipY1 = g.getClipWidth();
        int clipY2 = g.getClipHeight();

        // the original clip is restored after drawing, so keep it untouched
        int drawWidth = clipY1;
        int drawHeight = clipY2;
        if (this.mWidth > 0) {
            drawWidth = this.mWidth;
        }
        if (this.getHeight() > 0) {
            drawHeight = getHeight();
        }
        if (true) {
            g.setClip(x + this.mX, y + this.mY, drawWidth, drawHeight);
        }
        // Children are placed relative to this collection's position, shifted by the scroll
        // offsets.
        x = x + this.mX + mScrollPosX;
        y = y + this.mY + mScrollPosY;
        // A positive mEndItem is inclusive, hence the +1; otherwise the loop runs to the raw child
        // count, and getChild returns null once past the enabled children.
        int iEndItem = mEndItem > 0 ? mEndItem + 1 : mChildren.size();
        for (int i = mStartItem; i < iEndItem; i++) {
            WmRenderObject wmro = getChild( i);
            if( wmro != null && wmro.isEnabled()) {
                wmro.draw(x, y, g);
            }
        }

        if (true) {
            g.setClip(clipX1, clipX2, clipY1, clipY2);
        }
    }
    
    /**
     * Sends the key to every child whether or not the child is enabled, and returns the sum of
     * their results; a disabled collection returns 0.
     */
    public int keyAction(int keyCode) {
        int res = 0;
        if( isEnabled()) {
            for (int i = 0, n = this.mChildren.size(); i < n; i++) {
                res += ((WmRenderObject) this.mChildren.elementAt( i)).keyAction( keyCode);
            }
        }
        return res;
    }

    
    /**
     * The component given here is enabled as a side effect before it is stored.
     */
    public void setActionComp( WmRenderObject wmro) {
        if( wmro != null) {
            wmro.setEnabled( true);
        }
        mActionComponent = wmro;
    }
    public WmRenderObject getActionComp() {
        return mActionComponent;
    }
    
    /**
     * initIdx is empty in this class, so here the index reset does nothing.
     */
    public void setEnabled( boolean enabled) {
        super.setEnabled( enabled);
        initIdx( -1);
    }
    
    /**
     * Shared placeholder returned by getChild(String) on a miss; it draws nothing and reports 0
     * for every key.
     */
    private static WmRenderObject mDummyObject = new WmRenderObject() {
        public void draw(int x, int y, Graphics paramGraphics) throws Exception {
        };
        public int keyAction(int keyCode) {
            return 0;
        }
    };
}
