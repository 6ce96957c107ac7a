package unnamed;

/**
 * Number of score-upload links; with none, the upload prompt goes to the plain result screen.
 */
public final class PromoLinks {
    public static int count;
}
