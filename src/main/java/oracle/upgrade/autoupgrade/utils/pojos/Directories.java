/*
 * Lists the job directories; each name() is the key passed to UpgradeConfig.path to get that
 * directory.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * The directories of a job; each name is the key of its path in the job's UpgradeConfig.
 */
public enum Directories {
    JOB_DIRECTORY,
    TEMP_DIR,
    STATUS_DIR,
    DBUPGRADE_DIR,
    POSTFIXUPS_DIR,
    PRECHECKS_DIR,
    POSTCHECKS_DIR,
    PREFIXUPS_DIR,
    NONCDBTOPDB_DIR
}
