/*
 * Binds StageChecks to the PRECHECKS stage and the PRECHECKS_DIR folder, so its ChecksToolBox runs
 * the before-upgrade checks and writes their output under that folder of the job.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The checks before the upgrade, against the source database; report and checklist go to the
 * job's prechecks folder.
 */
final class PreChecks extends StageChecks {

    PreChecks(UpgradeConfig uc, UpgLogger logger, BlockingQueue<String> queue, int jobId) {
        // The job id goes to the ChecksToolBox that StageChecks builds.
        super(uc, logger, jobId, Stage.PRECHECKS, Directories.PRECHECKS_DIR);
    }
}
