package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.io.PFileReplicator;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Runs a job's stages in a fixed order. Each stage runs only while its entry in linkedHashMap is
 * NOT_STARTED, so a resumed job skips whatever is already marked FINISHED.
 */
public class DeployExecuteHelper extends BackBone {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Queue<String> queue;
    private final ExecutionWrapper wrapper;
    private final Database database;
    private String stage = "";
    private final ManageStatus manageStatus;
    private final Map<Stage, StageStatus> linkedHashMap = new LinkedHashMap<>();
    private final String duringUpgradePfileSourcePath;// source for pfile during upgrade
    private final String duringUpgradePfile;// pfile during upgrade
    private final String pfileForTZUpgTargetPath;// tz upgrade target
    /**
     * Captured before any updateStage call, so it reflects the stage the job had when this helper
     * was built, not the stage it is running now.
     */
    private final Stage initialStage;//Stage when the stage has been launched first time

    public DeployExecuteHelper(UpgradeConfig uc, int jobId, UpgLogger logger, Queue<String> queue,
            ExecutionWrapper wr) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.queue = queue;
        this.wrapper = wr;
        this.manageStatus = ManageStatus.getInstance();
        this.initialStage = this.getJob().getStage();
        this.database = Database.useTarget(logger, uc, this.getJob().getStageName());

        // Keys come from the queue in order. Stage.valueOf throws on a name that is not a Stage,
        // and a duplicate name keeps its first position. A stage missing from the queue gets no
        // entry, so get() returns null, which never equals NOT_STARTED, and the stage is skipped.
        for (String key : queue)
            this.linkedHashMap.put(Stage.valueOf(key), StageStatus.NOT_STARTED);

        duringUpgradePfileSourcePath = uc.path(Directories.DBUPGRADE_DIR.name());
        duringUpgradePfile = PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
        pfileForTZUpgTargetPath = uc.getTargetHome() + Constants.pfileForTZUpgPath;
        logger.info(lang.entxt("ORIGINAL_Q", this.linkedHashMap.keySet()));
        return;
    }

    /**
     * The key is kept and only marked FINISHED, so insertion order and later lookups still work.
     */
    private String removeStage(Stage stage) {
        this.linkedHashMap.put(stage, StageStatus.FINISHED);
        return stage.toString();
    }

    // If the job that we are running is not the first one (initial) then we
    // have to reduce the linked hash map to the one we should be running
    private void cleanLinkedHashMap() {
        String queueElement;
        List<Stage> stagesToProcess = new ArrayList<>(this.linkedHashMap.keySet());
        // Any initial stage other than SETUP means the job is being resumed, so stages before the
        // current one must not run again.
        if (this.initialStage != Stage.SETUP) {//Linked hash map should not contain the initial queue
            Stage stage = this.getJob().getStage();
            logger.info(lang.entxt("RESTORING_JOB", uc.getSID(), stage.toString(), this.getJob().getStatusName(),
                    this.getJob().getOperationName()));
            pulse();
            boolean finishedJob = JobsMonitor.checkForSuccessfulJob(this.getJob());

            // Consumes the shared queue up to the job's current stage and marks each polled stage
            // FINISHED. For example, with queue [SETUP, PREUPGRADE, PRECHECKS, PREFIXUPS, DRAIN]
            // and an unfinished job at PREFIXUPS, it polls SETUP, PREUPGRADE and PRECHECKS.
            // PREFIXUPS is left at the head and runs again. If the job already finished, the
            // equality test no longer stops the loop, so the queue is drained completely. Jobs
            // sitting at SETUP poll nothing; a deploy job at PREUPGRADE has GRP marked done.
            while ((queueElement = queue.peek()) != null && (!(queueElement.equals(stage.toString())) || finishedJob)
                    && stage != Stage.SETUP) {
                Stage thisStage = Stage.valueOf(this.queue.poll());
                this.linkedHashMap.put(thisStage, StageStatus.FINISHED);
                stagesToProcess.remove(thisStage);
            }
        } else {
            logger.info(lang.entxt("STARTING_JOB_FIRST_EXECUTION"));
        }
        // stagesToProcess only feeds this log line. The map is what gates execution.
        logger.info(lang.entxt("JOB_Q", stagesToProcess));
    }

    /**
     * Use this method to execute only the DB checks (analyze).
     *
     * @throws AutoUpgException In case of generic errors in AutoUpgrade
     */
    public void executeAnalyze() throws AutoUpgException {
        logger.info(lang.entxt("JOB_Q", this.linkedHashMap.keySet()));
        // Always runs PRECHECKS. The queue is not trimmed and the map is not checked.
        this.updateStage(Stage.PRECHECKS);// it should be a PRECHECKS
        this.apply(Stage.PRECHECKS, wrapper::executeDbChecks);
    }

    /**
     * called by the executeFixups method of the target engine
     *
     * @throws AutoUpgException . a handled error / exception AutoUpgException
     */
    public void executeFixups() throws AutoUpgException {
        // Covers only PREUPGRADE, PRECHECKS and PREFIXUPS. Later stages are left untouched.
        this.cleanLinkedHashMap();
        ExecHelper2 execHelper2 = null;
        ExecHelper<Stage> execHelper = null;
        if (this.linkedHashMap.get(Stage.PREUPGRADE) == StageStatus.NOT_STARTED) {
            execHelper2 = () -> {
                wrapper.executePreupgrade();
            };
            this.updateStage(Stage.PREUPGRADE);
            this.apply2(Stage.PREUPGRADE, execHelper2);
        }

        if (this.linkedHashMap.get(Stage.PRECHECKS) == StageStatus.NOT_STARTED) {
            execHelper = (s) -> {
                wrapper.executeDbChecks(s);
            };
            this.updateStage(Stage.PRECHECKS);
            this.apply(Stage.PRECHECKS, execHelper);
        }

        if (this.linkedHashMap.get(Stage.PREFIXUPS) == StageStatus.NOT_STARTED) {
            execHelper = (st) -> {
                wrapper.executeFixups(st);
            };
            this.updateStage(Stage.PREFIXUPS);
            this.apply(Stage.PREFIXUPS, execHelper);
        }

        logger.info(lang.entxt("DISPATCHER_FINISHED", uc.getSID()));
    }

    /**
     * method to run the normal deployment of autoupgrade
     *
     * @throws AutoUpgException a handled error
     */
    public void executeDeploy() throws AutoUpgException {

        // A first execution needs no Windows service handling here.
        if (initialStage == Stage.SETUP) {
            ;
        } else if (Constants.IS_WINDOWS) {
            // Compares stages by getVal order. A job resumed before DRAIN has its service started.
            // A job resumed from DBUPGRADE up to, but not including, NONCDBTOPDB has it recreated,
            // and only when the deploy option requires the upgrade service.
            if (this.getJob().getStage().getVal() < Stage.DRAIN.getVal()) {
                DispUtils.startWindowsService(this.database, uc, this.logger, this.getJob().getJobId());
            } else if (this.getJob().getStage().getVal() >= Stage.DBUPGRADE.getVal()
                    && this.getJob().getStage().getVal() < Stage.NONCDBTOPDB.getVal()
                    && (uc.getDeployOption().isRequiresUpgradeService())) {
                DispUtils.createWindowsService(this.database, uc, this.logger, this.getJob().getJobId());
            }
        }

        //Linked hash map should not contain the initial queue
        this.cleanLinkedHashMap();

        // GRP runs before PREUPGRADE in a full deploy and is not part of executeFixups.
        if (this.linkedHashMap.get(Stage.GRP) == StageStatus.NOT_STARTED) {
            this.updateStage(Stage.GRP);
            ExecHelper2 execHelper2 = () -> {
                wrapper.executeGRP();
            };
            this.apply2(Stage.GRP, execHelper2);
        }
        ExecHelper2 execHelper2 = null;
        ExecHelper<Stage> execHelper = null;
        if (this.linkedHashMap.get(Stage.PREUPGRADE) == StageStatus.NOT_STARTED) {
            execHelper2 = () -> {
                wrapper.executePreupgrade();
            };
            this.updateStage(Stage.PREUPGRADE);
            this.apply2(Stage.PREUPGRADE, execHelper2);
        }

        if (this.linkedHashMap.get(Stage.PRECHECKS) == StageStatus.NOT_STARTED) {
            this.updateStage(Stage.PRECHECKS);
            execHelper = (s) -> {
                wrapper.executeDbChecks(s);
            };
            this.apply(Stage.PRECHECKS, execHelper);
        }

        if (this.linkedHashMap.get(Stage.PREFIXUPS) == StageStatus.NOT_STARTED) {
            this.updateStage(Stage.PREFIXUPS);
            execHelper = (st) -> {
                wrapper.executeFixups(st);
            };
            this.apply(Stage.PREFIXUPS, execHelper);
            // The RAC check only runs when PREFIXUPS runs in this execution. On a resume past that
            // stage, the rac value must already be in the job context. A missing value counts as
            // not RAC.
            this.racFinder();
            // Spfile check, service shutdown and source RAC handling run in this order, before
            // DRAIN.
            if (this.getJobContext(ContextValues.rac.name()).orElse("no").equalsIgnoreCase("y")) {
                spfileLocationCheck();
                shutdownRACServices();
                manageRACInSource();
            }
        }

        if (this.linkedHashMap.get(Stage.DRAIN) == StageStatus.NOT_STARTED) {
            this.updateStage(Stage.DRAIN);
            execHelper2 = () -> {
                wrapper.executeDrain();
            };
            this.apply2(Stage.DRAIN, execHelper2);
        }

        if (this.linkedHashMap.get(Stage.DBUPGRADE) == StageStatus.NOT_STARTED) {
            this.updateStage(Stage.DBUPGRADE);
            execHelper2 = () -> {
                wrapper.executeDbUpgrade();
            };
            this.apply2(Stage.DBUPGRADE, execHelper2);
            // The database is reopened right after DBUPGRADE so that POSTCHECKS runs against an
            // open database.
            this.updateMessage(lang.entxt("RESTARTING_DB"));
            this.restartDBInNormalModeAfterUpgradeWithDuringPFile();
        }

        if (this.linkedHashMap.get(Stage.POSTCHECKS) == StageStatus.NOT_STARTED) {
            this.updateStage(Stage.POSTCHECKS);
            execHelper = (st) -> {
                wrapper.executeDbChecks(st);
            };
            this.apply(Stage.POSTCHECKS, execHelper);
        }

        if (this.linkedHashMap.get(Stage.POSTFIXUPS) == StageStatus.NOT_STARTED) {
            this.updateStage(Stage.POSTFIXUPS);
            execHelper = (st) -> {
                wrapper.executeFixups(st);
            };
            this.apply(Stage.POSTFIXUPS, execHelper);
        }

        if (this.linkedHashMap.get(Stage.POSTUPGRADE) == StageStatus.NOT_STARTED) {
            this.updateStage(Stage.POSTUPGRADE);
            execHelper2 = () -> {
                wrapper.executePostUpgrade();
            };
            this.apply2(Stage.POSTUPGRADE, execHelper2);
        }

        if (this.linkedHashMap.get(Stage.NONCDBTOPDB) == StageStatus.NOT_STARTED) {
            this.updateStage(Stage.NONCDBTOPDB);
            execHelper2 = () -> {
                wrapper.executeNonCDBToPDB();
            };
            this.apply2(Stage.NONCDBTOPDB, execHelper2);
        }

        // The Windows service exists only for the run and is deleted once all stages are done.
        if (Constants.IS_WINDOWS) {
            DispUtils.deleteWindowsService(this.database, uc, this.logger, this.getJob().getJobId());
        }

        this.manageRACInTarget();

        // Marks whatever stage the job is on now as finished, even if every stage was skipped.
        this.updateAllFields(this.getJob().getStage(), Operation.EXECUTING, Status.FINISHED,
                lang.txt("DISPATCHER_FINISHED", uc.getSID()));

        this.updateMessage(lang.entxt("FINISH_JOB", this.getJob().getJobId()));
        logger.info(lang.entxt("DISPATCHER_FINISHED", uc.getSID()));
        return;
    }

    /**
     * method to run the autoupgrade deployment from the db upgrade stage on. On Windows, creates the during upgrade
     * pfile, recreates the windows service and opens the db for upgrade; then runs db upgrade, post checks and post
     * fixups.
     */

    public void executeDeployUpgrade() throws AutoUpgException {
        this.cleanLinkedHashMap();
        ExecHelper2 execHelper2 = null;
        ExecHelper<Stage> execHelper = null;
        if (Constants.IS_WINDOWS) {
            // The pfile is written to TEMP_DIR as the during-upgrade prefix plus SID plus ".ora".
            // The service is stopped and then recreated before the database is opened for upgrade
            // with that file.
            PFileReplicator replicator = PFileReplicator.newInstance(uc, logger,
                    uc.path(Directories.TEMP_DIR.name()) + File.separator + PFileScope.DURING_UPGRADE.getFileNamePrefix()
                            + uc.getSID() + ".ora");
            String duringPfile = replicator.createPFile();
            logger.info(lang.entxt("PFILE_CREATION", duringPfile));
            DispUtils.stopWindowsService(this.database, uc, logger, this.getJob().getJobId());
            DispUtils.createWindowsService(this.database, uc, logger, this.getJob().getJobId());
            // This local instance, bound to the DBUPGRADE stage name, shadows the field for this
            // block only.
            Database database = Database.useTarget(logger, uc, Stage.DBUPGRADE.name());
            database.dbOpenForUpgrade(duringPfile);
        }
        if (this.linkedHashMap.get(Stage.DBUPGRADE) == StageStatus.NOT_STARTED) {
            execHelper2 = () -> {
                wrapper.executeDbUpgrade();
            };
            this.updateStage(Stage.DBUPGRADE);
            this.apply2(Stage.DBUPGRADE, execHelper2);
            this.updateMessage(lang.entxt("RESTARTING_DB"));
            this.restartDBInNormalModeAfterUpgradeWithDuringPFile();
        }

        // Copied whether or not DBUPGRADE ran in this call, and kept through POSTCHECKS and
        // POSTFIXUPS.
        boolean isPfileCopied = DispatcherOSHelper.copyPfile(duringUpgradePfileSourcePath, pfileForTZUpgTargetPath,
                duringUpgradePfile, uc, logger);
        if (this.linkedHashMap.get(Stage.POSTCHECKS) == StageStatus.NOT_STARTED) {
            execHelper = (st) -> {
                wrapper.executeDbChecks(st);
            };
            this.updateStage(Stage.POSTCHECKS);
            this.apply(Stage.POSTCHECKS, execHelper);
        }

        if (this.linkedHashMap.get(Stage.POSTFIXUPS) == StageStatus.NOT_STARTED) {
            execHelper = (st) -> {
                wrapper.executeFixups(st);
            };
            this.updateStage(Stage.POSTFIXUPS);
            this.apply(Stage.POSTFIXUPS, execHelper);
        }
        // Removed only when the copy succeeded. An exception in the post stages leaves the copy in
        // place.
        if (isPfileCopied) {
            DispatcherOSHelper.removePfileAfterDbUpgrade(pfileForTZUpgTargetPath, uc, logger);
        }

        if (Constants.IS_WINDOWS) {
            DispUtils.deleteWindowsService(this.database, uc, logger, this.getJob().getJobId());
        }

        logger.info(lang.entxt("DISPATCHER_FINISHED", uc.getSID()));
        this.updateMessage(lang.entxt("FINISH_JOB", this.getJob().getJobId()));
    }

    private void setStage(String stage) {
        this.stage = stage;
    }

    /**
     * Getter
     *
     * @return the stage we are running
     */
    public String getStage() {
        return this.stage;
    }

    /**
     * The purpose of this method is invoke the method in the wrapper to kill the existing running tasks
     *
     * @throws AutoUpgException . a handled error / exception AutoUpgException
     */
    public void killStage() throws AutoUpgException {
        try {
            this.wrapper.killTask(this.getJob().getStage());
        } catch (Exception e) {
            // Any failure is rethrown as ERROR1602, with the original exception appended after
            // '#'.
            throw new AutoUpgException(Constants.ERROR1602 + "#" + e);
        }
    }

    /**
     * Helper to apply a functor that takes the stage as parameter
     *
     * @param stage stage that we want to execute
     * @param functorWithParameter functional interface with the parameter
     * @throws AutoUpgException AutoUpgrade standard exception
     */
    public void apply(Stage stage, ExecHelper<Stage> functorWithParameter) throws AutoUpgException {
        // If the functor throws, the stage stays NOT_STARTED in the map, the stored status stays
        // RUNNING, and getStage() is not advanced. This lets a later resume rerun it.
        this.updateAllFields(stage, Operation.EXECUTING, Status.RUNNING, "");
        logger.info(lang.entxt("EXECUTING_JOB", stage.name()));
        functorWithParameter.apply(stage);
        this.updateAllFields(stage, Operation.EXECUTING, Status.FINISHED, " ");
        logger.info(lang.entxt("FINISH_JOB", stage.name()));
        this.setStage(removeStage(stage));
        return;
    }

    /**
     * Helper to apply a functor without parameters
     *
     * @param stage stage that we want to execute
     * @param functorWithoutParameter functional interface without the parameter
     * @throws AutoUpgException AutoUpgrade standard exception
     */
    private void apply2(Stage stage, ExecHelper2 functorWithoutParameter) throws AutoUpgException {
        this.updateAllFields(stage, Operation.EXECUTING, Status.RUNNING, "");
        logger.info(lang.entxt("EXECUTING_JOB", stage.name()));
        functorWithoutParameter.apply2();
        this.updateAllFields(stage, Operation.EXECUTING, Status.FINISHED, " ");
        logger.info(lang.entxt("FINISH_JOB", stage.name()));
        this.setStage(removeStage(stage));
    }

    /**
     * Reopens the database in restricted mode with the during upgrade pfile after the upgrade. Only done for the
     * normal deploy option; on failure the status is written and an error is raised.
     */

    private void restartDBInNormalModeAfterUpgradeWithDuringPFile() throws AutoUpgException {
        // Only the normal deploy option reopens the database. Other options log and return without
        // error.
        if (uc.getDeployOption() != DeployOption.normal) {
            this.logger.info(lang.entxt("DEH_M1"));
            return;
        }
        // The lowercased SID is the name used in messages and in the status file.
        String dbName = uc.getSID().toLowerCase();
        String duringUpgradePfile = uc.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP
                + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
        // With log extension "x", this is JOB_DIRECTORY/autoupgrade_x_user.log, cited in the
        // status reason.
        String dispUserLog = uc.path(Directories.JOB_DIRECTORY.name()) + Constants.FILE_SEP + "autoupgrade_"
                + this.getJob().getLogExtension() + "_user.log";
        int retStat = database.dbOpenRestricted(duringUpgradePfile);
        // Any nonzero return code is treated as failure.
        if (retStat != 0) {// the db could not be reopened in restricted mode
            this.logger.error(lang.entxt("DBOPEN_FAILED", dbName, ""), lang.txt("DBOPEN_FAILED", dbName, ""));
            try {
                // The status is written before raising. A failed write is only logged, and
                // ERROR1401 is still thrown.
                this.manageStatus.writeJsonStatus(dbName, this.getJob().getStageName(), 1, null,
                        lang.txt("DEPLOYUPG_REASON", dispUserLog), lang.txt("MANUAL"), lang.txt("RETURN_ERROR"), false,
                        "");
            } catch (UpgException e) {
                this.logger.warn(lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE")), e,
                        lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE")));
            }
            throw new AutoUpgException(Constants.ERROR1401);
        }
        logger.info(lang.entxt("DBOPEN_UPGRADE_OKAY", dbName));
        return;
    }

    /**
     * Checks if the source database is RAC and records the result in the job context.
     */
    private void racFinder() throws AutoUpgException {
        try {
            if ((Database.useSource(logger, uc, Stage.PREUPGRADE.name()).isRAC())) {
                logger.info(lang.txt("START_RAC_SIHA_FINDER"));
                String duringUpgradePfile = uc.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP
                        + "during_upgrade_pfile_" + uc.getSID() + ".ora";
                logger.info("pfile " + duringUpgradePfile + " temp fs " + uc.path(Directories.TEMP_DIR.name()));
                // Stored as "Y" or "N". Readers compare case-insensitively against "y".
                this.addJobContext(ContextValues.rac.name(), "Y");
                logger.info(lang.txt("STOP_RAC_SIHA_FINDER"));
            } else {
                this.addJobContext(ContextValues.rac.name(), "N");
            }
        } catch (SQLException e) {
            logger.info(lang.entxt("CHECK_IF_IT_IS_RAC_FAILED", this.getJob().getDbname(), e.getSQLState(),
                    e.getErrorCode()));
            // A SQL failure is tolerated when the job is at DBUPGRADE or a rac value is already
            // recorded, and the earlier value stands. Otherwise it is ERROR3002. Any other
            // exception always raises ERROR1714.
            if (this.getJob().getStage() != Stage.DBUPGRADE && !this.getJobContext(ContextValues.rac.name()).isPresent())
                throw new AutoUpgException("ERROR3002#" + e.toString());
        } catch (Exception ex) {
            logger.info(lang.entxt("CHECK_IF_IT_IS_RAC_FAILED", this.getJob().getDbname(), ex.getMessage(),
                    ex.getCause()));
            throw new AutoUpgException("ERROR1714#" + ex.toString());
        }
    }

    void spfileLocationCheck() throws AutoUpgException {
        Database dbn = Database.useSource(logger, uc, this.getJob().getStageName());
        DispatcherHelperEngine.checkSpfileLocation(new DispatcherHelper.DispatcherHelperBuilder().db(dbn).uc(uc).logger(logger).job(this.getJob().getJobId()).build());
    }

    void shutdownRACServices() throws AutoUpgException {
        Database dbn = Database.useSource(logger, uc, this.getJob().getStageName());
        DispatcherHelperEngine.shutdownRACServices(new DispatcherHelper.DispatcherHelperBuilder().db(dbn).uc(uc).logger(logger).job(this.getJob().getJobId()).build());
    }

    void manageRACInSource() throws AutoUpgException {
        Database dbn = Database.useSource(logger, uc, this.getJob().getStageName());
        DispatcherHelperEngine.shutdownDisableStartRAC(new DispatcherHelper.DispatcherHelperBuilder().db(dbn).uc(uc).logger(logger).job(this.getJob().getJobId()).build());
    }

    /*
     * Brings the RAC services back for the target after the upgrade, if the database is RAC.
     */
    void manageRACInTarget() throws AutoUpgException {
        // RAC target handling only runs when the context holds "y". A missing value defaults to
        // "n".
        if (this.getJobContext(ContextValues.rac.name()).orElse("n").equalsIgnoreCase("y")) {
            logger.info("Starting the after upgrade RAC stuff");
            Database dbn = Database.useTarget(logger, uc, this.getJob().getStageName());
            DispatcherHelperEngine.startRACTarget(new DispatcherHelper.DispatcherHelperBuilder().db(dbn).uc(uc).logger(logger).job(this.getJob().getJobId()).build());
        }
    }
}
