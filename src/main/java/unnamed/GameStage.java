package unnamed;

import java.util.Calendar;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-frame driver for the current stage. Most world state (player, camera, entity arrays,
 * checkpoint and scene counters) is static and shared through `instance`. `update` dispatches on
 * `state`.
 *
 * It also holds the tile collision of movers and missiles, the player's wall clamp and the view
 * rectangles. Save slots go through Device records keyed by field, with one record per mode or
 * slot.
 */
public final class GameStage {
    /**
     * Selects the branch taken by `update`: 1 runs gameplay, 3 runs the load sequence chosen by
     * `phase`, and 5 animates slots. States 2, 7 and 8 return without doing anything here.
     */
    public static int state;
    private static int previousState = -1;
    private static int queuedState = -1;
    public static GameScreen screen;  // 游戏对象实例
    public static GameStage instance; // 游戏状态实例
    private static int stageTick = 0;
    private static int stageStep = 0;
    private static int[][] levelTable;
    private static int mode;
    private byte phase;
    private boolean panelVisible;
    private boolean dirty;
    private int panelImageIndex;
    private int panelOffsetX;
    private int panelOffsetY;
    private int clipHeight;
    private int clipGrowth;
    private int clipGrowFrames;
    private static int time;
    private static int frameCounter;
    public static boolean saveAfterLoad;
    private static int panStep;
    private static int panTargetX;
    private static int panTargetY;
    private static int panX;
    private static int panY;
  // View target computed by computeViewBounds
    private static int viewLeft;
    private static int viewTop;
    /**
     * Holds left, top, right, bottom of the 320x240 view, filled by computeViewBounds.
     */
    private static int[] viewRect;
    private static int[] wideViewRect;
    private static int[] outerViewRect;
    private static Mover focusEntity;
    private static int cameraMode;
    private static int prevCameraMode;
    /**
     * Indexed by a pickup's `slot`. Collecting kinds 1 to 4 with a slot of 0 or more writes 1
     * here; other kinds never touch it.
     */
    private static int[] itemFlags;
    public static boolean stageCleared;
    public static boolean bossFight;
    public static MenuPanel activeBoss;
    public static Camera camera;
    public Hud hud;
    public static boolean gameFinished;
    // The current level.
    public static int levelId;
    /**
     * Current scene within the level. It advances on each forward exit and wraps to 0 when it
     * reaches `levelSteps[levelId]`.
     */
    public static int subLevel;
    /**
     * Number of scenes per level, indexed by `levelId`.
     */
    private static int[] levelSteps;
    private int startWorld;
    private int startScene;
    private int startEntrance;
    public static Player player;
    private static Enemy[] triggers;
    public static Enemy[] bossSpots;
    public static EventQueue creatures;
    private static EventQueue pickups;
    private static Effect[] platforms;
    private Hazard[] hazards;
    private static EventQueue monsters;
    private Prop[] props;
    private static Mover[] actors;
    private Control[] controls;
    private int[] drawOrder;
    private int slotCount;
    private int speakerSlot;
    private int phaseTimer;
    private TextBox scriptLines;
    private TextBox dialog;
    private byte[] flagBits;
    private int currentEvent;
    private int pendingEvent = -1;
    private byte[] saveSlots;
    private int lineIndex;
    private int lineCount;
    private int blinkTimer;
    private int dialogLayout;
    private int[] recentKeys = new int[10];
    private int idleTicks;
    private Transition cutscene;
    private int triggerCount;
    private int creatureCount;
    private int monsterCount;
    private static int bossSpotCount;
    private static int platformCount;
    private int pickupCount;
    private static int linkedCount;
    private int trapCount;
    private int propCount;
    // Spawn offsets per boss variant
    private static final int[][] offsetTable;
    private boolean fullStateChange = true;
    private int bossBarBlink = 0;
    private int panelX;
    private int barGap;
    private int introPhase = 0;
    private boolean looping;
    private ScoreBoard choiceMenu;
    private int choiceResult;
    private int spawnToggle = 0;
    /**
     * Countdown, in gameplay updates, until the next edge spawn on levels 10 to 12. The first wait
     * is drawn from 240..480; later waits are drawn from 120..240.
     * Reset and enterAt re-roll it the same way.
     */
    private int spawnInterval = Device.random(240, 480);
    private int savedX;
    private int savedY;
    /**
     * X of the last checkpoint, taken from trigger types 21/22. Respawn uses it, with `checkpointY`,
     * only when it is 0 or more; otherwise it falls back to `findPosition(1)`.
     */
    private static int checkpointX;
    private static int checkpointY;
    private static int playerTargetX;
    private static boolean walkAndHold;
    private static int shakeMode;
    private static int shakeTick;
    private static int shakeX;
    private static int shakeY;
    private static int shakeAmplitude;
    private static Transition transition;
    private static int clearSignTime;
    private static int waveBannerTime;
    /**
     * Pixel distance compared with sprite x minus player x. A sprite behind the player gives a
     * negative difference and also passes.
     */
    private static final int AUTO_RUN_THRESHOLD = 110;

// 游戏状态管理

    static {
        // Each levelTable row has five values. offsetTable has five X/Y pairs, and levelSteps
        // has one entry for each level from 0 to 15, matching the levels in the music switch.
        levelTable = new int[][]{{11, 1, 1560, 1740, 330}, {6, 1, 1560, 1740, 290}, {3, 1, 1560, 1740, 310},
                {9, 1, 1560, 1740, 290}, {11, 1, 1560, 1740, 330}};
        viewRect = new int[4];
        wideViewRect = new int[4];
        outerViewRect = new int[4];
        cameraMode = 0;
        prevCameraMode = 0;
        itemFlags = new int[40];
        stageCleared = false;
        bossFight = false;
        gameFinished = false;
        levelId = 0;
        subLevel = 0;
        levelSteps = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 2, 2, 2, 1, 1};
        offsetTable = new int[][]{{160, 180}, {160, 180}, {330, 180}, {270, 180}, {160, 180}};
        checkpointX = -1;
        checkpointY = -1;
        shakeMode = -1;
        shakeAmplitude = 4;
    }

    /**
     * The newest instance replaces the static instance and screen fields, so static callers always
     * reach the last one constructed.
     */
    public GameStage(GameScreen screen) {
        instance = this;
        GameStage.screen = screen;
    }

    public final void init() {  // 初始化游戏状态
        time = 0;
        player = new Player();
        this.scriptLines = new TextBox();
        this.dialog = new TextBox();

        this.flagBits = new byte[20];
        this.saveSlots = new byte[3];
        saveAfterLoad = false;
        // 载入游戏界面
        if (this.hud == null) {
            this.hud = new Hud();
            if (Hud.loader == null) {
                Hud.loader = new HudImageLoader(this.hud);
            }
            Hud.loader.loadPicture(12);
        }
    }
    public static void setGameMode(int value){mode = value;}
    public static boolean isBonusMode(){
        return mode == 1;
    }

    public static boolean isStateSeven(int value){
        return state == 7;
    }
    public static void setFrameCounter(int value){
        frameCounter = value;
    }
    /**
     * Maps a tick count to a band: below 2160 gives 2, 2160 up to 4319 gives 1, 4320 or more gives
     * 0. For example 3000 falls in band 1, and a negative value falls in band 2.
     */
    private static int timeBand(int value) {
        if (value < 2160) return 2;
        if (value >= 2160 && value < 4320) return 1;
        return 0;
    }

    /**
     * Gives 2 for zero or any negative value and 0 for anything positive, so Candy.rank only ever
     * receives 0 or 2 from this side.
     */
    private static int hitsBand(int value) {
        if (value <= 0) return 2;
        return 0;
    }

    // 切换到排队等待的状态
    public final void applyQueuedState() {
        // A negative queuedState means nothing is queued. It is reset to -1 below so a queued
        // state is applied exactly once.
        if (queuedState < 0) {
            return;
        }
        // The outgoing state is kept in previousState before being overwritten, so it must be read
        // before state changes.
        previousState = state;
        state = queuedState;
        queuedState = -1;
        GameScreen.onStateChange();
        // queueState always sets fullStateChange to true, so this lighter branch runs only when the
        // flag has been cleared. It restores the flag before acting, so the next queued change
        // takes the full path.
        if (!fullStateChange) {
            fullStateChange = true;
            switch(state) {
            case 7:
                screen.menu.resetState();
                return;
            case 8: {
                // The level's coins go with the band of its hits, and time with its own band. The
                // rank is computed from both bands and picks its entry in the level's row of
                // Candy.rewardTable.
                int[][] records = {{player.getLevelCoins(), hitsBand(player.getLevelHits())}, {time, timeBand(time)},
                        {Candy.rank(hitsBand(player.getLevelHits()), timeBand(time))},
                        Candy.rewardTable[levelId][Candy.rank(hitsBand(player.getLevelHits()), timeBand(time))]};
                screen.menu.setRecords(records);
                break;
            }
            case 99:
                GameScreen.stopMusic();
                Device.clearKeys();
                screen.menu.loadImages();
                return;
            default:
                break;
            }
            return;
        }
        // The full transition path; each case sets up music, menus or input for the state just
        // entered.
        switch(state) {
        case 1: {
            int track = -1;
            // Picks the stage music by level. Levels 0 and 13 to 15 share track 4, and the rest
            // come in groups of three. A level outside 0 to 15 leaves track at -1, so no sound
            // starts.
            switch(levelId) {
            case 0:
            case 13:
            case 14:
            case 15:
                track = 4;
                break;
            case 1:
            case 2:
            case 3:
                track = 5;
                break;
            case 4:
            case 5:
            case 6:
                track = 6;
                break;
            case 7:
            case 8:
            case 9:
                track = 7;
                break;
            case 10:
            case 11:
            case 12:
                track = 8;
                break;
            default:
                break;
            }

            // Extra mode replaces the track only for the second and third level of each group from
            // 2 to 12. The default-track flag is checked last, so it overrides both.
            if (bossFight) {
                switch(levelId) {
                case 2:
                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                case 11:
                case 12:
                    track = 9;
                    break;
                default:
                    break;
                }
            }

            if (gameFinished) {
                track = 4;
            }

            if (track >= 0) {
                GameScreen.playMusic(track);
                return;
            }
            break;
        }
        case 3:
            bossFight = false;
            activeBoss = null;
            screen.menu.init();
            GameScreen.stopMusic();
            return;
        case 5:
            this.panelVisible = false;
            GameScreen.playSound(3);
            break;
        case 7:
            screen.menu.resetState();
            GameScreen.playSound(3);
            return;
        case 8: {
            activeBoss = null;
            bossFight = false;
            // The displayed time band is the one the rank and the score row use.
            int[][] records = {{player.getLevelCoins(), hitsBand(player.getLevelHits())}, {time, timeBand(time)},
                    {Candy.rank(hitsBand(player.getLevelHits()), timeBand(time))},
                    Candy.rewardTable[levelId][Candy.rank(hitsBand(player.getLevelHits()), timeBand(time))]};
            screen.menu.setRecords(records);

            // records[3] holds pairs, and only the second value of each pair is scored. Each pair
            // adds value*5 + level*220 + 200; for example level 2 with value 3 adds 15 + 440 + 200
            // = 655.
            for(int index = 0; index < screen.menu.records[3].length / 2; ++index) {
                GameScreen.score += screen.menu.records[3][(index << 1) + 1] * 5 + levelId * 220 + 200;
            }

            GameScreen.playJingle(10);
            return;
        }
        case 9:
            activeBoss = null;
            bossFight = false;
            GameMenuPanel.resetAll();
            GameScreen.playJingle(11);
            return;
        case 99:
            GameScreen.stopMusic();
            Device.clearKeys();
            screen.menu.loadImages();
            return;
        case 100:
            // Input is switched off while the upload prompt is shown. The prompt text embeds the
            // current score, so it must be built after any score changes.
            Device.setInputEnabled(false);
            screen.menu.textBox.firstLine = 0;
            screen.menu.textBox.setText("是否上传成绩?\n当前积分：" + GameScreen.score + "\n选择确认 提交成绩\n选择返回 继续游戏");
            screen.menu.textBox.resize(300, 200);
            screen.menu.textBox.visibleLines = 8;
            return;
        default:
            break;
        }
    }

    /**
     * Only records the request; the switch itself happens in applyQueuedState. A later call before
     * that overwrites an earlier one.
     */
    public final void queueState(int newState) {
        GameScreen.onStateChange();
        this.fullStateChange = true;
        queuedState = newState;
    }

    public final void handleInput() {
        // While a script runs, only dialog confirmation is processed. Confirming resumes the
        // script from offset 0, and all other keys are ignored.
        if (GameScreen.scriptActive) {
            if (DialogBox.isVisible() && DialogBox.isConfirmed()) {
                screen.resumeScript();
                screen.setScriptOverlay(0);
            }
            return;
        }
        switch(state) {
        case 1:
            boolean blocked;
            if (GameScreen.scriptActive) {
                if (DialogBox.isVisible() && DialogBox.isConfirmed()) {
                    screen.resumeScript();
                    screen.setScriptOverlay(0);
                }

                blocked = true;
            } else {
                blocked = false;
            }

            // Gameplay keys are read only when no dialog is shown, locked or animating, and no
            // menu panel is active or blocking.
            if (!blocked && !DialogBox.isVisible() && !DialogBox.isPending() && !DialogBox.isAnimating() && !GameMenuPanel.active && !isWaveBannerShowing()) {
                boolean handled;
                keys:
                switch(Device.keyCode) {
                // Queues state 99 only when activated, but leaves handled false, so the
                // player-state handling below still runs this frame.
                case -7:
                    if (GameScreen.isActivated) {
                        instance.queueState(99);
                    }

                    handled = false;
                    break;
                case -6:
                    instance.queueState(7);
                    handled = true;
                    break;
                case -5:
                case 53:
                    // Non-null triggers are ticked in order. The first trigger of kind 21 or 22 that
                    // can hit the player requests screen 17 and leaves the key switch through the
                    // label, so later triggers are not ticked this frame.
                    if (player.canInteract() && triggers != null) {
                        for(int index = 0; index < triggers.length; ++index) {
                            if (triggers[index] != null) {
                                switch(triggers[index].type) {
                                case 21:
                                case 22:
                                    if (triggers[index].overlaps(player)) {
                                        GameScreen.requestScreen(17);
                                        handled = true;
                                        break keys;
                                    }
                                    break;
                                default:
                                    break;
                                }
                                triggers[index].update();
                            }
                        }
                    }

                    handled = false;
                    break;
                default:
                    handled = false;
                    break;
                }

                if (handled) {
                    return;
                }

                // Each digit key code here is the character code of '0' to '8' (48 to 56) and is
                // checked alongside a negative code, so either of the pair takes the same branch.
                switch(player.getState()) {
                case 1:
                    // On a ladder tile, up (not at its top) and down (not at its bottom) start a
                    // climb instead of a jump or a crouch.
                    if (isLadderTile(tileAt(player, 0, 0)) && tileAt(player, 0, 0) != 32 && (screen.isKeyDown(-1) || screen.isKeyDown(50))) {
                        this.steerPlayer(3);
                        return;
                    }
                    if (isLadderTile(tileAt(player, 0, 0)) && tileAt(player, 0, 0) != 31 && (screen.isKeyDown(-2) || screen.isKeyDown(56))) {
                        this.steerPlayer(4);
                        return;
                    }
                    // State 1 checks the 56 pair first; holding it forces action 8 before any
                    // other key is considered.
                    if (!screen.isKeyDown(-2) && !screen.isKeyDown(56)) {
                        if (!screen.isKeyDown(-5) && !screen.isKeyDown(53)) {
                            if (screen.isKeyDown(48)) {
                                // With no ball ready, the outcome depends on isOutOfBalls. If it
                                // is false, a message is shown when not activated and dialog 8
                                // opens when activated. If it is true, nothing happens.
                                if (player.hasBall()) {
                                    player.setAction(player.ballId);
                                } else if (!player.isOutOfBalls()) {
                                    if (!GameScreen.isActivated) {
                                        DialogBox.show("水球用完了", -1);
                                        return;
                                    }

                                    GameMenuPanel.showDialog(8);
                                    return;
                                }

                                return;
                            }

                            if (!screen.isKeyDown(-1) && !screen.isKeyDown(50) && !screen.isKeyDown(49) && !screen.isKeyDown(51)) {
                                // Holding only one of the side pairs steers that way: the 52 pair
                                // gives 1 and the 54 pair gives 2. Holding both steers neither
                                // way.
                                if (screen.isKeyDown(-4) || screen.isKeyDown(54) || screen.isKeyDown(-3) || screen.isKeyDown(52)) {
                                    if (!screen.isKeyDown(-4) && !screen.isKeyDown(54)) {
                                        this.steerPlayer(1);
                                        return;
                                    }

                                    if (!screen.isKeyDown(-3) && !screen.isKeyDown(52)) {
                                        this.steerPlayer(2);
                                        return;
                                    }
                                }
                            } else {
                                // Starting a jump sets action 3 with an upward speed of -24 before
                                // any sideways steering is applied.
                                player.setAction(3);
                                player.setVelocityY(-24);
                                if (screen.isKeyDown(51)) {
                                    // When both 49 and 51 are held, the key pressed most recently
                                    // decides the direction. If neither was last, the direction
                                    // comes from player.getDirection(), unless the last key was -1 or
                                    // 50, which leaves the jump straight.
                                    if (screen.isKeyDown(49)) {
                                        if (Device.keyCode == 51) {
                                            this.steerPlayer(2);
                                        } else if (Device.keyCode == 49) {
                                            this.steerPlayer(1);
                                        } else {
                                            if (Device.keyCode == -1 || Device.keyCode == 50) {
                                                return;
                                            }

                                            this.steerPlayer(player.getDirection());
                                        }
                                    } else {
                                        if (Device.keyCode == -1 || Device.keyCode == 50) {
                                            return;
                                        }

                                        this.steerPlayer(2);
                                    }
                                } else if (screen.isKeyDown(49)) {
                                    if (Device.keyCode != -1 && Device.keyCode != 50) {
                                        this.steerPlayer(1);
                                    }
                                }
                            }

                            return;
                        }

                        // Fire keys use the charge if one exists. Otherwise a locked player gets
                        // nothing, and an unlocked one sees a message or dialog 7 depending on
                        // activation.
                        if (player.hasCharge()) {
                            player.setAction(player.ballId);
                        } else {
                            if (player.locked) {
                                return;
                            }

                            if (!GameScreen.isActivated) {
                                DialogBox.show("未获得弹弓", -1);
                                return;
                            }

                            GameMenuPanel.showDialog(7);
                        }

                        return;
                    }

                    player.setAction(8);
                    return;
                case 2:
                    if (!screen.isKeyDown(-5) && !screen.isKeyDown(53)) {
                        if (screen.isKeyDown(48)) {
                            if (player.hasBall()) {
                                player.setAction(player.ballId);
                            } else if (!player.isOutOfBalls()) {
                                if (!GameScreen.isActivated) {
                                    DialogBox.show("水球用完了", -1);
                                    return;
                                }

                                GameMenuPanel.showDialog(8);
                                return;
                            }

                            return;
                        }

                        if (!screen.isKeyDown(-1) && !screen.isKeyDown(50) && !screen.isKeyDown(49) && !screen.isKeyDown(51)) {
                            if (screen.isKeyDown(-4) || screen.isKeyDown(54) || screen.isKeyDown(-3) || screen.isKeyDown(52)) {
                                // Unlike state 1, holding both side pairs here sets action 1
                                // instead of doing nothing, and holding neither also sets action
                                // 1.
                                if (screen.isKeyDown(-4) || screen.isKeyDown(54)) {
                                    if (screen.isKeyDown(-3) || screen.isKeyDown(52)) {
                                        player.setAction(1);
                                        return;
                                    }

                                    this.steerPlayer(2);
                                    return;
                                }

                                this.steerPlayer(1);
                                return;
                            }

                            player.setAction(1);
                        } else {
                            player.setAction(3);
                            player.setVelocityY(-24);
                            if (screen.isKeyDown(51)) {
                                if (screen.isKeyDown(49)) {
                                    if (Device.keyCode == 51) {
                                        this.steerPlayer(2);
                                    } else if (Device.keyCode == 49) {
                                        this.steerPlayer(1);
                                    } else {
                                        if (Device.keyCode == -1 || Device.keyCode == 50) {
                                            return;
                                        }

                                        this.steerPlayer(player.getDirection());
                                    }
                                } else {
                                    if (Device.keyCode == -1 || Device.keyCode == 50) {
                                        return;
                                    }

                                    this.steerPlayer(2);
                                }
                            } else if (screen.isKeyDown(49)) {
                                if (Device.keyCode != -1 && Device.keyCode != 50) {
                                    this.steerPlayer(1);
                                }
                            }
                        }

                        return;
                    }

                    if (player.hasCharge()) {
                        player.setAction(player.ballId);
                    } else {
                        if (player.locked) {
                            return;
                        }

                        if (!GameScreen.isActivated) {
                            DialogBox.show("未获得弹弓", -1);
                            return;
                        }

                        GameMenuPanel.showDialog(7);
                    }

                    return;
                case 3:
                    if (!screen.isKeyDown(-5) && !screen.isKeyDown(53)) {
                        if (screen.isKeyDown(48)) {
                            if (player.hasBall()) {
                                // States 3 and 4 convert ballId through Player.toAirAttack before
                                // using it as an action.
                                player.setAction(Player.toAirAttack(player.ballId));
                            } else {
                                if (player.isOutOfBalls()) {
                                    return;
                                }

                                if (!GameScreen.isActivated) {
                                    DialogBox.show("水球用完了", -1);
                                    return;
                                }

                                GameMenuPanel.showDialog(8);
                            }

                            return;
                        }

                        if (screen.isKeyDown(-4) || screen.isKeyDown(54) || screen.isKeyDown(-3) || screen.isKeyDown(52)) {
                            if (!screen.isKeyDown(-4) && !screen.isKeyDown(54)) {
                                this.steerPlayer(1);
                            } else if (!screen.isKeyDown(-3) && !screen.isKeyDown(52)) {
                                this.steerPlayer(2);
                            }
                        }

                        // Steering has already been applied above. The mid-air move below is
                        // skipped while still rising faster than -15, unless the last key was a
                        // jump key, and it is skipped when on the ground.
                        if (player.getVelocityY() < -15) {
                            return;
                        }

                        if (Device.keyCode != -1 && Device.keyCode != 50 && Device.keyCode != 49 && Device.keyCode != 51) {
                            return;
                        }

                        if (player.onGround) {
                            return;
                        }

                        // When falling, speed is reset to -16 and a shot of type 3 is fired from
                        // the player's position. Otherwise vertical speed is set to 0. Either way
                        // action 4 follows.
                        if (player.getVelocityY() > 0) {
                            player.setVelocityY(-16);
                            player.spawnParticle(3, player.getX(), player.getY());
                        } else {
                            player.setVelocityY(0);
                        }

                        player.setAction(4);
                        if (Device.keyCode == 51) {
                            this.steerPlayer(2);
                        } else if (Device.keyCode == 49) {
                            this.steerPlayer(1);
                        }

                        return;
                    }

                    if (player.hasCharge()) {
                        player.setAction(Player.toAirAttack(player.ballId));
                    } else {
                        if (player.locked) {
                            return;
                        }

                        if (!GameScreen.isActivated) {
                            DialogBox.show("未获得弹弓", -1);
                            return;
                        }

                        GameMenuPanel.showDialog(7);
                    }

                    return;
                case 4:
                    if (!screen.isKeyDown(-5) && !screen.isKeyDown(53)) {
                        if (screen.isKeyDown(48)) {
                            if (player.hasBall()) {
                                player.setAction(Player.toAirAttack(player.ballId));
                            } else {
                                if (player.isOutOfBalls()) {
                                    return;
                                }

                                if (!GameScreen.isActivated) {
                                    DialogBox.show("水球用完了", -1);
                                    return;
                                }

                                GameMenuPanel.showDialog(8);
                            }

                            return;
                        }

                        if (screen.isKeyDown(-4) || screen.isKeyDown(54) || screen.isKeyDown(-3) || screen.isKeyDown(52)) {
                            if (!screen.isKeyDown(-4) && !screen.isKeyDown(54)) {
                                this.steerPlayer(1);
                            } else if (!screen.isKeyDown(-3) && !screen.isKeyDown(52)) {
                                this.steerPlayer(2);
                            }
                        }

                        return;
                    }

                    if (player.hasCharge()) {
                        player.setAction(Player.toAirAttack(player.ballId));
                    } else {
                        if (player.locked) {
                            return;
                        }

                        if (!GameScreen.isActivated) {
                            DialogBox.show("未获得弹弓", -1);
                            return;
                        }

                        GameMenuPanel.showDialog(7);
                    }

                    return;
                case 7:
                    if (screen.isKeyDown(-4) || screen.isKeyDown(54) || screen.isKeyDown(-3) || screen.isKeyDown(52)) {
                        if (!screen.isKeyDown(-4) && !screen.isKeyDown(54)) {
                            instance.steerPlayer(1);
                        } else if (!screen.isKeyDown(-3) && !screen.isKeyDown(52)) {
                            instance.steerPlayer(2);
                        }
                    }
                    break;
                case 8:
                    // State 8 holds the animation at frame 4 while the 56 pair is released and
                    // the frame is 6 or lower.
                    if (!screen.isKeyDown(-2) && !screen.isKeyDown(56) && player.getAnimation().getFrame() <= 6) {
                        player.getAnimation().setFrame(4);
                    }
                    break;
                case 12:
                    // Climbing goes on while up or down is held and stops when neither is.
                    if (screen.isKeyDown(-1) || screen.isKeyDown(50)) {
                        this.steerPlayer(3);
                    } else if (screen.isKeyDown(-2) || screen.isKeyDown(56)) {
                        this.steerPlayer(4);
                    } else {
                        player.setVelocityY(0);
                    }
                    break;
                default:
                    break;
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Advances one frame for the current `state`. In state 1 the whole world tick is skipped while
     * a dialog is showing, fading or waiting, while `GameMenuPanel.active` is set, or while a wave banner
     * shows, so nothing moves behind those.
     */
    public final void update() {
        switch (GameStage.state) {
            case 1:
                {
                    if (!DialogBox.isVisible() && !DialogBox.isAnimating() && !DialogBox.isWaiting()
                            && !GameMenuPanel.active && !isWaveBannerShowing()) {
                        if (!GameScreen.scriptActive) {
                            // Counts only frames where no script is running, so scripted sequences
                            // do not advance it.
                            time++;
                        }
                        switch (levelId) {
                            case 10:
                            case 11:
                            case 12:
                                if (!GameScreen.scriptActive && !bossFight) {
                                    // The countdown also pauses while a script runs or `bossFight`
                                    // is set, because this branch is only entered when neither
                                    // holds.
                                    if (this.spawnInterval > 0) {
                                        this.spawnInterval--;
                                        break;
                                    }
                                    // spawn a creature at the left or right edge of the view
                                    this.spawnInterval = Device.random(120, 240);
                                    Sprite sprite = new Sprite();
                                    sprite.setType(10);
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
                                            ? Camera.getScrollX() - Camera.getViewX() + Camera.viewWidth() + sprite.bodyWidth
                                            : Camera.getScrollX() - Camera.getViewX() - sprite.bodyWidth,
                                            Camera.getViewY() + 80);
                                    // Incremented only after direction, speed and position have
                                    // all read the old parity; moving it earlier would mismatch
                                    // direction and start side.
                                    this.spawnToggle++;
                                    sprite.setGroundY(camera.groundY());
                                    sprite.setState(2);
                                    sprite.setActive(true);
                                    addCreature(sprite);
                                }
                                break;
                            default:
                                break;
                        }
                        if (triggers != null) {
                            for (int i = 0; i < triggers.length; i++) {
                                if (triggers[i] != null) {
                                    switch (triggers[i].type) {
                                        case 21:
                                        case 22:
                                            // A checkpoint is recorded only while the player
                                            // stands on the ground on one of the listed tile
                                            // kinds. This list matches the one that updates
                                            // `savedX`/`savedY`, so keep both in sync.
                                            if (triggers[i].overlaps(player) && player.isOnGround()) {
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
                                                        checkpointX = triggers[i].getX();
                                                        checkpointY = player.getY();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    triggers[i].update();
                                }
                            }
                        }
                        instance.advanceEntities(creatures, false);
                        if (monsters != null) {
                            for (int i = 0; i < monsters.size; i++) {
                                if (monsters.get(i) != null) {
                                    MenuPanel monster = (MenuPanel) monsters.get(i);
                                    // Scripted walk to `targetX`. The monster is forced into state
                                    // 14 every frame until it arrives, then it is dropped to state
                                    // 1.
                                    if (monster.throwing) {
                                        int targetX = monster.throwTargetX;
                                        int speed = monster.throwSpeed;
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
                                        monster.update();
                                        // Snapping once the gap is under one step prevents
                                        // overshoot. For example, from X 116 toward 130 at speed
                                        // 8, the move gives 124, the gap 6 is under 8, and X is
                                        // set to 130. Arrival also releases all held keys.
                                        if (Math.abs(monster.getX() - monster.throwTargetX) < monster.throwSpeed) {
                                            monster.setX(monster.throwTargetX);
                                            monster.throwing = false;
                                            monster.setState(1);
                                            screen.resumeScript();
                                            screen.setScriptOverlay(0);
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
                                            screen.resumeScript();
                                            screen.setScriptOverlay(0);
                                        }
                                        monster.update();
                                    } else {
                                        runEnemyAi(monster);
                                        monster.update();
                                        if (monster.getItems() != null) {
                                            for (int j = 0; j < monster.getItems().length; j++) {
                                                if (monster.getItems()[j] != null) {
                                                    monster.getItems()[j].tick();
                                                    // Minions think every frame but get gravity (+4 per
                                                    // frame), movement and `update` only while airborne;
                                                    // grounded minions are not moved here.
                                                    if (!monster.getItems()[j].isOnGround()) {
                                                        monster.getItems()[j].setVelocityY(monster.getItems()[j].getVelocityY() + 4);
                                                        moveEntity(monster.getItems()[j]);
                                                        monster.getItems()[j].update();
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
                                                Missile shot = monster.getProjectiles()[j];
                                                // drop shots that fell out of the world or left the view
                                                if (shot != null && (shot.type == 45
                                                        ? shot.getY() - shot.halfHeight > camera.getMapHeight()
                                                        : shot.type != 44 && !Mover.isAlive(shot)
                                                        && (shot.isFacing(1)
                                                        ? shot.getX() + shot.halfWidth < Camera.getScrollX() - Camera.getViewX()
                                                        : shot.getX() - shot.halfWidth > Camera.getScrollX() - Camera.getViewX() + Camera.viewWidth()))) {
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
                        if (!player.isState(18) && pickups != null) {
                            for (int i = 0; i < pickups.size; i++) {
                                Item item;
                                // Items in state 4 or inactive items are ignored. Every
                                // overlapping item is deactivated after its effect, including
                                // unknown kinds, so each pickup applies at most once.
                                if (pickups.get(i) != null && !(item = (Item) pickups.get(i)).isState(4)
                                        && item.isActive() && player.overlaps(item)) {
                                    switch (item.getType()) {
                                        case 1:
                                            instance.queueAction(10);
                                            player.changeHealth(1);
                                            player.spawnEffect(player, 10, 0, 0);
                                            GameScreen.playSound(6);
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
                                            GameScreen.playSound(5);
                                            if (item.slot >= 0) {
                                                itemFlags[item.slot] = 1;
                                            }
                                            break;
                                        case 3:
                                            instance.queueAction(12);
                                            player.addLives(1);
                                            player.spawnEffect(player, 10, 0, 0);
                                            player.spawnPopup(player, 12, 0, -player.height / 2, 64, 40, new int[]{item.getType()});
                                            GameScreen.playSound(5);
                                            if (item.slot >= 0) {
                                                itemFlags[item.slot] = 1;
                                            }
                                            break;
                                        case 4:
                                            instance.queueAction(1);
                                            player.addWaterballs(1);
                                            player.spawnEffect(player, 11, 0, -player.height / 2);
                                            player.spawnPopup(player, 12, 0, -player.height / 2, 170, 7, new int[]{4, 1});
                                            GameScreen.playSound(4);
                                            if (item.slot >= 0) {
                                                itemFlags[item.slot] = 1;
                                            }
                                            break;
                                        case 5:
                                            instance.queueAction(4);
                                            player.addWaterballs(1);
                                            player.spawnEffect(player, 11, 0, -player.height / 2);
                                            player.spawnPopup(player, 12, 0, -player.height / 2, 300, 16, new int[]{5});
                                            player.setInvincible(true);
                                            GameScreen.playSound(7);
                                            break;
                                        case 6:
                                            instance.queueAction(13);
                                            player.spawnEffect(player, 11, 0, -player.height / 2);
                                            player.addCoins(5);
                                            GameScreen.playSound(4);
                                            break;
                                        case 7:
                                            instance.queueAction(13);
                                            player.spawnEffect(player, 11, 0, -player.height / 2);
                                            player.addCoins(10);
                                            GameScreen.playSound(4);
                                            break;
                                        case 8:
                                            instance.queueAction(13);
                                            player.spawnEffect(player, 11, 0, -player.height / 2);
                                            player.addCoins(50);
                                            GameScreen.playSound(4);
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
                        instance.checkEntityCollisions(creatures, false);
                        if (monsters != null && !player.isState(18)) {
                            for (int i = 0; i < monsters.size; i++) {
                                MenuPanel monster;
                                if (monsters.get(i) != null
                                        && ((monster = (MenuPanel) monsters.get(i)).inViewX(0) || monster.inViewY(0))) {
                                    if (monster.getItems() != null) {
                                        applyItemEffects(monster.getItems());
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
                                                player.setY(monster.getY() - monster.height - 4);
                                                player.setVelocityY(-24);
                                                player.setState(7);
                                                monster.setState(6);
                                            } else if (player.getInvulnerableTime() <= 0 && !monster.isState(6)) {
                                                // Only the damage is skipped while invulnerable;
                                                // the player's attack below still applies.
                                                player.setDirection(player.getX() < monster.getX() ? 2 : 1);
                                                player.changeHealth(-monster.getDamage());
                                            }
                                        } else if (player.touches(monster)) {
                                            if (player.getInvulnerableTime() <= 0 && !monster.isState(6)) {
                                                player.setDirection(player.getX() < monster.getX() ? 2 : 1);
                                                player.changeHealth(-monster.getDamage());
                                            }
                                        } else if (monster.hits(player)) {
                                            if (player.getInvulnerableTime() <= 0) {
                                                player.changeHealth(-monster.getDamage());
                                            }
                                        }
                                        // The player's attack is still applied in a frame where
                                        // the player took contact damage from the same monster.
                                        if (player.hits(monster)) {
                                            monster.setDirection(player.getX() > monster.getX() ? 2 : 1);
                                            monster.changeHealth(-player.getDamage());
                                        }
                                    }
                                }
                            }
                        }
                        if (!player.isState(18) && instance.hazards != null) {
                            // Label target for ending the whole hazard scan once an invulnerable
                            // player is found overlapping a hazard.
                            hazardLoop: for (int i = 0; i < instance.hazards.length; i++) {
                                if (instance.hazards[i] != null && !instance.hazards[i].isState(4) && instance.hazards[i].isActive()) {
                                    switch (instance.hazards[i].getKind()) {
                                        case 1:
                                        case 2:
                                        case 3:
                                            if (instance.hazards[i].overlaps(player)) {
                                                if (player.getInvulnerableTime() <= 0) {
                                                    player.changeHealth(-instance.hazards[i].getDamage());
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
                                            if (instance.hazards[i].overlaps(player)) {
                                                if (player.getInvulnerableTime() <= 0) {
                                                    player.hazardHit = true;
                                                    player.changeHealth(-instance.hazards[i].getDamage());
                                                    break;
                                                }
                                                break hazardLoop;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (instance.hazards[i].hits(player)) {
                                        if (player.getInvulnerableTime() > 0) {
                                            // This `break` sits outside the switch and ends the
                                            // whole hazard loop, not just this hazard.
                                            break;
                                        }
                                        player.changeHealth(-instance.hazards[i].getDamage());
                                    }
                                }
                            }
                        }
                        if (instance.hazards != null) {
                            for (int i = 0; i < instance.hazards.length; i++) {
                                if (instance.hazards[i] != null) {
                                    switch (instance.hazards[i].getKind()) {
                                        case 1:
                                        case 2:
                                        case 3:
                                            switch (instance.hazards[i].getState()) {
                                                case 1:
                                                    // Absolute X values are compared, so the gap is
                                                    // between magnitudes. For example, player 500 and
                                                    // hazard 585 give 85, which queues action 5 without
                                                    // triggering; hazard 575 gives 75, which does both.
                                                    // While the hazard stays in state 1 and within 90,
                                                    // action 5 is queued every frame.
                                                    if (instance.hazards[i].isActive() && Math.abs(Math.abs(player.getX())
                                                            - Math.abs(instance.hazards[i].getX())) <= 90) {
                                                        instance.queueAction(5);
                                                    }
                                                    if (instance.hazards[i].isActive() && Math.abs(Math.abs(player.getX())
                                                            - Math.abs(instance.hazards[i].getX())) <= 80) {
                                                        instance.hazards[i].setState(2);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    instance.hazards[i].update();
                                }
                            }
                        }
                        if (platforms != null) {
                            for (int i = 0; i < platforms.length; i++) {
                                if (platforms[i] != null) {
                                    platforms[i].update();
                                }
                            }
                        }
                        if (pickups != null) {
                            for (int i = 0; i < pickups.size; i++) {
                                if (pickups.get(i) != null) {
                                    Mover entry = pickups.get(i);
                                    // Pickups with flag 5 are switched off while
                                    // `player.clearsPickups` is set, but they are still updated.
                                    if (entry.hasFlag(5) && player.clearsPickups) {
                                        entry.setActive(false);
                                    }
                                    entry.update();
                                }
                            }
                        }
                        // the player fell below the bottom of the world
                        if (player.getY() - player.height > camera.getMapHeight() && !player.isState(18)) {
                            // With lives left, the player only enters state 18 here; the life is
                            // taken and the respawn done later, when the state 18 animation
                            // finishes. With no lives, it is game over at once.
                            if (player.getLives() > 0) {
                                GameScreen.playSound(9);
                                player.setHealth(0);
                                player.setState(18);
                                setCameraMode(0);
                                GameScreen.startFade(8, 10, false);
                            } else {
                                player.setHealth(0);
                                if (GameScreen.isActivated) {
                                    screen.purchaseLevel = 4;
                                    GameScreen.requestScreen(115);
                                    screen.processPendingScreen();
                                } else {
                                    instance.queueState(9);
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
                                        instance.savedX = player.getX();
                                        instance.savedY = player.getY();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (player.autoWalking) {
                                walk: {
                                    // With `walkAndHold` the player is driven at a fixed speed of 6
                                    // toward `playerTargetX`. Without it, `steerPlayer` does the
                                    // stepping.
                                    if (walkAndHold) {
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
                                        instance.steerPlayer(player.getDirection());
                                    }
                                }
                                // Arrival within 10 units snaps to `playerTargetX`, clears both walk
                                // flags and releases held keys.
                                if (Math.abs(player.getX() - playerTargetX) < 10) {
                                    player.setX(playerTargetX);
                                    player.setVelocityX(0);
                                    walkAndHold = false;
                                    player.autoWalking = false;
                                    player.setState(1);
                                    screen.resumeScript();
                                    screen.setScriptOverlay(0);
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
                                    instance.steerPlayer(player.getDirection());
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
                                    if (!player.isClimbing()) {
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
                                                // the lost slingshot's item shows again
                                                wakeSlingshotItems();
                                                player.setFlashTime(36);
                                                player.setHealth(player.getMaxHealth());
                                                GameScreen.resetInputState();
                                                if (player == null) {
                                                    player = new Player();
                                                }
                                                // Y is snapped to the bottom of the tile row below
                                                // the stored Y. With tile size 16, Y 100 and offset
                                                // 2, the result is (6 + 1) * 16 - 2 = 110.
                                                if (isBonusMode()) {
                                                    player.setPosition(levelTable[0][3],
                                                            (levelTable[0][4] / camera.getTileSize() + 1) * camera.getTileSize() - camera.getGroundOffset());
                                                } else if (!bossFight) {
                                                    // When `bossFight` is set on a normal level, the
                                                    // position is left where it was.
                                                    if (checkpointX >= 0) {
                                                        player.setPosition(checkpointX, checkpointY);
                                                    } else {
                                                        int[] position = findPosition(1);
                                                        player.setPosition(position[0] + 8,
                                                                ((position[1] + 8) / camera.getTileSize() + 1) * camera.getTileSize() - camera.getGroundOffset());
                                                    }
                                                }
                                                player.setDirection(2);
                                                player.setState(1);
                                                player.setVisible(true);
                                                // Focus is set only around `updateCamera`,
                                                // `computeViewBounds` and `scrollTo`, so the camera
                                                // jumps straight to the respawn point instead of
                                                // scrolling. It is cleared afterwards.
                                                instance.setFocus(player, true);
                                                instance.updateCamera(player);
                                                computeViewBounds(player.getX(), player.getY());
                                                camera.moveBy(viewLeft - Camera.getScrollX(), viewTop - Camera.getScrollY());
                                                instance.setFocus(player, false);
                                                if (creatures != null) {
                                                    for (int i = 0; i < creatures.size; i++) {
                                                        Mover actor;
                                                        if (creatures != null && (actor = creatures.get(i)) != null) {
                                                            // Listeners on all `creatures` entries are dropped on
                                                            // respawn, before `buildPlatforms` runs.
                                                            actor.setListener(null);
                                                        }
                                                    }
                                                }
                                                buildPlatforms();
                                                if (GameScreen.isFading(8)) {
                                                    GameScreen.startFade(16, 10, false);
                                                }
                                                break;
                                            }
                                            player.setHealth(0);
                                            if (GameScreen.isActivated) {
                                                screen.purchaseLevel = 4;
                                                GameScreen.requestScreen(115);
                                                screen.processPendingScreen();
                                                break;
                                            }
                                            instance.queueState(9);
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
                        if (instance.props != null) {
                            for (int i = 0; i < instance.props.length; i++) {
                                if (instance.props[i] != null) {
                                    instance.props[i].update();
                                }
                            }
                        }
                        if (actors != null) {
                            for (int i = 0; i < actors.length; i++) {
                                if (actors[i] != null) {
                                    switch (actors[i].linkId) {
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
                                                                screen.resumeScript();
                                                                screen.setScriptOverlay(0);
                                                                actors[i].setState(1);
                                                                actors[i].following = false;
                                                                continue;
                                                            }
                                                            if (actors[i].getX() + offset < actors[leader].getX()) {
                                                                actors[i].setDirection(2);
                                                            } else if (actors[i].getX() + offset > actors[leader].getX()) {
                                                                actors[i].setDirection(1);
                                                            } else if (actors[i].getX() + offset == actors[leader].getX()) {
                                                                actors[i].setDirection(Mover.followDirection(actors[leader].getDirection()));
                                                                screen.resumeScript();
                                                                screen.setScriptOverlay(0);
                                                                actors[i].setState(1);
                                                                actors[i].following = false;
                                                            }
                                                            break;
                                                        case 2:
                                                            if (Math.abs(actors[i].getX() - (actors[leader].getX() + offset)) < 10) {
                                                                actors[i].setDirection(Mover.followDirection(actors[leader].getDirection()));
                                                                screen.resumeScript();
                                                                screen.setScriptOverlay(0);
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
                                                                screen.resumeScript();
                                                                screen.setScriptOverlay(0);
                                                                actors[i].setState(1);
                                                                actors[i].following = false;
                                                                continue;
                                                            }
                                                            break;
                                                        default:
                                                            continue;
                                                    }
                                                    // Whichever way the leader faces, a follower in
                                                    // state 2 walks at its follow speed.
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
                                                }
                                                // Actors that are following never reach this check,
                                                // because every following path ends in `continue`.
                                                if (actors[i].autoWalking) {
                                                    turnMover(actors[i]);
                                                    if (Math.abs(actors[i].getX() - actors[i].walkTargetX) < 10) {
                                                        actors[i].setX(actors[i].walkTargetX);
                                                        actors[i].autoWalking = false;
                                                        actors[i].setState(1);
                                                        screen.resumeScript();
                                                        screen.setScriptOverlay(0);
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
                        if (triggers != null) {
                            for (int i = 0; i < triggers.length; i++) {
                                if (triggers[i] != null && triggers[i].isActive() && player.overlaps(triggers[i]) && !player.isState(18)) {
                                    if (triggers[i].hasFlag(1)) {
                                        int target = triggers[i].target;
                                        // a non-negative target moves on to the next scene of the level
                                        if (target >= 0) {
                                            System.out.println("level=" + levelId + ", scene=" + subLevel + "/" + levelSteps[levelId]);
                                            // With `levelSteps[levelId]` equal to 3: 0→1 enters
                                            // scene base+1, 1→2 enters base+2, and 2→3 wraps to 0
                                            // and switches to state 8.
                                            if (++subLevel >= levelSteps[levelId]) {
                                                subLevel = 0;
                                                instance.queueState(8);
                                                // This `break` ends the whole trigger scan for this
                                                // frame, not a switch.
                                                break;
                                            }
                                            instance.enterAt(Hud.worldOf(levelId), Hud.sceneBase(levelId) + subLevel, 1);
                                            break;
                                        }
                                        // For targets from -999 to -1, the scan ends at this
                                        // trigger, except when a script is running and the target
                                        // is -51, -41 or -15 to -11, in which case the scan moves
                                        // on. Target -41 also disables the trigger when no script
                                        // is running.
                                        switch (target) {
                                            case -51:
                                                if (!GameScreen.scriptActive) {
                                                    break;
                                                }
                                                continue;
                                            case -41:
                                                if (!GameScreen.scriptActive) {
                                                    triggers[i].setActive(false);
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
                                        // no script is running. While one runs, the trigger is
                                        // skipped and the scan continues.
                                        if (target > -1000) {
                                            break;
                                        }
                                        if (!GameScreen.scriptActive) {
                                            if (triggers[i].isActive()) {
                                                int script = Math.abs(target % 1000);
                                                // Java's `%` keeps the sign, hence `abs`. For
                                                // example, -1042 gives script 42, and -1999 gives
                                                // 999, which advances a frame instead of starting a
                                                // script.
                                                if (script == 999) {
                                                    instance.advanceFrame();
                                                    break;
                                                }
                                                screen.switchScript(script, true);
                                            }
                                            break;
                                        }
                                    } else if (triggers[i].hasFlag(11) && player.getInvulnerableTime() <= 0 && !player.isState(18)) {
                                        player.changeHealth(-1);
                                    }
                                }
                            }
                        }
                        // Runs after every entity has moved, so the camera clamp and movement see
                        // this frame's final positions.
                        player.updateTimers();
                        clampPlayer(false);
                        player.updateBounds();
                        this.updateCamera(player);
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
                    // `phase` selects the load sequence. Starting from 0, `phaseTimer` rises by 5
                    // up to 100 and then by 1: 20 frames reach 100, where the fade-out starts, and
                    // 11 more reach 111, which finishes the sequence.
                    switch (phase) {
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
                                screen.resumeScript();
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
                                // The save happens only when `saveAfterLoad` was set, and it is
                                // cleared so the save is written once. It uses the same 113, 3
                                // arguments that the load sequence reads back.
                                if (saveAfterLoad) {
                                    Device.writeInt(0, 113, 3);
                                    this.saveState(0);
                                    saveAfterLoad = false;
                                }
                                this.queueState(1);
                                screen.resumeScript();
                                if (isBonusMode()) {
                                    waveBannerTime = 36;
                                }
                                screen.resumeScript();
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
                                screen.resumeScript();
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
                                // Reads the data written by the `saveAfterLoad` branch of sequence 2,
                                // before switching to play.
                                this.loadState(Device.readInt(113, 3));
                                this.queueState(1);
                                screen.resumeScript();
                                screen.resumeScript();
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
                                this.queueState(0);
                                screen.resumeScript();
                                GameScreen.requestScreen(2);
                                screen.processPendingScreen();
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
                    // While `clipGrowFrames` counts down, `clipHeight` grows by `clipGrowth` per
                    // frame. For example, `clipGrowFrames` 4 and `clipGrowth` 3 add 12 over four
                    // frames.
                    if (clipGrowFrames > 0) {
                        this.clipHeight += this.clipGrowth;
                        this.clipGrowFrames--;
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


    public final void paint(Graphics g) {
        switch (GameStage.state) {
            case 1: {
                this.paintScene(g);
                if (GameStage.isBonusMode()) {
                    // Draws a wave label with the number 1 at (10, 50), in red (0xFF0000) with an
                    // outline.
                    GameScreen.drawOutlinedText(g, "\u7b2c" + 1 + "\u6ce2", 10, 50, 20, 16711680, 0);
                    // waveBannerTime counts down once per paint. Below 10 the final image stays on
                    // screen. Before that, image 7 blinks three frames on and three off (timer % 6
                    // < 3).
                    if (GameStage.waveBannerTime > 0) {
                        if (--GameStage.waveBannerTime < 10) {
                            // Anchor 3 is HCENTER|VCENTER, which centers the image on (160, 120).
                            g.drawImage(GameMenuPanel.loadImage(79, 9), 160, 120, 3);
                        } else {
                            Image frameImage = GameMenuPanel.loadImage(79, 7);
                            if (GameStage.waveBannerTime % 6 < 3) {
                                g.drawImage(frameImage, 160, 120, 3);
                            }
                        }
                    }
                }
                if (this.pendingEvent > 0) {
                    int eventIndex = this.pendingEvent;
                    // A pending event not yet shown fires only when no dialog, menu or wave banner
                    // is up and the player stands on the ground (not dying) or rides a platform.
                    // Until then it stays in pendingEvent and is retried on every paint.
                    if (!this.isFlagSet(eventIndex) && (!DialogBox.isVisible() && !DialogBox.isWaiting() && !DialogBox.isPending() && !GameMenuPanel.active && !GameStage.isWaveBannerShowing()) && (GameStage.player.isStanding() || GameStage.player.onPlatform)) {
                        this.currentEvent = eventIndex;
                        // Clearing pendingEvent here means each pending event is handled at most
                        // once.
                        this.pendingEvent = -1;
                        // A player standing on the ground is moved to state 1. Otherwise the
                        // player goes to state 3 with the inventory in state 1, and health is
                        // zeroed if the level is negative.
                        if (GameStage.player != null && !GameStage.player.isState(1)) {
                            if (GameStage.player.isStanding()) {
                                GameStage.player.setState(1);
                            } else if (!GameStage.player.isState(3)) {
                                GameStage.player.setState(3);
                                GameStage.player.getInventory().setState(1);
                                if (GameStage.player.level < 0) {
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
                                DialogBox.show(SoundIds.events[eventIndex - 1], -1);
                                this.setFlag(this.currentEvent, 1);
                                break;
                            }
                        }
                    }
                }
                // While clearSignTime is above zero, the transition is re-triggered on every frame.
                if (GameStage.clearSignTime > 0) {
                    --GameStage.clearSignTime;
                    GameStage.transition.trigger(256, 104);
                }
                GameStage.screen.menu.drawExitConfirm(g);
                break;
            }
            case 3: {
                // The progress value passed to the loading bar is capped at 100.
                GameStage.screen.menu.drawLoading(g, this.phaseTimer > 100 ? 100 : this.phaseTimer);
                break;
            }
            case 2: {
                break;
            }
            case 7: {
                this.paintScene(g);
                GameStage.screen.menu.drawMain(g);
                return;
            }
            case 9: {
                this.paintScene(g);
                GameStage.screen.menu.drawLoadConfirm(g);
                return;
            }
            case 8: {
                GameStage.screen.menu.drawRecordList(g, 0, 0, 0L);
                return;
            }
            case 99: {
                this.paintScene(g);
                GameStage.screen.menu.drawShop(g);
                return;
            }
            case 100: {
                GameStage.screen.menu.drawConfirm(g);
                return;
            }
            case 5: {
                Device.screenGraphics.drawImage(GameMenuPanel.loadImage(81, 12), 0, 0, 20);
                // The background goes to Device.screenGraphics rather than g. When the panel is
                // hidden, nothing else is drawn.
                if (this.panelVisible) {
                    Image img = GameMenuPanel.getPanelImage(this.panelImageIndex);
                    g.setColor(16777215);
                    // Draws a white frame with a 5-pixel border around the centered image. Its
                    // height follows clipHeight, not the image height.
                    g.fillRect((320 - img.getWidth() >> 1) - 5, 5, img.getWidth() + 10, this.clipHeight + 10);
                    // Clipping to clipHeight rows from y=10 shows only a window of the image.
                    // panelOffsetX and panelOffsetY move the image inside that window.
                    g.setClip(0, 10, 320, this.clipHeight);
                    // Anchor 17 is HCENTER|TOP, so the image is centered on x=160 plus panelOffsetX.
                    g.drawImage(img, 160 + this.panelOffsetX, 10 + this.panelOffsetY, 17);
                    // Restores the full 320x240 clip so later drawing is not cut to the panel
                    // window.
                    g.setClip(0, 0, 320, 240);
                    return;
                }
            }
        }
    }

    public final void setMode(byte phase) {
        // Step 8 reads phase to skip spawn placement when it equals 4.
        this.phase = phase;
        this.pendingEvent = -1;
        this.phaseTimer = 0;
        GameStage.activeBoss = null;
        switch (phase) {
            case 4: {
                break;
            }
            default: {
                // Every phase except 4 clears the collected-item flags. Phase 4 also keeps the
                // player's position in step 8.
                GameStage.itemFlags = new int[40];
            }
        }
        // State 3 is the loading screen, which paint draws from phaseTimer. That timer was just
        // reset to 0.
        this.queueState(3);
        this.resetState();
        GameScreen.resetInputState();
        // Only starts a fade when effect 8 is active.
        if (GameScreen.isFading(8)) {
            GameScreen.startFade(16, 10, false);
        }
    }

    // Runs one loading step of the stage; steps 0-3 also load a quarter of the image bank each.
    private void initStage(int step) {
        switch (step) {
            case 0: {
                GameStage.shakeTick = 0;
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
                GameStage stage = GameStage.instance;
                // The camera is built only once from the map data and reused by later loads. Its
                // scroll speed is set to half a tile.
                if (GameStage.camera == null) {
                    GameStage.camera = new Camera(Hud.getMapPrefix());
                }
                GameStage.camera.loadScene(stage.startWorld, stage.startScene);
                // With tile size 16 the scroll speed becomes 8.
                GameStage.camera.setScrollSpeed(GameStage.camera.getTileSize() >> 1);
                int[][] objects = GameStage.camera.getObjects();
                stage.triggerCount = 0;
                stage.creatureCount = 0;
                GameStage.bossSpotCount = 0;
                stage.monsterCount = 0;
                GameStage.platformCount = 0;
                stage.trapCount = 0;
                stage.pickupCount = 0;
                GameStage.linkedCount = 0;
                stage.propCount = 0;
                GameStage.triggers = null;
                if (GameStage.creatures == null) {
                    GameStage.creatures = new EventQueue();
                } else {
                    GameStage.creatures.clear();
                }
                GameStage.monsters = new EventQueue();
                GameStage.actors = null;
                GameStage.actors = new Mover[20];
                GameStage.platforms = null;
                stage.props = null;
                stage.hazards = null;
                GameStage.pickups = new EventQueue();
                // These counts size the arrays built in later steps. Each type must be classified
                // the same way here and in steps 6, 7 and 9, or those steps write past their array
                // ends.
                for (int i = 0; i < GameStage.camera.getObjectCount(); i++) {
                    switch (objects[i][2]) {
                        case 3: {
                            ++stage.creatureCount;
                            break;
                        }
                        case 4: {
                            ++stage.monsterCount;
                            break;
                        }
                        case 13: 
                        case 18: {
                            ++GameStage.platformCount;
                            break;
                        }
                        case 14: 
                        case 17: 
                        case 19: {
                            ++stage.trapCount;
                            break;
                        }
                        case 15: 
                        case 16: {
                            ++stage.trapCount;
                            break;
                        }
                        case 20: {
                            ++stage.pickupCount;
                            break;
                        }
                        case 23: {
                            ++GameStage.linkedCount;
                            break;
                        }
                        case 24: {
                            ++stage.propCount;
                            break;
                        }
                        case 27: 
                        case 28: {
                            ++GameStage.bossSpotCount;
                            break;
                        }
                        default: {
                            ++stage.triggerCount;
                            break;
                        }
                    }
                }
                return;
            }
            case 6: {
                GameStage.triggers = new Enemy[GameStage.instance.triggerCount];
                int[][] objects = GameStage.camera.getObjects();
                int index = 0;
                for (int i = 0; i < GameStage.camera.getObjectCount(); i++) {
                    switch (objects[i][2]) {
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
                        // A type-1 object is counted as a trigger in step 5. In a bonus stage it
                        // is not built, so the tail of the triggers array stays null. Outside a
                        // bonus stage it falls through to default.
                        case 1: {
                            if (GameStage.isBonusMode()) break;
                        }
                        default: {
                            GameStage.triggers[index] = new Enemy();
                            GameStage.triggers[index].target = objects[i][3];
                            // A target of -1000 or less (one that starts a script) ties this
                            // enemy's active flag to stageCleared.
                            if (GameStage.triggers[index].target <= -1000) {
                                GameStage.triggers[index].setActive(GameStage.stageCleared);
                            }
                            GameStage.triggers[index].setType(objects[i][2]);
                            // Enemies map a facing flag of 0 to direction 1. Boss spots,
                            // monsters, creatures and script-linked bosses map 0 to direction 2.
                            GameStage.triggers[index].setDirection(objects[i][5] == 0 ? 1 : 2);
                            // Map coordinates are added to the enemy's own starting x/y, so a
                            // type's default offset moves its spawn point.
                            GameStage.triggers[index].setPosition(objects[i][0] + GameStage.triggers[index].getX(), objects[i][1] + GameStage.triggers[index].getY());
                            GameStage.triggers[index].setState(1);
                            ++index;
                        }
                    }
                }
                return;
            }
            case 7: {
                if (GameStage.bossSpotCount > 0) {
                    // The bossSpots array is allocated only when step 5 counted at least one type 27
                    // or 28 object. Otherwise it keeps its previous value.
                    GameStage.bossSpots = new Enemy[GameStage.bossSpotCount];
                    int[][] objects = GameStage.camera.getObjects();
                    int index = 0;
                    for (int i = 0; i < GameStage.camera.getObjectCount(); i++) {
                        if (objects[i][2] == 27 || objects[i][2] == 28) {
                            Enemy boss = new Enemy();
                            boss.setType(objects[i][2]);
                            // For type 27, column 3 selects the state, and that state minus 1
                            // indexes offsetTable. It must be at least 1 and no larger than the
                            // table length. Type 28 always uses state 1 and a fixed offset of (6,
                            // 23).
                            boss.setState(objects[i][2] == 27 ? objects[i][3] : 1);
                            boss.spawnGroup = objects[i][6];
                            boss.setPosition(objects[i][0] + (objects[i][2] == 27 ? GameStage.offsetTable[boss.getState() - 1][0] : 6), objects[i][1] + (objects[i][2] == 27 ? GameStage.offsetTable[boss.getState() - 1][1] : 23));
                            boss.setDirection(objects[i][5] == 0 ? 2 : 1);
                            boss.setParameter(objects[i][3]);
                            int width = boss.bodyWidth;
                            int height = boss.height;
                            int halfW = width / 2;
                            int halfH = height / 2;
                            // The collision rect is centered on the entity's center plus its own
                            // offset. A 20x30 boss gets a rect starting 10 left and 15 up from
                            // that point.
                            boss.setCollisionRect(boss.getCenterX() - halfW + boss.offsetX, boss.getCenterY() - halfH + boss.offsetY, width, height);
                            GameStage.bossSpots[index] = boss;
                            ++index;
                        }
                    }
                }
                return;
            }
            case 8: {
                if (GameStage.player == null) {
                    GameStage.player = new Player();
                }
                if (GameScreen.isRelive) {
                    GameStage.player.setRespawning(true);
                }
                GameStage.player.setState(1);
                GameStage.player.setEnabled(true);
                if (GameStage.isBonusMode()) {
                    GameStage.player.setRespawning(true);
                    // Bonus stages always respawn the player at the fixed start in
                    // levelTable[0][3] and [0][4].
                    GameStage.player.setPosition(GameStage.levelTable[0][3], GameStage.levelTable[0][4]);
                } else if (phase != 4) {
                    int[] startPos = findPosition(startEntrance);
                    // Snaps the spawn height to a tile edge. With tile size 16 and spawn y 40,
                    // ((40+8)/16+1)*16 = 64, and the ground offset is then subtracted. The same
                    // formula places monsters, creatures, actors and script-linked bosses.
                    GameStage.player.setPosition(startPos[0] + 8, ((startPos[1] + 8) / GameStage.camera.getTileSize() + 1) * GameStage.camera.getTileSize() - GameStage.camera.getGroundOffset());
                }
                GameStage.player.setDirection(2);
                // Level 13 overrides both the stage start and the player position with fixed
                // coordinates, and skips the normal camera focus.
                if (GameStage.levelId == 13) {
                    setCameraMode(0);
                    GameStage.instance.scrollTo(1750, 240);
                    GameStage.player.setPosition(1580, 330);
                } else {
                    GameStage.computeViewBounds(GameStage.player.getCenterX(), GameStage.player.getCenterY());
                    GameStage.camera.moveBy(GameStage.viewLeft - Camera.getScrollX(), GameStage.viewTop - Camera.getScrollY());
                    setFocus(GameStage.player, false);
                }
                if (GameStage.isBonusMode()) {
                    // Bonus stages limit horizontal scrolling to a 360-pixel span starting at
                    // levelTable[0][2].
                    Camera.setScrollLimits(GameStage.levelTable[0][2], GameStage.levelTable[0][2] + 360);
                }
                if (!GameStage.isBonusMode()) {
                    if (GameStage.instance.monsterCount > 0) {
                        int[][] objects = GameStage.camera.getObjects();
                        for (int i = 0; i < GameStage.camera.getObjectCount(); i++) {
                            if (objects[i][2] == 4) {
                                MenuPanel monster = new MenuPanel();
                                monster.setType(objects[i][4] + 1);
                                monster.setPosition(objects[i][0] + monster.getX(), ((objects[i][1] + monster.getY()) / GameStage.camera.getTileSize() + 1) * GameStage.camera.getTileSize() - GameStage.camera.getGroundOffset());
                                monster.setDirection(objects[i][5] == 0 ? 2 : 1);
                                monster.setParameter(objects[i][3]);
                                int width = monster.bodyWidth;
                                int height = monster.height;
                                int halfW = width / 2;
                                int halfH = height / 2;
                                monster.setCollisionRect(monster.getCenterX() - halfW + monster.offsetX, monster.getCenterY() - halfH + monster.offsetY, width, height);
                                monster.setState(1);
                                GameStage.monsters.add(monster);
                            }
                        }
                    }
                    if (GameStage.instance.creatureCount > 0) {
                        if (GameStage.creatures == null) {
                            GameStage.creatures = new EventQueue();
                        } else {
                            GameStage.creatures.clear();
                        }
                        // Level 14 builds no type-3 creatures, though creatures is still created or
                        // cleared.
                        if (GameStage.levelId != 14) {
                            int[][] objects = GameStage.camera.getObjects();
                            for (int i = 0; i < GameStage.camera.getObjectCount(); i++) {
                                if (objects[i][2] == 3) {
                                    Sprite creature = new Sprite();
                                    creature.setType(objects[i][4] + 1);
                                    creature.setPosition(objects[i][0] + creature.getX(), ((objects[i][1] + creature.getY()) / GameStage.camera.getTileSize() + 1) * GameStage.camera.getTileSize() - GameStage.camera.getGroundOffset());
                                    creature.setDirection(objects[i][5] == 0 ? 2 : 1);
                                    creature.setParameter(objects[i][3]);
                                    // Creatures with variant 0 start in state 1 and all others in
                                    // state 2.
                                    creature.setState(creature.getType() == 0 ? 1 : 2);
                                    GameStage.creatures.add(creature);
                                }
                            }
                        }
                    }
                    if (GameStage.linkedCount > 0) {
                        GameStage.actors = new Mover[20];
                        int[][] objects = GameStage.camera.getObjects();
                        for (int i = 0; i < GameStage.camera.getObjectCount(); i++) {
                            if (objects[i][2] == 23) {
                                int subType = objects[i][3];
                                int group;
                                // Column 3 of a type-23 object decides its kind. Values 1-3 are
                                // actors, 4-13 creatures and 14-19 bosses. Any other value is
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
                                        actor.dataId = objects[i][4] + 1;
                                        // The stats table is loaded lazily, once, and then shared
                                        // by every actor.
                                        if (TextBoxCache.table == null) {
                                            TextBoxCache.table = Hud.loadTable(16);
                                        }
                                        TextBox table = TextBoxCache.table;
                                        int[] cols = {0};
                                        String[] keys = new String[1];
                                        keys[0] = String.valueOf(actor.dataId);
                                        String[] rows = Hud.queryRows(table, cols, keys);
                                        // When no row matches the actor's dataId, the actor keeps
                                        // its default stats.
                                        if (rows != null && rows.length >= 1) {
                                            String row = rows[0];
                                            actor.setMaxHealth(Hud.getIntField(row, 1));
                                            actor.setHealth(actor.getMaxHealth());
                                            actor.setDamage(Hud.getIntField(row, 2));
                                            actor.setOffsetX(Hud.getIntField(row, 5));
                                            actor.setOffsetY(Hud.getIntField(row, 6));
                                            actor.setHitBox(Hud.getIntField(row, 9), Hud.getIntField(row, 10), Hud.getIntField(row, 7), Hud.getIntField(row, 8));
                                            actor.setDelay(Hud.getIntField(row, 15));
                                        }
                                        actor.setPosition(objects[i][0] + actor.getX(), ((objects[i][1] + actor.getY()) / GameStage.camera.getTileSize() + 1) * GameStage.camera.getTileSize() - GameStage.camera.getGroundOffset());
                                        actor.setDirection(objects[i][5] == 0 ? 1 : 2);
                                        actor.setState(1);
                                        // The link fields tie this object to its tile subType,
                                        // which is also its slot in actors.
                                        actor.linkFlag = 1;
                                        actor.linkId = objects[i][3];
                                        switch (actor.linkId) {
                                            case 1: {
                                                switch (GameStage.levelId) {
                                                    case 0: {
                                                        actor.setDirection(1);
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
                                        // Creatures from tile objects are skipped in levels 0 and
                                        // 14, and in scene 0 of level 10.
                                        switch (GameStage.levelId) {
                                            case 0: 
                                            case 14: {
                                                continue;
                                            }
                                            case 10: {
                                                switch (GameStage.subLevel) {
                                                    case 0: {
                                                        continue;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        Sprite creature = new Sprite();
                                        creature.setType(objects[i][4] + 1);
                                        creature.setPosition(objects[i][0] + creature.getX(), ((objects[i][1] + creature.getY()) / GameStage.camera.getTileSize() + 1) * GameStage.camera.getTileSize() - GameStage.camera.getGroundOffset());
                                        creature.setDirection(objects[i][5] == 0 ? 2 : 1);
                                        creature.setParameter(objects[i][3]);
                                        creature.setState(1);
                                        creature.linkFlag = 1;
                                        creature.linkId = objects[i][3];
                                        // Adds to creatures, which step 5 creates or clears.
                                        GameStage.creatures.add(creature);
                                        GameStage.actors[subType] = creature;
                                        break;
                                    }
                                    case 3: {
                                        // Bosses are built only while stageCleared is false.
                                        if (!GameStage.stageCleared) {
                                            MenuPanel boss = new MenuPanel();
                                            boss.setType(GameStage.levelId == 13 ? 6 : objects[i][4] + 1);
                                            boss.setPosition(objects[i][0] + boss.getX(), ((objects[i][1] + boss.getY()) / GameStage.camera.getTileSize() + 1) * GameStage.camera.getTileSize() - GameStage.camera.getGroundOffset());
                                            boss.setDirection(objects[i][5] == 0 ? 2 : 1);
                                            // These bosses always get parameter 360, regardless of
                                            // column 3.
                                            boss.setParameter(360);
                                            boss.linkFlag = 1;
                                            // Level 13 forces boss sprite 6 and link id 19,
                                            // whatever the map data says.
                                            boss.linkId = GameStage.levelId == 13 ? 19 : objects[i][3];
                                            int width = boss.bodyWidth;
                                            int height = boss.height;
                                            int halfW = width / 2;
                                            int halfH = height / 2;
                                            boss.setCollisionRect(boss.getCenterX() - halfW + boss.offsetX, boss.getCenterY() - halfH + boss.offsetY, width, height);
                                            boss.setState(1);
                                            boss.refresh();
                                            // Level-specific life scaling runs after refresh(), so
                                            // it applies to whatever refresh leaves in place.
                                            // Level 10 doubles kind-4 bosses and level 12 triples
                                            // kind-5 bosses.
                                            switch (GameStage.levelId) {
                                                case 10: {
                                                    if (boss.hasFlag(4)) {
                                                        boss.setMaxHealth(boss.getMaxHealth() << 1);
                                                        boss.setHealth(boss.getHealth() << 1);
                                                    }
                                                    break;
                                                }
                                                case 12: {
                                                    if (boss.hasFlag(5)) {
                                                        boss.setMaxHealth(boss.getMaxHealth() * 3);
                                                        boss.setHealth(boss.getHealth() * 3);
                                                    }
                                                    break;
                                                }
                                            }
                                            GameStage.actors[subType] = boss;
                                            GameStage.monsters.add(boss);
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
                if (!GameStage.isBonusMode() && GameStage.instance.pickupCount > 0) {
                    if (GameStage.pickups == null) {
                        GameStage.pickups = new EventQueue();
                    }
                    // Level 14 uses one fixed item at (590, 320) instead of the map's list. Level
                    // 13 gets no items.
                    if (GameStage.levelId == 14) {
                        Item item = new Item();
                        item.setType(21);
                        item.setPosition(590, 320);
                        item.setState(1);
                        item.setActive(true);
                        GameStage.pickups.add(item);
                    } else if (GameStage.levelId != 13) {
                        int[][] objects = GameStage.camera.getObjects();
                        int count = 0;
                        for (int i = 0; i < GameStage.camera.getObjectCount(); i++) {
                            if (objects[i][2] == 20) {
                                Item item = new Item();
                                item.setType(objects[i][4] + 1);
                                item.setPosition(objects[i][0] + item.getX(), objects[i][1] + item.getY());
                                item.setState(1);
                                item.slot = count;
                                // itemFlags holds one entry per type-20 object, in map order. A
                                // nonzero entry marks that item as inactive. The array has 40
                                // entries, so a map can hold at most 40 such objects.
                                item.setActive(GameStage.itemFlags[count] == 0);
                                // Kind-5 items stay hidden once the player holds the item. Before
                                // a player exists they are always shown.
                                if (item.hasFlag(5)) {
                                    if (GameStage.player == null) {
                                        item.setActive(true);
                                    } else if (!GameStage.player.clearsPickups) {
                                        item.setActive(GameStage.itemFlags[count] == 0);
                                    } else {
                                        item.setActive(false);
                                    }
                                }
                                GameStage.pickups.add(item);
                                ++count;
                            }
                        }
                    }
                }
                clearItems();
                GameStage stage = GameStage.instance;
                if (stage.trapCount > 0) {
                    stage.hazards = new Hazard[stage.trapCount];
                    int[][] objects = GameStage.camera.getObjects();
                    int index = 0;
                    for (int i = 0; i < GameStage.camera.getObjectCount(); i++) {
                        // Must match the hazard types counted in step 5 (14-17 and 19), because
                        // the array is sized from trapCount.
                        switch (objects[i][2]) {
                            case 14: 
                            case 15: 
                            case 16: 
                            case 17: 
                            case 19: {
                                stage.hazards[index] = new Hazard();
                                stage.hazards[index].setSprite(objects[i][4] + 1);
                                switch (objects[i][2]) {
                                    case 17: {
                                        int facing = Mover.decodeDirection(objects[i][5], 3);
                                        // A type-17 hazard rotates with its decoded direction.
                                        // Direction 1 swaps the x/y offsets and the hit-box axes.
                                        // Directions 2 and 4 also trim boxY from the height.
                                        switch (facing) {
                                            case 1: {
                                                int newX = stage.hazards[index].getY();
                                                int newY = stage.hazards[index].getX();
                                                stage.hazards[index].setX(newX);
                                                stage.hazards[index].setY(newY);
                                                stage.hazards[index].setHitBox(stage.hazards[index].boxY, stage.hazards[index].boxX, stage.hazards[index].boxH, stage.hazards[index].boxW);
                                                break;
                                            }
                                            case 2: {
                                                int newX = stage.hazards[index].getY() - stage.hazards[index].boxY;
                                                int newY = stage.hazards[index].getX();
                                                stage.hazards[index].setX(newX);
                                                stage.hazards[index].setY(newY);
                                                stage.hazards[index].setHitBox(stage.hazards[index].boxY, stage.hazards[index].boxX, stage.hazards[index].boxH - stage.hazards[index].boxY, stage.hazards[index].boxW);
                                                break;
                                            }
                                            case 4: {
                                                int newX = stage.hazards[index].getX();
                                                int newY = stage.hazards[index].getY() - stage.hazards[index].boxY;
                                                stage.hazards[index].setX(newX);
                                                stage.hazards[index].setY(newY);
                                                stage.hazards[index].setHitBox(stage.hazards[index].boxX, stage.hazards[index].boxY, stage.hazards[index].boxW, stage.hazards[index].boxH - stage.hazards[index].boxY);
                                                break;
                                            }
                                        }
                                        stage.hazards[index].setFacingDir(facing);
                                        break;
                                    }
                                    case 19: {
                                        int facing = Mover.decodeDirection(objects[i][5], 2);
                                        // A type-19 hazard facing direction 1 takes its own x/y as
                                        // offsets. Other directions only set the facing.
                                        switch (facing) {
                                            case 1: {
                                                int newX = stage.hazards[index].getX();
                                                int newY = stage.hazards[index].getY();
                                                stage.hazards[index].setX(newX);
                                                stage.hazards[index].setY(newY);
                                                break;
                                            }
                                        }
                                        stage.hazards[index].setFacingDir(facing);
                                        break;
                                    }
                                }
                                // Hazard position is the map coordinate plus the x/y the hazard
                                // had after any rotation above.
                                stage.hazards[index].setPosition(objects[i][0] + stage.hazards[index].getX(), objects[i][1] + stage.hazards[index].getY());
                                stage.hazards[index].setState(1);
                                ++index;
                                break;
                            }
                        }
                    }
                }
                if (stage.propCount > 0) {
                    if (Prop.pool != null) {
                        Prop.pool.clear();
                    }
                    // The decoration pool is cleared before new decorations are created.
                    stage.props = new Prop[stage.propCount];
                    int[][] objects = GameStage.camera.getObjects();
                    int index = 0;
                    for (int i = 0; i < GameStage.camera.getObjectCount(); i++) {
                        if (objects[i][2] == 24) {
                            stage.props[index] = new Prop();
                            stage.props[index].setType(objects[i][3]);
                            // Decorations are centered horizontally on the map x.
                            stage.props[index].setPosition(objects[i][0] - stage.props[index].bodyWidth / 2, objects[i][1]);
                            stage.props[index].setActive(true);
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
        int batchSize = ImageBank.count / 4;
        int start = step * batchSize;
        // The last step also takes the remainder when count is not a multiple of 4.
        int end = step == 3 ? ImageBank.count : (step + 1) * batchSize;
        if (start < ImageBank.count) {
            if (end >= ImageBank.count) {
                end = ImageBank.count;
            }
            ImageBank.loadRange(start, end);
        }
        // Collecting after each load step frees memory before the next batch of images.
        System.gc();
    }




    private void paintScene(Graphics graphics) {

        // Clear the background.
        Device.fillScreen(0xffffff);

        // Shake the screen if necessary.
        if (shakeTick != 0) {
            switch (shakeMode) {
            case 0:

                // Shake the screen horizontally.
                if (shakeTick % 2 == 0) {
                    shakeX = shakeAmplitude;
                }
                if (shakeTick % 2 == 1) {
                    shakeX = -shakeAmplitude;
                }
                shakeY = 0;
                break;
            case 1:

                // Shake the screen vertically.
                if (shakeTick % 2 == 0) {
                    shakeY = -shakeAmplitude;
                }
                if (shakeTick % 2 == 1) {
                    shakeY = shakeAmplitude;
                }
                shakeX = 0;
                break;
            case 2:

                // Shake the screen both ways.
                if (shakeTick % 4 == 0) {
                    shakeX = shakeAmplitude;
                }
                if (shakeTick % 4 == 1) {
                    shakeX = -shakeAmplitude;
                }
                if (shakeTick % 4 == 2) {
                    shakeY = -shakeAmplitude;
                }
                if (shakeTick % 4 == 3) {
                    shakeY = shakeAmplitude;
                }
                break;
            }

            // Are we done shaking yet?
            if (++shakeTick >= 8) {
                shakeX = 0;
                shakeY = 0;
                shakeTick = 0;
            }
        }
        // The world layers are shifted by the shake offset. The same offset is undone before the
        // HUD is drawn, so the HUD never shakes.
        graphics.translate(shakeX, shakeY);

        // Set up the camera.
        if (camera != null) {
            camera.beginDraw();
        }

        // Layers are painted in this order, so later layers cover earlier ones, and the player is
        // drawn over all of them.
        if (triggers != null) {
            for (int index = 0; index < triggers.length; index++) {
                if (triggers[index] != null) {
                    switch (triggers[index].type) {
                    case 25:
                    case 26:
                        if (!GameScreen.scriptActive) {
                            // Enemies of type 25 and 26 are hidden while a script runs.
                            triggers[index].draw(Camera.getViewX() - Camera.getScrollX(),
                                    Camera.getViewY() - Camera.getScrollY());
                        }
                        break;
                    default:
                        triggers[index].draw(Camera.getViewX() - Camera.getScrollX(), Camera.getViewY()
                                - Camera.getScrollY());
                        break;
                    }
                }
            }
        }

        if (platforms != null) {
            for (int index = 0; index < platforms.length; index++) {
                if (platforms[index] != null) {
                    platforms[index].draw(Camera.getViewX() - Camera.getScrollX(), Camera.getViewY()
                            - Camera.getScrollY());
                }
            }
        }

        if (hazards != null) {
            for (int i = 0; i < hazards.length; i++) {
                if (hazards[i] != null) {
                    hazards[i].draw(Camera.getViewX() - Camera.getScrollX(), Camera.getViewY()
                            - Camera.getScrollY());
                }
            }
        }

        if (monsters != null) {
            for (int index = 0; index < monsters.size; index++) {
                if (monsters.get(index) != null) {
                    monsters.get(index).draw(Camera.getViewX() - Camera.getScrollX(),
                            Camera.getViewY() - Camera.getScrollY());
                }
            }
        }

        if (actors != null) {
            for (int index = 0; index < actors.length; index++) {
                if (actors[index] != null) {
                    // Only actors of kind 1 to 3 are drawn here.
                    switch (actors[index].linkId) {
                    case 1:
                    case 2:
                    case 3:
                        actors[index].draw(Camera.getViewX() - Camera.getScrollX(), Camera.getViewY()
                                - Camera.getScrollY());
                        break;
                    }
                }
            }
        }

        if (creatures != null) {
            for (int index = 0; index < creatures.size; index++) {
                if (creatures.get(index) != null) {
                    creatures.get(index).draw(Camera.getViewX() - Camera.getScrollX(),
                            Camera.getViewY() - Camera.getScrollY());
                }
            }
        }

        if (props != null) {
            for (int index = 0; index < props.length; index++) {
                if (props[index] != null) {
                    props[index].draw(Camera.getViewX() - Camera.getScrollX(), Camera.getViewY()
                            - Camera.getScrollY());
                }
            }
        }

        if (pickups != null) {
            for (int index = 0; index < pickups.size; index++) {
                if (pickups.get(index) != null) {
                    pickups.get(index).draw(Camera.getViewX() - Camera.getScrollX(),
                            Camera.getViewY() - Camera.getScrollY());
                }
            }
        }

        // Render the player.
        player.draw(Camera.getViewX() - Camera.getScrollX(), Camera.getViewY() - Camera.getScrollY());
        player.drawOverlay(Camera.getViewX() - Camera.getScrollX(), Camera.getViewY() - Camera.getScrollY());

        // Reset the camera.
        if (camera != null) {
            camera.endDraw();
        }
        // Must mirror the translate above. Otherwise everything drawn after it, including the HUD,
        // stays offset.
        graphics.translate(-shakeX, -shakeY);
        if (!GameScreen.scriptActive) {

            // Render the in-game HUD.
            screen.menu.drawHud(graphics, 5, 2, player.getHealth(), player.getMaxHealth(),
                    player.getScore(), time / 12 / 60,
                    time / 12 % 60, player.energy, player.maxEnergy);
            if (bossFight && activeBoss != null) {
                if (bossBarBlink > 0) {
                    bossBarBlink--;
                    // Blinks the name and bar two frames on, two frames off. Counting down from
                    // 12, they show at 11, 10, 7, 6, 3 and 2, and the focus is dropped at 0.
                    if (bossBarBlink % 4 > 1) {
                        GameScreen.drawOutlinedText(graphics,
                                Strings.names[activeBoss.getNameIndex() - 1], 160, 226, Graphics.BOTTOM | Graphics.HCENTER,
                                0xffff00, 0);
                        GameMenuPanel.drawBar(graphics, 86, 227,
                                activeBoss.getHealth(), activeBoss.getMaxHealth());
                    }
                    if (bossBarBlink <= 0) {
                        activeBoss = null;
                    }
                } else {
                    GameScreen.drawOutlinedText(graphics,
                            Strings.names[activeBoss.getNameIndex() - 1], 160, 226, Graphics.BOTTOM | Graphics.HCENTER,
                            0xffff00, 0);
                    GameMenuPanel.drawBar(graphics, 86, 227,
                            activeBoss.getHealth(), activeBoss.getMaxHealth());
                    if (activeBoss.getHealth() <= 0) {
                        // A defeated target starts the 12-frame blink-out instead of disappearing
                        // at once.
                        bossBarBlink = 12;
                    }
                }
            }
        }

        camera.flush();
    }

    public final void paintDialog(Graphics graphics) {
        switch (dialogLayout) {
        case 0:
            if (controls == null || controls[speakerSlot] == null) {
                break;
            }
            int x = controls[speakerSlot].x;
            int y = controls[speakerSlot].y + screen.menu.nextCycleOffset();

            // Render the dialog bubble in a specific location.
            if (controls[speakerSlot].flipped) {
                if (x > 286) {
                    x = 286;
                }
                dialog.draw(x + 34 - 11 - 94, y - 81 + 9, Graphics.TOP | Graphics.LEFT, false,
                        1, true, true, false, 0x1);
            } else {
                if (x < 34) {
                    x = 34;
                }
                dialog.draw(x - 34 + 11, y - 81 + 9, Graphics.TOP | Graphics.LEFT, false, 1,
                        true, false, false, 0x1);
            }
            // Cycles 0 to 9.
            blinkTimer = (blinkTimer + 1) % 10;

            // Handle key activity here.
            switch (Device.keyCode) {
            case -7:
                break;
            case -5:
            case 53:
                if (dialog.isFinished()) {
                    lineIndex++;
                    resetSelectedSlot();
                    if (lineIndex <= lineCount) {
                        showScriptLine(scriptLines.getLine(lineIndex));
                        return;
                    }
                    break;
                } else {
                    dialog.advance(false, 0x1);
                }
                return;
            default:
                return;
            }
            panelVisible = false;
            screen.resumeScript();
            screen.setScriptOverlay(0);
            break;
        case 1:
            graphics.setClip(0, 0, 320, 240);
            ScreenFx.fillTranslucent(0, 0, 320, 240, 0x0, 60);

            // Render the dialog panel.
            switch (screen.menu.drawAnimatedPanel(graphics, 0, 240 - (GameMenuPanel.panelHeight + (GameMenuPanel.border << 1)), true)) {
            case 2:
                break;
            case 3:
                panelVisible = false;
                screen.resumeScript();
                screen.setScriptOverlay(0);
                break;
            case 0:
                animateSlots();
                paintSlotLabels(graphics);
                break;
            default:
                animateSlots();
                paintSlotLabels(graphics);
                dialog.draw(
                        60,
                        240 - (GameMenuPanel.panelHeight + (GameMenuPanel.border << 1))
                                + (GameMenuPanel.panelHeight + (GameMenuPanel.border << 1)
                                        - (TextBox.lineHeight(false,
                                                0x1) << 1) - 4) / 2,
                        Graphics.TOP | Graphics.LEFT, false, 1, true, true, false,
                        0x1);
                break;
            }

            // Wait for the panel to finish animating.
            if (!DialogBox.isOpening() && !DialogBox.isClosing() && !DialogBox.isVisible() && !GameMenuPanel.active) {

                // Handle key activity here.
                switch (Device.keyCode) {
                case -7:
                    screen.menu.setMode(2);
                    break;
                case -5:
                case 53:
                    if (dialog.isFinished()) {
                        lineIndex++;
                        resetSelectedSlot();
                        if (lineIndex > lineCount) {
                            screen.menu.setMode(2);
                        } else {
                            showScriptLine(scriptLines.getLine(lineIndex));
                        }
                    } else {
                        dialog.advance(false, 0x1);
                    }
                    // Overwrites the key so that no later check in this frame matches the keys
                    // handled here.
                    Device.keyCode = 0xfffffff;
                    break;
                default:
                    break;
                }
                return;
            } else {
                return;
            }
        }
    }

    public final void paintTextPage(Graphics graphics) {

        // Render the text box.
        if (panelVisible) {
            GameScreen.fillRoundBox(Device.screenGraphics, 0xc,
                    0xa + GameMenuPanel.getPanelImage(panelImageIndex).getHeight() + 20 - 8, 296,
                    dialog.visibleLines * TextBox.lineHeight(false, 0x1) + 16, 16, 16,
                    0xf8ffaa);
            dialog.draw(20, 0xa + GameMenuPanel.getPanelImage(panelImageIndex).getHeight() + 20, Graphics.TOP | Graphics.LEFT, false, 1, true, false,
                    true, 0x1);
        } else {
            GameScreen.fillRoundBox(Device.screenGraphics, 0xc,
                    (240 - (dialog.visibleLines + 1) * TextBox.lineHeight(false, 0x1)) / 2 - 8, 296,
                    dialog.visibleLines * TextBox.lineHeight(false, 0x1) + 16, 16, 16,
                    0xf8ffaa);
            // A single line is drawn from x 160 with a different anchor value. Longer text starts
            // at x 20.
            dialog.draw(dialog.lineCount <= 1 ? 160 : 20,
                    (240 - (dialog.visibleLines + 1) * TextBox.lineHeight(false, 0x1)) / 2, dialog.lineCount <= 1 ? Graphics.TOP | Graphics.HCENTER
                            : Graphics.TOP | Graphics.LEFT,
                    false, 1, true, false, true, 0x1);
        }

        // Skip input while an effect is running.
        if (GameScreen.isFading(16) || GameScreen.isFading(8)) {
            return;
        }
        GameMenuPanel.drawCursor(graphics, 160, 239);

        // Handle key activity here.
        switch (Device.keyCode) {
        // This key resumes the script only while text is still being revealed.
        case -7:
            if (!dialog.isFinished()) {
                screen.resumeScript();
                screen.setScriptOverlay(0);
            }
            break;
        case -5:
        case 53:
            if (dialog.isFinished()) {
                screen.resumeScript();
                screen.setScriptOverlay(0);
                // Restores the default two rows after this box may have used more.
                dialog.visibleLines = 0x2;
                break;
            } else {
                dialog.advance(true, 0x1);
            }
            break;
        default:
            break;
        }

        // Show the skip button until the text is done.
        if (!dialog.isFinished()) {
            GameScreen.drawRightSoftKey(null, "\u8df3\u8fc7",
                    0, 0xffffff);
        }
    }

    public final void paintCutscene(Graphics graphics) {
        // With no cutscene loaded, the script continues at once.
        if (cutscene == null) {
            screen.resumeScript();
            screen.setScriptOverlay(0);
            return;
        }
        Device.fillScreen(0x0);
        cutscene.draw(160, 120);
        // barGap is half the height of the visible strip around y 120. The bars cover the rest,
        // and at 0 the whole screen is black.
        if (barGap > 0) {
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(0x0);
            graphics.fillRect(0, 0, 320, 120 - barGap);
            graphics.fillRect(0, 120 + barGap, 320, 240);
        } else {
            Device.fillScreen(0x0);
        }

        // Open or close the bars on certain frames.
        switch (cutscene.getFrame()) {
        case 28:
            introPhase = 2;
            break;
        case 32:
            introPhase = 1;
            break;
        case 42:
            introPhase = 2;
            break;
        case 48:
            introPhase = 1;
            break;
        case 64:
            introPhase = 2;
            break;
        }

        // Hide/show the black bars on the top and bottom of the screen.
        switch (introPhase) {
        // Opens by 18 per frame up to 90, which takes 5 frames from 0. panelX moves the opposite
        // way.
        case 1:
            if (barGap < 90) {
                barGap += 18;
                panelX -= 18;
            } else {
                introPhase = 0;
            }
            break;
        case 2:
            if (barGap > 0) {
                barGap -= 18;
                panelX += 18;
            } else {
                introPhase = 0;
            }
            break;
        }

        // Are we done with the cutscene yet?
        if (cutscene.isFinished()) {
            cutscene = null;
            screen.resumeScript();
            screen.setScriptOverlay(0);
        }

        // Render the skip button.
        GameScreen.drawRightSoftKey(null, "\u8df3\u8fc7",
                0, 0xffffff);

        // Handle key activity here.
        switch (Device.keyCode) {
        case -7:
            cutscene = null;
            screen.resumeScript();
            screen.setScriptOverlay(0);
            break;
        default:
            break;
        }
    }

    public final void paintChoiceMenu(Graphics graphics) {
        if (choiceMenu != null) {
            choiceMenu.draw(0, 0);
            // During the fades, the list selection is held at 0 at the end of the list, or at the
            // stored result otherwise, and input is skipped.
            if (GameScreen.isFading(16) || GameScreen.isFading(8)) {
                if (choiceMenu.getList().isAtEnd()) {
                    choiceMenu.getList().select(0);
                } else {
                    choiceMenu.getList().select(choiceResult);
                }
                return;
            }
            if (choiceMenu.getList().isDone() && !choiceMenu.getList().isAtEnd()) {
                choiceMenu.setPage(choiceMenu.page + 1);
                if (!looping) {

                    // Handle key activity here.
                    switch (Device.keyCode) {
                    case -5:
                    case 53:
                        screen.resumeScript();
                        screen.setScriptOverlay(0);
                        GameScreen.startFade(0x8, 10, true);
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        switch (screen.menu.drawAnimatedPanel(graphics, 0, 240 - (GameMenuPanel.panelHeight + (GameMenuPanel.border << 1)), true)) {
        case 0:
            animateSlots();
            paintSlotLabels(graphics);
            break;
        case 2:
            break;
        case 3:
            // Panel state 3 ends the looping mode, so the list's confirm key resumes the script
            // again.
            looping = false;
            break;
        default:
            animateSlots();
            paintSlotLabels(graphics);
            dialog.draw(60, 0xb7, Graphics.TOP | Graphics.LEFT, false, 1, true, true, false,
                    0x1);

            // Handle key activity here.
            switch (Device.keyCode) {
            case -7:
                break;
            case -5:
            case 53:
                if (dialog.isFinished()) {
                    lineIndex++;
                    resetSelectedSlot();
                    if (lineIndex <= lineCount) {
                        showScriptLine(scriptLines.getLine(lineIndex));
                        return;
                    }
                    break;
                } else {
                    dialog.advance(false, 0x1);
                }
                return;
            default:
                return;
            }
            // Store the choice before the panel closes and the fade starts.
            choiceResult = choiceMenu.getList().getSelection();
            screen.menu.setMode(2);
            GameScreen.startFade(0x8, 10, true);
            return;
        }
    }

    private void paintSlotLabels(Graphics graphics) {
        if (controls == null) {
            return;
        }
        if (drawOrder == null) {
            return;
        }

        // Clip to the panel area.
        if (panelVisible) {
            graphics.setClip(0, 10, 320, clipHeight);
        }

        // Draw every visible slot in draw order.
        for (int index = 0; index < slotCount; index++) {
            if (controls[drawOrder[index]] != null && controls[drawOrder[index]].visible) {
                Device.drawImage(GameMenuPanel.getPortrait(controls[drawOrder[index]].frame),
                        controls[drawOrder[index]].x,
                        controls[drawOrder[index]].y,
                        controls[drawOrder[index]].flipped ? Graphics.BOTTOM | Graphics.RIGHT : Graphics.BOTTOM | Graphics.LEFT,
                        controls[drawOrder[index]].flipped ? 0x2 : 0x0);
            }
        }
        // Restore the full-screen clip that the panelVisible branch narrowed.
        graphics.setClip(0, 0, 320, 240);
    }

    public final void reset(byte mode) {
        int world = Hud.worldOf(levelId);
        // The start scene is offset by the scene index subLevel.
        int scene = Hud.sceneBase(levelId) + subLevel;
        byte nextMode = 4;

        // Configure the level.
        pendingEvent = -1;
        this.startWorld = world;
        this.startScene = scene;
        startEntrance = -1;
        checkpointX = -1;
        checkpointY = -1;
        clearSignTime = 0;
        // Same 240 to 480 range as the field's initial value.
        spawnInterval = Device.random(0xf0, 0x1e0);
        // The counter shown in the HUD restarts only in the first scene (subLevel 0).
        if (subLevel == 0) {
            time = 0;
        }
        if (subLevel == 0 && player != null && nextMode != 4) {
            player.setHealth(player.getMaxHealth());
        }
        setMode(nextMode);
    }

    public final void enterAt(int world, int scene, int entrance) {
        pendingEvent = -1;
        startWorld = world;
        startScene = scene;
        startEntrance = entrance;
        checkpointX = -1;
        checkpointY = -1;
        clearSignTime = 0;
        spawnInterval = Device.random(0xf0, 0x1e0);
        if (subLevel == 0) {
            time = 0;
        }
        // A refill happens only in the first scene (subLevel 0), when a player exists and phase is
        // not 4.
        if (subLevel == 0 && player != null && phase != 4) {
            player.setHealth(player.getMaxHealth());
        }
        // Entering at an explicit position always uses mode 2.
        setMode((byte) 2);
    }

    /**
     * Returns the position of the last entrance trigger (type 0) with the given id. The result is {0, 0}
     * when there is no match or no triggers array.
     */
    private static int[] findPosition(int id) {
        int[] position = new int[0x2];
        if (triggers == null) {
            return position;
        }
        for (int index = 0; index < triggers.length; index++) {
            if (triggers[index] == null) {
                continue;
            }
            if (!triggers[index].hasFlag(0x0)) {
                continue;
            }
            if (triggers[index].target == id) {
                position[0] = triggers[index].getX();
                position[1] = triggers[index].getY();
            }
        }
        return position;
    }

    /**
     * Activates only entries with flag 5, and only while the player holds no slingshot.
     */
    public static void wakeSlingshotItems() {
        if (pickups == null) {
            return;
        }
        for (int index = 0; index < pickups.size; index++) {
            if (pickups.get(index) != null) {
                if (!pickups.get(index).hasFlag(0x5)) {
                    continue;
                }
                if (!player.clearsPickups) {
                    pickups.get(index).setActive(true);
                }
            }
        }
    }

    private void animateSlots() {
        if (controls == null) {
            return;
        }

        // Slide each slot that still has steps left.
        for (int index = 0; index < controls.length; index++) {
            if (controls[index] != null && controls[index].slideSteps > 0) {
                if (controls[index].flipped) {
                    controls[index].x -= 15;
                } else {
                    controls[index].x += 15;
                }
                controls[index].slideSteps--;
            }
        }
    }

    private void resetSelectedSlot() {
        if (controls == null) {
            return;
        }
        // Guards against a negative speakerSlot before indexing.
        if (speakerSlot < 0) {
            return;
        }
        if (controls[speakerSlot] == null) {
            return;
        }
        controls[speakerSlot].frame = 0;
    }

    /**
     * Script lines start with two digits for the slot index and two digits for a 1-based frame.
     * For example, "0302" selects slot 3 with frame 1. This writes into the shared instance's
     * slots, not necessarily this object's.
     */
    private void showScriptLine(String line) {

        // Hide every slot.
        if (controls != null) {
            for (int index = 0; index < controls.length; index++) {
                if (controls[index] != null) {
                    controls[index].visible = false;
                }
            }
        }

        // The first four characters give the slot and its frame.
        int slot = Integer.parseInt(line.substring(0, 4).substring(0, 2));
        int frameIndex = Integer.parseInt(line.substring(0, 4).substring(2));
        if (instance.controls != null && instance.controls[slot] != null) {
            instance.controls[slot].frame = frameIndex - 1;
            instance.controls[slot].visible = true;
            instance.speakerSlot = slot;
        }
        line = line.substring(5);

        // Set up the script dialog.
        dialog = new TextBox();
        dialog.visibleLines = 0x2;
        dialog.firstLine = 0;
        dialog.setText(line);

        // Position the dialog correctly.
        switch (dialogLayout) {
        case 0:
            dialog.layout(94, 45, "\n", "$", false, true);
            break;
        case 1:
            dialog.layout(200, 60, "\n", "$", false, true);
            break;
        }

        screen.menu.openPanel();
    }

    public static void moveEntity(Mover mover) {
        if (mover.getVelocityY() < 0) {
            // Moving up: stop under ceiling tiles (99).
            int firstCol;
            int lastCol;
            if (mover.isFacing(2)) {
                firstCol = (mover.getX() - mover.backOffset) / camera.getTileSize();
                lastCol = (mover.getX() - mover.backOffset + mover.bodyWidth) / camera.getTileSize();
            } else if (mover.isFacing(1)) {
                firstCol = (mover.getX() + mover.backOffset - mover.bodyWidth) / camera.getTileSize();
                lastCol = (mover.getX() + mover.backOffset) / camera.getTileSize();
            } else {
                firstCol = lastCol = mover.getX() / camera.getTileSize();
            }
            int topRow = (mover.getY() - mover.height) / camera.getTileSize();
            int nextTopRow = (mover.getY() - mover.height + mover.getVelocityY()) / camera.getTileSize();
            // Rows are scanned from the current head row up to the row the head reaches after
            // this frame's vertical velocity. The break leaves only the column loop, so higher
            // rows are still checked.
            for (int row = topRow; row >= nextTopRow; row--) {
                for (int col = firstCol; col <= lastCol; col++) {
                    if (tileValue(row, col) == 99) {
                        // Puts the head one pixel below the ceiling tile's bottom edge. With
                        // tile size 16, row 2 and height 20, y becomes 32 + 20 + 1 = 53.
                        mover.setY((row + 1) * camera.getTileSize() + mover.height + 1);
                        mover.setVelocityY(0);
                        mover.update();
                        break;
                    }
                }
            }
        } else {
            int col = mover.getX() / camera.getTileSize();
            int firstRow = mover.getY() / camera.getTileSize();
            int lastRow = (mover.getY() + mover.getVelocityY()) / camera.getTileSize();
            // Platforms are tested before tiles, and only for an active Player. A hit counts at
            // the current point or halfway along this frame's fall, so a fall that would end past
            // the platform is still caught at its midpoint.
            if (platforms != null && !mover.isInactive() && mover instanceof Player) {
                for (int k = 0; k < platforms.length; k++) {
                    if (platforms[k] != null && (platforms[k].contains(mover.getX(), mover.getY())
                            || platforms[k].contains(mover.getX(), mover.getY() + mover.getVelocityY() / 2))) {
                        platforms[k].update();
                        // With flag 18 set the player passes through this platform and the loop
                        // goes on to the next one.
                        if (!((Player) mover).hasFlag(18)) {
                            // Sets y to half the box height below the platform top, less half the
                            // platform's own vertical move. For example, top 100, boxHeight 10 and
                            // a platform vertical velocity of 2 give 104.
                            mover.setY(platforms[k].top + (platforms[k].boxHeight - platforms[k].getVelocityY()) / 2);
                            mover.setVelocityY(0);
                            mover.update();
                            switch (platforms[k].getType()) {
                                case 5:
                                case 6:
                                    platforms[k].setState(3);
                                    break;
                                default:
                                    break;
                            }
                            ((Player) mover).attachPlatform(true, platforms[k]);
                            mover.setState(1);
                            switch (platforms[k].getType()) {
                                case 5:
                                case 6:
                                    instance.queueAction(7);
                                    break;
                                default:
                                    break;
                            }
                            mover.update();
                            // Returning here skips the tile scan and the sideways correction for
                            // this frame, so the platform alone decides where the player rests.
                            return;
                        }
                    }
                }
            }
            // Downward contact is tested only in the single column under the mover's x, across
            // every row swept by this frame's fall.
            for (int row = firstRow; row <= lastRow; row++) {
                int tile;
                // Only tiles accepted by isFloorTile can be landed on. isSlopeTile then
                // separates the shaped tiles from plain flat steps.
                if (isFloorTile(tile = tileValue(row, col))) {
                    if (isSlopeTile(tile)) {
                        switch (tile) {
                            case 4:
                            case 5:
                                {
                                    // x is the mover's offset inside its tile column. The surface
                                    // rises one pixel for each pixel to the right: with tile size
                                    // 16, row 3 and offset 5 it lies at 64 - 5 = 59, and the
                                    // vertical velocity is clipped so the mover ends exactly there.
                                    int x = mover.getX() - mover.getX() / camera.getTileSize() * camera.getTileSize();
                                    if (mover.getY() + mover.getVelocityY() >= (row + 1) * camera.getTileSize() - x) {
                                        mover.setVelocityY((row + 1) * camera.getTileSize() - x - mover.getY());
                                        // At offset 0 the slope surface is (row + 1) * tile size,
                                        // which is the first pixel of the next row. The extra -1
                                        // keeps the landing y inside this row: with tile size 16
                                        // and row 3 the mover lands at 63, not 64.
                                        if (mover.getX() % camera.getTileSize() == 0) {
                                            mover.setVelocityY(mover.getVelocityY() - 1);
                                        }
                                        landMover(mover);
                                    }
                                    break;
                                }
                            case 6:
                            case 7:
                                {
                                    int x = mover.getX() - mover.getX() / camera.getTileSize() * camera.getTileSize();
                                    // This is the mirror slope. The surface is at the tile top on
                                    // the left edge and drops by the offset: row 3 with offset 5
                                    // gives 48 + 5 = 53.
                                    if (mover.getY() + mover.getVelocityY() >= row * camera.getTileSize() + x) {
                                        mover.setVelocityY(row * camera.getTileSize() + x - mover.getY());
                                        landMover(mover);
                                    }
                                    break;
                                }
                            case 8:
                                {
                                    int tileLeft = mover.getX() / camera.getTileSize() * camera.getTileSize();
                                    int bias = camera.getGroundOffset();
                                    // The slope applies only past the first groundOffset pixels.
                                    // Nearer the left edge the tile acts as a flat step at (row +
                                    // 1) * tile size - groundOffset.
                                    if (mover.getX() - tileLeft > bias) {
                                        int x = mover.getX() - tileLeft;
                                        if (mover.getY() + mover.getVelocityY() >= (row + 1) * camera.getTileSize() - x) {
                                            mover.setVelocityY((row + 1) * camera.getTileSize() - x - mover.getY());
                                            if (mover.getX() % camera.getTileSize() == 0) {
                                                mover.setVelocityY(mover.getVelocityY() - 1);
                                            }
                                            landMover(mover);
                                        }
                                        break;
                                    }
                                    // The second test catches only a mover that starts at or above
                                    // the step surface. One already below it falls through this
                                    // tile instead of being lifted onto it.
                                    if (mover.getY() + mover.getVelocityY() >= (row + 1) * camera.getTileSize() - camera.getGroundOffset()
                                            && mover.getY() <= (row + 1) * camera.getTileSize() - camera.getGroundOffset()) {
                                        mover.setVelocityY((row + 1) * camera.getTileSize() - camera.getGroundOffset() - mover.getY());
                                        landMover(mover);
                                    }
                                    break;
                                }
                            case 9:
                                {
                                    int tileLeft = mover.getX() / camera.getTileSize() * camera.getTileSize();
                                    int bias = camera.getTileSize() - camera.getGroundOffset();
                                    // Tile size - bias equals groundOffset, so the slope covers
                                    // only the first groundOffset pixels and the rest of the tile
                                    // is a flat step.
                                    if (mover.getX() - tileLeft < camera.getTileSize() - bias) {
                                        int x = mover.getX() - tileLeft;
                                        if (mover.getY() + mover.getVelocityY() >= (row + 1) * camera.getTileSize() - x) {
                                            mover.setVelocityY((row + 1) * camera.getTileSize() - x - mover.getY());
                                            if (mover.getX() % camera.getTileSize() == 0) {
                                                mover.setVelocityY(mover.getVelocityY() - 1);
                                            }
                                            landMover(mover);
                                        }
                                        break;
                                    }
                                    if (mover.getY() + mover.getVelocityY() >= (row + 1) * camera.getTileSize() - camera.getGroundOffset()
                                            && mover.getY() <= (row + 1) * camera.getTileSize() - camera.getGroundOffset()) {
                                        mover.setVelocityY((row + 1) * camera.getTileSize() - camera.getGroundOffset() - mover.getY());
                                        landMover(mover);
                                    }
                                    break;
                                }
                            case 10:
                                {
                                    int tileLeft = mover.getX() / camera.getTileSize() * camera.getTileSize();
                                    int bias = camera.getTileSize() - camera.getGroundOffset();
                                    // The descending slope covers only the last groundOffset
                                    // pixels (offset > tile size - groundOffset). The rest of the
                                    // tile is a flat step.
                                    if (mover.getX() - tileLeft > bias) {
                                        int x = mover.getX() - tileLeft;
                                        if (mover.getY() + mover.getVelocityY() >= row * camera.getTileSize() + x) {
                                            mover.setVelocityY(row * camera.getTileSize() + x - mover.getY());
                                            landMover(mover);
                                        }
                                        break;
                                    }
                                    if (mover.getY() + mover.getVelocityY() >= (row + 1) * camera.getTileSize() - camera.getGroundOffset()
                                            && mover.getY() <= (row + 1) * camera.getTileSize() - camera.getGroundOffset()) {
                                        mover.setVelocityY((row + 1) * camera.getTileSize() - camera.getGroundOffset() - mover.getY());
                                        landMover(mover);
                                    }
                                    break;
                                }
                            case 11:
                                {
                                    int tileLeft = mover.getX() / camera.getTileSize() * camera.getTileSize();
                                    int bias = camera.getGroundOffset();
                                    // The descending slope covers all but the last groundOffset
                                    // pixels, and those last pixels are a flat step.
                                    if (mover.getX() - tileLeft < camera.getTileSize() - bias) {
                                        int x = mover.getX() - tileLeft;
                                        if (mover.getY() + mover.getVelocityY() >= row * camera.getTileSize() + x) {
                                            mover.setVelocityY(row * camera.getTileSize() + x - mover.getY());
                                            landMover(mover);
                                        }
                                        break;
                                    }
                                    if (mover.getY() + mover.getVelocityY() >= (row + 1) * camera.getTileSize() - camera.getGroundOffset()
                                            && mover.getY() <= (row + 1) * camera.getTileSize() - camera.getGroundOffset()) {
                                        mover.setVelocityY((row + 1) * camera.getTileSize() - camera.getGroundOffset() - mover.getY());
                                        landMover(mover);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    } else if (mover.getY() + mover.getVelocityY() >= (row + 1) * camera.getTileSize() - camera.getGroundOffset()
                            && mover.getY() <= (row + 1) * camera.getTileSize() - camera.getGroundOffset()) {
                        mover.setVelocityY((row + 1) * camera.getTileSize() - camera.getGroundOffset() - mover.getY());
                        landMover(mover);
                    }
                }
            }
        }
        // The sideways test below reads getX and getY after this update, so the vertical
        // correction must come first.
        mover.update();
        if (mover.isInactive()) {
            return;
        }
        // Push the mover out of a slope or corner tile it is about to enter sideways.
        int nextX = mover.getX() + mover.getVelocityX();
        int nextY = mover.getY() + mover.getVelocityY();
        int nextCol = nextX / camera.getTileSize();
        int nextRow = nextY / camera.getTileSize();
        int tileLeft = nextCol * camera.getTileSize();
        int tileTop = nextRow * camera.getTileSize();
        switch (tileValue(nextRow, nextCol)) {
            case 4:
            case 5:
            case 8:
                {
                    int tileBottom = tileTop + camera.getTileSize();
                    // Tests the point the mover will reach next. With tileLeft 32, tileBottom 64
                    // and next point (42, 60), 10 across exceeds 4 up, so the point is under the
                    // slope and x is pulled back to 36, where the two distances are equal.
                    if (Math.abs(nextX - tileLeft) > Math.abs(nextY - tileBottom)) {
                        mover.setX(nextX - (Math.abs(nextX - tileLeft) - Math.abs(nextY - tileBottom)));
                        landMover(mover);
                    }
                    break;
                }
            case 6:
            case 7:
            case 11:
                {
                    int tileRight = tileLeft + camera.getTileSize();
                    int tileBottom = tileTop + camera.getTileSize();
                    // This is the mirror case, measured from the tile's right edge, and it pushes
                    // x to the right.
                    if (Math.abs(nextX - tileRight) > Math.abs(nextY - tileBottom)) {
                        mover.setX(nextX + (Math.abs(nextX - tileRight) - Math.abs(nextY - tileBottom)));
                        landMover(mover);
                    }
                    break;
                }
            case 9:
                {
                    int tileBottom = tileTop + camera.getTileSize();
                    // Only the lowest groundOffset pixels of this tile are sloped, so the push
                    // applies only to points within groundOffset of the tile bottom.
                    if (Math.abs(nextY - tileBottom) < camera.getGroundOffset() && Math.abs(nextX - tileLeft) > Math.abs(nextY - tileBottom)) {
                        mover.setX(nextX - (Math.abs(nextX - tileLeft) - Math.abs(nextY - tileBottom)));
                        landMover(mover);
                    }
                    break;
                }
            case 10:
                {
                    int tileRight = tileLeft + camera.getTileSize();
                    int tileBottom = tileTop + camera.getTileSize();
                    if (Math.abs(nextY - tileBottom) < camera.getGroundOffset() && Math.abs(nextX - tileRight) > Math.abs(nextY - tileBottom)) {
                        mover.setX(nextX + (Math.abs(nextX - tileRight) - Math.abs(nextY - tileBottom)));
                        landMover(mover);
                    }
                    break;
                }
            // Snaps just inside the left edge, one pixel above the row's top line, and stops
            // vertical motion. The horizontal velocity is left unchanged.
            case 12:
                mover.setX(nextCol * camera.getTileSize() + 1);
                mover.setY(nextRow * camera.getTileSize() - 1);
                mover.setVelocityY(0);
                landMover(mover);
                break;
            // Snaps to the first pixel of the next column on the row's top line and stops vertical
            // motion.
            case 13:
                mover.setX((nextCol + 1) * camera.getTileSize());
                mover.setY(nextRow * camera.getTileSize());
                mover.setVelocityY(0);
                landMover(mover);
                break;
            default:
                break;
        }
        // Applies the sideways correction made above.
        mover.update();
    }

    /**
     * Shared stop for a missile on any tile contact: horizontal speed becomes 0, the missile is
     * flagged stopped, and its state becomes 3.
     */
    private static void stopMissile(Missile missile) {
        missile.setVelocityX(0);
        missile.setStopped(true);
        missile.setState(3);
    }

    /**
     * Uses the same tile geometry as moveEntity, but any contact stops the missile through
     * stopMissile instead of landing it. Platforms are not checked here.
     */
    public static void moveMissile(Missile missile) {
        if (missile.getVelocityY() < 0) {
            int firstCol;
            int lastCol;
            if (missile.isFacing(2)) {
                firstCol = (missile.getX() - missile.backOffset) / camera.getTileSize();
                lastCol = (missile.getX() - missile.backOffset + missile.bodyWidth) / camera.getTileSize();
            } else if (missile.isFacing(1)) {
                firstCol = (missile.getX() + missile.backOffset - missile.bodyWidth) / camera.getTileSize();
                lastCol = (missile.getX() + missile.backOffset) / camera.getTileSize();
            } else {
                firstCol = lastCol = missile.getX() / camera.getTileSize();
            }
            int topRow = (missile.getY() - missile.height) / camera.getTileSize();
            int nextTopRow = (missile.getY() - missile.height + missile.getVelocityY()) / camera.getTileSize();
            // The scan does not stop at the first hit, and each ceiling hit resets y. The missile
            // is placed height below the tile's bottom edge, without the extra pixel used for
            // movers.
            for (int row = topRow; row >= nextTopRow; row--) {
                for (int col = firstCol; col <= lastCol; col++) {
                    if (tileValue(row, col) == 99) {
                        missile.setY((row + 1) * camera.getTileSize() + missile.height);
                        missile.setVelocityY(0);
                        missile.setState(3);
                    }
                }
            }
        } else {
            int col = missile.getX() / camera.getTileSize();
            int firstRow = missile.getY() / camera.getTileSize();
            int lastRow = (missile.getY() + missile.getVelocityY()) / camera.getTileSize();
            for (int row = firstRow; row <= lastRow; row++) {
                int tile;
                if (isFloorTile(tile = tileValue(row, col))) {
                    if (isSlopeTile(tile)) {
                        switch (tile) {
                            case 4:
                            case 5:
                                {
                                    int x = missile.getX() - missile.getX() / camera.getTileSize() * camera.getTileSize();
                                    if (missile.getY() + missile.getVelocityY() >= (row + 1) * camera.getTileSize() - x) {
                                        missile.setVelocityY((row + 1) * camera.getTileSize() - x - missile.getY());
                                        if (missile.getX() % camera.getTileSize() == 0) {
                                            missile.setVelocityY(missile.getVelocityY() - 1);
                                        }
                                        stopMissile(missile);
                                    }
                                    break;
                                }
                            case 6:
                            case 7:
                                {
                                    int x = missile.getX() - missile.getX() / camera.getTileSize() * camera.getTileSize();
                                    if (missile.getY() + missile.getVelocityY() >= row * camera.getTileSize() + x) {
                                        missile.setVelocityY(row * camera.getTileSize() + x - missile.getY());
                                        stopMissile(missile);
                                    }
                                    break;
                                }
                            case 8:
                                {
                                    int tileLeft = missile.getX() / camera.getTileSize() * camera.getTileSize();
                                    int bias = camera.getGroundOffset();
                                    if (missile.getX() - tileLeft > bias) {
                                        int x = missile.getX() - tileLeft;
                                        if (missile.getY() + missile.getVelocityY() >= (row + 1) * camera.getTileSize() - x) {
                                            missile.setVelocityY((row + 1) * camera.getTileSize() - x - missile.getY());
                                            if (missile.getX() % camera.getTileSize() == 0) {
                                                missile.setVelocityY(missile.getVelocityY() - 1);
                                            }
                                            stopMissile(missile);
                                        }
                                        break;
                                    }
                                    // This test uses a strict <, so a missile already resting
                                    // exactly on the step surface is not stopped again. moveEntity
                                    // uses <= at the same point.
                                    if (missile.getY() + missile.getVelocityY() >= (row + 1) * camera.getTileSize() - camera.getGroundOffset()
                                            && missile.getY() < (row + 1) * camera.getTileSize() - camera.getGroundOffset()) {
                                        missile.setVelocityY((row + 1) * camera.getTileSize() - camera.getGroundOffset() - missile.getY());
                                        stopMissile(missile);
                                    }
                                    break;
                                }
                            case 9:
                                {
                                    int tileLeft = missile.getX() / camera.getTileSize() * camera.getTileSize();
                                    int bias = camera.getTileSize() - camera.getGroundOffset();
                                    if (missile.getX() - tileLeft < camera.getTileSize() - bias) {
                                        int x = missile.getX() - tileLeft;
                                        if (missile.getY() + missile.getVelocityY() >= (row + 1) * camera.getTileSize() - x) {
                                            missile.setVelocityY((row + 1) * camera.getTileSize() - x - missile.getY());
                                            if (missile.getX() % camera.getTileSize() == 0) {
                                                missile.setVelocityY(missile.getVelocityY() - 1);
                                            }
                                            stopMissile(missile);
                                        }
                                        break;
                                    }
                                    if (missile.getY() + missile.getVelocityY() >= (row + 1) * camera.getTileSize() - camera.getGroundOffset()
                                            && missile.getY() < (row + 1) * camera.getTileSize() - camera.getGroundOffset()) {
                                        missile.setVelocityY((row + 1) * camera.getTileSize() - camera.getGroundOffset() - missile.getY());
                                        stopMissile(missile);
                                    }
                                    break;
                                }
                            case 10:
                                {
                                    int tileLeft = missile.getX() / camera.getTileSize() * camera.getTileSize();
                                    int bias = camera.getTileSize() - camera.getGroundOffset();
                                    if (missile.getX() - tileLeft > bias) {
                                        int x = missile.getX() - tileLeft;
                                        if (missile.getY() + missile.getVelocityY() >= row * camera.getTileSize() + x) {
                                            missile.setVelocityY(row * camera.getTileSize() + x - missile.getY());
                                            stopMissile(missile);
                                        }
                                        break;
                                    }
                                    if (missile.getY() + missile.getVelocityY() >= (row + 1) * camera.getTileSize() - camera.getGroundOffset()
                                            && missile.getY() < (row + 1) * camera.getTileSize() - camera.getGroundOffset()) {
                                        missile.setVelocityY((row + 1) * camera.getTileSize() - camera.getGroundOffset() - missile.getY());
                                        stopMissile(missile);
                                    }
                                    break;
                                }
                            case 11:
                                {
                                    int tileLeft = missile.getX() / camera.getTileSize() * camera.getTileSize();
                                    int bias = camera.getGroundOffset();
                                    if (missile.getX() - tileLeft < camera.getTileSize() - bias) {
                                        int x = missile.getX() - tileLeft;
                                        if (missile.getY() + missile.getVelocityY() >= row * camera.getTileSize() + x) {
                                            missile.setVelocityY(row * camera.getTileSize() + x - missile.getY());
                                            stopMissile(missile);
                                        }
                                        break;
                                    }
                                    if (missile.getY() + missile.getVelocityY() >= (row + 1) * camera.getTileSize() - camera.getGroundOffset()
                                            && missile.getY() < (row + 1) * camera.getTileSize() - camera.getGroundOffset()) {
                                        missile.setVelocityY((row + 1) * camera.getTileSize() - camera.getGroundOffset() - missile.getY());
                                        stopMissile(missile);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    } else if (missile.getY() + missile.getVelocityY() >= (row + 1) * camera.getTileSize() - camera.getGroundOffset()
                            && missile.getY() < (row + 1) * camera.getTileSize() - camera.getGroundOffset()) {
                        missile.setVelocityY((row + 1) * camera.getTileSize() - camera.getGroundOffset() - missile.getY());
                        stopMissile(missile);
                    }
                }
            }
        }
        // An inactive missile is updated and skips the sideways test. On the active path this
        // method never calls update.
        if (missile.isInactive()) {
            missile.update();
            return;
        }
        int nextX = missile.getX() + missile.getVelocityX();
        int nextY = missile.getY() + missile.getVelocityY();
        int nextCol = nextX / camera.getTileSize();
        int nextRow = nextY / camera.getTileSize();
        int tileLeft = nextCol * camera.getTileSize();
        int tileTop = nextRow * camera.getTileSize();
        switch (tileValue(nextRow, nextCol)) {
            case 4:
            case 5:
            case 8:
                {
                    int tileBottom = tileTop + camera.getTileSize();
                    if (Math.abs(nextX - tileLeft) > Math.abs(nextY - tileBottom)) {
                        missile.setX(nextX - (Math.abs(nextX - tileLeft) - Math.abs(nextY - tileBottom)));
                        stopMissile(missile);
                        // Returns right after stopping, so no later check moves the missile again
                        // in this call.
                        return;
                    }
                    break;
                }
            case 6:
            case 7:
            case 11:
                {
                    int tileRight = tileLeft + camera.getTileSize();
                    int tileBottom = tileTop + camera.getTileSize();
                    if (Math.abs(nextX - tileRight) > Math.abs(nextY - tileBottom)) {
                        missile.setX(nextX + (Math.abs(nextX - tileRight) - Math.abs(nextY - tileBottom)));
                        stopMissile(missile);
                        return;
                    }
                    break;
                }
            case 9:
                {
                    int tileBottom = tileTop + camera.getTileSize();
                    if (Math.abs(nextY - tileBottom) < camera.getGroundOffset() && Math.abs(nextX - tileLeft) > Math.abs(nextY - tileBottom)) {
                        missile.setX(nextX - (Math.abs(nextX - tileLeft) - Math.abs(nextY - tileBottom)));
                        stopMissile(missile);
                        return;
                    }
                    break;
                }
            case 10:
                {
                    int tileRight = tileLeft + camera.getTileSize();
                    int tileBottom = tileTop + camera.getTileSize();
                    if (Math.abs(nextY - tileBottom) < camera.getGroundOffset() && Math.abs(nextX - tileRight) > Math.abs(nextY - tileBottom)) {
                        missile.setX(nextX + (Math.abs(nextX - tileRight) - Math.abs(nextY - tileBottom)));
                        stopMissile(missile);
                        return;
                    }
                    break;
                }
            case 12:
                missile.setX(nextCol * camera.getTileSize() + 1);
                missile.setY(nextRow * camera.getTileSize() - 1);
                missile.setVelocityY(0);
                stopMissile(missile);
                return;
            case 13:
                missile.setX((nextCol + 1) * camera.getTileSize());
                missile.setY(nextRow * camera.getTileSize());
                missile.setVelocityY(0);
                stopMissile(missile);
                break;
            default:
                break;
        }
    }

    /**
     * Moves only the player. x is clamped so the player's half-width stays inside the camera
     * limits and then inside the map. The map clamp runs last, so it wins when the two disagree.
     */
    private static void clampPlayer(boolean lockCamera) {
        if (player.getX() - (player.bodyWidth >> 1) < Camera.getMinX()) {
            player.setX(Camera.getMinX() + (player.bodyWidth >> 1));
        }
        if (player.getX() + (player.bodyWidth >> 1) > Camera.getMaxX()) {
            player.setX(Camera.getMaxX() - (player.bodyWidth >> 1));
        }
        if (player.getX() - (player.bodyWidth >> 1) < 0) {
            player.setX(player.bodyWidth >> 1);
        }
        if (player.getX() + (player.bodyWidth >> 1) > camera.getMapWidth()) {
            player.setX(camera.getMapWidth() - (player.bodyWidth >> 1));
        }
        // Every row the body spans, from the foot row up to the head row, is checked against the
        // single column at the leading edge.
        int footRow = player.getY() / camera.getTileSize();
        int headRow = (player.getY() - player.height) / camera.getTileSize();
        switch (player.getDirection()) {
            case 1:
                {
                    int col;
                    if (player.isFacing(1)) {
                        col = (player.getX() - player.backOffset) / camera.getTileSize();
                    } else {
                        col = (player.getX() + player.backOffset - player.bodyWidth) / camera.getTileSize();
                    }
                    for (int row = footRow; row >= headRow; row--) {
                        // Tile 99 is a full wall. The player is pushed one pixel past the column's
                        // right edge, adjusted by facing, and the scan stops.
                        if (tileValue(row, col) == 99) {
                            if (player.isFacing(2)) {
                                player.setX((col + 1) * camera.getTileSize() + player.backOffset + 1);
                                return;
                            }
                            player.setX((col + 1) * camera.getTileSize() + player.bodyWidth - player.backOffset + 1);
                            return;
                        }
                        // Tile 2 blocks only while the feet are below its step surface; a player
                        // at or above that surface stands on it. There is no return, so the rows
                        // above are still checked.
                        if (tileValue(row, col) == 2 && player.getY() > (row + 1) * camera.getTileSize() - camera.getGroundOffset()) {
                            if (player.isFacing(2)) {
                                player.setX((col + 1) * camera.getTileSize() + player.backOffset + 1);
                            } else {
                                player.setX((col + 1) * camera.getTileSize() + player.bodyWidth - player.backOffset + 1);
                            }
                        }
                    }
                    break;
                }
            case 2:
                {
                    int col;
                    if (player.isFacing(1)) {
                        col = (player.getX() - player.backOffset + player.bodyWidth) / camera.getTileSize();
                    } else {
                        col = (player.getX() + player.backOffset) / camera.getTileSize();
                    }
                    for (int row = footRow; row >= headRow; row--) {
                        // This is the mirror of the case above: the player is pushed one pixel
                        // left of the column, and the scan stops.
                        if (tileValue(row, col) == 99) {
                            if (player.isFacing(2)) {
                                player.setX(col * camera.getTileSize() - player.bodyWidth + player.backOffset - 1);
                                return;
                            }
                            player.setX(col * camera.getTileSize() - player.backOffset - 1);
                            return;
                        }
                        if (tileValue(row, col) == 2 && player.getY() > (row + 1) * camera.getTileSize() - camera.getGroundOffset()) {
                            if (player.isFacing(2)) {
                                player.setX(col * camera.getTileSize() - player.bodyWidth + player.backOffset - 1);
                            } else {
                                player.setX(col * camera.getTileSize() - player.backOffset - 1);
                            }
                        }
                    }
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Does nothing while there is no focus entity.
     */
    private void centerOnFocus() {
        if (GameStage.focusEntity != null) {
            computeViewBounds(GameStage.focusEntity.getX(), GameStage.focusEntity.getY());
        }
    }

    /**
     * Keeps the old mode in prevCameraMode before replacing it.
     */
    private static void setCameraMode(int newMode) {
        prevCameraMode = cameraMode;
        cameraMode = newMode;
    }

    /**
     * focusEntity is assigned even when focus is null, and then the mode stays unchanged.
     * deferReveal selects mode 3, otherwise mode 1.
     */
    private void setFocus(final Mover focus, final boolean deferReveal) {
        if ((GameStage.focusEntity = focus) != null) {
            setCameraMode(deferReveal ? 3 : 1);
        }
    }

    /**
     * Clamps the center so a 320x240 view stays inside the map. For a 1000x600 map and focus (50,
     * 580), the center becomes (160, 480) and viewRect becomes [0, 360, 320, 600].
     */
    private static void computeViewBounds(int x, int y) {
        if (y < 120) {
            y = 120;
        } else if (y > camera.getMapHeight() - 120) {
            y = camera.getMapHeight() - 120;
        }
        if (x < 160) {
            x = 160;
        } else if (x > camera.getMapWidth() - 160) {
            x = camera.getMapWidth() - 160;
        }
        // A map at most 160 wide is centered on half its width, overriding the clamp above. The
        // height is also compared against 160.
        if (camera.getMapWidth() <= 160) {
            x = camera.getMapWidth() >> 1;
        }
        if (camera.getMapHeight() <= 160) {
            y = camera.getMapHeight() >> 1;
        }
        // viewLeft and viewTop hold the top-left corner of the view.
        viewLeft = x - 160;
        viewTop = y - 120;
        // Each rect is laid out as left, top, right, bottom. The wide rect is twice the view size,
        // and the outer rect adds two tiles on each side. All three arrays must be allocated
        // before this call.
        GameStage.viewRect[0] = x - 160;
        GameStage.viewRect[1] = y - 120;
        GameStage.viewRect[2] = x + 160;
        GameStage.viewRect[3] = y + 120;
        GameStage.wideViewRect[0] = x - 320;
        GameStage.wideViewRect[1] = y - 240;
        GameStage.wideViewRect[2] = x + 320;
        GameStage.wideViewRect[3] = y + 240;
        GameStage.outerViewRect[0] = GameStage.viewRect[0] - (camera.getTileSize() << 1);
        GameStage.outerViewRect[1] = GameStage.viewRect[1] - (camera.getTileSize() << 1);
        GameStage.outerViewRect[2] = GameStage.viewRect[2] + (camera.getTileSize() << 1);
        GameStage.outerViewRect[3] = GameStage.viewRect[3] + (camera.getTileSize() << 1);
    }

    private void updateCamera(Mover mover) {
        switch (cameraMode) {
            case 1:
                centerOnFocus();
                camera.focusOn(mover.getX(), mover.getY(), true, true, mover.hasFlag(2));
                return;
            case 2:
                {
                    int[] distances = new int[8];
                    // step the view centre five times towards the target, picking the closest of the eight neighbours
                    for (int repeatStep = 4; repeatStep > -1; repeatStep--) {
                        distances[0] = Math.abs(panTargetX - (panX - panStep)) + Math.abs(panTargetY - panY);
                        distances[1] = Math.abs(panTargetX - (panX + panStep)) + Math.abs(panTargetY - panY);
                        distances[2] = Math.abs(panTargetX - panX) + Math.abs(panTargetY - (panY - panStep));
                        distances[3] = Math.abs(panTargetX - panX) + Math.abs(panTargetY - (panY + panStep));
                        distances[4] = Math.abs(panTargetX - (panX - panStep)) + Math.abs(panTargetY - (panY - panStep));
                        distances[5] = Math.abs(panTargetX - (panX - panStep)) + Math.abs(panTargetY - (panY + panStep));
                        distances[6] = Math.abs(panTargetX - (panX + panStep)) + Math.abs(panTargetY - (panY + panStep));
                        distances[7] = Math.abs(panTargetX - (panX + panStep)) + Math.abs(panTargetY - (panY - panStep));
                        int best = 0;
                        // The scan runs from index 7 down and replaces only on a strictly smaller
                        // distance. On a tie, index 0 wins if it is among the minima; otherwise
                        // the highest tied index wins, so diagonals beat straight moves.
                        for (int candidate = distances.length - 1; candidate >= 0; candidate--) {
                            if (distances[candidate] < distances[best]) {
                                best = candidate;
                            }
                        }
                        switch (best) {
                            case 0:
                                panX -= panStep;
                                break;
                            case 1:
                                panX += panStep;
                                break;
                            case 2:
                                panY -= panStep;
                                break;
                            case 3:
                                panY += panStep;
                                break;
                            case 4:
                                panX -= panStep;
                                panY -= panStep;
                                break;
                            case 5:
                                panX -= panStep;
                                panY += panStep;
                                break;
                            case 6:
                                panX += panStep;
                                panY += panStep;
                                break;
                            case 7:
                                panX += panStep;
                                panY -= panStep;
                                break;
                            default:
                                break;
                        }
                    }
                    computeViewBounds(panX, panY);
                    camera.moveBy(viewLeft - Camera.getScrollX(), viewTop - Camera.getScrollY());
                    // Arrival means both axes are closer than one step. Only then does the
                    // previous mode come back and the scroll and input state end. Until then this
                    // mode keeps running on every call.
                    if (Math.abs(panX - panTargetX) < panStep && Math.abs(panY - panTargetY) < panStep) {
                        setCameraMode(prevCameraMode);
                        screen.resumeScript();
                        screen.setScriptOverlay(0);
                    }
                    break;
                }
            case 3:
                centerOnFocus();
                break;
            default:
                return;
        }
        // Only modes 2 and 3 reach this scroll. Mode 1 and unknown modes return earlier, and mode
        // 2 has already scrolled to the same point above.
        camera.moveBy(viewLeft - Camera.getScrollX(), viewTop - Camera.getScrollY());
    }

    private static void landMover(Mover mover) {
        mover.setAction(0);
        mover.setVisible(true);
        mover.update();
    }

    private static void stopClimbing(Mover mover) {
        mover.setClimbing(false);
        mover.update();
    }

    private static boolean isFloorTile(int tile) {
        switch (tile) {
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
            case 31:
            case 32:
                return true;
            default:
                return false;
        }
    }

    private static boolean isSlopeTile(int tile) {
        switch (tile) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            default:
                return false;
        }
    }

    private static boolean isLadderTile(int tile) {
        switch (tile) {
            case 31:
            case 32:
            case 33:
                return true;
            default:
                return false;
        }
    }

    /**
     * The pixel position plus the offset is turned into a tile and clamped into the grid.
     * Positions off the map therefore read the nearest edge tile. With 16-pixel tiles, x = 40
     * gives column 2. Note that getTile takes row first.
     */
    public static int tileAt(Mover mover, int offsetX, int offsetY) {
        int col = (mover.getX() + offsetX) / camera.getTileSize();
        int row = (mover.getY() + offsetY) / camera.getTileSize();
        int clampedCol = col < 0 ? 0 : col;
        if (clampedCol >= camera.getColumns()) {
            clampedCol = camera.getColumns() - 1;
        }
        int clampedRow = row < 0 ? 0 : row;
        if (clampedRow >= camera.getRows()) {
            clampedRow = camera.getRows() - 1;
        }
        return camera.getTile(clampedRow, clampedCol);
    }

    private static int tileValue(int row, int col) {
        return camera.getTile(row, col);
    }

    public final void incrementIdle() {
        this.idleTicks++;
    }

    /**
     * The ten most recent keys are kept with the newest at the last index. After more than five
     * idle ticks the whole history is replaced by a filler value, so old keys cannot combine with
     * new ones.
     */
    public final void pushRecentKey(int key) {
        boolean reset = this.idleTicks > 5;
        if (reset) {
            // after a pause in input the history is cleared
            for (int i = 0; i < this.recentKeys.length; i++) {
                this.recentKeys[i] = 268435455;
            }
        } else {
            // The history shifts one place toward index 0, dropping the oldest key.
            for (int i = 0; i < this.recentKeys.length - 1; i++) {
                this.recentKeys[i] = this.recentKeys[i + 1];
            }
        }
        this.recentKeys[this.recentKeys.length - 1] = key;
        this.idleTicks = 0;
    }

    public static boolean handleScriptEvent(int eventId, int step) {
        switch (eventId) {
            case 14:
                switch (step) {
                    case 2:
                        screen.showMessage(17, true);
                        return true;
                    case 3:
                        screen.showMessage(18, true);
                        return true;
                    case 4:
                        instance.advanceFrame();
                        return true;
                    default:
                        return false;
                }
            case 15:
                switch (step) {
                    case 2:
                        screen.showMessage(9, true);
                        return true;
                    case 3:
                        screen.showMessage(10, true);
                        return true;
                    case 4:
                        instance.advanceFrame();
                        return true;
                    default:
                        return false;
                }
            case 16:
                // Only level 9 handles this event. A step other than 2 to 4 falls through to the
                // default and reports the event as unhandled.
                switch (levelId) {
                    case 9:
                        switch (step) {
                            case 2:
                                screen.showMessage(24, true);
                                return true;
                            case 3:
                                screen.showMessage(25, true);
                                return true;
                            case 4:
                                instance.advanceFrame();
                                return true;
                        }
                    default:
                        return false;
                }
            case 17:
                switch (step) {
                    case 0:
                        switch (levelId) {
                            case 2:
                                screen.showMessage(6, true);
                                return true;
                            case 5:
                                screen.showMessage(13, true);
                                return true;
                            case 10:
                                screen.showMessage(28, true);
                                return true;
                            default:
                                return false;
                        }
                    case 1:
                        switch (levelId) {
                            case 2:
                                screen.showMessage(7, true);
                                // The boss fight flag is cleared only on the message that ends
                                // the level 2 sequence.
                                bossFight = false;
                                return true;
                            case 5:
                                screen.showMessage(14, true);
                                return true;
                            case 10:
                                screen.showMessage(29, true);
                                return true;
                            default:
                                return false;
                        }
                    case 3:
                        switch (levelId) {
                            case 5:
                                screen.showMessage(15, true);
                                bossFight = false;
                                return true;
                            case 10:
                                Camera.setScrollLimits(0, camera.getMapWidth());
                                bossFight = false;
                                GameScreen.playMusic(8);
                                setPaused(true);
                                instance.autoSave();
                                startClearSign();
                                return true;
                            default:
                                return false;
                        }
                    case 4:
                        switch (levelId) {
                            case 5:
                                Camera.setScrollLimits(0, camera.getMapWidth());
                                bossFight = false;
                                GameScreen.playMusic(6);
                                startClearSign();
                                setPaused(true);
                                instance.autoSave();
                                return true;
                            default:
                                return false;
                        }
                    default:
                        return false;
                }
            case 18:
                switch (levelId) {
                    case 8:
                        switch (step) {
                            case 1:
                                bossFight = false;
                                setPaused(true);
                                // groupId is taken from eventId, which is always 18 in this branch.
                                int groupId = eventId;
                                if (triggers != null) {
                                    for (int i = 0; i < triggers.length; i++) {
                                        // objects of this group carry an event code of -(group * 1000 + n)
                                        if (triggers[i] != null && triggers[i].isState(1) && triggers[i].target <= -1000 && Math.abs(triggers[i].target) / 1000 == groupId) {
                                            startClearSign();
                                            triggers[i].setActive(true);
                                        }
                                    }
                                }
                                GameScreen.playMusic(7);
                                return true;
                            case 2:
                                screen.showMessage(21, true);
                                return true;
                            case 3:
                                screen.showMessage(22, true);
                                return true;
                            default:
                                return false;
                        }
                    case 12:
                        switch (step) {
                            case 2:
                                screen.showMessage(32, true);
                                return true;
                            case 3:
                                screen.showMessage(33, true);
                                return true;
                            case 4:
                                bossFight = false;
                                spawnEffect(21, 1880, 320);
                                startClearSign();
                                setPaused(true);
                                GameScreen.playMusic(4);
                                return true;
                        }
                    // Level 12 steps other than 2 to 4 fall through to here and report unhandled.
                    default:
                        return false;
                }
            case 19:
                switch (levelId) {
                    case 12:
                        switch (step) {
                            case 2:
                                screen.showMessage(35, true);
                                return true;
                            case 3:
                                screen.showMessage(36, true);
                                return true;
                            case 4:
                                bossFight = false;
                                gameFinished = true;
                                screen.sceneManager.queueState(8);
                                return true;
                            // On level 12 every other step counts as handled, unlike the other events.
                            default:
                                return true;
                        }
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    public final void noop() {
    }

    public static void startShake(int value) {
        shakeMode = 1;
        shakeAmplitude = 4;
        shakeTick = 1;
    }

    public static Player getPlayerData() {
        return player;
    }

    /**
     * The seven values come back in the same order saveState wrote them: year, month (1-based),
     * day, hour, minute, second, weekday. The keys step by 256, from 7220 to 8756.
     */
    public static int[] loadTimestamp(int slot) {
        int[] stamp = new int[7];
        stamp[0] = Device.readInt(7220, slot);
        stamp[1] = Device.readInt(7476, slot);
        stamp[2] = Device.readInt(7732, slot);
        stamp[3] = Device.readInt(7988, slot);
        stamp[4] = Device.readInt(8244, slot);
        stamp[5] = Device.readInt(8500, slot);
        stamp[6] = Device.readInt(8756, slot);
        return stamp;
    }

    public static int loadStage(int slot) {
        return Device.readInt(6708, slot);
    }

    public final void loadSaveSlots() {
        for (int slot = 0; slot < 3; slot++) {
            this.saveSlots[slot] = (byte) Device.readInt(113, slot);
        }
    }

    public static void storeSaveSlot(int slot) {
        // The value here is the slot number, stored at index 3 of key 113. loadSaveSlots reads
        // only indices 0 to 2 of that key.
        Device.writeInt(slot, 113, 3);
    }

    /**
     * Only indices 1 to 20 are looked up. Any other index, or a missing flag array, counts as set.
     */
    private boolean isFlagSet(int index) {
        if (this.flagBits == null) {
            return true;
        }
        if (index >= 1 && index <= 20) {
            return this.flagBits[index] > 0;
        }
        return true;
    }

    /**
     * Writes are dropped silently when there is no flag array or the index is outside 1 to 20.
     */
    private void setFlag(int index, int value) {
        if (this.flagBits == null) {
            return;
        }
        if (index >= 1 && index <= 20) {
            this.flagBits[index] = (byte) value;
        }
    }

    public final byte[] getSaveSlots() {
        return this.saveSlots;
    }

    /**
     * Slots are empty when none of the three holds a value above zero.
     */
    public final boolean isSaveSlotsEmpty() {
        for (int i = 0; i < 3; i++) {
            if (this.saveSlots[i] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flags get a fresh 20-byte array and the player a fresh object. This reset is what makes the
     * flag array non-null, which isFlagSet and setFlag depend on.
     */
    public final void resetGame() {
        GameScreen.resetAudio();
        GameScreen.stopAll();
        this.pendingEvent = -1;
        stageCleared = false;
        clearSignTime = 0;
        levelId = 0;
        this.flagBits = null;
        this.flagBits = new byte[20];
        player = null;
        player = new Player();
        activeBoss = null;
    }

    public final void saveState(int slot) {
        // A slot is marked used only when it is still 0, so a used marker is never overwritten by
        // this method. Only slots 0 to 2 have a slot byte; higher slots still write every other
        // field.
        if (slot < 3 && this.saveSlots[slot] == 0) {
            this.saveSlots[slot] = 1;
        }
        for (int i = 0; i < 1 && slot <= 2; i++) {
            Device.writeInt(this.saveSlots[slot], 113, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(stageCleared ? 1 : 0, 1201, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(time, 3828, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(player.getX(), 4084, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(player.getY(), 4340, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(checkpointX, 4596, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(checkpointY, 4852, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(player.getLives(), 5108, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(player.energy, 5364, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(player.getMaxHealth(), 5620, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(player.getHealth(), 5876, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(player.level, 6132, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(player.gold, 6388, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(player.extraMode ? 1 : 0, 6641, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(levelId, 6708, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(subLevel, 6964, slot + 0);
        }
        for (int flag = 0; flag < 20; flag++) {
            // Flag and item entries are interleaved with a stride of 4, so slot s uses records s,
            // s+4, s+8 and so on. Slots 0 to 3 never overlap: slot 1, flag 3 lands at 1 + 12 = 13.
            // Flag 0 is always written as -1 because only indices from 1 are kept.
            Device.writeInt(this.flagBits == null ? -1 : (flag < 1 || flag > 20) ? -1 : this.flagBits[flag], 9009, slot + (flag << 2));
        }
        for (int item = 0; item < 40; item++) {
            Device.writeInt(itemFlags[item], 1265, slot + (item << 2));
        }
        Calendar calendar = Calendar.getInstance();
        // The Calendar fields are year, month, day of month, hour of day, minute, second and day
        // of week. Month is 0-based in Calendar, hence +1, so March is stored as 3. loadTimestamp
        // reads them back in the same order.
        int[] stamp = {calendar.get(1), calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13), calendar.get(7)};
        for (int i = 0; i < 1; i++) {
            Device.writeInt(stamp[0], 7220, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(stamp[1], 7476, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(stamp[2], 7732, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(stamp[3], 7988, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(stamp[4], 8244, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(stamp[5], 8500, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            Device.writeInt(stamp[6], 8756, slot + 0);
        }
        // Playback resumes before the data is committed. loadState stops playback but never
        // resumes it.
        GameScreen.resumeAll();
        Device.commit();
    }

    /**
     * The player must already exist (resetGame creates it) and itemFlags must hold at least 40
     * entries. The slot byte at key 113 is not read here; loadSaveSlots handles it.
     */
    public final void loadState(int slot) {
        GameScreen.stopAll();
        for (int i = 0; i < 1; i++) {
            stageCleared = Device.readInt(1201, slot + 0) == 1;
        }
        for (int i = 0; i < 1; i++) {
            time = Device.readInt(3828, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            player.setX(Device.readInt(4084, slot + 0));
        }
        for (int i = 0; i < 1; i++) {
            player.setY(Device.readInt(4340, slot + 0));
        }
        for (int i = 0; i < 1; i++) {
            checkpointX = Device.readInt(4596, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            checkpointY = Device.readInt(4852, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            player.setLives(Device.readInt(5108, slot + 0));
        }
        for (int i = 0; i < 1; i++) {
            player.energy = Device.readInt(5364, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            player.setMaxHealth(Device.readInt(5620, slot + 0));
        }
        for (int i = 0; i < 1; i++) {
            player.setHealth(Device.readInt(5876, slot + 0));
        }
        for (int i = 0; i < 1; i++) {
            player.level = Device.readInt(6132, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            player.gold = Device.readInt(6388, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            // unlockAll forces extra mode on whatever the slot holds.
            player.setExtraMode(GameScreen.unlockAll || Device.readInt(6641, slot + 0) == 1);
        }
        for (int i = 0; i < 1; i++) {
            levelId = Device.readInt(6708, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            subLevel = Device.readInt(6964, slot + 0);
        }
        for (int i = 0; i < 1; i++) {
            levelId = Device.readInt(6708, slot + 0);
        }
        for (int flag = 0; flag < 20; flag++) {
            // The read uses the same stride-4 layout as saveState. setFlag ignores index 0 and any
            // call made while flagBits is null.
            setFlag(flag, Device.readInt(9009, slot + (flag << 2)));
        }
        for (int item = 0; item < 40; item++) {
            itemFlags[item] = Device.readInt(1265, slot + (item << 2));
        }
    }

    /**
     * Starts the sign shown once a fight or stage is cleared: the looping animation of image group
     * 69 (five cells, one pass per 60 ticks) is drawn at (256, 104) for the next 36 frames, which
     * clearSignTime counts down.
     */
    private static void startClearSign() {
        clearSignTime = 36;
        transition = new Transition(true);
        transition.setDuration(60);
        transition.configure(69, 5);
    }

    /**
     * Bonus mode alone is not enough; waveBannerTime must also be above zero.
     */
    public static boolean isWaveBannerShowing() {
        return isBonusMode() && waveBannerTime > 0;
    }

    public final void startBonusGame() {
        GameScreen.setScreen(6);
        mode = 1;
        stageStep = 0;
        stageTick = 0;
        // The first level-table row gives the arena's level, and its second entry is the scene
        // offset within that level.
        int[] pos = levelTable[0];
        // The arena's level, so its spawner runs. subLevel 0 makes enterAt start the clock from 0
        // and refill health; the scene entered is still pos[1].
        levelId = pos[0];
        subLevel = 0;
        enterAt(Hud.worldOf(levelTable[0][0]), Hud.sceneBase(levelTable[0][0]) + pos[1], -1);
    }

    /**
     * platforms is sized by platformCount, so platformCount must be at least the number of objects of type
     * 13 or 18 in the camera's object table. When it is zero or less, the previous effects are
     * kept.
     */
    private static void buildPlatforms() {
        if (platformCount <= 0) {
            return;
        }
        platforms = new Effect[platformCount];
        int[][] objects = camera.getObjects();
        int platformIndex = 0;
        for (int objectIndex = 0; objectIndex < camera.getObjectCount(); objectIndex++) {
            if (objects[objectIndex][2] == 13 || objects[objectIndex][2] == 18) {
                int effectType = 0;
                int effectData = 0;
                switch (objects[objectIndex][2]) {
                    case 13:
                        // Type 13 packs the effect kind in the thousands and its data below them:
                        // 2005 gives kind 2 with data 5. Type 18 is always kind 1 with data 0.
                        effectType = objects[objectIndex][3] / 1000;
                        effectData = objects[objectIndex][3] % 1000;
                        break;
                    case 18:
                        effectType = 1;
                        effectData = 0;
                        break;
                    default:
                        break;
                }
                platforms[platformIndex] = new Effect();
                platforms[platformIndex].setType(effectType);
                platforms[platformIndex].setDirection(objects[objectIndex][4] + 1);
                switch (effectType) {
                    case 1:
                        platforms[platformIndex].setRange(effectData);
                        break;
                    case 2:
                        platforms[platformIndex].setPace(effectData);
                        break;
                    default:
                        break;
                }
                // The kind is set before the offsets are read, since the offsets come from the
                // effect itself.
                platforms[platformIndex].setPosition(objects[objectIndex][0] + platforms[platformIndex].getOffsetX(), objects[objectIndex][1] + platforms[platformIndex].getOffsetY());
                platforms[platformIndex].setState(2);
                platformIndex += 1;
            }
        }
    }

    /**
     * The queue is created on first use. Removing from a queue that was never created does
     * nothing.
     */
    public static void addCreature(Sprite creature) {
        if (creatures == null) {
            creatures = new EventQueue();
        }
        creatures.add(creature);
    }

    public static void removeCreature(Sprite creature) {
        if (creatures == null) {
            return;
        }
        creatures.remove(creature);
    }

    /**
     * This returns true when at least one visible, collectable item is left, whether or not the
     * player touched it. Null returns false. Status 18 returns true without collecting anything.
     */
    private static boolean applyItemEffects(Item[] items) {
        if (items == null) {
            return false;
        }
        if (player.isState(18)) {
            return true;
        }
        boolean anyVisible = false;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && !items[i].isState(4) && items[i].isVisible()) {
                anyVisible = true;
                if (player.touches(items[i])) {
                    switch (items[i].getType()) {
                        case 1:
                            instance.queueAction(10);
                            player.changeHealth(1);
                            player.spawnEffect(player, 10, 0, 0);
                            GameScreen.playSound(6);
                            // Only kinds 1 to 4 record their slot in itemFlags, so only these stay
                            // collected across saves. Coins and kind 5 do not.
                            if (items[i].slot >= 0) {
                                itemFlags[items[i].slot] = 1;
                                break;
                            } else {
                                break;
                            }
                        case 2:
                            instance.queueAction(11);
                            // The maximum life rises by one and life is refilled to the new
                            // maximum.
                            player.setMaxHealth(player.getMaxHealth() + 1);
                            player.setHealth(player.getMaxHealth());
                            player.spawnEffect(player, 10, 0, 0);
                            GameScreen.playSound(5);
                            if (items[i].slot >= 0) {
                                itemFlags[items[i].slot] = 1;
                                break;
                            } else {
                                break;
                            }
                        case 3:
                            instance.queueAction(12);
                            player.addLives(1);
                            player.spawnEffect(player, 10, 0, 0);
                            player.spawnPopup(player, 12, 0, -player.height / 2, 64, 40, new int[]{items[i].getType()});
                            GameScreen.playSound(5);
                            if (items[i].slot >= 0) {
                                itemFlags[items[i].slot] = 1;
                                break;
                            } else {
                                break;
                            }
                        case 4:
                            instance.queueAction(1);
                            player.addWaterballs(1);
                            player.spawnEffect(player, 11, 0, -player.height / 2);
                            player.spawnPopup(player, 12, 0, -player.height / 2, 170, 7, new int[]{4, 1});
                            GameScreen.playSound(4);
                            if (items[i].slot >= 0) {
                                itemFlags[items[i].slot] = 1;
                                break;
                            } else {
                                break;
                            }
                        case 5:
                            instance.queueAction(4);
                            player.addWaterballs(1);
                            player.spawnEffect(player, 11, 0, -player.height / 2);
                            player.spawnPopup(player, 12, 0, -player.height / 2, 220, 16, new int[]{5});
                            player.setInvincible(true);
                            GameScreen.playSound(7);
                            break;
                        case 6:
                            instance.queueAction(13);
                            player.spawnEffect(player, 11, 0, -player.height / 2);
                            player.addCoins(5);
                            GameScreen.playSound(4);
                            break;
                        case 7:
                            instance.queueAction(13);
                            player.spawnEffect(player, 11, 0, -player.height / 2);
                            player.addCoins(10);
                            GameScreen.playSound(4);
                            break;
                        case 8:
                            instance.queueAction(13);
                            player.spawnEffect(player, 11, 0, -player.height / 2);
                            player.addCoins(50);
                            GameScreen.playSound(4);
                            break;
                        case 21:
                            player.spawnEffect(player, 11, 0, -player.height / 2);
                            break;
                        default:
                            break;
                    }
                    // Every touched item is deactivated, including kinds with no effect of their
                    // own.
                    items[i].setActive(false);
                }
            }
        }
        return anyVisible;
    }





    public final void checkEntityCollisions(EventQueue group, boolean isBullet) {
        Sprite sprite;

        if (player.isState(18)) {
            return;
        }
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.size; i++) {
            sprite = (Sprite) group.get(i);
            if (sprite != null && (sprite.isOnScreen(0) || sprite.isNearScreen(0))) {
                // applyItemEffects runs whenever the sprite has items, before the state and
                // animation tests. Reordering these conditions changes when it is called. Removal
                // happens only for a state 4 sprite whose animation has finished.
                if (sprite.getItems() != null && !applyItemEffects(sprite.getItems())
                        && sprite.isState(4) && sprite.getAnimation().isFinished()) {
                    group.remove(i--);
                    continue;
                }
                if (!sprite.isState(4)) {
                    // On level 0 this fires only once the player has reached x 1220 as well.
                    if (levelId == 0 && sprite.getX() - player.getX() <= AUTO_RUN_THRESHOLD && player.getX() >= 1220) {
                        instance.queueAction(2);
                    }
                    if (levelId == 1 && sprite.hasFlag(6) && sprite.getX() - player.getX() <= AUTO_RUN_THRESHOLD) {
                        if (player.isOnGround() || player.onPlatform) {
                            if (!player.isState(18)) {
                                instance.queueAction(14);
                            }
                        }
                    }
                    if (player.overlaps(sprite)) {
                        // Landing on the sprite from above bounces the player off it
                        if (player.getVelocityY() > 0 && player.getY() < sprite.getY() && (player.isState(3) || player.isState(4))) {
                            player.setY(sprite.getY() - sprite.height - 4);
                            player.setVelocityY(-24);
                            player.setState(7);
                            sprite.setState(6);
                        } else if (player.getInvulnerableTime() <= 0 && !sprite.isState(6)) {
                            // Turns the player toward the sprite, with 2 meaning +x and 1 meaning
                            // -x, as in the velocity switches.
                            player.setDirection(player.getX() < sprite.getX() ? 2 : 1);
                            player.changeHealth(-sprite.getDamage());
                        }
                    } else if (player.touches(sprite) && !sprite.isState(6) && player.getInvulnerableTime() <= 0) {
                        player.setDirection(player.getX() < sprite.getX() ? 2 : 1);
                        player.changeHealth(-sprite.getDamage());
                    }
                    if (player.hits(sprite)) {
                        // Turns the sprite toward the player before it takes the player's attack.
                        sprite.setDirection(player.getX() > sprite.getX() ? 2 : 1);
                        sprite.changeHealth(-player.getDamage());
                    }
                }
                // This check is outside the state 4 test, so a sprite in state 4 can still hurt
                // the player through hits().
                if (sprite.hits(player) && player.getInvulnerableTime() <= 0) {
                    player.setDirection(player.getX() < sprite.getX() ? 2 : 1);
                    player.changeHealth(-sprite.getDamage());
                }
                sprite.updateHitState();
            }
        }
    }


    private static void turnMover(Mover mover) {
        int verticalSpeed;
        int direction;
        // Vertical speed and direction are read here and the horizontal speed further down.
        // Direction 3 moves -y and 4 moves +y.
        verticalSpeed = mover.getVerticalSpeed();
        direction = mover.getDirection();
        // For state 1, a horizontal direction becomes state 2. Any state other than 1 or 2 returns
        // below without touching velocity.
        if (mover.isState(1)) {
            switch (direction) {
                case 1:
                case 2:
                    mover.setState(2);
                    break;
            }
        }
        switch (mover.getState()) {
            case 1:
                mover.setState(2);
                break;
            case 2:
                break;
            default:
                return;
        }
        int speed = mover.getSpeed();
        switch (mover.getDirection()) {
            case 1:
                mover.setVelocityX(-speed);
                break;
            case 2:
                mover.setVelocityX(speed);
                break;
            case 3:
                mover.setVelocityY(-verticalSpeed);
                break;
            case 4:
                mover.setVelocityY(verticalSpeed);
                break;
            default:
                break;
        }
    }


    private void steerPlayer(int direction) {
        int travel = 0;

        // A turn while grounded only changes facing for this call. In states 3 and 4 the player
        // turns and keeps moving.
        if (!player.isFacing(direction) && !player.isState(3) && !player.isState(4)) {
            player.setDirection(direction);
            return;
        }
        if (player.isState(1)) {
            switch (direction) {
                case 1:
                case 2:
                    player.setState(2);
                    break;
                // Starting a climb needs a climbable tile. Upward starts are refused on tile 32
                // and downward starts on tile 31.
                case 3:
                    if (!isLadderTile(tileAt(player, 0, 0))) {
                        return;
                    }
                    if (tileAt(player, 0, 0) == 32) {
                        return;
                    }
                    player.setState(12);
                    break;
                case 4:
                    if (!isLadderTile(tileAt(player, 0, 0))) {
                        return;
                    }
                    if (tileAt(player, 0, 0) == 31) {
                        return;
                    }
                    player.setState(12);
                    break;
                default:
                    break;
            }
        }
        // In state 100 the facing is changed only by the deceleration branch, once speed reaches
        // zero.
        if (!player.isState(100)) {
            player.setDirection(direction);
        }
        // Picks the horizontal travel for the current state and tile; slope tiles move along the grid instead
        movement: {
            if (player.onPlatform) {
                travel = 7;
            } else {
                switch (player.getState()) {
                    case 2:
                    case 6:
                        switch (tileAt(player, 0, 0)) {
                            case -1:
                                player.setX(player.getX() + (direction == 2 ? 7 : -7));
                                player.updatePosition();
                                player.setState(3);
                                player.setVelocityY(0);
                                travel = 7;
                                break;
                            case 1:
                            case 2:
                                travel = 7;
                                // If the ground 7 pixels ahead is -1, the player enters state 3
                                // and is nudged 3 pixels forward and 1 down, with travel cut to 5.
                                if (tileAt(player, direction == 2 ? 7 : -7, 0) == -1) {
                                    player.setState(3);
                                    player.setVelocityY(0);
                                    player.setX(player.getX() + (direction == 2 ? 3 : -3));
                                    player.setY(player.getY() + 1);
                                    travel = 5;
                                }
                                break;
                            case 4:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                // Integer arithmetic. A config value of 700 gives a step of 10 *
                                // 700 / 1000 = 7, and values under 100 give 0.
                                moveAlongGrid(player, 10 * GameConfig.getValue(45) / 1000);
                                return;
                            case 31:
                            case 32:
                                travel = 7;
                                break;
                            default:
                                break;
                        }
                        break movement;
                    case 3:
                    case 4:
                    case 7:
                        travel = 7;
                        break movement;
                    // State 8 becomes 9, and both leave only the inner switch with a plain break.
                    // They fall through to the shared tile switch below instead of leaving the
                    // movement block.
                    case 8:
                        player.setState(9);
                        break;
                    case 9:
                        break;
                    case 10:
                        travel = 3;
                        break movement;
                    case 12: {
                        // Vertical movement on tiles 31 to 33, snapping to the tile edge
                        int climbMove = -1;
                        switch (tileAt(player, 0, 0)) {
                            case 31:
                                climbMove = player.isFacing(3) ? 1 : 4;
                                break;
                            case 32:
                                climbMove = player.isFacing(4) ? 2 : 3;
                                break;
                            case 33:
                                climbMove = player.isFacing(3) ? 1 : 2;
                                break;
                            default:
                                break;
                        }
                        int keepClimbing = -1;

                        switch (climbMove) {
                            case 1:
                                player.setVelocityY(-5);
                                break;
                            case 2:
                                player.setVelocityY(5);
                                break;
                            case 3:
                                int rowUp = player.getY() / camera.getTileSize();

                                keepClimbing = 1;
                                // Snaps to the line getGroundOffset above the bottom of the current
                                // tile row once it is within 5 pixels. For example, with tile
                                // height 16 and offset 4, y 30 gives row 1 and target 28, so
                                // velocityY is -2 instead of -5.
                                if (player.getY() - 5 <= (rowUp + 1) * camera.getTileSize()
                                        - camera.getGroundOffset()) {
                                    player.setVelocityY(((rowUp + 1) * camera.getTileSize())
                                            - camera.getGroundOffset() - player.getY());

                                    stopClimbing(player);
                                    keepClimbing = 0;
                                }
                                if (keepClimbing == 1) {
                                    player.setVelocityY(-5);
                                }
                                break;
                            case 4:
                                int rowDown = player.getY() / camera.getTileSize();

                                keepClimbing = 1;
                                // Same snap moving down. For example, with tile height 16 and
                                // offset 4, y 24 gives target 28, and 24 + 5 >= 28, so velocityY
                                // is 4. From y 20 the player keeps moving at 5.
                                if (player.getY() + 5 >= ((rowDown + 1) * camera.getTileSize())
                                        - camera.getGroundOffset()) {
                                    player.setVelocityY(((rowDown + 1) * camera.getTileSize())
                                            - camera.getGroundOffset() - player.getY());
                                    stopClimbing(player);
                                    keepClimbing = 0;
                                }
                                if (keepClimbing == 1) {
                                    player.setVelocityY(5);
                                }
                                break;
                            default:
                                break;
                        }
                        // Climbing only sets velocity and returns. updatePosition at the end of
                        // this method is not called for state 12.
                        return;
                    }
                    // Acceleration. On flat tiles travel grows by 1 per call, up to 10. The next
                    // call after that sets 7 and drops to state 2. On slopes the cap is 7.
                    case 99:
                        switch (tileAt(player, 0, 0)) {
                            case 1:
                            case 2:
                                if (Math.abs(player.getVelocityX()) < 10) {
                                    travel = Math.abs(player.getVelocityX()) + 1;
                                } else {
                                    travel = 7;
                                    player.setState(2);
                                }
                                if (tileAt(player, direction == 2 ? travel : -travel, 0) == -1) {
                                    player.setState(3);
                                    player.setVelocityY(0);
                                }
                                break;
                            case 4:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 11: {
                                int speed;
                                if (Math.abs(player.getVelocityX()) == Math.abs(player.getVelocityY())) {
                                    if (Math.abs(player.getVelocityX()) < 7) {
                                        speed = Math.abs(player.getVelocityX()) + 1;
                                    } else {
                                        speed = 7;
                                        player.setState(2);
                                    }
                                } else if (Math.max(Math.abs(player.getVelocityX()), Math.abs(player.getVelocityY())) < 7) {
                                    speed = Math.max(Math.abs(player.getVelocityX()), Math.abs(player.getVelocityY())) + 1;
                                } else {
                                    speed = 7;
                                    player.setState(2);
                                }
                                moveAlongGrid(player, speed);
                                return;
                            }
                            default:
                                break;
                        }
                        break movement;
                    // Deceleration. With no input (direction 0) travel drops by 1 per call until
                    // state 1. Input matching the facing goes back to state 99. Opposite input
                    // drops travel by 2 and turns at zero. For example, vx 6 gives 4, then 2, then
                    // 0, and then the player turns and enters state 99 at rest.
                    case 100:
                        switch (tileAt(player, 0, 0)) {
                            case 1:
                            case 2:
                                if (direction == 0) {
                                    if (Math.abs(player.getVelocityX()) > 0) {
                                        travel = Math.abs(player.getVelocityX()) - 1;
                                    } else {
                                        player.setState(1);
                                    }
                                } else if (player.isFacing(direction)) {
                                    player.setState(99);
                                } else if (Math.abs(player.getVelocityX()) > 0
                                        && (travel = Math.abs(player.getVelocityX()) - 2) <= 0) {
                                    player.setDirection(direction);
                                    player.setState(99);
                                }
                                if (tileAt(player, direction == 2 ? travel : -travel, 0) == -1) {
                                    player.setState(3);
                                    player.setVelocityY(0);
                                }
                                break;
                            case 4:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                if (direction == 0) {
                                    if (Math.abs(player.getVelocityX()) == Math.abs(player.getVelocityY())) {
                                        if (Math.abs(player.getVelocityX()) > 0) {
                                            travel = Math.abs(player.getVelocityX()) - 1;
                                        } else {
                                            player.setState(1);
                                        }
                                    } else if (Math.max(Math.abs(player.getVelocityX()), Math.abs(player.getVelocityY())) > 0) {
                                        travel = Math.max(Math.abs(player.getVelocityX()), Math.abs(player.getVelocityY())) - 1;
                                    } else {
                                        player.setState(1);
                                    }
                                } else if (player.isFacing(direction)) {
                                    player.setState(99);
                                } else if (Math.abs(player.getVelocityX()) == Math.abs(player.getVelocityY())) {
                                    if (Math.abs(player.getVelocityX()) > 0
                                            && (travel = Math.abs(player.getVelocityX()) - 2) <= 0) {
                                        player.setDirection(direction);
                                        player.setState(99);
                                    }
                                } else if (Math.max(Math.abs(player.getVelocityX()), Math.abs(player.getVelocityY())) > 0
                                        && (travel = Math.max(Math.abs(player.getVelocityX()), Math.abs(player.getVelocityY())) - 2) <= 0) {
                                    player.setDirection(direction);
                                    player.setState(99);
                                }
                                moveAlongGrid(player, travel);
                                return;
                            default:
                                break;
                        }
                        break movement;
                    // On flat tiles this keeps the current speed and hands over to the
                    // deceleration state 100. On slopes it accelerates like state 99 but drops
                    // back to 5 at the cap.
                    case 101:
                        switch (tileAt(player, 0, 0)) {
                            case 1:
                            case 2:
                                travel = Math.abs(player.getVelocityX());
                                player.setState(100);
                                break;
                            case 4:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 11: {
                                int speed;
                                if (Math.abs(player.getVelocityX()) == Math.abs(player.getVelocityY())) {
                                    if (Math.abs(player.getVelocityX()) < 7) {
                                        speed = Math.abs(player.getVelocityX()) + 1;
                                    } else {
                                        speed = 5;
                                        player.setState(2);
                                    }
                                } else if (Math.max(Math.abs(player.getVelocityX()), Math.abs(player.getVelocityY())) < 7) {
                                    speed = Math.max(Math.abs(player.getVelocityX()), Math.abs(player.getVelocityY())) + 1;
                                } else {
                                    speed = 5;
                                    player.setState(2);
                                }
                                moveAlongGrid(player, speed);
                                return;
                            }
                            default:
                                break;
                        }
                        break movement;
                    default:
                        return;
                }
                // Only states 8 and 9 reach this tile switch. Every other state either leaves the
                // labelled block or returns, and onPlatform skips it.
                switch (tileAt(player, 0, 0)) {
                    case 1:
                    case 2:
                        travel = 7;
                        break;
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        moveAlongGrid(player, 7);
                        return;
                    case 31:
                    case 32:
                        travel = 7;
                        break;
                    default:
                        break;
                }
            }
        }
        // Applies travel by facing, with 1 as -x and 2 as +x. Directions 3 and 4 only clear
        // vertical velocity here.
        switch (player.getDirection()) {
            case 1:
                player.setVelocityX(-travel);
                break;
            case 2:
                player.setVelocityX(travel);
                break;
            case 3:
                player.setVelocityY(0);
                break;
            case 4:
                player.setVelocityY(0);
                break;
            default:
                break;
        }

        player.updatePosition();
    }

    // Moves the mover along the diagonal of the slope tile it stands on
    private static void moveAlongGrid(Mover mover, int amt) {
        int move = -1;

        // Turns the slope tile and facing into one of six moves. 1 goes up and right from the
        // lower left corner, 2 goes down and left from the upper right, 3 goes down and right from
        // the upper left, and 4 goes up and left from the lower right. 5 and 6 move horizontally
        // while rising or falling toward the getGroundOffset line.
        switch (tileAt(mover, 0, 0)) {
            case 4:
                move = mover.isFacing(1) ? 2 : 1;
                break;
            case 6:
                move = mover.isFacing(1) ? 4 : 3;
                break;
            case 8:
                move = mover.isFacing(1) ? 6 : 1;
                break;
            case 9:
                move = mover.isFacing(1) ? 2 : 5;
                break;
            case 10:
                move = mover.isFacing(1) ? 5 : 3;
                break;
            case 11:
                move = mover.isFacing(1) ? 4 : 6;
                break;
            default:
                break;
        }
        int col = mover.getX() / camera.getTileSize();
        int row = mover.getY() / camera.getTileSize();
        int left = col * camera.getTileSize();
        int top = row * camera.getTileSize();
        switch (move) {
            case 1: {
                int bottom = top + camera.getTileSize();
                // Keeps the mover on the tile's 45 degree diagonal, where the x distance from the
                // corner equals the y distance. For example, with tiles 16 wide and high, left 32,
                // bottom 48, x 37, y 45 and amt 7: dx 5 is more than dy 3, so vx = 7 - 2 = 5 and
                // vy = -7. The new dx and dy are both 10.
                if (Math.abs(mover.getX() - left) == Math.abs(mover.getY() - bottom)) {
                    mover.setVelocityX(amt);
                    mover.setVelocityY(-amt);
                } else if (Math.abs(mover.getX() - left) > Math.abs(mover.getY() - bottom)) {
                    mover.setVelocityX(amt - (Math.abs(mover.getX() - left) - Math.abs(mover.getY() - bottom)));
                    mover.setVelocityY(-amt);
                } else {
                    mover.setVelocityX(amt);
                    // Below the diagonal the mover walks flat until the step would reach it. Then
                    // vy is chosen so that the new y distance equals the new x distance, dx + amt.
                    if (Math.abs(mover.getX() - left) + amt < Math.abs(mover.getY() - bottom)) {
                        mover.setVelocityY(0);
                    } else {
                        mover.setVelocityY(Math.abs(mover.getY() - bottom) - Math.abs(mover.getX() - left) - amt);
                    }
                }
                // An exact tile corner is stepped past by one more pixel along the diagonal,
                // because x / tile size and y / tile size both change at that point. Cases 3 and
                // 4 have no such check.
                if ((mover.getX() + mover.getVelocityX()) % camera.getTileSize() == 0
                        && (mover.getY() + mover.getVelocityY()) % camera.getTileSize() == 0) {
                    mover.setVelocityX(mover.getVelocityX() + 1);
                    mover.setVelocityY(mover.getVelocityY() - 1);
                    return;
                }
                break;
            }
            case 2: {
                int right = left + camera.getTileSize();
                if (Math.abs(mover.getX() - right) == Math.abs(mover.getY() - top)) {
                    mover.setVelocityX(-amt);
                    mover.setVelocityY(amt);
                } else if (Math.abs(mover.getX() - right) > Math.abs(mover.getY() - top)) {
                    mover.setVelocityX(Math.abs(mover.getX() - right) - Math.abs(mover.getY() - top) - amt);
                    mover.setVelocityY(amt);
                } else {
                    mover.setVelocityX(-amt);
                    if (Math.abs(mover.getX() - right) + amt < Math.abs(mover.getY() - top)) {
                        mover.setVelocityY(0);
                    } else {
                        mover.setVelocityY(amt - (Math.abs(mover.getY() - top) - Math.abs(mover.getX() - right)));
                    }
                }
                if ((mover.getX() + mover.getVelocityX()) % camera.getTileSize() == 0
                        && (mover.getY() + mover.getVelocityY()) % camera.getTileSize() == 0) {
                    mover.setVelocityX(mover.getVelocityX() - 1);
                    mover.setVelocityY(mover.getVelocityY() + 1);
                    return;
                }
                break;
            }
            case 3:
                if (Math.abs(mover.getX() - left) == Math.abs(mover.getY() - top)) {
                    mover.setVelocityX(amt);
                    mover.setVelocityY(amt);
                    return;
                }
                if (Math.abs(mover.getX() - left) > Math.abs(mover.getY() - top)) {
                    mover.setVelocityX(amt - (Math.abs(mover.getX() - left) - Math.abs(mover.getY() - top)));
                    mover.setVelocityY(amt);
                    return;
                }
                mover.setVelocityX(amt);
                if (Math.abs(mover.getX() - left) + amt < Math.abs(mover.getY() - top)) {
                    mover.setVelocityY(0);
                    return;
                }
                mover.setVelocityY(amt - (Math.abs(mover.getY() - top) - Math.abs(mover.getX() - left)));
                return;
            case 4: {
                int right = left + camera.getTileSize();
                int bottom = top + camera.getTileSize();
                if (Math.abs(mover.getX() - right) == Math.abs(mover.getY() - bottom)) {
                    mover.setVelocityX(-amt);
                    mover.setVelocityY(-amt);
                    return;
                }
                if (Math.abs(mover.getX() - right) > Math.abs(mover.getY() - bottom)) {
                    mover.setVelocityX(Math.abs(mover.getX() - right) - Math.abs(mover.getY() - bottom) - amt);
                    mover.setVelocityY(-amt);
                    return;
                }
                mover.setVelocityX(-amt);
                if (Math.abs(mover.getX() - right) + amt < Math.abs(mover.getY() - bottom)) {
                    mover.setVelocityY(0);
                    return;
                }
                mover.setVelocityY(Math.abs(mover.getY() - bottom) - Math.abs(mover.getX() - right) - amt);
                return;
            }
            case 5: {
                int bottom = top + camera.getTileSize();
                mover.setVelocityX(mover.isFacing(1) ? -amt : amt);
                // Rises by amt until the mover is getGroundOffset above the tile bottom, then clamps
                // to that height. For example, with offset 8, a distance of 3 and amt 7, vy is -5
                // and the mover ends 8 above the bottom.
                if (Math.abs(mover.getY() - bottom) + amt < camera.getGroundOffset()) {
                    mover.setVelocityY(-amt);
                    return;
                }
                mover.setVelocityY(Math.abs(mover.getY() - bottom) - camera.getGroundOffset());
                return;
            }
            case 6:
                mover.setVelocityX(mover.isFacing(1) ? -amt : amt);
                // Descends until the mover is getGroundOffset above the tile bottom, the same line
                // case 5 and the climb snap in steerPlayer use.
                if (Math.abs(mover.getY() - top) + amt < camera.getTileSize() - camera.getGroundOffset()) {
                    mover.setVelocityY(amt);
                    return;
                }
                mover.setVelocityY(camera.getTileSize() - camera.getGroundOffset() - Math.abs(mover.getY() - top));
                break;
            default:
                break;
        }
    }

    public final void refreshScene() {
        GameScreen.isPaused = false;
        buildPlatforms();
        player.setActive(true);
        // The player is placed at the saved position after the platforms are rebuilt.
        player.setPosition(savedX, savedY);
        player.setActive(true);
        // The camera is first centred on the player in mode 3 while the view bounds are
        // recomputed. Once it has moved, setFocus with false switches it to mode 1, which follows
        // the player.
        setFocus(player, true);
        updateCamera(player);
        computeViewBounds(player.getX(), player.getY());
        // The computed view point becomes the screen centre, since half the screen size is
        // subtracted before the camera moves.
        camera.moveBy(viewLeft - Camera.getScrollX(), viewTop - Camera.getScrollY());
        setFocus(player, false);
    }

    public final void advanceEntities(EventQueue group, boolean isBullet) {
        if (group == null) {
            return;
        }

        for (int i = 0; i < group.size; i++) {
            Sprite sprite = (Sprite) group.get(i);

            if (sprite != null) {
                // A sprite moving to a target skips its normal behaviour. It snaps to targetX once
                // within 10 pixels, for example from 95 to a target of 100. Only x is snapped.
                if (sprite.autoWalking) {
                    turnMover(sprite);
                    if (Math.abs(sprite.getX() - sprite.walkTargetX) < 10) {
                        sprite.setX(sprite.walkTargetX);
                        sprite.autoWalking = false;
                        sprite.setState(1);
                        screen.resumeScript();
                        // Reaching the target resets the sprite to state 1 and clears the script
                        // overlay (0).
                        screen.setScriptOverlay(0);
                    }
                    sprite.update();
                    continue;
                }
                switch (sprite.getState()) {
                    case 1:
                        if (sprite.isOnScreen(0) || sprite.isNearScreen(0)) {
                            // On level 0, sprites in states 1 and 2 never follow the player.
                            switch (levelId) {
                                case 0:
                                    break;
                                default:
                                    sprite.followTarget(player);
                                    break;
                            }
                        }
                        break;
                    case 2:
                        switch (sprite.getDirection()) {
                            case 1:
                                sprite.setVelocityX(-sprite.getSpeed());
                                break;
                            case 2:
                                sprite.setVelocityX(sprite.getSpeed());
                                break;
                            default:
                                break;
                        }
                        if (sprite.isOnScreen(0) || sprite.isNearScreen(0)) {
                            switch (levelId) {
                                case 0:
                                    break;
                                default:
                                    sprite.followTarget(player);
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                sprite.update();
                if (sprite.getItems() != null) {
                    for (int j = 0; j < sprite.getItems().length; j++) {
                        if (sprite.getItems()[j] != null) {
                            sprite.getItems()[j].tick();
                            // Items tick every frame but only move while off the ground, gaining 4
                            // in downward velocity per frame.
                            if (!sprite.getItems()[j].isOnGround()) {
                                sprite.getItems()[j].setVelocityY(sprite.getItems()[j].getVelocityY() + 4);
                                moveEntity(sprite.getItems()[j]);
                                sprite.getItems()[j].update();
                            }
                        }
                    }
                }
            }
        }
    }


	/**
	 * lineOffset is 1-based. lineCount ends up as the 0-based index of the last line, e.g. offset
	 * 3 with count 4 covers lines 2 to 5. The first line plays before the script is paused with
	 * overlay 1.
	 */
	public final void startPath(int lineOffset, int lineCount, int layout) {
    lineIndex = lineOffset - 1;
    this.lineCount = lineIndex + lineCount - 1;
    this.dialogLayout = layout;
    showScriptLine(scriptLines.getLine(lineIndex));
     screen.pauseScript();
     screen.setScriptOverlay(1);
 }
 
 /**
  * Only turning the flag on clears bossFight and activeBoss. Turning it off leaves both as they
  * were.
  */
 public static void setPaused(boolean flag) {
	
    stageCleared = flag;
	
    if (!stageCleared)
       return;

    bossFight = false;
    activeBoss = null;
}

  public static void clearStage() {
      startClearSign();
   }

/**
 * Only the first request is kept: any pending event above 0 blocks new ones, and -1 or 0 count as
 * none. Actions for which isFlagSet is true are ignored.
 */
public final void queueAction(int actionId) {
    if (pendingEvent > 0) {
        return;
    }
 
    if (isFlagSet(actionId)) {
        return;
    }
 
    pendingEvent = actionId;
 }
 
 /**
  * Uses the same range arithmetic as startPath and marks the run as looping. This call does not
  * pause the script.
  */
 public final void beginSequence(int lineOffset, int lineCount, int layout) {
    lineIndex = lineOffset - 1;
    this.lineCount = lineIndex + lineCount - 1;
    looping = true;
    this.dialogLayout = layout;
    showScriptLine(scriptLines.getLine(lineIndex));
}
 

 /**
  * Faces 2 when the target is to the right and 1 when it is to the left. At equal x, or when
  * already facing the right way, the facing is not set again.
  */
 public static void walkTo(int x, int speed) {
        playerTargetX = x;
        player.setDestination(x, speed);
		
        if (player.getX() < x
            && !player.isFacing(2)) {
            player.setDirection(2);
        } else if (player.getX() > x
                   && !player.isFacing(1)) {
            player.setDirection(1);
        }

        player.setAction(2);
    }

  public static void walkToAndHold(int x, int speed) {
        playerTargetX = x;
        player.setDestination(x, speed);
 
        // Unlike walkTo, this sets walkAndHold and uses action 62 instead of 2.
        walkAndHold = true;
		
        if (player.getX() < x
            && !player.isFacing(2)) {
            player.setDirection(2);
        } else if (player.getX() > x
                   && !player.isFacing(1)) {
            player.setDirection(1);
        }
        player.setAction(62);
    }

  /**
   * The range starts at min and is width wide: min 100, width 320 gives 100..420. A width of 0
   * or less opens the whole map width.
   */
  public static void setClipRange(int min, int width) {
        if (width <= 0) {
            Camera.setScrollLimits(0, camera.getMapWidth());
            return;
        }
        Camera.setScrollLimits(min, min + width);
    }
	
public final void startIntro() {
      introPhase = 1;
      panelX = 120;
      barGap = 0;
      cutscene = new Transition(false);
      // Range 0..69 (3 * 23) with step 1 over a duration of 63 (21 * 3).
      cutscene.setRange(0, 3 * 23);
      cutscene.setStep(1);
      cutscene.setDuration(21 * 3);
      screen.pauseScript();
      screen.setScriptOverlay(10);
      GameScreen.playJingle(1);
   }

public final void initOverlay(int overlayId) {
      choiceMenu = new ScoreBoard();
      choiceMenu.load(overlayId);
      choiceMenu.setPosition(160, 120);
      if (GameScreen.isFading(8)) {
         GameScreen.startFade(16, 10, false);
      }

      screen.pauseScript();
      screen.setScriptOverlay(11);
      GameScreen.playSound(3);
   }

   public static void setPhase(int overlay) {
      screen.setScriptOverlay(overlay);
   }
    /**
     * The script resumes with overlay 0 whether or not the slot holds an actor. Only a MenuPanel gets
     * release().
     */
    public static void releaseEntity(int index) {
      if(actors[index] == null) {
         screen.resumeScript();
         screen.setScriptOverlay(0);
      } else {
         if(actors[index] instanceof MenuPanel) {
            ((MenuPanel) actors[index]).release();
            // the fight: the boss flag, and this boss in the HUD bar
            bossFight = true;
            activeBoss = (MenuPanel) actors[index];
         }

         screen.resumeScript();
         screen.setScriptOverlay(0);
      }
   }

   /**
    * A boss died: the script of its group's first trigger runs, the group being the boss's slot
    * (-(group * 1000 + n) starts script n). Other monsters (slot 0) have no group.
    */
   public static void endFight(int group) {
      for(int i = 0; triggers != null && i < triggers.length; ++i) {
         if(triggers[i] != null && triggers[i].hasFlag(1) && triggers[i].target <= -1000 && Math.abs(triggers[i].target) / 1000 == group) {
            screen.switchScript(Math.abs(triggers[i].target % 1000), true);
            return;
         }
      }
   }

      public static void setMainAnimation(int action) {
      player.setAction(action);
   }

   /**
    * A new Item is made on each call and added to pickups already visible with action 1.
    */
   public static void spawnEffect(int type, int x, int y) {
      Item effect = new Item();
      effect.setType(type);
      effect.setPosition(x, y);
      effect.setAction(1);
      effect.setVisible(true);
      pickups.add(effect);
   }

   public static void setMainFrame(int frame) {
      player.setFrame(frame);
   }
    /**
     * This command never touches the script. Setting priority 0 on a MenuPanel also plays effect
     * 24 before the value is stored.
     */
    public static void setEntityPriority(int index, int priority) {
      if(actors[index] == null) {
         ;
      } else {
         if(priority == 0 && actors[index] instanceof MenuPanel) {
            actors[index].playEffect(24);
         }

         actors[index].priority = priority;
      }
   }
      /**
       * The script always resumes with overlay 0, so an empty slot is skipped without blocking it.
       */
      public static void setEntityLimit(int index, int speed) {
      if(actors[index] == null) {
         screen.resumeScript();
         screen.setScriptOverlay(0);
      } else {
         actors[index].setSpeed(speed);
         screen.resumeScript();
         screen.setScriptOverlay(0);
      }
   }

   public static void setEntityValue(int index, int frame) {
      if(actors[index] == null) {
         screen.resumeScript();
         screen.setScriptOverlay(0);
      } else {
         actors[index].setFrame(frame);
         screen.resumeScript();
         screen.setScriptOverlay(0);
      }
   }

   public static void setEntityFlag(int index, boolean visible) {
      if(actors[index] == null) {
         screen.resumeScript();
         screen.setScriptOverlay(0);
      } else {
         actors[index].setVisible(visible);
         screen.resumeScript();
         screen.setScriptOverlay(0);
      }
   }

   public static void setEntityDirection(int index, int direction) {
      if(actors[index] == null) {
         screen.resumeScript();
         screen.setScriptOverlay(0);
      } else {
         // Directions 1 and 2 fall through into the default branch, so the script resumes for
         // every direction. Other values leave the facing unchanged.
         switch(direction) {
         case 1:
         case 2:
            actors[index].setDirection(direction);
         default:
            screen.resumeScript();
            screen.setScriptOverlay(0);
         }
      }
   }

   /**
    * The script is paused up front. Each failed check resumes it straight away, so a missing or
    * inactive actor never stalls the script. On success it stays paused.
    */
   public static void chaseEntity(int index, int targetIndex, int offset, int speed) {
      screen.pauseScript();
      if(actors[index] == null) {
         screen.resumeScript();
         screen.setScriptOverlay(0);
      } else if(actors[targetIndex] == null) {
         screen.resumeScript();
         screen.setScriptOverlay(0);
      } else if(!actors[index].isActive()) {
         screen.resumeScript();
         screen.setScriptOverlay(0);
      } else {
         actors[index].followOffset = offset;
         actors[index].followSpeed = speed;
         actors[index].leaderIndex = targetIndex;
         actors[index].following = true;
         // When the target faces 1, the offset is added to this actor's x. When it faces 2, the
         // offset is added to the target's x. With equal positions the facing is kept.
         switch(actors[targetIndex].getDirection()) {
         case 1:
            if(actors[index].getX() + offset < actors[targetIndex].getX()) {
               actors[index].setDirection(2);
            } else if(actors[index].getX() + offset > actors[targetIndex].getX()) {
               actors[index].setDirection(1);
            }
            break;
         case 2:
            if(actors[index].getX() > actors[targetIndex].getX() + offset) {
               actors[index].setDirection(1);
            } else if(actors[index].getX() < actors[targetIndex].getX() + offset) {
               actors[index].setDirection(2);
            }
         }

         actors[index].setAction(2);
         // Velocity follows the facing just chosen: 1 moves left at the actor's own speed and 2
         // moves right.
         switch(actors[index].getDirection()) {
         case 1:
            actors[index].setVelocityX(-actors[index].getSpeed());
            break;
         case 2:
            actors[index].setVelocityX(actors[index].getSpeed());
         }

      }
   }

   public static void moveEntityTo(int index, int x, int speed) {
      screen.pauseScript();
      if(actors[index] == null) {
         screen.resumeScript();
         screen.setScriptOverlay(0);
      } else if(!actors[index].isActive()) {
         screen.resumeScript();
         screen.setScriptOverlay(0);
      } else {
         actors[index].setDestination(x, speed);
         if(actors[index].getX() < x) {
            actors[index].setDirection(2);
         } else if(actors[index].getX() > x) {
            actors[index].setDirection(1);
         }

         actors[index].setAction(2);
         switch(actors[index].getDirection()) {
         case 1:
            actors[index].setVelocityX(-actors[index].getSpeed());
            break;
         case 2:
            actors[index].setVelocityX(actors[index].getSpeed());
         }

      }
   }

   public static void throwEntity(int index, int targetX, int speed) {
      screen.pauseScript();
      if(actors[index] == null) {
         screen.resumeScript();
         screen.setScriptOverlay(0);
      } else if(!actors[index].isActive()) {
         screen.resumeScript();
         screen.setScriptOverlay(0);
      } else {
         // Only slots 17 and 18 can throw. Any other slot resumes the script at once, and nothing
         // moves.
         switch(index) {
         case 17:
         case 18:
            actors[index].throwTargetX = targetX;
            actors[index].throwSpeed = speed;
            actors[index].throwing = true;
            if(actors[index].getX() < targetX) {
               actors[index].setDirection(2);
            } else if(actors[index].getX() > targetX) {
               actors[index].setDirection(1);
            }

            actors[index].setAction(14);
            switch(actors[index].getDirection()) {
            case 1:
               // The throw moves at the given speed, not the actor's own speed.
               actors[index].setVelocityX(-speed);
               break;
            case 2:
               actors[index].setVelocityX(speed);
            }
            break;
         default:
            screen.resumeScript();
            screen.setScriptOverlay(0);
         }

      }
   }

   /**
    * gameFinished is set before the state change, so it is already on when state 8 takes over.
    */
   public static void finishStage() {
      gameFinished = true;
      screen.sceneManager.queueState(8);
   }

   public static void setMainSpeed(int speed) {
      player.setSpeed(speed);
   }

    // Picks an attack for an enemy from its AI type, its state and its distance to the player.
    public static void runEnemyAi(MenuPanel enemy) {
        // Only the last digit of each roll (roll % 10) is used, so every threshold reads as a count
        // of digits out of ten. The branches are tested in order, and an earlier branch claims its
        // digits before a later one is checked.
        switch (enemy.getAiType()) {
            default: {
                return;
            }
            case 1: {
                switch (enemy.getState()) {
                    default: {
                        return;
                    }
                    case 1: {
                        if (enemy.isBusy()) {
                            return;
                        }
                        // State 1 stands still while it waits to attack. State 2 below keeps
                        // walking toward its facing on every call, whether or not an attack is
                        // picked.
                        enemy.setVelocityX(0);

                        // Attacks are considered only when the enemy stands on ground or a ledge
                        // and the player is inside a band as wide as the whole camera view,
                        // running from rangeTop down for rangeHeight.
                        if ((enemy.isOnGround(0) || enemy.isOnLedge(0)) && MenuPanel.inRange(player.getX(), player.getY(), Camera.getMinX(), enemy.rangeTop, Camera.getMaxX() - Camera.getMinX(), enemy.rangeHeight)) {

                            int roll = Device.random(0, 999);

                            // Digits 0-1 give action 14 at any distance. Otherwise, within 80 px
                            // digits 2-5 give 11, and beyond 80 px digits 2-3 give 12.
                            if (roll % 10 < 2) {
                                enemy.setAction(14);
                                return;
                            } else if ((Math.abs(player.getX() - enemy.getX()) <= 80 && roll % 10 < 6)) {
                                enemy.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - enemy.getX()) > 80 && roll % 10 < 4) {
                                enemy.setAction(12);
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        // Facing 1 walks left (negative velocity) and facing 2 walks right. Any
                        // other facing leaves the velocity as it was.
                        switch (enemy.getDirection()) {
                            case 1: {
                                enemy.setVelocityX(-enemy.getSpeed());
                                break;
                            }
                            case 2: {
                                enemy.setVelocityX(enemy.getSpeed());
                            }
                        }

                        if (!enemy.recentlyHit && (enemy.isOnGround(0) || enemy.isOnLedge(0)) && !enemy.isBusy() && MenuPanel.inRange(player.getX(), player.getY(), Camera.getMinX(), enemy.rangeTop, Camera.getMaxX() - Camera.getMinX(), enemy.rangeHeight)) {
                            int roll = Device.random(0, 999);

                            if ((Math.abs(player.getX() - enemy.getX()) <= 80 && roll % 10 < 6)) {
                                enemy.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - enemy.getX()) > 80 && roll % 10 < 4) {
                                enemy.setAction(12);
                                return;
                            } else if (roll % 10 < 2) {
                                enemy.setAction(14);
                                return;
                            }
                        }
                        return;
                    }
                }
            }
            case 2: {
                switch (enemy.getState()) {
                    default: {
                        return;
                    }
                    case 1: {
                        if (enemy.isBusy()) {
                            return;
                        }
                        enemy.setVelocityX(0);

                        if ((enemy.isOnGround(0) || enemy.isOnLedge(0)) && MenuPanel.inRange(player.getX(), player.getY(), Camera.getMinX(), enemy.rangeTop, Camera.getMaxX() - Camera.getMinX(), enemy.rangeHeight)) {

                            int roll = Device.random(0, 999);

                            // Beyond 80 px, digits 7-9 give 13 and digits 0-3 give 12. Within 80
                            // px, digits 0-5 give 11.
                            if ((Math.abs(player.getX() - enemy.getX()) > 80 && roll % 10 > 6)) {
                                enemy.setAction(13);
                                return;
                            } else if ((Math.abs(player.getX() - enemy.getX()) <= 80 && roll % 10 < 6)) {
                                enemy.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - enemy.getX()) > 80 && roll % 10 < 4) {
                                enemy.setAction(12);
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        switch (enemy.getDirection()) {
                            case 1: {
                                enemy.setVelocityX(-enemy.getSpeed());
                                break;
                            }
                            case 2: {
                                enemy.setVelocityX(enemy.getSpeed());
                            }
                        }

                        if (!enemy.recentlyHit && (enemy.isOnGround(0) || enemy.isOnLedge(0)) && !enemy.isBusy() && MenuPanel.inRange(player.getX(), player.getY(), Camera.getMinX(), enemy.rangeTop, Camera.getMaxX() - Camera.getMinX(), enemy.rangeHeight)) {
                            int roll = Device.random(0, 999);

                            if ((Math.abs(player.getX() - enemy.getX()) > 80 && roll % 10 > 6)) {
                                enemy.setAction(13);
                                return;
                            } else if ((Math.abs(player.getX() - enemy.getX()) <= 80 && roll % 10 < 8)) {
                                enemy.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - enemy.getX()) > 80 && roll % 10 < 4) {
                                enemy.setAction(12);
                                return;
                            } else {
                                return;
                            }
                        }
                        return;
                    }
                }
            }
            case 3: {
                switch (enemy.getState()) {
                    default: {
                        return;
                    }
                    case 1: {
                        // Unlike types 1 and 2, state 1 here does not zero the velocity.
                        if (enemy.isBusy()) {
                            return;
                        }

                        if ((enemy.isOnGround(0) || enemy.isOnLedge(0)) && MenuPanel.inRange(player.getX(), player.getY(), Camera.getMinX(), enemy.rangeTop, Camera.getMaxX() - Camera.getMinX(), enemy.rangeHeight)) {

                            int roll = Device.random(0, 999);

                            if ((Math.abs(player.getX() - enemy.getX()) > 80 && roll % 10 > 6)) {
                                enemy.setAction(13);
                                return;
                            } else if ((Math.abs(player.getX() - enemy.getX()) <= 80 && roll % 10 < 6)) {
                                enemy.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - enemy.getX()) > 80 && roll % 10 < 7) {
                                enemy.setAction(12);
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        switch (enemy.getDirection()) {
                            case 1: {
                                enemy.setVelocityX(-enemy.getSpeed());
                                break;
                            }
                            case 2: {
                                enemy.setVelocityX(enemy.getSpeed());
                            }
                        }

                        if (!enemy.recentlyHit && (enemy.isOnGround(0) || enemy.isOnLedge(0)) && !enemy.isBusy() && MenuPanel.inRange(player.getX(), player.getY(), Camera.getMinX(), enemy.rangeTop, Camera.getMaxX() - Camera.getMinX(), enemy.rangeHeight)) {
                            int roll = Device.random(0, 999);

                            if ((Math.abs(player.getX() - enemy.getX()) > 80 && roll % 10 > 6)) {
                                enemy.setAction(13);
                                return;
                            } else if ((Math.abs(player.getX() - enemy.getX()) <= 80 && roll % 10 < 6)) {
                                enemy.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - enemy.getX()) > 80 && roll % 10 < 7) {
                                enemy.setAction(12);
                                return;
                            }
                        }
                        return;
                    }
                }
            }
            case 4: {
                switch (enemy.getState()) {
                    default: {
                        return;
                    }
                    case 1: {
                        if (enemy.isBusy()) {
                            return;
                        }

                        if ((enemy.isOnGround(0) || enemy.isOnLedge(0)) && MenuPanel.inRange(player.getX(), player.getY(), Camera.getMinX(), enemy.rangeTop, Camera.getMaxX() - Camera.getMinX(), enemy.rangeHeight)) {

                            int roll = Device.random(0, 999);

                            if ((Math.abs(player.getX() - enemy.getX()) <= 80 && roll % 10 < 6)) {
                                // The close-range action is 11 plus a further Device.random(0, 2)
                                // roll, so it varies between calls.
                                enemy.setAction(11 + Device.random(0, 2));
                                return;
                            } else if (Math.abs(player.getX() - enemy.getX()) > 80 && roll % 10 < 6) {
                                enemy.setAction(14);
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        switch (enemy.getDirection()) {
                            case 1: {
                                enemy.setVelocityX(-enemy.getSpeed());
                                break;
                            }
                            case 2: {
                                enemy.setVelocityX(enemy.getSpeed());
                            }
                        }

                        if (!enemy.recentlyHit && (enemy.isOnGround(0) || enemy.isOnLedge(0)) && !enemy.isBusy() && MenuPanel.inRange(player.getX(), player.getY(), Camera.getMinX(), enemy.rangeTop, Camera.getMaxX() - Camera.getMinX(), enemy.rangeHeight)) {
                            int roll = Device.random(0, 999);

                            if ((Math.abs(player.getX() - enemy.getX()) <= 80 && roll % 10 < 6)) {
                                enemy.setAction(11 + Device.random(0, 2));
                                return;
                            } else if (Math.abs(player.getX() - enemy.getX()) > 80 && roll % 10 < 6) {
                                enemy.setAction(14);
                                return;
                            }
                        }
                        return;
                    }
                }
            }
            case 5: {
                switch (enemy.getState()) {
                    default: {
                        return;
                    }
                    case 1: {
                        if (enemy.isBusy()) {
                            return;
                        }

                        if ((enemy.isOnGround(0) || enemy.isOnLedge(0)) && MenuPanel.inRange(player.getX(), player.getY(), Camera.getMinX(), enemy.rangeTop, Camera.getMaxX() - Camera.getMinX(), enemy.rangeHeight)) {

                            int roll = Device.random(0, 999);

                            // Type 5 never uses 12 or 13. Within 80 px digits 0-5 give 11, and
                            // beyond 80 px digits 0-3 give 14.
                            if ((Math.abs(player.getX() - enemy.getX()) <= 80 && roll % 10 < 6)) {
                                enemy.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - enemy.getX()) > 80 && roll % 10 < 4) {
                                enemy.setAction(14);
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        switch (enemy.getDirection()) {
                            case 1: {
                                enemy.setVelocityX(-enemy.getSpeed());
                                break;
                            }
                            case 2: {
                                enemy.setVelocityX(enemy.getSpeed());
                            }
                        }

                        if (!enemy.recentlyHit && (enemy.isOnGround(0) || enemy.isOnLedge(0)) && !enemy.isBusy() && MenuPanel.inRange(player.getX(), player.getY(), Camera.getMinX(), enemy.rangeTop, Camera.getMaxX() - Camera.getMinX(), enemy.rangeHeight)) {
                            int roll = Device.random(0, 999);

                            if ((Math.abs(player.getX() - enemy.getX()) <= 80 && roll % 10 < 6)) {
                                enemy.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - enemy.getX()) > 80 && roll % 10 < 4) {
                                enemy.setAction(14);
                                return;
                            }
                        }
                        return;
                    }
                }
            }
            case 6: {
                switch (enemy.getState()) {
                    default: {
                        return;
                    }
                    case 1: {
                        if (enemy.isBusy()) {
                            return;
                        }

                        if ((enemy.isOnGround(0) || enemy.isOnLedge(0)) && MenuPanel.inRange(player.getX(), player.getY(), Camera.getMinX(), enemy.rangeTop, Camera.getMaxX() - Camera.getMinX(), enemy.rangeHeight)) {

                            int roll = Device.random(0, 999);

                            // The distance threshold for this type is 120 px, not 80. Health is an
                            // integer percentage, e.g. 3 of 8 gives 300 / 8 = 37, which is under
                            // 40. getMaxHealth must be non-zero, because this division runs
                            // whenever the range check passes.
                            if ((enemy.getHealth() * 100) / enemy.getMaxHealth() < 40 && Math.abs(player.getX() - enemy.getX()) > 120 && roll % 10 > 6) {
                                enemy.setAction(13);
                                return;
                            } else if (Math.abs(player.getX() - enemy.getX()) <= 120 && roll % 10 < 7) {
                                enemy.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - enemy.getX()) > 120 && roll % 10 < 6) {
                                enemy.setAction(12);
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        switch (enemy.getDirection()) {
                            case 1: {
                                enemy.setVelocityX(-enemy.getSpeed());
                                break;
                            }
                            case 2: {
                                enemy.setVelocityX(enemy.getSpeed());
                            }
                        }

                        if (!enemy.recentlyHit && (enemy.isOnGround(0) || enemy.isOnLedge(0)) && !enemy.isBusy() && MenuPanel.inRange(player.getX(), player.getY(), Camera.getMinX(), enemy.rangeTop, Camera.getMaxX() - Camera.getMinX(), enemy.rangeHeight)) {
                            int roll = Device.random(0, 999);

                            // When walking, the close and far chances swap compared with standing:
                            // digits 0-5 near, and 0-6 far once 13 has had its chance.
                            if ((enemy.getHealth() * 100) / enemy.getMaxHealth() < 40 && Math.abs(player.getX() - enemy.getX()) > 120 && roll % 10 > 6) {
                                enemy.setAction(13);
                                return;
                            } else if (Math.abs(player.getX() - enemy.getX()) <= 120 && roll % 10 < 6) {
                                enemy.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - enemy.getX()) > 120 && roll % 10 < 7) {
                                enemy.setAction(12);
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

 
   // A coordinate of -1 keeps the current view centre on that axis.
   public final void setScrollTarget(int x, int y, int speed) {
      // Both the start and target points begin at the current view centre, i.e. the view origin
      // offset by 160 and 120. For example, viewLeft = 400 with x = -1 scrolls from 560 to 560.
      panX = panTargetX = viewLeft + 160;
      panY = panTargetY = viewTop + 120;
      panTargetX = x;
      panTargetY = y;
      if(x == -1) {
         panTargetX = viewLeft + 160;
      }

      if(y == -1) {
         panTargetY = viewTop + 120;
      }

      // The speed goes straight into panStep, and mode 2 then drives the scroll.
      panStep = speed;
      setCameraMode(2);
   }
	
	/**
	 * wave is added to the level's first scene, so each wave enters the next scene. The -1 is
	 * passed as the entrance id.
	 */
	public final void setLevel(int level, int wave) {
        levelId = level;
        subLevel = wave;
        enterAt(Hud.worldOf(levelId), Hud
                .sceneBase(levelId)
                + subLevel, -1);
    }
	
	 /**
	  * Wraps after levelSteps[levelId] steps. For example, with 3 steps, 0 to 1 to 2 then back to
	  * 0 with state 8. Otherwise it enters the next scene at entrance 1.
	  */
	 public final void advanceFrame() {
        if (++subLevel >= levelSteps[levelId]) {
            subLevel = 0;
            queueState(8);
            return;
        }
        enterAt(Hud.worldOf(levelId), Hud.sceneBase(levelId) + subLevel, 1);
    }
	 
public final void loadDialogText(int sheetIndex) {
		
   this.dialog = new TextBox();
		
	SpriteSheet sheet = Hud.openSheet(3);
		
	try {
       // The sheet entries are 1-based, hence the - 1. A failed read is only printed, and the
       // sheet is still closed below.
       this.dialog.setText(sheet.getEntry(sheetIndex - 1));
    } catch (Exception ex) {
       ex.printStackTrace();
    }

    sheet.close();

	// With a panel image shown, the text area is shortened by that icon's height plus 20 so the
	// two do not overlap.
	if(this.panelVisible) {
    	this.dialog.layout(256 + 24, 220 - GameMenuPanel.getPanelImage(this.panelImageIndex).getHeight() - 20, "\n", "$", false, true);
    } else {
    	this.dialog.layout(256 + 24, 220, "\n", "$", false, true);
    }

    this.dialog.firstLine = 0;
    // Shows six lines from the top, then pauses the script with overlay 2 until the dialog ends.
    this.dialog.visibleLines = 6;

    screen.pauseScript();
    screen.setScriptOverlay(2);

}

/**
 * centerImageIndex is 1-based, and 0 or less means no panel image. flagByte above 0 marks the
 * panel dirty.
 */
public final void initSprite(int centerImageIndex, int flagByte, int offsetY) {
      this.dirty = flagByte > 0;
      this.panelVisible = centerImageIndex > 0;
      this.panelImageIndex = centerImageIndex - 1;
      if(!this.panelVisible) {
       
      } else {
         this.panelOffsetX = 0;
         this.panelOffsetY = 0;
         this.clipHeight = GameMenuPanel.getPanelImage(this.panelImageIndex).getHeight();

      }
   }
 public final void setOffset(int x, int y) {
      this.panelOffsetX = x;
      this.panelOffsetY = y;
   }

 public final void setHeight(int height) {
      this.clipHeight = height;
   }

	public final void setBounds(int growth, int frames) {
      this.clipGrowth = growth;
      this.clipGrowFrames = frames;
   }

  /**
   * The item slots are fixed at 20 and indexed by item id. drawOrder holds count ids in load
   * order, and slotCount is the next free drawOrder index.
   */
  public final void initItems(int count) {
      this.clearItems();
      this.controls = new Control[20];
      this.drawOrder = null;
      this.drawOrder = new int[count];
      this.slotCount = 0;
   }

	public final void clearItems() {
      if(this.controls == null) {
       
      } else {
         for(int index = 0; index < this.controls.length; ++index) {
            if(this.controls[index] != null) {
               this.controls[index] = null;
            }
         }

         this.controls = null;
        
      }
   }
  
// Reads the item row matching both keys from the item table and registers it.
public final void loadItem(int levelKey, int itemKey) {
      // Does nothing until initItems has created the slots. Each call uses one drawOrder entry, so
      // at most count items can be loaded per initItems.
      if(this.controls == null) {
        
      } else {
         if(ItemTable.data == null) {
            // The item table is loaded once and kept in ItemTable.data for later calls.
            ItemTable.data = Hud.loadTable(24);
         }

         String row;
         Control item;
         String[] rows;
         // Rows must match column 0 with levelKey and column 1 with itemKey. Only the first match
         // is used.
         if((rows = Hud.queryRows(ItemTable.data, new int[]{0, 1}, new String[]{String.valueOf(levelKey), String.valueOf(itemKey)})) != null && rows.length >= 1) {
            row = rows[0];
            item = new Control();
            item.id = Hud.getIntField(row, 2);
            // The image column is 1-based like the other sheet indexes.
            item.imageIndex = Hud.getIntField(row, 3) - 1;
            item.flipped = Hud.getIntField(row, 6) > 0;
            item.offset = Hud.getIntField(row, 7);
            // The base x is shifted by the offset toward the mirrored side: added when mirrored
            // and subtracted otherwise.
            item.x = Hud.getIntField(row, 4) + (item.flipped ? item.offset : -item.offset);
            item.y = Hud.getIntField(row, 5);
            // Rounds the offset to the nearest multiple of 15: 22 gives 29 / 15 = 1, while 23
            // gives 30 / 15 = 2.
            item.slideSteps = (item.offset + 7) / 15;
         } else {
            return;
         }

         this.drawOrder[this.slotCount] = item.id;
         ++this.slotCount;
         this.controls[item.id] = item;
        
      }
   }


/**
 * Missing slot arrays or empty slots are ignored.
 */
public final void setItemFlag(int index, boolean active) {
      if(this.controls == null) {
		  
      } else {
         if(this.controls[index] == null) {
           
         } else {
            this.controls[index].active = active;
         }
      }
   }
   
/**
 * speakerSlot is reset to -1 before the new text is read. The entries are 1-based, as in
 * loadDialogText.
 */
public final void loadScript(int sheetIndex) {
   this.speakerSlot = -1;
   SpriteSheet sheet = Hud.openSheet(1);

   try {
      this.scriptLines.setText(sheet.getEntry(sheetIndex - 1));
      sheet.close();
   } catch (Exception ex) {
      ex.printStackTrace();
   }

}

public final void loadScriptTable(int sheetIndex, int slot) {
   SpriteSheet sheet = Hud.openSheet(2);

   try {

		// The sheet entry is handed to DialogBox under the given slot. A failed read is only
		// printed.
		DialogBox.ask(sheet.getEntry(sheetIndex - 1), slot);
		sheet.close();
   } catch (Exception ex) {
      ex.printStackTrace();
   }

}

public final void setCameraLock(boolean lock) {
      setFocus(player, lock);
   }








  // Move the camera so the view lands on the given map point
  public final void scrollTo(int x, int y)
  {
    // Must run first, since it sets the static view targets read on the next line.
    computeViewBounds(x, y);
    // moveBy takes an offset, so target minus current position lands the camera exactly on target.
    camera.moveBy(viewLeft - Camera.getScrollX(), viewTop - Camera.getScrollY());
  }

  public final void resetState()
  {
    setCameraMode(0);
  }

  // Save to slot zero and tell the player
  public final void autoSave()
  {
    Device.writeInt(0, 0x71, 3);
    saveState(0);
    DialogBox.show("\u5df2\u81ea\u52a8\u5b58\u6863\uff01", -1);
  }
}
