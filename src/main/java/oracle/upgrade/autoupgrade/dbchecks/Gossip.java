/*
 * Reports how far a DBUpgradeInspector has got into the details of a BackBone job. run polls the
 * inspector every PERIOD_MS until it says it is finished, writing the stage, SID and done/total
 * counts through tell each time. It then writes them once more and also logs them at debug level.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Tells in the job's details how far the inspector got, until it is done.
 */
final class Gossip extends BackBone implements Runnable {

    private static final long PERIOD_MS = 500;

    private final Language lang = Language.getInstance();
    private final DBUpgradeInspector inspector;
    private final Stage stage;
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    Gossip(int jobId, DBUpgradeInspector inspector, Stage stage, UpgradeConfig uc, UpgLogger logger) {
        setJobId(jobId);
        this.inspector = inspector;
        this.stage = stage;
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void run() {
        try {
            while (!inspector.isFinished()) {
                tell();
                Thread.sleep(PERIOD_MS);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the thread's owner can still see it; the loop is
            // left and the final report below runs anyway.
            Thread.currentThread().interrupt();
        }
        // This last report shows the final counts, even when the inspector finished between two
        // polls or the wait was interrupted.
        tell();
        logger.debug(lang.entxt("GOSSIP_PROGRESS", stage, uc.getSID(), inspector.getDone(), inspector.getTotal()));
    }

    private void tell() {
        updateDetails(lang.txt("GOSSIP_PROGRESS", stage, uc.getSID(), inspector.getDone(), inspector.getTotal()));
    }
}
