/*
 * Splits a large map into a grid of tile images, works out which tiles cover a viewport at a given
 * pixel position, and returns TiledView pieces that say which part of each tile to draw where.
 * Tile images are read through FileDB with a decrypting stream chosen by the descriptor and kept
 * in the fixed-slot Cache. A Loader runnable fetches missing tiles in the background; getImage
 * either blocks on them or, in non-blocking mode, returns a placeholder that Cache later swaps for
 * the real image before repainting. When a tile is at least as large as the view, mSize stays zero
 * and at most four views are built; otherwise mSize holds the grid's view count and the
 * four-argument getViews fills that many. Tile indices are shifted by one so that column and row 0
 * form a border, and initMap must have run before any other call.
 */
package fendelor.map;

import javax.microedition.lcdui.Image;

import fendelor.apps.common.Application;
import fendelor.gui.GuiMaster;
import fendelor.io.FileDB;
import fendelor.io.FileInputStream;
import fendelor.io.FileIo;
import fendelor.io.HttpConnectionEx;
import fendelor.io.PatchInputStream;
import fendelor.io.SealDecryptStream;
import fendelor.util.Executor;
import fendelor.util.ImageUtil;
import fendelor.util.Log;

public class TiledMap {

    /**
     * Task id passed to Executor.exec each time the loader is started.
     */
    public static final int TASK_ID = 17;
    public int mImageWidth;
    public int mImageHeight;
    public int mViewWidth;
    public int mViewHeight;
    public int mWidth;
    public int mHeight;
    /**
     * Last pixel position given to the grid-mode getViews or hasToload; hasToLoad() checks this
     * position again.
     */
    public int mLastX;
    public int mLastY;
    /**
     * Extra pixels around the view that prepareImages pre-fetches in single-tile mode. It is set
     * only when initMap gets fillDisplay and otherwise keeps its earlier value (zero on a fresh
     * instance); zero turns pre-fetching off.
     */
    private int mBuffer;
    /**
     * Directory grouping sizes used by getImageName; zero means tile files sit directly under the
     * map path.
     */
    private int mDelimiter1;
    private int mDelimiter2;
    /**
     * Tile columns and rows from the descriptor plus two border tiles.
     */
    private int mMaxColSize;
    private int mMaxRowSize;
    private String mMapPath;
    private String mPrefix;
    private MapDescriptor mDesc;
    /**
     * 0, 1 or 2 for a map path with no marker, a .bk marker or a .pk marker; passed through to
     * FileDB.getFile.
     */
    private int mFileMode;
    /**
     * When true, getImage never loads synchronously and hands out a placeholder instead.
     */
    protected boolean mNonBlocking;
    private Image mDefautImage;
    /**
     * True while loadImage is reading a tile; isLoading reports it.
     */
    private boolean loading;
    public Cache mImageCache;
    private Loader mLoader;
    /**
     * Zero in single-tile mode; in grid mode the total number of views, the per-axis tile count
     * squared.
     */
    protected int mSize;
    /**
     * Tile columns and rows touched by the last setViewMatrix call, padded with -1; both arrays
     * are always created with the same length.
     */
    public int[] mColView;
    public int[] mRowView;
    /**
     * Shared instance reused by create and dropped by finalizes.
     */
    private static TiledMap This;
    int co = 0;

    /**
     * Reuses the shared instance when one exists, so a later call re-initialises the same object,
     * and callers still holding it see the new map too.
     */
    public static TiledMap create(int viewWidth, int viewHeight,
            boolean fillDisplay, boolean nonBlocking, MapDescriptor desc)
            throws Exception {
        This = This == null ? new TiledMap() : This;
        This.mViewWidth = viewWidth;
        This.mViewHeight = viewHeight;
        This.initMap(fillDisplay, nonBlocking, desc);
        return This;
    }

    private TiledMap() {
    }

    /**
     * Builds an independent instance that is not stored in This, so create and finalizes do not
     * touch it.
     */
    public TiledMap(int viewWidth, int viewHeight, boolean fillDisplay,
            boolean nonBlocking, MapDescriptor desc) throws Exception {
        this();
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        initMap(fillDisplay, nonBlocking, desc);
    }

    /**
     * Reads tile geometry and storage layout from the descriptor, empties the previous map's cache
     * and loader queue, and picks single-tile or grid mode. Grid mode needs square tiles and
     * throws otherwise. Afterwards mWidth and mHeight hold the scrollable size including a
     * one-tile border on each side, unless the map is smaller than the view.
     */
    void initMap(boolean fillDisplay, boolean nonBlocking, MapDescriptor desc)
            throws Exception {
        if (nonBlocking) {
            mDefautImage = null;
        }
        mNonBlocking = nonBlocking;
        MapDescriptor.Details detail = desc.getDetail();
        String prefix = detail.mMapPrefix;
        String mapPath = new StringBuffer().append(desc.mMapPath).append(
                detail.mMapPath).toString();
        int delimiter = detail.mTiledDelimiter;
        int imageWidth = detail.mTiledWidth;
        int imageHeight = detail.mTiledHeight;
        int maxColSize = detail.mTiledColumns + 2;
        int maxRowSize = detail.mTiledRows + 2;
        mImageHeight = imageHeight;
        mImageWidth = imageWidth;
        if (mImageCache != null) {
            mImageCache.clear();
        }
        if (mLoader != null) {
            mLoader.clear();
        }
        int index = 0;
        // .bk cuts the path before the first marker, so "maps/city.bk" becomes "maps/city"; .pk
        // keeps the whole path.
        if ((index = mapPath.indexOf(".bk")) != -1) {
            mFileMode = 1;
            mMapPath = mapPath.substring(0, index);
        } else if ((index = mapPath.indexOf(".pk")) != -1) {
            mFileMode = 2;
            mMapPath = mapPath;
        } else {
            mFileMode = 0;
            mMapPath = mapPath;
        }
        // Guarantees a trailing slash and a trailing underscore so getImageName can append
        // straight onto them.
        mMapPath = mMapPath.endsWith("/") ? mMapPath : new StringBuffer()
                .append(mMapPath).append("/").toString();
        mPrefix = prefix.endsWith("_") ? prefix : new StringBuffer().append(
                prefix).append("_").toString();
        mDesc = desc;
        mDefautImage = null;
        mDelimiter1 = delimiter * 5; //die Ebene mit 5 faches von Ebene 2
        mDelimiter2 = delimiter; // die Ebene 2
        Application.gc();
        mMaxColSize = maxColSize;
        mMaxRowSize = maxRowSize;
        // A tile smaller than the view on either axis switches to grid mode.
        if (imageHeight < mViewHeight || imageWidth < mViewWidth) {
            if (imageHeight != imageWidth) {
                throw new IllegalArgumentException(
                        "Die aktuelle Karte unterstützt nicht die Displayabmessungen!");
            }
            // Per-axis tile count is ceil(larger view side / tile size) plus one for the partly
            // visible tile at any scroll offset; a 240x320 view with 100-pixel tiles gives
            // ceil(3.2) = 4, then 5.
            mSize = mViewHeight > mViewWidth ? mViewHeight : mViewWidth;
            mSize = mSize % imageHeight != 0 ? mSize / imageHeight + 1
                    : mSize / imageHeight;
            mSize++;
            int wCol = Map.mWidth % imageWidth != 0 ? Map.mWidth / imageWidth
                    + 1 : Map.mWidth / imageWidth;
            int wRows = Map.mHeight % imageHeight != 0 ? Map.mHeight
                    / imageHeight + 1 : Map.mHeight / imageHeight;
            // View arrays and cache get one spare row and column, and the cache border keeps tiles
            // within mSize steps of the last loaded one. With mSize 5 this gives arrays of 6, a
            // 36-slot cache and, once squared, a 25-slot loader.
            mRowView = new int[mSize + 1];
            mColView = new int[mSize + 1];
            mImageCache = new Cache((mSize + 1) * (mSize + 1), mSize, mSize);
            mSize *= mSize;
            mLoader = new Loader(mSize);
        } else {
            // Single-tile mode: at most four tiles are visible, the loader queues four, and the
            // 9-slot cache with border 1 holds exactly the 3x3 block that removeNeighbour keeps
            // around the tile being loaded.
            mLoader = new Loader(4);
            mImageCache = new Cache(9, 1, 1);
            mRowView = new int[3];
            mColView = new int[3];
            mSize = 0;
        }
        // Views waiting for their tile are tracked only in non-blocking mode.
        mImageCache.setNotifyTileds(mNonBlocking);
        mLoader.mBreakAll = false;
        if (fillDisplay) {
            // Pre-fetch margin. befor is taken from the heights and after from the widths; each is
            // half the slack between the view and one tile, or two tiles when the tile is smaller
            // than the view. The margin is a third of their sum, capped by both. With 256x256
            // tiles on a 240x320 view: befor = (512-320)/2 = 96, after = (256-240)/2 = 8, (96+8)/3
            // = 34, capped to 8.
            int befor = 0;
            int after = 0;
            befor = detail.mTiledHeight > mViewHeight ? (detail.mTiledHeight - mViewHeight) / 2
                    : (detail.mTiledHeight * 2 - mViewHeight) / 2;
            after = detail.mTiledWidth > mViewWidth ? (detail.mTiledWidth - mViewWidth) / 2
                    : (detail.mTiledWidth * 2 - mViewWidth) / 2;
            mBuffer = (befor + after) / 3;
            if (mBuffer > befor) {
                mBuffer = befor;
            }
            if (mBuffer > after) {
                mBuffer = after;
            }
        }
        // The one-tile border on each side is added only when the map is at least as large as the
        // view; a smaller map takes the view's size. A 1000-pixel-wide map with 256-pixel tiles
        // gives 1512.
        mWidth = desc.mMapWidth < mViewWidth ? mViewWidth : desc.mMapWidth
                + detail.mTiledWidth * 2;
        mHeight = desc.mMapHeight < mViewHeight ? mViewHeight : desc.mMapHeight
                + detail.mTiledHeight * 2;
    }

    /**
     * Empties cache and loader queue and raises both stop flags, so a running Loader leaves its
     * second pass and HttpConnectionEx sees mBreak. It also clears the shared slot, so the next
     * create builds a new instance.
     */
    public void finalizes() {
        if (mImageCache != null) {
            mImageCache.clear();
        }
        if (mLoader != null) {
            mLoader.clear();
            mLoader.mBreakAll = true;
            HttpConnectionEx.mBreak = true;
        }
        This = null;
    }

    /**
     * isEmpty only reports that no load pass is running, so this is true while a pass runs or
     * while a tile read is in progress.
     */
    public boolean isLoading() {
        return !mLoader.isEmpty() || loading;
    }

    /**
     * True when the descriptor gave zero tile columns and rows, because initMap always adds two
     * border tiles.
     */
    public boolean isSingle() {
        return mMaxColSize == 2 && mMaxRowSize == 2;
    }

    /**
     * Returns the previous non-blocking flag, not the previous blocking flag; restore it with
     * setBlockingMode(!returned). Switching to blocking drops the placeholder, and either switch
     * replaces the cache's list of waiting views, so views registered earlier are no longer
     * patched.
     */
    public boolean setBlockingMode(boolean block) {
        boolean non = mNonBlocking;
        mNonBlocking = !block;
        if (block) {
            mDefautImage = null;
        }
        mImageCache.setNotifyTileds(mNonBlocking);
        return non;
    }

    /**
     * In grid mode this checks the position last passed to hasToload or getViews. In single-tile
     * mode it checks the tiles left in mColView and mRowView by the last setViewMatrix call,
     * skipping the -1 padding.
     */
    public boolean hasToLoad() {
        if (mSize != 0) {
            return hasToload(mLastX, mLastY);
        }
        int col, row;
        for (int i = 0; i < mColView.length; i++) {
            col = mColView[i];
            if (col == -1) {
                continue;
            }
            for (int j = 0; j < mRowView.length; j++) {
                row = mRowView[j];
                if (row != -1 && !mImageCache.contains(col, row)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tells whether drawing at this position would block on loading; non-blocking mode never
     * blocks and answers false. In single-tile mode, everySource checks the whole matrix without a
     * pre-fetch margin; otherwise only the one to four tiles the view overlaps are checked.
     */
    public boolean hasToLoad(int soc_pixel_x, int soc_pixel_y,
            boolean everySource) {
        if (mNonBlocking) {
            return false;
        }
        if (mSize != 0) {
            return hasToload(soc_pixel_x, soc_pixel_y);
        }
        // Shifts by one tile so that pixel 0 falls in column 1, past the border column.
        soc_pixel_x += mImageWidth;
        soc_pixel_y += mImageHeight;
        if (everySource) {
            setViewMatrix(soc_pixel_x, soc_pixel_y, 0);
            return hasToLoad();
        }
        int col = soc_pixel_x / mImageWidth;
        int row = soc_pixel_y / mImageHeight;
        if (soc_pixel_x >= 0 && soc_pixel_y >= 0 && soc_pixel_x < mWidth
                && soc_pixel_y < mHeight) {
            // w and h are the view's far edges measured from the tile's left and top. With
            // 256-pixel tiles, a 240-wide view and shifted x 356: col is 1 and w = 100+240 = 340 >
            // 256, so column 2 is needed too, unless col has reached mMaxColSize.
            int w = soc_pixel_x % mImageWidth + mViewWidth;
            int h = soc_pixel_y % mImageHeight + mViewHeight;
            boolean wide = w > mImageWidth && col < mMaxColSize;
            boolean high = h > mImageHeight && row < mMaxRowSize;
            if (!mImageCache.contains(col, row)) {
                return true;
            }
            if (wide) {
                if (!mImageCache.contains(col + 1, row)) {
                    return true;
                }
            }
            if (high) {
                if (!mImageCache.contains(col, row + 1)) {
                    return true;
                }
            }
            if (wide && high) {
                if (!mImageCache.contains(col + 1, row + 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills mColView and mRowView with the distinct tile columns and rows under the view, widened
     * by buffer on every side. It samples every quarter tile from the low edge and then adds the
     * tile under the high edge; unused slots stay -1. With 256-pixel tiles, x 356, view width 240
     * and buffer 8, the range is 348..604: samples 348, 412 and 476 give column 1, 540 gives
     * column 2, and 604/256 = 2 is already listed, so the columns are [1,2].
     */
    private void setViewMatrix(int soc_pixel_x, int soc_pixel_y, int buffer) {
        int startWidth = (soc_pixel_x / mImageWidth) * mImageWidth;
        int startHeight = (soc_pixel_y / mImageHeight) * mImageHeight;
        int minX = soc_pixel_x;
        int minY = soc_pixel_y;
        int maxX = soc_pixel_x + mViewWidth;
        int maxY = soc_pixel_y + mViewHeight;
        int incX = mImageWidth / 4;
        int incY = mImageHeight / 4;
        // For a square view, the adapter's offset is trimmed from both ends of the adapter's
        // narrower axis before the buffer is applied.
        if (mViewWidth == mViewHeight) {
            if (MapComponentAdapter.mWidth < MapComponentAdapter.mHeight) {
                minX += MapComponentAdapter.mOffset;
                maxX -= MapComponentAdapter.mOffset;
            } else {
                minY += MapComponentAdapter.mOffset;
                maxY -= MapComponentAdapter.mOffset;
            }
        }
        minX -= buffer;
        maxX += buffer;
        minY -= buffer;
        maxY += buffer;
        int countX = 0;
        int countY = 0;
        // Resets both arrays in one loop, relying on their equal length.
        for (int a = 0; a < mColView.length; a++) {
            mColView[a] = -1;
            mRowView[a] = -1;
        }
        int col = -1;
        int ltc;
        for (int i = minX; i < maxX; i += incX) {
            ltc = i / mImageWidth;
            if (ltc != col) {
                mColView[countX++] = ltc;
            }
            col = ltc;
        }
        // The high edge is added separately because sampling stops short of it; when it starts a
        // new tile it goes into the slot after the last sample.
        ltc = maxX / mImageWidth;
        if (ltc != col) {
            mColView[countX] = ltc;
        }
        col = -1;
        for (int i = minY; i < maxY; i += incY) {
            ltc = i / mImageHeight;
            if (ltc != col) {
                mRowView[countY++] = ltc;
            }
            col = ltc;
        }
        ltc = maxY / mImageHeight;
        if (ltc != col) {
            mRowView[countY] = ltc;
        }
    }

    /**
     * Queues every uncached tile in the buffered area around the view for background loading. The
     * queue is cleared first so that tiles which scrolled away are dropped. The loader starts only
     * if something new was added; otherwise not() wakes any waiter. With no buffer the margin
     * pre-fetch is skipped and only not() is called.
     */
    private void prepareImages(int soc_pixel_x, int soc_pixel_y) {
        int add = 0;
        int col, row;
        if (mLoader != null) {
            if (mBuffer > 0) {
                setViewMatrix(soc_pixel_x, soc_pixel_y, mBuffer);
                //clear of unrequired item
                mLoader.clear();
                // add all imageID in the view
                for (int i = 0; i < mColView.length; i++) {
                    col = mColView[i];
                    if (col == -1) {
                        continue;
                    }
                    for (int j = 0; j < mRowView.length; j++) {
                        row = mRowView[j];
                        if (row != -1 && !mImageCache.contains(col, row)) {
                            add += mLoader.add(col, row);
                        }
                    }
                }
                if (add != 0) {
                    mLoader.start();
                } else {
                    mLoader.not();
                }
            } else {
                mLoader.not();
            }
        }
    }

    /**
     * Single-tile mode: returns one, two or four TiledViews that together cover the view. Anchor 0
     * is the tile under the top-left corner, 1 the tile to its right, 2 the tile below and 3 the
     * diagonal. mX/mY and mWidth/mHeight select the part of the tile image, and
     * mXPosition/mYPosition place it in the view. oldViews is reused when its length matches, and
     * a slot keeps its TiledView while it still shows the same tile. Returns null when the shifted
     * position lies outside the map.
     */
    public TiledView[] getViews(int soc_pixel_x, int soc_pixel_y,
            TiledView[] oldViews) throws Exception {
        // Grid mode is handled by the four-argument overload.
        if (mSize != 0) {
            return getViews(soc_pixel_x, soc_pixel_y, oldViews, false);
        }
        if (mImageHeight < mViewHeight || mImageWidth < mViewWidth) {
            throw new Exception(
                    "Die aktuelle Karte unterstützt nicht die Displayabmessungen!");
        }
        soc_pixel_x += mImageWidth;
        soc_pixel_y += mImageHeight;
        TiledView ret[] = null;
        TiledView ret0 = null;
        TiledView ret1 = null;

        int col = soc_pixel_x / mImageWidth;
        int row = soc_pixel_y / mImageHeight;
        if (soc_pixel_x >= 0 && soc_pixel_y >= 0
                && soc_pixel_x < mWidth + mImageWidth
                && soc_pixel_y < mHeight + mImageWidth) {
            // With 256-pixel tiles, a 240x320 view and position 100,50: shifted 356,306 gives col
            // and row 1, w = 340 and h = 370, so all four views are needed.
            int w = soc_pixel_x % mImageWidth + mViewWidth;
            int h = soc_pixel_y % mImageHeight + mViewHeight;
            boolean wide = w > mImageWidth && col < mMaxColSize;
            boolean high = h > mImageHeight && row < mMaxRowSize;
            int maxNeed = 1;
            int count = 0;
            if (wide || high) {
                maxNeed = wide && high ? 4 : 2;
            }
            // A fresh array is made whenever the needed count differs from the old one.
            if (oldViews != null && oldViews.length == maxNeed) {
                ret = oldViews;
            } else {
                ret = new TiledView[maxNeed];
            }
            int lcol = col;
            int lrow = row;
            //cols row item matrix 0,0;0,1;0,2; ...; n,0;n,1;...;n,m
            if (ret[count] == null || !ret[count].hasCR(lcol, lrow)) {
                ret[count] = new TiledView(getImage(lcol, lrow), lcol, lrow);
            }
            ret0 = ret[count++];
            ret0.mX = soc_pixel_x % mImageWidth;
            ret0.mY = soc_pixel_y % mImageHeight;
            // In that example the main view is 156x206 at (0,0): the rest of tile 1,1 from offset
            // (100,50).
            ret0.mWidth = wide ? mImageWidth - ret[0].mX : mViewWidth;
            ret0.mHeight = high ? mImageHeight - ret[0].mY : mViewHeight;
            ret0.mAnchor = 0;
            ret0.mXPosition = 0;
            ret0.mYPosition = 0;
            // Views whose image is null or mutable are registered so that Cache.add can patch them
            // when the tile arrives; an immutable image is taken as loaded.
            if (ret0.mImage == null || ret0.mImage.isMutable()) {
                mImageCache.add(ret0);
            }
            // Starts the margin pre-fetch once the main tile is in hand; this also overwrites
            // mColView and mRowView.
            prepareImages(soc_pixel_x, soc_pixel_y);
            if (wide) { // Randfüllung Seite || Ecke
                if (ret[count] == null || !ret[count].hasCR(col + 1, row)) {
                    ret[count] = new TiledView(
                            getImage(col + 1, row), col + 1, row);
                }
                ret1 = ret[count++];
                ret1.mX = 0;
                ret1.mY = ret0.mY;
                // The right piece fills the rest of the view width: 340 % 256 = 84 pixels, placed
                // at x 156.
                ret1.mWidth = w % mImageWidth;
                ret1.mHeight = ret0.mHeight;
                ret1.mAnchor = 1;
                ret1.mXPosition = ret0.mWidth;
                ret1.mYPosition = 0;
                if (ret1.mImage == null || ret1.mImage.isMutable()) {
                    mImageCache.add(ret1);
                }
            }
            if (high) { // Randfüllung Unten || Ecke
                if (ret[count] == null || !ret[count].hasCR(col, row + 1)) {
                    ret[count] = new TiledView(
                            getImage(col, row + 1), col, row + 1);
                }
                ret1 = ret[count++];
                ret1.mX = ret0.mX;
                ret1.mY = 0;
                ret1.mWidth = ret0.mWidth;
                // The bottom piece is 370 % 256 = 114 pixels high, placed at y 206.
                ret1.mHeight = h % mImageHeight;
                ret1.mAnchor = 2;
                ret1.mXPosition = 0;
                ret1.mYPosition = ret0.mHeight;
                if (ret1.mImage == null || ret1.mImage.isMutable()) {
                    mImageCache.add(ret1);
                }
            }
            if (wide && high) { // Randfüllung Eck
                if (ret[count] == null || !ret[count].hasCR(col + 1, row + 1)) {
                    ret[count] = new TiledView(
                            getImage(col + 1, row + 1), col + 1, row + 1);
                }
                ret1 = ret[count++];
                ret1.mX = 0;
                ret1.mY = 0;
                // The corner piece takes the right piece's width and the bottom piece's height:
                // 84x114 at (156,206).
                ret1.mWidth = w % mImageWidth;
                ret1.mHeight = h % mImageHeight;
                ret1.mAnchor = 3;
                ret1.mXPosition = ret0.mWidth;
                ret1.mYPosition = ret0.mHeight;
                if (ret1.mImage == null || ret1.mImage.isMutable()) {
                    mImageCache.add(ret1);
                }
            }
        }
        return ret;
    }

    /**
     * Grid mode: records the position for hasToLoad() and reports whether any tile of the view
     * grid is missing from the cache. It scans tile-aligned columns and rows from the shifted
     * top-left edge to the shifted bottom-right edge; with 64-pixel tiles, x 10 and view width
     * 240, minX is 64 and maxX 314, so columns 1 to 4 are checked.
     */
    private boolean hasToload(int soc_pixel_x, int soc_pixel_y) {
        mLastX = soc_pixel_x;
        mLastY = soc_pixel_y;
        int minX = soc_pixel_x;
        int minY = soc_pixel_y;
        minX += mImageWidth;
        minY += mImageHeight;
        minX = (minX / mImageWidth) * mImageWidth;
        minY = (minY / mImageHeight) * mImageHeight;
        int maxX = soc_pixel_x + mImageWidth + mViewWidth;
        int maxY = soc_pixel_y + mImageHeight + mViewHeight;
        int sx = minX - soc_pixel_x - mImageWidth;
        int sy, col, row;
        for (int i = minX; i < maxX; i += mImageWidth) {
            col = i / mImageWidth;
            sy = minY - soc_pixel_y - mImageHeight;
            for (int j = minY; j < maxY; j += mImageHeight) {
                row = j / mImageHeight;
                if (!mImageCache.contains(col, row)) {
                    return true;
                }
                sy += mImageHeight;
            }
            sx += mImageWidth;
        }
        return false;
    }

    /**
     * Grid mode: rebuilds one TiledView per tile covering the view, column by column with rows
     * inner, so the slot index is column step times rows plus row step. Positions are relative to
     * the view and are shifted by Map.mOffset on Map's narrower axis. The loader queue is cleared
     * first so that only the current view is loaded; tiles without a final image are registered
     * for patching and queued.
     */
    public TiledView[] getViews(int soc_pixel_x, int soc_pixel_y,
            TiledView[] oldViews, boolean replace) throws Exception {
        mLastX = soc_pixel_x;
        mLastY = soc_pixel_y;
        int scrollX = 0;
        int scrollY = 0;
        if (Map.mWidth < Map.mHeight) {
            scrollX = Map.mOffset;
        } else {
            scrollY = Map.mOffset;
        }
        int minX = soc_pixel_x;
        int minY = soc_pixel_y;
        minX += mImageWidth;
        minY += mImageHeight;
        minX = (minX / mImageWidth) * mImageWidth;
        minY = (minY / mImageHeight) * mImageHeight;
        int maxX = soc_pixel_x + mImageWidth + mViewWidth;
        int maxY = soc_pixel_y + mImageHeight + mViewHeight;
        // sx is the first tile's left edge relative to the view: 64-pixel tiles at x 10 give
        // 64-10-64 = -10, so the first column starts 10 pixels left of the view.
        int sx = minX - soc_pixel_x - mImageWidth;
        int index = 0;
        int sy, col, row;
        TiledView tmpary;
        int empt = 0;
        if (oldViews == null || oldViews.length != mSize) {
            oldViews = new TiledView[mSize];
        }
        mLoader.clear();
        for (int i = minX; i < maxX; i += mImageWidth) {
            col = i / mImageWidth;
            sy = minY - soc_pixel_y - mImageHeight;
            for (int j = minY; j < maxY; j += mImageHeight) {
                row = j / mImageHeight;
                tmpary = oldViews[index];
                if (tmpary == null) {
                    tmpary = new TiledView();
                    oldViews[index] = tmpary;
                }
                tmpary.mCol = col;
                tmpary.mRow = row;
                tmpary.mXPosition = sx - scrollX;
                tmpary.mYPosition = sy - scrollY;
                tmpary.mWidth = mImageWidth;
                tmpary.mHeight = mImageHeight;
                // In non-blocking mode this gives a cached image or the placeholder; in blocking
                // mode it may wait for the loader or read the file.
                tmpary.mImage = getImage(col, row);
                if (tmpary.mImage == null || tmpary.mImage.isMutable()) {
                    mImageCache.add(tmpary);
                    // add returns 0 for a tile already queued, so empt counts only new entries.
                    empt += mLoader.add(tmpary.mCol, tmpary.mRow);
                }
                ++index;
                sy += mImageHeight;
            }
            sx += mImageWidth;
        }
        // Slots past the last filled index are set to null when fewer tiles fit than mSize.
        for (int i = 0; i < mSize; ++i) {
            if (i >= index) {
                oldViews[i] = null;
            }
        }
        if (empt != 0) {
            mLoader.start();
        } else {
            mLoader.not();
        }
        return oldViews;
    }

    /**
     * Builds the tile's file name and undoes the border shift, so border tiles get index -1. With
     * delimiter d, files are grouped in two directory levels, col/(5d)_row/(5d) and then
     * col/d_row/d. With d 10, prefix m_, col 23 and row 7, the indices 22 and 6 give path +
     * "0_0/2_0/m_22_6.npg". Java division truncates toward zero, so -1/50 is 0.
     */
    private String getImageName(int col, int row) {
        StringBuffer imageName = new StringBuffer();
        imageName.append(mMapPath);
        --col;
        --row;
        if (mDelimiter1 != 0) {
            imageName.append(new StringBuffer().append(col / mDelimiter1).
                    append("_").append(row / mDelimiter1).append("/")
                    .toString());
            imageName.append(new StringBuffer().append(col / mDelimiter2).
                    append("_").append(row / mDelimiter2).append("/")
                    .toString());
        }
        imageName.append(mPrefix);
        imageName.append(col);
        imageName.append("_");
        imageName.append(row);
        imageName.append(".npg");
        return imageName.toString();
    }

    /**
     * Chooses the stream wrapper by the descriptor's encryption mode. Mode 0 uses PatchInputStream
     * with the descriptor's patch mode; modes 1, 3 and 4 use SealDecryptStream with that mode and
     * the content ids. Any other mode yields null, which is handed as is to FileDB.getFile.
     */
    private FileInputStream getDecryptStream(MapDescriptor desc) {
        MapDescriptor.Details detail = desc.getDetail();
        switch (detail.mEncryptionMode) {
            case 0:
                return new PatchInputStream(desc.getPatchMode());
            case 1:
                return new SealDecryptStream(1,
                        detail.mContentId, detail.mContentKeyId);
            case 3:
                return new SealDecryptStream(3,
                        detail.mContentId, detail.mContentKeyId);
            case 4:
                return new SealDecryptStream(4,
                        detail.mContentId, detail.mContentKeyId);
        }
        return null;
    }

    /**
     * Reads one tile into the cache, or returns the cached image. It is synchronized on the map,
     * so the loader thread and a blocking getImage read one tile at a time. With only set, a tile
     * for which FileIo.existsLazy is false returns null; the Loader's first pass uses this. A
     * decode failure stores a default image. A missing or empty stream stores a default image when
     * the map has at least one tile column and row, and null otherwise. Other failures are logged
     * and rethrown; the stream is closed when present and loading is reset.
     */
    private synchronized Image loadImage(int col, int row, boolean only)
            throws Exception {
        Image img = null;
        if (!mImageCache.contains(col, row)) {
            String imageName = getImageName(col, row);

            if (only) {
                if (!FileIo.existsLazy(imageName)) {
                    return null;
                }
            }
            FileInputStream is =
                    FileDB.getFile(imageName, getDecryptStream(mDesc), mFileMode);
            try {
                loading = true;
                // Evicts tiles outside the cache border around this one before the new image is
                // decoded.
                mImageCache.removeNeighbour(col, row);
                if (is != null && !is.isEmpty()) {
                    try {
                        img = ImageUtil.getImage(is);
                    } catch (Exception e) {
                        Log.logError("load Image Error!", e);
                        img = ImageUtil.defaultImage(mImageWidth, mImageHeight);
                    }
                } else if (mMaxColSize > 2 && mMaxRowSize > 2) {
                    img = ImageUtil.defaultImage(mImageWidth, mImageHeight);
                }
                // A null image is cached as well, so contains becomes true and the tile is not
                // requested again.
                mImageCache.add(col, row, img);
            } catch (Exception e) {
                Log.logErrorNoUi("load Image Err", e);
                throw e;
            } finally {
                if (is != null) {
                    is.close();
                }
                loading = false;
            }
        } else {
            img = mImageCache.get(col, row);
        }
        return img;
    }

    /**
     * Blocks until the loader signals through not(), or ten seconds pass; repaints from Cache.add
     * are suppressed meanwhile.
     */
    public void waitForAll() {
        mImageCache.mNoRepaint = true;
        mLoader.waitForAll();
        mImageCache.mNoRepaint = false;
    }

    /**
     * Non-blocking: returns the cached image, else the shared pattern placeholder, created once
     * per map, or null when the view is taller than 700 pixels. Blocking: if a load pass is
     * running and this tile is queued, it waits up to ten seconds for it, then returns the cached
     * image or reads the tile synchronously.
     */
    private Image getImage(int col, int row) throws Exception {
        if (mNonBlocking) {
            if (mImageCache.contains(col, row)) {
                return mImageCache.get(col, row);
            } else {
                if (mViewHeight > 700) {
                    return null;
                }
                if (mDefautImage == null) {
                    mDefautImage = ImageUtil.defaultImagePattern(mImageWidth,
                            mImageHeight);
                }
                return mDefautImage;
            }
        } else {
            if (!mLoader.isEmpty()) {
                if (mLoader.contains(col, row)) {
                    mLoader.waitFor();
                }
            }
            if (mImageCache.contains(col, row)) {
                return mImageCache.get(col, row);
            } else {
                return loadImage(col, row, false);
            }
        }
    }

    /**
     * Background loader with a fixed queue of col/row slots, where -1 marks a free slot. Producers
     * fill the queue under its monitor and call start; run copies the queue, loads tiles in two
     * passes, then calls not() to wake threads blocked in waitFor or waitForAll. mRunning, not the
     * queue contents, decides isEmpty.
     */
    public class Loader implements Runnable {

        private boolean mRunning;
        /**
         * Set by finalizes; stops run's second pass.
         */
        boolean mBreakAll = false;
        private int[][] mLoad;
        /**
         * Snapshot used by run so that producers can clear or refill mLoad during a pass.
         */
        private int[][] mCloneLoad;
        /**
         * Tile that run is reading now; start compares it with the new queue.
         */
        private int mCurCol;
        private int mCurRow;
        /**
         * Number of threads blocked in waitFor or waitForAll.
         */
        private int mWaitingForAll;
        private int mCounter;
        private int mTryCounter;
        /**
         * Generation counter, bumped by each start and read by run at its beginning.
         */
        private int mRunCounter;

        public Loader(int length) {
            mLoad = new int[length][2];
            mCloneLoad = new int[mLoad.length][2];
            clear();
        }

        /**
         * Queues a tile, taking the last free slot found; returns 0 when the tile is already
         * queued and 1 otherwise. When the queue is full it waits up to a second on the monitor,
         * which lets other threads in, and retries. mTryCounter counts the retries, and once it
         * exceeds 60 the call throws "load timeout".
         */
        private synchronized int add(int col, int row) {
            int idx = -1;
            if (mTryCounter > 60) {
                throw new IllegalArgumentException("load timeout");
            }
            for (int i = 0; i < mLoad.length; ++i) {
                if (mLoad[i][0] == col && mLoad[i][1] == row) {
                    mTryCounter = 0;
                    return 0;
                }
                if (mLoad[i][0] == -1) {
                    idx = i;
                }
            }
            if (idx != -1) {
                mLoad[idx][0] = col;
                mLoad[idx][1] = row;
            } else {
                try {
                    wait(1000);
                } catch (Exception e) {
                }
                if (mCounter < 10) {
                    ++mTryCounter;
                    add(col, row);
                } else {
                    ++mCounter;
                }
            }
            mTryCounter = 0;
            return 1;
        }

        public synchronized boolean contains(int col, int row) {
            for (int i = 0; i < mLoad.length; ++i) {
                if (mLoad[i][0] == col && mLoad[i][1] == row) {
                    return true;
                }
            }
            return false;
        }

        public synchronized void print() {
            for (int i = 0; i < mLoad.length; ++i) {
                if (mLoad[i][0] != -1) {
                    Log.println("LoadItem col: " + mLoad[i][0] + " row "
                            + mLoad[i][1]);
                }
            }
            System.out.println();
        }

        public synchronized void clear() {
            for (int i = 0; i < mLoad.length; ++i) {
                mLoad[i][0] = -1;
                mLoad[i][1] = -1;
            }
            mCounter = 0;
            mTryCounter = 0;
        }

        /**
         * Waits up to ten seconds for not() or an interrupt; after a normal wake or a time-out the
         * loader counts as stopped. The waiter count tells not() to notify instead of clearing
         * mRunning itself.
         */
        public synchronized void waitForAll() {
            try {
                ++mWaitingForAll;
                wait(10000);
                mRunning = false;
            } catch (InterruptedException je) {
            } finally {
                --mWaitingForAll;
            }
        }

        /**
         * Wakes all waiters if there are any. mRunning is cleared here only when nobody waits;
         * otherwise the woken waiter clears it.
         */
        public void not() {
            synchronized (this) {
                if (mWaitingForAll > 0) {
                    this.notifyAll();
                }
                if (mWaitingForAll == 0) {
                    mRunning = false;
                }
            }
        }

        /**
         * Like waitForAll, but returns at once when no pass is running.
         */
        private synchronized void waitFor() {
            if (mRunning) {
                long start = System.currentTimeMillis();
                try {
                    ++mWaitingForAll;
                    wait(10000);
                    mRunning = false;
                } catch (InterruptedException je) {
                } finally {
                    --mWaitingForAll;
                }
            }
        }

        /**
         * True when no load pass is running, even if tiles are still queued.
         */
        public synchronized boolean isEmpty() {
            return !mRunning;
        }

        /**
         * If the tile currently being read is no longer queued, raises HttpConnectionEx.mBreak,
         * the same flag finalizes raises. Then it marks the loader running, resets the retry
         * counters, bumps the generation and submits this runnable to Executor under TASK_ID.
         */
        public synchronized void start() {
            if (!contains(mCurCol, mCurRow)) {
                HttpConnectionEx.mBreak = true;
            }
            mRunning = true;
            mCounter = 0;
            mTryCounter = 0;
            ++mRunCounter;
            Executor.exec(this, TASK_ID, 0, false, 2);
        }

        /**
         * Takes the generation and a copy of the queue under the monitor. The first pass loads
         * tiles that FileIo.existsLazy reports, plus any already cached, and marks them done. The
         * second pass loads the rest unless mBreakAll is set or a load is interrupted. A failure
         * on one tile is logged and the pass moves on, and not() at the end wakes waiters whether
         * or not every tile loaded.
         */
        public void run() {
            int runCounter = mRunCounter;
            int col, row;
            synchronized (this) {
                for (int k = 0; k < mCloneLoad.length; ++k) {
                    System.arraycopy(mLoad[k], 0, mCloneLoad[k], 0,
                            mCloneLoad[k].length);
                }
            }
            int size = mCloneLoad.length;
            for (int t = 0; t < size; ++t) {
                try {
                    if (mCloneLoad[t][0] == -1) {
                        continue;
                    }
                    mCurCol = mCloneLoad[t][0];
                    mCurRow = mCloneLoad[t][1];
                    Image img = loadImage(mCurCol, mCurRow, true);
                    if (img != null) {
                        // A non-null result, cached or read, marks the slot done; null leaves it
                        // for the second pass.
                        mCloneLoad[t][0] = mCurCol = -1;
                    }

                    if (runCounter != mRunCounter) {
                        continue;
                    }
                } catch (Exception e) {
                    Log.logErrorNoUi("0071 loadImage failed!", e);
                }
            }
            for (int t = 0; t < mCloneLoad.length; ++t) {
                try {
                    if (mCloneLoad[t][0] == -1) {
                        continue;
                    }
                    mCurCol = mCloneLoad[t][0];
                    mCurRow = mCloneLoad[t][1];
                    if (mBreakAll) {
                        break;
                    }
                    try {
                        loadImage(mCurCol, mCurRow, false);
                    } catch (InterruptedException ie) {
                        break;
                    }

                    if (runCounter != mRunCounter) {
                        continue;
                    }
                } catch (Exception e) {
                    Log.logErrorNoUi("0071 loadImage failed!", e);
                }
            }
            not();
        }
    }

    /**
     * Fixed-size store of tile images keyed by col/row, with parallel position and image arrays
     * where -1 marks a free slot. It also keeps a ring of views waiting for images: adding a tile
     * gives matching views the image and repaints the layer canvas once. When full, add wipes
     * everything and starts over rather than evicting a single entry.
     */
    public class Cache {

        /**
         * Per slot: column, row and insertion sequence number.
         */
        private final int[][] mCachePosition;
        private final Image[] mCacheImages;
        /**
         * Views waiting for their tile, in non-blocking mode only; null otherwise.
         */
        private TiledView[] mNotifyTileds;
        private int mTiledCount;
        private int mCacheCounter;
        private int mRemoveSize;
        /**
         * Half-widths of the window that removeNeighbour keeps around a loaded tile.
         */
        private int mColBorder;
        private int mRowBorder;
        /**
         * When set, adding a tile patches waiting views without repainting.
         */
        boolean mNoRepaint;

        public Cache(int size, int border1, int border2) {
            mCachePosition = new int[size][3];
            mCacheImages = new Image[size];
            mColBorder = border1;
            mRowBorder = border2;
            for (int i = 0; i < mCachePosition.length; ++i) {
                mCachePosition[i][0] = -1;
                mCachePosition[i][1] = -1;
                mCachePosition[i][2] = -1;
            }
        }

        /**
         * Replaces the waiting list and discards earlier entries; the ring is as long as the
         * cache.
         */
        public synchronized void setNotifyTileds(boolean yes) {
            mNotifyTileds = yes
                    ? new TiledView[mCacheImages.length] : null;
        }

        /**
         * Records a waiting view; once the ring is full the oldest slot is overwritten, so with 9
         * slots the 10th view replaces the 1st.
         */
        public synchronized void add(TiledView view) {
            if (mNotifyTileds != null) {
                mNotifyTileds[mTiledCount % mNotifyTileds.length] = view;
                ++mTiledCount;
            }
        }

        /**
         * Stores a tile unless its col/row is already present, taking the last free slot and
         * stamping it with the next sequence number. Waiting views for that tile get the image and
         * leave the ring. The first match triggers one repaint; mNoRepaint is then set for the
         * rest of the loop and restored afterwards, so a caller's own suppression survives.
         */
        public synchronized void add(int col, int row, Image image) {
            int idx = -1;
            for (int i = 0; i < mCachePosition.length; i++) {
                if (mCachePosition[i][0] == col && mCachePosition[i][1] == row) {
                    return;
                }
                if (mCachePosition[i][0] == -1) {
                    idx = i;
                }
            }
            if (idx != -1) {
                mCachePosition[idx][0] = col;
                mCachePosition[idx][1] = row;
                mCachePosition[idx][2] = mCacheCounter++;
                mCacheImages[idx] = image;
                if (mNotifyTileds != null) {
                    boolean noRepaint = mNoRepaint;
                    for (int i = 0; i < mNotifyTileds.length; ++i) {
                        if (mNotifyTileds[i] != null
                                && mNotifyTileds[i].mCol == col
                                && mNotifyTileds[i].mRow == row) {
                            mNotifyTileds[i].mImage = image;
                            mNotifyTileds[i] = null;
                            if (GuiMaster.This.mLayerCanvas != null
                                    && !mNoRepaint) {
                                GuiMaster.This.mLayerCanvas.repaint();
                                mNoRepaint = true;
                            }
                        }
                    }
                    mNoRepaint = noRepaint;
                }
            } else {
                for (int i = 0; i < mCachePosition.length; i++) {
                    mCachePosition[i][0] = -1;
                    mCachePosition[i][1] = -1;
                    mCachePosition[i][2] = -1;
                    mCacheImages[i] = null;
                }
                Application.gc();
                add(col, row, image);
            }
        }

        /**
         * Returns null both for an unknown tile and for a tile cached with a null image; contains
         * tells them apart.
         */
        public synchronized Image get(int col, int row) {
            for (int i = 0; i < mCachePosition.length; i++) {
                if (mCachePosition[i][0] == col && mCachePosition[i][1] == row) {
                    return mCacheImages[i];
                }
            }
            return null;
        }

        /**
         * Evicts every tile more than mColBorder columns or mRowBorder rows away from col,row and
         * reports whether any went. Border 1 around 3,3 keeps columns and rows 2 to 4.
         */
        public synchronized boolean removeNeighbour(int col, int row) {
            boolean remove = false;
            for (int i = 0; i < mCachePosition.length; i++) {
                if (mCachePosition[i][0] != -1
                        && (mCachePosition[i][0] > col + mColBorder
                        || mCachePosition[i][0] < col - mColBorder
                        || mCachePosition[i][1] > row + mRowBorder
                        || mCachePosition[i][1] < row - mRowBorder)) {
                    remove = true;
                    mCachePosition[i][0] = -1;
                    mCachePosition[i][1] = -1;
                    mCacheImages[i] = null;
                }
            }
            if (remove) {
                Application.gc();
            }
            return remove;
        }

        /**
         * Lists occupied slots together with the map's current pre-fetch margin.
         */
        public synchronized void print() {
            for (int i = 0; i < mCachePosition.length; i++) {
                if (mCachePosition[i][0] != -1) {
                    System.out.println("CacheItem col: " + mCachePosition[i][0]
                            + " row " + mCachePosition[i][1] + "  buf "
                            + mBuffer);
                }
            }
            System.out.println();
        }

        /**
         * Frees only the first matching slot, which is enough because add never stores a tile
         * twice.
         */
        public synchronized void remove(int col, int row) {
            for (int i = 0; i < mCachePosition.length; i++) {
                if (mCachePosition[i][0] == col && mCachePosition[i][1] == row) {
                    mCachePosition[i][0] = -1;
                    mCachePosition[i][1] = -1;
                    mCachePosition[i][2] = -1;
                    mCacheImages[i] = null;
                    return;
                }
            }
        }

        /**
         * Also resets repaint suppression along with every slot.
         */
        public synchronized void clear() {
            mNoRepaint = false;
            for (int i = 0; i < mCachePosition.length; i++) {
                mCachePosition[i][0] = -1;
                mCachePosition[i][1] = -1;
                mCachePosition[i][2] = -1;
                mCacheImages[i] = null;
            }
            Application.gc();
        }

        public synchronized boolean contains(int col, int row) {
            for (int i = 0; i < mCachePosition.length; i++) {
                if (mCachePosition[i][0] == col && mCachePosition[i][1] == row) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Counts slots holding a non-null image, so tiles cached as null are left out.
         */
        public synchronized int size() {
            int count = 0;
            for (int i = 0; i < mCacheImages.length; ++i) {
                if (mCacheImages[i] != null) {
                    ++count;
                }
            }
            return count;
        }
    }
}
