package unnamed;

/**
 * Tuning values by key.
 */
public final class GameConfig {
    // Key 45: speed along slopes in 1/1000 of 10 pixels per frame (700 = 7, flat walking speed)
    private static final int[][] values = {{45, 700}};

    // Value of a key; 0 when the key is unknown
    public static int getValue(int key) {
        for (int i = 0; i < values.length; i++) {
            if (values[i][0] == key) {
                return values[i][1];
            }
        }
        return 0;
    }
}
