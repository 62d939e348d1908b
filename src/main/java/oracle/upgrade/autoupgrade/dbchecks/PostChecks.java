/*
 * Binds StageChecks to the POSTCHECKS stage and the POSTCHECKS_DIR folder, so its ChecksToolBox
 * runs the after-upgrade checks and writes their output under that folder of the job.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The checks after the upgrade, against the upgraded database; report and checklist go to the
 * job's postchecks folder.
 */
final class PostChecks extends StageChecks {

    PostChecks(UpgradeConfig uc, UpgLogger logger, BlockingQueue<String> queue, int jobId) {
        // The job id goes to the ChecksToolBox that StageChecks builds.
        super(uc, logger, jobId, Stage.POSTCHECKS, Directories.POSTCHECKS_DIR);
    }
}
