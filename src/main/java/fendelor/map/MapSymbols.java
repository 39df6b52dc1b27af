/*
 * Builds and holds the shared drawing resources for map overlays: translucent point images, an
 * arrow image made from a pixel mask, a direction chevron, a navigation arrow, an orientation
 * cross and its rotation animation. init(width, height) picks a size mode from the screen size,
 * builds every resource for that mode through middle() or large(), and sets the click radius and
 * the point half-width RP. All the nested pointer classes rotate their vertices with the single
 * static AffineTransform created by init, so none of their draw methods may run before init.
 * initStatic only drops the references, so a later init rebuilds them.
 */
package fendelor.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.gui.Animation;
import fendelor.gui.GraphicsEx;
import fendelor.gui.GraphicsImage;
import fendelor.gui.GuiMaster;
import fendelor.location.Compass;
import fendelor.util.AffineTransform;
import fendelor.util.Log;
import fendelor.util.MathUtil;
import fendelor.util.PropertyManagerMe;

public class MapSymbols
{
    public static final int MODE_MIDDLE = 0;
    public static final int MODE_LARGE = 1;

    public static final int COLOR_RED = 0x70f020f0;
    public static final int COLOR_BLUE = 0x700000f0;

    public static final int COLOR_ARROW = 0xfffd7b1c;

    public static final int POINT_SIZE_MIDDLE = 15;
    public static final int POINT_SIZE_LARGE = 23;

    /**
     * Touch radius around a point, set by init to 30 in middle mode or 46 in large mode.
     */
    public static int POINT_CLICK_AREA = 0;
    public static int POINT_CLICK_AREA_SQUARE = 0;

    /**
     * Mask pixel codes: createImageFromMaskEx maps any nonzero code v to colors[v - 1], so X takes
     * the first color and Y the second.
     */
    private final static byte O = 0; // Transparent Pixel
    private final static byte X = 1; // Fill
    private final static byte Y = 2; // Frame

    /**
     * One transform shared by every pointer and cross draw; each draw resets it with setTo..., so
     * no state carries between calls, but it is null until init runs.
     */
    private static AffineTransform trans = null;

    private static final int PEN_MIDDLE = 3;
    private static final int PEN_LARGE = 5;
    private static int PEN = PEN_MIDDLE;

    /**
     * Half the width of POINT_BLUE, used to center point images on a coordinate; stays 1 until
     * init(width, height) sets it.
     */
    public static int RP = 1;

    public static int MODE = MODE_MIDDLE;

    public static Image POINT_BLUE;
    public static Image POINT_RED;

    public static Image UP_ARROW;

    public static int POINT_WIDTH;

    public static DirectionPointer POINTER;
    public static NavigationPointer POINTER_NAV;
    public static OrientationCross CROSS;
    public static RotAnimation ROT_CROSS;

    /**
     * Clears the images, pointers and transform but leaves MODE, PEN, RP and the click area as
     * they were, so init must run again before anything is drawn.
     */
    public static void initStatic()
    {
        trans = null;
        POINT_BLUE = null;
        POINT_RED = null;
        UP_ARROW = null;
        POINTER = null;
        POINTER_NAV = null;
        CROSS = null;
        ROT_CROSS = null;
    }

    /**
     * An unknown mode builds nothing and leaves the click area unchanged, but MODE still takes the
     * unknown value.
     */
    public static void init(int mode)
    {
        switch (mode) {
        case MODE_MIDDLE:
            middle();
            POINT_CLICK_AREA = 30;
            break;
        case MODE_LARGE:
            large();
            POINT_CLICK_AREA = 46;
            break;
        }
        // Kept across calls, so switching modes reuses the same transform.
        if (trans == null) {
            trans = new AffineTransform();
        }
        // Precomputed square of the click radius: 900 in middle mode, 2116 in large mode.
        POINT_CLICK_AREA_SQUARE = POINT_CLICK_AREA * POINT_CLICK_AREA;
        MODE = mode;
    }

    public static void init(int width, int height)
    {
        // Both sides must exceed the limits: a 240x400 screen stays in middle mode because its
        // width is not above 240.
        if (height > 320 && width > 240) {
            init(MODE_LARGE);
        }
        else {
            init(MODE_MIDDLE);
        }
        // Read after init so it matches the mode just built; a 16-pixel point gives 8, a 24-pixel
        // point gives 12.
        RP = POINT_BLUE.getWidth() / 2;
    }

    public static int getPointSize()
    {
        // Any MODE other than MODE_MIDDLE reports the large size.
        return (MODE == MODE_MIDDLE) ? POINT_SIZE_MIDDLE : POINT_SIZE_LARGE;
    }

    /**
     * Pixels whose mask value is exactly 1 get the color, and all others stay 0, which is fully
     * transparent because alpha processing is on; mask.length must equal width * height.
     */
    private static Image createImageFromMask(byte[] mask, int color, int width, int height)
    {
        int[] pixels = new int[mask.length];
        for (int i = 0; i < pixels.length; i++) {
            if (mask[i] == 1) {
                pixels[i] = color;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Same as createImageFromMask, but each code picks its own color, so one mask can carry a fill
     * and a frame.
     */
    private static Image createImageFromMaskEx(byte[] mask, int[] colors, int width, int height) 
    {
        int[] pixels = new int[mask.length];
        for (int i = 0; i < pixels.length; i++) {
            if (mask[i] != O) {
                pixels[i] = colors[mask[i] - 1];
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * The argument sets both image sides, so it is the circle's full width: createPoint(16, ...)
     * yields a 16x16 disc.
     */
    private static Image createPoint(int radius, int color, int frameColor)
    {
        GraphicsImage img = new GraphicsImage(radius, radius);
        img.initAlpha();

// draw point inset
        img.setAlphaColor(color);
        img.fillArc(0, 0, radius - 1, radius - 1, 0, 360);

// draw frame
        if (color == frameColor) {
            // The mask keeps only the RGB bits, so the outer ring is drawn in the frame color
            // without its alpha.
            img.setColor(0xffffff & frameColor);
            img.drawArc(0, 0, radius - 1, radius - 1, 0, 360);
            // When fill and frame match, the rim is two opaque rings, the outer edge and one pixel
            // inside it, around the translucent fill.
            img.drawArc(1, 1, radius - 3, radius - 3, 0, 360);
        }
        else {
            img.setColor(0xffffff & frameColor);
            img.drawArc(0, 0, radius - 1, radius - 1, 0, 360);

            // With a distinct frame color, the inner ring keeps the frame's alpha, giving an
            // opaque outer edge and a translucent inner one.
            img.setAlphaColor(frameColor);
            img.drawArc(1, 1, radius - 3, radius - 3, 0, 360);
        }

        return img.createImage();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    private static final int UP_ARROW_WIDTH_MIDDLE = 11;
    private static final int UP_ARROW_HEIGHT_MIDDLE = 6;

    /**
     * Rows of 11 codes, 6 rows, 66 entries in all; the orange fill is edged in white by the Y
     * codes.
     */
    public static final byte[] up_arrow_middle = {
        O, O, O, O, Y, Y, Y, O, O, O, O,
        O, O, O, Y, Y, X, Y, Y, O, O, O,
        O, O, Y, Y, X, X, X, Y, Y, O, O,
        O, Y, Y, X, X, X, X, X, Y, Y, O,
        Y, Y, X, X, X, X, X, X, X, Y, Y,
        Y, X, X, X, X, X, X, X, X, X, Y
    };
    
    private static final int UP_ARROW_WIDTH_LARGE = 13;
    private static final int UP_ARROW_HEIGHT_LARGE = 7;

    /**
     * Rows of 13, 7 rows, 91 entries; it has only X codes, so the large arrow has no white frame.
     */
    public static final byte[] up_arrow_large = {
        O, O, O, O, O, O, X, O, O, O, O, O, O,
        O, O, O, O, O, X, X, X, O, O, O, O, O,
        O, O, O, O, X, X, X, X, X, O, O, O, O,
        O, O, O, X, X, X, X, X, X, X, O, O, O,
        O, O, X, X, X, X, X, X, X, X, X, O, O,
        O, X, X, X, X, X, X, X, X, X, X, X, O,
        X, X, X, X, X, X, X, X, X, X, X, X, X
    };

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static void middle()
    {
        // The red point is filled with the first track reference color and ringed in blue; the
        // blue point is blue throughout.
        POINT_RED = createPoint(16, GuiMaster.TRACK_COLOR_REFERENCE[0], COLOR_BLUE);
        POINT_BLUE = createPoint(16, COLOR_BLUE, COLOR_BLUE);
        UP_ARROW = createImageFromMaskEx(up_arrow_middle, new int[]{COLOR_ARROW, 0xffffffff}, UP_ARROW_WIDTH_MIDDLE, UP_ARROW_HEIGHT_MIDDLE);

        // One chevron given as tip (30, 0) followed by its two rear corners.
        POINTER = new DirectionPointer(new int[]{30, 0, -12, 26, -12, -26});
        try {
            // The navigation arrow is built only for property values 0 or 1; if reading the
            // property throws, POINTER_NAV keeps whatever it held before.
            int navIcon = PropertyManagerMe.getInstance().getPropertyInt("trk.navigation");			
			if (navIcon == 0 ||
                navIcon == 1) {
			    // Five vertices: tip, rear notch, two wing ends, and the origin, where the halo
			    // point is drawn; the 15 is the halo radius.
			    POINTER_NAV = new NavigationPointer(new int[]{12, 0, -3, 0, -7, 10, -7, -10, 0, 0}, 15);        
            }
            else {
                POINTER_NAV = null;
            }
        }
        catch (Exception e) {
        }

        PEN = PEN_MIDDLE;

        CROSS = new OrientationCross();
        // 144-pixel animation box with a 25 ms frame time.
        ROT_CROSS = new RotAnimation(144, 25);
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    private static void large()
    {
    	POINT_RED = createPoint(24, GuiMaster.TRACK_COLOR_REFERENCE[0], COLOR_BLUE);
        POINT_BLUE = createPoint(24, COLOR_BLUE, COLOR_BLUE);
        UP_ARROW = createImageFromMaskEx(up_arrow_large, new int[]{COLOR_ARROW, 0xffffffff}, UP_ARROW_WIDTH_LARGE, UP_ARROW_HEIGHT_LARGE);

        POINTER = new DirectionPointer(new int[]{36, 0, -12, 33, -12, -33});
        try {
            int navIcon = PropertyManagerMe.getInstance().getPropertyInt("trk.navigation");
            if (navIcon == 0 ||
                navIcon == 1) {
			    POINTER_NAV = new NavigationPointer(new int[]{16, 0, -5, 0, -10, 15, -10, -15, 0, 0}, 22);
            }
            else {
                POINTER_NAV = null;
            }
        }
        catch (Exception e) {
        }
        
        PEN = PEN_LARGE;

        CROSS = new OrientationCross();
        ROT_CROSS = new RotAnimation(144, 25);
    }

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void drawLine(Graphics g, int startX, int startY, int endX, int endY)
    {
        // Uses the pen width of the current mode, 3 or 5 pixels.
        drawLine(g, startX, startY, endX, endY, PEN);
    }
    
    public static void drawLine(Graphics g, int startX, int startY, int endX, int endY, int penSize)
    {
        GraphicsEx.drawLine(g, startX, startY, endX, endY, penSize);
    }
    /**
     * Draws a blue plus centered on (x, y); orientation 1, 2, 5 or 6 repaints the top, left, right
     * or bottom arm in the arrow color, and any other value leaves the plus all blue.
     */
    public static void drawCross(Graphics g, int x, int y, int orientation)
    {
        g.setColor(COLOR_BLUE);
        // Half the pen width, rounded down, so the bars are centered: 2 for a 5-pixel pen, 1 for a
        // 3-pixel pen.
        int gap = PEN / 2;

        if (PEN == PEN_LARGE) {
            g.fillRect(x - 11, y - gap, 23, 5);
            g.fillRect(x - gap, y - 11, 5, 23);

            g.setColor(COLOR_ARROW);
            switch (orientation) {
            case 1:
                // The large arm runs from y - 11 to y - 3, leaving the center square blue.
                g.fillRect(x - gap, y - 11, 5, 9);
                break;
            case 2:
                g.fillRect(x - 11, y - gap, 9, 5);
                break;
            case 5:
                g.fillRect(x + 3, y - gap, 9, 5);
                break;
            case 6:
                g.fillRect(x - gap, y + 3, 5, 9);
                break;
            }
        }
        else {
            // Middle bars run 15 pixels, from x - 7 to x + 7.
            g.fillRect(x - 7, y - gap, 15, PEN);
            g.fillRect(x - gap, y - 7, PEN, 15);

            g.setColor(COLOR_ARROW);
            switch (orientation) {
            case 1:
                g.fillRect(x - gap, y - 7, PEN, 6);
                break;
            case 2:
                g.fillRect(x - 7, y - gap, 6, PEN);
                break;
            case 5:
                g.fillRect(x + 2, y - gap, 6, PEN);
                break;
            case 6:
                g.fillRect(x - gap, y + 2, PEN, 6);
                break;
            }
        }
    }

    /**************************************** Draw Direction Pointer  ***********/
    public static class DirectionPointer
    {
        /**
         * Flat x, y pairs relative to the drawing position, three points per chevron; the array
         * passed in is kept as given, not copied.
         */
        public int[] mVertex; // Vertexex of Pointer Shape
        
        DirectionPointer(int[] vertex)
        {
            mVertex = vertex;
        }

        public void draw(Graphics g, int x, int y, double orientation)
        {
            // Offsets the orientation by 270 degrees before rotating the shape, whose tip lies on
            // the +x axis: orientation 0 rotates by 270 and orientation 100 by 10.
            double rot = (orientation + 270.0) % 360.0;

            double[] mPoints = new double[mVertex.length];
            double[] mRotatedPoints = new double[mVertex.length];

            int color = g.getColor();
            
            // copy source points & translate to (x, y)
            for (int i = 0; i < mVertex.length; i += 2) {
                // Points are shifted to (x, y) first and then rotated about (x, y), which places
                // the shape as if rotated about its own origin.
                mPoints[i]     = x + mVertex[i];
                mPoints[i + 1] = y + mVertex[i + 1];
            }
            
            // rotate points on angle = orientation
            trans.setToRotation(Math.toRadians(rot), x, y);
            trans.transform(mPoints, 0, mRotatedPoints, 0, mVertex.length /2);

            // draw
            g.setColor(0xffa040);
            // Steps six values at a time, so the vertex count must be a multiple of six.
            for (int i = 0; i < mVertex.length; i += 6) {
                int x1 = MathUtil.toInt(mRotatedPoints[i]);
                int y1 = MathUtil.toInt(mRotatedPoints[i + 1]);
                int x2 = MathUtil.toInt(mRotatedPoints[i + 2]);
                int y2 = MathUtil.toInt(mRotatedPoints[i + 3]);
                int x3 = MathUtil.toInt(mRotatedPoints[i + 4]);
                int y3 = MathUtil.toInt(mRotatedPoints[i + 5]);

                // Both arms run from a rear corner to the tip in the fixed orange, and the
                // caller's color is restored after drawing.
                drawLine(g, x2, y2, x1, y1, PEN);
                drawLine(g, x3, y3, x1, y1, PEN);
            }
            g.setColor(color);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**************************************** Draw Navigation Pointer  ***********/
    public static class NavigationPointer
    {
        private int[] mVertex;
        private Image mPoint;
        private int mR;
        
        NavigationPointer(int[] vertex, int r)
        {
            mVertex = vertex;
            // The halo image is r * 2 wide, so drawing it at the center minus mR centers it.
            mPoint = createPoint(r * 2, 0xa0ffffff, 0x00dddddd);
            mR = r;
        }

        /**
         * Unlike DirectionPointer, rot is applied with no 270-degree offset.
         */
        public void draw(Graphics g, int x, int y, double rot, boolean drawPoint, int colorArrow)
        {
            double[] mPoints = new double[mVertex.length];
            double[] mRotatedPoints = new double[mVertex.length];

            int color = g.getColor();
            
            // copy source points & translate to (x, y)
            for (int i = 0; i < mVertex.length; i += 2) {
                mPoints[i]     = x + mVertex[i];
                mPoints[i + 1] = y + mVertex[i + 1];
            }
            
            // rotate points on angle = rot
            trans.setToRotation(Math.toRadians(rot), x, y);
            trans.transform(mPoints, 0, mRotatedPoints, 0, mVertex.length /2);

            // draw
            if (mVertex.length == 10) {
                int x1 = MathUtil.toInt(mRotatedPoints[0]);
                int y1 = MathUtil.toInt(mRotatedPoints[1]);
                int x2 = MathUtil.toInt(mRotatedPoints[2]);
                int y2 = MathUtil.toInt(mRotatedPoints[3]);
                int x3 = MathUtil.toInt(mRotatedPoints[4]);
                int y3 = MathUtil.toInt(mRotatedPoints[5]);
                int x4 = MathUtil.toInt(mRotatedPoints[6]);
                int y4 = MathUtil.toInt(mRotatedPoints[7]);
                int x5 = MathUtil.toInt(mRotatedPoints[8]);
                int y5 = MathUtil.toInt(mRotatedPoints[9]);

                if (drawPoint) {
                    // The fifth vertex is the origin, which rotation about (x, y) leaves at (x,
                    // y), so the halo sits under the arrow's center.
                    g.drawImage(mPoint, x5 - mR, y5 - mR, Graphics.TOP | Graphics.LEFT);
                }
                
                // Grey edges from tip to each wing are drawn before the fill.
                g.setColor(0xa0a0a0);
                g.drawLine(x1, y1, x3, y3);
                g.drawLine(x1, y1, x4, y4);

                g.setColor(colorArrow);
                // The front half, tip to notch to each wing, takes the caller's arrow color, and
                // the rear half, origin to notch to each wing, is grey.
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                g.fillTriangle(x1, y1, x2, y2, x4, y4);
                
                g.setColor(0xa0a0a0);
                g.fillTriangle(x5, y5, x2, y2, x3, y3);
                g.fillTriangle(x5, y5, x2, y2, x4, y4);
            }
            g.setColor(color);
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**************************************** Draw Orientation Cross ***********/
    public static class OrientationCross
    {
        /**
         * Four arm ends at distance 30 from the center; the first pair is the horizontal bar and
         * its first end gets the red marker.
         */
        private int[] mVertex = {
            // source coordinates (X, Y)
            30, 0,
            -30, 0,
            0, 30,
            0, -30
        };

        public void draw(Graphics g, int x, int y, int k, int rot)
        {
            rot = (rot + 270) % 360;

            double[] mPoints = new double[mVertex.length];
            double[] mRotatedPoints = new double[mVertex.length];

            // k is in tenths: k = 10 draws arms of 30 pixels, and k = 3 draws arms of 9.
            double kf = 1.0 * k * 0.1;
            
            // copy source points
            for (int i = 0; i < mVertex.length; i += 2) {
                mPoints[i]     = mVertex[i];
                mPoints[i + 1] = mVertex[i + 1];
            }
            
            // save current color
            int color = g.getColor();
            
            // scale cross
            trans.setToScale(kf, kf);
            // Scale, rotate about the origin, then translate; the two buffers swap roles at each
            // step, so the final points end in mRotatedPoints.
            trans.transform(mPoints, 0, mRotatedPoints, 0, mVertex.length /2);
            // rotate
            trans.setToRotation(Math.toRadians(rot), 0, 0);
            trans.transform(mRotatedPoints, 0, mPoints, 0, mVertex.length /2);
            // translate
            trans.setToTranslation(x, y);
            trans.transform(mPoints, 0, mRotatedPoints, 0, mVertex.length /2);

            // Draw Orientation Cross
            g.setColor(COLOR_BLUE);
            
            int x1 = MathUtil.toInt(mRotatedPoints[0]);
            int y1 = MathUtil.toInt(mRotatedPoints[1]);
            int x2 = MathUtil.toInt(mRotatedPoints[2]);
            int y2 = MathUtil.toInt(mRotatedPoints[3]);
            int x3 = MathUtil.toInt(mRotatedPoints[4]);
            int y3 = MathUtil.toInt(mRotatedPoints[5]);
            int x4 = MathUtil.toInt(mRotatedPoints[6]);
            int y4 = MathUtil.toInt(mRotatedPoints[7]);

            drawLine(g, x1, y1, x2, y2, MapSymbols.PEN);
            drawLine(g, x3, y3, x4, y4, MapSymbols.PEN);
            
            // Point images are offset by RP so each is centered on its arm end, which needs
            // init(width, height) to have set RP.
            g.drawImage(MapSymbols.POINT_RED,  x1 - RP, y1 - RP, Graphics.TOP | Graphics.LEFT);

            g.drawImage(MapSymbols.POINT_BLUE, x2 - RP, y2 - RP, Graphics.TOP | Graphics.LEFT);
            g.drawImage(MapSymbols.POINT_BLUE, x3 - RP, y3 - RP, Graphics.TOP | Graphics.LEFT);
            g.drawImage(MapSymbols.POINT_BLUE, x4 - RP, y4 - RP, Graphics.TOP | Graphics.LEFT);

            // restore color
            g.setColor(color);
        }
    }

    /**
     * Animates the cross growing, rotating toward a target orientation and shrinking, centered on
     * the map center.
     */
    public static class RotAnimation extends Animation
    {
        /**
         * size is the cross scale in tenths passed to OrientationCross, and angle is the current
         * rotation in degrees.
         */
        int size = 0;
        int angle = 0;
        int angleStep = 0;
        int sizeStep = 0;
        MapComponentAdapter comp;

        int targetOrientation;

        boolean smallAngle;
        
        public RotAnimation(int diameter, int frameTimeMs)
        {
            super(0, 0, diameter, diameter, frameTimeMs);
        }
        
        public void init(int currentOrientation, int targetOrientation, MapComponentAdapter comp)
        {
            this.comp = comp;
            mX = MapComponentAdapter.mXCenter - (mWidth / 2);
            mY = MapComponentAdapter.mYCenter - (mHeight / 2);
            // Growth per frame; with the 144-pixel box, integer division gives 3.
            this.sizeStep = mWidth / 46;
            
            this.targetOrientation = targetOrientation;
            angle = Compass.getOrientationOffset(currentOrientation);

            // a is the signed shortest turn between the two offsets; its sign sets the 10-degree
            // step direction.
            int a = Compass.minRotAngle(angle, Compass.getOrientationOffset(targetOrientation));
            smallAngle = a < 180 && a > -180;
            
            if (a < 0) {
                this.angleStep = -10;
            }
            else {
                this.angleStep = 10;
            }
            
            // The long case adds 9 frames, matching the 9 extra rotating frames between 16 and 25
            // in draw, so it gains 90 degrees of turn while growth and shrink keep the same
            // length.
            if (smallAngle) {
                setDuration(23, 1);
            }
            else {
                setDuration(32, 1);
            }
            size = 1;
        }

        public void draw(Graphics g) throws java.lang.Exception
        {
           super.draw(g);
           CROSS.draw(g, MapComponentAdapter.mXCenter, MapComponentAdapter.mYCenter, size, angle % 360);
           // Draws with the current state and only then steps it, so the first frame shows size 1
           // at the start angle.
           int rt = getRemainingDuration();

           // rotate in the middle phase, grow before it, shrink at the end
           if (rt > 7 && (rt <= 16 || (rt <= 25 && !smallAngle))) {
               // Rotating frames: remaining 8 to 16 gives 9 steps, 90 degrees; with a large angle,
               // 8 to 25 gives 18 steps, 180 degrees.
               angle += angleStep;
           }
           else if (rt > 7){
               size += sizeStep;
           }
           else {
               size -= sizeStep;
           }
        }

        public Runnable release()
        {
            // Sets the compass to the exact target whatever angle the 10-degree steps reached,
            // then reanchors the map; an anchor failure is logged, not rethrown.
            Runnable r = super.release();
            Compass.setOrientation(targetOrientation);
			try {
                comp.initAnchor();
            }
            catch (Exception e) {
                Log.logError("Set MapAnchor Error", e);
            }
            return r;
        }
    }    
}
