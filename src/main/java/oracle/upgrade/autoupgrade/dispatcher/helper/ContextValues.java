package oracle.upgrade.autoupgrade.dispatcher.helper;

/**
 * Keys of the values a job keeps in its context.
 */
enum ContextValues {
    /** "Y" when the source database is a cluster database, "N" otherwise. */
    rac
}
