package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the game's data files: the level table, the row tables, the text sheets and the map set.
 * Table rows are text lines whose fields are split by spaces, tabs or commas.
 */
public final class Hud {
    public static HudImageLoader loader;

    // Level table from /levels.txt: per level the world and the world's first scene
    private static int[] worlds;
    private static int[] bases;

    // Whole text resource, UTF-8; null when it is missing
    public static String readText(String name) {
        try {
            InputStream in = Hud.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[1024];
            int len = 0;
            int n;
            while ((n = in.read(buf, len, buf.length - len)) > 0) {
                len += n;
                if (len == buf.length) {
                    byte[] bigger = new byte[buf.length << 1];
                    System.arraycopy(buf, 0, bigger, 0, len);
                    buf = bigger;
                }
            }
            in.close();
            return new String(buf, 0, len, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    // Lines of a text resource, without line ends; a last empty line is dropped
    public static String[] readLines(String name) {
        String text = readText(name);
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
            count++;
        }
        String[] lines = new String[count];
        int start = 0;
        for (int k = 0; k < count; k++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines[k] = line;
            start = end + 1;
        }
        return lines;
    }

    // True for lines a data parser skips: blank or starting with '#'
    public static boolean isComment(String line) {
        return line.trim().length() == 0 || line.charAt(0) == '#';
    }

    // Table n from /table<n>.txt, one row per line
    public static TextBox loadTable(int n) {
        TextBox table = new TextBox();
        table.setText(readText("/table" + n + ".txt"));
        return table;
    }

    // Rows whose field cols[k] equals values[k] for every k; null when none match
    public static String[] queryRows(TextBox table, int[] cols, String[] values) {
        String[] found = new String[table.lineCount];
        int count = 0;
        for (int i = 0; i < table.lineCount; i++) {
            String row = table.getLine(i);
            boolean match = true;
            for (int k = 0; k < cols.length && match; k++) {
                match = getText(row, cols[k]).equals(values[k]);
            }
            if (match) {
                found[count++] = row;
            }
        }
        if (count == 0) {
            return null;
        }
        String[] rows = new String[count];
        System.arraycopy(found, 0, rows, 0, count);
        return rows;
    }

    // Field col (0-based) of a row as text; "" past the last field
    public static String getText(String row, int col) {
        int n = row.length();
        int i = 0;
        for (int k = 0; ; k++) {
            while (i < n && isSeparator(row.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < n && !isSeparator(row.charAt(i))) {
                i++;
            }
            if (k == col || start == n) {
                return row.substring(start, i);
            }
        }
    }

    private static boolean isSeparator(char c) {
        return c == ' ' || c == '\t' || c == ',';
    }

    // Field col (0-based) of a row as an int
    public static int getIntField(String row, int col) {
        return Integer.parseInt(getText(row, col));
    }

    private static void loadLevels() {
        String[] lines = readLines("/levels.txt");
        worlds = new int[16];
        bases = new int[16];
        for (int i = 0; i < lines.length; i++) {
            if (!isComment(lines[i])) {
                int level = getIntField(lines[i], 0);
                worlds[level] = getIntField(lines[i], 1);
                bases[level] = getIntField(lines[i], 2);
            }
        }
    }

    // World (map group) of a level: the first argument of enterAt and Camera.loadScene
    public static int worldOf(int level) {
        if (worlds == null) {
            loadLevels();
        }
        return worlds[level];
    }

    // First scene of a level in its world; scene k of the level is sceneBase + k
    public static int sceneBase(int level) {
        if (bases == null) {
            loadLevels();
        }
        return bases[level];
    }

    // The map set the Camera reads scenes from: /map<world>_<scene>.txt
    public static String getMapPrefix() {
        return "/map";
    }

    // Text sheet n (1 = script lines, 2 = script tables, 3 = dialog pages)
    public static SpriteSheet openSheet(int n) {
        return new SpriteSheet("/sheet" + n + ".txt", true);
    }
}
