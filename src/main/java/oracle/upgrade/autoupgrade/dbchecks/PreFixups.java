package oracle.upgrade.autoupgrade.dbchecks;

import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The fixups before the upgrade. Not available in this build: running them refuses, so no job
 * goes on as if they had run.
 */
final class PreFixups implements Fixable {

    private final UpgradeConfig uc;

    PreFixups(UpgradeConfig uc, UpgLogger logger, String checkListFile, BlockingQueue<String> queue, int jobId,
            ChecksToolBox checksToolBox) {
        this.uc = uc;
    }

    @Override
    public void executeFixups() throws AutoUpgException {
        throw new AutoUpgException(Language.getInstance().txt("NOT_AVAILABLE", Stage.PREFIXUPS.name(), uc.getSID()));
    }

    @Override
    public void stopNow() {
        // nothing runs
    }
}
