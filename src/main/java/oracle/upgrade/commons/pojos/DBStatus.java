/*
 * Maps instance-status column text to constants. The text is trimmed and matched without regard to
 * case, and CLOSED is returned when nothing matches.
 */
package oracle.upgrade.commons.pojos;

/**
 * Status of an instance, as in v$instance.status; CLOSED when it is down.
 */
public enum DBStatus {
    CLOSED("CLOSED"),
    STARTED("STARTED"),
    MOUNTED("MOUNTED"),
    OPEN("OPEN"),
    OPEN_MIGRATE("OPEN MIGRATE");

    private final String columnVal;

    DBStatus(String columnVal) {
        this.columnVal = columnVal;
    }

    /** The value v$instance.status shows for this status. */
    public String getColumnVal() {
        return columnVal;
    }

    /** The status for a v$instance.status value; CLOSED for any other text. */
    public static DBStatus getStatus(String value) {
        for (DBStatus status : values()) {
            // The whole string must match, not a prefix. "open migrate" gives OPEN_MIGRATE, while
            // "OPEN" alone gives OPEN.
            if (status.columnVal.equalsIgnoreCase(value.trim())) {
                return status;
            }
        }
        return CLOSED;
    }
}
