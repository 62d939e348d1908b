/*
 * Runs the DRAIN stage in a fixed order. First it writes the pfiles while the source instance can
 * still be read. Then it either shuts the database down plainly or runs the conversion steps for a
 * database that becomes a PDB. Last, on Windows, it swaps the service. An IOException while
 * writing the pfiles becomes an AutoUpgException before the database is touched; exceptions from
 * the later calls are not caught here.
 */
package oracle.upgrade.autoupgrade.deploy;

import java.io.IOException;
import java.util.List;

import oracle.upgrade.autoupgrade.dbchecks.PFileActions;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispUtils;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The DRAIN stage of a deployment: readies the database to start from the target home (its
 * pfiles) while it still runs from the source home, then shuts it down cleanly there. On
 * Windows its service moves to the target home too.
 */
public final class Drain {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;

    public Drain(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
    }

    public void execute() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        try {
            // Writes only the pfiles that are missing: the upgrade starts the database with the
            // during-upgrade one, and they can be read from the running instance only now.
            new PFileActions(uc, logger).createPFiles();
        } catch (IOException e) {
            logger.error(lang.entxt("DRAIN_FAILED", uc.getSID(), e.getMessage()), e,
                    lang.txt("DRAIN_FAILED", uc.getSID(), e.getMessage()));
            throw new AutoUpgException(lang.txt("DRAIN_FAILED", uc.getSID(), e.getMessage()));
        }
        Database source = Database.useSource(logger, uc, Stage.DRAIN.name());
        // A database that becomes a PDB before the upgrade is described and plugged in here;
        // the describe step shuts it down.
        List<DrainStep> steps = NonCDBToPDBHelper.getSteps(uc, logger, jobId, Stage.DRAIN);
        // An empty list means a plain deployment, so the database is shut down directly; when
        // there are steps, the shutdown is left to them.
        if (steps.isEmpty()) {
            source.shutDownDatabase();
        }
        // Steps run in list order; the first exception ends the stage and the steps after it do
        // not run.
        for (DrainStep step : steps) {
            step.executeStep();
        }
        logger.info(lang.entxt("DRAIN_DOWN", uc.getSID()), lang.txt("DRAIN_DOWN", uc.getSID()));
        // Runs only after the database is down. The old service is always stopped on Windows, and
        // an upgrade service is created only when the deploy option requires one.
        if (Constants.IS_WINDOWS) {
            DispUtils.stopWindowsService(source, uc, logger, jobId);
            if (uc.getDeployOption().isRequiresUpgradeService()) {
                DispUtils.createWindowsService(source, uc, logger, jobId);
            }
        }
        logger.info(lang.entxt("END"));
    }
}
