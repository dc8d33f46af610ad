/**
 * Hash table of objects under int keys: open addressing with linear probing.
 */
final class Slots {
    private int[] keys;
    private Object[] values;
    private int size;
    private int count;

    Slots(int capacity) {
        keys = new int[capacity];
        values = new Object[capacity];
        size = capacity;
    }

    void clear() {
        for (int i = 0; i < size; i++) {
            values[i] = null;
            keys[i] = 0;
        }
        count = 0;
    }

    /**
     * A negative key is stored negated, so k and -k share an entry. A key already present is not
     * replaced: the new entry is added after it and get keeps finding the first. A full table
     * throws, since the probe needs a free slot to end.
     */
    void set(int key, Object value) {
        if (count == size) throw new NullPointerException();
        int idx = key % size;
        if (key < 0) {
            idx = -idx;
            key = -key;
        }
        while (values[idx] != null) {
            idx++;
            if (idx >= size) idx = 0;
        }
        values[idx] = value;
        keys[idx] = key;
        count++;
    }

    /**
     * Probes from the same home slot as set and gives null after size slots without the key.
     */
    Object get(int key) {
        int idx = key % size;
        if (key < 0) {
            idx = -idx;
            key = -key;
        }
        int checked = 0;
        while (keys[idx] != key) {
            idx++;
            if (checked == size) return null;
            if (idx >= size) idx = 0;
            checked++;
        }
        return values[idx];
    }
}
