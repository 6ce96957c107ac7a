package unnamed;

/**
 * Table 16 (actor stats), loaded once by the stage loader.
 */
public final class TextBoxCache {
    public static TextBox table;
}
