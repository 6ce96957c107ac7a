package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of everything that moves: position, velocity, facing, state with its animation, the
 * body box, health and drawing from the image bank.
 *
 * x is the anchor (the body's middle when backOffset == bodyWidth / 2) and y the feet.
 * Facing 1 is left, 2 right (3 up and 4 down while climbing).
 * update() applies the velocity once per frame (see clock) and may be called again in the
 * same frame: later calls only refresh.
 */
public class Mover {
    /** Frame clock: advanced once per world tick by Player.updateTimers(). */
    public static int clock;

    protected int x;
    protected int y;
    protected int vx;
    protected int vy;
    protected int facing = 2;
    protected int state;
    protected boolean active = true;
    protected boolean visible = true;
    protected boolean onGround;
    protected boolean climbing;
    private int stepClock = -1;

    /** Body box: full width, distance from x to the back edge, height above the feet. */
    public int bodyWidth;
    public int backOffset;
    public int height;
    public int halfWidth;
    public int halfHeight;
    /** Hit box as given by setHitBox: back edge, height, width, box height. */
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    /** Sprite anchor offset (set from tables). */
    public int offsetX;
    public int offsetY;
    /** Fixed collision rectangle in map pixels (cw == 0: none, the body box is used). */
    public int cx;
    public int cy;
    public int cw;
    public int ch;
    /** Attack reach in front of the body, used by hits(). */
    public int reach;

    /** Kind / sprite type; hasFlag(n) tests it. */
    public int type;
    /** Image bank group of this mover's frames. */
    public int group;
    /** Animation rows per state: {firstCell, frameCount, ticksPerFrame, loop 0/1}. */
    protected int[][] anims;
    protected int frame;
    protected int frameTick;
    protected boolean finished;

    protected int health = 1;
    protected int maxHealth = 1;
    protected int damage = 1;
    protected int invulnerable;
    protected int flashTime;
    /** Frames of invulnerability after a hit. */
    protected int hurtTime = 8;
    /** Walk speed (horizontal) and climb speed (vertical). */
    protected int speed = 4;
    protected int climbSpeed = 4;
    protected Mover listener;

    /** Script slot: the map subtype of a type-23 object. */
    public int linkId;
    public int linkFlag;
    public int priority;
    /** Script follow (chaseEntity). */
    public boolean following;
    public int leaderIndex;
    public int followOffset;
    public int followSpeed;
    /** Script walk (setDestination). */
    public boolean autoWalking;
    public int walkTargetX;
    /** Script throw / charge (throwEntity). */
    public boolean throwing;
    public int throwTargetX;
    public int throwSpeed;

    // ---- position and velocity

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getCenterX() {
        return (getLeft() + getRight()) / 2;
    }

    public final int getCenterY() {
        return y - height / 2;
    }

    public final int getVelocityX() {
        return vx;
    }

    public final int getVelocityY() {
        return vy;
    }

    public final void setVelocityX(int v) {
        vx = v;
    }

    public final void setVelocityY(int v) {
        vy = v;
    }

    public final int getSpeed() {
        return speed;
    }

    public final void setSpeed(int s) {
        speed = s;
    }

    /** Climb speed (turnMover). */
    public int getVerticalSpeed() {
        return climbSpeed;
    }

    /** Script walk to x at the given speed (moveEntityTo, walkTo). */
    public void setDestination(int targetX, int walkSpeed) {
        autoWalking = true;
        walkTargetX = targetX;
        speed = walkSpeed;
    }

    // ---- facing

    public final int getDirection() {
        return facing;
    }

    public final void setDirection(int d) {
        facing = d;
    }

    public final boolean isFacing(int d) {
        return facing == d;
    }

    /** The facing a follower takes on arrival: it turns back toward its leader. */
    public static int followDirection(int leaderDir) {
        return leaderDir == 1 ? 2 : 1;
    }

    /** Map direction code (1..4) of an object; 0 or anything else gives the default. */
    public static int decodeDirection(int code, int dflt) {
        return code >= 1 && code <= 4 ? code : dflt;
    }

    // ---- state and animation

    public final int getState() {
        return state;
    }

    public final boolean isState(int s) {
        return state == s;
    }

    /** Enters a state and restarts its animation. Velocity is kept. */
    public void setState(int s) {
        state = s;
        frame = 0;
        frameTick = 0;
        finished = false;
    }

    /** setAction(0) is the landing call of GameStage.landMover; other values set the state. */
    public void setAction(int a) {
        if (a == 0) {
            land();
        } else {
            setState(a);
        }
    }

    /** Landed on a tile (moveEntity). */
    protected void land() {
        onGround = true;
    }

    public final boolean isOnGround() {
        return onGround;
    }

    /** The animation is kept in the mover itself: getAnimation().isFinished() / setFrame(n). */
    public final Mover getAnimation() {
        return this;
    }

    public final int getFrame() {
        return frame;
    }

    public void setFrame(int f) {
        frame = f;
        frameTick = 0;
        finished = false;
    }

    /** True once a non-looping animation has shown its last frame for its full time. */
    public final boolean isFinished() {
        return finished;
    }

    protected final int[] anim() {
        if (anims == null || state < 0 || state >= anims.length || anims[state] == null) {
            return null;
        }
        return anims[state];
    }

    /** The image bank cell shown now. */
    protected int cell() {
        int[] a = anim();
        return a == null ? frame : a[0] + frame;
    }

    protected final void animate() {
        int[] a = anim();
        int count = a == null ? 1 : a[1];
        int ticks = a == null ? 1 : a[2];
        boolean loop = a == null || a[3] != 0;
        if (++frameTick < ticks) {
            return;
        }
        frameTick = 0;
        if (frame < count - 1) {
            frame++;
        } else if (loop) {
            frame = 0;
        } else {
            finished = true;
        }
    }

    // ---- per-frame update

    /** Applies velocity and animation once per clock tick; further calls only refresh. */
    public void update() {
        if (stepClock != clock) {
            stepClock = clock;
            step();
        }
    }

    /** One frame of movement, animation and timers. */
    protected void step() {
        x += vx;
        y += vy;
        animate();
        if (invulnerable > 0) {
            invulnerable--;
        }
        if (flashTime > 0) {
            flashTime--;
        }
    }

    public final boolean isActive() {
        return active;
    }

    public void setActive(boolean b) {
        active = b;
    }

    /** Skips the platform and sideways tests of moveEntity. */
    public boolean isInactive() {
        return !active;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean b) {
        visible = b;
    }

    public final void setClimbing(boolean b) {
        climbing = b;
    }

    /** A mover linked to this one; nothing reads it, and GameStage only clears it on a respawn. */
    public final void setListener(Mover l) {
        listener = l;
    }

    /** A shot or drop is alive until it deactivates itself. */
    public static boolean isAlive(Mover m) {
        return m != null && m.active;
    }

    // ---- kind

    public void setType(int t) {
        type = t;
    }

    public final int getType() {
        return type;
    }

    /** Kind test of map objects, pickups and creatures (Player: state test). */
    public boolean hasFlag(int n) {
        return type == n;
    }

    // ---- boxes and hit tests

    /** Sets the body box: width, height above the feet, and distance from x to the back edge. */
    public final void setBox(int w, int h, int backOffset) {
        setHitBox(backOffset, h, w, h);
    }

    /** Hit box: back edge bx from x, top by above the feet, width bw, height bh. */
    public final void setHitBox(int bx, int by, int bw, int bh) {
        boxX = bx;
        boxY = by;
        boxW = bw;
        boxH = bh;
        backOffset = bx;
        bodyWidth = bw;
        height = by;
        halfWidth = bw / 2;
        halfHeight = by / 2;
    }

    public final void setOffsetX(int v) {
        offsetX = v;
    }

    public final void setOffsetY(int v) {
        offsetY = v;
    }

    public final void setCollisionRect(int rx, int ry, int rw, int rh) {
        cx = rx;
        cy = ry;
        cw = rw;
        ch = rh;
    }

    public final int getLeft() {
        return facing == 1 ? x + backOffset - bodyWidth : x - backOffset;
    }

    public final int getRight() {
        return getLeft() + bodyWidth;
    }

    public final int getTop() {
        return y - boxY;
    }

    public final int getBottom() {
        return y - boxY + boxH;
    }

    protected static boolean intersects(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }

    /** Body boxes intersect. */
    public boolean overlaps(Mover o) {
        return o != null && o.active && intersects(getLeft(), getTop(), getRight(), getBottom(),
                o.getLeft(), o.getTop(), o.getRight(), o.getBottom());
    }

    /** Body box against the other's fixed collision rectangle (its body box when it has none). */
    public boolean touches(Mover o) {
        if (o == null || !o.active) {
            return false;
        }
        if (o.cw <= 0) {
            return overlaps(o);
        }
        return intersects(getLeft(), getTop(), getRight(), getBottom(), o.cx, o.cy, o.cx + o.cw, o.cy + o.ch);
    }

    /** The attack box (reach in front of the body) hits the other's body, while attacking. */
    public boolean hits(Mover o) {
        if (o == null || !o.active || !isAttackFrame() || reach <= 0) {
            return false;
        }
        int l = facing == 1 ? getLeft() - reach : getRight();
        return intersects(l, getTop(), l + reach, getBottom(), o.getLeft(), o.getTop(), o.getRight(), o.getBottom());
    }

    /** Whether the current state and frame strike; subclasses say which. */
    protected boolean isAttackFrame() {
        return false;
    }

    // ---- health and damage

    public final int getHealth() {
        return health;
    }

    public final void setHealth(int h) {
        health = h;
    }

    public final int getMaxHealth() {
        return maxHealth;
    }

    public final void setMaxHealth(int h) {
        maxHealth = h;
    }

    public final int getDamage() {
        return damage;
    }

    public final void setDamage(int d) {
        damage = d;
    }

    /**
     * Adds d to health, kept in [0, max]. A loss is ignored while invulnerable; otherwise it
     * starts the invulnerable time and calls hurt(), or die() when health reaches 0.
     */
    public void changeHealth(int d) {
        if (d < 0 && (invulnerable > 0 || health <= 0)) {
            return;
        }
        health += d;
        if (health > maxHealth) {
            health = maxHealth;
        }
        if (health < 0) {
            health = 0;
        }
        if (d < 0) {
            invulnerable = hurtTime;
            if (health == 0) {
                die();
            } else {
                hurt();
            }
        }
    }

    /** Reaction to a loss that leaves health above 0. */
    protected void hurt() {
    }

    /** Health reached 0: state 4 (dead). */
    protected void die() {
        setState(4);
    }

    public final int getInvulnerableTime() {
        return invulnerable;
    }

    /** Blinks (and is invulnerable) for t frames. */
    public final void setFlashTime(int t) {
        flashTime = t;
        invulnerable = t;
    }

    /** Plays a one-off animation row n (script effect 24: defeat). */
    public void playEffect(int n) {
        setState(n);
    }

    // ---- drawing

    /** Draws the current cell of the group with its feet at (x + dx, y + dy), mirrored when facing left. */
    public void draw(int dx, int dy) {
        if (!visible || (flashTime & 2) != 0) {
            return;
        }
        drawCell(group, cell(), x + dx, y + dy, facing == 1);
    }

    /** Draws one image bank cell, bottom-centre anchored. */
    public static void drawCell(int group, int cell, int sx, int sy, boolean mirror) {
        SpriteSheet sheet = ImageBank.get(group);
        if (sheet == null) {
            return;
        }
        Image img = sheet.select(cell);
        if (img == null) {
            return;
        }
        Device.screenGraphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                mirror ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, sx, sy, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
