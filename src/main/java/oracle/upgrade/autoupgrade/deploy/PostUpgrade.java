/*
 * Finishes a deployment once the database runs from the target home. For the normal and noncdb2pdb
 * options it shuts the target down, writes the spfile from the AFTER_UPGRADE pfile through
 * DbCreateSpFile, and restarts the instance; a non-zero result aborts the stage before any after
 * action runs. Then the after_action from the settings runs, then the config's own, each skipped
 * when null. The restore point is dropped last, and any exception stops the steps that follow it.
 */
package oracle.upgrade.autoupgrade.deploy;

import java.util.concurrent.ArrayBlockingQueue;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dbupgrade.DbCreateSpFile;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The POSTUPGRADE stage of a deployment: the database restarted from the target home with its
 * after-upgrade pfile made its spfile (not one made a PDB of the target CDB in DRAIN), the
 * after_action scripts (the global one, then the database's own), and the restore point dropped
 * when the config asks.
 */
public final class PostUpgrade {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;

    public PostUpgrade(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
    }

    public void execute() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        DeployOption option = uc.getDeployOption();
        // Only a database still its own instance in the target home; the target CDB the others
        // were plugged into keeps its spfile and stays up.
        if (option == DeployOption.normal || option == DeployOption.noncdb2pdb) {
            Database target = Database.useTarget(logger, uc, Stage.POSTUPGRADE.name());
            // The spfile cannot be written while the instance runs with it.
            target.shutDownDatabase();
            // Only the return code of fromPfile is checked, and 0 means the spfile was written.
            int retStat = new DbCreateSpFile(uc, logger, ExecuteSql.execFromTarget(logger, uc), checker(),
                    new ArrayBlockingQueue<>(1)).fromPfile(PFileScope.AFTER_UPGRADE);
            if (retStat != 0) {
                // The database stays down when this throws, because the restart below is skipped.
                throw new AutoUpgException(lang.txt("POSTUPG_SPFILE_FAILED", uc.getSID()));
            }
            // Must come after fromPfile, which runs while the instance is shut down.
            target.restartDB(Stage.POSTUPGRADE);
            logger.info(lang.entxt("POSTUPG_RESTARTED", uc.getSID()), lang.txt("POSTUPG_RESTARTED", uc.getSID()));
        }

        // The settings' action always runs before the config's. Both run against the target
        // environment with the POSTUPGRADE stage and the POSTUPG_AFTER_ACTION message key.
        runAfterAction(AutoUpgMain.settings.getAfterAction());
        runAfterAction(uc.getAfterAction());

        // The drop comes after the after actions, so a failing action leaves the restore point in
        // place.
        if (uc.isDropGRPAfterUpgrade()) {
            new RestorePoint(uc, logger, jobId).drop();
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * A new checker is built for each call, from the target home, SID, database name and the
     * ManageStatus instance, and tagged with the POSTUPGRADE stage.
     */
    private CheckForErrors checker() {
        return new CheckForErrors(uc.getTargetHome(), uc.getSID(), logger, uc.getDbName(), ManageStatus.getInstance(),
                Stage.POSTUPGRADE.name());
    }

    private void runAfterAction(UserAction action) throws AutoUpgException {
        if (action != null) {
            action.run(uc, logger, ExecutionEnv.SelectDB.TARGET, Stage.POSTUPGRADE, "POSTUPG_AFTER_ACTION");
        }
    }
}
