/*
 * What a stage's checks offer: run them, reach their toolbox and its results, and stop them.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * The checks of a stage of a job.
 */
interface Checkable {

    void executeChecks() throws AutoUpgException;

    /** The toolbox of the checks, there before and after they run. */
    ChecksToolBox getChecksToolBox();

    void stopNow();
}
