package unnamed;

/**
 * Text tables: stage names (by level id, shown in the save list) and the one-time hint
 * messages (event id n is events[n - 1]).
 */
public final class SoundIds {
    public static String[] stageNames = Hud.readLines("/stages.txt");
    public static String[] events = Hud.readLines("/events.txt");
}
