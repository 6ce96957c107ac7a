package unnamed;

/**
 * A map trigger: every map object of a type
 * that no other class takes. Its type says what it is (hasFlag(n) is type == n): 0 entrance
 * (target = entrance id), 1 exit or script trigger (target >= 0 next scene, <= -1000 script),
 * 11 damage zone, 21/22 save point, 25/26 markers hidden while a script runs, 27/28 boss spots.
 * GameStage tests the player against it; it only shows itself for the drawn types.
 *
 * x, y is the top-left of its map cell; the trigger box is 16 wide centred on x and covers that
 * cell and the one above. Image group 5: type 21 cells 0-3, 22 cells 4-7, 25 cells 8-11,
 * 26 cells 12-15.
 */
public final class Enemy extends Mover {
    public static final int GROUP = 5;

    /** Map column 3: entrance id, exit target or script code (-(group * 1000 + n)). */
    public int target;
    /** Map column 6 of boss spots. */
    public int spawnGroup;

    public Enemy() {
        group = GROUP;
        setHitBox(8, 16, 16, 32);
    }

    /** Map column 3 again (boss spots). */
    public final void setParameter(int p) {
        target = p;
    }

    public final void draw(int dx, int dy) {
        int base;
        switch (type) {
            case 21:
                base = 0;
                break;
            case 22:
                base = 4;
                break;
            case 25:
                base = 8;
                break;
            case 26:
                base = 12;
                break;
            default:
                return;
        }
        if (active) {
            drawCell(group, base + ((clock >> 2) & 3), x + 8 + dx, y + 16 + dy, false);
        }
    }
}
