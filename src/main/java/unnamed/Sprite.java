package unnamed;

/**
 * A creature: map type 3, type-23 subtypes 4..13 and the creatures spawned
 * at the view edge on levels 10..12. It patrols, chases the player when near, can be stomped,
 * dies to the player's shots and drops items.
 *
 * States: 1 idle, 2 walk, 4 dead, 5 hurt, 6 stomped, 11 bite.
 * Image group 10 + type (cells: see ANIMS, shared with MenuPanel).
 */
public final class Sprite extends Mover {
    /** Image group of type 1; type t uses group 10 + t (types past 10 wrap). */
    public static final int GROUP_BASE = 10;

    /**
     * Stats per type 1..10 (other types wrap): maxHealth, damage, speed, box width, box height,
     * bite reach (0: contact only), chase distance, drop kind (0: none).
     */
    private static final int[][] STATS = {
            {1, 1, 2, 20, 20, 0, 160, 6},
            {2, 1, 2, 22, 22, 0, 160, 6},
            {2, 1, 3, 24, 24, 16, 160, 7},
            {3, 1, 2, 24, 28, 16, 160, 1},
            {3, 2, 3, 26, 28, 20, 192, 7},
            {4, 2, 2, 26, 28, 0, 192, 8},
            {4, 2, 3, 26, 28, 20, 192, 7},
            {5, 2, 3, 28, 30, 20, 224, 1},
            {6, 2, 3, 28, 30, 24, 224, 8},
            {1, 1, 3, 22, 22, 0, 160, 6}};

    /** Animation rows of creatures and monsters: {firstCell, frameCount, ticksPerFrame, loop}. */
    static final int[][] ANIMS = new int[25][];

    static {
        ANIMS[1] = new int[] {0, 2, 8, 1};
        ANIMS[2] = new int[] {2, 4, 3, 1};
        ANIMS[4] = new int[] {6, 3, 4, 0};
        ANIMS[5] = new int[] {9, 1, 8, 0};
        ANIMS[6] = new int[] {10, 1, 12, 0};
        ANIMS[11] = new int[] {11, 4, 3, 0};
        ANIMS[12] = new int[] {15, 4, 3, 0};
        ANIMS[13] = new int[] {19, 4, 3, 0};
        ANIMS[14] = new int[] {23, 4, 3, 1};
        ANIMS[24] = ANIMS[4];
    }

    private int sight = 160;
    private int dropKind;
    private Item[] drops = new Item[0];
    private boolean autoMove;
    private boolean chasing;
    /** Walk line of edge-spawned creatures (0: none, tiles decide). */
    private int groundY;
    private int cooldown;

    public Sprite() {
        x = 8;
        anims = ANIMS;
        hurtTime = 8;
    }

    /** Loads the stats of the type. */
    public final void setType(int t) {
        super.setType(t);
        int row = ((t > 0 ? t : 1) - 1) % STATS.length;
        int[] s = STATS[row];
        maxHealth = health = s[0];
        damage = s[1];
        speed = s[2];
        setBox(s[3], s[4], s[3] / 2);
        reach = s[5];
        sight = s[6];
        dropKind = s[7];
        group = GROUP_BASE + 1 + row;
    }

    /** Map column 3: how near (px) the player must come to be chased; 0 keeps the type's. */
    public final void setParameter(int p) {
        if (p > 0) {
            sight = p;
        }
    }

    /** Walks straight on: no turning at edges and no chasing (edge spawns). */
    public final void setAutoMove(boolean b) {
        autoMove = b;
    }

    public final void setGroundY(int gy) {
        groundY = gy;
    }

    /** Drops of this creature (empty until it dies); GameStage collects them. */
    public final Item[] getItems() {
        return drops;
    }

    public final boolean isOnScreen(int margin) {
        return inView(this, margin);
    }

    /** Within 64 px (plus margin) of the view. */
    public final boolean isNearScreen(int margin) {
        return inView(this, margin + 64);
    }

    /** Turns toward a player within its sight and walks at it; bites when close. */
    public final void followTarget(Player p) {
        int dx = p.getX() - x;
        if (autoMove || Math.abs(dx) > sight || Math.abs(p.getY() - y) > 64) {
            return;
        }
        chasing = true;
        if (Math.abs(dx) > 4) {
            facing = dx > 0 ? 2 : 1;
        }
        if (reach > 0 && cooldown == 0 && Math.abs(dx) < reach + bodyWidth / 2 + 8) {
            vx = 0;
            setState(11);
        } else if (state == 1) {
            setState(2);
        }
    }

    /** Ends the hurt reaction once its animation is over. */
    public final void updateHitState() {
        if (state == 5 && finished) {
            setState(2);
        }
    }

    protected final boolean isAttackFrame() {
        return state == 11 && frame >= 1;
    }

    protected final void hurt() {
        flashTime = hurtTime;
        if (state == 1 || state == 2) {
            vx = 0;
            setState(5);
        }
    }

    protected final void die() {
        super.die();
        vx = 0;
        drops = makeDrops(this, dropKind);
    }

    protected final void step() {
        if (cooldown > 0) {
            cooldown--;
        }
        switch (state) {
            case 2:
                if (!autoMove && !autoWalking && blockedAhead(this)) {
                    vx = 0;
                    if (!chasing) {
                        facing = facing == 1 ? 2 : 1;
                    }
                }
                break;
            case 1:
            case 4:
            case 5:
            case 6:
            case 11:
                vx = 0;
                break;
            default:
                break;
        }
        chasing = false;
        if (groundY > 0) {
            // fall onto the walk line
            vy = y < groundY ? Math.min(vy + 4, groundY - y) : 0;
        }
        super.step();
        if (state == 6 && finished) {
            // stomped: one point of health, then walk on
            if (--health <= 0) {
                health = 0;
                die();
            } else {
                setState(2);
            }
        } else if (state == 11 && finished) {
            cooldown = 30;
            setState(2);
        }
    }

    /** The creature (hidden once its death is over) and its drops. */
    public final void draw(int dx, int dy) {
        if (state != 4 || !finished) {
            super.draw(dx, dy);
        }
        drawAll(drops, dx, dy);
    }

    // ---- helpers shared with MenuPanel

    /** The body lies within the view grown by margin on every side. */
    static boolean inView(Mover m, int margin) {
        int left = Camera.getScrollX() - margin;
        int top = Camera.getScrollY() - margin;
        return intersects(m.getLeft(), m.getTop(), m.getRight(), m.getBottom(),
                left, top, left + Camera.viewWidth() + 2 * margin, top + Camera.VIEW_H + 2 * margin);
    }

    /** A tile the feet can stand in (floor, slopes, ladder ends). */
    static boolean standable(int tile) {
        return tile >= 1 && tile <= 11 || tile == 31 || tile == 32;
    }

    /** Floor under the feet at dx (a floor tile, or a solid block right below). */
    static boolean groundAt(Mover m, int dx) {
        return standable(GameStage.tileAt(m, dx, 0))
                || GameStage.tileAt(m, dx, GameStage.camera.getTileSize()) == 99;
    }

    /** A wall, a drop or the end of the map (or of the arena) just in front of the body. */
    static boolean blockedAhead(Mover m) {
        int dx = m.getDirection() == 1 ? -m.halfWidth - 1 : m.halfWidth + 1;
        int ax = m.getX() + dx;
        return ax < Camera.getMinX() || ax >= Camera.getMaxX() || GameStage.tileAt(m, dx, -1) == 99
                || GameStage.tileAt(m, dx, -m.height / 2) == 99 || !groundAt(m, dx);
    }

    /** Two drops of the kind popping out of the mover (none for kind 0). */
    static Item[] makeDrops(Mover m, int kind) {
        if (kind <= 0) {
            return new Item[0];
        }
        Item[] d = new Item[2];
        for (int i = 0; i < 2; i++) {
            d[i] = new Item();
            d[i].setType(kind);
            d[i].setPosition(m.getX(), m.getY() - m.height / 2);
            d[i].setVelocityX(i == 0 ? -2 : 2);
            d[i].setVelocityY(-12);
            d[i].setState(1);
            d[i].life = 300;
        }
        return d;
    }

    static void drawAll(Mover[] list, int dx, int dy) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null) {
                list[i].draw(dx, dy);
            }
        }
    }
}
