/*
 * Drives database checks and fixups for one job. runDBChecks builds a pre- or post-stage checks
 * flow and runs it. runDBFixups runs the matching fixup flow on that checks flow's toolbox,
 * building the checks flow first if none exists. After fixups, a normal upgrade-mode deployment
 * whose target root container does not allow logins is restarted. stopNow may be called from
 * another thread, which is why both flows and the interrupted flag are volatile.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dbupgrade.DbCreateSpFile;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.schema.DBUtils;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Starting point for DBChecks.
 *
 */
public final class AutoUpgChecks implements Stoppable {
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;
    private final BlockingQueue<String> queue;
    
    private final Language lang = Language.getInstance();

    private volatile Checkable checksFlow = null;
    private volatile Fixable fixFlow = null;    
    
    private volatile boolean interrupted = false;

    /**
     * Class constructor.
     *
     * @param uc upgrade Config holder object
     * @param jobId job unique identifier
     * @param logger UpgLogger
     * @param queue Blocking queue used for (features)
     */
    public AutoUpgChecks(UpgradeConfig uc, UpgLogger logger, int jobId,
            final BlockingQueue<String> queue) {        
        this.jobId = jobId;
        // Logger and config must be non-null; the queue is handed to the flows without a null
        // check.
        this.logger = Objects.requireNonNull(logger);
        this.uc = Objects.requireNonNull(uc);
        this.queue = queue;
    }

    /**
     * Run the pre-checks for pre and post-upgrade target database.
     *
     * @param stage AutoUpg processing stage
     * @throws AutoUpgException exception.
     */
    public void runDBChecks(Stage stage) throws AutoUpgException {        
        // Replaces any earlier checks flow, so a later runDBFixups uses this run's toolbox.
        initChecksMeta(stage);                
        checksFlow.executeChecks();        
    }
    
    private void initChecksMeta(Stage stage) {
        if (stage.isPre()) {
            checksFlow = new PreChecks(uc, logger, queue, jobId);
        } else {
            checksFlow = new PostChecks(uc, logger, queue, jobId);
        }
    }
    /**
     * Runs fixups.
     *
     * @param stage AutoUpg processing stage
     * @param checkListFile a String with path to checklist file.
     * @throws AutoUpgException exception.
     */
    public void runDBFixups(final Stage stage,
            final String checkListFile) throws AutoUpgException {        
        // Reuses the flow from runDBChecks when fixups follow checks on the same instance;
        // otherwise a fresh flow for this stage supplies the toolbox.
        if (checksFlow == null) {
            initChecksMeta(stage);
        }
        try {
            String filesContent = Utilities.readFile(checkListFile);
            // An empty checklist aborts with ERROR1317; a file that cannot be read is only logged,
            // and the fixup flow still runs with that path.
            if (filesContent.isEmpty()) {
                logger.error(lang.entxt("FTM_M16", checkListFile),
                    lang.txt("FTM_M16", checkListFile));
                throw new AutoUpgException(Constants.ERROR1317);
            }
            logger.info(lang.entxt("FTM_M15", checkListFile, filesContent)
                , lang.txt("FTM_M15", checkListFile, filesContent));
        } catch (UpgException e) {
            logger.error(lang.entxt("ERROR_READING_FILE", checkListFile, e.getMessage()),
                e,
                lang.txt("ERROR_READING_FILE", checkListFile, e.getMessage()));
        }
        
        if (stage == Stage.PREFIXUPS) {
            fixFlow = new PreFixups(uc, logger,
                checkListFile, queue, jobId, checksFlow.getChecksToolBox());
        } else if (stage == Stage.POSTFIXUPS) {
            fixFlow = new PostFixups(uc, logger,
                    checkListFile, queue, jobId, checksFlow.getChecksToolBox());
        } else {
            // Only the two fixup stages are valid here.
            throw new IllegalArgumentException(stage.name());
        }
        fixFlow.executeFixups();
        // Clearing both flows means stopNow skips them, and a later call builds a new checks flow.
        checksFlow = null;
        fixFlow = null;
        
        // An interrupt during the fixups aborts the job before the database is touched.
        if (interrupted) {
            throw new JobAbortRequest();
        }
        leaveDatabaseInProperState(stage);
    }    
    
    private void leaveDatabaseInProperState(Stage stage)
            throws AutoUpgException {

        logger.info(lang.entxt("START"));                        
        // Only a normal deployment in UPGRADE mode is restarted; any other case returns at once.
        if (uc.getDeployOption() != DeployOption.normal) {
            return;
        }
        boolean isUpgradeMode = AutoUpgMain.settings.getDepMode() == DeployMode.UPGRADE;
        if (!isUpgradeMode) {
            return;
        }
        Database database = Database.useTarget(logger, uc, stage.name());
        DBLoginStatus login = database.getLoginMode("CDB$ROOT");
        // If CDB$ROOT already allows logins, the database is left as it is.
        if (login == DBLoginStatus.ALLOWED) {
            logger.info(lang.entxt("END"));
            return;
        }

        // Order: shut down, rebuild the spfile from the after-upgrade pfile, open read-write,
        // then, for a CDB, open the PDBs in their final mode.
        database.shutDownDatabase();
        CheckForErrors checkForErrors = new CheckForErrors(uc.getTargetHome(),
            uc.getSID(),
            logger,
            uc.getDbName(),
            ManageStatus.getInstance(),
            stage.name()
            );

        DbCreateSpFile dbCreateSpFile = new DbCreateSpFile(uc, logger,
            ExecuteSql.execFromTarget(logger, uc), checkForErrors,
            new ArrayBlockingQueue<>(2048));

        dbCreateSpFile.fromPfile(PFileScope.AFTER_UPGRADE);
        database.openDB(DBStatus.OPEN, DBOpenMode.READ_WRITE, uc);

        if (uc.isCdb()) {
            DBUtils.openPDBsInFinalMode(
                uc,
                stage,
                logger);
        }                
        logger.info(lang.entxt("END"));
    }
    
    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        // Sets the flag first so runDBFixups aborts after the current flow returns; either flow is
        // null outside a run, and runDBFixups may clear it at any time, so each is read once.
        this.interrupted = true;
        Checkable checks = checksFlow;
        if (checks != null) {
            checks.stopNow();
        }
        Fixable fixes = fixFlow;
        if (fixes != null) {
            fixes.stopNow();
        }
        logger.info(lang.entxt("END"));
    } 
}
