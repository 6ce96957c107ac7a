package unnamed;

// 游戏状态管理
public final class GameStage {
    public static int state;
    private static int lastMode = -1;
    private static int lastEventId = -1;
    public static GameScreen audio;  // 游戏对象实例
    public static GameStage instance; // 游戏状态实例
    private static int stageTick = 0;
    private static int stageStep = 0;
    private static int[][] stageParams;
    private static int mode;
    private byte phase;
    private boolean waiting;
    private boolean visible;
    private int cameraX;
    private int cameraY;
    private int cameraTargetX;
    private int cameraTargetY;
    private int shakeX;
    private int shakeY;
    private static int time;
    private static int frameCounter;
    public static boolean paused;
    private static int stageWidth;
    private static int stageHeight;
    private static int scrollLimit;
    private static int scrollSpeed;
    private static int enemyCount;
    private static int itemCount;
    private static int hitCount;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] slotState;
    private static Sprite focusSprite;
    private static int comboCount;
    private static int comboTimer;
    private static int[] eventQueue;
    public static boolean stageCleared;
    public static boolean extraMode;
    public static MenuPanel menuPanel;
    public static EffectManager effects;
    public Hud hud;
    public static boolean useDefaultTrack;
    public static int level;
    public static int subLevel;
    private static int[] levelWeights;
    private int scoreX;
    private int scoreY;
    private int scoreShown;
    public static Player player;
    private static Actor[] actors;
    public static Actor[] sharedActors;
    public static TileLayer background;
    private static TileLayer foreground;
    private static Particle[] particles;
    private Pickup[] pickups;
    private static TileLayer overlay;
    private Trap[] traps;
    private static Sprite[] sprites;
    private Platform[] platforms;
    private int[] platformStates;
    private int platformCount;
    private int trapCount;
    private int pickupCount;
    private TextBox titleBox;
    private TextBox messageBox;
    private byte[] keyMap;
    private int keyCount;
    private int lastKey = -1;
    private byte[] levelInfo;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    private int[] dialogLines = new int[10];
    private int dialogLineCount;
    private Animation cursorAnimation;
    private int cursorX;
    private int cursorY;
    private int cursorFrame;
    private static int fadeLevel;
    private static int fadeStep;
    private int blinkTimer;
    private static int flashTimer;
    private int hintX;
    private int hintY;
    private static final int[][] screenAnchors;
    private boolean lastActionId = true;
    private int idleTicks = 0;
    private int idleX;
    private int idleY;
    private int waveIndex = 0;
    private boolean waveActive;
    private WaveTimer waveTimer;
    private int waveDelay;
    private int spawnTicks = 0;
    private int spawnInterval = Device.random(240, 480);
    private int spawnX;
    private int spawnY;
    private static int lastSoundId;
    private static int lastMusicId;
    private static int musicVolume;
    private static boolean musicEnabled;
    private static int pendingMusic;
    private static int bonusX;
    private static int bonusY;
    private static int bonusTimer;
    private static int bonusFrames;
    private static Animation bonusAnimation;
    private static int bonusScore;
    private static int bonusCount;

    static {
        // Each stageParams row has five values. screenAnchors has five X/Y pairs, and levelWeights
        // has one entry for each level from 0 to 15, matching the levels in the music switch.
        int[] stageCounts = {5, 10, 5, 10, 4};
        stageParams = new int[][]{{11, 1, 1560, 1740, 330}, {6, 1, 1560, 1740, 290}, {3, 1, 1560, 1740, 310},
                {9, 1, 1560, 1740, 290}, {11, 1, 1560, 1740, 330}};
        slotX = new int[4];
        slotY = new int[4];
        slotState = new int[4];
        comboCount = 0;
        comboTimer = 0;
        eventQueue = new int[40];
        stageCleared = false;
        extraMode = false;
        useDefaultTrack = false;
        level = 0;
        subLevel = 0;
        levelWeights = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 2, 2, 2, 1, 1};
        screenAnchors = new int[][]{{160, 180}, {160, 180}, {330, 180}, {270, 180}, {160, 180}};
        lastSoundId = -1;
        lastMusicId = -1;
        pendingMusic = -1;
        bonusFrames = 4;
    }

    /**
     * The newest instance replaces the static instance and audio fields, so static callers always
     * reach the last one constructed.
     */
    public GameStage(GameScreen audio) {
        instance = this;
        GameStage.audio = audio;
    }

    public final void init() {  // 初始化游戏状态
        time = 0;
        player = new Player();
        this.titleBox = new TextBox();
        this.messageBox = new TextBox();

        this.keyMap = new byte[20];
        this.levelInfo = new byte[3];
        paused = false;
        // 载入游戏界面
        if (this.hud == null) {
            this.hud = new Hud();
            if (Hud.loader == null) {
                Hud.loader = new HudImageLoader(this.hud);
            }
            int width = Hud.loader.loadLevelImage(12).width;
        }
    }
    // ####################################################
    public static void setGameMode(int value){mode = value;}
    public static boolean isModeOne(){
        return mode == 1 ? true : false;
    }

    public static boolean isStateSeven(int value){
        return state == 7 ? true : false;
    }
    public static void setFrameCounter(int value){
        frameCounter = value;
    }
    /**
     * Maps a tick count to a band: below 2160 gives 2, 2160 up to 4319 gives 1, 4320 or more gives
     * 0. For example 3000 falls in band 1, and a negative value falls in band 2.
     */
    private static int band4800(int value) {
        if (value < 2160) return 2;
        if (value >= 2160 && value < 4320) return 1;
        return 0;
    }

    /**
     * Gives 2 for zero or any negative value and 0 for anything positive, so Candy.rank only ever
     * receives 0 or 2 from this side.
     */
    private static int bandByIsZero(int value) {
        if (value <= 0) return 2;
        return 0;
    }
    // ####################################################

    // 切换到排队等待的状态
    public final void applyQueuedState() {
        // A negative lastEventId means nothing is queued. It is reset to -1 below so a queued
        // state is applied exactly once.
        if (lastEventId < 0) {
            return;
        }
        // The outgoing state is kept in lastMode before being overwritten, so it must be read
        // before state changes.
        lastMode = state;
        state = lastEventId;
        lastEventId = -1;
        GameScreen.onStateChange();
        // queueState always sets lastActionId to true, so this lighter branch runs only when the
        // flag has been cleared. It restores the flag before acting, so the next queued change
        // takes the full path.
        if (!lastActionId) {
            lastActionId = true;
            switch(state) {
            case 7:
                audio.menu.resetState();
                return;
            case 8: {
                // Distance uses the tile X with the tile-Y band, and time uses its own band. The
                // rank is computed from both bands and picks the level's row of Candy.scoreTable.
                int[][] records = {{player.getTileX(), bandByIsZero(player.getTileY())}, {time, band4800(time)},
                        {Candy.rank(bandByIsZero(player.getTileY()), band4800(time))},
                        Candy.scoreTable[level][Candy.rank(bandByIsZero(player.getTileY()), band4800(time))]};
                audio.menu.setRecords(records);
                break;
            }
            case 99:
                GameScreen.stopMusic();
                Device.clearKeys();
                audio.menu.loadImages();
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
            switch(level) {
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
            if (extraMode) {
                switch(level) {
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

            if (useDefaultTrack) {
                track = 4;
            }

            if (track >= 0) {
                GameScreen.playSound(track);
                return;
            }
            break;
        }
        case 3:
            extraMode = false;
            menuPanel = null;
            audio.menu.init();
            GameScreen.stopMusic();
            return;
        case 5:
            this.waiting = false;
            GameScreen.playSound(3);
            break;
        case 7:
            audio.menu.resetState();
            GameScreen.playSound(3);
            return;
        case 8: {
            menuPanel = null;
            extraMode = false;
            // The displayed time band is taken from time minus frameCounter, while the rank still
            // uses the raw time. The two can land in different bands.
            int[][] records = {{player.getTileX(), bandByIsZero(player.getTileY())}, {time, band4800(time - frameCounter)},
                    {Candy.rank(bandByIsZero(player.getTileY()), band4800(time))},
                    Candy.scoreTable[level][Candy.rank(bandByIsZero(player.getTileY()), band4800(time))]};
            audio.menu.setRecords(records);

            // records[3] holds pairs, and only the second value of each pair is scored. Each pair
            // adds value*5 + level*220 + 200; for example level 2 with value 3 adds 15 + 440 + 200
            // = 655.
            for(int index = 0; index < audio.menu.records[3].length / 2; ++index) {
                GameScreen.score += audio.menu.records[3][(index << 1) + 1] * 5 + level * 220 + 200;
            }

            GameScreen.startSound(10);
            return;
        }
        case 9:
            menuPanel = null;
            extraMode = false;
            GameMenuPanel.requestVerticalScroll();
            GameScreen.startSound(11);
            return;
        case 99:
            GameScreen.stopMusic();
            Device.clearKeys();
            audio.menu.loadImages();
            return;
        case 100:
            // Input is switched off while the upload prompt is shown. The prompt text embeds the
            // current score, so it must be built after any score changes.
            Device.setInputEnabled(false);
            audio.menu.key.cursor = 0;
            audio.menu.key.setText("是否上传成绩?\n当前积分：" + GameScreen.score + "\n选择确认 提交成绩\n选择返回 继续游戏");
            audio.menu.key.resize(300, 200);
            audio.menu.key.lines = 8;
            return;
        default:
            break;
        }
    }

    /**
     * Only records the request; the switch itself happens in applyQueuedState. A later call before
     * that overwrites an earlier one.
     */
    public final void queueState(int eventId) {
        GameScreen.onStateChange();
        this.lastActionId = true;
        lastEventId = eventId;
    }

    public final void handleInput() {
        // While a script runs, only dialog confirmation is processed. Confirming resumes the
        // script from offset 0, and all other keys are ignored.
        if (GameScreen.scriptRunning) {
            if (DialogBox.isVisible() && DialogBox.isConfirmed()) {
                audio.resumeScript();
                audio.setScriptOffset(0);
            }
            return;
        }
        switch(state) {
        case 1:
            boolean blocked;
            if (GameScreen.scriptRunning) {
                if (DialogBox.isVisible() && DialogBox.isConfirmed()) {
                    audio.resumeScript();
                    audio.setScriptOffset(0);
                }

                blocked = true;
            } else {
                blocked = false;
            }

            // Gameplay keys are read only when no dialog is shown, locked or animating, and no
            // menu panel is active or blocking.
            if (!blocked && !DialogBox.isVisible() && !DialogBox.isLocked() && !DialogBox.isAnimating() && !GameMenuPanel.active && !isMenuBlocking()) {
                boolean handled;
                keys:
                switch(Device.keyCode) {
                // Queues state 99 only when activated, but leaves handled false, so weapon
                // handling below still runs this frame.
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
                    // Non-null actors are ticked in order. The first actor of kind 21 or 22 that
                    // can hit the player requests screen 17 and leaves the key switch through the
                    // label, so later actors are not ticked this frame.
                    if (player.canInteract() && actors != null) {
                        for(int index = 0; index < actors.length; ++index) {
                            if (actors[index] != null) {
                                switch(actors[index].kind) {
                                case 21:
                                case 22:
                                    if (actors[index].canHit(player)) {
                                        GameScreen.requestScreen(17);
                                        handled = true;
                                        break keys;
                                    }
                                    break;
                                default:
                                    break;
                                }
                                actors[index].tick();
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
                switch(player.getWeapon()) {
                case 1:
                    // Weapon 1 checks the 56 pair first; holding it forces action 8 before any
                    // other key is considered.
                    if (!audio.isKeyDown(-2) && !audio.isKeyDown(56)) {
                        if (!audio.isKeyDown(-5) && !audio.isKeyDown(53)) {
                            if (audio.isKeyDown(48)) {
                                // With no ball ready, the outcome depends on isOutOfBalls. If it
                                // is false, a message is shown when not activated and dialog 8
                                // opens when activated. If it is true, nothing happens.
                                if (player.hasBall()) {
                                    player.setAction(player.ballId);
                                } else if (!player.isOutOfBalls()) {
                                    if (!GameScreen.isActivated) {
                                        DialogBox.showMessage("水球用完了", -1);
                                        return;
                                    }

                                    GameMenuPanel.showDialog(8);
                                    return;
                                }

                                return;
                            }

                            if (!audio.isKeyDown(-1) && !audio.isKeyDown(50) && !audio.isKeyDown(49) && !audio.isKeyDown(51)) {
                                // Holding only one of the side pairs steers that way: the 52 pair
                                // gives 1 and the 54 pair gives 2. Holding both steers neither
                                // way.
                                if (audio.isKeyDown(-4) || audio.isKeyDown(54) || audio.isKeyDown(-3) || audio.isKeyDown(52)) {
                                    if (!audio.isKeyDown(-4) && !audio.isKeyDown(54)) {
                                        this.steerPlayer(1);
                                        return;
                                    }

                                    if (!audio.isKeyDown(-3) && !audio.isKeyDown(52)) {
                                        this.steerPlayer(2);
                                        return;
                                    }
                                }
                            } else {
                                // Starting a jump sets action 3 with an upward speed of -24 before
                                // any sideways steering is applied.
                                player.setAction(3);
                                player.setVerticalSpeed(-24);
                                if (audio.isKeyDown(51)) {
                                    // When both 49 and 51 are held, the key pressed most recently
                                    // decides the direction. If neither was last, the direction
                                    // comes from player.getAmmo(), unless the last key was -1 or
                                    // 50, which leaves the jump straight.
                                    if (audio.isKeyDown(49)) {
                                        if (Device.keyCode == 51) {
                                            this.steerPlayer(2);
                                        } else if (Device.keyCode == 49) {
                                            this.steerPlayer(1);
                                        } else {
                                            if (Device.keyCode == -1 || Device.keyCode == 50) {
                                                return;
                                            }

                                            this.steerPlayer(player.getAmmo());
                                        }
                                    } else {
                                        if (Device.keyCode == -1 || Device.keyCode == 50) {
                                            return;
                                        }

                                        this.steerPlayer(2);
                                    }
                                } else if (audio.isKeyDown(49)) {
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
                                DialogBox.showMessage("未获得弹弓", -1);
                                return;
                            }

                            GameMenuPanel.showDialog(7);
                        }

                        return;
                    }

                    player.setAction(8);
                    return;
                case 2:
                    if (!audio.isKeyDown(-5) && !audio.isKeyDown(53)) {
                        if (audio.isKeyDown(48)) {
                            if (player.hasBall()) {
                                player.setAction(player.ballId);
                            } else if (!player.isOutOfBalls()) {
                                if (!GameScreen.isActivated) {
                                    DialogBox.showMessage("水球用完了", -1);
                                    return;
                                }

                                GameMenuPanel.showDialog(8);
                                return;
                            }

                            return;
                        }

                        if (!audio.isKeyDown(-1) && !audio.isKeyDown(50) && !audio.isKeyDown(49) && !audio.isKeyDown(51)) {
                            if (audio.isKeyDown(-4) || audio.isKeyDown(54) || audio.isKeyDown(-3) || audio.isKeyDown(52)) {
                                // Unlike weapon 1, holding both side pairs here sets action 1
                                // instead of doing nothing, and holding neither also sets action
                                // 1.
                                if (audio.isKeyDown(-4) || audio.isKeyDown(54)) {
                                    if (audio.isKeyDown(-3) || audio.isKeyDown(52)) {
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
                            player.setVerticalSpeed(-24);
                            if (audio.isKeyDown(51)) {
                                if (audio.isKeyDown(49)) {
                                    if (Device.keyCode == 51) {
                                        this.steerPlayer(2);
                                    } else if (Device.keyCode == 49) {
                                        this.steerPlayer(1);
                                    } else {
                                        if (Device.keyCode == -1 || Device.keyCode == 50) {
                                            return;
                                        }

                                        this.steerPlayer(player.getAmmo());
                                    }
                                } else {
                                    if (Device.keyCode == -1 || Device.keyCode == 50) {
                                        return;
                                    }

                                    this.steerPlayer(2);
                                }
                            } else if (audio.isKeyDown(49)) {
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
                            DialogBox.showMessage("未获得弹弓", -1);
                            return;
                        }

                        GameMenuPanel.showDialog(7);
                    }

                    return;
                case 3:
                    if (!audio.isKeyDown(-5) && !audio.isKeyDown(53)) {
                        if (audio.isKeyDown(48)) {
                            if (player.hasBall()) {
                                // Weapons 3 and 4 convert ballId through Player.toBallType before
                                // using it as an action.
                                player.setAction(Player.toBallType(player.ballId));
                            } else {
                                if (player.isOutOfBalls()) {
                                    return;
                                }

                                if (!GameScreen.isActivated) {
                                    DialogBox.showMessage("水球用完了", -1);
                                    return;
                                }

                                GameMenuPanel.showDialog(8);
                            }

                            return;
                        }

                        if (audio.isKeyDown(-4) || audio.isKeyDown(54) || audio.isKeyDown(-3) || audio.isKeyDown(52)) {
                            if (!audio.isKeyDown(-4) && !audio.isKeyDown(54)) {
                                this.steerPlayer(1);
                            } else if (!audio.isKeyDown(-3) && !audio.isKeyDown(52)) {
                                this.steerPlayer(2);
                            }
                        }

                        // Steering has already been applied above. The mid-air move below is
                        // skipped while still rising faster than -15, unless the last key was a
                        // jump key, and it is skipped when on the ground.
                        if (player.getVerticalSpeed() < -15) {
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
                        if (player.getVerticalSpeed() > 0) {
                            player.setVerticalSpeed(-16);
                            player.fire(3, player.getX(), player.getY());
                        } else {
                            player.setVerticalSpeed(0);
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
                        player.setAction(Player.toBallType(player.ballId));
                    } else {
                        if (player.locked) {
                            return;
                        }

                        if (!GameScreen.isActivated) {
                            DialogBox.showMessage("未获得弹弓", -1);
                            return;
                        }

                        GameMenuPanel.showDialog(7);
                    }

                    return;
                case 4:
                    if (!audio.isKeyDown(-5) && !audio.isKeyDown(53)) {
                        if (audio.isKeyDown(48)) {
                            if (player.hasBall()) {
                                player.setAction(Player.toBallType(player.ballId));
                            } else {
                                if (player.isOutOfBalls()) {
                                    return;
                                }

                                if (!GameScreen.isActivated) {
                                    DialogBox.showMessage("水球用完了", -1);
                                    return;
                                }

                                GameMenuPanel.showDialog(8);
                            }

                            return;
                        }

                        if (audio.isKeyDown(-4) || audio.isKeyDown(54) || audio.isKeyDown(-3) || audio.isKeyDown(52)) {
                            if (!audio.isKeyDown(-4) && !audio.isKeyDown(54)) {
                                this.steerPlayer(1);
                            } else if (!audio.isKeyDown(-3) && !audio.isKeyDown(52)) {
                                this.steerPlayer(2);
                            }
                        }

                        return;
                    }

                    if (player.hasCharge()) {
                        player.setAction(Player.toBallType(player.ballId));
                    } else {
                        if (player.locked) {
                            return;
                        }

                        if (!GameScreen.isActivated) {
                            DialogBox.showMessage("未获得弹弓", -1);
                            return;
                        }

                        GameMenuPanel.showDialog(7);
                    }

                    return;
                case 7:
                    if (audio.isKeyDown(-4) || audio.isKeyDown(54) || audio.isKeyDown(-3) || audio.isKeyDown(52)) {
                        if (!audio.isKeyDown(-4) && !audio.isKeyDown(54)) {
                            instance.steerPlayer(1);
                        } else if (!audio.isKeyDown(-3) && !audio.isKeyDown(52)) {
                            instance.steerPlayer(2);
                        }
                    }
                    break;
                case 8:
                    // Weapon 8 holds the animation at frame 4 while the 56 pair is released and
                    // the frame is 6 or lower.
                    if (!audio.isKeyDown(-2) && !audio.isKeyDown(56) && player.getAnimation().getFrame() <= 6) {
                        player.getAnimation().setFrame(4);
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
}
