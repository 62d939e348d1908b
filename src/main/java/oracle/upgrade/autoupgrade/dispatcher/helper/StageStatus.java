/*
 * A stage is either NOT_STARTED or FINISHED, with no state in between.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

/**
 * Whether a stage of a job's queue still has to run.
 */
enum StageStatus {
    NOT_STARTED,
    FINISHED
}
