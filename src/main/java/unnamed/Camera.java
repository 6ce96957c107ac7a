package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The tile map of the current scene with its object table, and the view on it. The view (scroll
 * position and scroll limits) is static; the map is the instance that loadScene fills.
 *
 * Scene file /map<world>_<scene>.txt ('#' lines are comments):
 *   header line: cols rows tileSize groundOffset groundRow
 *   right below it, rows lines of cols characters, one tile each (see tileCode)
 *   object lines: x y type param sprite facing group
 */
public final class Camera {
    private static final int VIEW_W = 320;
    static final int VIEW_H = 240;

    // World position of the view's top-left corner
    private static int scrollX;
    private static int scrollY;
    // Horizontal scroll / arena limits in world pixels
    private static int minX;
    private static int maxX;

    private String mapPrefix;
    private int columns;
    private int rows;
    private int tileSize;
    private int groundOffset;
    private int groundRow;
    private int[][] tiles;
    private int[][] objects;
    private int scrollSpeed;

    public Camera(String mapPrefix) {
        this.mapPrefix = mapPrefix;
    }

    // Loads scene `scene` of world `world`, lifts the arena lock and puts the view at 0,0
    public final void loadScene(int world, int scene) {
        String[] lines = Hud.readLines(mapPrefix + world + "_" + scene + ".txt");
        int i = 0;
        while (Hud.isComment(lines[i])) {
            i++;
        }
        columns = Hud.getIntField(lines[i], 0);
        rows = Hud.getIntField(lines[i], 1);
        tileSize = Hud.getIntField(lines[i], 2);
        groundOffset = Hud.getIntField(lines[i], 3);
        groundRow = Hud.getIntField(lines[i], 4);
        i++;
        tiles = new int[rows][columns];
        for (int r = 0; r < rows; r++, i++) {
            for (int c = 0; c < columns; c++) {
                tiles[r][c] = tileCode(lines[i].charAt(c));
            }
        }
        int count = 0;
        for (int k = i; k < lines.length; k++) {
            if (!Hud.isComment(lines[k])) {
                count++;
            }
        }
        objects = new int[count][7];
        count = 0;
        for (; i < lines.length; i++) {
            if (!Hud.isComment(lines[i])) {
                for (int f = 0; f < 7; f++) {
                    objects[count][f] = Hud.getIntField(lines[i], f);
                }
                count++;
            }
        }
        setScrollLimits(0, getMapWidth());
        scrollX = 0;
        scrollY = 0;
    }

    // Map character to tile code: '.' empty (-1), '1'-'9' and 'a'-'d' codes 1-13,
    // 'B' ladder bottom (31), 'T' ladder top (32), 'H' ladder middle (33), '#' solid (99)
    private static int tileCode(char ch) {
        int code = "123456789abcd".indexOf(ch);
        if (code >= 0) {
            return code + 1;
        }
        switch (ch) {
            case 'B':
                return 31;
            case 'T':
                return 32;
            case 'H':
                return 33;
            case '#':
                return 99;
            default:
                return -1;
        }
    }

    // Tile code at (row, col); -1 outside the map
    public final int getTile(int row, int col) {
        if (row < 0 || row >= rows || col < 0 || col >= columns) {
            return -1;
        }
        return tiles[row][col];
    }

    public final int getColumns() {
        return columns;
    }

    public final int getRows() {
        return rows;
    }

    public final int getTileSize() {
        return tileSize;
    }

    // Height of the walking line above the bottom of a floor tile
    public final int getGroundOffset() {
        return groundOffset;
    }

    // World y of the scene's main ground line (edge-spawned creatures walk on it)
    public final int groundY() {
        return (groundRow + 1) * tileSize - groundOffset;
    }

    public final int getMapWidth() {
        return columns * tileSize;
    }

    public final int getMapHeight() {
        return rows * tileSize;
    }

    // Object rows: x, y, type, param, sprite, facing, group
    public final int[][] getObjects() {
        return objects;
    }

    public final int getObjectCount() {
        return objects.length;
    }

    // Pixels per frame the follow mode moves the view
    public final void setScrollSpeed(int speed) {
        scrollSpeed = speed;
    }

    // Scroll / arena limits: the player and the followed view stay within [min, max]
    public static void setScrollLimits(int min, int max) {
        minX = min;
        maxX = max;
    }

    public static int getMinX() {
        return minX;
    }

    public static int getMaxX() {
        return maxX;
    }

    // World x of the view's left edge
    public static int getScrollX() {
        return scrollX;
    }

    // World y of the view's top edge
    public static int getScrollY() {
        return scrollY;
    }

    // Screen x of the view's origin (the view fills the screen)
    public static int getViewX() {
        return 0;
    }

    // Screen y of the view's origin
    public static int getViewY() {
        return 0;
    }

    public static int viewWidth() {
        return VIEW_W;
    }

    // Moves the view by (dx, dy); callers pass target minus getScrollX/Y
    public final void moveBy(int dx, int dy) {
        scrollX += dx;
        scrollY += dy;
    }

    // Follow mode: steps the view toward centring (x, y), kept inside the map and the limits.
    // fast doubles the step.
    public final void focusOn(int x, int y, boolean followX, boolean followY, boolean fast) {
        int step = fast ? scrollSpeed << 1 : scrollSpeed;
        if (followX) {
            int tx = x - (VIEW_W >> 1);
            if (maxX - minX >= VIEW_W) {
                tx = Math.max(minX, Math.min(tx, maxX - VIEW_W));
            }
            tx = Math.max(0, Math.min(tx, getMapWidth() - VIEW_W));
            scrollX = approach(scrollX, tx, step);
        }
        if (followY) {
            int ty = y - (VIEW_H >> 1);
            ty = Math.max(0, Math.min(ty, getMapHeight() - VIEW_H));
            scrollY = approach(scrollY, ty, step);
        }
    }

    private static int approach(int from, int to, int step) {
        if (from < to) {
            return Math.min(from + step, to);
        }
        return Math.max(from - step, to);
    }

    // Nothing is cached between frames: tiles are drawn straight from the grid
    public final void refresh() {
    }

    // Draws the background and the tile layer of the view onto Device.screenGraphics (one plain
    // rectangle per tile); entities are drawn after it
    public final void beginDraw() {
        Graphics g = Device.screenGraphics;
        g.setColor(0x9bd4f5);
        g.fillRect(getViewX(), getViewY(), VIEW_W, VIEW_H);
        int firstCol = scrollX / tileSize;
        int lastCol = (scrollX + VIEW_W) / tileSize;
        int firstRow = scrollY / tileSize;
        int lastRow = (scrollY + VIEW_H) / tileSize;
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = firstCol; c <= lastCol; c++) {
                int t = getTile(r, c);
                if (t < 0) {
                    continue;
                }
                int x = getViewX() + c * tileSize - scrollX;
                int y = getViewY() + r * tileSize - scrollY;
                switch (t) {
                    case 99:
                        g.setColor(0x8b5a2b);
                        g.fillRect(x, y, tileSize, tileSize);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        // A ledge band around the walking line
                        g.setColor(0x3cb043);
                        g.fillRect(x, y + tileSize - groundOffset - 4, tileSize, groundOffset + 4);
                        break;
                    case 31:
                    case 32:
                    case 33:
                        g.setColor(0xc8a060);
                        g.fillRect(x + (tileSize >> 2), y, tileSize >> 1, tileSize);
                        if (t != 33) {
                            g.setColor(0x3cb043);
                            g.fillRect(x, y + tileSize - groundOffset - 4, tileSize, groundOffset + 4);
                        }
                        break;
                    default:
                        g.setColor(0x6b8e23);
                        g.fillRect(x, y, tileSize, tileSize);
                        break;
                }
            }
        }
    }

    // Closes the entity layer; there are no foreground tiles to draw over it
    public final void endDraw() {
    }

    // End of frame; no back buffer is kept to copy out
    public final void flush() {
    }
}
