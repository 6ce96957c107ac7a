package unnamed;

/**
 * A story character (type-23 subtypes 1..3, script slots 1..3). Scripts make it walk, follow,
 * turn and change frames; GameStage moves it. Its stats come from table 16 (row dataId).
 *
 * States: 1 stand, 2 walk (others: one frame each). Image group 50 + dataId: stand cells 0-1,
 * walk cells 2-5. offsetX/offsetY shift the picture from the feet (mirrored with the facing).
 */
public final class Actor extends Mover {
    /** Image group of data id 1; data id n uses group 50 + n (ids past 20 wrap). */
    public static final int GROUP_BASE = 50;

    /** Row of table 16 (map column 4 + 1). */
    public int dataId;

    public Actor() {
        x = 8;
        setBox(20, 40, 10);
        anims = new int[3][];
        anims[1] = new int[] {0, 2, 6, 1};
        anims[2] = new int[] {2, 4, 3, 1};
    }

    /** Ticks per frame of the standing animation (table 16 column 15). */
    public final void setDelay(int ticks) {
        anims[1] = new int[] {0, 2, ticks > 0 ? ticks : 1, 1};
    }

    protected final void step() {
        if (state == 1) {
            vx = 0;
        }
        super.step();
    }

    public final void draw(int dx, int dy) {
        group = GROUP_BASE + 1 + ((dataId > 0 ? dataId : 1) - 1) % 20;
        super.draw(dx + (facing == 1 ? -offsetX : offsetX), dy + offsetY);
    }
}
