/*
 * Turns streams or byte arrays into LCDUI images and draws two placeholders: a crossed box with a
 * centered map icon, and a grid of randomly shaded rounded blocks. When the grid cannot be drawn,
 * the crossed box is used instead.
 */
package fendelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.apps.common.Application;
import fendelor.gui.GraphicsImage;
import fendelor.io.FileInputStream;

/**
 * Hilfe fuer Bilder laden.
 */
public class ImageUtil {

    public static byte[] JPG_PATCH = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0};
    private static int BLOCKS = 2;

    /**
     * Es wird ein InputStream im als Image zurueckgegeben.
     *
     * @param in bild
     * @return image
     * @throws Exception alles geht schief...
     */
    public static Image getImage(InputStream in) throws Exception {
        Image m = null;

        if (in != null) {
            try {
                // A FileInputStream that holds its data in memory is decoded from the fully read
                // byte array; other streams are decoded directly.
                if (in instanceof FileInputStream) {
                    FileInputStream fin = (FileInputStream) in;

                    if (fin.hasByteArray()) {
                        byte[] imgBuffer = fin.readFully();

                        if (imgBuffer != null) {
                            m = Image.createImage(imgBuffer, 0, imgBuffer.length);
                        }
                    } else {
                        m = Image.createImage(in);
                    }
                } else {
                    m = Image.createImage(in);
                }
            } catch (Exception e) {
                throw e;
            } catch (Throwable e) {
                Log.logError("0109 Bild kann nicht geladen werden (zu wenig Arbeitsspeicher)", e);
            } finally {
                in.close();
                Application.gc();
            }
        } else {
            // A null stream is an error, not a null result.
            throw new IOException("0110 Image dosen't exist.");
        }

        return m;
    }

    public static Image getImage(byte[] content) throws Exception {
        Image m = null;

        if (content != null) {
            try {
                m = Image.createImage(content, 0, content.length);
            } catch (Exception e) {
                throw e;
            } catch (Throwable e) {
                Log.logError("0109 Bild kann nicht geladen werden (zu wenig Arbeitsspeicher)", e);
            } finally {
                Application.gc();
            }
        } else {
            throw new IOException("0110 Image dosen't exist.");
        }

        return m;
    }

    public static Image defaultImage(int w, int h) {
        Image m = GraphicsImage.createImage(w, h, false);
        Graphics g = m.getGraphics();

        // Light gray fill, a blue border drawn at w-1/h-1 so it stays inside the image, and both
        // diagonals.
        g.setColor(0xDDDDDD);
        g.fillRect(0, 0, w, h);
        g.setColor(0x0000FF);
        g.drawRect(0, 0, w - 1, h - 1);
        g.drawLine(0, 0, w, h);
        g.drawLine(w, 0, 0, h);

        // mittleres Bild
        if (mImage == null) {
            mImage = Icons.getIcon("l_MAP.png", false);
            mOff = mImage.getWidth() / 2;
        }

        g.drawImage(mImage, w / 2 - mOff, h / 2 - mOff, Graphics.LEFT | Graphics.TOP);

        return m;
    }

    private static Image mImage;
    private static int mOff;

    static public Image defaultImagePattern(int width, int height) {
        Image im = null;

        try {
            im = Image.createImage(width, height);
            Graphics g = im.getGraphics();

            Random r = new Random();

            // grid cell size: a twentieth of the larger side
            float fBlockSize = (width < height ? height : width) / 20;
            // The larger side is divided by 20 in integer arithmetic before becoming a float; a
            // block fills three quarters of a cell and is centered by the margins. For 250x320
            // this gives cell 16, block 12, margins 2 and shadow offset 4.
            int blockSize = (int) (fBlockSize / 4.0F * 3.0F);
            int cellSize = (int) fBlockSize;
            int marginLeft = (cellSize - blockSize) / 2; // x
            int marginTop = (cellSize - blockSize) / 2; // y
            int shadowOffset = blockSize / 3;

            // Leftover pixels: 250 % 16 = 10 across, 0 down.
            int widthRest = width % cellSize;
            int heightRest = height % cellSize;

            // spread the remaining space over the columns and rows
            int xAddedSpace = cellSize + widthRest / (width / cellSize);
            int yAddedSpace = cellSize + heightRest / (height / cellSize);
            // Each step adds the leftover divided by the column count (10 / 15 = 0, so the step
            // stays 16), and half the leftover becomes the start, giving columns at x = 5, 21, ...
            // 229 below xMax = 240.
            int xStart = widthRest / 2;
            int yStart = heightRest / 2;
            int backgroundColor = 240;
            int arcW = 6, arcH = arcW;
            int xMax = width - widthRest;
            int yMax = height - heightRest;

            // Hintergrundfarbe zeichnen
            g.setColor(backgroundColor, backgroundColor, backgroundColor);
            g.fillRect(0, 0, width, height);

            for (int x = xStart; x < xMax; x += xAddedSpace) {
                for (int y = yStart; y < yMax; y += yAddedSpace) {
                    // Block
                    int randNum;
                    
                    // Each block gets a gray level from 150 to 199 from a new Random per call, so
                    // the pattern changes between calls.
                    randNum = 150 + r.nextInt(50);

                    g.setColor(randNum, randNum, randNum);
                    g.fillRoundRect(x + marginLeft, y + marginTop, blockSize, blockSize, arcW, arcH);

                    // lighter inner block
                    randNum += 20;

                    // The inner block is 20 levels lighter, offset and shrunk by shadowOffset, so
                    // it shares the outer block's bottom-right corner and leaves a darker edge at
                    // top and left.
                    g.setColor(randNum, randNum, randNum);
                    g.fillRoundRect(x + marginLeft + shadowOffset, y + marginTop + shadowOffset,
                            blockSize - shadowOffset, blockSize - shadowOffset, arcW - 2, arcH - 2);
                    }
                }
        } catch (Exception ex) {
            // Catches failures such as the division by zero when the larger side is under 20
            // pixels or the smaller side is shorter than one cell.
            im = defaultImage(width, height);
        }

        return im;
    }
}
