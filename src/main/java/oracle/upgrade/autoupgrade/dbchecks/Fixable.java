/*
 * What a stage's fixups offer: run them, and stop them.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * The fixups of a stage of a job.
 */
interface Fixable {

    void executeFixups() throws AutoUpgException;

    void stopNow();
}
