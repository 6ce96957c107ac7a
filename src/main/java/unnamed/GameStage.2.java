package unnamed;

/**
 * Per-frame driver for the current stage. Most world state (player, camera, entity arrays,
 * checkpoint and scene counters) is static and shared through `instance`. `update` dispatches on
 * `state`.
 */
public final class GameStage {

    /**
     * Selects the branch taken by `update`: 1 runs gameplay, 3 runs the load sequence chosen by
     * `facing`, and 5 animates slots. States 2, 7 and 8 return without doing anything here.
     */
    public static int state;
    private static int lastMode = -1;
    private static int lastEventId = -1;
    public static GameScreen audio;
    public static GameStage instance;
    private static int frameCounter = 0;
    private static int frameCounter2 = 0;
    private static int[][] levelTable;
    private static int frameCount;
    private byte facing;
    private boolean enabled;
    private boolean dirty;
    private int panelImageIndex;
    private int anchorX;
    private int anchorY;
    private int anchorWidth;
    private int anchorHeight;
    private int boundsY;
    private static int cameraCounter;
    private static int auxCounter;
    public static boolean paused;
    private static int selectedIndex;
    private static int targetY;
    private static int targetY2;
    /**
     * Indexed by a pickup's `slot`. Collecting kinds 1 to 4 with a slot of 0 or more writes 1
     * here; other kinds never touch it.
     */
    private static int[] itemFlags;
    public static boolean cutscene;
    public static boolean cutscene2;
    public static MenuPanel focusEntity;
    public static Camera camera;
    public Config levelData;
    public static boolean stageFlag;
    public static int levelId;
    /**
     * Current scene within the level. It advances on each forward exit and wraps to 0 when it
     * reaches `levelSteps[levelId]`.
     */
    public static int difficulty;
    /**
     * Number of scenes per level, indexed by `levelId`.
     */
    private static int[] levelSteps;
    public static Player player;
    private static Enemy[] effects;
    public static Engine actors2;
    private static Engine effectLayer;
    private static Effect[] effects2;
    private Hazard[] hazards;
    private static Engine monsters;
    private Prop[] items;
    private static Mover[] actors;
    private Control[] controls;
    private int[] drawOrder;
    private int busyFlag;
    private int scriptId;
    private int phaseTimer;
    private MessageBox dialog;
    private int lastEvent = -1;
    private int idleTicks;
    private int spawnToggle = 0;
    /**
     * Countdown, in gameplay updates, until the next edge spawn on levels 10 to 12. The first wait
     * is drawn from 240..480; later waits are drawn from 120..240.
     */
    private int centerY = Input.random(240, 480);
    private int savedX;
    private int savedY;
    /**
     * X of the last checkpoint, taken from effect types 21/22. Respawn uses it, with `hoverY`,
     * only when it is 0 or more; otherwise it falls back to `findPosition(1)`.
     */
    private static int highScore;
    private static int hoverY;
    private static int cameraX;
    private static boolean cameraHold;
    private static int battleTimer;

    /**
     * Advances one frame for the current `state`. In state 1 the whole world tick is skipped while
     * a dialog is showing, fading or waiting, while `Levels.busy` is set, or while a battle is
     * active, so nothing moves behind those.
     */
    public final void update() {
        switch (GameStage.state) {
            case 1:
                {
                    if (!DialogBox.isShowing() && !DialogBox.isFading() && !DialogBox.isWaiting()
                            && !Levels.busy && !hasActiveBattle()) {
                        if (!GameScreen.scriptActive) {
                            // Counts only frames where no script is running, so scripted sequences
                            // do not advance it.
                            cameraCounter++;
                        }
                        switch (levelId) {
                            case 10:
                            case 11:
                            case 12:
                                if (!GameScreen.scriptActive && !cutscene2) {
                                    // The countdown also pauses while a script runs or `cutscene2`
                                    // is set, because this branch is only entered when neither
                                    // holds.
                                    if (this.centerY > 0) {
                                        this.centerY--;
                                        break;
                                    }
                                    // spawn a creature at the left or right edge of the view
                                    this.centerY = Input.random(120, 240);
                                    Sprite sprite;
                                    (sprite = new Sprite()).setKind(10);
                                    // `spawnToggle` parity alternates sides: even counts give
                                    // direction 2 with positive X speed, odd counts give direction
                                    // 1 with negative speed.
                                    sprite.setDirection(this.spawnToggle % 2 == 0 ? 2 : 1);
                                    sprite.setVelocityX(this.spawnToggle % 2 == 0 ? sprite.getSpeed() : -sprite.getSpeed());
                                    sprite.setAutoMove(true);
                                    // A sprite facing 1 starts one sprite width past the right
                                    // edge of the view, otherwise one width past the left edge, so
                                    // it always appears off-screen and walks in. Y is fixed at 80
                                    // below the top of the view.
                                    sprite.setPosition(sprite.isFacing(1)
                                            ? Camera.offsetX() - Camera.viewX() + Camera.viewWidth() + sprite.width
                                            : Camera.offsetX() - Camera.viewX() - sprite.width,
                                            Camera.viewY() + 80);
                                    // Incremented only after direction, speed and position have
                                    // all read the old parity; moving it earlier would mismatch
                                    // direction and start side.
                                    this.spawnToggle++;
                                    sprite.setGroundY(camera.groundY());
                                    sprite.setState(2);
                                    sprite.setActive(true);
                                    addEventHandler(sprite);
                                }
                                break;
                            default:
                                break;
                        }
                        if (effects != null) {
                            for (int i = 0; i < effects.length; i++) {
                                if (effects[i] != null) {
                                    switch (effects[i].type) {
                                        case 21:
                                        case 22:
                                            // A checkpoint is recorded only while the player
                                            // stands on the ground on one of the listed tile
                                            // kinds. This list matches the one that updates
                                            // `savedX`/`savedY`, so keep both in sync.
                                            if (effects[i].overlaps(player) && player.isOnGround()) {
                                                switch (tileAt(player, 0, 0)) {
                                                    case 1:
                                                    case 4:
                                                    case 6:
                                                    case 8:
                                                    case 9:
                                                    case 10:
                                                    case 11:
                                                    case 31:
                                                    case 32:
                                                        highScore = effects[i].getX();
                                                        hoverY = player.getY();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    effects[i].update();
                                }
                            }
                        }
                        instance.advanceEntities(actors2, false);
                        if (monsters != null) {
                            for (int i = 0; i < monsters.count; i++) {
                                if (monsters.get(i) != null) {
                                    MenuPanel monster = (MenuPanel) monsters.get(i);
                                    // Scripted walk to `targetX`. The monster is forced into state
                                    // 14 every frame until it arrives, then it is dropped to state
                                    // 1.
                                    if (monster.movingToTarget) {
                                        int targetX = monster.targetX;
                                        int speed = monster.walkSpeed;
                                        // When X already equals the target, the previous direction
                                        // is kept, and the velocity below follows that direction.
                                        if (monster.getX() < targetX) {
                                            monster.setDirection(2);
                                        } else if (monster.getX() > targetX) {
                                            monster.setDirection(1);
                                        }
                                        if (!monster.isState(14)) {
                                            monster.setState(14);
                                        }
                                        switch (monster.getDirection()) {
                                            case 1:
                                                monster.setVelocityX(-speed);
                                                break;
                                            case 2:
                                                monster.setVelocityX(speed);
                                                break;
                                            default:
                                                break;
                                        }
                                        monster.move();
                                        // Snapping once the gap is under one step prevents
                                        // overshoot. For example, from X 116 toward 130 at speed
                                        // 8, the move gives 124, the gap 6 is under 8, and X is
                                        // set to 130. Arrival also releases all held keys.
                                        if (Math.abs(monster.getX() - monster.targetX) < monster.walkSpeed) {
                                            monster.setX(monster.targetX);
                                            monster.movingToTarget = false;
                                            monster.setState(1);
                                            audio.clearKeys();
                                            audio.setKeyState(0);
                                        }
                                        monster.update();
                                    } else if (monster.autoWalking) {
                                        turnMover(monster);
                                        // Free walks use a fixed 10-unit arrival window instead of
                                        // the walk speed, and `turnMover` does the stepping.
                                        if (Math.abs(monster.getX() - monster.walkTargetX) < 10) {
                                            monster.setX(monster.walkTargetX);
                                            monster.autoWalking = false;
                                            monster.setState(1);
                                            audio.clearKeys();
                                            audio.setKeyState(0);
                                        }
                                        monster.update();
                                    } else {
                                        runEnemyAi(monster);
                                        monster.update();
                                        if (monster.getMinions() != null) {
                                            for (int j = 0; j < monster.getMinions().length; j++) {
                                                if (monster.getMinions()[j] != null) {
                                                    monster.getMinions()[j].think();
                                                    // Minions think every frame but get gravity (+4 per
                                                    // frame), movement and `update` only while airborne;
                                                    // grounded minions are not moved here.
                                                    if (!monster.getMinions()[j].isOnGround()) {
                                                        monster.getMinions()[j].setVelocityY(monster.getMinions()[j].getVelocityY() + 4);
                                                        moveEntity((Mover) monster.getMinions()[j]);
                                                        monster.getMinions()[j].update();
                                                    }
                                                }
                                            }
                                        }
                                        if (monster.getProjectiles() != null) {
                                            for (int j = 0; j < monster.getProjectiles().length; j++) {
                                                // Type 44 shots are never removed by this check.
                                                // Type 45 shots are removed only by position, once
                                                // their top is below the world bottom. Other types
                                                // also require `Mover.isAlive` to be false.
                                                Projectile shot = monster.getProjectiles()[j];
                                                // drop shots that fell out of the world or left the view
                                                if (shot != null && (shot.type == 45
                                                        ? shot.getY() - shot.halfHeight > camera.worldBottom()
                                                        : shot.type != 44 && !Mover.isAlive(shot)
                                                        && (shot.isFacing(1)
                                                        ? shot.getX() - shot.halfWidth < Camera.viewX() + Camera.viewWidth()
                                                        : shot.getX() + shot.halfWidth > Camera.viewX()))) {
                                                    monster.removeProjectile(j);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // No pickups are collected while the player is in state 18, the state
                        // entered on falling out of the world and run as the death and respawn
                        // sequence below.
                        if (!player.isState(18) && effectLayer != null) {
                            for (int i = 0; i < effectLayer.count; i++) {
                                Item item;
                                // Items in state 4 or inactive items are ignored. Every
                                // overlapping item is deactivated after its effect, including
                                // unknown kinds, so each pickup applies at most once.
                                if (effectLayer.get(i) != null && !(item = (Item) effectLayer.get(i)).isState(4)
                                        && item.isActive() && player.overlaps(item)) {
                                    switch (item.getKind()) {
                                        case 1:
                                            instance.queueAction(10);
                                            player.changeHealth(1);
                                            player.spawnEffect(player, 10, 0, 0);
                                            GameScreen.setEffectTimer(6);
                                            // A negative `slot` means the pickup is not recorded.
                                            if (item.slot >= 0) {
                                                itemFlags[item.slot] = 1;
                                            }
                                            break;
                                        case 2:
                                            instance.queueAction(11);
                                            // The maximum is raised first so the refill reaches
                                            // the new maximum. A player at 3/3 ends at 4/4.
                                            player.setMaxHealth(player.getMaxHealth() + 1);
                                            player.setHealth(player.getMaxHealth());
                                            player.spawnEffect(player, 10, 0, 0);
                                            GameScreen.setEffectTimer(5);
                                            if (item.slot >= 0) {
                                                itemFlags[item.slot] = 1;
                                            }
                                            break;
                                        case 3:
                                            instance.queueAction(12);
                                            player.addLives(1);
                                            player.spawnEffect(player, 10, 0, 0);
                                            player.spawnPopup(player, 12, 0, -player.height / 2, 64, 40, new int[]{item.getKind()});
                                            GameScreen.setEffectTimer(5);
                                            if (item.slot >= 0) {
                                                itemFlags[item.slot] = 1;
                                            }
                                            break;
                                        case 4:
                                            instance.queueAction(1);
                                            player.addPower(1);
                                            player.spawnEffect(player, 11, 0, -player.height / 2);
                                            player.spawnPopup(player, 12, 0, -player.height / 2, 170, 7, new int[]{4, 1});
                                            GameScreen.setEffectTimer(4);
                                            if (item.slot >= 0) {
                                                itemFlags[item.slot] = 1;
                                            }
                                            break;
                                        case 5:
                                            instance.queueAction(4);
                                            player.addPower(1);
                                            player.spawnEffect(player, 11, 0, -player.height / 2);
                                            player.spawnPopup(player, 12, 0, -player.height / 2, 300, 16, new int[]{5});
                                            player.setInvincible(true);
                                            GameScreen.setEffectTimer(7);
                                            break;
                                        case 6:
                                            instance.queueAction(13);
                                            player.spawnEffect(player, 11, 0, -player.height / 2);
                                            player.addCoins(5);
                                            GameScreen.setEffectTimer(4);
                                            break;
                                        case 7:
                                            instance.queueAction(13);
                                            player.spawnEffect(player, 11, 0, -player.height / 2);
                                            player.addCoins(10);
                                            GameScreen.setEffectTimer(4);
                                            break;
                                        case 8:
                                            instance.queueAction(13);
                                            player.spawnEffect(player, 11, 0, -player.height / 2);
                                            player.addCoins(50);
                                            GameScreen.setEffectTimer(4);
                                            break;
                                        case 21:
                                            player.spawnEffect(player, 11, 0, -player.height / 2);
                                            break;
                                        default:
                                            break;
                                    }
                                    item.setActive(false);
                                }
                            }
                        }
                        instance.checkEntityCollisions(actors2, false);
                        if (monsters != null && !player.isState(18)) {
                            for (int i = 0; i < monsters.count; i++) {
                                MenuPanel monster;
                                if (monsters.get(i) != null
                                        && ((monster = (MenuPanel) monsters.get(i)).inViewX(0) || monster.inViewY(0))) {
                                    if (monster.getMinions() != null) {
                                        applyItemEffects(monster.getMinions());
                                    }
                                    if (!monster.isState(4)) {
                                        if (player.overlaps(monster)) {
                                            // landing on a monster from above bounces the player
                                            if (player.getVelocityY() > 0 && player.getY() < monster.getY()
                                                    && (player.isState(3) || player.isState(4))
                                                    && (!monster.hasFlag(6) || !monster.isState(13))) {
                                                // The player is placed 4 units above the monster's
                                                // top so the bounce does not overlap it again next
                                                // frame. The -24 launch goes into state 7, where the
                                                // speed is clamped to ±20, so on a falling frame it
                                                // becomes -20, then -16, and so on.
                                                player.setY(monster.getY() - monster.topOffset - 4);
                                                player.setVelocityY(-24);
                                                player.setState(7);
                                                monster.setState(6);
                                            } else {
                                                // This `continue` also skips the
                                                // `player.hits(monster)` check below, so the
                                                // player's attack on this monster is not applied in
                                                // that frame. The same holds for the other
                                                // `continue` statements in this loop.
                                                if (player.getInvulnerableTime() > 0 || monster.isState(6)) {
                                                    continue;
                                                }
                                                player.setDirection(player.getX() < monster.getX() ? 2 : 1);
                                                player.changeHealth(-monster.getDamage());
                                            }
                                        } else if (player.touches(monster)) {
                                            if (player.getInvulnerableTime() > 0 || monster.isState(6)) {
                                                continue;
                                            }
                                            player.setDirection(player.getX() < monster.getX() ? 2 : 1);
                                            player.changeHealth(-monster.getDamage());
                                        } else if (monster.hits(player)) {
                                            if (player.getInvulnerableTime() > 0) {
                                                continue;
                                            }
                                            player.changeHealth(-monster.getDamage());
                                        }
                                        // The player's attack is still applied in a frame where
                                        // the player took contact damage from the same monster.
                                        if (player.hits(monster)) {
                                            monster.setDirection(player.getX() > monster.getX() ? 2 : 1);
                                            monster.addHealth(-player.getDamage());
                                        }
                                    }
                                }
                            }
                        }
                        GameStage stage = instance;
                        if (!player.isState(18) && stage.hazards != null) {
                            // Label target for ending the whole hazard scan once an invulnerable
                            // player is found overlapping a hazard.
                            hazardLoop: for (int i = 0; i < stage.hazards.length; i++) {
                                if (stage.hazards[i] != null && !stage.hazards[i].isState(4) && stage.hazards[i].isActive()) {
                                    switch (stage.hazards[i].getKind()) {
                                        case 1:
                                        case 2:
                                        case 3:
                                            if (stage.hazards[i].overlaps(player)) {
                                                if (player.getInvulnerableTime() <= 0) {
                                                    player.changeHealth(-stage.hazards[i].getDamage());
                                                    // This `break` leaves only the switch, so the `hits`
                                                    // check below still runs for the same hazard in the
                                                    // same frame.
                                                    break;
                                                }
                                                // An invulnerable overlap ends the scan, so hazards
                                                // later in the array are not checked this frame.
                                                break hazardLoop;
                                            }
                                            break;
                                        case 4:
                                        case 5:
                                            if (stage.hazards[i].overlaps(player)) {
                                                if (player.getInvulnerableTime() <= 0) {
                                                    player.hazardHit = true;
                                                    player.changeHealth(-stage.hazards[i].getDamage());
                                                    break;
                                                }
                                                break hazardLoop;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (stage.hazards[i].hits(player)) {
                                        if (player.getInvulnerableTime() > 0) {
                                            // This `break` sits outside the switch and ends the
                                            // whole hazard loop, not just this hazard.
                                            break;
                                        }
                                        player.changeHealth(-stage.hazards[i].getDamage());
                                    }
                                }
                            }
                        }
                        stage = instance;
                        if (stage.hazards != null) {
                            for (int i = 0; i < stage.hazards.length; i++) {
                                if (stage.hazards[i] != null) {
                                    switch (stage.hazards[i].getKind()) {
                                        case 1:
                                        case 2:
                                        case 3:
                                            switch (stage.hazards[i].getState()) {
                                                case 1:
                                                    // Absolute X values are compared, so the gap is
                                                    // between magnitudes. For example, player 500 and
                                                    // hazard 585 give 85, which queues action 5 without
                                                    // triggering; hazard 575 gives 75, which does both.
                                                    // While the hazard stays in state 1 and within 90,
                                                    // action 5 is queued every frame.
                                                    if (stage.hazards[i].isActive() && Math.abs(Math.abs(player.getX())
                                                            - Math.abs(stage.hazards[i].getX())) <= 90) {
                                                        instance.queueAction(5);
                                                    }
                                                    if (stage.hazards[i].isActive() && Math.abs(Math.abs(player.getX())
                                                            - Math.abs(stage.hazards[i].getX())) <= 80) {
                                                        stage.hazards[i].setState(2);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    stage.hazards[i].update();
                                }
                            }
                        }
                        if (effects2 != null) {
                            for (int i = 0; i < effects2.length; i++) {
                                if (effects2[i] != null) {
                                    effects2[i].update();
                                }
                            }
                        }
                        if (effectLayer != null) {
                            for (int i = 0; i < effectLayer.count; i++) {
                                if (effectLayer.get(i) != null) {
                                    Mover entry;
                                    // Pickups with flag 5 are switched off while
                                    // `player.clearsPickups` is set, but they are still updated.
                                    if ((entry = effectLayer.get(i)).hasFlag(5) && player.clearsPickups) {
                                        entry.setActive(false);
                                    }
                                    entry.update();
                                }
                            }
                        }
                        stage = instance;
                        // the player fell below the bottom of the world
                        if (player.getY() - player.height > camera.worldBottom() && !player.isState(18)) {
                            // With lives left, the player only enters state 18 here; the life is
                            // taken and the respawn done later, when the state 18 animation
                            // finishes. With no lives, it is game over at once.
                            if (player.getLives() > 0) {
                                GameScreen.setEffectTimer(9);
                                player.setHealth(0);
                                player.setState(18);
                                setMode(0);
                                GameScreen.startFade(8, 10, false);
                            } else {
                                player.setHealth(0);
                                if (GameScreen.isActivated) {
                                    audio.purchaseLevel = 4;
                                    GameScreen.requestScreen(115);
                                    audio.processPendingScreen();
                                } else {
                                    stage.setState(9);
                                }
                            }
                        } else {
                            player.updateBounds();
                            if (player.isOnGround()) {
                                // The last safe standing spot is remembered only on the listed
                                // tile kinds, the same set used for checkpoints.
                                switch (tileAt(player, 0, 0)) {
                                    case 1:
                                    case 4:
                                    case 6:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 31:
                                    case 32:
                                        stage.savedX = player.getX();
                                        stage.savedY = player.getY();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (player.autoWalking) {
                                walk: {
                                    // With `cameraHold` the player is driven at a fixed speed of 6
                                    // toward `cameraX`. Without it, `steerPlayer` does the
                                    // stepping.
                                    if (cameraHold) {
                                        int direction = player.getDirection();
                                        if (player.isState(1)) {
                                            switch (direction) {
                                                case 1:
                                                case 2:
                                                    player.setState(62);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // Only states 1, 2 and 62 receive walking speed. Any other
                                        // state leaves velocity alone, but the arrival check below
                                        // still runs.
                                        switch (player.getState()) {
                                            case 1:
                                                player.setState(62);
                                                break;
                                            case 2:
                                            case 62:
                                                break;
                                            default:
                                                break walk;
                                        }
                                        switch (player.getDirection()) {
                                            case 1:
                                                player.setVelocityX(-6);
                                                break;
                                            case 2:
                                                player.setVelocityX(6);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        stage.steerPlayer(player.getDirection());
                                    }
                                }
                                // Arrival within 10 units snaps to `cameraX`, clears both walk
                                // flags and releases held keys.
                                if (Math.abs(player.getX() - cameraX) < 10) {
                                    player.setX(cameraX);
                                    cameraHold = false;
                                    player.autoWalking = false;
                                    player.setState(1);
                                    audio.clearKeys();
                                    audio.setKeyState(0);
                                }
                            }
                            switch (player.getState()) {
                                case 1:
                                    if (GameScreen.scriptActive) {
                                        player.getAnimation().setFrame(0);
                                    }
                                    break;
                                case 3:
                                    {
                                        if (player.isOnGround()) {
                                            player.setState(1);
                                            break;
                                        }
                                        // The first airborne frame only sets `falling`; gravity
                                        // starts the next frame. In state 3, vertical speed goes
                                        // 0, 0, 4, 8, and so on from rest.
                                        if (player.falling) {
                                            player.setVelocityY(player.getVelocityY() + 4);
                                        } else {
                                            player.falling = true;
                                        }
                                        moveEntity(player);
                                        break;
                                    }
                                case 4:
                                    {
                                        if (player.isOnGround()) {
                                            player.setState(1);
                                            break;
                                        }
                                        // The second jump fires only once the player is descending
                                        // faster than one gravity step (above 4). No gravity is
                                        // added in that frame.
                                        if (player.doubleJumpReady && player.getVelocityY() > 4) {
                                            player.setVelocityY(-16);
                                            player.doubleJumpReady = false;
                                            player.getAnimation().setFrame(2);
                                            player.spawnParticle(3, player.getX(), player.getY());
                                        } else {
                                            if (player.falling) {
                                                player.setVelocityY(player.getVelocityY() + 4);
                                            } else {
                                                player.falling = true;
                                            }
                                        }
                                        moveEntity(player);
                                        break;
                                    }
                                case 6:
                                    stage.steerPlayer(player.getDirection());
                                    break;
                                case 7:
                                    {
                                        if (player.isOnGround()) {
                                            player.setState(1);
                                            break;
                                        }
                                        if (player.falling) {
                                            player.setVelocityY(player.getVelocityY() + 4);
                                            // Clamps vertical speed to ±20 in either direction.
                                            // For example, 18 + 4 = 22 becomes 20.
                                            if (Math.abs(player.getVelocityY()) >= 20) {
                                                player.setVelocityY(player.getVelocityY() > 0 ? 20 : -20);
                                            }
                                        } else {
                                            player.falling = true;
                                        }
                                        moveEntity(player);
                                        break;
                                    }
                                case 10:
                                    {
                                        if (player.isOnGround()) {
                                            player.setState(1);
                                            break;
                                        }
                                        if (player.falling) {
                                            player.setVelocityY(player.getVelocityY() + 1);
                                        } else {
                                            player.falling = true;
                                        }
                                        moveEntity(player);
                                        break;
                                    }
                                case 11:
                                    if (player.getAnimation().isFinished()) {
                                        player.setState(3);
                                        // `isFacing` is read after `setDirection`, so the X speed
                                        // of 10 follows the new, reversed facing.
                                        player.setDirection(player.isFacing(1) ? 2 : 1);
                                        player.setVelocityX(player.isFacing(1) ? -10 : 10);
                                        player.setVelocityY(-16);
                                    }
                                    break;
                                case 12:
                                    if (!player.isAttacking()) {
                                        player.setState(1);
                                    }
                                    break;
                                case 17:
                                    // Knock state: grounded, it stops and waits for the animation;
                                    // airborne, it falls with gravity 2 and turns into a plain
                                    // fall (state 3) when the animation ends.
                                    if (player.isOnGround()) {
                                        player.setVelocityX(0);
                                        player.setVelocityY(0);
                                        if (player.getAnimation().isFinished()) {
                                            player.setState(1);
                                        }
                                        break;
                                    }
                                    if (player.getAnimation().isFinished()) {
                                        player.setState(3);
                                    }
                                    player.setVelocityY(player.getVelocityY() + 2);
                                    moveEntity(player);
                                    break;
                                case 18:
                                    {
                                        // The death sequence ends only when the animation has
                                        // finished. Airborne, the body keeps falling with gravity
                                        // 2 until then.
                                        boolean finished = false;
                                        if (player.isOnGround()) {
                                            player.setVelocityX(0);
                                            player.setVelocityY(0);
                                            if (player.getAnimation().isFinished()) {
                                                finished = true;
                                            }
                                        } else {
                                            if (player.getAnimation().isFinished()) {
                                                finished = true;
                                            }
                                            player.setVelocityY(player.getVelocityY() + 2);
                                            moveEntity(player);
                                        }
                                        if (finished) {
                                            if (player.getLives() > 0) {
                                                // respawn the player with one life less
                                                player.addLives(-1);
                                                player.setInvincible(false);
                                                player.setFlashTime(36);
                                                player.setHealth(player.getMaxHealth());
                                                GameScreen.resetInputState();
                                                if (player == null) {
                                                    player = new Player();
                                                }
                                                // Y is snapped to the bottom of the tile row below
                                                // the stored Y. With tile size 16, Y 100 and offset
                                                // 2, the result is (6 + 1) * 16 - 2 = 110.
                                                if (isSpecialLevel()) {
                                                    player.setPosition(levelTable[0][3],
                                                            (levelTable[0][4] / camera.tileSize() + 1) * camera.tileSize() - camera.tileOffset());
                                                } else if (!cutscene2) {
                                                    // When `cutscene2` is set on a normal level, the
                                                    // position is left where it was.
                                                    if (highScore >= 0) {
                                                        player.setPosition(highScore, hoverY);
                                                    } else {
                                                        int[] position = findPosition(1);
                                                        player.setPosition(position[0] + 8,
                                                                ((position[1] + 8) / camera.tileSize() + 1) * camera.tileSize() - camera.tileOffset());
                                                    }
                                                }
                                                player.setDirection(2);
                                                player.setState(1);
                                                player.setVisible(true);
                                                // Focus is set only around `updateMovement`,
                                                // `computeViewBounds` and `scrollTo`, so the camera
                                                // jumps straight to the respawn point instead of
                                                // scrolling. It is cleared afterwards.
                                                stage.setFocus(player, true);
                                                stage.updateMovement(player);
                                                computeViewBounds(player.getX(), player.getY());
                                                camera.scrollTo(targetY - Camera.offsetX(), targetY2 - Camera.offsetY());
                                                stage.setFocus(player, false);
                                                if (actors2 != null) {
                                                    for (int i = 0; i < actors2.count; i++) {
                                                        Mover actor;
                                                        if (actors2 != null && (actor = actors2.get(i)) != null) {
                                                            // Listeners on all `actors2` entries are dropped on
                                                            // respawn, before `buildSprites` runs.
                                                            actor.setListener((Listener) null);
                                                        }
                                                    }
                                                }
                                                buildSprites();
                                                if (GameScreen.isEffectActive(8)) {
                                                    GameScreen.startFade(16, 10, false);
                                                }
                                                break;
                                            }
                                            player.setHealth(0);
                                            if (GameScreen.isActivated) {
                                                audio.purchaseLevel = 4;
                                                GameScreen.requestScreen(115);
                                                audio.processPendingScreen();
                                                break;
                                            }
                                            stage.setState(9);
                                        }
                                        break;
                                    }
                                case 31:
                                case 32:
                                case 33:
                                case 50:
                                    if (player.getAnimation().isFinished()) {
                                        player.setState(1);
                                    }
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                case 51:
                                    if (player.isOnGround()) {
                                        if (player.getAnimation().isFinished()) {
                                            player.setState(1);
                                            break;
                                        }
                                        player.setVelocityY(0);
                                        break;
                                    }
                                    // When an airborne attack ends, the player enters a fall at
                                    // frame 1 with `falling` already set, so gravity applies from
                                    // the next frame.
                                    if (player.getAnimation().isFinished()) {
                                        player.setState(3);
                                        player.getAnimation().setFrame(1);
                                        player.falling = true;
                                    }
                                    player.setVelocityY(player.getVelocityY() + 4);
                                    moveEntity(player);
                                    break;
                                default:
                                    break;
                            }
                            player.update();
                            player.updateBounds();
                            if (player.getProjectiles() != null) {
                                // The scan stops at the first empty slot, so only the leading run
                                // of non-null projectiles is examined.
                                for (int i = 0; i < player.getProjectiles().length && player.getProjectiles()[i] != null; i++) {
                                    if (!Mover.isAlive(player.getProjectiles()[i])) {
                                        player.removeProjectile(i);
                                    }
                                }
                            }
                        }
                        stage = instance;
                        if (stage.items != null) {
                            for (int i = 0; i < stage.items.length; i++) {
                                if (stage.items[i] != null) {
                                    stage.items[i].update();
                                }
                            }
                        }
                        if (actors != null) {
                            for (int i = 0; i < actors.length; i++) {
                                if (actors[i] != null) {
                                    switch (actors[i].kind) {
                                        case 1:
                                        case 2:
                                        case 3:
                                            {
                                                actors[i].update();
                                                if (actors[i].following) {
                                                    // walk after the leader until standing at the offset beside it
                                                    turnMover(actors[i]);
                                                    // `leaderIndex` must point at a non-null entry of
                                                    // `actors`. The stop point is the leader's X minus
                                                    // the offset when the leader faces 1, and plus the
                                                    // offset when it faces 2. For example, a leader at
                                                    // 200 with offset 30 gives 170 or 230.
                                                    int leader = actors[i].leaderIndex;
                                                    int offset = actors[i].followOffset;
                                                    switch (actors[leader].getDirection()) {
                                                        case 1:
                                                            if (Math.abs(actors[i].getX() + offset - actors[leader].getX()) < 10) {
                                                                actors[i].setDirection(Mover.followDirection(actors[leader].getDirection()));
                                                                audio.clearKeys();
                                                                audio.setKeyState(0);
                                                                actors[i].setState(1);
                                                                actors[i].following = false;
                                                                continue;
                                                            }
                                                            if (actors[i].getX() + offset < actors[leader].getX()) {
                                                                actors[i].setDirection(2);
                                                                continue;
                                                            }
                                                            if (actors[i].getX() + offset > actors[leader].getX()) {
                                                                actors[i].setDirection(1);
                                                                continue;
                                                            }
                                                            if (actors[i].getX() + offset == actors[leader].getX()) {
                                                                actors[i].setDirection(Mover.followDirection(actors[leader].getDirection()));
                                                                audio.clearKeys();
                                                                audio.setKeyState(0);
                                                                actors[i].setState(1);
                                                                actors[i].following = false;
                                                            }
                                                            continue;
                                                        case 2:
                                                            if (Math.abs(actors[i].getX() - (actors[leader].getX() + offset)) < 10) {
                                                                actors[i].setDirection(Mover.followDirection(actors[leader].getDirection()));
                                                                audio.clearKeys();
                                                                audio.setKeyState(0);
                                                                actors[i].setState(1);
                                                                actors[i].following = false;
                                                                continue;
                                                            }
                                                            if (actors[i].getX() > actors[leader].getX() + offset) {
                                                                actors[i].setDirection(1);
                                                            } else if (actors[i].getX() < actors[leader].getX() + offset) {
                                                                actors[i].setDirection(2);
                                                            } else if (actors[i].getX() == actors[leader].getX() + offset) {
                                                                actors[i].setDirection(Mover.followDirection(actors[leader].getDirection()));
                                                                audio.clearKeys();
                                                                audio.setKeyState(0);
                                                                actors[i].setState(1);
                                                                actors[i].following = false;
                                                                continue;
                                                            }
                                                            // Only with a leader facing 2, and only in state 2,
                                                            // does the follower get speed here. With a leader
                                                            // facing 1, only the direction is set.
                                                            if (actors[i].isState(2)) {
                                                                switch (actors[i].getDirection()) {
                                                                    case 1:
                                                                        actors[i].setVelocityX(-actors[i].followSpeed);
                                                                        break;
                                                                    case 2:
                                                                        actors[i].setVelocityX(actors[i].followSpeed);
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                            }
                                                            continue;
                                                        default:
                                                            continue;
                                                    }
                                                }
                                                // Actors that are following never reach this check,
                                                // because every following path ends in `continue`.
                                                if (actors[i].autoWalking) {
                                                    turnMover(actors[i]);
                                                    if (Math.abs(actors[i].getX() - actors[i].walkTargetX) < 10) {
                                                        actors[i].setX(actors[i].walkTargetX);
                                                        actors[i].autoWalking = false;
                                                        actors[i].setState(1);
                                                        audio.clearKeys();
                                                        audio.setKeyState(0);
                                                    }
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        stage = instance;
                        if (effects != null) {
                            for (int i = 0; i < effects.length; i++) {
                                if (effects[i] != null && effects[i].isActive() && player.overlaps(effects[i]) && !player.isState(18)) {
                                    if (effects[i].hasFlag(1)) {
                                        int target = effects[i].target;
                                        // a non-negative target moves on to the next scene of the level
                                        if (target >= 0) {
                                            System.out.println("level=" + levelId + ", scene=" + difficulty + "/" + levelSteps[levelId]);
                                            // With `levelSteps[levelId]` equal to 3: 0→1 enters
                                            // scene base+1, 1→2 enters base+2, and 2→3 wraps to 0
                                            // and switches to state 8.
                                            if (++difficulty >= levelSteps[levelId]) {
                                                difficulty = 0;
                                                stage.setState(8);
                                                // This `break` ends the whole effect scan for this
                                                // frame, not a switch.
                                                break;
                                            }
                                            stage.enterAt(Config.worldOf(levelId), Config.sceneBase(levelId) + difficulty, 1);
                                            break;
                                        }
                                        // For targets from -999 to -1, the scan ends at this
                                        // effect, except when a script is running and the target
                                        // is -51, -41 or -15 to -11, in which case the scan moves
                                        // on. Target -41 also disables the effect when no script
                                        // is running.
                                        switch (target) {
                                            case -51:
                                                if (!GameScreen.scriptActive) {
                                                    break;
                                                }
                                                continue;
                                            case -41:
                                                if (!GameScreen.scriptActive) {
                                                    effects[i].setActive(false);
                                                    break;
                                                }
                                                continue;
                                            case -15:
                                                if (GameScreen.scriptActive) {
                                                    continue;
                                                }
                                                break;
                                            case -14:
                                                if (GameScreen.scriptActive) {
                                                    continue;
                                                }
                                                break;
                                            case -13:
                                                if (GameScreen.scriptActive) {
                                                    continue;
                                                }
                                                break;
                                            case -12:
                                                if (GameScreen.scriptActive) {
                                                    continue;
                                                }
                                                break;
                                            case -11:
                                                if (GameScreen.scriptActive) {
                                                    continue;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Targets of -1000 and below start a script, but only when
                                        // no script is running. While one runs, the effect is
                                        // skipped and the scan continues.
                                        if (target > -1000) {
                                            break;
                                        }
                                        if (!GameScreen.scriptActive) {
                                            if (effects[i].isActive()) {
                                                int script;
                                                // Java's `%` keeps the sign, hence `abs`. For
                                                // example, -1042 gives script 42, and -1999 gives
                                                // 999, which advances a frame instead of starting a
                                                // script.
                                                if ((script = Math.abs(target % 1000)) == 999) {
                                                    instance.advanceFrame();
                                                    break;
                                                }
                                                audio.switchScript(script, true);
                                            }
                                            break;
                                        }
                                    } else if (effects[i].hasFlag(11) && player.getInvulnerableTime() <= 0 && !player.isState(18)) {
                                        player.changeHealth(-1);
                                    }
                                }
                            }
                        }
                        // Runs after every entity has moved, so the camera clamp and movement see
                        // this frame's final positions.
                        player.updateTimers();
                        clampCamera(false);
                        player.updateBounds();
                        this.updateMovement(player);
                        // Velocity is zeroed on the ground every frame, so anything moving a
                        // grounded player must set its speed again each frame.
                        if (player.isOnGround()) {
                            player.setVelocityX(0);
                            player.setVelocityY(0);
                        }
                        return;
                    }
                    break;
                }
            case 2:
                return;
            case 3:
                {
                    // `facing` selects the load sequence. Starting from 0, `phaseTimer` rises by 5
                    // up to 100 and then by 1: 20 frames reach 100, where the fade-out starts, and
                    // 11 more reach 111, which finishes the sequence.
                    switch (facing) {
                        case 1:
                            // `initStage` runs before the increment, at 0, 10, …, 90, 100 and 110,
                            // so it receives phases 0 to 11. The odd multiples of 5 are skipped by
                            // `% 10`.
                            if (this.phaseTimer % 10 == 0) {
                                this.initStage(this.phaseTimer / 10);
                            }
                            if (this.phaseTimer >= 100) {
                                this.phaseTimer++;
                            } else {
                                this.phaseTimer += 5;
                            }
                            // Tested after the increment, so the camera refreshes from a timer of
                            // 60 onward, and only once a camera exists.
                            if (this.phaseTimer / 10 > 5 && camera != null) {
                                camera.refresh();
                            }
                            // Checked after the increment, so it fires on the frame the timer
                            // steps from 95 to 100.
                            if (this.phaseTimer == 100) {
                                GameScreen.startFade(8, 10, false);
                            }
                            if (this.phaseTimer > 110) {
                                audio.clearKeys();
                                GameScreen.startFade(16, 10, false);
                                return;
                            }
                            break;
                        case 2:
                            if (this.phaseTimer % 10 == 0) {
                                this.initStage(this.phaseTimer / 10);
                            }
                            if (this.phaseTimer >= 100) {
                                this.phaseTimer++;
                            } else {
                                this.phaseTimer += 5;
                            }
                            if (this.phaseTimer / 10 > 5 && camera != null) {
                                camera.refresh();
                            }
                            if (this.phaseTimer == 100) {
                                GameScreen.startFade(8, 10, false);
                            }
                            if (this.phaseTimer > 110) {
                                // The save happens only when `paused` was set, and `paused` is
                                // cleared so the save is written once. It uses the same 113, 3
                                // arguments that the load sequence reads back.
                                if (paused) {
                                    Input.save(0, 113, 3);
                                    this.saveState(0);
                                    paused = false;
                                }
                                this.setState(1);
                                this.finishLoad();
                                if (isSpecialLevel()) {
                                    battleTimer = 36;
                                }
                                audio.clearKeys();
                                GameScreen.startFade(16, 10, false);
                                return;
                            }
                            break;
                        case 3:
                            if (this.phaseTimer >= 100) {
                                this.phaseTimer++;
                            } else {
                                this.phaseTimer += 5;
                            }
                            if (this.phaseTimer == 100) {
                                GameScreen.startFade(8, 10, false);
                            }
                            if (this.phaseTimer > 110) {
                                GameScreen.startFade(16, 10, false);
                                audio.clearKeys();
                                return;
                            }
                            break;
                        case 4:
                            if (this.phaseTimer % 10 == 0) {
                                this.initStage(this.phaseTimer / 10);
                            }
                            if (this.phaseTimer >= 100) {
                                this.phaseTimer++;
                            } else {
                                this.phaseTimer += 5;
                            }
                            if (this.phaseTimer / 10 > 5 && camera != null) {
                                camera.refresh();
                            }
                            if (this.phaseTimer == 100) {
                                GameScreen.startFade(8, 10, false);
                            }
                            if (this.phaseTimer > 110) {
                                // Reads the data written by the `paused` branch of sequence 2,
                                // before switching to play.
                                this.loadState(Input.load(113, 3));
                                this.setState(1);
                                this.finishLoad();
                                audio.clearKeys();
                                GameScreen.startFade(16, 10, false);
                                return;
                            }
                            break;
                        case 5:
                            // This sequence builds only phases 0 to 3, then returns to state 0 and
                            // requests screen 2.
                            if (this.phaseTimer / 10 < 4 && this.phaseTimer % 10 == 0) {
                                this.initStage(this.phaseTimer / 10);
                            }
                            if (this.phaseTimer >= 100) {
                                this.phaseTimer++;
                            } else {
                                this.phaseTimer += 5;
                            }
                            if (this.phaseTimer == 100) {
                                GameScreen.startFade(8, 10, false);
                            }
                            if (this.phaseTimer > 110) {
                                this.setState(0);
                                this.finishLoad();
                                GameScreen.requestScreen(2);
                                audio.processPendingScreen();
                                GameScreen.startFade(16, 10, false);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 5:
                {
                    animateSlots();
                    // While `boundsY` counts down, `anchorWidth` grows by `anchorHeight` per
                    // frame. For example, `boundsY` 4 and `anchorHeight` 3 add 12 over four
                    // frames.
                    if (boundsY > 0) {
                        this.anchorWidth += this.anchorHeight;
                        this.boundsY--;
                    }
                    break;
                }
            case 7:
                return;
            case 8:
                return;
            default:
                break;
        }
    }
}
