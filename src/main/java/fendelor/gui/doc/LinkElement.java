/*
 * Link target in a document with its position and height; it draws nothing and takes focus only
 * when it has a link text or a page number other than -1.
 */
package fendelor.gui.doc;

import javax.microedition.lcdui.Graphics;

class LinkElement extends Element {
    String mLink;
    int mX;
    int mY;
    int mPage;
    int mHeight;
    LinkElement( int x, int y, int h, String link) {
        this( x, y, h, link, -1);
    }
    LinkElement( int x, int y, int h, String link, int page) {
        mLink = link;
        mX = x;
        mY = y;
        mHeight = h;
        mPage = page;
    }
    public boolean hasFocusEvents() {
        return isBegin() || mPage != -1;
    }
    boolean isBegin() {
        return mLink != null;
    }
    String getLink() {
        return mLink;
    }
    /**
     * A link with no '.' counts as a command and is returned as is, otherwise null.
     */
    String getCmd() {
        if( mLink != null && mLink.indexOf( '.') == -1) {
            return mLink;
        }
        return null;
    }
    void setLink( String link) {
        mLink = link;
    }
    void setPage( int page) {
        mPage = page;
    }
    int getPage() {
        return mPage;
    }
    /**
     * Text between the first and last apostrophe: "doc.txt'intro'" gives "intro"; fewer than two
     * apostrophes gives null.
     */
    String getTxtMark() {
        int p1 = mLink.indexOf( '\'');
        int p2 = mLink.lastIndexOf( '\'');
        if( p1 != -1 && p2 > p1) {
            return mLink.substring( p1+1, p2);
        }
        return null;
    }
    /**
     * Trimmed text before the first apostrophe: "doc.txt'intro'" gives "doc.txt"; an empty result
     * or a null link gives null.
     */
    String getPath() {
        String result = null;
        if( mLink != null) {
            result = mLink.trim();
            int i0 = result.indexOf( '\'');
            if (i0 != -1) {
                result = result.substring( 0, i0);
            }
            if( result.length() == 0) {
                result = null;
            }
        }
        return result;
    }
    public void draw(int x, int y, Graphics g) {
    }
}
