package unnamed;

/**
 * Stage tally: the rank and the rewards per level and rank.
 */
public final class Candy {
    // rewardTable[level][rank]: (type, amount) pairs; type 0 = water balls, 1 = stamina
    public static final int[][][] rewardTable = new int[16][][];

    static {
        for (int level = 0; level < 16; level++) {
            rewardTable[level] = new int[][]{{0, 5}, {0, 10}, {0, 10, 1, 1}};
        }
    }

    // Rank 0..2 (2 best) from the hits band (0 or 2) and the time band (0..2): their average
    public static int rank(int hitsBand, int timeBand) {
        return (hitsBand + timeBand) / 2;
    }
}
