package unnamed;

/**
 * Names shown over the boss health bar; a monster's name index n is names[n - 1].
 */
public final class Strings {
    public static String[] names = Hud.readLines("/names.txt");
}
