/*
 * Runs one catctl upgrade for a database or, when containerName is set, for one of its containers.
 * doUpgrade builds the perl command line for catctl.pl in the target home. It hands that to a
 * CatctlThread on a single-thread executor and waits for the return code. If the wait throws, the
 * run counts as failed: it is logged, written to the JSON status, and the database is aborted. Any
 * non-zero result ends with an error message put on the shared queue and in the job details.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Runs the upgrade script of the target home through catctl for a database or one container.
 */
final class CallUpgrade extends BackBone {
  /** The upgrade script; catctl names its logs after it. */
  static final String LOG_FILE_NAME = "catupgrd";
  private final Language lang = Language.getInstance();
  private final ManageStatus manageStatus = ManageStatus.getInstance();
  private final String containerName;
  private final Database database;
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final CheckForErrors checkForErrors;
  private final String formattedDate;
  private final DbUpgUtils dbUpgUtils;
  private final boolean isFirstExecution;
  private final int jobId;
  private final BlockingQueue<String> queue;

  CallUpgrade(String containerName, Database database, UpgradeConfig upgCfg, UpgLogger logger,
      CheckForErrors checkForErrors, File resumeFile, String formattedDate, DbUpgUtils dbUpgUtils,
      boolean isFirstExecution, int jobId, BlockingQueue<String> queue) {
    super();
    setJobId(jobId);
    this.containerName = containerName;
    this.database = database;
    this.upgCfg = upgCfg;
    this.logger = logger;
    this.checkForErrors = checkForErrors;
    this.formattedDate = formattedDate;
    this.dbUpgUtils = dbUpgUtils;
    this.isFirstExecution = isFirstExecution;
    this.jobId = jobId;
    this.queue = queue;
  }

  /**
   * Runs catctl with the upgrade script and checks its logs.
   * @return 0 if the upgrade was successful, non-zero otherwise; failures are queued here
   */
  int doUpgrade() {
    String dbName = upgCfg.getDbName();
    // This is the display name used in messages. For example, database CDB1 with container PDB1
    // gives "CDB1-PDB1"; without a container it is just "CDB1".
    String dbNamDsp = containerName != null ? dbName + "-" + containerName : dbName;
    // catctl writes its logs (-l) into the job's upgrade folder, and the abort file watched during
    // the run also lives here.
    String upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
    // The admin folder of the target home holds catctl.pl and is also passed as the script
    // directory (-d).
    String targetAdmin = upgCfg.getTargetHome() + Constants.FILE_SEP + "rdbms" + Constants.FILE_SEP
        + "admin";
    String errorMessage = null;
    String msgerr;
    int retStat;

    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("BEGIN") + lang.entxt("UPGRADE_OPERATION", dbNamDsp),
        lang.txt("BEGIN") + lang.txt("UPGRADE_OPERATION", dbNamDsp));
    updateDetails(lang.txt("START_JOB", lang.txt("UPGRADE_OPERATION", dbNamDsp)));

    List<String> runCommand = new ArrayList<>();
    // The full path picks the target home's perl, so no search path decides which perl runs.
    runCommand.add(upgCfg.getTargetHome() + Constants.FILE_SEP + "perl" + Constants.FILE_SEP + "bin"
        + Constants.FILE_SEP + "perl");
    runCommand.add(targetAdmin + Constants.FILE_SEP + "catctl.pl");
    runCommand.add("-l");
    runCommand.add(upgDir);
    runCommand.add("-i");
    // -i takes the identifier that DbUpgUtils builds from the container, the database name and the
    // date.
    runCommand.add(dbUpgUtils.getCatctlLogFile(containerName, dbName, true, formattedDate));
    // No shell runs the command outside Windows, so the container name goes as it is.
    if (containerName != null) {
      runCommand.add("-c");
      // On Windows the name is quoted, so the command line keeps it as one argument.
      runCommand.add(Constants.IS_WINDOWS ? "\"" + containerName + "\"" : containerName);
    }
    runCommand.add("-d");
    runCommand.add(targetAdmin);
    // The script name goes last, after all options.
    runCommand.add(LOG_FILE_NAME + ".sql");

    // A single-thread executor holds the one CatctlThread. shutdownNow in finally releases it on
    // every path.
    ExecutorService service = Executors.newSingleThreadExecutor();
    // The abort file handed on is catctl_abort.txt in the upgrade folder.
    Future<Integer> task = service.submit(new CatctlThread(upgCfg, runCommand, LOG_FILE_NAME,
        formattedDate, logger, containerName, isFirstExecution, checkForErrors,
        upgDir + Constants.FILE_SEP + "catctl_abort.txt", queue, dbUpgUtils));
    try {
      // Blocks until the CatctlThread returns its code, which becomes the result unless the wait
      // itself throws.
      retStat = task.get();
    } catch (ExecutionException | InterruptedException e) {
      // An exception counts as failure with code 1, so the failure branch below also queues
      // errorMessage.
      retStat = 1;
      boolean interrupted = e instanceof InterruptedException;
      String key = interrupted ? "UPGRADE_INTERRUPT_EXCEPTION" : "UPGRADE_EXCEPTION";
      logger.error(lang.entxt(key, dbNamDsp), e, lang.txt(key, dbNamDsp));
      // When the exception has no message or an empty one, its stack trace is used instead, so the
      // status still carries a reason.
      msgerr = e.getMessage() != null && !e.getMessage().equals("") ? e.getMessage()
          : Arrays.toString(e.getStackTrace());
      // The queued text is code, "#", then text. ERROR1405 marks an interrupted wait and ERROR1404
      // a failure inside the task.
      errorMessage = (interrupted ? Constants.ERROR1405 : Constants.ERROR1404) + "#"
          + lang.txt(key, dbNamDsp) + " " + msgerr;
      try {
        // If the status write fails, it is only warned about, and the abort below still runs.
        manageStatus.writeJsonStatus(upgCfg.getSID(), getJob().getStageName(), 1,
            lang.txt(key, dbNamDsp), lang.txt("NONE"), lang.txt("MANUAL"), lang.txt("NONE"), true,
            msgerr);
      } catch (UpgException ee) {
        logger.warn(lang.entxt("ERROR_WRITING_FILE", ee.getMessage(), lang.entxt("CONTINUE")), ee,
            lang.txt("ERROR_WRITING_FILE", ee.getMessage(), lang.txt("CONTINUE")));
      }
      // catctl ended in an exception, so the sessions it left are killed and the database is
      // brought down.
      database.dbAbortUpgrade(jobId, getJob().getStageName(), containerName, dbName);
      // The interrupt flag is set again after the cleanup, so callers further up can still see the
      // interrupt.
      if (interrupted) Thread.currentThread().interrupt();
    } finally {
      // shutdownNow interrupts the worker if it is still running, for example when this thread was
      // interrupted while waiting.
      service.shutdownNow();
    }
    logger.info(lang.entxt("END") + lang.entxt("UPGRADE_OPERATION", dbNamDsp),
        lang.txt("END") + lang.txt("UPGRADE_OPERATION", dbNamDsp));
    if (retStat != 0) {
      if (errorMessage == null) {
        // ERROR1417 covers a plain non-zero return code, where no exception text was built.
        errorMessage = Constants.ERROR1417 + "#" + lang.txt("UPGRADE_FAILED", dbNamDsp);
      }
      logger.error(lang.entxt("UPGRADE_FAILED", dbNamDsp), lang.txt("UPGRADE_FAILED", dbNamDsp));
      updateDetails(lang.txt("UPGRADE_FAILED", dbNamDsp));
      try {
        // put blocks while the queue is full. If interrupted, the message is kept only in the log
        // and the interrupt flag is restored.
        queue.put(errorMessage);
      } catch (InterruptedException ee) {
        logger.error(errorMessage + " | " + ee.getMessage());
        Thread.currentThread().interrupt();
      }
    }
    logger.info(lang.entxt("STOP"));
    return retStat;
  }
}
