package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame counter that runs through the frames of its range in duration ticks (one frame per
 * tick when no duration is set), advancing step ticks per draw. A looping one
 * starts over; the other stops on the last frame and is then finished.
 * Drawn centred on a point: a cell of an ImageBank group when configured, else a plain box of
 * setSize when one is set, else nothing.
 */
public final class Transition {
    private final boolean loop;
    private int first;
    private int last;
    private int step = 1;
    private int duration;
    private int tick;
    private int frame;
    private boolean finished;
    private int width;
    private int height;
    private int group = -1;

    public Transition(boolean loop) {
        this.loop = loop;
    }

    /** Frames are cells 0..count-1 of ImageBank group. */
    public final void configure(int group, int count) {
        this.group = group;
        setRange(0, count - 1);
    }

    public final void setRange(int first, int last) {
        this.first = first;
        this.last = last;
        setFrame(first);
    }

    /** Ticks added per draw. */
    public final void setStep(int step) {
        this.step = step;
    }

    /** Ticks one pass through the range takes. */
    public final void setDuration(int duration) {
        this.duration = duration;
    }

    /** Size of the plain box drawn when there is no image group. */
    public final void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public final void setFrame(int f) {
        frame = f;
        tick = (f - first) * length() / (last - first + 1);
        finished = false;
    }

    public final int getFrame() {
        return frame;
    }

    public final boolean isFinished() {
        return finished;
    }

    /** Nothing is kept across stages (frames come from ImageBank); kept for the stage loader. */
    public static void reset() {
    }

    /** Starts over when finished, then draws at (x, y) and advances. */
    public final void trigger(int x, int y) {
        if (finished) {
            setFrame(first);
        }
        draw(x, y);
    }

    public final void draw(int x, int y) {
        draw(x, y, -1, 100, 0);
    }

    /**
     * Draws the frame centred on (x, y), then advances. rgb -1 means white (box only), pct
     * scales the box, transform is a Sprite transform for the image.
     */
    public final void draw(int x, int y, int rgb, int pct, int transform) {
        Graphics g = Device.screenGraphics;
        if (group >= 0) {
            Image img = GameMenuPanel.loadImage(group, frame);
            if (img != null) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (width > 0) {
            int w = width * pct / 100;
            int h = height * pct / 100;
            g.setColor(rgb == -1 ? 0xffffff : rgb);
            g.fillRect(x - w / 2, y - h / 2, w, h);
        }
        advance();
    }

    private int length() {
        return duration > 0 ? duration : last - first + 1;
    }

    private void advance() {
        if (finished) {
            return;
        }
        tick += step;
        if (tick >= length()) {
            if (loop) {
                tick %= length();
            } else {
                tick = length();
                finished = true;
            }
        }
        frame = Math.min(last, first + (last - first + 1) * tick / length());
    }
}
