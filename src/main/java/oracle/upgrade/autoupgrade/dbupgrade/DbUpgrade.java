/*
 * Runs the DBUPGRADE stage of one job. It builds a DbUpgThreads driver from the target-home
 * process executor, a timestamp and a shared message queue, then calls upgradeDriver once. A zero
 * result ends quietly. Any other result makes execute search the queue for the first message that
 * is not a catctl registration and throw it as an AutoUpgException. stopNow can be called from
 * another thread; it only writes a marker file and does not wait for the upgrade to end.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * The DBUPGRADE stage of a job: upgrades the database (every container of a CDB) in the target
 * home. The job must already be in the DBUPGRADE stage.
 */
public final class DbUpgrade implements Stoppable {
  private final Language lang = Language.getInstance();
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final int jobId;

  public DbUpgrade(UpgradeConfig upgCfg, UpgLogger logger, int jobId) {
    this.upgCfg = upgCfg;
    this.logger = logger;
    this.jobId = jobId;
  }

  /**
   * Runs the upgrade once.
   * @throws AutoUpgException when the upgrade failed, with the first error the upgrade reported
   */
  public void execute() throws AutoUpgException {
    // Unbounded, so the upgrade threads never wait on it; it is read once they have ended.
    BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    // One Date feeds both the formatted stamp and the driver, so the two agree. The format gives
    // twelve digits: two each for year, month, day, hour, minute and second.
    Date todaysDate = new Date();
    DbUpgThreads dbUpgThreads = new DbUpgThreads(upgCfg, logger, jobId,
        new ExecuteProcess(ExecutionEnv.getTargetEnv(upgCfg), logger),
        new SimpleDateFormat("yyMMddHHmmss").format(todaysDate), todaysDate,
        AutoUpgMain.settings.isFirstExecution(), queue);
    // Only a zero return counts as success; any other value leads to the exception below.
    if (dbUpgThreads.upgradeDriver() == 0) return;
    // Besides errors, the queue holds the "catctl@<thread id>" registrations of the catctl runs.
    String error = queue.stream().filter(m -> !m.startsWith("catctl@")).findFirst()
        .orElse(Constants.ERROR1417 + "#" + lang.txt("UPGRADE_FAILED", upgCfg.getDbName()));
    // When the queue holds only registrations, the message is ERROR1417 joined by "#" to the
    // localized UPGRADE_FAILED text for the database name. The search reads the queue without
    // taking anything out of it.
    throw new AutoUpgException(error);
  }

  /** Aborts a running upgrade: every catctl run of the job is killed and later ones fail. */
  @Override
  public void stopNow() {
    File abortFile = new File(upgCfg.path(Directories.DBUPGRADE_DIR.name()), "catctl_abort.txt");
    try {
      // createNewFile returns false when the file already exists, and that result is ignored, so a
      // second stop just leaves the existing file in place.
      abortFile.createNewFile();
    } catch (IOException e) {
      // A write failure is only logged. stopNow never throws, so its caller gets no sign that the
      // abort file is missing.
      logger.error(lang.entxt("CANNOT_WRITE", abortFile.getPath(), e.getMessage()), e,
          lang.txt("CANNOT_WRITE", abortFile.getPath(), e.getMessage()));
    }
  }
}
