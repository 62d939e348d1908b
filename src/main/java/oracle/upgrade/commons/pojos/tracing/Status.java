/*
 * A two-state status of a job's current stage: still running or finished.
 */
package oracle.upgrade.commons.pojos.tracing;

/**
 * Status of the current stage of a job.
 */
public enum Status {
    RUNNING,
    FINISHED
}
