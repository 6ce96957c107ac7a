package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A picture group or a text sheet.
 * Picture group: name + ".png" is the atlas and name + ".txt" lists each cell as "x y w h",
 * one cell per line. Text sheet: the UTF-8 resource itself, one entry per line, where the two
 * characters backslash and n stand for a line break.
 */
public final class SpriteSheet {
    /** The cell picked by the last select. */
    public Image image;
    /** Number of cells or entries; 0 when the resource is missing. */
    public int count;
    private Image atlas;
    private int[] rects;
    private Image[] cells;
    private Image[] faded;
    private int[] fadedPct;
    private String[] entries;

    public SpriteSheet(String name, boolean text) {
        try {
            if (text) {
                String data = Hud.readText(name);
                if (data != null) {
                    this.entries = splitLines(data);
                    this.count = this.entries.length;
                }
            } else {
                String index = Hud.readText(name.concat(".txt"));
                if (index != null) {
                    this.rects = parseInts(index);
                    this.atlas = Image.createImage(name.concat(".png"));
                    this.count = this.rects.length / 4;
                    this.cells = new Image[this.count];
                    this.faded = new Image[this.count];
                    this.fadedPct = new int[this.count];
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cell and keeps it in image. Cells are cut from the atlas on first use.
     */
    public final Image select(int cell) {
        Image img = this.cells[cell];
        if (img == null) {
            int i = cell << 2;
            img = Image.createImage(this.atlas, this.rects[i], this.rects[i + 1], this.rects[i + 2], this.rects[i + 3], 0);
            this.cells[cell] = img;
        }
        this.image = img;
        return img;
    }

    /**
     * The cell with a Sprite transform (-1 = none) at pct percent opacity (100 = as drawn).
     */
    public final Image getImage(int cell, byte transform, int pct) {
        Image img = this.select(cell);
        if (transform >= 0) {
            img = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), transform);
        }
        if (pct >= 100) {
            return img;
        }
        // The faded copy of an untransformed cell is kept for the next call.
        if (transform < 0 && this.faded[cell] != null && this.fadedPct[cell] == pct) {
            return this.faded[cell];
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int[] argb = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            argb[i] = ((argb[i] >>> 24) * pct / 100) << 24 | argb[i] & 0xffffff;
        }
        img = Image.createRGBImage(argb, w, h, true);
        if (transform < 0) {
            this.faded[cell] = img;
            this.fadedPct[cell] = pct;
        }
        return img;
    }

    /** Text entry i, 0-based. */
    public final String getEntry(int i) {
        return this.entries[i];
    }

    public final void close() {
        this.entries = null;
        this.atlas = null;
        this.rects = null;
        this.cells = null;
        this.faded = null;
        this.image = null;
        this.count = 0;
    }

    /** One entry per line; '\r' is dropped and backslash-n becomes a line break. */
    private static String[] splitLines(String data) {
        int lines = 0;
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) == '\n' || i == data.length() - 1) {
                lines++;
            }
        }
        String[] out = new String[lines];
        StringBuffer sb = new StringBuffer();
        int k = 0;
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c == '\\' && i + 1 < data.length() && data.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else if (c != '\n' && c != '\r') {
                sb.append(c);
            }
            if (c == '\n' || i >= data.length() - 1) {
                out[k++] = sb.toString();
                sb.setLength(0);
            }
        }
        return out;
    }

    /** All whitespace-separated integers of s. */
    private static int[] parseInts(String s) {
        int[] tmp = new int[s.length() / 2 + 1];
        int n = 0;
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) <= ' ') {
                i++;
                continue;
            }
            int start = i;
            while (i < s.length() && s.charAt(i) > ' ') {
                i++;
            }
            tmp[n++] = Integer.parseInt(s.substring(start, i));
        }
        int[] out = new int[n];
        System.arraycopy(tmp, 0, out, 0, n);
        return out;
    }
}
