/*
 * Names release strings for comparison; val gives the string, which for V19 has a single part.
 */
package oracle.upgrade.commons.context;

/**
 * Database releases the code compares against.
 */
public enum Version {
    V12101("12.1.0.1"),
    V12201("12.2.0.1"),
    V19("19");

    private final String val;

    Version(String val) {
        this.val = val;
    }

    /** The dotted version, e.g. "12.2.0.1". */
    public String val() {
        return val;
    }
}
