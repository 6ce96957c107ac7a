package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A choice list shown over a script dialog. The options (resource /choice<id>.txt, one a
 * line) appear one by one: page is the last option shown, the caller turns to page + 1 each
 * time isDone() while the selection is not on the last option (isAtEnd). Up / down (-1 / 50,
 * -2 / 56) move the selection among the shown options.
 */
public final class ScoreBoard {
    private static final int REVEAL = 6;
    /** Index of the last option shown. */
    public int page;
    private String[] options = new String[0];
    private int selection;
    private int timer;
    private int x;
    private int y;

    /** Reads /choice<id>.txt (UTF-8); a missing file gives an empty list. */
    public final void load(int id) {
        String text = Hud.readText("/choice" + id + ".txt");
        if (text == null) {
            return;
        }
        TextBox t = new TextBox();
        t.setText(text);
        options = new String[t.lineCount];
        for (int i = 0; i < options.length; i++) {
            options[i] = t.getLine(i);
        }
        setPage(0);
        selection = 0;
    }

    /** Centre of the list. */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** The list itself: this object. */
    public final ScoreBoard getList() {
        return this;
    }

    /** Shows option p, if there is one. */
    public final void setPage(int p) {
        if (p < options.length) {
            page = p;
            timer = 0;
        }
    }

    /** The newest option has been shown long enough. */
    public final boolean isDone() {
        return timer >= REVEAL;
    }

    /** The selection is on the last option. */
    public final boolean isAtEnd() {
        return selection >= options.length - 1;
    }

    public final void select(int i) {
        selection = i;
    }

    public final int getSelection() {
        return selection;
    }

    /** Moves the selection by the keys and draws the shown options, offset by (dx, dy). */
    public final void draw(int dx, int dy) {
        int shown = Math.min(page + 1, options.length);
        if (shown <= 0) {
            return;
        }
        switch (Device.keyCode) {
            case -1:
            case 50:
                selection = Device.previousIndex(selection, shown, true);
                break;
            case -2:
            case 56:
                selection = Device.nextIndex(selection, shown, true);
                break;
        }
        timer++;
        Graphics g = Device.screenGraphics;
        g.setFont(Device.font);
        int lh = Device.fontHeight + 6;
        int w = 0;
        for (int i = 0; i < shown; i++) {
            w = Math.max(w, Device.font.stringWidth(options[i]));
        }
        w += 24;
        int left = x + dx - w / 2;
        int top = y + dy - shown * lh / 2;
        g.setColor(0xffffff);
        g.fillRect(left, top - 4, w, shown * lh + 8);
        g.setColor(0);
        g.drawRect(left, top - 4, w - 1, shown * lh + 7);
        for (int i = 0; i < shown; i++) {
            if (i == selection) {
                g.setColor(0xffd32c);
                g.fillRect(left + 2, top + i * lh, w - 4, lh);
            }
            g.setColor(0);
            g.drawString(options[i], x + dx, top + i * lh + 3, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
