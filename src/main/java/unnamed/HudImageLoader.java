package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads the full-screen pictures (cells of ImageBank group 81; 12 is the loading and menu
 * background).
 */
public final class HudImageLoader {
    public Image image;
    public int width;
    private Hud hud;

    public HudImageLoader(Hud hud) {
        this.hud = hud;
    }

    /** Loads picture n and returns this loader with its image and size. */
    public final HudImageLoader loadPicture(int n) {
        this.image = ImageBank.get(81).select(n);
        this.width = this.image.getWidth();
        return this;
    }
}
