/*
 * Runs the database upgrade for one job and reports progress and errors. upgradeDriver first
 * builds a per-container percentage table. It then takes one of three paths: a single target PDB
 * run by one PdbThreads task, a CDB whose root is upgraded before its PDBs go level by level
 * through a thread pool, or a plain non-CDB upgraded directly. dbUpgrade is the per-container
 * unit: it starts a CatctlThreadMon monitor thread, opens the container for upgrade and runs
 * CallUpgrade, then opens it normally and runs CallCompile, and always stops the monitor
 * afterwards. Every monitor shares the same table objects, user-facing error text goes into the
 * shared queue, and every path returns 0 for success or 1 for failure.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradePercentage;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Class that defines the orchestration of threads to perform the complete Database Upgrade Functionality
 * for non-cdb database and PDB database
 */
public final class DbUpgThreads extends BackBone {

  /**
   * Shared message source; each log call passes the entxt form first and the txt form second.
   */
  private static final Language lang = Language.getInstance();

  private static final String AUTOUPGRADETESTDAT = "autoupgrade_test.dat";
  private static final String AUTOCATCTLTESTDAT = "autoupgrade_catctl.dat";

  /**
   * Milliseconds passed to Thread.join, so waiting for a monitor thread ends after 20 seconds even
   * if that thread is still running.
   */
  private static final long MAX_JOIN_SLEEP = 20000;
  /**
   * Pool size used when fewer than 4 CPU cores are reported; from 4 cores upward the pool gets
   * half the cores instead.
   */
  private static final long MAX_PDB_THREADS = 2;

  /**
   * Status label written with the 100% "done" update after a container's upgrade step succeeds.
   */
  public static final String UPGRADE_RUNNING = lang.txt("UPGRADE_RUNNING");
  public static final String COMPILE_RUNNING = lang.txt("COMPILE_RUNNING");
  private static final String NONEMSG = lang.txt("NONE");

  private static final String STARTMSG = lang.entxt("START");
  private static final String STOPMSG = lang.entxt("STOP");
  private static final String ENDMSGL = lang.txt("END");
  private static final String ENDMSG = lang.entxt("END");

  private final String targetHome;
  private final String sid;
  private final String dbName;
  private final boolean isCdb;
  /**
   * The table builder, the row list and the map below are handed to every CatctlThreadMon, so all
   * monitors update the same rows.
   */
  private TableBuilder<UpgradePercentage> tableBuilder = new TableBuilder<>();
  private List<UpgradePercentage> upgradePercentages = new ArrayList<>();
  /**
   * Holds one entry, keyed by the database name, whose value is the same list object as
   * upgradePercentages, so row changes show through the map as well.
   */
  private ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable = new ConcurrentHashMap<>();

  private final DbUpgUtils dbUpgUtils;
  private final DbUpgOpen dbUpgOpen;
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final ExecuteSql executeSql;
  private final ExecuteProcess executeProcess;
  private final ManageStatus manageStatus;

  private final String formattedDate;
  private final Date todaysDate;
  private final boolean isFirstExecution;

  /**
   * Receives user-facing error messages; put blocks until space is free, and every put here
   * handles the resulting InterruptedException.
   */
  private final BlockingQueue<String> queue;

  /**
   * DbUpgThreads
   *   Constructor Class that defines the orchestration of threads
   *   to perform the complete Database Upgrade Functionality
   *
   * @param upgCfg - UpgradeConfig
   * @param logger - UpgLogger
   * @param jobId - int
   * @param executeProcess - ExecuteProcess
   * @param formattedDate - String
   * @param todaysDate - Date
   * @param isFirstExecution - boolean
   * @param queue -  BlockingQueue
   */
  public DbUpgThreads(final UpgradeConfig upgCfg,
                      final UpgLogger logger,
                      final int jobId,
                      final ExecuteProcess executeProcess,
                      final String formattedDate,
                      final Date todaysDate,
                      final boolean isFirstExecution,
                      final BlockingQueue<String> queue) {

    super();
    // The job id is set before any later line reads getJob(), including the stage name passed to
    // DbUpgOpen.
    this.setJobId(jobId);
    this.upgCfg = upgCfg;
    this.logger = logger;
    // SQL runner bound to the target home; it is used for the recovery destination size adjustment
    // and for spfile creation.
    this.executeSql = ExecuteSql.execFromTarget(logger, upgCfg);
    this.executeProcess = executeProcess;
    this.isCdb = upgCfg.isCdb();
    this.formattedDate = formattedDate;
    this.todaysDate = todaysDate;
    this.isFirstExecution = isFirstExecution;
    this.manageStatus = ManageStatus.getInstance();
    this.queue = queue;

    this.dbUpgUtils = new DbUpgUtils(upgCfg, logger);
    this.dbUpgOpen = new DbUpgOpen(upgCfg, logger, queue, this.getJob().getStageName());
    this.targetHome = upgCfg.getTargetHome();
    this.sid = upgCfg.getSID();
    this.dbName = upgCfg.getDbName();

  }

  /**
   * initPercentagesTable
   *  Analyzes what type of database we are going to upgrade and generates the correspondent
   *  percentage table to initialize
   *
   */
  private void initPercentagesTable() {

    // The noncdb20 check comes before isCdb, so a single-PDB deployment gets one row named after
    // the target PDB even for a CDB configuration. A CDB gets a CDB$ROOT row at 0% plus one
    // NOT_STARTED row per configured PDB; anything else gets one row for the database name.
    if (upgCfg.getDeployOption() == DeployOption.noncdb20) {
      upgradePercentages.add(new UpgradePercentage(upgCfg.getTargetPdbName(), "0%"));
    } else if(this.isCdb) {
      upgradePercentages.add(new UpgradePercentage("CDB$ROOT", "0%"));
      for(String container: upgCfg.getPdbNamesList() ){
        upgradePercentages.add(new UpgradePercentage(container, lang.txt("NOT_STARTED")));
      }
    } else {
      upgradePercentages.add(new UpgradePercentage(upgCfg.getDbName(), "0%"));
    }
    // The list is stored, not copied, so rows the monitors change are the rows this map returns.
    this.percentagesTable.put(upgCfg.getDbName(), upgradePercentages);
    // Two columns: the container name and its percentage text, read from each UpgradePercentage
    // row.
    this.tableBuilder.addColumn(lang.txt("TB_CONTAINER"),
        UpgradePercentage::getConName);
    this.tableBuilder.addColumn(lang.txt("TB_PERCENTAGE"),
        UpgradePercentage::getPercentage);
  }

  /**
   * upgradeDriver
   *  The entry point to perform the Database Upgrade Operation for:
   *  non-cdb database, a CDB$ROOT database, or PDB database.
   *
   *  @return int - Exit Code, 0 = ok, 1 = error
   */
  int upgradeDriver( ) throws AutoUpgException {

    // Must run before any dbUpgrade call, because each monitor receives these table objects when
    // it is constructed.
    initPercentagesTable();

    String upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
    // Path of the catctl abort marker in the upgrade directory; it is removed once the upgrade
    // returns, whatever the result.
    String catctlAbortFile = upgDir + Constants.FILE_SEP + "catctl_abort.txt";
    File file = new File(catctlAbortFile);

    this.logger.info(STARTMSG);
    int retStat;
    // Same decision order as initPercentagesTable, so the rows built there match the path taken
    // here.
    if (upgCfg.getDeployOption() == DeployOption.noncdb20) {
      retStat = singlePdbUpgrade();
    } else {
      if (this.isCdb) {
        retStat = cdbUpgrade();
      } else {
        // A non-CDB has no container, so the container is null and only level ZERO applies.
        retStat = dbUpgrade(null, UpgradeLevel.ZERO);
      }
    }
    if (file.exists()) file.delete();
    return retStat;
  }

  /**
   * dbStopMonitorThread
   *   Stops the Catctl Thread Monitor and waits for it to finish; if the wait
   *   is interrupted, the status is set to error and the upgrade is aborted
   *
   * @param containerName - String
   * @param dbNamDsp - String
   * @param database - Database
   * @param catctlThreadMon - CatctlThreadMon
   * @param catctlThreadMonitor - Thread
   * @param manageStatus - ManageStatus
   * @param logger - UpgLogger
   * @param curStat - Integer
   *
   * @return int - Exit Code, 0 = ok, 1 = error
   */
  private int
      dbStopMonitorThread(String containerName, String dbNamDsp,
                          Database database, CatctlThreadMon catctlThreadMon,
                          Thread catctlThreadMonitor, ManageStatus manageStatus,
                          UpgLogger logger, Integer curStat)
      throws AutoUpgException {
    // The incoming status is returned unchanged unless waiting for the monitor is interrupted,
    // which forces 1.
    int retStat = curStat;
    logger.info(STARTMSG );
    try {
      // Ends upgrade tracking, passes the final status to the monitor, then waits a bounded time
      // for its thread to exit.
      catctlThreadMon.stopUpgrade();
      catctlThreadMon.stopExecuting(retStat);
      catctlThreadMonitor.join(MAX_JOIN_SLEEP);
    } catch(InterruptedException e) {
      logger.error(lang.entxt("UPGRADE_INTERRUPT_EXCEPTION", dbNamDsp), e,
          lang.txt("UPGRADE_INTERRUPT_EXCEPTION", dbNamDsp));
      // Falls back to the stack trace text when the exception message is null or empty, so the
      // status always carries some detail.
      String msgerr = NONEMSG;
      if (e.getMessage() != null && !e.getMessage().equals("")) {
        msgerr = e.getMessage();
      } else {
        msgerr = Arrays.toString(e.getStackTrace());
      }
      String errorMessage =
          Constants.ERROR1405 + "#" + lang.txt("UPGRADE_INTERRUPT_EXCEPTION", dbNamDsp) +
              msgerr;
      // A failed status write is only warned about; the abort below still runs.
      try {
        // update status errfile and sets status to ERROR for this particular pdb
        manageStatus.writeJsonStatus(sid, this.getJob().getStageName(),
                1, lang.txt("UPGRADE_INTERRUPT_EXCEPTION", dbNamDsp),
                NONEMSG, lang.txt("MANUAL"), NONEMSG,
                true, errorMessage);
      } catch (UpgException ee) {
        logger.warn(lang.entxt("ERROR_WRITING_FILE",
                ee.getMessage(), lang.entxt("CONTINUE")), ee,
            lang.txt("ERROR_WRITING_FILE", ee.getMessage(), lang.entxt("CONTINUE")));
      }
      // Aborts the upgrade for this container after the interrupted wait.
      database.dbAbortUpgrade(this.getJob().getJobId(),
          this.getJob().getStageName(), containerName, dbName);
      // Restores the interrupt flag that the catch cleared, so callers and pool threads can still
      // see the interruption.
      Thread.currentThread().interrupt();
      retStat = 1;
    } finally {
      logger.info(STOPMSG);
    }
    return retStat;
  }

  /**
   * dbUpgrade
   *   Performs the Upgrade Operation for the Complete non-cdb database
   *   or the PDB level database.
   *
   * @param containerName - String
   * @param upgradeLevel - UpgradeLevel
   *
   * @return int - Exit Code, 0 = Ok, 1 = error
   */
  int dbUpgrade(String containerName, UpgradeLevel upgradeLevel) throws AutoUpgException {

    // Which phases run depends on the level. THREE skips the upgrade loop but compiles, TWO
    // upgrades but skips compiling, and ZERO or ONE do both. If both phases are skipped the status
    // stays 0.
    int retStat = 0;
    Utilities utilities = new Utilities(logger);
    boolean isCompiling = true;
    boolean isUpgrading = true;
    String exceptionString = null;
    // Display name used in messages; for example database "DB1" with container "PDB1" gives
    // "DB1-PDB1", and a null container gives just "DB1".
    String dbNamDsp = (containerName != null) ? (this.dbName + "-" + containerName) :
        this.dbName;
    String statusDir = upgCfg.path(Directories.STATUS_DIR.name());
    ManageProgress manageProgress = manageStatus.getManageProgress();
    String resumeFileName = dbUpgUtils.getResumeName(containerName, this.dbName);
    File resumeFile = new File(resumeFileName);

    this.logger.info(STARTMSG );
    // In a single-PDB deployment a CDB$ROOT request returns 0 at once, before any monitor thread
    // is created.
    if (upgCfg.getDeployOption() == DeployOption.noncdb20 && containerName != null &&
        containerName.equals("CDB$ROOT")) {
      this.logger.info("SINGLE_PDB_UPGRADE");
      this.logger.info(STOPMSG);
      return 0;
    }

    Database database = Database.useTarget(this.logger, this.upgCfg, this.getJob().getStageName());
    CheckForErrors checkForErrors = new CheckForErrors(targetHome, sid, this.logger, this.dbName,
        this.manageStatus, this.getJob().getStageName());
    // Phase count handed to the monitor, which uses it to turn catctl progress into the percentage
    // column.
    long maxNoOfPhases = dbUpgUtils.getPhaseCount(utilities, checkForErrors, this.executeProcess,
        containerName);
    String catctlLogFile = dbUpgUtils.getCatctlLogFile(containerName, this.dbName.toLowerCase(),
        false, formattedDate);
    CatctlThreadMon catctlThreadMon = new CatctlThreadMon(upgCfg, catctlLogFile, resumeFile,
        logger, containerName, utilities, maxNoOfPhases, this.manageStatus, this.todaysDate,
        this.queue, this.tableBuilder, this.upgradePercentages, this.percentagesTable,
        this.getJob().getJobId());
    Thread catctlThreadMonitor = catctlThreadMon.getCatctlThreadMonitor();
    // The monitor starts before any work; the catch below turns an AutoUpgException into status 1,
    // so the monitor is still stopped afterwards.
    catctlThreadMonitor.start();
    try {
      if (upgradeLevel == UpgradeLevel.THREE) {
        logger.info(lang.entxt("DBAPP_ROOT_CLONE_START", dbNamDsp),
            lang.txt("DBAPP_ROOT_CLONE_START", dbNamDsp));
        isUpgrading = false;
      }
      // Each loop runs at most once because its flag is cleared on entry; the loop form lets break
      // skip the remaining steps on failure.
      while (isUpgrading) {
        isUpgrading = false;
        // The true flag goes with the upgrade-mode open, as the failure message shows; a non-zero
        // result skips CallUpgrade.
        retStat = this.dbUpgOpen.openPdb(database, containerName, true, upgradeLevel);
        if (retStat != 0) {
          logger.error(lang.entxt("DBOPEN_UPGRADE_MODE_PDB_FAILED", dbNamDsp),
              lang.txt("DBOPEN_UPGRADE_MODE_PDB_FAILED", dbNamDsp));
          exceptionString = Constants.ERROR1408 + "#" +
              lang.txt("DBOPEN_UPGRADE_MODE_PDB_FAILED", dbNamDsp);
          break;
        }
        CallUpgrade callUpgrade = new CallUpgrade(containerName, database, upgCfg, logger,
            checkForErrors, resumeFile, formattedDate, dbUpgUtils, isFirstExecution,
            this.getJob().getJobId(), queue);
        // A failed upgrade breaks without setting exceptionString, so it returns its status
        // without queuing an UPGRADE_EXCEPTION message.
        retStat = callUpgrade.doUpgrade();
        if (retStat != 0) break;
        try {
          // Marks the container as done at 100%; a write failure only logs a warning and does not
          // change the result.
          manageProgress.updateUpgradeStatus(statusDir, sid, containerName, UPGRADE_RUNNING,
              lang.txt("DONE"), 100, "0%", lang.txt("UPGRADE_SUCCESS", dbNamDsp));
        } catch (UpgException e) {
          logger.warn(lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE")), e,
              lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE")));
        }
      }
      // Upgrade tracking is ended before compiling starts; the monitor thread itself keeps running
      // until it is stopped after the compile step.
      catctlThreadMon.stopUpgrade();
      if (retStat == 0 && upgradeLevel == UpgradeLevel.TWO) {
        logger.info(lang.entxt("DBAPP_ROOT_CLONE_WAIT", dbNamDsp),
            lang.txt("DBAPP_ROOT_CLONE_WAIT", dbNamDsp));
        isCompiling = false;
      }
      // Compilation runs only if every step so far returned 0.
      while (retStat == 0 && isCompiling) {
        isCompiling = false;
        // Both the PDB open and the database open in normal mode must succeed before compilation;
        // each failure records its own error code.
        retStat = this.dbUpgOpen.openPdb(database, containerName, false, upgradeLevel);
        if (retStat != 0) {
          logger.error(lang.entxt("DBOPEN_NORMAL_MODE_PDB_FAILED", dbNamDsp),
              lang.txt("DBOPEN_NORMAL_MODE_PDB_FAILED", dbNamDsp));
          exceptionString = Constants.ERROR1409 + "#" +
              lang.txt("DBOPEN_NORMAL_MODE_PDB_FAILED", dbNamDsp);
          break;
        }
        retStat = this.dbUpgOpen.openDb(database, containerName, false);
        if (retStat != 0) {
          logger.error(lang.entxt("DBOPEN_NORMAL_MODE_FAILED", dbNamDsp),
              lang.txt("DBOPEN_NORMAL_MODE_FAILED", dbNamDsp));
          exceptionString = Constants.ERROR1410 + "#" +
              lang.txt("DBOPEN_NORMAL_MODE_FAILED", dbNamDsp);
          break;
        }
        // The recovery destination size is adjusted before CallCompile runs.
        dbUpgUtils.adjustDBRecoveryDestSize(upgCfg, this.executeSql);
        CallCompile callCompile = new CallCompile(containerName, database, upgCfg, logger,
            utilities, checkForErrors, resumeFile, formattedDate, dbUpgUtils, isFirstExecution,
            this.getJob().getJobId(), queue);
        retStat = callCompile.doCompilations();
      }
    } catch(AutoUpgException e) {
      retStat = 1;
      exceptionString = e.getMessage();
    }
    // Runs on every path that reaches it, successful or not, so the monitor is always told the
    // final status.
    try {
      retStat = dbStopMonitorThread(containerName, dbNamDsp, database, catctlThreadMon,
          catctlThreadMonitor, this.manageStatus, this.logger, retStat);
    } catch(AutoUpgException e) {
      retStat = 1;
      // Both failure texts are kept, joined with " | ".
      if (exceptionString != null) exceptionString = exceptionString + " | " + e.getMessage();
      else exceptionString = e.getMessage();
    }
    // The combined message is logged and queued. If the thread is interrupted while queuing, the
    // method throws instead of returning a status.
    if (exceptionString != null) {
      logger.error(lang.entxt("UPGRADE_EXCEPTION", exceptionString),
          lang.txt("UPGRADE_EXCEPTION", exceptionString));
      try {
        this.queue.put(lang.txt("UPGRADE_EXCEPTION", exceptionString));
      } catch (InterruptedException ee) {
        throw new AutoUpgException(lang.txt("UPGRADE_EXCEPTION", exceptionString) + " " +
            ee.getMessage());
      }
    }
    // Create an Spfile from the Pfile
    if (retStat == 0 && (!AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE)) &&
          (containerName == null || containerName.toUpperCase().equals("CDB$ROOT"))) {
      try {
        DbCreateSpFile dbCreateSpFile = new DbCreateSpFile(this.upgCfg, this.logger, this.executeSql,
            checkForErrors, this.queue);
        retStat = dbCreateSpFile.fromPfile(PFileScope.DURING_UPGRADE);
      } catch (AutoUpgException e) {
        retStat = 1;
        this.logger.error(lang.entxt("UPGRADE_EXCEPTION", e.getMessage()),
            lang.txt("UPGRADE_EXCEPTION", e.getMessage()));
      }
    }
    this.logger.info(STOPMSG);
    return retStat;
  }

  /**
   * cdbUpgrade
   *  Runs upgrade operation for CDB$ROOT and PDB databases and creates a list of upgrade tasks
   *  for all the levels.
   *
   * @return int - Exit Code 0 = ok, 1 = error
   */
  private int cdbUpgrade() throws AutoUpgException {

    // isException marks that a detailed error message was already built, so the generic failure
    // message does not replace it at the end.
    int retStat = 0;
    boolean isException = false;
    String msgerr = NONEMSG;
    String errorMessage = "";
    this.logger.info(STARTMSG );
    Database database = Database.useTarget(this.logger, this.upgCfg, this.getJob().getStageName());
    DbUpgCallList dbUpgCallList = new DbUpgCallList(database, upgCfg, this.logger, this.dbUpgOpen,
        this.getJob().getStageName(), this, this.queue);
    // Abort execution if Local Undo mode cannot be enabled.
    if (upgCfg.isEnableLocalUndo()) {
      try {
        database.enableLocalUndo();
      } catch(SQLException e) {
        throw new AutoUpgException(Constants.ERROR1420);
      }
    }
    // The root is upgraded first; a failure returns at once, skipping the END log entry and the
    // job detail update below.
    retStat = dbUpgrade("CDB$ROOT", UpgradeLevel.ZERO);
    if (retStat != 0) return retStat;
    // Pool size example: 8 cores gives 4 threads, 4 cores gives 2, 16 gives 8, and 2 or 3 cores
    // fall back to 2.
    int numofPdbstoRun = Constants.CPU_CORES >= 4 ? Constants.CPU_CORES / 2 : (int) MAX_PDB_THREADS;
    // One pool serves every level. Each level's tasks are all taken before the next level's list
    // is built, so levels run one after another while PDBs within a level run in parallel.
    ExecutorService executor = Executors.newFixedThreadPool(numofPdbstoRun);
    try {
      // Levels run in enum declaration order; ZERO is skipped because the root upgrade above
      // covers it.
      for(UpgradeLevel level : UpgradeLevel.values()) {
        if (level != UpgradeLevel.ZERO) {
          List<Callable<Integer>> pdbUpgTasks;
          try {
            pdbUpgTasks = dbUpgCallList.createPdbUpgradeList(level);
          } catch (AutoUpgException e) {
            // retStat 1 makes the next level whose list builds successfully stop at the check
            // below.
            retStat = 1;
            logger.error(lang.entxt("UPGRADE_EXCEPTION", e.getMessage()),
                lang.txt("UPGRADE_EXCEPTION", e.getMessage()));
            try {
              this.queue.put(lang.txt("UPGRADE_EXCEPTION", e.getMessage()));
              // The level whose list failed is skipped; the status of 1 set above stops the next
              // level that builds its list.
              continue;
            } catch (InterruptedException ee) {
              logger.error(lang.entxt("UPGRADE_EXCEPTION", e.getMessage()) +
                              " "+ ee.getMessage(),
                  lang.txt("UPGRADE_EXCEPTION", e.getMessage()) + " " + ee.getMessage());
              continue;
            }
          }
          // Any failure so far leaves retStat at 1, so later levels are never submitted. The
          // break passes through the finally, which shuts the pool down, and the failure is
          // reported below.
          if (retStat != 0) break;
          // A level with no tasks submits nothing and moves to the next level.
          if (pdbUpgTasks.size() == 0) continue;
          // A fresh completion service per level makes take() return only this level's results, in
          // the order they finish.
          CompletionService<Integer> completionService = new ExecutorCompletionService<>(executor);
          try {
            for (Callable<Integer> pdbUpgTask : pdbUpgTasks) {
              completionService.submit(pdbUpgTask);
            }
            ExecutionException firstExecutionException = null;
            for (int i = 0; i < pdbUpgTasks.size(); i++) {
              // Blocks until any task of this level finishes; an interrupt here ends all levels
              // through the outer catch.
              Future<Integer> result = completionService.take();
              try {
                // result.get() is used for Exception catching
                int taskStatus = result.get();
                // The first failure code stays for the rest of the run. Until then, each task's
                // own status is taken as the result.
                retStat = retStat != 0 ? retStat : taskStatus;
              } catch (ExecutionException e) {
                // Only the first exception is kept, but the loop goes on taking results, so every
                // task of this level is collected before the exception is rethrown.
                if (firstExecutionException == null) firstExecutionException = e;
                retStat = 1;
              }
            }
            if (firstExecutionException != null) throw firstExecutionException;
          } catch (ExecutionException e) {
            // Builds the ERROR1404 message with the exception detail and records the error status.
            // The loop then moves on, and the next non-empty level stops at the status check.
            retStat = 1;
            errorMessage = Constants.ERROR1404 + "#" + lang.txt("UPGRADE_EXCEPTION", this.dbName);
            logger.error(lang.entxt("UPGRADE_EXCEPTION", this.dbName), e,
                lang.txt("UPGRADE_EXCEPTION", this.dbName));
            if (e.getMessage() != null && !e.getMessage().equals("")) msgerr = e.getMessage();
            else msgerr = Arrays.toString(e.getStackTrace());
            errorMessage = errorMessage + " | " + msgerr;
            isException = true;
            try {
              manageStatus.writeJsonStatus(this.sid, this.getJob().getStageName(), 1,
                  lang.txt("UPGRADE_EXCEPTION", this.dbName), lang.txt("NONE"),
                  lang.txt("MANUAL"), lang.txt("NONE"), isException, msgerr);
            } catch (UpgException ee) {
              logger.warn(lang.entxt("ERROR_WRITING_FILE", ee.getMessage(),
                      lang.entxt("CONTINUE")), ee,
                  lang.txt("ERROR_WRITING_FILE", ee.getMessage(), lang.txt("CONTINUE")));
            }
          }
        }
      }
    } catch(InterruptedException e) {
      // An interruption while waiting on results stops all remaining levels; the error status is
      // written and the interrupt flag restored.
      logger.error(lang.entxt("UPGRADE_INTERRUPT_EXCEPTION", this.dbName), e,
          lang.txt("UPGRADE_INTERRUPT_EXCEPTION", this.dbName));
      errorMessage = Constants.ERROR1405 + "#" + lang.txt("UPGRADE_INTERRUPT_EXCEPTION",
          this.dbName);
      if (e.getMessage() != null && !e.getMessage().equals("")) msgerr = e.getMessage();
      else msgerr = Arrays.toString(e.getStackTrace());
      errorMessage = errorMessage + " | " + msgerr;
      isException = true;
      try {
        manageStatus.writeJsonStatus(this.sid, this.getJob().getStageName(), 1,
            lang.txt("UPGRADE_INTERRUPT_EXCEPTION", this.dbName), lang.txt("NONE"),
            lang.txt("MANUAL"), lang.txt("NONE"), isException, msgerr);
      } catch (UpgException ee) {
        logger.warn(lang.entxt("ERROR_WRITING_FILE", ee.getMessage(), lang.entxt("CONTINUE")),
            ee, lang.txt("ERROR_WRITING_FILE", ee.getMessage(), lang.txt("CONTINUE")));
      }
      Thread.currentThread().interrupt();
      retStat = 1;
    } finally {
      // shutdown lets tasks that are already running finish and does not wait for them; it only
      // refuses new submissions.
      executor.shutdown();
    }
    // Without an exception, the generic ERROR1417 message is queued; otherwise the detailed
    // message built above is queued.
    if (retStat != 0) {
      logger.error(lang.entxt("UPGRADE_FAILED", this.dbName),
          lang.txt("UPGRADE_FAILED", this.dbName));
      if (!isException) errorMessage = Constants.ERROR1417 + "#" + lang.txt("UPGRADE_FAILED",
          this.dbName);
      try {
        this.queue.put(errorMessage);
      } catch (InterruptedException ee) {
        errorMessage = errorMessage + " | " + ee.getMessage();
      }
      logger.error(lang.entxt("UPGRADE_EXCEPTION", errorMessage),
          lang.txt("UPGRADE_EXCEPTION", errorMessage));
    } else {
      logger.info(lang.entxt("UPGRADE_SUCCESS", this.dbName),
          lang.entxt("UPGRADE_SUCCESS", this.dbName));
    }
    logger.info(ENDMSG + lang.entxt("UPGRADE_OPERATION", this.dbName),
        ENDMSGL  + lang.txt("UPGRADE_OPERATION", this.dbName));
    // Records the end of the upgrade operation in the job details, after success or after any
    // failure that reached this point.
    updateDetails(lang.txt("END_JOB", lang.entxt("UPGRADE_OPERATION", this.dbName)));
    this.logger.info(STOPMSG);
    return retStat;
  }

  /**
   * singlePdbUpgrade
   *  Runs the upgrade operation for the single target PDB in its own thread.
   *
   * @return int - Exit Code 0 = ok, 1 = error
   */
  private int singlePdbUpgrade () {

    int retStat = 0;
    boolean isException = false;
    String errorMessage = "";
    this.logger.info(STARTMSG );
    // One PdbThreads task for the target PDB at level ONE; it also receives this instance.
    final Collection<Callable<Integer>> collection =
        Collections.singleton(new PdbThreads(this, upgCfg.getTargetPdbName(), upgCfg, logger,
            UpgradeLevel.ONE));
    // A single-thread executor, since only one container is upgraded on this path.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      try {
        // With a single task, invokeAny returns that task's status or throws ExecutionException if
        // the task threw.
        retStat = executor.invokeAny(collection);
      } catch(ExecutionException e) {
        retStat = 1;
        // Same error handling as a failed PDB level in cdbUpgrade: the message carries ERROR1404
        // plus the exception detail or stack trace, and the status file is updated.
        errorMessage = Constants.ERROR1404 + "#" + lang.txt("UPGRADE_EXCEPTION", this.dbName);
        logger.error(lang.entxt("UPGRADE_EXCEPTION", this.dbName), e, lang.txt("UPGRADE_EXCEPTION",
            this.dbName));
        String msgerr = NONEMSG;
        if (e.getMessage() != null && !e.getMessage().equals("")) msgerr = e.getMessage();
        else msgerr = Arrays.toString(e.getStackTrace());
        errorMessage = errorMessage + " | " + msgerr;
        isException = true;
        try {
          manageStatus.writeJsonStatus(this.sid, this.getJob().getStageName(), 1,
              lang.txt("UPGRADE_EXCEPTION", this.dbName), lang.txt("NONE"), lang.txt("MANUAL"),
              lang.txt("NONE"), isException, msgerr);
        } catch (UpgException ee) {
          logger.warn(lang.entxt("ERROR_WRITING_FILE", ee.getMessage(), lang.entxt("CONTINUE")),
              ee, lang.txt("ERROR_WRITING_FILE", ee.getMessage(), lang.txt("CONTINUE")));
        }
      }
    } catch(InterruptedException e) {
      // Interruption while waiting for the task writes ERROR1405 status, restores the interrupt
      // flag and forces status 1.
      logger.error(lang.entxt("UPGRADE_INTERRUPT_EXCEPTION", this.dbName), e,
          lang.txt("UPGRADE_INTERRUPT_EXCEPTION", this.dbName));
      errorMessage = Constants.ERROR1405 + "#" + lang.txt("UPGRADE_INTERRUPT_EXCEPTION",
          this.dbName);
      String msgerr = NONEMSG;
      if (e.getMessage() != null && !e.getMessage().equals("")) msgerr = e.getMessage();
      else msgerr = Arrays.toString(e.getStackTrace());
      errorMessage = errorMessage + " | " + msgerr;
      isException = true;
      try {
        manageStatus.writeJsonStatus(this.sid, this.getJob().getStageName(), 1,
            lang.txt("UPGRADE_INTERRUPT_EXCEPTION", this.dbName), lang.txt("NONE"),
            lang.txt("MANUAL"), lang.txt("NONE"), isException, msgerr);
      } catch (UpgException ee) {
        logger.warn(lang.entxt("ERROR_WRITING_FILE", ee.getMessage(), lang.entxt("CONTINUE")), ee,
            lang.txt("ERROR_WRITING_FILE", ee.getMessage(), lang.txt("CONTINUE")));
      }
      Thread.currentThread().interrupt();
      retStat = 1;
    } finally {
      // The executor is shut down on every path, including after an interruption.
      executor.shutdown();
    }
    // Reports the outcome the same way as cdbUpgrade: the detailed or generic failure message is
    // queued, or success is logged.
    if (retStat != 0) {
      logger.error(lang.entxt("UPGRADE_FAILED", this.dbName),
          lang.txt("UPGRADE_FAILED", this.dbName));
      if (!isException) errorMessage = Constants.ERROR1417 + "#" +
          lang.txt("UPGRADE_FAILED", this.dbName);
      try {
        this.queue.put(errorMessage);
      } catch (InterruptedException ee) {
        errorMessage = errorMessage + " | " + ee.getMessage();
      }
      logger.error(lang.entxt("UPGRADE_EXCEPTION", errorMessage),
          lang.txt("UPGRADE_EXCEPTION", errorMessage));
    } else {
      logger.info(lang.entxt("UPGRADE_SUCCESS", this.dbName),
          lang.entxt("UPGRADE_SUCCESS", this.dbName));
    }
    logger.info(ENDMSG + lang.entxt("UPGRADE_OPERATION", this.dbName),
        ENDMSGL  + lang.txt("UPGRADE_OPERATION", this.dbName));
    // Job details record the end of the operation whatever the outcome.
    updateDetails(lang.txt("END_JOB", lang.entxt("UPGRADE_OPERATION", this.dbName)));
    this.logger.info(STOPMSG);
    return retStat;
  }
}
