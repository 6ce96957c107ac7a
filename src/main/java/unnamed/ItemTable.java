package unnamed;

/**
 * Table 24 (dialog portrait slots), loaded once by GameStage.loadItem.
 */
public final class ItemTable {
    public static TextBox data;
}
