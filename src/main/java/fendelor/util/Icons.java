/*
 * Loads icon images by name, either from the /icons/ classpath folder or, for names starting with
 * '/', from a file URL, and keeps them in one static cache. getIcon does the real work: it checks
 * the cache, reads the stream, puts dot.png in place of missing cached icons and can build and
 * cache a gray copy. The dialog and map helpers only build names and pass them on to it.
 */
package fendelor.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import onyx.microedition.lcdui.ImageEx;

import fendelor.gui.GraphicsImage;
import fendelor.gui.GuiMaster;

public class Icons {
    /** class for res-search */
    public static Class mResClass = new Icons().getClass();

    /**
     * Keys are icon names, with a "dlg/" prefix for dialog variants and a "_g" suffix for gray
     * copies.
     */
    private static Hashtable cache = new Hashtable();
    private static boolean mIconSizeMode;

    public static Image getDialogIcon(String name) {
        return getDialogIcon(name, true);
    }

    public static Image getDialogIcon(String name, boolean cached) {

        // The "dlg/" variant is tried without the dot.png fallback, so a missing one gives null
        // and the plain icon is loaded uncached instead; that icon is then cached under the "dlg/"
        // key, so the next call finds it there.
        if (GuiMaster.DIALOG_ICONS) {
            String key = "dlg/" + name;

            Image img = Icons.getIcon(key, cached, false, false);

            if (img != null)
                return img;

            img = Icons.getIcon(name, false);

            if (img != null && cached) {
                cache.put(key, img);
            }

            return img;

        } else {
            return getIcon(name, cached);
        }
    }

    public static Image getIcon(String name) {
        return getIcon(name, true, true, false);
    }

    public static Image getIcon(String name, boolean cached) {
        return getIcon(name, cached, true, false);
    }

    public static Image getIcon(String name, boolean cached, boolean allowDotPng, boolean gray) {
        Image m = null;

        // A gray request looks only at the "_g" entry, so a miss reloads the source even if the
        // colored image is already cached.
        if (gray) {
            m = (Image) cache.get(name + "_g");
        } else {
            m = (Image) cache.get(name);
        }

        if (m == null) {
            InputStream in = null;

            try {
                in = getInputStream(name);

                if (in != null) {
                    m = Image.createImage(in);

                    if (cached)
                        cache.put(name, m);
                } else if (cached) {
                    // Missing icons become dot.png only when caching, and that placeholder is
                    // cached under the requested name; without caching a missing icon stays null.
                    if (!allowDotPng)
                        return null;

                    m = Icons.getIcon("dot.png");
                    cache.put(name, m);
                }
            } // try
            catch (Exception e) {
                Log.logError("Icon " + name + " not found!", e);
            } // catch
            finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }

            // gray variant
            if (gray && m != null) {
                Image hImg = null;

                // ImageEx supplies its own gray copy; other images are redrawn gray into a new
                // mutable image of the same size.
                if (m instanceof ImageEx) {
                    hImg = ((ImageEx) m).getGrayImage();
                } else {
                    hImg = Image.createImage(m.getWidth(), m.getHeight());
                    Graphics g = hImg.getGraphics();
                    GraphicsImage.drawImageGray(g, m, 0, 0, Graphics.LEFT | Graphics.TOP);
                }

                if (cached) {
                    cache.put(name + "_g", hImg);
                }

                return hImg;
            }
        }

        return m;
    }

    public static byte[] getIconBytes(String name) throws Exception {
        InputStream in = getInputStream(name);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int read = 512;
        byte[] b = new byte[512];

        // Copies the stream in 512-byte chunks until read returns -1.
        while ((read = in.read(b)) >= 0) {
            out.write(b, 0, read);
        }

        in.close();

        return out.toByteArray();
    }

    /**
    * Returns the InputStream of Icon/BackgroundImage
    */
    private static InputStream getInputStream(String name) throws Exception {
        InputStream in = null;

        // Any name not starting with '/' is a bundled resource, so "flag.png" becomes
        // "/icons/flag.png"; otherwise the name is opened read-only as a file URL and gives null
        // if the file is absent.
        if (name.indexOf('/') != 0) {
            in = mResClass.getResourceAsStream("/icons/" + name);
        } else {
            FileConnection fc = (FileConnection) Connector.open(name, Connector.READ);

            try {
                if (fc.exists()) {
                    in = fc.openInputStream();
                }
            } finally {
                fc.close();
            }
        }

        return in;
    }

    public static Image getMapDialogIcon(boolean nachKoords, boolean enabled, boolean active) {
        // Active and enabled give "ae_MAP.png"; inactive and disabled give "d_MAP.png".
        StringBuffer sb = new StringBuffer();

        if (active)
            sb.append("a");

        if (enabled)
            sb.append("e");
        else
            sb.append("d");

        sb.append("_MAP.png");

        return getDialogIcon(sb.toString());
    }

    public static Image getMapIcon(boolean nachKoords, boolean enabled, boolean active) {
        StringBuffer sb = new StringBuffer();

        if (active)
            sb.append("a");

        if (enabled)
            sb.append("e");
        else
            sb.append("d");

        sb.append("_MAP.png");
        return getIcon(sb.toString());
    }

    public static Image getDifficultyIcon(String path, int diff) {
        return getDialogIcon(path, false);
    }

    public static Image[] getIcons(String[] names) {
        Image[] r = new Image[names.length];

        // Each entry goes through the cached getIcon, so a missing name yields dot.png rather than
        // null.
        for (int i = 0; i < names.length; i++) {
            r[i] = getIcon(names[i]);
        }

        return r;
    }
}
