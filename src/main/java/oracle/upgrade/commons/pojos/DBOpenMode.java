package oracle.upgrade.commons.pojos;

/**
 * Open mode of a database or container, as in v$database.open_mode; CLOSED when it is down.
 */
public enum DBOpenMode {
    CLOSED("CLOSED"),
    MOUNTED("MOUNTED"),
    READ_WRITE("READ WRITE"),
    READ_ONLY("READ ONLY"),
    MIGRATE("MIGRATE");

    private final String columnVal;

    DBOpenMode(String columnVal) {
        this.columnVal = columnVal;
    }

    /** The value v$database.open_mode shows for this mode. */
    public String getColumnVal() {
        return columnVal;
    }

    /** True for every read-only mode. */
    public boolean isReadOnly() {
        // This is a prefix test, so any column value that begins with READ ONLY counts as
        // read-only; among these constants only READ_ONLY qualifies.
        return columnVal.startsWith("READ ONLY");
    }

    /** The mode for a v$database.open_mode value; CLOSED for any other text. */
    public static DBOpenMode getOpenMode(String value) {
        for (DBOpenMode mode : values()) {
            // value must not be null, since trim() is called on it. For example, " read write "
            // trims to "read write" and matches READ_WRITE with case ignored.
            if (mode.columnVal.equalsIgnoreCase(value.trim())) {
                return mode;
            }
        }
        return CLOSED;
    }
}
