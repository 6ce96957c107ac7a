package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameStage {
    public static int stage;
    private static int lastMode = -1;
    private static int lastEventId = -1;
    public static GameScreen audio;
    public static GameStage instance;
    private static int frameCounter2 = 0;
    private static int frameCount = 0;
    private static int[][] levelTable;
    private static int frameCounter3;
    private byte facing;
    private boolean panelVisible;
    private boolean dirty;
    private int panelImageIndex;
    private int anchorX;
    private int anchorY;
    private int anchorWidth;
    private int boundsY;
    private static int cameraCounter;
    public static boolean paused;
    private static int moveStep;
    private static int targetX2;
    private static int targetY2;
    private static int[] wideViewRect;
    private static int[] outerViewRect;
    private static Mover focusEntity;
    private static int rangeLimit;
    private static int[] itemFlags;
    public static boolean specialMode;
    public static boolean cutscene2;
    public static MenuPanel focusEntity2;
    public static Camera camera2;
    public Hud levelData;
    public static boolean paused2;
    public static int levelId;
    public static int difficulty;
    private int startX;
    private int startY;
    private int startDir;
    public static Player player;
    private static Enemy[] enemies;
    public static Enemy[] bosses;
    public static EventQueue actors2;
    private static EventQueue effectLayer;
    private static Effect[] effects2;
    private Hazard[] hazards;
    private static EventQueue monsters;
    private Particle[] items;
    private static Mover[] actors;
    private int[] drawOrder;
    private int phaseTimer;
    private int currentTarget;
    private int lastEvent = -1;
    private int idleTicks;
    private int monsterCount;
    private int towerCount;
    private int coinCount;
    private static int bossCount;
    private static int gateCount;
    private int npcCount;
    private static int tileCount;
    private int trapCount;
    private int itemCount;
    // Spawn offsets per boss variant
    private static final int[][] offsetTable;
    private static int battleRound;
    private static int shakeX;
    private static int shakeY;
    private static Transition transition;
    private static int dialogHeight;
    private static int battleTimer;

    public final void paint(Graphics g) {
        switch (GameStage.stage) {
            case 1: {
                this.paintScene(g);
                if (GameStage.isBonusStage()) {
                    // Draws a wave label with the number 1 at (10, 50), in red (0xFF0000) with an
                    // outline.
                    GameScreen.drawOutlinedText(g, new StringBuffer().append("\u7b2c").append(1).append("\u6ce2").toString(), 10, 50, 20, 16711680, 0);
                    Graphics g2 = g;
                    // battleTimer counts down once per paint. Below 10 the final image stays on
                    // screen. Before that, image 7 blinks three frames on and three off (timer % 6
                    // < 3).
                    if (GameStage.battleTimer > 0) {
                        if (--GameStage.battleTimer < 10) {
                            // Anchor 3 is HCENTER|VCENTER, which centers the image on (160, 120).
                            g2.drawImage(GameMenuPanel.loadImage(79, 9), 160, 120, 3);
                        } else {
                            Image frameImage = GameMenuPanel.loadImage(79, 7);
                            if (GameStage.battleTimer % 6 < 3) {
                                g2.drawImage(frameImage, 160, 120, 3);
                            }
                        }
                    }
                }
                if (this.lastEvent > 0) {
                    int eventIndex = this.lastEvent;
                    GameStage this2 = this;
                    Player player;
                    // A pending event fires only when no notifier, menu or battle is up, and the
                    // player is busy or ready. Until then it stays in lastEvent and is retried on
                    // every paint.
                    if (!this2.isFlagSet(eventIndex) && (!Notifier.isShowing() && !Notifier.isBlocking() && !Notifier.isPending() && !GameMenuPanel.active && !GameStage.hasActiveBattle()) && (GameStage.player.isBusy() || (player = GameStage.player).ready)) {
                        this2.currentTarget = eventIndex;
                        // Clearing lastEvent here means each pending event is handled at most
                        // once.
                        this2.lastEvent = -1;
                        // A busy player is moved to state 1. Otherwise the player goes to state 3
                        // with the inventory in state 1, and health is zeroed if the level is
                        // negative.
                        if (GameStage.player != null && !GameStage.player.hasState(1)) {
                            if (GameStage.player.isBusy()) {
                                GameStage.player.setState(1);
                            } else if (!GameStage.player.hasState(3)) {
                                GameStage.player.setState(3);
                                GameStage.player.getInventory().setState(1);
                                if (GameStage.player.getLevel() < 0) {
                                    GameStage.player.setHealth(0);
                                }
                            }
                        }
                        switch (eventIndex) {
                            case 1: 
                            case 2: 
                            case 3: 
                            case 4: 
                            case 5: 
                            case 6: 
                            case 7: 
                            case 8: 
                            case 9: 
                            case 10: 
                            case 11: 
                            case 12: 
                            case 13: 
                            case 14: 
                            case 15: {
                                // Event ids 1-15 map to SoundIds.events entries 0-14. Setting the
                                // flag afterwards stops the same event from showing again.
                                Notifier.show(SoundIds.events[eventIndex - 1], -1);
                                this2.setFlag(this2.currentTarget, 1);
                                break;
                            }
                        }
                    }
                }
                // While dialogHeight is above zero, the transition is re-triggered on every frame.
                if (GameStage.dialogHeight > 0) {
                    --GameStage.dialogHeight;
                    GameStage.transition.trigger(256, 104);
                }
                GameStage.audio.menu.renderEmpty(g);
                break;
            }
            case 3: {
                // The progress value passed to the loading bar is capped at 100.
                GameStage.audio.menu.drawLoading(g, this.phaseTimer > 100 ? 100 : this.phaseTimer);
                break;
            }
            case 2: {
                break;
            }
            case 7: {
                this.paintScene(g);
                GameStage.audio.menu.drawMain(g);
                return;
            }
            case 9: {
                this.paintScene(g);
                GameStage.audio.menu.drawExitConfirm(g);
                return;
            }
            case 8: {
                GameStage.audio.menu.drawRecordList(g, 0, 0, 0L);
                return;
            }
            case 99: {
                this.paintScene(g);
                GameStage.audio.menu.drawShop(g);
                return;
            }
            case 100: {
                GameStage.audio.menu.drawConfirm(g);
                return;
            }
            case 5: {
                Graphics g3 = g;
                Graphics gr = g;
                GameStage this1 = this;
                GameStage this2 = this;
                Device.screen.drawImage(GameMenuPanel.loadImage(81, 12), 0, 0, 20);
                g3 = gr;
                GameStage this3 = this1;
                // When the panel is hidden, only the background is drawn, and it goes to
                // Device.screen rather than g.
                if (this1.panelVisible) {
                    Image img = GameMenuPanel.getShopIcon(this3.panelImageIndex);
                    g3.setColor(16777215);
                    // Draws a white frame with a 5-pixel border around the centered image. Its
                    // height follows anchorWidth, not the image height.
                    g3.fillRect((320 - img.getWidth() >> 1) - 5, 5, img.getWidth() + 10, this3.anchorWidth + 10);
                    // Clipping to anchorWidth rows from y=10 shows only a window of the image.
                    // anchorX and anchorY move the image inside that window.
                    g3.setClip(0, 10, 320, this3.anchorWidth);
                    // Anchor 17 is HCENTER|TOP, so the image is centered on x=160 plus anchorX.
                    g3.drawImage(img, 160 + this3.anchorX, 10 + this3.anchorY, 17);
                    // Restores the full 320x240 clip so later drawing is not cut to the panel
                    // window.
                    g3.setClip(0, 0, 320, 240);
                    return;
                }
            }
        }
    }

    public final void setMode(byte mode) {
        // The mode is kept in facing. Step 8 reads it to skip spawn placement when it equals 4.
        this.facing = mode;
        this.lastEvent = -1;
        this.phaseTimer = 0;
        GameStage.focusEntity2 = null;
        switch (mode) {
            case 4: {
                break;
            }
            default: {
                // Every mode except 4 clears the collected-item flags. Mode 4 also keeps the
                // player's position in step 8.
                GameStage.itemFlags = new int[40];
            }
        }
        // Stage 3 is the loading screen, which paint draws from phaseTimer. That timer was just
        // reset to 0.
        this.enterStage(3);
        this.resetScene();
        GameScreen.resetInputState();
        // Only starts a fade when effect 8 is active.
        if (GameScreen.isEffectActive(8)) {
            GameScreen.startFade(16, 10, false);
        }
    }

    // Runs one loading step of the stage; steps 0-3 also load a quarter of the image bank each.
    private void initStage(int type) {
        switch (type) {
            case 0: {
                GameStage.battleRound = 0;
                GameStage.shakeX = 0;
                GameStage.shakeY = 0;
                break;
            }
            case 1: 
            case 2: 
            case 3: {
                break;
            }
            case 4: {
                Transition.reset();
            }
            // Step 4 falls through into this case, so it resets Transition, runs the collector and
            // returns without loading images.
            case 10: {
                System.gc();
                return;
            }
            case 5: {
                GameStage gameStage = GameStage.instance;
                GameStage this1 = GameStage.instance;
                // The camera is built only once from the map data and reused by later loads. Its
                // scroll speed is set to half a tile.
                if (GameStage.camera2 == null) {
                    GameStage.camera2 = new Camera(Hud.getMapData());
                }
                GameStage.camera2.setStart(this1.startX, this1.startY);
                // With tile size 16 the scroll speed becomes 8.
                GameStage.camera2.setScrollSpeed(GameStage.camera2.getTileSize() >> 1);
                int[][] commands = GameStage.camera2.getObjects();
                gameStage.monsterCount = 0;
                gameStage.towerCount = 0;
                GameStage.bossCount = 0;
                gameStage.coinCount = 0;
                GameStage.gateCount = 0;
                GameStage.enemies = null;
                if (GameStage.actors2 == null) {
                    GameStage.actors2 = new EventQueue();
                } else {
                    GameStage.actors2.clear();
                }
                GameStage.monsters = new EventQueue();
                GameStage.actors = null;
                GameStage.actors = new Mover[20];
                GameStage.actors2 = null;
                GameStage.effects2 = null;
                gameStage.items = null;
                gameStage.hazards = null;
                GameStage.effectLayer = new EventQueue();
                // These counts size the arrays built in later steps. Each type must be classified
                // the same way here and in steps 6, 7 and 9, or those steps write past their array
                // ends.
                for (int i = 0; i < GameStage.camera2.getObjectCount(); i++) {
                    switch (commands[i][2]) {
                        case 3: {
                            ++gameStage.towerCount;
                            break;
                        }
                        case 4: {
                            ++gameStage.coinCount;
                            break;
                        }
                        case 13: 
                        case 18: {
                            ++GameStage.gateCount;
                            break;
                        }
                        case 14: 
                        case 17: 
                        case 19: {
                            ++gameStage.trapCount;
                            break;
                        }
                        case 15: 
                        case 16: {
                            ++gameStage.trapCount;
                            break;
                        }
                        case 20: {
                            ++gameStage.npcCount;
                            break;
                        }
                        case 23: {
                            ++GameStage.tileCount;
                            break;
                        }
                        case 24: {
                            ++gameStage.itemCount;
                            break;
                        }
                        case 27: 
                        case 28: {
                            ++GameStage.bossCount;
                            break;
                        }
                        default: {
                            ++gameStage.monsterCount;
                            break;
                        }
                    }
                }
                return;
            }
            case 6: {
                GameStage gameStage;
                GameStage.enemies = new Enemy[(gameStage = GameStage.instance).monsterCount];
                int[][] commands = GameStage.camera2.getObjects();
                int index = 0;
                for (int i = 0; i < GameStage.camera2.getObjectCount(); i++) {
                    switch (commands[i][2]) {
                        case 3: 
                        case 4: 
                        case 13: 
                        case 14: 
                        case 15: 
                        case 16: 
                        case 17: 
                        case 18: 
                        case 19: 
                        case 20: 
                        case 23: 
                        case 24: 
                        case 27: 
                        case 28: {
                            break;
                        }
                        // A type-1 object is counted as a monster in step 5. In a bonus stage it
                        // is not built, so the tail of the enemies array stays null. Outside a
                        // bonus stage it falls through to default.
                        case 1: {
                            if (GameStage.isBonusStage()) break;
                        }
                        default: {
                            GameStage.enemies[index] = new Enemy();
                            Enemy enemy = GameStage.enemies[index];
                            int idx = commands[i][3];
                            enemy.spawnIndex = idx;
                            // A spawn index of -1000 or less ties this enemy's active flag to
                            // specialMode.
                            if (GameStage.enemies[index].spawnIndex <= -1000) {
                                GameStage.enemies[index].setActive(GameStage.specialMode);
                            }
                            GameStage.enemies[index].setType(commands[i][2]);
                            // Enemies map a facing flag of 0 to direction 1. Bosses, coins,
                            // bullets and gates map 0 to direction 2.
                            GameStage.enemies[index].setFacingDir(commands[i][5] == 0 ? 1 : 2);
                            // Map coordinates are added to the enemy's own starting x/y, so a
                            // type's default offset moves its spawn point.
                            GameStage.enemies[index].setPosition(commands[i][0] + GameStage.enemies[index].getX(), commands[i][1] + GameStage.enemies[index].getY());
                            GameStage.enemies[index].setState(1);
                            ++index;
                        }
                    }
                }
                return;
            }
            case 7: {
                if (GameStage.bossCount > 0) {
                    // The bosses array is allocated only when step 5 counted at least one type 27
                    // or 28 object. Otherwise it keeps its previous value.
                    GameStage.bosses = new Enemy[GameStage.bossCount];
                    int[][] commands = GameStage.camera2.getObjects();
                    int index = 0;
                    for (int i = 0; i < GameStage.camera2.getObjectCount(); i++) {
                        if (commands[i][2] == 27 || commands[i][2] == 28) {
                            Enemy boss = new Enemy();
                            boss.setType(commands[i][2]);
                            // For type 27, column 3 selects the state, and that state minus 1
                            // indexes offsetTable. It must be at least 1 and no larger than the
                            // table length. Type 28 always uses state 1 and a fixed offset of (6,
                            // 23).
                            boss.setState(commands[i][2] == 27 ? commands[i][3] : 1);
                            int idx = commands[i][6];
                            boss.spawnGroup = idx;
                            boss.setPosition(commands[i][0] + (commands[i][2] == 27 ? GameStage.offsetTable[boss.getState() - 1][0] : 6), commands[i][1] + (commands[i][2] == 27 ? GameStage.offsetTable[boss.getState() - 1][1] : 23));
                            boss.setFacingDir(commands[i][5] == 0 ? 2 : 1);
                            boss.setParameter(commands[i][3]);
                            int width = boss.width;
                            int height = boss.height;
                            int halfW = width / 2;
                            int halfH = height / 2;
                            // The collision rect is centered on the entity's center plus its own
                            // offset. A 20x30 boss gets a rect starting 10 left and 15 up from
                            // that point.
                            boss.setCollisionRect(boss.getCenterX() - halfW + boss.offsetX, boss.getCenterY() - halfH + boss.offsetY, width, height);
                            GameStage.bosses[index] = boss;
                            ++index;
                        }
                    }
                }
                return;
            }
            case 8: {
                GameStage gameStage = this;
                if (GameStage.player == null) {
                    GameStage.player = new Player();
                }
                if (GameScreen.isRelive) {
                    GameStage.player.setRespawning(true);
                }
                GameStage.player.setState(1);
                GameStage.player.setEnabled(true);
                if (GameStage.isBonusStage()) {
                    GameStage.player.setRespawning(true);
                    // Bonus stages always respawn the player at the fixed start in
                    // levelTable[0][3] and [0][4].
                    GameStage.player.setPosition(GameStage.levelTable[0][3], GameStage.levelTable[0][4]);
                } else if (gameStage.facing != 4) {
                    int[] startPos = gameStage.getSpawnPoint(gameStage.startDir);
                    // Snaps the spawn height to a tile edge. With tile size 16 and spawn y 40,
                    // ((40+8)/16+1)*16 = 64, and the ground offset is then subtracted. The same
                    // formula places coins, bullets, actors and gates.
                    GameStage.player.setPosition(startPos[0] + 8, ((startPos[1] + 8) / GameStage.camera2.getTileSize() + 1) * GameStage.camera2.getTileSize() - GameStage.camera2.getGroundOffset());
                }
                GameStage.player.setFacingDir(2);
                // Level 13 overrides both the stage start and the player position with fixed
                // coordinates, and skips the normal camera focus.
                if (GameStage.levelId == 13) {
                    GameStage handler = GameStage.instance;
                    this.prepareStage(0);
                    GameStage.instance.setStartPosition(1750, 240);
                    GameStage.player.setPosition(1580, 330);
                } else {
                    GameStage.updateCameraTarget(GameStage.player.getCenterX(), GameStage.player.getCenterY());
                    GameStage.camera2.scrollTo(GameStage.targetX2 - Camera.getViewCenterX(), GameStage.targetY2 - Camera.getViewCenterY());
                    gameStage.focusCamera(GameStage.player, false);
                }
                if (GameStage.isBonusStage()) {
                    // Bonus stages limit horizontal scrolling to a 360-pixel span starting at
                    // levelTable[0][2].
                    Camera.setScrollLimits(GameStage.levelTable[0][2], GameStage.levelTable[0][2] + 360);
                }
                if (!GameStage.isBonusStage()) {
                    GameStage stageInstance = GameStage.instance;
                    if (stageInstance.coinCount > 0) {
                        int[][] commands = GameStage.camera2.getObjects();
                        for (int i = 0; i < GameStage.camera2.getObjectCount(); i++) {
                            if (commands[i][2] == 4) {
                                MenuPanel coin = new MenuPanel();
                                coin.setSprite(commands[i][4] + 1);
                                coin.setPosition(commands[i][0] + coin.getX(), ((commands[i][1] + coin.getY()) / GameStage.camera2.getTileSize() + 1) * GameStage.camera2.getTileSize() - GameStage.camera2.getGroundOffset());
                                coin.setFacingDir(commands[i][5] == 0 ? 2 : 1);
                                coin.setParameter(commands[i][3]);
                                int width = coin.width;
                                int height = coin.height;
                                int halfW = width / 2;
                                int halfH = height / 2;
                                coin.setCollisionRect(coin.getCenterX() - halfW + coin.offsetX, coin.getCenterY() - halfH + coin.offsetY, width, height);
                                coin.setState(1);
                                GameStage.monsters.add(coin);
                            }
                        }
                    }
                    GameStage gameStage2 = GameStage.instance;
                    if (gameStage2.towerCount > 0) {
                        if (GameStage.actors2 == null) {
                            GameStage.actors2 = new EventQueue();
                        } else {
                            GameStage.actors2.clear();
                        }
                        // Level 14 builds no tower bullets, though actors2 is still created or
                        // cleared.
                        if (GameStage.levelId != 14) {
                            int[][] commands = GameStage.camera2.getObjects();
                            for (int i = 0; i < GameStage.camera2.getObjectCount(); i++) {
                                if (commands[i][2] == 3) {
                                    Bullet bullet = new Bullet();
                                    bullet.setSprite(commands[i][4] + 1);
                                    bullet.setPosition(commands[i][0] + bullet.getX(), ((commands[i][1] + bullet.getY()) / GameStage.camera2.getTileSize() + 1) * GameStage.camera2.getTileSize() - GameStage.camera2.getGroundOffset());
                                    bullet.setFacingDir(commands[i][5] == 0 ? 2 : 1);
                                    bullet.setParameter(commands[i][3]);
                                    // Bullets with variant 0 start in state 1 and all others in
                                    // state 2.
                                    bullet.setState(bullet.getVariant() == 0 ? 1 : 2);
                                    GameStage.actors2.add(bullet);
                                }
                            }
                        }
                    }
                    if (GameStage.tileCount > 0) {
                        GameStage.actors = new Mover[20];
                        int[][] commands = GameStage.camera2.getObjects();
                        for (int i = 0; i < GameStage.camera2.getObjectCount(); i++) {
                            if (commands[i][2] == 23) {
                                int subType = commands[i][3];
                                int group;
                                // Column 3 of a type-23 object decides its kind. Values 1-3 are
                                // actors, 4-13 bullets and 14-19 gates. Any other value is
                                // ignored.
                                switch (subType) {
                                    case 1: 
                                    case 2: 
                                    case 3: {
                                        group = 1;
                                        break;
                                    }
                                    case 4: 
                                    case 5: 
                                    case 6: 
                                    case 7: 
                                    case 8: 
                                    case 9: 
                                    case 10: 
                                    case 11: 
                                    case 12: 
                                    case 13: {
                                        group = 2;
                                        break;
                                    }
                                    case 14: 
                                    case 15: 
                                    case 16: 
                                    case 17: 
                                    case 18: 
                                    case 19: {
                                        group = 3;
                                        break;
                                    }
                                    default: {
                                        group = 0;
                                    }
                                }
                                switch (group) {
                                    case 1: {
                                        Actor actor = new Actor();
                                        int idx = commands[i][4];
                                        actor.dataId = idx + 1;
                                        Actor actor2 = actor;
                                        // The stats table is loaded lazily, once, and then shared
                                        // by every actor.
                                        if (TextBoxCache.table == null) {
                                            TextBoxCache.table = Hud.loadTable(16);
                                        }
                                        TextBox tb = TextBoxCache.table;
                                        int[] vars = {0};
                                        String[] keys = new String[1];
                                        keys[0] = String.valueOf(actor2.dataId);
                                        String[] values = Hud.queryRows(tb, vars, keys);
                                        // When no row matches the actor's dataId, the actor keeps
                                        // its default stats.
                                        if (values != null && values.length >= 1) {
                                            String curRow = values[0];
                                            actor2.setMaxLife(Hud.getField(curRow, 1));
                                            actor2.setLife(actor2.getMaxLife());
                                            actor2.setAttack(Hud.getField(curRow, 2));
                                            actor2.setOffsetX(Hud.getIntField(curRow, 5));
                                            actor2.setOffsetY(Hud.getIntField(curRow, 6));
                                            actor2.setHitBox(Hud.getField(curRow, 9), Hud.getField(curRow, 10), Hud.getField(curRow, 7), Hud.getField(curRow, 8));
                                            actor2.setDelay(Hud.getField(curRow, 15));
                                        }
                                        actor.setPosition(commands[i][0] + actor.getX(), ((commands[i][1] + actor.getY()) / GameStage.camera2.getTileSize() + 1) * GameStage.camera2.getTileSize() - GameStage.camera2.getGroundOffset());
                                        actor.setFacingDir(commands[i][5] == 0 ? 1 : 2);
                                        actor.setState(1);
                                        // The link fields tie this object to its tile subType,
                                        // which is also its slot in actors.
                                        actor.linkFlag = 1;
                                        actor.linkId = commands[i][3];
                                        switch (actor.linkId) {
                                            case 1: {
                                                switch (GameStage.levelId) {
                                                    case 0: {
                                                        actor.setFacingDir(1);
                                                        break;
                                                    }
                                                    case 14: {
                                                        // A continue inside these nested switches moves on
                                                        // to the next map object, so the built actor is
                                                        // never stored.
                                                        continue;
                                                    }
                                                }
                                                break;
                                            }
                                            case 2: 
                                            case 3: {
                                                switch (GameStage.levelId) {
                                                    case 0: {
                                                        continue;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        // actors has 20 slots indexed by subType, so every subType
                                        // that is stored stays below 20.
                                        GameStage.actors[subType] = actor;
                                        break;
                                    }
                                    case 2: {
                                        // Bullets from tile objects are skipped in levels 0 and
                                        // 14, and in level 10 at difficulty 0.
                                        switch (GameStage.levelId) {
                                            case 0: 
                                            case 14: {
                                                continue;
                                            }
                                            case 10: {
                                                switch (GameStage.difficulty) {
                                                    case 0: {
                                                        continue;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        Bullet projectile = new Bullet();
                                        projectile.setSprite(commands[i][4] + 1);
                                        projectile.setPosition(commands[i][0] + projectile.getX(), ((commands[i][1] + projectile.getY()) / GameStage.camera2.getTileSize() + 1) * GameStage.camera2.getTileSize() - GameStage.camera2.getGroundOffset());
                                        projectile.setFacingDir(commands[i][5] == 0 ? 2 : 1);
                                        projectile.setParameter(commands[i][3]);
                                        projectile.setState(1);
                                        projectile.linkFlag = 1;
                                        projectile.linkId = commands[i][3];
                                        // Adds to actors2, which step 8 creates only when
                                        // towerCount is above 0.
                                        GameStage.actors2.add(projectile);
                                        GameStage.actors[subType] = projectile;
                                        break;
                                    }
                                    case 3: {
                                        // Gates are built only outside specialMode.
                                        if (!GameStage.specialMode) {
                                            MenuPanel gate = new MenuPanel();
                                            gate.setSprite(GameStage.levelId == 13 ? 6 : commands[i][4] + 1);
                                            gate.setPosition(commands[i][0] + gate.getX(), ((commands[i][1] + gate.getY()) / GameStage.camera2.getTileSize() + 1) * GameStage.camera2.getTileSize() - GameStage.camera2.getGroundOffset());
                                            gate.setFacingDir(commands[i][5] == 0 ? 2 : 1);
                                            // Gates always get parameter 360, regardless of column
                                            // 3.
                                            gate.setParameter(360);
                                            gate.linkFlag = 1;
                                            // Level 13 forces gate sprite 6 and link id 19,
                                            // whatever the map data says.
                                            gate.linkId = GameStage.levelId == 13 ? 19 : commands[i][3];
                                            int width = gate.width;
                                            int height = gate.height;
                                            int halfW = width / 2;
                                            int halfH = height / 2;
                                            gate.setCollisionRect(gate.getCenterX() - halfW + gate.offsetX, gate.getCenterY() - halfH + gate.offsetY, width, height);
                                            gate.setState(1);
                                            gate.refresh();
                                            // Level-specific life scaling runs after refresh(), so
                                            // it applies to whatever refresh leaves in place.
                                            // Level 10 doubles kind-4 gates and level 12 triples
                                            // kind-5 gates.
                                            switch (GameStage.levelId) {
                                                case 10: {
                                                    if (gate.isKind(4)) {
                                                        gate.setMaxLife(gate.getMaxLife() << 1);
                                                        gate.setLife(gate.getLife() << 1);
                                                    }
                                                    break;
                                                }
                                                case 12: {
                                                    if (gate.isKind(5)) {
                                                        gate.setMaxLife(gate.getMaxLife() * 3);
                                                        gate.setLife(gate.getLife() * 3);
                                                    }
                                                    break;
                                                }
                                            }
                                            GameStage.actors[subType] = gate;
                                            GameStage.monsters.add(gate);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
                return;
            }
            case 9: {
                GameStage gameStage;
                if (!GameStage.isBonusStage() && (gameStage = GameStage.instance).npcCount > 0) {
                    if (GameStage.effectLayer == null) {
                        GameStage.effectLayer = new EventQueue();
                    }
                    // Level 14 uses one fixed item at (590, 320) instead of the map's list. Level
                    // 13 gets no items.
                    if (GameStage.levelId == 14) {
                        Item item = new Item();
                        item.setSprite(21);
                        item.setPosition(590, 320);
                        item.setState(1);
                        item.setActive(true);
                        GameStage.effectLayer.add(item);
                    } else if (GameStage.levelId != 13) {
                        int[][] commands = GameStage.camera2.getObjects();
                        int count = 0;
                        for (int i = 0; i < GameStage.camera2.getObjectCount(); i++) {
                            if (commands[i][2] == 20) {
                                Item item = new Item();
                                item.setSprite(commands[i][4] + 1);
                                item.setPosition(commands[i][0] + item.getX(), commands[i][1] + item.getY());
                                item.setState(1);
                                int index = count;
                                item.slot = index;
                                // itemFlags holds one entry per type-20 object, in map order. A
                                // nonzero entry marks that item as inactive. The array has 40
                                // entries, so a map can hold at most 40 such objects.
                                item.setActive(GameStage.itemFlags[count] == 0);
                                // Kind-5 items stay hidden once the player holds the item. Before
                                // a player exists they are always shown.
                                if (item.isKind(5)) {
                                    if (GameStage.player == null) {
                                        item.setActive(true);
                                    } else if (!GameStage.player.hasItem) {
                                        item.setActive(GameStage.itemFlags[count] == 0);
                                    } else {
                                        item.setActive(false);
                                    }
                                }
                                GameStage.effectLayer.add(item);
                                ++count;
                            }
                        }
                    }
                }
                this.clearItems();
                GameStage gameStage2 = GameStage.instance;
                if (gameStage2.trapCount > 0) {
                    gameStage2.hazards = new Hazard[gameStage2.trapCount];
                    int[][] commands = GameStage.camera2.getObjects();
                    int index = 0;
                    for (int i = 0; i < GameStage.camera2.getObjectCount(); i++) {
                        // Must match the hazard types counted in step 5 (14-17 and 19), because
                        // the array is sized from trapCount.
                        switch (commands[i][2]) {
                            case 14: 
                            case 15: 
                            case 16: 
                            case 17: 
                            case 19: {
                                gameStage2.hazards[index] = new Hazard();
                                gameStage2.hazards[index].setSprite(commands[i][4] + 1);
                                switch (commands[i][2]) {
                                    case 17: {
                                        int flag;
                                        // A type-17 hazard rotates with its decoded direction.
                                        // Direction 1 swaps the x/y offsets and the hit-box axes.
                                        // Directions 2 and 4 also trim boxY from the height.
                                        switch (flag = Mover.decodeDirection(commands[i][5], 3)) {
                                            case 1: {
                                                int tmp = gameStage2.hazards[index].getY();
                                                int tmp2 = gameStage2.hazards[index].getX();
                                                gameStage2.hazards[index].setOffsetX(tmp);
                                                gameStage2.hazards[index].setOffsetY(tmp2);
                                                gameStage2.hazards[index].setHitBox(gameStage2.hazards[index].boxY, gameStage2.hazards[index].boxX, gameStage2.hazards[index].boxH, gameStage2.hazards[index].boxW);
                                                break;
                                            }
                                            case 2: {
                                                int tmp = gameStage2.hazards[index].getY() - gameStage2.hazards[index].boxY;
                                                int tmp2 = gameStage2.hazards[index].getX();
                                                gameStage2.hazards[index].setOffsetX(tmp);
                                                gameStage2.hazards[index].setOffsetY(tmp2);
                                                gameStage2.hazards[index].setHitBox(gameStage2.hazards[index].boxY, gameStage2.hazards[index].boxX, gameStage2.hazards[index].boxH - gameStage2.hazards[index].boxY, gameStage2.hazards[index].boxW);
                                                break;
                                            }
                                            case 4: {
                                                int tmp = gameStage2.hazards[index].getX();
                                                int tmp2 = gameStage2.hazards[index].getY() - gameStage2.hazards[index].boxY;
                                                gameStage2.hazards[index].setOffsetX(tmp);
                                                gameStage2.hazards[index].setOffsetY(tmp2);
                                                gameStage2.hazards[index].setHitBox(gameStage2.hazards[index].boxX, gameStage2.hazards[index].boxY, gameStage2.hazards[index].boxW, gameStage2.hazards[index].boxH - gameStage2.hazards[index].boxY);
                                                break;
                                            }
                                        }
                                        gameStage2.hazards[index].setFacingDir(flag);
                                        break;
                                    }
                                    case 19: {
                                        int flag;
                                        // A type-19 hazard facing direction 1 takes its own x/y as
                                        // offsets. Other directions only set the facing.
                                        switch (flag = Mover.decodeDirection(commands[i][5], 2)) {
                                            case 1: {
                                                int tmp = gameStage2.hazards[index].getX();
                                                int tmp2 = gameStage2.hazards[index].getY();
                                                gameStage2.hazards[index].setOffsetX(tmp);
                                                gameStage2.hazards[index].setOffsetY(tmp2);
                                                break;
                                            }
                                        }
                                        gameStage2.hazards[index].setFacingDir(flag);
                                        break;
                                    }
                                }
                                // Hazard position is the map coordinate plus the x/y the hazard
                                // had after any rotation above.
                                gameStage2.hazards[index].setPosition(commands[i][0] + gameStage2.hazards[index].getX(), commands[i][1] + gameStage2.hazards[index].getY());
                                gameStage2.hazards[index].setState(1);
                                ++index;
                                break;
                            }
                        }
                    }
                }
                if ((gameStage2 = GameStage.instance).itemCount > 0) {
                    if (Particle.pool != null) {
                        Particle.pool.clear();
                    }
                    // The particle pool is cleared before new particles are created.
                    gameStage2.items = new Particle[gameStage2.itemCount];
                    int[][] commands = GameStage.camera2.getObjects();
                    int index = 0;
                    for (int i = 0; i < GameStage.camera2.getObjectCount(); i++) {
                        if (commands[i][2] == 24) {
                            gameStage2.items[index] = new Particle();
                            gameStage2.items[index].setType(commands[i][3]);
                            // Particles are centered horizontally on the map x.
                            gameStage2.items[index].setPosition(commands[i][0] - gameStage2.items[index].width / 2, commands[i][1]);
                            gameStage2.items[index].setActive(true);
                            ++index;
                        }
                    }
                }
                return;
            }
            default: {
                return;
            }
        }
        // Reached only from steps 0-3, because steps 4 and up return inside the switch. With
        // ImageBank.count 12 the batch is 3 images, so step 2 loads indices 6 to 9 and step 3
        // loads 9 to 12.
        int idx = type;
        int batchSize = ImageBank.count / 4;
        int start = idx * batchSize;
        int end = (idx + 1) * batchSize;
        // When count is below 4 the batch size is 0, so start and end are both 0 and the range is
        // empty.
        if (start < ImageBank.count) {
            if (end >= ImageBank.count) {
                end = ImageBank.count;
            }
            ImageBank.loadRange(start, end);
        }
        // Collecting after each load step frees memory before the next batch of images.
        System.gc();
    }
}
