package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen effects drawn on Device.screenGraphics. Translucent fills draw a cached ARGB image, so
 * they blend on every MIDP 2.0 host.
 */
public final class ScreenFx {
    private static Image shade;
    private static int shadeW;
    private static int shadeH;
    private static int shadeArgb;

    /** Builds the full-screen dim used by the menus (black at alpha 60). */
    public static void init() {
        makeShade(320, 240, 60 << 24);
    }

    public static void drawRegion(Image img, int dx, int dy, int sx, int sy, int w, int h, int anchor) {
        ImageDraw.drawRegion(Device.screenGraphics, img, dx, dy, sx, sy, w, h, anchor);
    }

    /** Fills the rectangle with rgb at alpha 0..255 over what is drawn. */
    public static void fillTranslucent(int x, int y, int w, int h, int rgb, int alpha) {
        int argb = alpha << 24 | rgb & 0xffffff;
        if (shade == null || shadeW != w || shadeH != h || shadeArgb != argb) {
            makeShade(w, h, argb);
        }
        Device.screenGraphics.drawImage(shade, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void makeShade(int w, int h, int argb) {
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            px[i] = argb;
        }
        shade = Image.createRGBImage(px, w, h, true);
        shadeW = w;
        shadeH = h;
        shadeArgb = argb;
    }
}
