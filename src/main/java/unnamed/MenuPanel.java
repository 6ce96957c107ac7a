package unnamed;

/**
 * A monster or boss (not the menu: that is GameMenuPanel). Map type 4 and type-23 subtypes
 * 14..19 (the script-linked bosses). GameStage.runEnemyAi picks its attacks; this class walks,
 * turns at walls and drops, plays the attacks, fires its shots, takes hits and dies.
 *
 * States: 1 stand, 2 walk, 4 dead, 6 stomped, 11 strike, 12 shot, 13 lobbed shot, 14 charge
 * (also the scripted throw), 24 defeat pose. Image group 30 + type (cells as Sprite.ANIMS;
 * shots 28-29, impact 30-31).
 */
public final class MenuPanel extends Mover {
    /** Image group of type 1; type t uses group 30 + t (types past 8 wrap). */
    public static final int GROUP_BASE = 30;
    private static final int MAX_SHOTS = 3;

    /**
     * Stats per type 1..8 (other types wrap): maxHealth, damage, speed, aiType, name index
     * (Strings.names, 1-based), box width, box height, strike reach, drop kind.
     */
    private static final int[][] STATS = {
            {3, 1, 2, 1, 1, 28, 28, 16, 6},
            {4, 1, 2, 2, 2, 28, 28, 20, 6},
            {6, 2, 2, 3, 3, 30, 30, 20, 7},
            {8, 2, 3, 4, 4, 30, 30, 24, 1},
            {10, 2, 3, 5, 5, 30, 30, 24, 7},
            {12, 2, 3, 6, 6, 30, 30, 24, 8},
            {16, 3, 3, 6, 7, 30, 30, 28, 8},
            {24, 3, 4, 6, 8, 30, 30, 28, 8}};

    /** Vertical band the player must be in to be attacked (GameStage.runEnemyAi). */
    public int rangeTop;
    public int rangeHeight = 96;
    /** Recently hit: no attacks while walking until the blink is over. */
    public boolean recentlyHit;

    private int aiType;
    private int nameIndex;
    private int dropKind;
    private Item[] drops = new Item[0];
    private Missile[] shots = new Missile[MAX_SHOTS];
    private boolean fired;
    private int cooldown;
    private int timer;

    public MenuPanel() {
        x = 8;
        anims = Sprite.ANIMS;
        hurtTime = 12;
    }

    /** Sets the type and loads its stats. */
    public final void setType(int t) {
        super.setType(t);
        refresh();
    }

    /** Reloads the stats of the type: full health, damage, speed, AI, box and drops. */
    public final void refresh() {
        int row = ((type > 0 ? type : 1) - 1) % STATS.length;
        int[] s = STATS[row];
        maxHealth = health = s[0];
        damage = s[1];
        speed = s[2];
        aiType = s[3];
        nameIndex = s[4];
        setBox(s[5], s[6], s[5] / 2);
        reach = s[7];
        dropKind = s[8];
        group = GROUP_BASE + 1 + row;
    }

    /** Map column 3 (bosses: 360): height of the attack band around the feet; 0 keeps 96. */
    public final void setParameter(int p) {
        if (p > 0) {
            rangeHeight = p;
        }
        rangeTop = y - rangeHeight / 2;
    }

    public final int getAiType() {
        return aiType;
    }

    public final int getNameIndex() {
        return nameIndex;
    }

    /** Resting after an attack. */
    public final boolean isBusy() {
        return cooldown > 0;
    }

    /** A floor tile holds the feet at dx. */
    public final boolean isOnGround(int dx) {
        return Sprite.standable(GameStage.tileAt(this, dx, 0));
    }

    /** Standing on top of a solid block at dx. */
    public final boolean isOnLedge(int dx) {
        return GameStage.tileAt(this, dx, GameStage.camera.getTileSize()) == 99;
    }

    /** The point (px, py) lies in the rectangle (rx, ry, rw, rh). */
    public static boolean inRange(int px, int py, int rx, int ry, int rw, int rh) {
        return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
    }

    /** The body is horizontally within the view grown by margin. */
    public final boolean inViewX(int margin) {
        int left = Camera.getScrollX() - margin;
        return getRight() > left && getLeft() < left + Camera.viewWidth() + 2 * margin;
    }

    /** The body is vertically within the view grown by margin. */
    public final boolean inViewY(int margin) {
        int top = Camera.getScrollY() - margin;
        return y > top && getTop() < top + Camera.VIEW_H + 2 * margin;
    }

    /** Script release: leaves any scripted walk or throw and goes back to its own AI. */
    public final void release() {
        throwing = false;
        autoWalking = false;
        cooldown = 0;
        setState(1);
    }

    /** The drops of this monster (empty until it dies). */
    public final Item[] getItems() {
        return drops;
    }

    public final Missile[] getProjectiles() {
        return shots;
    }

    public final void removeProjectile(int i) {
        shots[i] = null;
    }

    /** The strike or the charge touches the other, or one of the shots does. */
    public final boolean hits(Mover o) {
        if (super.hits(o)) {
            return true;
        }
        for (int i = 0; i < MAX_SHOTS; i++) {
            if (shots[i] != null && shots[i].strikes(o)) {
                shots[i].hit();
                return true;
            }
        }
        return false;
    }

    protected final boolean isAttackFrame() {
        return state == 11 && frame >= 1 && frame <= 2 || state == 14;
    }

    protected final void hurt() {
        recentlyHit = true;
        flashTime = hurtTime;
    }

    protected final void die() {
        super.die();
        recentlyHit = false;
        vx = 0;
        drops = Sprite.makeDrops(this, dropKind);
        // a boss (map slot 14-19) ends its fight, also one loaded from a save before it began
        GameStage.endFight(linkId);
    }

    public final void setState(int s) {
        super.setState(s);
        timer = 0;
        fired = false;
    }

    protected final void step() {
        if (cooldown > 0) {
            cooldown--;
        }
        if (invulnerable == 0) {
            recentlyHit = false;
        }
        timer++;
        boolean scripted = throwing || autoWalking;
        switch (state) {
            case 1:
                vx = 0;
                if (!scripted && !isBusy() && timer > 30) {
                    setState(2);
                }
                break;
            case 2:
                if (!scripted) {
                    if (Sprite.blockedAhead(this)) {
                        facing = facing == 1 ? 2 : 1;
                    }
                    vx = facing == 1 ? -speed : speed;
                    if (timer > 90) {
                        setState(1);
                    }
                }
                break;
            case 14:
                if (!scripted) {
                    // the charge: twice the walk speed until a wall, a drop or 24 frames
                    vx = facing == 1 ? -2 * speed : 2 * speed;
                    if (Sprite.blockedAhead(this) || timer > 24) {
                        endAttack();
                    }
                }
                break;
            case 11:
            case 12:
            case 13:
                vx = 0;
                if (state != 11 && !fired && frame >= 2) {
                    fired = true;
                    fire(state == 13);
                }
                if (finished) {
                    endAttack();
                }
                break;
            default:
                vx = 0;
                break;
        }
        int ox = x;
        int oy = y;
        super.step();
        // the collision rect set at placement moves with the body
        cx += x - ox;
        cy += y - oy;
        rangeTop = y - rangeHeight / 2;
        if (state == 6 && finished) {
            // stomped: one point of health
            if (--health <= 0) {
                health = 0;
                die();
            } else {
                setState(1);
            }
        }
        for (int i = 0; i < MAX_SHOTS; i++) {
            Missile m = shots[i];
            if (m != null) {
                if (m.getType() != 45) {
                    GameStage.moveMissile(m);
                    if (!m.isInactive() && GameStage.tileAt(m, m.getVelocityX(), -m.halfHeight) == 99) {
                        m.hit();
                    }
                }
                m.update();
                if (!Mover.isAlive(m) || m.getY() - m.halfHeight > GameStage.camera.getMapHeight()) {
                    shots[i] = null;
                }
            }
        }
    }

    private void endAttack() {
        cooldown = 30;
        setState(1);
    }

    /** A straight shot (action 12) or a lobbed one that falls through the floor (13, type 45). */
    private void fire(boolean lob) {
        for (int i = 0; i < MAX_SHOTS; i++) {
            if (shots[i] == null) {
                int dir = facing == 1 ? -1 : 1;
                Missile m = new Missile(lob ? 45 : 40, x + dir * halfWidth, y - height / 2, facing);
                m.setFrames(group, 28, 2, 30, 2);
                m.setDamage(damage);
                m.setVelocityX(dir * (lob ? 4 : 6));
                if (lob) {
                    m.setVelocityY(-12);
                    m.gravity = 1;
                } else {
                    m.life = 60;
                }
                shots[i] = m;
                return;
            }
        }
    }

    /** The monster (hidden once its death is over), its shots and its drops. */
    public final void draw(int dx, int dy) {
        if (state != 4 || !finished) {
            super.draw(dx, dy);
        }
        Sprite.drawAll(shots, dx, dy);
        Sprite.drawAll(drops, dx, dy);
    }
}
