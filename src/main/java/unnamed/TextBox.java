package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text split into lines, shown visibleLines at a time from firstLine.
 * setText splits the raw text at newline characters only (so a data table keeps one row per
 * line); layout re-wraps it to a pixel width, also breaking at the given separators.
 */
public final class TextBox {
    /** Lines shown per page. */
    public int visibleLines;
    /** Index of the first line shown. */
    public int firstLine;
    /** Number of lines. */
    public int lineCount;
    private String text = "";
    private String[] lines = new String[0];
    private String breakA = "\n";
    private String breakB = "$";

    /** Takes new raw text: one line per newline, a trailing newline adds no line. */
    public final void setText(String s) {
        text = s;
        firstLine = 0;
        Vector v = new Vector();
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            v.addElement(line);
            start = end + 1;
        }
        setLines(v);
    }

    /**
     * Wraps the text to width pixels, breaking also at every sepA and sepB. Paged text keeps
     * visibleLines (or fits height when it is unset); other text shows all its lines.
     * bold is always false here; the plain font is used.
     */
    public final void layout(int width, int height, String sepA, String sepB, boolean bold, boolean paged) {
        breakA = sepA;
        breakB = sepB;
        Font f = Device.font;
        Vector v = new Vector();
        String s = text;
        int start = 0;
        while (start < s.length()) {
            int end = nextBreak(s, start);
            wrap(f, s.substring(start, end), width, v);
            if (end == s.length()) {
                break;
            }
            start = end + (s.startsWith(sepA, end) ? sepA.length() : sepB.length());
        }
        setLines(v);
        if (!paged) {
            visibleLines = lineCount;
        } else if (visibleLines <= 0) {
            visibleLines = Math.max(1, height / lineHeight(bold, 1));
        }
    }

    /** Lays the text out again in a new box, with the separators of the last layout. */
    public final void resize(int width, int height) {
        layout(width, height, breakA, breakB, false, true);
    }

    private int nextBreak(String s, int from) {
        int a = s.indexOf(breakA, from);
        int b = s.indexOf(breakB, from);
        if (a < 0) {
            a = s.length();
        }
        if (b < 0) {
            b = s.length();
        }
        return Math.min(a, b);
    }

    // Appends the lines of one paragraph, each at most width pixels wide; breaks after a
    // space when the line has one, otherwise at any character (CJK text has no spaces).
    private static void wrap(Font f, String p, int width, Vector out) {
        if (p.endsWith("\r")) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.length() == 0) {
            out.addElement("");
            return;
        }
        int start = 0;
        while (start < p.length()) {
            int end = start + 1;
            while (end < p.length() && f.substringWidth(p, start, end + 1 - start) <= width) {
                end++;
            }
            if (end < p.length()) {
                int space = p.lastIndexOf(' ', end);
                if (space > start) {
                    end = space + 1;
                }
            }
            out.addElement(p.substring(start, end).trim());
            start = end;
            while (start < p.length() && p.charAt(start) == ' ') {
                start++;
            }
        }
    }

    private void setLines(Vector v) {
        lines = new String[v.size()];
        v.copyInto(lines);
        lineCount = lines.length;
    }

    public final String getLine(int i) {
        return lines[i];
    }

    /** True once the last line is on screen. */
    public final boolean isFinished() {
        return firstLine + visibleLines >= lineCount;
    }

    /** Scrolls n pages (byPage) or n lines. */
    public final void advance(boolean byPage, int n) {
        firstLine += n * (byPage ? visibleLines : 1);
    }

    /** Height of one line: font height plus spacing. */
    public static int lineHeight(boolean bold, int spacing) {
        return Device.fontHeight + spacing;
    }

    /**
     * Draws the visible lines in colour rgb, from (x, y) down, each line at anchor (20 left,
     * 17 centred). bold, b6, b7 and b8 change nothing here.
     */
    public final void draw(int x, int y, int anchor, boolean bold, int spacing, boolean b6, boolean b7, boolean b8, int rgb) {
        Device.screenGraphics.setColor(rgb);
        drawLines(Device.screenGraphics, x, y, anchor, spacing);
    }

    /** As above; g null means Device.screenGraphics. b5 and b6 change nothing here. */
    public final void draw(int x, int y, int anchor, int spacing, boolean b5, boolean b6, int rgb, Graphics g) {
        if (g == null) {
            g = Device.screenGraphics;
        }
        g.setColor(rgb);
        drawLines(g, x, y, anchor, spacing);
    }

    /** Draws the visible lines left-aligned in the current colour. */
    public final void drawPage(int x, int y, boolean bold, int spacing) {
        drawLines(Device.screenGraphics, x, y, Graphics.TOP | Graphics.LEFT, spacing);
    }

    private void drawLines(Graphics g, int x, int y, int anchor, int spacing) {
        g.setFont(Device.font);
        int n = visibleLines > 0 ? visibleLines : lineCount;
        for (int i = firstLine; i < firstLine + n && i < lineCount; i++) {
            g.drawString(lines[i], x, y, anchor);
            y += Device.fontHeight + spacing;
        }
    }

    /** One string in the current colour. */
    public static void drawString(String s, int x, int y, int anchor, boolean bold) {
        Device.screenGraphics.setFont(Device.font);
        Device.screenGraphics.drawString(s, x, y, anchor);
    }
}
