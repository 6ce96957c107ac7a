/*
 * Runs the game on one canvas with a fixed-rate loop on its own thread. Each pass draws a frame
 * into Device's off-screen buffer, then Device.endFrame turns the key pressed meanwhile into the
 * next frame's keyCode, then repaint copies the buffer to the display. A frame first updates the
 * notice box and the fade, then dispatches on currentScreen, then draws the fade, the menu dialog
 * and the notice box on top, and only then applies a screen asked for with requestScreen. On the
 * game screen a line-based script runs before the stage's own logic. Commands that wait pause the
 * runner until a timer, the stage or a dialog resumes it. Most state is static and shared with
 * GameStage and GameMenuPanel through calls such as setScreen, startFade, playSound and the
 * scriptActive flag.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The canvas and main loop: screens, the story script runner, fades and sound. Runs at 12 frames
 * a second on a 320x240 screen. Screen ids: 2 main menu, 3 help, 6 game, 16 save list (15 and 17
 * open it too), 18 load list, 33 score and rank, 35 score upload, 115 and 122 purchases.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Set by the constructor; setScreen and createPlayer reach the instance through it.
     * setScreen(16 or 18) uses self.menu, which exists only once run() has built it.
     */
    private static GameScreen self;
    public GameMenuPanel menu;
    public GameStage sceneManager;
    public PromoLinks promo;
    /**
     * Picks the goods shown and bought on the purchase screens: 1 to 4 index GOODS, and any other
     * value shows an empty name. Level 4 is the relive, whose unpaid exit ends the game.
     */
    public int purchaseLevel;
    /**
     * While true the main menu is still drawn but ignores keys; choosing the first item sets it
     * when it opens menu dialog 2.
     */
    public boolean waitingInput;

    /**
     * Points shown on the score and upload screens; a new story game and challenge mode both reset
     * it to 0.
     */
    public static int score;
    // Paid features offered: the shop key, purchase prompts and the relive. True when the billing
    // service is there.
    public static boolean isActivated = Billing.isAvailable();
    public static boolean isRelive;
    public static boolean unlockAll;
    /**
     * Set by pauseGame and cleared by resumeGame; the sound is stopped and restarted along with
     * it.
     */
    public static boolean isPaused;
    /**
     * The screen that setScreen last left, so the help screen can return there.
     */
    public static int previousScreen = 2;
    // A script is running (GameStage reads it).
    public static boolean scriptActive;

    /**
     * Chooses the branch of frame(); an id with no case there draws nothing but the overlays.
     */
    private static int currentScreen = 2;
    /**
     * -1 means no request; the last requestScreen before the end of a frame wins.
     */
    private static int pendingScreen = -1;
    /**
     * Where the upload screen goes when it is left; 2, the main menu, until setReturnScreen
     * changes it.
     */
    private static int returnScreen = 2;
    /**
     * Selected main menu row, 0 to 4; moving past either end wraps round.
     */
    private static int menuIndex;
    /**
     * Cleared by stop(); the loop finishes the frame in progress and then stops the sound.
     */
    private boolean running = true;

    // Keys held down, for isKeyDown; presses go to Device.
    private static final Object keyLock = new Object();
    /**
     * Holds at most eight keys at once; further presses still reach Device but are not tracked as
     * held.
     */
    private static final int[] held = new int[8];
    private static int heldCount;

    // Script runner: commands, next command, pause flag, overlay, frames to wait.
    private static int[][] script;
    /**
     * Index of the next command; setting it to script.length ends the script at the next check.
     */
    private static int scriptPc;
    private static boolean scriptPaused;
    private static int scriptOverlay;
    /**
     * Frames the runner still skips before the next command.
     */
    private static int scriptWait;
    /**
     * A command's opcode is its name's index here, and execute's case numbers follow this order,
     * so inserting or reordering names changes what every later opcode runs.
     */
    private static final String[] OPS = {
        "end", "state", "wait", "screen", "music", "sound", "fade", "message", "event", "unload",
        "startPath", "beginSequence", "setPaused", "clearStage", "queueAction", "walkTo",
        "walkToAndHold", "setClipRange", "startIntro", "initOverlay", "setPhase", "releaseEntity",
        "setMainAnimation", "spawnEffect", "setMainFrame", "setEntityPriority", "setEntityLimit",
        "setEntityValue", "setEntityFlag", "setEntityDirection", "chaseEntity", "moveEntityTo",
        "throwEntity", "finishStage", "setMainSpeed", "setScrollTarget", "setLevel", "advanceFrame",
        "loadDialogText", "initSprite", "setOffset", "setHeight", "setBounds", "initItems",
        "loadItem", "setItemFlag", "loadScript", "loadScriptTable", "setCameraLock", "autoSave"
    };

    // Fade: 8 darkens and stays dark until replaced, 16 lightens and then ends.
    private static int fadeType;
    /**
     * Counts up from 0 to fadeLength, one per frame.
     */
    private static int fadeTime;
    private static int fadeLength;
    private static boolean fadeBack;
    /**
     * One row of black pixels whose alpha byte is the fade strength, reused for every screen row.
     */
    private static final int[] shadeRow = new int[320];

    // Sound: looping music and cached effect players.
    private static Player music;
    /**
     * Id of the looping music to bring back after a pause; -1 when none, and stopMusic and
     * playJingle both set it to -1.
     */
    private static int musicId = -1;
    /**
     * One cached player per effect id 0 to 11; any other id makes playSound fail inside its try
     * block, so it stays silent.
     */
    private static final Player[] effects = new Player[12];

    public GameScreen() {
        self = this;
    }

    /**
     * Device.init comes first because every frame draws into Device.screenGraphics with
     * Device.font, and the stage is built and its save slots read before the menu object that uses
     * them.
     */
    public final void run() {
        Device.init();
        sceneManager = new GameStage(this);
        sceneManager.init();
        sceneManager.loadSaveSlots();
        menu = new GameMenuPanel(this);
        promo = new PromoLinks();
        while (running) {
            long start = System.currentTimeMillis();
            frame(Device.screenGraphics);
            Device.endFrame();
            repaint();
            serviceRepaints();
            // An 83 ms budget gives about 12 frames a second. A 60 ms frame sleeps 23 ms; a 100 ms
            // frame still sleeps the minimum of 5 ms.
            long rest = 83 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
        // Releases the music once the loop has ended, whatever screen was showing.
        stopAll();
    }

    public final void stop() {
        running = false;
    }

    protected final void paint(Graphics g) {
        // The buffer exists only after run() calls Device.init on the loop thread, so an earlier
        // paint draws nothing.
        if (Device.buffer != null) {
            g.drawImage(Device.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * One frame into Device's buffer: this frame's key is Device.keyCode.
     */
    private void frame(Graphics g) {
        // The notice box reads its key first and sets Device.keyCode to 0 when it uses one, so the
        // screen below never sees the key that closed or answered it.
        DialogBox.update();
        // Advancing the fade before drawing means drawFade shows this frame's step.
        tickFade();
        // Each screen starts from the full-screen clip, whatever clip the previous frame's drawing
        // left behind.
        g.setClip(0, 0, 320, 240);
        g.setFont(Device.font);
        switch (currentScreen) {
            case 6:
                gameFrame(g);
                break;
            case 2:
                mainMenu(g);
                break;
            case 3:
                helpScreen(g);
                break;
            case 16:
                menu.drawSaveLoad(g, false);
                break;
            case 18:
                menu.drawSaveLoad(g, true);
                break;
            case 33:
                scoreScreen(g);
                break;
            case 35:
                uploadScreen(g);
                break;
            case 115:
            case 122:
                purchaseScreen(g);
                break;
            default:
                break;
        }
        // The fade is drawn after the screen, and the two dialogs after the fade, so dialogs stay
        // readable while the scene is dark.
        g.setClip(0, 0, 320, 240);
        drawFade(g);
        menu.drawDialog(g);
        DialogBox.draw(g);
        // A requested screen switches only after this frame is drawn, so the new screen first runs
        // on the next frame with a fresh key.
        processPendingScreen();
    }

    // ---- screens ----

    private void gameFrame(Graphics g) {
        // The script runs first, so a state it queues is applied in the same frame.
        runScript();
        sceneManager.applyQueuedState();
        // Input is read before update, so the stage acts on this frame's key in the same frame.
        sceneManager.handleInput();
        sceneManager.update();
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        sceneManager.paint(g);
        // The stage's painting may narrow the clip; the overlays need the whole screen.
        g.setClip(0, 0, 320, 240);
        // The overlay follows setScriptOverlay; 0 and unknown values draw nothing over the scene.
        switch (scriptOverlay) {
            case 1:
                sceneManager.paintDialog(g);
                break;
            case 2:
                sceneManager.paintTextPage(g);
                break;
            case 10:
                sceneManager.paintCutscene(g);
                break;
            case 11:
                sceneManager.paintChoiceMenu(g);
                break;
            default:
                break;
        }
    }

    /**
     * Row order matches the cases of the confirm switch below: 0 new game, 1 continue, 2 load, 3
     * help, 4 challenge mode.
     */
    private static final String[] MENU_ITEMS = {"新的游戏", "继续游戏", "读取记录", "游戏帮助", "挑战模式"};

    private void mainMenu(Graphics g) {
        int lh = g.getFont().getHeight() + 8;
        // With a 16 px font the row height lh is 24 and the panel is 5 * 24 + 30 = 150 px high.
        int h = MENU_ITEMS.length * lh + 30;
        drawBackground(g, "主菜单");
        GameMenuPanel.drawPanelFrame(g, 0xF8FFAA, 90, 52, 140, h, 0xD7FF2D, 10, 10);
        for (int i = 0; i < MENU_ITEMS.length; i++) {
            g.setColor(i == menuIndex ? 0xE04000 : 0);
            g.drawString(i == menuIndex ? "> " + MENU_ITEMS[i] + " <" : MENU_ITEMS[i], 160, 67 + i * lh, Graphics.TOP | Graphics.HCENTER);
        }
        drawLeftSoftLabel("确定", 0xFFFFFF);
        // The menu is drawn under an open dialog but must not also act on its keys.
        if (waitingInput || GameMenuPanel.active) {
            return;
        }
        switch (Device.keyCode) {
            case -1:
            case 50:
                // Adding the length before taking the remainder keeps the index non-negative: from
                // row 0, (0 + 4) % 5 = 4, the last row.
                menuIndex = (menuIndex + MENU_ITEMS.length - 1) % MENU_ITEMS.length;
                playSound(0);
                break;
            case -2:
            case 56:
                menuIndex = (menuIndex + 1) % MENU_ITEMS.length;
                playSound(0);
                break;
            case -6:
            case -5:
            case 53:
                playSound(1);
                switch (menuIndex) {
                    case 0:
                        // A new game is not started here; menu dialog 2 asks first, and the menu
                        // stays blocked meanwhile.
                        waitingInput = true;
                        GameMenuPanel.showDialog(2);
                        break;
                    case 1:
                        startGame(false);
                        break;
                    case 2:
                        setScreen(18);
                        break;
                    case 3:
                        setScreen(3);
                        break;
                    case 4:
                        // Bonus mode: wave play from the first level-table row.
                        score = 0;
                        sceneManager.resetGame();
                        sceneManager.startBonusGame(); // sets the game mode to 1
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void helpScreen(Graphics g) {
        drawBackground(g, "游戏帮助");
        // When the service is not activated the last line is empty, but drawLines still counts it
        // when centring the block.
        drawLines(g, new String[]{"左右键/4、6：移动", "上键/2：跳跃，梯子上攀爬", "1、3：向左、向右跳跃",
                "空中再按跳跃：二段跳", "下键/8：蹲下，梯子上向下爬", "确定键/5：弹弓射击", "0键：投掷水球",
                "左软键：游戏菜单", isActivated ? "右软键：援助" : ""});
        drawRightSoftLabel("返回", 0xFFFFFF);
        switch (Device.keyCode) {
            case -7:
            case -6:
            case -5:
            case 53:
                // Setting screen 3 from the main menu stored 2 in previousScreen, so this returns
                // there.
                setScreen(previousScreen);
                playSound(1);
                break;
            default:
                break;
        }
    }

    private void scoreScreen(Graphics g) {
        drawBackground(g, "成绩");
        drawLines(g, new String[]{"当前积分：" + score, "称号：" + getRankName(score)});
        drawLeftSoftLabel("继续", 0xFFFFFF);
        switch (Device.keyCode) {
            case -6:
            case -5:
            case 53:
                // The game screen is set before the next level starts, so anything that level
                // start changes applies on the game screen.
                setScreen(6);
                menu.startNextLevel();
                break;
            default:
                break;
        }
    }

    // Upload: 0 not started, 1 sending, 2 sent, 3 failed; the sending thread sets 2 or 3.
    private static volatile int uploadStep;

    /**
     * Submits the score to the score server named by the MIDlet property Score-URL, on its own
     * thread so the loop goes on, and shows how it went. Leaving goes to the return screen (33).
     */
    private void uploadScreen(Graphics g) {
        // Only the frame that finds step 0 starts a sender thread; later frames see 1 and just
        // draw the progress text.
        if (uploadStep == 0) {
            uploadStep = 1;
            // The score is copied so the thread sends the value shown when the upload began.
            final int points = score;
            new Thread() {
                public void run() {
                    uploadStep = submitScore(points) ? 2 : 3;
                }
            }.start();
        }
        drawBackground(g, "上传成绩");
        drawLines(g, new String[]{"当前积分：" + score,
                uploadStep == 1 ? "正在上传..." : uploadStep == 2 ? "成绩已上传" : "上传失败，成绩未上传"});
        // No key leaves while sending; the screen waits for the thread to set 2 or 3.
        if (uploadStep == 1) {
            return;
        }
        drawLeftSoftLabel("继续", 0xFFFFFF);
        switch (Device.keyCode) {
            case -7:
            case -6:
            case -5:
            case 53:
                // Back to 0 so the next visit uploads again instead of showing the old result.
                uploadStep = 0;
                setScreen(returnScreen);
                playSound(1);
                break;
            default:
                break;
        }
    }

    /**
     * POSTs "score=N" to the Score-URL property; true when the server answers 200. No setting, no
     * network or no server all end in false.
     */
    private static boolean submitScore(int points) {
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open(GameMIDlet.app.getAppProperty("Score-URL"));
            byte[] body = ("score=" + points).getBytes();
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Content-Length", String.valueOf(body.length));
            OutputStream out = c.openOutputStream();
            out.write(body);
            out.close();
            // Asking for the response code completes the request; only HTTP 200 counts as sent.
            return c.getResponseCode() == HttpConnection.HTTP_OK;
        } catch (Throwable e) {
            return false;
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Index 0 is empty so purchaseLevel can index the list directly.
     */
    private static final String[] GOODS = {"", "强力弹弓", "补充水球", "增加动力", "复活"};
    // Purchase screen: 0 asks, 1 paid, 2 not paid.
    private int purchaseStep;

    /**
     * Screens 122 and 115 (the relive): asks for the goods of purchaseLevel and, on confirm, buys
     * them from the billing service. Paid grants them and goes back to play (state 1). Not paid or
     * backed out grants nothing and goes back the way the cancel paths go: to play (state 1), or
     * to game over (state 9) for the relive.
     */
    private void purchaseScreen(Graphics g) {
        String goods = purchaseLevel > 0 && purchaseLevel < GOODS.length ? GOODS[purchaseLevel] : "";
        drawBackground(g, "购买");
        // Step 0 waits for confirm or back; steps 1 and 2 only show the result until a key leaves.
        if (purchaseStep == 0) {
            drawLines(g, new String[]{goods, "是否确认购买?"});
            drawLeftSoftLabel("确定", 0xFFFFFF);
            drawRightSoftLabel("返回", 0xFFFFFF);
            switch (Device.keyCode) {
                case -6:
                case -5:
                case 53:
                    playSound(1);
                    // Goods are granted only when the billing service reports payment.
                    if (Billing.buy(purchaseLevel)) {
                        grant(purchaseLevel);
                        purchaseStep = 1;
                    } else {
                        purchaseStep = 2;
                    }
                    break;
                case -7:
                    // Backing out counts as unpaid, so the relive still ends the game.
                    leavePurchase(false);
                    break;
                default:
                    break;
            }
            return;
        }
        drawLines(g, purchaseStep == 1 ? new String[]{goods, "购买成功"}
                : new String[]{goods, "未支付，购买未完成", "未获得任何物品"});
        drawLeftSoftLabel("继续", 0xFFFFFF);
        switch (Device.keyCode) {
            case -7:
            case -6:
            case -5:
            case 53:
                leavePurchase(purchaseStep == 1);
                break;
            default:
                break;
        }
    }

    private void leavePurchase(boolean paid) {
        // Reset so the next purchase screen starts by asking again.
        purchaseStep = 0;
        setScreen(6);
        // An unpaid relive (level 4) queues state 9; a paid relive and every other level, paid or
        // not, queue state 1.
        sceneManager.queueState(!paid && purchaseLevel == 4 ? 9 : 1);
        playSound(1);
    }

    /**
     * What a paid purchase gives: 1 the power slingshot, kept for later stages by isRelive (as at
     * spawn) and in effect now; 2 thirty water balls; 3 three boosts; 4 the relive, three lives
     * (a new game's count), so play respawns the player instead of ending.
     */
    private static void grant(int level) {
        switch (level) {
            case 1:
                isRelive = true;
                GameStage.player.setRespawning(true);
                GameMenuPanel.resetBuffBlink();
                break;
            case 2:
                GameStage.player.addWaterballs(30);
                break;
            case 3:
            case 4:
                GameStage.player.addLives(3);
                break;
            default:
                break;
        }
    }

    private static void drawBackground(Graphics g, String title) {
        g.setColor(0x103050);
        g.fillRect(0, 0, 320, 240);
        drawOutlinedText(g, title, 160, 12, Graphics.TOP | Graphics.HCENTER, 0xFFF000, 0x155C66);
    }

    private static void drawLines(Graphics g, String[] lines) {
        int lh = g.getFont().getHeight() + 4;
        // The block is centred on y 120: two lines with lh 20 start at 120 - 2 * 20 / 2 = 100,
        // drawn at 100 and 120.
        int y = 120 - lines.length * lh / 2;
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 160, y + i * lh, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ---- screen switching ----

    /**
     * 15 and 17 (the checkpoint) open the save list. The screen left is kept in previousScreen for
     * the way back.
     */
    public static void setScreen(int id) {
        if (id == 15 || id == 17) {
            id = 16;
        }
        // Setting the current screen again keeps previousScreen, so the way back is not lost.
        if (id != currentScreen) {
            previousScreen = currentScreen;
        }
        currentScreen = id;
        switch (id) {
            case 2:
                // The main menu always reopens on its first row.
                menuIndex = 0;
                break;
            case 16:
            case 18:
                // Both slot lists reload the slot data from the menu each time they open.
                self.menu.reloadSlot();
                break;
            default:
                break;
        }
    }

    public static void requestScreen(int id) {
        pendingScreen = id;
    }

    public final void processPendingScreen() {
        if (pendingScreen >= 0) {
            int id = pendingScreen;
            // Cleared before switching, so the switch runs once.
            pendingScreen = -1;
            setScreen(id);
        }
    }

    public final void setReturnScreen(int id) {
        returnScreen = id;
    }

    /**
     * Back from a confirm dialog: 0 the main-menu list, 3 the in-game menu. Ends the pause that
     * pauseGame started.
     */
    public static void resumeGame(int mode) {
        isPaused = false;
        if (mode == 0) {
            menuIndex = 0;
        }
        // Brings back the looping music that pauseGame's stopAll closed.
        resumeAll();
    }

    public static void pauseGame() {
        isPaused = true;
        stopAll();
    }

    /**
     * true starts a new story game with script 0; false continues from the last slot used (key
     * 113, index 3), if that slot holds a save.
     */
    public final void startGame(boolean newGame) {
        if (newGame) {
            score = 0;
            GameStage.setGameMode(0);
            sceneManager.resetGame();
            switchScript(0, true);
            return;
        }
        // Key 113 is offset 7 and width 1, so index 3 reads the signed byte at 7 + 3 * 1 = 10.
        int slot = Device.readInt(113, 3);
        // A valid slot is 0 to 2 and counts as saved only when its entry in getSaveSlots() is
        // above 0.
        if (slot < 0 || slot > 2 || sceneManager.getSaveSlots()[slot] <= 0) {
            DialogBox.show("没有存档记录", 20);
            return;
        }
        GameStage.setGameMode(0);
        sceneManager.resetGame();
        // The slot is recorded and its state loaded before the reset, and the game screen is shown
        // last.
        GameStage.storeSaveSlot(slot);
        sceneManager.loadState(slot);
        sceneManager.reset((byte) 4);
        setScreen(6);
    }

    public final void openPanel() {
        GameMenuPanel.resetAll();
    }

    /**
     * Shows dialog page id (sheet 3) over the game; with wait the script holds until it is read.
     */
    public final void showMessage(int id, boolean wait) {
        sceneManager.loadDialogText(id);
        if (!wait) {
            // Without waiting the runner goes on while the page shows; with waiting the page's own
            // handling has to resume it.
            resumeScript();
        }
    }

    public static void onStateChange() {
        // Input turned off earlier is turned on again, and held keys and the frame's key are
        // cleared, so no press carries over into the new state.
        Device.setInputEnabled(true);
        resetInputState();
    }

    // ---- keys ----

    protected final void keyPressed(int keyCode) {
        // The press is always passed to Device, even when the held list is full or already has the
        // key.
        Device.keyPressed(keyCode);
        synchronized (keyLock) {
            // A repeat press of a key already held is not added twice.
            if (heldCount < held.length && indexOfHeld(keyCode) < 0) {
                held[heldCount++] = keyCode;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        synchronized (keyLock) {
            int i = indexOfHeld(keyCode);
            if (i >= 0) {
                // The last entry fills the gap, so the order of held keys is not kept.
                held[i] = held[--heldCount];
            }
        }
    }

    private static int indexOfHeld(int keyCode) {
        for (int i = 0; i < heldCount; i++) {
            if (held[i] == keyCode) {
                return i;
            }
        }
        return -1;
    }

    /** Held, from the frame whose keyCode is the press on. */
    public final boolean isKeyDown(int keyCode) {
        // The lock is needed because key events come on the UI thread while isKeyDown runs on the
        // loop thread.
        synchronized (keyLock) {
            return indexOfHeld(keyCode) >= 0 && !Device.isPending(keyCode);
        }
    }

    /**
     * Forgets held keys and the key of this frame.
     */
    public static void resetInputState() {
        synchronized (keyLock) {
            heldCount = 0;
        }
        Device.clearKeys();
    }

    // ---- script runner ----

    /**
     * Starts script id from /script{id}.txt; a missing script ends at once. toGame also shows the
     * game screen.
     */
    public final void switchScript(int id, boolean toGame) {
        // A missing file gives a null script, which runScript ends on its first pass.
        script = loadScriptData(id);
        scriptPc = 0;
        scriptPaused = false;
        scriptOverlay = 0;
        scriptWait = 0;
        scriptActive = true;
        if (toGame) {
            setScreen(6);
        }
    }

    public final void pauseScript() {
        scriptPaused = true;
    }

    public final void resumeScript() {
        scriptPaused = false;
    }

    /**
     * The overlay run each frame while the script waits: 1 dialog lines, 2 text page, 10 intro,
     * 11 choice list; 0 none.
     */
    public final void setScriptOverlay(int overlay) {
        scriptOverlay = overlay;
    }

    private void runScript() {
        if (!scriptActive) {
            return;
        }
        // Command wait 3 makes the next three frames skip, and the following command runs on the
        // fourth.
        if (scriptWait > 0) {
            scriptWait--;
            return;
        }
        // Commands run back to back within one frame until one returns false, the runner is
        // paused, or the script ends.
        while (scriptActive && !scriptPaused) {
            if (script == null || scriptPc >= script.length) {
                scriptActive = false;
                return;
            }
            if (!execute(script[scriptPc++])) {
                return;
            }
        }
    }

    /**
     * Runs one command. Returns false to go on next frame. Commands that wait for an arrival or a
     * load pause first; GameStage resumes them on arrival (resumeScript).
     */
    private boolean execute(int[] c) {
        GameStage st = sceneManager;
        switch (c[0]) {
            case 0:
                // The end is noticed at the next check of the loop, which clears scriptActive.
                scriptPc = script.length;
                break;
            case 1:
                st.queueState(c[1]);
                // Stopping here lets gameFrame apply the queued state this frame before any later
                // command runs.
                return false;
            case 2:
                scriptWait = c[1];
                return false;
            case 3:
                setScreen(c[1]);
                break;
            case 4:
                playMusic(c[1]);
                break;
            case 5:
                playSound(c[1]);
                break;
            case 6:
                startFade(c[1], c[2], c[3] != 0);
                break;
            case 7:
                showMessage(c[1], c[2] != 0);
                break;
            case 8:
                GameStage.handleScriptEvent(c[1], c[2]);
                break;
            case 9:
                st.setMode((byte) 5);
                break;
            case 10:
                st.startPath(c[1], c[2], c[3]);
                break;
            case 11:
                st.beginSequence(c[1], c[2], c[3]);
                break;
            case 12:
                GameStage.setPaused(c[1] != 0);
                break;
            case 13:
                GameStage.clearStage();
                break;
            case 14:
                st.queueAction(c[1]);
                break;
            case 15:
                // Pausing before the walk starts means an arrival that resumes the script during
                // walkTo is not undone by a pause set afterwards; commands 16, 35 and 36 keep the
                // same order.
                pauseScript();
                GameStage.walkTo(c[1], c[2]);
                break;
            case 16:
                pauseScript();
                GameStage.walkToAndHold(c[1], c[2]);
                break;
            case 17:
                GameStage.setClipRange(c[1], c[2]);
                break;
            case 18:
                st.startIntro();
                break;
            case 19:
                st.initOverlay(c[1]);
                break;
            case 20:
                GameStage.setPhase(c[1]);
                break;
            case 21:
                GameStage.releaseEntity(c[1]);
                break;
            case 22:
                GameStage.setMainAnimation(c[1]);
                break;
            case 23:
                GameStage.spawnEffect(c[1], c[2], c[3]);
                break;
            case 24:
                GameStage.setMainFrame(c[1]);
                break;
            case 25:
                GameStage.setEntityPriority(c[1], c[2]);
                break;
            case 26:
                GameStage.setEntityLimit(c[1], c[2]);
                break;
            case 27:
                GameStage.setEntityValue(c[1], c[2]);
                break;
            case 28:
                GameStage.setEntityFlag(c[1], c[2] != 0);
                break;
            case 29:
                GameStage.setEntityDirection(c[1], c[2]);
                break;
            case 30:
                GameStage.chaseEntity(c[1], c[2], c[3], c[4]);
                break;
            case 31:
                GameStage.moveEntityTo(c[1], c[2], c[3]);
                break;
            case 32:
                GameStage.throwEntity(c[1], c[2], c[3]);
                break;
            case 33:
                GameStage.finishStage();
                break;
            case 34:
                GameStage.setMainSpeed(c[1]);
                break;
            case 35:
                pauseScript();
                st.setScrollTarget(c[1], c[2], c[3]);
                break;
            case 36:
                // The end of loading resumes the script.
                pauseScript();
                st.setLevel(c[1], c[2]);
                break;
            case 37:
                // The last scene of a level goes to the results without loading, so no wait.
                pauseScript();
                st.advanceFrame();
                if (GameStage.subLevel == 0) {
                    resumeScript();
                }
                break;
            case 38:
                st.loadDialogText(c[1]);
                break;
            case 39:
                st.initSprite(c[1], c[2], c[3]);
                break;
            case 40:
                st.setOffset(c[1], c[2]);
                break;
            case 41:
                st.setHeight(c[1]);
                break;
            case 42:
                st.setBounds(c[1], c[2]);
                break;
            case 43:
                st.initItems(c[1]);
                break;
            case 44:
                st.loadItem(c[1], c[2]);
                break;
            case 45:
                st.setItemFlag(c[1], c[2] != 0);
                break;
            case 46:
                st.loadScript(c[1]);
                break;
            case 47:
                st.loadScriptTable(c[1], c[2]);
                break;
            case 48:
                st.setCameraLock(c[1] != 0);
                break;
            case 49:
                st.autoSave();
                break;
            default:
                break;
        }
        // true lets runScript go straight on to the next command in the same frame.
        return true;
    }

    /**
     * One command a line: an opcode name from OPS and up to four int arguments, separated by
     * spaces. Empty lines and lines starting with # are skipped.
     */
    private int[][] loadScriptData(int id) {
        // A missing file gives null, which leaves the script null and ends it at once.
        String text = Hud.readText("/script" + id + ".txt");
        if (text == null) {
            return null;
        }
        // Starts with room for 64 commands and doubles when full.
        int[][] lines = new int[64][];
        int count = 0;
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            // Trimming also drops a trailing carriage return when lines end in CRLF.
            String line = text.substring(pos, end).trim();
            pos = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            // Opcode plus four arguments; missing arguments stay 0 and words past the fifth are
            // ignored.
            int[] c = new int[5];
            int field = 0;
            int p = 0;
            while (p < line.length() && field < c.length) {
                int q = line.indexOf(' ', p);
                if (q < 0) {
                    q = line.length();
                }
                String word = line.substring(p, q).trim();
                p = q + 1;
                // Runs of spaces give empty words, which are skipped without using a field.
                if (word.length() == 0) {
                    continue;
                }
                if (field == 0) {
                    // An unknown name stays -1, which execute treats as a no-op.
                    c[0] = -1;
                    for (int i = 0; i < OPS.length; i++) {
                        if (OPS[i].equals(word)) {
                            c[0] = i;
                        }
                    }
                } else {
                    // A word that is not a number makes parseInt throw NumberFormatException,
                    // which this method does not catch.
                    c[field] = Integer.parseInt(word);
                }
                field++;
            }
            if (count == lines.length) {
                int[][] more = new int[count * 2][];
                System.arraycopy(lines, 0, more, 0, count);
                lines = more;
            }
            lines[count++] = c;
        }
        // Copies to an array of the exact count, so script.length is the number of commands.
        int[][] result = new int[count][];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    // ---- fades ----

    /**
     * type 8 fades to black and stays black until a type 16 fade-in replaces it; back starts that
     * fade-in by itself once black.
     */
    public static void startFade(int type, int length, boolean back) {
        fadeType = type;
        // A length of 0 or less becomes 1, which keeps drawFade's division by fadeLength valid.
        fadeLength = length > 0 ? length : 1;
        fadeTime = 0;
        fadeBack = back;
    }

    public static boolean isFading(int type) {
        return fadeType == type;
    }

    private static void tickFade() {
        // A finished type 8 fade stays with fadeTime at fadeLength, so drawFade keeps filling the
        // screen black every frame.
        if (fadeType == 0 || fadeTime >= fadeLength) {
            return;
        }
        if (++fadeTime >= fadeLength) {
            if (fadeType == 16) {
                fadeType = 0;
            } else if (fadeBack) {
                // The fade-in gets the same length as the fade-out.
                startFade(16, fadeLength, false);
            }
        }
    }

    private static void drawFade(Graphics g) {
        int alpha;
        switch (fadeType) {
            case 8:
                // With length 6 at time 3, alpha is 255 * 3 / 6 = 127, about half dark.
                alpha = 255 * fadeTime / fadeLength;
                break;
            case 16:
                alpha = 255 * (fadeLength - fadeTime) / fadeLength;
                break;
            default:
                return;
        }
        if (alpha >= 255) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            return;
        }
        if (alpha <= 0) {
            return;
        }
        // Alpha sits in the top byte of each ARGB pixel; the colour bits stay 0, which is black.
        for (int i = 0; i < 320; i++) {
            shadeRow[i] = alpha << 24;
        }
        for (int y = 0; y < 240; y++) {
            // drawRGB with processAlpha true blends the translucent row over the scene, one row at
            // a time for all 240 rows.
            g.drawRGB(shadeRow, 0, 320, 0, y, 320, 1, true);
        }
    }

    // ---- sound ----

    private static Player createPlayer(String name) throws Exception {
        InputStream in = self.getClass().getResourceAsStream(name);
        Player p = Manager.createPlayer(in, "audio/x-wav");
        // Realizing and prefetching on first use makes later starts of the cached player quick.
        p.realize();
        p.prefetch();
        return p;
    }

    /**
     * Sound effect id from /sound{id}.wav. With no audio device it stays silent.
     */
    public static void playSound(int id) {
        try {
            Player p = effects[id];
            if (p == null) {
                p = createPlayer("/sound" + id + ".wav");
                effects[id] = p;
            } else {
                // A cached effect is stopped and rewound, so a repeat plays again from the start.
                p.stop();
                p.setMediaTime(0);
            }
            p.start();
        } catch (Throwable e) {
        }
    }

    /**
     * Looping music id from /music{id}.wav, replacing the current music.
     */
    public static void playMusic(int id) {
        stopMusic();
        musicId = id;
        try {
            music = createPlayer("/music" + id + ".wav");
            // A loop count of -1 repeats the music until it is closed.
            music.setLoopCount(-1);
            music.start();
        } catch (Throwable e) {
        }
    }

    /**
     * A jingle (1 intro, 10 stage clear, 11 game over) from /music{id}.wav, played once.
     */
    public static void playJingle(int id) {
        stopMusic();
        // stopMusic cleared musicId, so resumeAll does not bring back the earlier music after a
        // jingle.
        try {
            music = createPlayer("/music" + id + ".wav");
            music.start();
        } catch (Throwable e) {
        }
    }

    public static void stopMusic() {
        closeMusic();
        musicId = -1;
    }

    private static void closeMusic() {
        if (music != null) {
            try {
                music.close();
            } catch (Throwable e) {
            }
            music = null;
        }
    }

    /**
     * Stops music and effects; resumeAll restarts the music that was looping.
     */
    public static void stopAll() {
        // musicId is kept, so resumeAll can start the same music again; cached effects are stopped
        // but not released.
        closeMusic();
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                try {
                    effects[i].stop();
                } catch (Throwable e) {
                }
            }
        }
    }

    public static void resumeAll() {
        // Music that is still open is left alone; closed music restarts from the beginning with a
        // new player.
        if (music == null && musicId >= 0) {
            playMusic(musicId);
        }
    }

    /**
     * Releases every player and forgets the music.
     */
    public static void resetAudio() {
        stopMusic();
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                try {
                    effects[i].close();
                } catch (Throwable e) {
                }
                effects[i] = null;
            }
        }
    }

    // ---- drawing helpers ----

    public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int fill, int outline) {
        g.setColor(outline);
        // The four one-pixel offsets in the outline colour draw a border, and the fill is drawn
        // last on top of it.
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(fill);
        g.drawString(s, x, y, anchor);
    }

    public static void fillRoundBox(Graphics g, int x, int y, int w, int h, int arcW, int arcH, int rgb) {
        g.setColor(rgb);
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    /**
     * Bottom-left soft key: the image, or the label when there is none.
     */
    public static void drawLeftSoftKey(Image image, String label, int fill, int outline) {
        if (image != null) {
            Device.screenGraphics.drawImage(image, 0, 240, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            drawOutlinedText(Device.screenGraphics, label, 4, 238, Graphics.BOTTOM | Graphics.LEFT, fill, outline);
        }
    }

    public static void drawRightSoftKey(Image image, String label, int fill, int outline) {
        if (image != null) {
            Device.screenGraphics.drawImage(image, 320, 240, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            drawOutlinedText(Device.screenGraphics, label, 316, 238, Graphics.BOTTOM | Graphics.RIGHT, fill, outline);
        }
    }

    public static void drawLeftSoftLabel(String label, int color) {
        Device.screenGraphics.setColor(color);
        Device.screenGraphics.drawString(label, 4, 238, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static void drawRightSoftLabel(String label, int color) {
        Device.screenGraphics.setColor(color);
        Device.screenGraphics.drawString(label, 316, 238, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Thresholds are exclusive: 1999 gets the first name, 2000 to 7999 the second, 8000 to 19999
     * the third and 20000 or more the last.
     */
    public static String getRankName(int points) {
        if (points < 2000) {
            return "见习勇士";
        }
        if (points < 8000) {
            return "勇士";
        }
        if (points < 20000) {
            return "英雄";
        }
        return "传奇英雄";
    }
}
