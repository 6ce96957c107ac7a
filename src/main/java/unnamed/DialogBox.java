package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one notice box, drawn over everything. show() opens a plain notice that a key
 * (fire, 5, or a soft key) or its timer closes; it is never confirmed or cancelled.
 * ask() opens a question: -6 / fire / 5 confirm it, -7 cancels it.
 * The Canvas calls update() before the frame's logic and draw(g) after the scene.
 */
public final class DialogBox {
    private static final int HIDDEN = 0;
    private static final int OPENING = 1;
    private static final int OPEN = 2;
    private static final int CLOSING = 3;
    private static final int STEPS = 4;
    private static final int WIDTH = 220;

    private static int phase;
    private static int step;
    private static int timer;
    private static boolean pending;
    private static boolean question;
    // 0 none, 1 confirmed, 2 cancelled
    private static int result;
    // The answered question stays open one frame, so callers see it open and answered
    private static boolean closeNext;
    private static final TextBox text = new TextBox();

    /** Opens a notice for duration frames; -1 (or 0) keeps it until a key closes it. */
    public static void show(String msg, int duration) {
        text.setText(msg);
        text.layout(WIDTH - 24, 200, "\n", "$", false, false);
        timer = duration;
        question = false;
        result = 0;
        closeNext = false;
        pending = true;
    }

    /** Opens msg as a question, answered with the soft keys (GameStage.loadScriptTable). */
    public static void ask(String msg, int duration) {
        show(msg, duration);
        question = true;
    }

    /** Hides the box at once and forgets the answer. */
    public static void dismiss() {
        phase = HIDDEN;
        pending = false;
        result = 0;
        closeNext = false;
    }

    public static void update() {
        if (pending) {
            pending = false;
            phase = OPENING;
            step = 0;
        }
        switch (phase) {
            case OPENING:
                if (++step >= STEPS) {
                    phase = OPEN;
                }
                break;
            case OPEN:
                if (closeNext) {
                    closeNext = false;
                    phase = CLOSING;
                } else if (question) {
                    switch (Device.keyCode) {
                        case -6:
                        case -5:
                        case 53:
                            result = 1;
                            closeNext = true;
                            Device.keyCode = 0;
                            break;
                        case -7:
                            result = 2;
                            closeNext = true;
                            Device.keyCode = 0;
                            break;
                    }
                } else if (timer > 0) {
                    if (--timer == 0) {
                        phase = CLOSING;
                    }
                } else {
                    switch (Device.keyCode) {
                        case -7:
                        case -6:
                        case -5:
                        case 53:
                            phase = CLOSING;
                            Device.keyCode = 0;
                            break;
                    }
                }
                break;
            case CLOSING:
                if (--step <= 0) {
                    phase = HIDDEN;
                }
                break;
        }
    }

    /** Draws the box, growing while it opens and shrinking while it closes. */
    public static void draw(Graphics g) {
        if (phase == HIDDEN) {
            return;
        }
        int lh = TextBox.lineHeight(false, 2);
        int h = text.lineCount * lh + 24 + (question ? lh + 4 : 0);
        int w = WIDTH * step / STEPS;
        h = h * step / STEPS;
        int x = (320 - w) / 2;
        int y = (240 - h) / 2;
        g.setClip(0, 0, 320, 240);
        drawPanel(g, null, 0xf8ffaa, 100, x, y, w, h);
        if (phase != OPEN) {
            return;
        }
        text.draw(160, y + 12, Graphics.TOP | Graphics.HCENTER, 2, false, false, 0, g);
        if (question) {
            g.drawString("确定", x + 12, y + h - 10, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("返回", x + w - 12, y + h - 10, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Fills (x, y, w, h) with rgb at alpha percent (100 = solid) and puts the four quarters
     * of frame, if any, on its corners; with no frame a black outline is drawn.
     */
    public static void drawPanel(Graphics g, Image frame, int rgb, int alpha, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (alpha >= 100) {
            g.setColor(rgb);
            g.fillRect(x, y, w, h);
        } else {
            ScreenFx.fillTranslucent(x, y, w, h, rgb, alpha * 255 / 100);
        }
        if (frame == null) {
            g.setColor(0);
            g.drawRect(x, y, w - 1, h - 1);
            return;
        }
        int cw = Math.min(frame.getWidth() / 2, w / 2);
        int ch = Math.min(frame.getHeight() / 2, h / 2);
        int fx = frame.getWidth() - cw;
        int fy = frame.getHeight() - ch;
        corner(g, frame, x, y, 0, 0, cw, ch);
        corner(g, frame, x + w - cw, y, fx, 0, cw, ch);
        corner(g, frame, x, y + h - ch, 0, fy, cw, ch);
        corner(g, frame, x + w - cw, y + h - ch, fx, fy, cw, ch);
    }

    private static void corner(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        if (w > 0 && h > 0) {
            g.drawRegion(img, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Opening, open or about to open (not closing). */
    public static boolean isVisible() {
        return pending || phase == OPENING || phase == OPEN;
    }

    public static boolean isAnimating() {
        return phase == OPENING || phase == CLOSING;
    }

    public static boolean isOpening() {
        return phase == OPENING;
    }

    public static boolean isClosing() {
        return phase == CLOSING;
    }

    /** Open and waiting for a key: a question not yet answered, or a notice with no timer. */
    public static boolean isWaiting() {
        return phase == OPEN && !closeNext && (question || timer <= 0);
    }

    /** Shown but not drawn yet (it opens on the next update). */
    public static boolean isPending() {
        return pending;
    }

    public static boolean isConfirmed() {
        return result == 1;
    }

    public static boolean isCancelled() {
        return result == 2;
    }
}
