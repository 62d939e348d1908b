package oracle.upgrade.commons.pojos;

/**
 * The run modes, named as given to -mode (case aside).
 */
public enum DeployMode {
    /** Checks the databases only. */
    ANALYZE,
    /** Checks and fixes the databases before an upgrade. */
    FIXUPS,
    /** Checks, fixes, upgrades and post-processes the databases. */
    DEPLOY,
    /** Upgrades databases already in the target home, then post-processes them. */
    UPGRADE
}
