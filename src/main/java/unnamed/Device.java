package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Keys, the off-screen buffer, random numbers and the save store.
 * The Canvas calls init() once, keyPressed(code) from Canvas.keyPressed, endFrame() after each
 * frame, and blits buffer to the real screen.
 */
public final class Device {
    /** Key pressed this frame (Nokia codes: -1 up, -2 down, -3 left, -4 right, -5 fire,
     *  -6 left soft, -7 right soft, 48..57 digits); 0 when none. */
    public static int keyCode;
    // Key pressed since the frame began; it becomes keyCode at endFrame
    private static int pressed;
    private static boolean inputEnabled = true;

    /** The 320x240 off-screen buffer the Canvas blits. */
    public static Image buffer;
    /** Graphics of buffer. */
    public static Graphics screenGraphics;
    public static Font font;
    public static int fontHeight;

    private static final Random rand = new Random();

    // Save store: one RMS record holding a byte buffer.
    // key = byteOffset << 4 | width; element idx lives at (key >> 4) + idx * (key & 15).
    private static final String STORE = "save";
    private static final byte[] store = new byte[1024];

    public static void init() {
        buffer = Image.createImage(320, 240);
        screenGraphics = buffer.getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        screenGraphics.setFont(font);
        openStore();
    }

    // ---- keys ----

    /** Called from Canvas.keyPressed. While input is off only the soft keys get through. */
    public static void keyPressed(int code) {
        if (inputEnabled || code == -6 || code == -7) {
            pressed = code;
        }
    }

    /** Ends the frame: the key pressed since becomes next frame's keyCode. */
    public static void endFrame() {
        keyCode = pressed;
        pressed = 0;
    }

    /** True while code is pressed but not yet this frame's keyCode. */
    public static boolean isPending(int code) {
        return pressed == code;
    }

    public static void clearKeys() {
        keyCode = 0;
        pressed = 0;
    }

    public static void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    // ---- numbers ----

    /** Random int in a..b, both inclusive. */
    public static int random(int a, int b) {
        return a + rand.nextInt(b - a + 1);
    }

    public static int nextIndex(int index, int count, boolean wrap) {
        if (++index >= count) {
            index = wrap ? 0 : count - 1;
        }
        return index;
    }

    public static int previousIndex(int index, int count, boolean wrap) {
        if (--index < 0) {
            index = wrap ? count - 1 : 0;
        }
        return index;
    }

    // ---- drawing ----

    public static void fillScreen(int rgb) {
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(rgb);
        screenGraphics.fillRect(0, 0, 320, 240);
    }

    /** Draws the w x h part of img at (sx, sy) with its top-left at (x, y); nothing if empty. */
    public static void drawClipped(Image img, int x, int y, int sx, int sy, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        Graphics g = screenGraphics;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws the whole image with a Sprite transform (0 = none, 2 = mirrored). */
    public static void drawImage(Image img, int x, int y, int anchor, int transform) {
        screenGraphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    // ---- save store ----

    /** Loads the saved record into the buffer; an empty store leaves it all zero. */
    public static void openStore() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                System.arraycopy(data, 0, store, 0, Math.min(data.length, store.length));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Writes the buffer to the record store. */
    public static void commit() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(store, 0, store.length);
            } else {
                rs.setRecord(1, store, 0, store.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads element idx of key; width 1 gives a signed byte, width 4 an int (big-endian). */
    public static int readInt(int key, int idx) {
        int w = key & 15;
        int at = (key >> 4) + idx * w;
        int v = store[at];
        for (int i = 1; i < w; i++) {
            v = v << 8 | store[at + i] & 0xff;
        }
        return v;
    }

    /** Stores the low (key & 15) bytes of value as element idx of key (a byte value widens). */
    public static void writeInt(int value, int key, int idx) {
        int w = key & 15;
        int at = (key >> 4) + idx * w;
        for (int i = w - 1; i >= 0; i--) {
            store[at + i] = (byte) value;
            value >>= 8;
        }
    }

}
