/*
 * Carries out the PREUPGRADE stage for one database. executePreupgrade builds a PFileActions on
 * the job's config and refreshes the pfiles. It then strips hidden parameters and applies the
 * user's edits. Last, it runs the global before_action and then the database's own, both against
 * the source database. A failed refresh is logged and turned into an AutoUpgException, so no edit
 * or action runs after it.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.IOException;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * The work of the PREUPGRADE stage: the before, during and after upgrade pfiles of the database,
 * made current and edited as the config asks, then the before_action scripts (the global one,
 * then the database's own).
 */
public final class PreUpgrade {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    /**
     * @param uc     UpgradeConfig of the job's database
     * @param logger UpgLogger of the job
     */
    public PreUpgrade(UpgradeConfig uc, UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
    }

    /**
     * Runs the stage.
     *
     * @throws AutoUpgException when the pfiles cannot be written or a before_action fails
     */
    public void executePreupgrade() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        PFileActions pFileActions = new PFileActions(uc, logger);
        try {
            pFileActions.updatePFiles();
        } catch (IOException | IllegalStateException e) {
            logger.error(lang.entxt("PREUPG_PFILES_FAILED", uc.getSID(), e.getMessage()), e,
                    lang.txt("PREUPG_PFILES_FAILED", uc.getSID(), e.getMessage()));
            throw new AutoUpgException(lang.txt("PREUPG_PFILES_FAILED", uc.getSID(), e.getMessage()));
        }
        // Hidden parameters go before the user's edits, so a hidden parameter the user adds stays.
        pFileActions.removeHiddenParameters();
        pFileActions.customPFiles();

        // The global action from the main settings runs before the database's own. Either may be
        // null, and is then skipped.
        runBeforeAction(AutoUpgMain.settings.getBeforeAction());
        runBeforeAction(uc.getBeforeAction());
        logger.info(lang.entxt("END"));
    }

    private void runBeforeAction(UserAction action) throws AutoUpgException {
        // A missing action is not an error; whatever action.run throws propagates to
        // executePreupgrade's caller.
        if (action != null) {
            action.run(uc, logger, ExecutionEnv.SelectDB.SOURCE, Stage.PREUPGRADE, "PREUPG_BEFORE_ACTION");
        }
    }
}
