/*
 * A single constant describing activity within a job's current stage.
 */
package oracle.upgrade.commons.pojos.tracing;

/**
 * What a job is doing in its current stage.
 */
public enum Operation {
    EXECUTING
}
