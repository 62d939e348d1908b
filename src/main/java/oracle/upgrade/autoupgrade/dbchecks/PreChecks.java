package oracle.upgrade.autoupgrade.dbchecks;

import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The checks before the upgrade, against the source database; report and checklist go to the
 * job's prechecks folder.
 */
final class PreChecks implements Checkable {

    private final UpgradeConfig uc;
    private final ChecksToolBox checksToolBox;

    PreChecks(UpgradeConfig uc, UpgLogger logger, BlockingQueue<String> queue, int jobId) {
        this.uc = uc;
        this.checksToolBox = new ChecksToolBox(logger, uc, Stage.PRECHECKS, jobId);
    }

    @Override
    public void executeChecks() throws AutoUpgException {
        checksToolBox.runChecks(uc.path(Directories.PRECHECKS_DIR.name()));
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
