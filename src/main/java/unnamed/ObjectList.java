/*
 * Keeps objects in insertion order in a backing array that doubles when full. Insert and remove
 * shift later items so that the first size slots stay filled with no gaps.
 */
package unnamed;

/**
 * Growable object array whose size and items are public so callers can edit them directly.
 */
public final class ObjectList {
    public int size;
    public Object[] items = new Object[16];

    public final void add(Object o) {
        insert(size, o);
    }

    public final void insert(int index, Object o) {
        if (size == items.length) {
            Object[] grown = new Object[size * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        // index must lie between 0 and size; items from index on move one slot right.
        System.arraycopy(items, index, items, index + 1, size - index);
        items[index] = o;
        size++;
    }

    public final Object get(int index) {
        return items[index];
    }

    public final int size() {
        return size;
    }

    public final void remove(Object o) {
        for (int i = 0; i < size; i++) {
            if (items[i] == o) {
                // Matches by identity and removes only the first match; the freed last slot is
                // nulled.
                System.arraycopy(items, i + 1, items, i, size - i - 1);
                items[--size] = null;
                return;
            }
        }
    }
}
