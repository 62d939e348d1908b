package oracle.upgrade.autoupgrade.dbchecks;

import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The checks after the upgrade, against the upgraded database; report and checklist go to the
 * job's postchecks folder.
 */
final class PostChecks implements Checkable {

    private final UpgradeConfig uc;
    private final ChecksToolBox checksToolBox;

    PostChecks(UpgradeConfig uc, UpgLogger logger, BlockingQueue<String> queue, int jobId) {
        this.uc = uc;
        this.checksToolBox = new ChecksToolBox(logger, uc, Stage.POSTCHECKS, jobId);
    }

    @Override
    public void executeChecks() throws AutoUpgException {
        checksToolBox.runChecks(uc.path(Directories.POSTCHECKS_DIR.name()));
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
