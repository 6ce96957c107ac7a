package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A trap (map types 14-17 and 19). Its kind is its sprite
 * id: 1, 2, 3 hang until the player comes near (GameStage sets state 2), then fall and shatter
 * on the floor (state 3) and are gone (state 4); 4 spikes and 5 water stay put. Touching one
 * costs getDamage() health (kinds 4 and 5 send the player back to safe ground).
 *
 * x, y is the top-left of the picture; the hit box is boxX, boxY, boxW, boxH from there.
 * Facing (type 17: 1 left, 2 right, 3 up, 4 down; type 19: 1 or 2) turns the picture.
 * Image group 2: kind k uses cells 4k-4..4k-1 (falling kinds: hanging, falling, two shatter
 * frames; kinds 4 and 5: a 4-frame loop).
 */
public final class Hazard {
    public static final int GROUP = 2;

    /** Per kind 1..5: damage and the hit box x, y, w, h within the 16 px cell. */
    private static final int[][] STATS = {
            {1, 2, 0, 12, 14},
            {2, 4, 0, 8, 16},
            {2, 0, 2, 16, 12},
            {1, 0, 8, 16, 8},
            {1, 0, 4, 16, 12}};

    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;

    private int x;
    private int y;
    private int vy;
    private int kind = 1;
    private int damage = 1;
    private int facing = 3;
    private int state;
    private int timer;
    private boolean active = true;

    /** The sprite id gives the kind, its damage and its hit box. */
    public final void setSprite(int id) {
        kind = id >= 1 && id <= STATS.length ? id : 1;
        int[] s = STATS[kind - 1];
        damage = s[0];
        setHitBox(s[1], s[2], s[3], s[4]);
    }

    public final int getKind() {
        return kind;
    }

    public final int getDamage() {
        return damage;
    }

    public final void setHitBox(int bx, int by, int bw, int bh) {
        boxX = bx;
        boxY = by;
        boxW = bw;
        boxH = bh;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    /** Sets x before placement (GameStage adds the map position to it). */
    public final void setX(int v) {
        x = v;
    }

    public final void setY(int v) {
        y = v;
    }

    public final void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    public final void setFacingDir(int d) {
        facing = d;
    }

    public final int getState() {
        return state;
    }

    public final boolean isState(int s) {
        return state == s;
    }

    public final void setState(int s) {
        state = s;
        timer = 0;
    }

    public final boolean isActive() {
        return active;
    }

    /** The hit box meets the player's body (not once shattered or gone). */
    public final boolean overlaps(Mover p) {
        return state != 3 && state != 4 && meets(p, 0);
    }

    /** A falling trap sweeps over the player within this frame's fall. */
    public final boolean hits(Mover p) {
        return state == 2 && meets(p, vy);
    }

    private boolean meets(Mover p, int extra) {
        return p.getLeft() < x + boxX + boxW && x + boxX < p.getRight()
                && p.getTop() < y + boxY + boxH + extra && y + boxY < p.getBottom();
    }

    public final void update() {
        timer++;
        if (state == 2) {
            vy = Math.min(vy + 2, 12);
            y += vy;
            Camera c = GameStage.camera;
            int bottom = y + boxY + boxH;
            int tile = c.getTile(bottom / c.getTileSize(), (x + boxX + boxW / 2) / c.getTileSize());
            if (tile != -1 && tile != 33) {
                setState(3);
            } else if (y > c.getMapHeight()) {
                setState(4);
            }
        } else if (state == 3 && timer >= 12) {
            setState(4);
        }
    }

    public final void draw(int dx, int dy) {
        if (state == 4) {
            return;
        }
        int cell = (kind - 1) * 4;
        if (kind >= 4) {
            cell += (timer >> 2) & 3;
        } else if (state == 2) {
            cell += 1;
        } else if (state == 3) {
            cell += 2 + (timer >> 3);
        }
        int transform = facing == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_ROT270
                : facing == 2 ? javax.microedition.lcdui.game.Sprite.TRANS_ROT90
                : facing == 4 ? javax.microedition.lcdui.game.Sprite.TRANS_ROT180 : 0;
        drawImage(GROUP, cell, x + dx, y + dy, Graphics.TOP | Graphics.LEFT, transform);
    }

    /** Draws cell of group at (sx, sy) with a Graphics anchor and a Sprite transform. */
    static void drawImage(int group, int cell, int sx, int sy, int anchor, int transform) {
        SpriteSheet sheet = ImageBank.get(group);
        if (sheet == null) {
            return;
        }
        Image img = sheet.select(cell);
        if (img != null) {
            Device.drawImage(img, sx, sy, anchor, transform);
        }
    }
}
