package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player. GameStage drives the state machine (update, steerPlayer, handleInput) and does
 * tile collision and the camera; Player holds the state, applies what GameStage asks and draws.
 *
 * States: 1 idle, 2 walk, 3 jump/fall, 4 double jump, 6 run, 7 bounce (stomp), 8 crouch,
 * 9 crouch-walk, 10 glide, 11 hurt, 12 climb, 17 stun, 18 dying, 31 slingshot, 32 power
 * slingshot, 33 water-ball throw, 50 second throw, 34/35/36/51 the same in the air, 62 scripted
 * walk, 99/100/101 speed up / slow down / coast.
 */
public final class Player extends Mover {
    /** Image group of the player, its shots, effects and popup icons. */
    public static final int GROUP = 0;
    private static final int CELL_STONE = 49;
    private static final int CELL_POWER_STONE = 50;
    private static final int CELL_BALL = 51;
    private static final int CELL_IMPACT = 53;
    /** Effect n uses 4 cells from CELL_EFFECT + 4 * slot: effect 3, 10, 11. */
    private static final int CELL_EFFECT = 56;
    private static final int MAX_SHOTS = 3;
    private static final int MAX_EFFECTS = 8;
    /** Frame of an attack at which the shot leaves. */
    private static final int LAUNCH_FRAME = 2;

    /** Animation rows: {firstCell, frameCount, ticksPerFrame, loop}. */
    private static final int[][] ANIMS = new int[102][];

    static {
        int[] walk = {2, 4, 3, 1};
        int[] jump = {6, 2, 6, 0};
        ANIMS[1] = new int[] {0, 2, 8, 1};
        ANIMS[2] = walk;
        ANIMS[3] = jump;
        ANIMS[4] = new int[] {8, 3, 3, 0};
        ANIMS[6] = walk;
        ANIMS[7] = jump;
        ANIMS[8] = new int[] {11, 8, 2, 0};
        ANIMS[9] = new int[] {19, 2, 3, 1};
        ANIMS[10] = new int[] {21, 2, 4, 1};
        ANIMS[11] = new int[] {23, 2, 6, 0};
        ANIMS[12] = new int[] {25, 2, 4, 1};
        ANIMS[17] = new int[] {27, 2, 12, 0};
        ANIMS[18] = new int[] {29, 4, 8, 0};
        ANIMS[31] = new int[] {33, 4, 2, 0};
        ANIMS[32] = new int[] {33, 4, 1, 0};
        ANIMS[33] = new int[] {37, 4, 2, 0};
        ANIMS[50] = ANIMS[33];
        ANIMS[34] = new int[] {41, 4, 2, 0};
        ANIMS[35] = new int[] {41, 4, 1, 0};
        ANIMS[36] = new int[] {45, 4, 2, 0};
        ANIMS[51] = ANIMS[36];
        ANIMS[62] = walk;
        ANIMS[99] = walk;
        ANIMS[100] = walk;
        ANIMS[101] = walk;
    }

    // ---- fields GameStage and GameMenuPanel read or write

    /** First airborne frame done: gravity applies from now on (reset by setState). */
    public boolean falling;
    /** A deferred second jump is pending (state 4 entered while not rising). */
    public boolean doubleJumpReady;
    /** Standing on a platform (set and cleared with it by attachPlatform and setState). */
    public boolean onPlatform;
    /** Set by GameStage before a hazard (pit, water) damage: the hurt becomes a stun (17). */
    public boolean hazardHit;
    /** Suppresses the slingshot offer when fire is pressed without a slingshot. */
    public boolean locked;
    /** Holds the picked-up slingshot (kind-5 item); lost on death. */
    public boolean clearsPickups;
    /** Power slingshot bought (saved). */
    public boolean extraMode;
    /** Power slingshot in effect (bought, or given for the stage): HUD buff icon. */
    public boolean isBuffed;
    /** The ground attack the next attack key starts (31, 32 or 33); see hasBall/hasCharge. */
    public int ballId = 31;
    /** Water balls (HUD). */
    public int energy;
    /** Lives left (HUD "x N"; the boosts of the shop and tally). */
    public int maxEnergy;
    /** Coins (the score). */
    public int gold;
    /** Saved with the game; play never changes it (a negative value zeroes health at a pending event). */
    public int level;

    private boolean stagePower;
    private boolean launched;
    private boolean standingUp;
    private boolean backToSafeSpot;
    private Effect platform;
    private final Mover inventory = new Mover();
    /** Level tally: coins and hits taken since reset. */
    private int levelCoins;
    private int levelHits;

    private final Missile[] shots = new Missile[MAX_SHOTS];
    /** Effects: {id, worldX, worldY, age}; popups: {icon, amount, screenX, screenY, targetX, targetY, age}. */
    private final int[][] effects = new int[MAX_EFFECTS][];
    private final int[][] popups = new int[MAX_EFFECTS][];

    public Player() {
        anims = ANIMS;
        group = GROUP;
        setBox(20, 40, 10);
        hurtTime = 36;
        reset(true);
    }

    /** newGame: all counters to their start values; otherwise only what a new level clears. */
    public final void reset(boolean newGame) {
        if (newGame) {
            maxHealth = 5;
            maxEnergy = 3;
            energy = 10;
            gold = 0;
            level = 0;
            setExtraMode(false);
            setInvincible(false);
        }
        health = maxHealth;
        stagePower = false;
        updateBuff();
        levelCoins = 0;
        levelHits = 0;
        invulnerable = 0;
        flashTime = 0;
        hazardHit = false;
        backToSafeSpot = false;
        autoWalking = false;
        vx = 0;
        vy = 0;
        active = true;
        visible = true;
        for (int i = 0; i < MAX_SHOTS; i++) {
            shots[i] = null;
        }
        for (int i = 0; i < MAX_EFFECTS; i++) {
            effects[i] = null;
            popups[i] = null;
        }
        setState(1);
    }

    // ---- state

    /** The air variant of a ground attack. */
    public static int toAirAttack(int id) {
        switch (id) {
            case 31:
            case 32:
            case 33:
                return id + 3;
            case 50:
                return 51;
            default:
                return id;
        }
    }

    private static boolean isAirborneState(int s) {
        switch (s) {
            case 3:
            case 4:
            case 7:
            case 10:
            case 34:
            case 35:
            case 36:
            case 51:
                return true;
            default:
                return false;
        }
    }

    private static boolean isGroundState(int s) {
        switch (s) {
            case 1:
            case 2:
            case 6:
            case 8:
            case 9:
            case 12:
            case 31:
            case 32:
            case 33:
            case 50:
            case 62:
            case 99:
            case 100:
            case 101:
                return true;
            default:
                return false;
        }
    }

    private static boolean isAttackState(int s) {
        return s >= 31 && s <= 36 || s == 50 || s == 51;
    }

    /**
     * Enters a state: restarts the animation and clears falling. Airborne states leave the ground
     * (and the platform), standing states stand, dying (18) leaves the platform. Entering 4 arms
     * the deferred second jump when not rising; entering 12 starts the climb.
     */
    public final void setState(int s) {
        int old = state;
        super.setState(s);
        falling = false;
        launched = false;
        standingUp = false;
        if (isAirborneState(s)) {
            onGround = false;
            setPlatform(null);
        } else if (isGroundState(s)) {
            onGround = true;
        }
        if (s == 18) {
            setPlatform(null); // dying passes through platforms, so onPlatform ends
        }
        if (s == 4) {
            doubleJumpReady = vy >= 0;
        }
        if (s == 12) {
            climbing = true;
        }
        if (old == 17 && s != 17 && backToSafeSpot) {
            backToSafeSpot = false;
            GameStage.instance.refreshScene();
        }
    }

    /** For the player a flag is its state (18: dying; passes through platforms). */
    public final boolean hasFlag(int n) {
        return isState(n);
    }

    /** In state 8 the first setFrame (key released) jumps to the stand-up frames; later calls wait for them. */
    public final void setFrame(int f) {
        if (state == 8) {
            if (standingUp) {
                return;
            }
            standingUp = true;
        }
        super.setFrame(f);
    }

    /**
     * On the ground and not dying (state 18): a pending hint waits for it, so it never cancels a
     * death.
     */
    public final boolean isStanding() {
        return onGround && state != 18;
    }

    /** Still climbing (the climb stops when stopClimbing clears it). */
    public final boolean isClimbing() {
        return climbing;
    }

    /** May use a save point: standing or walking on the ground. */
    public final boolean canInteract() {
        return onGround && (state == 1 || state == 2);
    }

    /** Landed on a platform (moveEntity); it carries the player until it walks off or jumps. */
    public final void attachPlatform(boolean on, Effect e) {
        setPlatform(on ? e : null);
        if (on) {
            onGround = true;
        }
    }

    private void setPlatform(Effect e) {
        platform = e;
        onPlatform = e != null;
    }

    public final void setEnabled(boolean b) {
        setActive(b);
    }

    /** The power slingshot for this stage (bought, or a bonus stage); cleared by reset. */
    public final void setRespawning(boolean b) {
        stagePower = b;
        updateBuff();
    }

    public final void setExtraMode(boolean b) {
        extraMode = b;
        updateBuff();
    }

    /** isBuffed follows the two sources; gaining it blinks the HUD icon. */
    private void updateBuff() {
        boolean was = isBuffed;
        isBuffed = extraMode || stagePower;
        if (isBuffed && !was) {
            GameMenuPanel.resetBuffBlink();
        }
    }

    /** The picked-up slingshot (kind-5 item). */
    public final void setInvincible(boolean b) {
        clearsPickups = b;
    }

    /** The held weapon; GameStage only resets its state. */
    public final Mover getInventory() {
        return inventory;
    }

    // ---- counters

    public final int getLives() {
        return maxEnergy;
    }

    public final void setLives(int n) {
        maxEnergy = n;
    }

    public final void addLives(int n) {
        maxEnergy += n;
        GameMenuPanel.resetLivesBlink();
    }

    public final void addWaterballs(int n) {
        energy += n;
    }

    public final void addCoins(int n) {
        gold += n;
        levelCoins += n;
        GameMenuPanel.resetCoinBlink();
    }

    public final int getScore() {
        return gold;
    }

    /** Level tally: coins gained since the last reset. */
    public final int getLevelCoins() {
        return levelCoins;
    }

    /** Level tally: hits taken since the last reset (0 gives the best grade). */
    public final int getLevelHits() {
        return levelHits;
    }

    // ---- health

    protected final void hurt() {
        levelHits++;
        flashTime = hurtTime;
        if (hazardHit) {
            hazardHit = false;
            backToSafeSpot = true;
            setState(17);
        } else {
            setState(11);
        }
        vx = 0;
    }

    protected final void die() {
        levelHits++;
        hazardHit = false;
        flashTime = 0;
        vx = 0;
        setState(18);
    }

    // ---- attacks

    /** Water ball key: a ball is left and a shot slot is free; picks the throw. */
    public final boolean hasBall() {
        if (energy > 0 && !isOutOfBalls()) {
            ballId = 33;
            return true;
        }
        return false;
    }

    /** Fire key: holds a slingshot; picks the (power) slingshot shot. */
    public final boolean hasCharge() {
        if (clearsPickups || isBuffed) {
            ballId = isBuffed ? 32 : 31;
            return true;
        }
        return false;
    }

    /** All shot slots are in the air. */
    public final boolean isOutOfBalls() {
        return shots[MAX_SHOTS - 1] != null;
    }

    /** Leading run of shots; null ends it. */
    public final Missile[] getProjectiles() {
        return shots;
    }

    /** Drops shot i and closes the gap. */
    public final void removeProjectile(int i) {
        for (int j = i; j < MAX_SHOTS - 1; j++) {
            shots[j] = shots[j + 1];
        }
        shots[MAX_SHOTS - 1] = null;
    }

    /** Launches the shot of the current attack state from the hand. */
    private void launch() {
        int slot = 0;
        while (slot < MAX_SHOTS && shots[slot] != null) {
            slot++;
        }
        if (slot == MAX_SHOTS) {
            return;
        }
        int dir = facing == 1 ? -1 : 1;
        Missile m = new Missile(state, x + dir * backOffset, y - height / 2, facing);
        switch (state) {
            case 31:
            case 34:
                m.setFrames(GROUP, CELL_STONE, 1, CELL_IMPACT, 3);
                m.setVelocityX(dir * 14);
                m.setDamage(1);
                m.life = 16;
                break;
            case 32:
            case 35:
                m.setFrames(GROUP, CELL_POWER_STONE, 1, CELL_IMPACT, 3);
                m.setVelocityX(dir * 18);
                m.setDamage(2);
                m.life = 20;
                break;
            default:
                if (energy <= 0) {
                    return;
                }
                energy--;
                m.setFrames(GROUP, CELL_BALL, 2, CELL_IMPACT, 3);
                m.setBox(12, 12, 6);
                m.setVelocityX(dir * 10);
                m.setVelocityY(-8);
                m.gravity = 2;
                m.setDamage(2);
                m.life = 40;
                break;
        }
        shots[slot] = m;
    }

    /** One of the shots hits the other's body: it bursts, and getDamage() gives its damage. */
    public final boolean hits(Mover o) {
        for (int i = 0; i < MAX_SHOTS && shots[i] != null; i++) {
            if (shots[i].strikes(o)) {
                shots[i].hit();
                damage = shots[i].getDamage();
                return true;
            }
        }
        return false;
    }

    // ---- effects

    /** Effect id (10 body sparkle, 11 pick-up twinkle, ...) at the target plus (dx, dy). */
    public final void spawnEffect(Player target, int id, int dx, int dy) {
        spawnParticle(id, target.getX() + dx, target.getY() + dy);
    }

    /** Effect id at a map point (3: the double-jump puff). */
    public final void spawnParticle(int id, int px, int py) {
        for (int i = 0; i < MAX_EFFECTS; i++) {
            if (effects[i] == null) {
                effects[i] = new int[] {id, px, py, 0};
                return;
            }
        }
    }

    /**
     * A pick-up popup: icon args[0] (3 life, 4 water ball, 5 slingshot) with "+args[1]" leaves the
     * target plus (dx, dy) and flies to the screen point (toX, toY). id is the popup kind (12).
     */
    public final void spawnPopup(Player target, int id, int dx, int dy, int toX, int toY, int[] args) {
        for (int i = 0; i < MAX_EFFECTS; i++) {
            if (popups[i] == null) {
                popups[i] = new int[] {args[0], args.length > 1 ? args[1] : 0,
                        target.getX() + dx, target.getY() + dy, toX, toY, 0};
                return;
            }
        }
    }

    // ---- per frame

    /**
     * Movement, animation and the attack of this frame, then the shots (tile contact through
     * GameStage.moveMissile). A platform carries the player; walking off it starts a fall.
     */
    protected final void step() {
        if (platform != null && onGround) {
            x += platform.getVelocityX();
            if (platform.contains(x + vx, y)) {
                y = platform.top + (platform.boxHeight - platform.getVelocityY()) / 2;
            } else {
                setState(3);
            }
        }
        x += vx;
        y += vy;
        switch (state) {
            case 8:
                // Crouched: hold the last crouch frame until the key is released.
                if (!standingUp && frame >= 3) {
                    break;
                }
                animate();
                if (finished) {
                    setState(1);
                }
                break;
            case 9:
                animate();
                // Not steered this frame: back to crouching.
                if (vx == 0) {
                    setState(8);
                    frame = 3;
                }
                break;
            default:
                animate();
                break;
        }
        if (isAttackState(state) && !launched && frame >= LAUNCH_FRAME) {
            launched = true;
            launch();
        }
        for (int i = 0; i < MAX_SHOTS && shots[i] != null; i++) {
            Missile m = shots[i];
            GameStage.moveMissile(m);
            if (!m.isInactive() && GameStage.tileAt(m, m.getVelocityX(), -m.halfHeight) == 99) {
                m.hit();
            }
            m.update();
        }
    }

    /** Once per world tick: advances the frame clock, the hurt and blink timers, effects and popups. */
    public final void updateTimers() {
        clock++;
        if (invulnerable > 0) {
            invulnerable--;
        }
        if (flashTime > 0) {
            flashTime--;
        }
        for (int i = 0; i < MAX_EFFECTS; i++) {
            if (effects[i] != null && ++effects[i][3] >= 12) {
                effects[i] = null;
            }
            if (popups[i] != null && ++popups[i][6] >= 16) {
                popups[i] = null;
            }
        }
    }

    /** Nothing to recompute: the boxes are read from x and y. */
    public final void updateBounds() {
    }

    /** Velocity is applied by update(), once per frame. */
    public final void updatePosition() {
    }

    // ---- drawing

    /** Shots, effects and popups, over the scene. */
    public final void drawOverlay(int dx, int dy) {
        for (int i = 0; i < MAX_SHOTS && shots[i] != null; i++) {
            shots[i].draw(dx, dy);
        }
        for (int i = 0; i < MAX_EFFECTS; i++) {
            int[] e = effects[i];
            if (e != null) {
                int slot = e[0] == 3 ? 0 : e[0] == 10 ? 1 : 2;
                drawCell(GROUP, CELL_EFFECT + slot * 4 + e[3] / 3, e[1] + dx, e[2] + dy, false);
            }
        }
        Graphics g = Device.screenGraphics;
        for (int i = 0; i < MAX_EFFECTS; i++) {
            int[] p = popups[i];
            if (p != null) {
                int sx = p[2] + dx + (p[4] - p[2] - dx) * p[6] / 16;
                int sy = p[3] + dy + (p[5] - p[3] - dy) * p[6] / 16;
                switch (p[0]) {
                    case 3:
                        drawCell(85, 8, sx, sy, false);
                        break;
                    case 4:
                        drawCell(85, 4, sx, sy, false);
                        break;
                    case 5:
                        drawCell(75, 9, sx, sy, false);
                        break;
                    default:
                        break;
                }
                if (p[1] > 0) {
                    g.setColor(0xFFFFFF);
                    g.drawString("+" + p[1], sx + 10, sy, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
    }
}
