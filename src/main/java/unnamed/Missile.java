package unnamed;

/**
 * A shot (also called Projectile). State 1 flies, state 3 is the impact: it stops, plays its
 * impact frames and then deactivates, so Mover.isAlive turns false and the owner drops it.
 * It also deactivates after life frames of flight (life < 0: no limit).
 */
public final class Missile extends Mover {
    /** Added to the vertical velocity each frame. */
    public int gravity;
    /** Frames of flight left; < 0 never runs out. */
    public int life = -1;
    private boolean stopped;

    /** A shot of the given type at (x, y) flying toward facing (1 left, 2 right), in state 1. */
    public Missile(int type, int x, int y, int facing) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.facing = facing;
        setBox(8, 8, 4);
        setState(1);
    }

    /** Image group and cells: the looping flight row and the one-shot impact row. */
    public final void setFrames(int group, int flyCell, int flyCount, int hitCell, int hitCount) {
        this.group = group;
        anims = new int[4][];
        anims[1] = new int[] {flyCell, flyCount, 2, 1};
        anims[3] = new int[] {hitCell, hitCount, 2, 0};
    }

    /** Set by GameStage.moveMissile on tile contact (with setState(3)). */
    public final void setStopped(boolean b) {
        stopped = b;
        if (b) {
            vx = 0;
            vy = 0;
        }
    }

    public final boolean isInactive() {
        return !active || stopped;
    }

    /** Still flying and able to hurt. */
    public final boolean isFlying() {
        return active && !stopped && damage > 0;
    }

    /** Hit something: stop and play the impact. */
    public final void hit() {
        setStopped(true);
        setState(3);
    }

    /** Flying and touching the other's body. */
    public final boolean strikes(Mover o) {
        return isFlying() && overlaps(o);
    }

    protected final void step() {
        if (stopped) {
            animate();
            if (finished || anim() == null) {
                active = false;
            }
            return;
        }
        vy += gravity;
        x += vx;
        y += vy;
        animate();
        if (life > 0 && --life == 0) {
            active = false;
        }
    }
}
