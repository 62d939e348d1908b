/*
 * Each step pairs its work, which may fail with AutoUpgException, with the text shown as the job
 * message while that work runs.
 */
package oracle.upgrade.autoupgrade.drain;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * One step of the work of a stage, run in the order of its list (see
 * NonCDBToPDBHelper.getSteps).
 */
public interface DrainStep {

    void executeStep() throws AutoUpgException;

    /**
     * The job message while the step runs.
     */
    String getMessage();
}
