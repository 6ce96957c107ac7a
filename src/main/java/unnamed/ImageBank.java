package unnamed;

/**
 * All picture groups. Group g is the atlas /img/g.png with its cell table /img/g.txt.
 * Groups 0..71 are world sprites (0 = player, n = sprite id n), 72..89 the menu and HUD pictures;
 * a group without files stays null.
 */
public final class ImageBank {
    /** Number of groups; GameStage loads them in four batches of count / 4, the last with the remainder. */
    public static final int count = 92;
    private static final SpriteSheet[] sheets = new SpriteSheet[count];

    /**
     * Returns the group, loading it first when its batch has not been loaded yet; null when the
     * group has no files.
     */
    public static SpriteSheet get(int group) {
        if (sheets[group] == null) {
            loadRange(group, group + 1);
        }
        return sheets[group];
    }

    /**
     * Loads groups from..to-1 that are not loaded yet.
     */
    public static void loadRange(int from, int to) {
        for (int g = from; g < to; g++) {
            if (sheets[g] == null) {
                SpriteSheet sheet = new SpriteSheet("/img/" + g, false);
                if (sheet.count > 0) {
                    sheets[g] = sheet;
                }
            }
        }
    }
}
