package unnamed;

/**
 * Score links shown on the score screen (33) after the upload prompt. None are shipped, so count
 * is 0 and the prompt submits through the upload screen (35) instead.
 */
public final class PromoLinks {
    public static int count;
    // The score and rank name the links are shown with.
    public int score;
    public String rankName;

    /**
     * Called with screen 33 up: keeps the score and rank name the links carry.
     */
    public final void show(int score, String rankName) {
        this.score = score;
        this.rankName = rankName;
    }
}
