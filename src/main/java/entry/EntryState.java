package entry;

/**
 * The states an entry moves between.
 */
public enum EntryState {
    ABSENT,
    PASS_THROUGH,
    COMPRESSING,
    REMOVING
}
