package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A platform the player can stand on (map types 13 and 18).
 * Kind (setType, getType): 1 shuttles back and forth over `range` px
 * (0: 64) at 2 px a frame; 2 shuttles over 96 px at `pace` px a frame (0: 1); 5 and 6
 * crumble 12 or 30 frames after the player lands (state 3), then fall (state 4) and are gone
 * (state 5) until the scene rebuilds them; any other kind stays put. The direction (map column
 * 4 + 1) is the first way it moves: 1 left, 2 right, 3 up, 4 down.
 *
 * x is the middle and y the walking line; the landing box is `boxHeight` high around y.
 * Image group 3: cell 0 moving/still platform, 1 and 2 the crumbling kinds 5 and 6.
 */
public final class Effect extends Mover {
    public static final int GROUP = 3;
    private static final int WIDTH = 48;

    /** Top of the landing box and its height (GameStage.moveEntity, Player). */
    public int top;
    public int boxHeight = 16;

    private int range;
    private int pace;
    private int travel;
    private int sign = 1;
    private int timer;

    public Effect() {
        group = GROUP;
        setBox(WIDTH, boxHeight, WIDTH / 2);
    }

    /** Kind 1: how far it travels. */
    public final void setRange(int distance) {
        range = distance;
    }

    /** Kind 2: how fast it travels. */
    public final void setPace(int step) {
        pace = step;
    }

    /** The middle of the top edge of the map cell is the walking line. */
    public final int getOffsetX() {
        return WIDTH / 2;
    }

    public final int getOffsetY() {
        return 0;
    }

    public final void setPosition(int px, int py) {
        super.setPosition(px, py);
        top = py - boxHeight / 2;
    }

    public final void setState(int s) {
        super.setState(s);
        timer = s == 3 ? (type == 5 ? 12 : 30) : 0;
    }

    /** The point (px, py) is on the platform's landing box (not while falling or gone). */
    public final boolean contains(int px, int py) {
        return state != 4 && state != 5 && px >= x - WIDTH / 2 && px < x + WIDTH / 2
                && py >= top && py < top + boxHeight;
    }

    protected final void step() {
        vx = 0;
        vy = 0;
        if (type == 1 || type == 2) {
            int dist = type == 1 ? (range > 0 ? range : 64) : 96;
            int speed = type == 1 ? 2 : (pace > 0 ? pace : 1);
            int d = sign * speed;
            switch (facing) {
                case 1:
                    vx = -d;
                    break;
                case 2:
                    vx = d;
                    break;
                case 3:
                    vy = -d;
                    break;
                default:
                    vy = d;
                    break;
            }
            travel += speed;
            if (travel >= dist) {
                travel = 0;
                sign = -sign;
            }
        } else if (state == 3 && --timer <= 0) {
            setState(4);
        } else if (state == 4) {
            vy = 4 + timer++;
            if (top > GameStage.camera.getMapHeight()) {
                setState(5);
            }
        }
        super.step();
        top = y - boxHeight / 2;
    }

    public final void draw(int dx, int dy) {
        if (state == 5) {
            return;
        }
        int shake = state == 3 ? (clock & 1) * 2 - 1 : 0;
        Hazard.drawImage(group, type == 5 ? 1 : type == 6 ? 2 : 0, x + dx + shake, y + dy,
                Graphics.TOP | Graphics.HCENTER, 0);
    }
}
