/*
 * Shared body of PreChecks and PostChecks. The constructor builds one ChecksToolBox for the given
 * stage and job. executeChecks runs it against the job's path for the stage folder.
 * getChecksToolBox and stopNow both act on that same toolbox, so a caller that stops it or reads
 * from it reaches the run in progress.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The checks of a stage (PreChecks, PostChecks): report and checklist go to the job's folder of
 * the stage.
 */
abstract class StageChecks implements Checkable {

    private final UpgradeConfig uc;
    private final Directories dir;
    private final ChecksToolBox checksToolBox;

    StageChecks(UpgradeConfig uc, UpgLogger logger, int jobId, Stage stage, Directories dir) {
        this.uc = uc;
        this.dir = dir;
        this.checksToolBox = new ChecksToolBox(logger, uc, stage, jobId);
    }

    @Override
    public void executeChecks() throws AutoUpgException {
        // dir.name() is the enum constant's name, which uc.path resolves to the stage folder of
        // the job.
        checksToolBox.runChecks(uc.path(dir.name()));
    }

    @Override
    public ChecksToolBox getChecksToolBox() {
        return checksToolBox;
    }

    @Override
    public void stopNow() {
        checksToolBox.stopNow();
    }
}
