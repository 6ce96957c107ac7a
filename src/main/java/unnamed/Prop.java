package unnamed;

/**
 * A scenery decoration (map type 24): an animated picture of its type (map column 3) with no
 * effect on play.
 *
 * x, y is its top-left. Image group 4: type t (1..8) loops cells 4t-4..4t-1.
 */
public final class Prop extends Mover {
    public static final int GROUP = 4;

    /** Loose particles of the scene; the stage loader clears it, nothing else uses it. */
    public static EventQueue pool;

    public Prop() {
        group = GROUP;
        setBox(32, 32, 16);
    }

    public final void draw(int dx, int dy) {
        if (active) {
            int base = type >= 1 && type <= 8 ? (type - 1) * 4 : 0;
            Hazard.drawImage(group, base + ((clock >> 3) & 3), x + dx, y + dy, 20, 0);
        }
    }
}
