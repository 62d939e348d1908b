/*
 * Edition constants, each carrying a display name that getVal returns. CORE_EE and EE are separate
 * constants.
 */
package oracle.upgrade.commons.pojos;

/**
 * Editions of a database.
 */
public enum DbEdition {
    EE("Enterprise Edition"),
    CORE_EE("Core Enterprise Edition"),
    XE("Express Edition"),
    SE("Standard Edition");

    private final String val;

    DbEdition(String val) {
        this.val = val;
    }

    /** The name of the edition. */
    public String getVal() {
        return val;
    }
}
