package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Region and digit-strip drawing. A strip holds cellCount equal cells side by side, digits 0..9
 * first; sy is the top row of the strip used. Destination comes first, then the source.
 */
public final class ImageDraw {

    public static void drawRegion(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h, int anchor) {
        g.drawRegion(img, sx, sy, w, h, 0, dx, dy, anchor);
    }

    /** Draws cell `cell` of the strip on the screen. */
    public static void drawCell(Image strip, int cell, int cellCount, int sy, int x, int y, int anchor) {
        int w = strip.getWidth() / cellCount;
        drawRegion(Device.screenGraphics, strip, x, y, cell * w, sy, w, strip.getHeight() - sy, anchor);
    }

    /** Draws value in decimal, one cell per digit; the anchor applies to the whole number. */
    public static void drawNumber(Image strip, int value, int cellCount, int sy, int x, int y, int anchor) {
        String digits = String.valueOf(value);
        int w = strip.getWidth() / cellCount;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w * digits.length() / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w * digits.length();
        }
        anchor = anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT;
        for (int i = 0; i < digits.length(); i++) {
            drawCell(strip, digits.charAt(i) - '0', cellCount, sy, x + i * w, y, anchor);
        }
    }
}
