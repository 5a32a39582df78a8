package unnamed;

/**
 * Marks an entry as loaded when it has no object of its own.
 */
public final class PlaceholderEntry {
}
