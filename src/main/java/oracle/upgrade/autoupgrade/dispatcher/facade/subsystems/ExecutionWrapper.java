/*
 * Each job run uses one instance. Each execute method builds the object that does one stage's work
 * and calls it, letting AutoUpgException reach the caller. Only two things outlive a single call:
 * the checks runner shared by the checks and fixups stages, and the last DbUpgrade, kept so that
 * killTask can stop it.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbchecks.PreUpgrade;
import oracle.upgrade.autoupgrade.dbupgrade.DbUpgrade;
import oracle.upgrade.autoupgrade.deploy.Drain;
import oracle.upgrade.autoupgrade.deploy.PostUpgrade;
import oracle.upgrade.autoupgrade.deploy.RestorePoint;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs the work of each stage of one job.
 */
public class ExecutionWrapper {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;
    /** The running database upgrade, stopped by killTask. */
    private volatile DbUpgrade dbUpgrade;
    /** One checks runner for the whole job, so the fixups find the checks run before them. */
    private final AutoUpgChecks checks;

    public ExecutionWrapper(UpgradeConfig uc, int jobId, UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
        // The queue is bounded at 2048 messages and is given only to the checks runner made here.
        BlockingQueue<String> queue = new ArrayBlockingQueue<>(2048);
        this.checks = new AutoUpgChecks(uc, logger, jobId, queue);
    }

    public void executeDbChecks(Stage stage) throws AutoUpgException {
        checks.runDBChecks(stage);
    }

    /**
     * Runs the fixups of the stage from the config's checklist when one is given, else from the
     * checklist the checks of the stage wrote (see ChecksToolBox).
     */
    public void executeFixups(Stage stage) throws AutoUpgException {
        String checkList = uc.getCheckListFile();
        // "N/A" counts as no checklist. Example: a pre stage with SID ORCL gives the PRECHECKS_DIR
        // path, the separator and orcl_checklist.cfg.
        if (checkList == null || checkList.equals("N/A")) {
            Directories dir = stage.isPre() ? Directories.PRECHECKS_DIR : Directories.POSTCHECKS_DIR;
            checkList = uc.path(dir.name()) + File.separator + uc.getSID().toLowerCase() + "_checklist.cfg";
        }
        checks.runDBFixups(stage, checkList);
    }

    public void executePreupgrade() throws AutoUpgException {
        new PreUpgrade(uc, logger).executePreupgrade();
    }

    public void executeGRP() throws AutoUpgException {
        new RestorePoint(uc, logger, jobId).create();
    }

    public void executeDrain() throws AutoUpgException {
        new Drain(uc, logger, jobId).execute();
    }

    public void executeDbUpgrade() throws AutoUpgException {
        // The field is assigned before execute so that a stop during the run can reach it. It is
        // volatile so killTask on another thread sees this instance, and it still holds this
        // instance after the call returns.
        dbUpgrade = new DbUpgrade(uc, logger, jobId);
        dbUpgrade.execute();
    }

    public void executePostUpgrade() throws AutoUpgException {
        new PostUpgrade(uc, logger, jobId).execute();
    }

    /**
     * The steps left to make the database a PDB of its target CDB (NonCDBToPDBHelper.getSteps).
     */
    public void executeNonCDBToPDB() throws AutoUpgException {
        // Steps are fetched for the NONCDBTOPDB stage, just as Drain fetches its own for DRAIN,
        // and run in list order.
        for (DrainStep step : NonCDBToPDBHelper.getSteps(uc, logger, jobId, Stage.NONCDBTOPDB)) {
            step.executeStep();
        }
    }

    /**
     * Stops the checks or fixups the job is running.
     */
    public void killTask(Stage stage) {
        // In DBUPGRADE, if executeDbUpgrade has not set the field yet, the call falls through to
        // stopping the checks runner.
        if (stage == Stage.DBUPGRADE && dbUpgrade != null) {
            dbUpgrade.stopNow();
            return;
        }
        checks.stopNow();
    }
}
