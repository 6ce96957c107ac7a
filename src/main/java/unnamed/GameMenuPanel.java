/*
 * Draws the game's menu screens for a 320x240 J2ME display and acts on their keys: the loading
 * bar, the in-play HUD, the pause menu, the shop, the yes/no dialogs, the save/load slot list and
 * the end-of-level tally. Most draw methods are called once per frame, read Device.keyCode
 * themselves and advance counters as a side effect, so choices are made inside drawing. drawMain,
 * drawDialog, drawLoadConfirm and drawAnimatedPanel share static fields for the panel's animated
 * size and its opening, closing and opened flags. A chosen action is stored in pendingAction and
 * carried out only when the closing animation passes zero height. One of resetState, loadImages,
 * showDialog, resetAll or setMode(0) has to arm the opening animation before a panel is drawn.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the per-instance menu state: the selection, the scroll and the cursor animation. The panel
 * animation state is static and shared by every instance.
 */
public final class GameMenuPanel {
    /**
     * Owning screen, used to reach sceneManager, promo, purchaseLevel, waitingInput, startGame and
     * switchScript.
     */
    private GameScreen screen;
    /**
     * Paged text that drawConfirm shows. It is public so the caller can fill it before that screen
     * is drawn.
     */
    public TextBox textBox;
    /**
     * Position 0..9 in the bob sequence of nextCycleOffset.
     */
    private int cycleIndex;
    /**
     * Created only by init(). Until init runs, drawLoading draws the text and backdrop but no bar.
     */
    private Transition progressBar;
    /**
     * Blink countdowns. The reset methods set each to 12 and drawHud lowers it once per drawn
     * frame. coinBlink is also lowered by drawRecordList.
     */
    private static int buffBlink;
    private static int livesBlink;
    private static int coinBlink;
    /**
     * Absolute index of the highlighted row. Its range is 0..4 in the pause menu and 0..2 in the
     * shop and slot list, and drawDialog also uses it as the save slot to write or read.
     */
    private int selected;
    /**
     * First row shown. A row is highlighted when selected equals row + scrollOffset.
     */
    private int scrollOffset = 0;
    /**
     * Horizontal swing of the cursor arrow. Starting from 0 with a step of 1, it goes 1,2,3,4,
     * then the step flips and it falls to -4, so it stays within -4..4.
     */
    private int wobble;
    private int wobbleStep = 1;
    /**
     * 0 right after the selection moves, which draws cursor cell 25 for one frame. After that it
     * is 1 and cell 24 is drawn.
     */
    private int pulseState = 0;
    private int frame;
    /**
     * Content height of the animated panel. The animated height aims for the smaller of
     * targetHeight and panelHeight + 2 * border.
     */
    public static int panelHeight;
    /**
     * Horizontal inset of the panel fill and the text. border below is the vertical inset.
     */
    private static int padding;
    public static int border;
    /**
     * Passed to DialogBox.drawPanel by drawAnimatedPanel. The reset methods always set it to 100.
     */
    private static int opacity;
    /**
     * Current animated size. No reset method clears these, so a panel grows from whatever size the
     * last one stopped at, which is 0 after a full close.
     */
    private static int curWidth;
    private static int curHeight;
    /**
     * Size the opening animation grows toward. The width is set per panel; the height stays 240
     * once set.
     */
    private static int targetWidth;
    private static int targetHeight;
    private static boolean ready;
    /**
     * opening grows the panel, closing shrinks it and opened marks it fully open. Keys are read
     * only while opened is true.
     */
    private static boolean opening;
    private static boolean closing;
    private static boolean opened;
    /**
     * When true, drawMain draws nothing of its own and only polls DialogBox for an answer.
     */
    private static boolean waitingInput;
    /**
     * -1 means no action. In drawMain it holds a menu action id. In drawDialog and drawLoadConfirm
     * it holds the key that closed the panel, -7 or -6.
     */
    private static int pendingAction;
    /**
     * Shop row pictures, the shop title and the aid soft key picture, read from resources once by
     * loadImages.
     */
    private static Image waterballRowImage;
    private static Image slingshotRowImage;
    private static Image boostRowImage;
    private static Image shopTitleImage;
    private static Image aidKeyImage;
    /**
     * Left x of the scrolling shop tip. It restarts at 286 whenever the shop selection changes.
     */
    private int textOffset;
    /**
     * One tip per shop row, indexed by selected.
     */
    private String[] tips;
    /**
     * Last mode set by setMode, returned from drawAnimatedPanel so the caller can see 1 (open) or
     * 3 (closed).
     */
    private int mode;
    private int currentPage;
    /**
     * Counts drawCursor calls. Its parity picks between two cursor frames.
     */
    private static int animTick;
    /**
     * Chosen by showDialog. It decides what drawDialog shows and which action runs when the dialog
     * closes.
     */
    private static int dialogType;
    /**
     * True from showDialog until drawDialog finishes closing. While it is set, drawMain and
     * drawShop return early and the slot list ignores keys.
     */
    public static boolean active;
    /**
     * Sheet-75 image indices for dialog types 0..6. The array length, 7, is also the first dialog
     * type that shows text.
     */
    private static final int[] dialogImageIds = new int[]{22, 49, 50, 51, 57, 63, 62};
    /**
     * Prompts for dialog types 7 and 8, offering to buy the slingshot or to refill waterballs.
     * They match purchaseLevel 1 and 2 in drawDialog.
     */
    private static final String[] dialogTexts = new String[]{"未获得弹弓,是否立即拥有强力弹弓？", "水球用完了,是否立即补充水球？"};
    /**
     * Shared text for text dialogs. showDialog lays it out and drawDialog draws it.
     */
    private static TextBox dialogText;
    /**
     * Three lines for the highlighted save slot: the stage name, the date and the time.
     */
    private String[] recordLines;
    /**
     * Frames since setRecords, driving the reveal and the reward in drawRecordList.
     */
    private int drawStep;
    /**
     * Sheet-75 indices indexed by record values 0..2 in drawRecordList.
     */
    private final int[] itemImageIds;
    /**
     * Four tally rows set through setRecords. Rows 0 to 2 hold flags and values, and row 3 holds
     * (type, amount) pairs.
     */
    public int[][] records;

    static {
        // Initial layout. The pause menu starts at 174 content height with 10 px insets, and the
        // first target is the whole screen.
        panelHeight = 174;
        padding = 10;
        border = 10;
        opacity = 100;
        targetWidth = 320;
        targetHeight = 240;
        ready = false;
        waitingInput = false;
        pendingAction = -1;
        dialogText = new TextBox();
    }

    /**
     * Keeps the owning screen, makes the confirm text box and initialises ScreenFx. The shop tip
     * starts at x 286.
     */
    public GameMenuPanel(GameScreen screen) {
        String[] menuLabels = {null, "继续游戏", "读取记录", "游戏帮助", null, "回主菜单", null, "读取记录"};
        this.textOffset = 286;
        String[] shopLabels = {"强力弹弓", "补充水球", "增加动力"};
        this.tips = new String[]{"温馨提示：开启后可提高弹弓攻击力和攻击速度，并永久持有！", "温馨提示：一次购买可获得30个水球！", "温馨提示：一次购买可增加3次动力!"};
        this.currentPage = 0;
        this.itemImageIds = new int[]{18, 8, 27};
        this.screen = screen;
        this.textBox = new TextBox();
        ScreenFx.init();
    }

    /**
     * Must run before drawLoading for the bar to appear. It makes a 100x16 Transition on frame 0
     * with step 1.
     */
    public final void init() {
        this.progressBar = new Transition(true);
        this.progressBar.setSize(100, 16);
        this.progressBar.setFrame(0);
        this.progressBar.setStep(1);
    }

    /**
     * The bar's x runs from -32 at 0% through 160 at 50% to 352 at 100%. The text caps the shown
     * percentage at 100, while the bar itself is not capped.
     */
    public final void drawLoading(Graphics graphics, int percent) {
        Device.fillScreen(0);
        Device.screenGraphics.drawImage(loadImage(81, 12), 0, 0, 20);
        if (this.progressBar != null) {
            this.progressBar.draw(-32 + percent * 384 / 100, 120, -1, 100, 0);
        }
        GameScreen.drawOutlinedText(graphics, "加载中..." + (percent > 100 ? 100 : percent) + "%", 160, 152, 17, 16773120, 1399910);
    }

    /**
     * Shows the text box over the backdrop and checks the soft keys. Key -7 calls startNextLevel.
     * Key -6 opens the promo screen (33) when PromoLinks has entries; otherwise it sets 33 as the
     * return screen and goes to screen 35.
     */
    public final void drawConfirm(Graphics graphics) {
        SpriteSheet sheet = ImageBank.get(81);
        Device.screenGraphics.drawImage(sheet.select(12), 0, 0, 20);
        GameScreen.fillRoundBox(Device.screenGraphics, 12, 12, 296, 216, 16, 16, 16318378);
        graphics.setColor(0);
        this.textBox.drawPage(20, 30, false, 2);
        GameScreen.drawLeftSoftLabel("确认", 0);
        GameScreen.drawRightSoftLabel("返回", 0);
        switch (Device.keyCode) {
            case -7:
                this.startNextLevel();
                break;
            case -6:
                if (PromoLinks.count > 0) {
                    GameScreen.setScreen(33);
                    this.screen.promo.show(GameScreen.score, GameScreen.getRankName(GameScreen.score));
                    return;
                } else {
                    this.screen.setReturnScreen(33);
                    GameScreen.setScreen(35);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Anchor 33 is BOTTOM|HCENTER, so (x, y) is the bottom centre of the cursor. A second image is
     * drawn 7 px higher. Each call flips the frame.
     */
    public static void drawCursor(Graphics graphics, int x, int y) {
        animTick++;
        graphics.drawImage(loadImage(72, animTick % 2 == 0 ? 0 : 1), x, y, 33);
        graphics.drawImage(loadImage(72, 17), x, y - 7, 33);
    }

    /**
     * The fill is clipped to value * width / max. For example, value 3 of max 10 on a 100 px image
     * shows 30 px; max must not be 0. The bar is always drawn at (86, 227).
     */
    public static void drawBar(Graphics graphics, int x, int y, int value, int max) {
        Image back = loadImage(85, 9);
        graphics.drawImage(back, 86, 227, 20);
        Image fill = loadImage(85, 10);
        Device.drawClipped(fill, 86, 227, 0, 0, value * fill.getWidth() / max, back.getHeight());
    }

    /**
     * Draws the in-play status bar: health, coins, elapsed time, waterballs, lives, the buff icon
     * and the corner art. Coins, lives and buff can blink after their reset methods run.
     */
    public final void drawHud(Graphics graphics, int x, int y, int health, int maxHealth, int coins, int minutes, int seconds, int waterballs, int lives) {
        graphics.drawImage(loadImage(85, 2), 5, 2, 20);
        Image healthFrame = loadImage(85, 0);
        // Ten segments: a max health of 1 shows an empty frame and each further point adds a tenth.
        Device.drawClipped(healthFrame, 50, 18, 0, 0, (maxHealth - 1) * healthFrame.getWidth() / 10, healthFrame.getHeight());
        Image healthFill = loadImage(85, 1);
        // The fill width is health tenths minus 2 px. For health 3 on a 100 px image that is 28
        // px.
        Device.drawClipped(healthFill, 50, 18, 0, 0, health * healthFill.getWidth() / 10 - 2, healthFrame.getHeight());
        // Copies the tenth segment as a marker at the end of the frame.
        Device.drawClipped(healthFrame, 50 + (maxHealth - 1) * healthFrame.getWidth() / 10, 18, 9 * healthFrame.getWidth() / 10, 0, healthFrame.getWidth() / 10, healthFrame.getHeight());
        Image coinDigits = loadImage(85, 3);
        // Draws cell 10 of the 11-cell coin strip as a prefix just left of the number at x 60.
        Device.drawClipped(coinDigits, 50, 34, coinDigits.getWidth() * 10 / 11, 0, coinDigits.getWidth() / 11, coinDigits.getHeight());
        // Short-circuit blink. While coinBlink is positive it drops by one per frame and the
        // number shows only when the remainder is 2 or 3. From 12 it is visible at 11, 10, 7, 6, 3
        // and 2, then always visible once coinBlink reaches 0.
        if (coinBlink <= 0 || --coinBlink % 4 > 1) {
            ImageDraw.drawNumber(coinDigits, coins, 11, 0, 60, 34, 20);
        }
        graphics.drawImage(loadImage(85, 6), 50, 2, 20);
        Image timeDigits = loadImage(85, 7);
        int numY = 5;
        int numX = 67;
        // Shows minutes:seconds as two digits each, with cell 10 as the separator. Values are
        // expected in 0..99; 100 would pick the separator cell for the tens.
        int glyphW = timeDigits.getWidth() / 11;
        ImageDraw.drawCell(timeDigits, minutes / 10, 11, 0, numX, numY, 20);
        int advance = glyphW;
        ImageDraw.drawCell(timeDigits, minutes % 10, 11, 0, numX + advance, numY, 20);
        // Example with 8 px glyphs: the minute digits sit at 67 and 75, the separator at 81 and
        // the second digits at 87 and 95.
        advance += 6;
        ImageDraw.drawRegion(Device.screenGraphics, timeDigits, numX + advance, numY, glyphW * 10, 0, glyphW, timeDigits.getHeight(), 20);
        advance += 6;
        ImageDraw.drawCell(timeDigits, seconds / 10, 11, 0, numX + advance, numY, 20);
        ImageDraw.drawCell(timeDigits, seconds % 10, 11, 0, numX + (advance + glyphW), numY, 20);
        graphics.drawImage(loadImage(85, 4), 105, 2, 20);
        // The waterball count shares the 11-cell strip used for lives.
        ImageDraw.drawNumber(loadImage(85, 5), waterballs, 11, 0, 121, 5, 20);
        Image livesIcon = loadImage(85, 8);
        // Same short-circuit blink as the coins, using the lives countdown.
        if (livesBlink <= 0 || --livesBlink % 4 > 1) {
            graphics.drawImage(livesIcon, 165, 2, 20);
        }
        Image livesDigits = loadImage(85, 5);
        // Cell 10 again serves as a prefix before the lives number at x 189.
        Device.drawClipped(livesDigits, 181, 8, livesDigits.getWidth() * 10 / 11, 0, livesDigits.getWidth() / 11, livesDigits.getHeight());
        ImageDraw.drawNumber(livesDigits, lives, 11, 0, 189, 8, 20);
        // The buff icon shows only while the player is buffed, anchored top-right (24) at x 318.
        // buffBlink does not count down while the player is not buffed.
        if (GameStage.player.isBuffed) {
            Image buffIcon = loadImage(75, 9);
            if (buffBlink <= 0 || --buffBlink % 4 > 1) {
                graphics.drawImage(buffIcon, 318, 2, 24);
            }
        }
        Image corner = loadImage(75, 41);
        // Sits 3 px in from the left, with its bottom at y 237.
        graphics.drawImage(corner, 3, 237 - corner.getHeight(), 20);
        if (GameScreen.isActivated) {
            // aidKeyImage comes from loadImages and stays null if that method has not run or its
            // load failed.
            GameScreen.drawRightSoftKey(aidKeyImage, "援助", 16448422, 1336422);
        }
    }

    public static void resetBuffBlink() {
        buffBlink = 12;
    }

    public static void resetLivesBlink() {
        livesBlink = 12;
    }

    public static void resetCoinBlink() {
        coinBlink = 12;
    }

    /**
     * Fills an outer rounded box in borderColor, then an inner one inset by bw and bh in
     * fillColor. With x 80, w 160 and bw 10, the outer box is 159 wide and the inner box starts at
     * 90 and is 140 wide. It first resets the clip to the full screen.
     */
    public static void drawPanelFrame(Graphics graphics, int fillColor, int x, int y, int w, int h, int borderColor, int bw, int bh) {
        graphics.setClip(0, 0, 320, 240);
        GameScreen.fillRoundBox(graphics, x, y, w - 1, h - 1, bw, bh, borderColor);
        GameScreen.fillRoundBox(graphics, x + bw, y + bh, w - (bw << 1), h - (bh << 1), bw, bh, fillColor);
    }

    /**
     * Re-arms the pause menu: selection at the top, the opening animation, no pending action, and
     * a 160-wide panel of at most 194 px (174 + 2 * 10).
     */
    public final void resetState() {
        this.selected = 0;
        this.scrollOffset = 0;
        opening = true;
        closing = false;
        opened = false;
        waitingInput = false;
        pendingAction = -1;
        targetWidth = 160;
        targetHeight = 240;
        panelHeight = 174;
        padding = 10;
        border = 10;
        opacity = 100;
    }

    /**
     * Pause menu. Each frame it shades the screen, animates the panel, acts on a finished close,
     * and when the panel is fully open reads keys and draws five rows. A choice runs only after
     * the panel has shrunk to nothing, in the closing branch.
     */
    public final void drawMain(Graphics graphics) {
        drawShade(0, 0, 320, 240, 0, 60);
        if (active) {
            return;
        }
        // While waiting, nothing is drawn and only the DialogBox answer is polled each frame.
        if (waitingInput) {
            if (!DialogBox.isAnimating() && !active) {
                if (DialogBox.isConfirmed()) {
                    waitingInput = false;
                    this.resetState();
                    this.screen.sceneManager.setMode((byte) 5);
                    DialogBox.dismiss();
                    return;
                }
                if (DialogBox.isCancelled()) {
                    DialogBox.dismiss();
                    waitingInput = false;
                    this.resetState();
                    GameScreen.resumeGame(3);
                }
            }
            return;
        }
        int tw = targetWidth;
        int th = targetHeight;
        // The height is capped at content plus both borders, then floored at three font lines plus
        // the borders. With the defaults, min(240, 194) gives 194.
        if (th > panelHeight + (border << 1)) {
            th = panelHeight + (border << 1);
        }
        if (th < Device.fontHeight * 3 + (border << 1)) {
            th = Device.fontHeight * 3 + (border << 1);
        }
        // Grows by a fifth per frame. Width 160 goes up 32 per frame and reaches full size in 5
        // frames. Height 194 goes 38, 76, 114, 152, 190, then passes 194 on the sixth frame, which
        // sets opened.
        if (opening) {
            opened = false;
            if ((curWidth += tw / 5) > tw) {
                curWidth = tw;
            }
            if ((curHeight += th / 5) > th) {
                curHeight = th;
                opened = true;
                opening = false;
            }
        } else if (closing) {
            opened = false;
            if ((curWidth -= tw / 5) < 0) {
                curWidth = 0;
            }
            if ((curHeight -= th / 5) < 0) {
                curHeight = 0;
                closing = false;
                switch (pendingAction) {
                    // Menu action 1, also used by the back key, passes state 1 to the scene
                    // manager.
                    case 1:
                        this.screen.sceneManager.queueState(1);
                        pendingAction = -1;
                        break;
                    case 2:
                        // A save holds no game mode and no death under way, so neither a bonus
                        // game nor a dying player is saved; the menu comes back, as for load.
                        if (!GameStage.isBonusMode() && !GameStage.player.isState(18)) {
                            GameScreen.setScreen(16);
                        }
                        this.resetState();
                        pendingAction = -1;
                        break;
                    // Actions 3 and 4 switch to screens 3 and 15 and re-arm the menu for next
                    // time.
                    case 3:
                        GameScreen.setScreen(3);
                        this.resetState();
                        pendingAction = -1;
                        break;
                    case 4:
                        GameScreen.setScreen(15);
                        this.resetState();
                        pendingAction = -1;
                        break;
                    // Action 5 pauses play and opens dialog type 1. drawDialog handles its answer:
                    // -7 resumes, -6 sets scene mode 5.
                    case 5:
                        waitingInput = true;
                        GameScreen.pauseGame();
                        showDialog(1);
                        pendingAction = -1;
                        break;
                    // Action 7 opens screen 18 except in bonus mode. Either way the menu is
                    // re-armed.
                    case 7:
                        if (!GameStage.isBonusMode()) {
                            GameScreen.setScreen(18);
                        }
                        this.resetState();
                        pendingAction = -1;
                        break;
                }
            }
        }
        // Centres the panel at its current animated size.
        int x = (320 - curWidth) / 2;
        int y = (240 - curHeight) / 2;
        SpriteSheet sheet = ImageBank.get(75);
        sheet.select(0);
        sheet.select(1);
        drawPanelFrame(graphics, 16318378, x, y, curWidth, curHeight, 14155565, padding, border);
        // While the panel is still opening or closing, only its frame is drawn and no keys are
        // read.
        if (!opened) {
            return;
        }
        // Cleared each frame so that only a key from this frame can pick an action.
        pendingAction = -1;
        switch (Device.keyCode) {
            // The back key closes with action 1 directly. It returns before the nibble lookup
            // below, so 1 is used as is.
            case -7:
                pendingAction = 1;
                closing = true;
                opened = false;
                GameScreen.playSound(1);
                return;
            case -6:
            // The fire keys store the row index. The nibble lookup below turns it into an action
            // id.
            case -5:
            case 53:
                pendingAction = this.selected;
                GameScreen.playSound(1);
                break;
            case -2:
            case 56:
                // Moves down. When the index comes back to 0, the list scrolls to the top.
                // Reaching the bottom of the visible window scrolls it by one.
                this.selected = Device.nextIndex(this.selected, 5, true);
                if (this.selected == 0) {
                    this.scrollOffset = 0;
                } else if (this.selected >= this.scrollOffset + 5) {
                    this.scrollOffset++;
                }
                this.pulseState = 0;
                GameScreen.playSound(0);
                break;
            case -1:
            case 50:
                // Moves up. Coming back to 4 from the top resets the scroll.
                this.selected = Device.previousIndex(this.selected, 5, true);
                if (this.selected == 4) {
                    this.scrollOffset = 0;
                } else if (this.scrollOffset > 0 && this.scrollOffset > this.selected) {
                    this.scrollOffset--;
                }
                this.pulseState = 0;
                GameScreen.playSound(0);
                break;
        }
        // Touch codes 4096..4127 give the touched row. Touching the row that is already selected
        // confirms it; touching another row only moves the selection.
        if (Device.keyCode >= 4096 && Device.keyCode <= 4127) {
            int previous = this.selected;
            this.selected = Device.keyCode - 4096 + this.scrollOffset;
            if (this.selected == previous) {
                pendingAction = this.selected;
                GameScreen.playSound(0);
            } else {
                GameScreen.playSound(1);
            }
        }
        // nibble n of 340593 (0x53271) is the action id of menu row n
        if (pendingAction >= 0) {
            // Trace: with no scroll, row 2 shifts 0x53271 right by 8 to get 0x532, and the low
            // nibble 2 is the save path in the closing switch. Row 1 gives 7.
            pendingAction = (int) (340593L >> (this.scrollOffset + pendingAction << 2) & 0xfL);
            closing = true;
            opened = false;
        }
        // frame only cycles 0..3 here and is not read in this class.
        this.frame++;
        this.frame &= 3;
        int rowY = 47;
        SpriteSheet cursorSheet = ImageBank.get(82);
        this.wobble += this.wobbleStep;
        if (Math.abs(this.wobble) > 3) {
            this.wobbleStep = -this.wobbleStep;
        }
        // Five rows, 29 px apart from y 47, so at 47, 76, 105, 134 and 163. Each row's picture is
        // chosen by the same nibble as its action.
        for (int row = 0; row < 5; row++) {
            int icon = (int) (340593L >> (this.scrollOffset + row << 2) & 0xfL);
            graphics.setColor(0);
            if (this.selected == row + this.scrollOffset) {
                // The selected row gets a swinging arrow at x 77 + wobble and a pulsing marker at
                // x 107, 4 px above the row.
                cursorSheet.select(30);
                Device.screenGraphics.drawImage(cursorSheet.image, 77 + this.wobble, rowY, 20);
                switch (this.pulseState) {
                    case 0:
                        cursorSheet.select(25);
                        this.pulseState++;
                        break;
                    case 1:
                        cursorSheet.select(24);
                        break;
                }
                Device.screenGraphics.drawImage(cursorSheet.image, 107, rowY - 4, 20);
            }
            // The row picture is cursor cell icon + 4. Icons 5 and 7 instead use sheet-75 images
            // 48 and 60.
            Image iconImg = cursorSheet.select(icon + 4);
            switch (icon) {
                case 5:
                    Device.screenGraphics.drawImage(loadImage(75, 48), 117, rowY, 20);
                    break;
                case 7:
                    Device.screenGraphics.drawImage(loadImage(75, 60), 117, rowY, 20);
                    break;
                default:
                    Device.screenGraphics.drawImage(iconImg, 117, rowY, 20);
                    break;
            }
            rowY += 29;
        }
        GameScreen.drawRightSoftKey(loadImage(75, 12), "返回", 16448422, 1336422);
        GameScreen.drawLeftSoftKey(loadImage(75, 19), "确定", 16448422, 1336422);
    }

    /**
     * Prepares the shop: selection at the top, the opening state of the 160x240 panel, and the tip
     * scroll restarted.
     */
    public final void loadImages() {
        this.scrollOffset = 0;
        this.selected = 0;
        // Images are loaded only once, keyed on waterballRowImage. If a load throws, the error is
        // only printed and the images not yet assigned stay null.
        if (waterballRowImage == null) {
            try {
                aidKeyImage = Image.createImage("/0004.png");
                shopTitleImage = Image.createImage("/0000.png");
                slingshotRowImage = Image.createImage("/0001.png");
                waterballRowImage = Image.createImage("/0002.png");
                boostRowImage = Image.createImage("/0003.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        opening = true;
        closing = false;
        opened = false;
        waitingInput = false;
        pendingAction = -1;
        targetWidth = 160;
        targetHeight = 240;
        panelHeight = 174;
        padding = 10;
        border = 10;
        opacity = 100;
        this.textOffset = 286;
    }

    /**
     * Full-screen shop with three items and a scrolling tip for the selected item. Buying hands
     * off to screen 122 with purchaseLevel set to 1, 2 or 3 for slingshot, waterballs and boost.
     */
    public final void drawShop(Graphics graphics) {
        if (active) {
            return;
        }
        SpriteSheet sheet = ImageBank.get(81);
        Device.screenGraphics.drawImage(sheet.select(12), 0, 0, 20);
        graphics.drawImage(ImageBank.get(75).getImage(24, (byte) -1, 50), 160, 0, 17);
        graphics.drawImage(shopTitleImage, 160, 12, 17);
        // The shop does not use pendingAction for its choice; this only clears any action left
        // over from a panel.
        pendingAction = -1;
        // Tapping the row that is already selected confirms it, as the fire key does; tapping
        // another row only moves the selection.
        if (Device.keyCode >= 4096 && Device.keyCode <= 4127) {
            int previous = this.selected;
            this.selected = Device.keyCode - 4096 + this.scrollOffset;
            if (this.selected == previous) {
                // Rewriting the key code to -5 makes the switch below treat the tap as the fire
                // key.
                Device.keyCode = -5;
            } else {
                GameScreen.playSound(1);
            }
        }
        switch (Device.keyCode) {
            // Back returns to screen 6 and passes state 1 to the scene manager.
            case -7:
                this.screen.sceneManager.queueState(1);
                GameScreen.setScreen(6);
                pendingAction = -1;
                GameScreen.playSound(1);
                return;
            case -6:
            case -5:
            case 53:
                switch (this.selected) {
                    case 0:
                        // The slingshot can be bought once. When GameScreen.isRelive is already
                        // true, a message says it has been bought instead of opening the purchase
                        // screen.
                        if (!GameScreen.isRelive) {
                            this.screen.purchaseLevel = 1;
                            GameScreen.setScreen(122);
                            break;
                        } else {
                            DialogBox.show("您已购买!", 20);
                            break;
                        }
                    case 1:
                        this.screen.purchaseLevel = 2;
                        GameScreen.setScreen(122);
                        break;
                    case 2:
                        this.screen.purchaseLevel = 3;
                        GameScreen.setScreen(122);
                        break;
                }
                GameScreen.playSound(1);
                break;
            case -2:
            case 56:
                // Restarts the tip scroll so the new item's tip starts from the right.
                this.textOffset = 286;
                this.selected = Device.nextIndex(this.selected, 3, true);
                if (this.selected == 0) {
                    this.scrollOffset = 0;
                } else if (this.selected >= this.scrollOffset + 3) {
                    this.scrollOffset++;
                }
                this.pulseState = 0;
                GameScreen.playSound(0);
                break;
            case -1:
            case 50:
                this.textOffset = 286;
                this.selected = Device.previousIndex(this.selected, 3, true);
                if (this.selected == 2) {
                    this.scrollOffset = 0;
                } else if (this.scrollOffset > 0 && this.scrollOffset > this.selected) {
                    this.scrollOffset--;
                }
                this.pulseState = 0;
                GameScreen.playSound(0);
                break;
        }
        this.frame++;
        this.frame &= 3;
        int rowY = 47;
        SpriteSheet cursorSheet = ImageBank.get(82);
        this.wobble += this.wobbleStep;
        if (Math.abs(this.wobble) > 3) {
            this.wobbleStep = -this.wobbleStep;
        }
        // Three rows at y 47, 76 and 105, with the same cursor animation as the pause menu. The
        // picture depends on the absolute row index.
        for (int row = 0; row < 3; row++) {
            graphics.setColor(0);
            if (this.selected == row + this.scrollOffset) {
                cursorSheet.select(30);
                Device.screenGraphics.drawImage(cursorSheet.image, 77 + this.wobble, rowY, 20);
                switch (this.pulseState) {
                    case 0:
                        cursorSheet.select(25);
                        this.pulseState++;
                        break;
                    case 1:
                        cursorSheet.select(24);
                        break;
                }
                Device.screenGraphics.drawImage(cursorSheet.image, 107, rowY - 4, 20);
            }
            switch (row + this.scrollOffset) {
                case 0:
                    Device.screenGraphics.drawImage(slingshotRowImage, 117, rowY, 20);
                    break;
                case 1:
                    Device.screenGraphics.drawImage(waterballRowImage, 117, rowY, 20);
                    break;
                case 2:
                    Device.screenGraphics.drawImage(boostRowImage, 117, rowY, 20);
                    break;
                default:
                    break;
            }
            rowY += 29;
        }
        // After the loop rowY is 134, so the tip box sits at y 166 and its text at y 168, clipped
        // to x 20..300.
        GameScreen.fillRoundBox(Device.screenGraphics, 15, rowY + 32, 290, 22, 16, 16, 16318378);
        String text = this.tips[this.selected];
        int textY = rowY + 32 + 2;
        graphics.setClip(20, textY, 280, 18);
        graphics.setColor(0);
        // A tip that fits is centred. A longer one moves left 4 px per frame and restarts at x 320
        // once its right end has passed x 0.
        if (Device.font.stringWidth(text) <= 280) {
            graphics.drawString(text, 160, textY, 17);
        } else {
            graphics.drawString(text, this.textOffset, textY, 20);
            this.textOffset -= 4;
            if (this.textOffset < -Device.font.stringWidth(text)) {
                this.textOffset = 320;
            }
        }
        // Restores the full-screen clip for the soft keys.
        graphics.setClip(0, 0, 320, 240);
        GameScreen.drawRightSoftKey(loadImage(75, 12), "返回", 16448422, 1336422);
        GameScreen.drawLeftSoftKey(loadImage(75, 19), "确定", 16448422, 1336422);
    }

    /**
     * The values set here are then overridden by setMode(0), which leaves a 240-wide panel with 8
     * px insets and a content height of 56.
     */
    public final void openPanel() {
        opening = true;
        closing = false;
        opened = false;
        waitingInput = false;
        pendingAction = -1;
        targetWidth = 200;
        panelHeight = 110;
        padding = 10;
        border = 10;
        opacity = 100;
        this.setMode(0);
    }

    /**
     * Mode 0 arms the opening of the small panel (panelHeight 36 + 16 + 4 = 56). Mode 1 marks it
     * fully open, 2 starts the close and 3 marks the close finished. drawAnimatedPanel sets 1 and
     * 3 itself.
     */
    public final void setMode(int m) {
        this.mode = m;
        switch (m) {
            case 0:
                opening = true;
                closing = false;
                opened = false;
                waitingInput = false;
                pendingAction = -1;
                targetWidth = 240;
                padding = 8;
                border = 8;
                panelHeight = 36 + (border << 1) + 4;
                opacity = 100;
                return;
            case 1:
                opened = true;
                opening = false;
                return;
            case 2:
                closing = true;
                opened = false;
                return;
            case 3:
                closing = false;
                break;
        }
    }

    /**
     * Animates the small panel in quarter steps and draws an icon and a blinking cursor once it is
     * open. It reads no keys: the caller starts the close with setMode(2) and watches the returned
     * mode.
     */
    public final int drawAnimatedPanel(Graphics graphics, int xOffset, int yOffset, boolean z) {
        int tw = targetWidth;
        int th = targetHeight;
        if (th > panelHeight + (border << 1)) {
            th = panelHeight + (border << 1);
        }
        // Floors the height at 36 plus both borders. With mode 0 defaults the target is min(240,
        // 56 + 16) = 72, reached after 18, 36, 54, 72.
        if (th < 36 + (border << 1)) {
            th = 36 + (border << 1);
        }
        if (opening) {
            opened = false;
            if ((curWidth += tw / 4) > tw) {
                curWidth = tw;
            }
            if ((curHeight += th / 4) > th) {
                curHeight = th;
                this.setMode(1);
            }
        } else if (closing) {
            opened = false;
            if ((curWidth -= tw / 4) < 0) {
                curWidth = 0;
            }
            if ((curHeight -= th / 4) < 0) {
                curHeight = 0;
                this.setMode(3);
            }
        }
        int x = (320 - curWidth) / 2;
        // yOffset lowers the panel centre by half its value.
        int y = (240 - curHeight + yOffset) / 2 - 2;
        DialogBox.drawPanel(graphics, loadImage(75, 61), 16765740, opacity, x, y, curWidth, curHeight);
        if (!opened) return this.mode;
        Image image = loadImage(75, 34);
        // The icon is vertically centred 10 px in from the left edge. The cursor sits at the
        // bottom right, 13 px in.
        graphics.drawImage(image, x + 10, y + (curHeight - image.getHeight()) / 2, 20);
        drawCursor(graphics, x + curWidth - 13, y + curHeight);
        return this.mode;
    }

    /**
     * Arms a 200-wide dialog and records its type. drawDialog must then be called each frame. Text
     * types also size panelHeight from their wrapped line count.
     */
    public static void showDialog(int type) {
        active = true;
        opening = true;
        closing = false;
        opened = false;
        waitingInput = false;
        pendingAction = -1;
        targetWidth = 200;
        panelHeight = 110;
        padding = 10;
        border = 10;
        opacity = 100;
        dialogType = type;
        // Types 0..6 show a picture from dialogImageIds. Types 7 and 8 show the text
        // dialogTexts[type - 7]. Any type of 9 or more would index past dialogTexts.
        if (type >= dialogImageIds.length) {
            String msg = dialogTexts[type - dialogImageIds.length];
            // Wraps within 200 - 30 - 6 = 164 px. With a 16 px font and 3 lines, panelHeight is 48
            // + 32 + 32 = 112.
            int wrapWidth = targetWidth - padding * 3 - 6;
            int wrapHeight = targetHeight - (border << 1);
            dialogText.setText(msg);
            dialogText.layout(wrapWidth, wrapHeight, "\n", "$", false, false);
            panelHeight = dialogText.lineCount * Device.fontHeight + (Device.fontHeight << 1) + 32;
        }
    }

    /**
     * Draws the dialog opened by showDialog, growing and shrinking in quarter steps. It carries
     * out the answer once the close finishes, with the action chosen by dialogType and the closing
     * key.
     */
    public final void drawDialog(Graphics graphics) {
        if (!active) return;
        int tw = targetWidth;
        int th = targetHeight;
        if (th > panelHeight + (border << 1)) {
            th = panelHeight + (border << 1);
        }
        if (th < Device.fontHeight * 3 + (border << 1)) {
            th = Device.fontHeight * 3 + (border << 1);
        }
        if (opening) {
            opened = false;
            if ((curWidth += tw / 4) > tw) {
                curWidth = tw;
            }
            if ((curHeight += th / 4) > th) {
                curHeight = th;
                opened = true;
                opening = false;
            }
        } else if (closing) {
            opened = false;
            if ((curWidth -= tw / 4) < 0) {
                curWidth = 0;
            }
            // When the close ends, active is cleared before the action runs, so drawMain and
            // drawShop draw again from the next frame.
            if ((curHeight -= th / 4) < 0) {
                curHeight = 0;
                closing = false;
                active = false;
                switch (dialogType) {
                    // Types 0 and 5 come from the save list, over a used slot and an empty slot.
                    // Confirming writes the selected slot, refreshes its labels and shows a
                    // success message.
                    case 0:
                    case 5:
                        switch (pendingAction) {
                            case -6:
                                GameStage.storeSaveSlot(selected);
                                this.screen.sceneManager.saveState(selected);
                                this.buildSlotLabels();
                                DialogBox.show("保存记录成功!", -1);
                                GameScreen.playSound(3);
                                break;
                        }
                        break;
                    // Type 1 is the pause-menu prompt. Back resumes play and confirm sets scene
                    // mode 5, the same as drawMain's waitingInput branch.
                    case 1:
                        switch (pendingAction) {
                            case -7:
                                waitingInput = false;
                                this.resetState();
                                GameScreen.resumeGame(3);
                                break;
                            case -6:
                                waitingInput = false;
                                this.resetState();
                                this.screen.sceneManager.setMode((byte) 5);
                                break;
                        }
                        break;
                    // Type 2 clears the screen's own wait flag. Back resumes with 0 and confirm
                    // starts a game.
                    case 2:
                        switch (pendingAction) {
                            case -7:
                                this.screen.waitingInput = false;
                                GameScreen.resumeGame(0);
                                break;
                            case -6:
                                this.screen.waitingInput = false;
                                this.screen.startGame(true);
                                break;
                        }
                        break;
                    // Type 3 gives the same choices as drawLoadConfirm: back sets scene mode 5 and
                    // confirm opens screen 18.
                    case 3:
                        switch (pendingAction) {
                            case -7:
                                this.screen.sceneManager.setMode((byte) 5);
                                break;
                            case -6:
                                GameScreen.setScreen(18);
                                break;
                        }
                        break;
                    // Type 4 comes from the load list. An empty slot starts a new game from script
                    // 0; a used one is loaded and play resumes on screen 6.
                    case 4:
                        switch (pendingAction) {
                            case -6:
                                // Both a loaded and a new game are story games.
                                GameStage.setGameMode(0);
                                if (this.screen.sceneManager.getSaveSlots()[selected] <= 0) {
                                    this.screen.sceneManager.resetGame();
                                    this.screen.switchScript(0, true);
                                } else {
                                    GameStage.storeSaveSlot(selected);
                                    this.screen.sceneManager.loadState(selected);
                                    this.screen.sceneManager.reset((byte) 4);
                                    GameScreen.setScreen(6);
                                }
                                GameScreen.playSound(3);
                                break;
                        }
                        break;
                    // Type 6 comes from loading an empty slot. Confirming starts a game.
                    case 6:
                        switch (pendingAction) {
                            case -6:
                                this.screen.startGame(true);
                                break;
                        }
                        break;
                    // Types 7 and 8 are the text offers. Back returns to screen 6, and confirm
                    // opens the purchase screen for the slingshot (1) or waterballs (2).
                    case 7:
                        switch (pendingAction) {
                            case -7:
                                GameScreen.setScreen(6);
                                this.screen.sceneManager.queueState(1);
                                break;
                            case -6:
                                this.screen.purchaseLevel = 1;
                                GameScreen.setScreen(122);
                                break;
                        }
                        break;
                    case 8:
                        switch (pendingAction) {
                            case -7:
                                GameScreen.setScreen(6);
                                this.screen.sceneManager.queueState(1);
                                break;
                            case -6:
                                this.screen.purchaseLevel = 2;
                                GameScreen.setScreen(122);
                                break;
                        }
                        break;
                }
            }
        }
        int x = (320 - curWidth) / 2;
        int y = (240 - curHeight) / 2;
        SpriteSheet sheet = ImageBank.get(75);
        sheet.select(0);
        sheet.select(1);
        drawPanelFrame(graphics, 16318378, x, y, curWidth, curHeight, 14155565, padding, border);
        if (!opened) return;
        // When the panel is shorter than the target, the text is centred on the screen. With
        // panelHeight 112 the text starts at y 64 + 5 = 69.
        int contentY = y + border;
        int textX = x + padding + padding / 2;
        if (panelHeight + (border << 1) < targetHeight) {
            contentY = (240 - panelHeight) / 2;
        }
        int textY = contentY + border / 2;
        // Picture types are centred horizontally, 2 * border below the top edge.
        if (dialogType < 7) {
            Image picture = loadImage(75, dialogImageIds[dialogType]);
            graphics.drawImage(picture, x + (curWidth - picture.getWidth()) / 2, y + (border << 1), 20);
        } else {
            // A single line is centred at x 160 (anchor 17). Several lines are left-aligned at x +
            // 15.
            dialogText.draw(dialogText.lineCount <= 1 ? 160 : textX, textY, dialogText.lineCount <= 1 ? 17 : 20, 1, true, true, 0, null);
        }
        Image buttons = loadImage(75, 20);
        // The button image is split into halves: the left half sits near the left edge and the
        // right half near the right edge, 2 * border above the bottom.
        ScreenFx.drawRegion(buttons, x + (padding << 1), y + curHeight - buttons.getHeight() - (border << 1), 0, 0, buttons.getWidth() / 2, buttons.getHeight(), 20);
        ScreenFx.drawRegion(buttons, x + curWidth - buttons.getWidth() / 2 - (padding << 1), y + curHeight - buttons.getHeight() - (border << 1), buttons.getWidth() / 2, 0, buttons.getWidth() / 2, buttons.getHeight(), 20);
        pendingAction = -1;
        // Keys -7 and 9233 answer back, and -6 and 9232 answer confirm. Either starts the close,
        // and the action waits for it to finish.
        switch (Device.keyCode) {
            case -7:
            case 9233:
                pendingAction = -7;
                closing = true;
                opened = false;
                GameScreen.playSound(1);
                break;
            case -6:
            case 9232:
                pendingAction = -6;
                closing = true;
                opened = false;
                GameScreen.playSound(1);
                return;
            default:
                return;
        }
    }

    /**
     * Arms the same 200-wide panel as showDialog but leaves active and dialogType alone.
     * drawLoadConfirm, for example, needs this.
     */
    public static void resetAll() {
        opening = true;
        closing = false;
        opened = false;
        waitingInput = false;
        pendingAction = -1;
        targetWidth = 200;
        panelHeight = 110;
        padding = 10;
        border = 10;
        opacity = 100;
    }

    /**
     * A dialog that grows in fifth steps and always shows picture 51. On close, back sets scene
     * mode 5 and confirm opens screen 18. It needs resetAll or a similar call to re-arm before
     * use.
     */
    public final void drawLoadConfirm(Graphics graphics) {
        drawShade(0, 0, 320, 240, 0, 60);
        int tw = targetWidth;
        int th = targetHeight;
        if (th > panelHeight + (border << 1)) {
            th = panelHeight + (border << 1);
        }
        if (th < Device.fontHeight * 3 + (border << 1)) {
            th = Device.fontHeight * 3 + (border << 1);
        }
        if (opening) {
            opened = false;
            if ((curWidth += tw / 5) > tw) {
                curWidth = tw;
            }
            if ((curHeight += th / 5) > th) {
                curHeight = th;
                opened = true;
                opening = false;
            }
        } else if (closing) {
            opened = false;
            if ((curWidth -= tw / 5) < 0) {
                curWidth = 0;
            }
            if ((curHeight -= th / 5) < 0) {
                curHeight = 0;
                closing = false;
                switch (pendingAction) {
                    case -7:
                        this.screen.sceneManager.setMode((byte) 5);
                        break;
                    case -6:
                        GameScreen.setScreen(18);
                        break;
                }
            }
        }
        int x = (320 - curWidth) / 2;
        int y = (240 - curHeight) / 2;
        SpriteSheet sheet = ImageBank.get(75);
        sheet.select(0);
        sheet.select(1);
        drawPanelFrame(graphics, 16318378, x, y, curWidth, curHeight, 14155565, padding, border);
        if (!opened) {
            return;
        }
        Image picture = loadImage(75, 51);
        graphics.drawImage(picture, x + (curWidth - picture.getWidth()) / 2, y + (border << 1), 20);
        Image buttons = loadImage(75, 20);
        ScreenFx.drawRegion(buttons, x + (padding << 1), y + curHeight - buttons.getHeight() - (border << 1), 0, 0, buttons.getWidth() / 2, buttons.getHeight(), 20);
        ScreenFx.drawRegion(buttons, x + curWidth - buttons.getWidth() / 2 - (padding << 1), y + curHeight - buttons.getHeight() - (border << 1), buttons.getWidth() / 2, 0, buttons.getWidth() / 2, buttons.getHeight(), 20);
        pendingAction = -1;
        switch (Device.keyCode) {
            case -7:
            case 9233:
                pendingAction = -7;
                closing = true;
                opened = false;
                GameScreen.playSound(1);
                break;
            case -6:
            case 9232:
                pendingAction = -6;
                closing = true;
                opened = false;
                GameScreen.playSound(1);
                return;
            default:
                return;
        }
    }

    /**
     * Selects slot 0 and fills its labels, ready for drawSaveLoad.
     */
    public final void reloadSlot() {
        this.selected = 0;
        this.scrollOffset = 0;
        this.buildSlotLabels();
    }

    /**
     * A used slot shows its stage name, the date with month and day padded to two digits, and
     * h:mm:ss with the hour unpadded. For example, month 3 shows as 03 and 12 stays 12. An empty
     * slot shows only the no-record text on the middle line.
     */
    private void buildSlotLabels() {
        if (this.recordLines == null) {
            this.recordLines = new String[3];
        }
        if (this.screen.sceneManager.getSaveSlots()[this.selected] > 0) {
            this.recordLines[0] = SoundIds.stageNames[GameStage.loadStage(this.selected)];
            int[] stamp = GameStage.loadTimestamp(this.selected);
            this.recordLines[1] = String.valueOf(stamp[0]);
            this.recordLines[1] = this.recordLines[1].concat("-" + (stamp[1] > 9 ? String.valueOf(stamp[1]) : "0" + String.valueOf(stamp[1])));
            this.recordLines[1] = this.recordLines[1].concat("-" + (stamp[2] > 9 ? String.valueOf(stamp[2]) : "0" + String.valueOf(stamp[2])));
            this.recordLines[2] = String.valueOf(stamp[3]);
            this.recordLines[2] = this.recordLines[2].concat(":" + (stamp[4] > 9 ? String.valueOf(stamp[4]) : "0" + String.valueOf(stamp[4])));
            this.recordLines[2] = this.recordLines[2].concat(":" + (stamp[5] > 9 ? String.valueOf(stamp[5]) : "0" + String.valueOf(stamp[5])));
        } else {
            this.recordLines[0] = "";
            this.recordLines[1] = "无记录";
            this.recordLines[2] = "";
        }
    }

    /**
     * Three slots; row 0 is the autosave. loadMode is true for the load list and false for the
     * save list.
     */
    public final void drawSaveLoad(Graphics graphics, boolean loadMode) {
        Device.fillScreen(0);
        Image image = loadImage(81, 12);
        Device.screenGraphics.drawImage(image, 0, 0, 20);
        SpriteSheet sheet = ImageBank.get(75);
        graphics.drawImage(sheet.getImage(24, (byte) -1, 50), 160, -2, 17);
        graphics.drawImage(sheet.select(loadMode ? 56 : 3), 160, 6, 17);
        // The highlighted slot grows to its title plus three 20 px lines and 4 px of spacing.
        // Other slots take 26 px, so the rows below shift down.
        this.frame++;
        this.frame &= 3;
        int rowY = 55;
        SpriteSheet cursorSheet = ImageBank.get(82);
        this.wobble += this.wobbleStep;
        if (Math.abs(this.wobble) > 3) {
            this.wobbleStep = -this.wobbleStep;
        }
        for (int row = 0; row < 3; row++) {
            graphics.setColor(0);
            if (this.selected == row + this.scrollOffset) {
                cursorSheet.select(30);
                Device.screenGraphics.drawImage(cursorSheet.image, 77 + this.wobble, rowY, 20);
                switch (this.pulseState) {
                    case 0:
                        cursorSheet.select(25);
                        this.pulseState++;
                        break;
                    case 1:
                        cursorSheet.select(24);
                        break;
                }
                Device.screenGraphics.drawImage(cursorSheet.image, 107, rowY - 4, 20);
                int lineH = cursorSheet.image.getHeight() + 2;
                // Row 0 is labelled as the autosave and rows 1 and 2 as numbered slots.
                GameScreen.drawOutlinedText(graphics, row == 0 ? "自动存档" : "存档 " + row, 160, rowY, 17, 16777215, 0);
                rowY += lineH;
                graphics.setColor(340845);
                for (int line = 0; line < 3; line++) {
                    TextBox.drawString(this.recordLines[line], 160, rowY, 17, false);
                    rowY += 20;
                }
                rowY += 4;
            } else {
                GameScreen.drawOutlinedText(graphics, row == 0 ? "自动存档" : "存档 " + row, 160, rowY, 17, 16777215, 0);
                rowY += 26;
            }
        }
        GameScreen.drawLeftSoftKey(loadImage(75, loadMode ? 55 : 2), loadMode ? "读取" : "保存", 16448422, 1336422);
        GameScreen.drawRightSoftKey(loadImage(75, 12), "返回", 16448422, 1336422);
        // Acts on a DialogBox confirmation only after its animation ends.
        if (DialogBox.isConfirmed()) {
            if (!DialogBox.isAnimating()) {
                DialogBox.dismiss();
                if (loadMode) {
                    if (this.screen.sceneManager.getSaveSlots()[this.selected] <= 0) {
                        GameStage.setGameMode(0);
                        this.screen.sceneManager.resetGame();
                        this.screen.switchScript(0, true);
                    } else {
                        GameStage.storeSaveSlot(this.selected);
                        this.screen.sceneManager.loadState(this.selected);
                        this.screen.sceneManager.reset((byte) 4);
                        GameScreen.setScreen(6);
                    }
                    GameScreen.playSound(3);
                } else {
                    GameStage.storeSaveSlot(this.selected);
                    this.screen.sceneManager.saveState(this.selected);
                    this.buildSlotLabels();
                    DialogBox.show("保存记录成功!", -1);
                    GameScreen.playSound(3);
                }
            }
        } else if (DialogBox.isCancelled()) {
            DialogBox.dismiss();
        }
        // Keys are ignored while any DialogBox message or dialog is up, so one press never reaches
        // both.
        if (!DialogBox.isVisible() && !DialogBox.isAnimating() && !DialogBox.isPending() && !active) {
            switch (Device.keyCode) {
                case -7:
                    // In game state 9, back returns to screen 6 with the pause panel reopened in
                    // scene mode 5. Otherwise it goes to the previous screen and passes state 1 to
                    // the scene manager.
                    if (GameStage.state == 9) {
                        GameScreen.setScreen(6);
                        this.screen.openPanel();
                        this.screen.sceneManager.setMode((byte) 5);
                    } else {
                        GameScreen.setScreen(GameScreen.previousScreen);
                        this.screen.sceneManager.queueState(1);
                    }
                    GameScreen.playSound(1);
                    return;
                case -6:
                case -5:
                case 53:
                    // Fire opens a dialog rather than acting at once. Loading an empty slot opens
                    // type 6 and saving over a used slot opens type 0. Otherwise it opens 4 for
                    // load or 5 for save, and only this last path plays the sound.
                    if (loadMode) {
                        if (this.screen.sceneManager.getSaveSlots()[this.selected] <= 0) {
                            showDialog(6);
                            return;
                        }
                    } else if (this.screen.sceneManager.getSaveSlots()[this.selected] > 0) {
                        showDialog(0);
                        return;
                    }
                    showDialog(loadMode ? 4 : 5);
                    GameScreen.playSound(1);
                    return;
                case -2:
                case 56:
                    // Moving the selection rebuilds the labels, because recordLines only ever
                    // holds the highlighted slot.
                    this.selected = Device.nextIndex(this.selected, 3, true);
                    if (this.selected == 0) {
                        this.scrollOffset = 0;
                    } else if (this.selected >= this.scrollOffset + 3) {
                        this.scrollOffset++;
                    }
                    this.pulseState = 0;
                    this.buildSlotLabels();
                    GameScreen.playSound(0);
                    break;
                case -1:
                case 50:
                    this.selected = Device.previousIndex(this.selected, 3, true);
                    if (this.selected == 2) {
                        this.scrollOffset = 0;
                    } else if (this.scrollOffset > 0 && this.scrollOffset > this.selected) {
                        this.scrollOffset--;
                    }
                    this.pulseState = 0;
                    this.buildSlotLabels();
                    GameScreen.playSound(0);
                    return;
            }
        }
    }

    /**
     * Draws minutes:seconds, two digits each, from a 13-cell strip, with cell 12 between them as
     * the separator. Values above 99 would select cells 10 or more for the tens.
     */
    private static void drawTime(Image image, int minutes, int seconds, int x, int y) {
        // Example with 10 px cells: the minute digits are at 100 and 110, the separator at 120 and
        // the second digits at 130 and 140. The x argument is not used; the base is always 100.
        int glyphW = image.getWidth() / 13;
        ImageDraw.drawCell(image, minutes / 10, 13, 0, 100, y, 20);
        int onesX = glyphW;
        ImageDraw.drawCell(image, minutes % 10, 13, 0, onesX + 100, y, 20);
        int separatorX = onesX + glyphW;
        ImageDraw.drawRegion(Device.screenGraphics, image, separatorX + 100, y, glyphW * 12, 0, glyphW, image.getHeight(), 20);
        int secondsX = separatorX + glyphW;
        ImageDraw.drawCell(image, seconds / 10, 13, 0, secondsX + 100, y, 20);
        ImageDraw.drawCell(image, seconds % 10, 13, 0, secondsX + glyphW + 100, y, 20);
    }

    /**
     * Restarts the reveal in drawRecordList from frame 0.
     */
    public final void setRecords(int[][] records) {
        this.drawStep = 0;
        this.records = records;
    }

    /**
     * End-of-level tally. It reveals four rows one element every 5 frames, then adds the rewards
     * in records[3] once and offers a continue key. Each call advances drawStep by one.
     */
    public final void drawRecordList(Graphics graphics, int x, int y, long time) {
        SpriteSheet pictures = ImageBank.get(81);
        Device.screenGraphics.drawImage(pictures.select(12), 0, 0, 20);
        SpriteSheet sheet = ImageBank.get(75);
        graphics.drawImage(sheet.getImage(24, (byte) -1, 50), 160, 0, 17);
        graphics.drawImage(sheet.select(25), 160, 6, 17);
        // Rows 0 to 2 show 2 elements, or 3 when their flag is 2. Row 3 shows 1 +
        // records[3].length. Example: flags 2, 0, 1 with four reward numbers give 3, 2, 2 and 5,
        // for a total of 12.
        int[] rowCounts = new int[]{this.records[0][1] == 2 ? 3 : 2, this.records[1][1] == 2 ? 3 : 2, this.records[2][0] == 2 ? 3 : 2, 1 + this.records[3].length};
        int total = 0;
        for (int r = 0; r < rowCounts.length; r++) {
            total += rowCounts[r];
        }
        int[] rowEnds = new int[total];
        for (int r = 0; r < rowCounts.length; r++) {
            // Running end index of each row. In the example that is 3, 5, 7 and 12, so row 1
            // starts revealing at drawStep 15.
            rowEnds[r] = (r > 0 ? rowEnds[r - 1] : 0) + rowCounts[r];
        }
        // each row reveals one more element every 5 frames
        for (int r = 0; r < 4 && r < rowCounts.length; r++) {
            // The bound is not capped at the row's count, so c keeps growing. Cases past the last
            // element draw nothing. Before a row's start, the bound truncates to 0 and nothing is
            // drawn.
            for (int c = 0; c < (this.drawStep - (rowEnds[r] - rowCounts[r]) * 5) / 5; c++) {
                switch (r) {
                    case 0:
                        switch (c) {
                            case 0: {
                                graphics.drawImage(loadImage(85, 2), 56, 48 + r * -2, 20);
                                Image image = loadImage(75, 45);
                                ScreenFx.drawRegion(image, 106, 64 + r * -2, 11 * image.getWidth() / 13, 0, image.getWidth() / 13, image.getHeight(), 20);
                                // The score blinks with the same countdown as the HUD coins, when
                                // resetCoinBlink has just run.
                                if (coinBlink > 0) {
                                    if (--coinBlink % 4 > 1) {
                                        ImageDraw.drawNumber(image, GameStage.getPlayerData().getScore(), 13, 0, 106 + image.getWidth() / 13, 64 + r * -2, 20);
                                    }
                                } else {
                                    ImageDraw.drawNumber(image, GameStage.getPlayerData().getScore(), 13, 0, 106 + image.getWidth() / 13, 64 + r * -2, 20);
                                }
                                break;
                            }
                            case 1: {
                                // Flag 2 draws image 47 centred on a 42x22 box at (214, 62). Other
                                // values draw the item picture for that value.
                                if (this.records[0][1] == 2) {
                                    Image image = loadImage(75, 47);
                                    graphics.drawImage(image, 214 - (image.getWidth() - 42) / 2, 62 - (image.getHeight() - 22) / 2 + r * -2, 20);
                                } else {
                                    graphics.drawImage(loadImage(75, this.itemImageIds[this.records[0][1]]), 214, 62 + r * -2, 20);
                                }
                                break;
                            }
                            case 2: {
                                // Only reached when the flag is 2, giving three elements. It then
                                // draws itemImageIds[2] in the same spot.
                                graphics.drawImage(loadImage(75, this.itemImageIds[this.records[0][1]]), 214, 62 + r * -2, 20);
                                break;
                            }
                        }
                        break;
                    case 1:
                        switch (c) {
                            case 0: {
                                graphics.drawImage(loadImage(75, 46), 67, 109 + r * -2, 20);
                                // records[1][0] is divided by 12 and then split into minutes and
                                // seconds. For example, 9000 becomes 750, shown as 12:30.
                                drawTime(loadImage(75, 45), this.records[1][0] / 12 / 60, this.records[1][0] / 12 % 60, 100, 112 + r * -2);
                                break;
                            }
                            case 1: {
                                if (this.records[1][1] == 2) {
                                    Image image = loadImage(75, 47);
                                    graphics.drawImage(image, 214 - (image.getWidth() - 42) / 2, 110 + r * -2 - (image.getHeight() - 22) / 2, 20);
                                    drawTime(loadImage(75, 45), this.records[1][0] / 12 / 60, this.records[1][0] / 12 % 60, 100, -14 + r * -2 + 126);
                                } else {
                                    graphics.drawImage(loadImage(75, this.itemImageIds[this.records[1][1]]), 214, -14 + r * -2 + 124, 20);
                                }
                                break;
                            }
                            case 2: {
                                graphics.drawImage(loadImage(75, this.itemImageIds[this.records[1][1]]), 214, -14 + r * -2 + 124, 20);
                                break;
                            }
                        }
                        break;
                    case 2:
                        switch (c) {
                            case 0: {
                                // Row 2 has no number, only its label picture and the item from
                                // records[2][0].
                                graphics.drawImage(loadImage(75, 13), 67, -14 + r * -2 + 173, 20);
                                break;
                            }
                            case 1: {
                                if (this.records[2][0] == 2) {
                                    Image image = loadImage(75, 47);
                                    graphics.drawImage(image, 214 - (image.getWidth() - 42) / 2, -14 + r * -2 + 174 - (image.getHeight() - 22) / 2, 20);
                                } else {
                                    graphics.drawImage(loadImage(75, this.itemImageIds[this.records[2][0]]), 214, -14 + r * -2 + 174, 20);
                                }
                                break;
                            }
                            case 2: {
                                graphics.drawImage(loadImage(75, this.itemImageIds[this.records[2][0]]), 214, -14 + r * -2 + 174, 20);
                                break;
                            }
                        }
                        break;
                    case 3:
                        switch (c) {
                            case 0: {
                                graphics.drawImage(loadImage(75, 15), 67, -14 + r * -2 + 173 + 50, 20);
                                break;
                            }
                        }
                        // records[3] holds (type, amount) pairs. Type 0 uses the waterball icon
                        // and type 1 the lives icon. Pair number pair appears once c exceeds
                        // pair + 1.
                        for (int pair = 0; pair < this.records[3].length / 2; pair++) {
                            if (pair < c - 1) {
                                switch (this.records[3][pair << 1]) {
                                    case 0: {
                                        graphics.drawImage(loadImage(85, 4), 130 + pair * 80, -14 + r * -2 + 173 + 54, 20);
                                        break;
                                    }
                                    case 1: {
                                        graphics.drawImage(loadImage(85, 8), 130 + pair * 80, -14 + r * -2 + 173 + 54, 20);
                                        break;
                                    }
                                }
                                ImageDraw.drawNumber(loadImage(75, 45), this.records[3][(pair << 1) + 1], 13, 0, 30 + pair * 80 + 120, -14 + r * -2 + 173 + 50, 20);
                            }
                        }
                        break;
                }
            }
        }
        // On exactly frame total * 5 (60 in the example), each reward pair is added once: type 0
        // as waterballs and type 1 as lives. Later frames show the continue key, and -6 passes
        // state 100 to the scene manager.
        if (this.drawStep == total * 5) {
            for (int r = 0; r < this.records[3].length / 2; r++) {
                switch (this.records[3][r << 1]) {
                    case 0: {
                        GameStage.getPlayerData().addWaterballs(this.records[3][(r << 1) + 1]);
                        break;
                    }
                    case 1: {
                        GameStage.getPlayerData().addLives(this.records[3][(r << 1) + 1]);
                        break;
                    }
                }
            }
        } else if (this.drawStep > total * 5) {
            GameScreen.drawLeftSoftKey(loadImage(75, 52), "继续", 16448422, 1336422);
            switch (Device.keyCode) {
                case -6:
                    this.screen.sceneManager.queueState(100);
                    break;
            }
        }
        this.drawStep++;
    }

    /**
     * Clears stage and boss state and starts the next level's script. After the final level it
     * plays the ending script instead. Every path except level 1 and the ending sets
     * saveAfterLoad.
     */
    public final void startNextLevel() {
        GameStage.getPlayerData().reset(false);
        GameStage.stageCleared = false;
        GameStage.saveAfterLoad = !GameStage.gameFinished;
        GameStage.bossFight = false;
        GameStage.activeBoss = null;
        if (GameStage.gameFinished) {
            // The end is reached once; a later game goes through its levels again.
            GameStage.gameFinished = false;
            this.screen.switchScript(37, true);
        } else {
            // levelId is raised first, so a value of 5 becomes 6 and starts script 16. Levels
            // beyond 12 are entered through Hud's world and scene base plus the sub-level.
            switch (++GameStage.levelId) {
                case 1:
                    GameStage.saveAfterLoad = false;
                    this.screen.switchScript(4, true);
                    break;
                case 2:
                    this.screen.switchScript(5, true);
                    break;
                case 3:
                    this.screen.switchScript(8, true);
                    break;
                case 4:
                    this.screen.switchScript(11, true);
                    break;
                case 5:
                    this.screen.switchScript(12, true);
                    break;
                case 6:
                    this.screen.switchScript(16, true);
                    break;
                case 7:
                    this.screen.switchScript(19, true);
                    break;
                case 8:
                    this.screen.switchScript(20, true);
                    break;
                case 9:
                    this.screen.switchScript(23, true);
                    break;
                case 10:
                    this.screen.switchScript(26, true);
                    break;
                case 11:
                    this.screen.switchScript(30, true);
                    break;
                case 12:
                    this.screen.switchScript(31, true);
                    break;
                default:
                    this.screen.sceneManager.enterAt(Hud.worldOf(GameStage.levelId), Hud.sceneBase(GameStage.levelId) + GameStage.subLevel, 1);
                    break;
            }
        }
        GameScreen.playSound(1);
    }

    public final void drawExitConfirm(Graphics graphics) {
    }

    /**
     * Cell index of sheet 88.
     */
    public static Image getPanelImage(int index) {
        return loadImage(88, index);
    }

    /**
     * Frame of sheet 89.
     */
    public static Image getPortrait(int frame) {
        return loadImage(89, frame);
    }

    /**
     * Advances one step in a ten-step bob. Indices 0..9 give -1, -2, -2, -1, 0, 1, 2, 2, 1, 0,
     * which sum to 0, so summed offsets return to the start every ten calls. From a fresh instance
     * the first call returns -2.
     */
    public final int nextCycleOffset() {
        this.cycleIndex++;
        this.cycleIndex %= 10;
        int offset = 0;
        switch (this.cycleIndex) {
            case 0:
            case 3:
                offset = -1;
                break;
            case 1:
            case 2:
                offset = -2;
                break;
            case 5:
            case 8:
                offset = 1;
                break;
            case 6:
            case 7:
                offset = 2;
                break;
        }
        return offset;
    }

    /**
     * Black translucent fill. Alphas outside 1..255 draw nothing.
     */
    private static void drawShade(int x, int y, int width, int height, int mode, int alpha) {
        if (alpha >= 1 && alpha <= 255) {
            ScreenFx.fillTranslucent(x, y, width, height, 0, alpha);
        }
    }

    /**
     * Returns null when the sheet is missing. Callers such as drawHud use the result without
     * checking.
     */
    public static Image loadImage(int group, int index) {
        SpriteSheet sheet = ImageBank.get(group);
        if (sheet != null) {
            return sheet.getImage(index, (byte) -1, 100);
        }
        return null;
    }
}
