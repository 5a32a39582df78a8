package unnamed;

/**
 * A Hashtable key for an int id. One instance is reused for every lookup, so equality and the
 * hash come from value alone.
 */
public final class IdKey {
    public int value;

    public IdKey(int value) {
        this.value = value;
    }

    public int hashCode() {
        return value;
    }

    public boolean equals(Object o) {
        return o instanceof IdKey && ((IdKey)o).value == value;
    }
}
