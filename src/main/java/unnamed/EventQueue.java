package unnamed;

/**
 * A growable list of movers: the monsters, the creatures and the pickups of a scene.
 */
public final class EventQueue {
    /** Number of entries. */
    public int size;
    private Mover[] items = new Mover[16];

    public final void add(Mover m) {
        if (size == items.length) {
            Mover[] grown = new Mover[size * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size] = m;
        size++;
    }

    public final Mover get(int i) {
        return items[i];
    }

    /** Removes entry i; the later ones move down one place. */
    public final void remove(int i) {
        System.arraycopy(items, i + 1, items, i, size - i - 1);
        items[--size] = null;
    }

    public final void remove(Mover m) {
        for (int i = 0; i < size; i++) {
            if (items[i] == m) {
                remove(i);
                return;
            }
        }
    }

    public final void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }
}
