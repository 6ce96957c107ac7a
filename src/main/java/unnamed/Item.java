package unnamed;

/**
 * A pickup: map type 20, the drops of creatures and monsters, and the items scripts place.
 * Its kind (the sprite id) is what GameStage applies when the player touches it: 1 health,
 * 2 max health, 3 life, 4 water ball, 5 slingshot, 6/7/8 coins, 21 effect only.
 * Collecting it deactivates it. Drops fall, land and vanish after their life runs out.
 *
 * Image group 1: kind k (1..8) shows cells 2k-2 and 2k-1, kind 21 cells 16 and 17.
 */
public final class Item extends Mover {
    public static final int GROUP = 1;

    /** Index into GameStage's collected-item flags; -1: not recorded. */
    public int slot = -1;
    /** Frames left before a drop vanishes; 0: never. */
    public int life;

    public Item() {
        // map objects give the top-left of their cell: stand on its bottom middle
        x = 8;
        y = 16;
        group = GROUP;
        setBox(16, 16, 8);
    }

    /** Counts down the life of a drop; it blinks for its last 40 frames, then is gone. */
    public final void tick() {
        if (life > 0 && --life == 0) {
            setActive(false);
        }
    }

    /** Can still be collected (collecting or expiring deactivates it). */
    public final boolean isVisible() {
        return active && visible;
    }

    protected final int cell() {
        int base = type == 21 ? 16 : type >= 1 && type <= 8 ? (type - 1) * 2 : 0;
        return base + ((clock >> 3) & 1);
    }

    public final void draw(int dx, int dy) {
        if (active && (life == 0 || life > 40 || (life & 2) == 0)) {
            super.draw(dx, dy);
        }
    }
}
