/*
 * Follows one catctl run from a daemon thread that wakes every POLL_SLEEP. While upgrading is
 * true, readPhases scans the autoupgrade log and up to MAX_LOGS numbered catupgrd logs in the
 * upgrade folder. For each file it reads only the bytes added since the last look, and it keeps
 * the highest phase seen. A new highest phase becomes a percentage, capped at 99, written to the
 * container's row, the progress file and the job details. stopUpgrade ends the reading;
 * stopExecuting ends the thread and sets the row to 100% when the status is 0.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradePercentage;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Follows the catctl upgrade of one container: reads the "[phase N]" lines catctl writes to its
 * logs, turns the last phase into a percentage of the phase count, and shows it in the container's
 * row of the progress table, in the job details and in the progress file.
 */
final class CatctlThreadMon extends BackBone implements Runnable {
  /** Milliseconds between two looks at the logs. */
  private static final long POLL_SLEEP = 5000L;
  /** catctl writes at most this many numbered logs per run. */
  static final int MAX_LOGS = 8;
  /**
   * Captures the phase number; for example, "[phase 12]" gives 12.
   */
  private static final Pattern PHASE = Pattern.compile("\\[phase (\\d+)\\]");
  private final Language lang = Language.getInstance();

  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final String containerName;
  private final String dbNamDsp;
  private final String upgDir;
  private final String catctlLogFile;
  /**
   * The phase count of the run, used as the divisor of the percentage.
   */
  private final long maxNoOfPhases;
  private final ManageStatus manageStatus;
  private final TableBuilder<UpgradePercentage> tableBuilder;
  private final List<UpgradePercentage> percentages;
  private final UpgradePercentage row;
  /**
   * Byte offset read so far, per log path; only the monitor thread touches it, through readPhases.
   */
  private final Map<String, Long> readUpTo = new HashMap<>();
  private final Thread thread;
  /**
   * The highest phase published so far. It is -1 until a tag is seen, so phase 0 still counts as
   * progress.
   */
  private long lastPhase = -1;
  /**
   * These fields are volatile because stopUpgrade and stopExecuting may be called from a thread
   * other than the monitor.
   */
  private volatile boolean upgrading = true;
  private volatile boolean executing = true;
  private volatile int status = 0;

  CatctlThreadMon(UpgradeConfig upgCfg, String catctlLogFile, File resumeFile, UpgLogger logger,
      String containerName, Utilities utilities, long maxNoOfPhases, ManageStatus manageStatus,
      Date todaysDate, BlockingQueue<String> queue, TableBuilder<UpgradePercentage> tableBuilder,
      List<UpgradePercentage> upgradePercentages,
      ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable, int jobId) {
    super();
    setJobId(jobId);
    this.upgCfg = upgCfg;
    this.logger = logger;
    this.containerName = containerName;
    String dbName = upgCfg.getDbName();
    this.dbNamDsp = containerName != null ? dbName + "-" + containerName : dbName;
    this.upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
    this.catctlLogFile = catctlLogFile;
    this.maxNoOfPhases = maxNoOfPhases;
    this.manageStatus = manageStatus;
    this.tableBuilder = tableBuilder;
    // Looked up by database name, this list is the one the table prints, holding one row per
    // container.
    this.percentages = percentagesTable.get(dbName);
    // The rows are named after the container; a non-CDB's row is named after the database.
    String rowName = containerName != null ? containerName : dbName;
    // row is null when no entry matches the name. Later updates then skip the row, while the
    // status file and details are still refreshed.
    this.row = percentages.stream().filter(p -> p.getConName().equals(rowName)).findFirst()
        .orElse(null);
    this.thread = new Thread(this, "catctl_monitor_" + rowName);
    // As a daemon, a monitor that never gets stopExecuting does not keep the JVM alive. The caller
    // starts it through getCatctlThreadMonitor.
    this.thread.setDaemon(true);
  }

  /** @return the monitor thread, not started yet */
  Thread getCatctlThreadMonitor() {
    return thread;
  }

  /** Ends the following of the upgrade logs; may be called more than once. */
  void stopUpgrade() {
    upgrading = false;
  }

  /**
   * Ends the monitor.
   * @param status final result of the container, 0 when it succeeded
   */
  void stopExecuting(int status) {
    this.status = status;
    executing = false;
    // The status is stored before the flag is cleared, so the loop that ends on the flag reads the
    // final status. The interrupt skips the rest of the sleep.
    thread.interrupt();
  }

  @Override
  public void run() {
    while (executing) {
      if (upgrading) {
        readPhases();
      }
      try {
        Thread.sleep(POLL_SLEEP);
      } catch (InterruptedException e) {
        // stopExecuting wakes the thread up; the loop condition ends it.
      }
    }
    // 100% is set only on success; a failed run keeps its last percentage. The table is shown
    // either way.
    if (status == 0 && row != null) {
      row.setPercentage("100%");
    }
    showTable();
  }

  /** Reads what catctl added to its logs since the last look and publishes a new last phase. */
  private void readPhases() {
    // Starting from the last published phase means a log that yields -1 (nothing new) cannot lower
    // it.
    long phase = lastPhase;
    String base = upgDir + Constants.FILE_SEP;
    // The autoupgrade<id>.log is read first, then catupgrd<id>0.log, catupgrd<id>1.log and so on.
    phase = Math.max(phase, lastPhaseIn(base + "autoupgrade" + catctlLogFile + ".log"));
    for (int i = 0; i < MAX_LOGS; i++) {
      String log = base + CallUpgrade.LOG_FILE_NAME + catctlLogFile + i + ".log";
      // The numbered logs are treated as consecutive: the first missing index ends the scan.
      if (!new File(log).exists()) break;
      phase = Math.max(phase, lastPhaseIn(log));
    }
    // A new phase is published only when a higher one shows up, so polls without progress write
    // nothing.
    if (phase <= lastPhase) return;
    lastPhase = phase;
    // "[phase N]" counts from 0 and the phase count is the last phase plus one. The upgrade is
    // only done when catctl has returned, so the running value stops at 99.
    int percent = (int) Math.min(99, (phase + 1) * 100 / Math.max(1, maxNoOfPhases));
    if (row != null) row.setPercentage(percent + "%");
    try {
      // The progress file gets the percent done and the remainder, for example 50 and "50%", plus
      // a phase message. A failed write is only warned about.
      manageStatus.getManageProgress().updateUpgradeStatus(
          upgCfg.path(Directories.STATUS_DIR.name()), upgCfg.getSID(), containerName,
          DbUpgThreads.UPGRADE_RUNNING, lang.txt("CATCTL_RUNNING"), percent, (100 - percent) + "%",
          lang.txt("CATCTL_PHASE", dbNamDsp, Long.toString(phase), Long.toString(maxNoOfPhases)));
    } catch (UpgException e) {
      logger.warn(lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE")), e,
          lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE")));
    }
    showTable();
  }

  /** @return the highest "[phase N]" in the part of the log not read yet, or -1 */
  private long lastPhaseIn(String log) {
    long phase = -1;
    // Reading resumes at the stored offset, which is 0 for a log not seen before.
    long from = readUpTo.getOrDefault(log, 0L);
    try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
      long to = file.length();
      // A log that has not grown, or has shrunk, is skipped and its offset left as it is.
      if (to <= from) return phase;
      byte[] data = new byte[(int) (to - from)];
      file.seek(from);
      file.readFully(data);
      // Only whole lines are read, so a phase tag cut at the end is seen next time.
      String text = new String(data, StandardCharsets.UTF_8);
      // end is one past the last newline, or 0 when the new text holds none. In that case nothing
      // is consumed.
      int end = text.lastIndexOf('\n') + 1;
      // The offset moves past whole lines only, in bytes. For example, 120 new bytes ending in a
      // 20-byte partial line move it by 100.
      readUpTo.put(log, from + text.substring(0, end).getBytes(StandardCharsets.UTF_8).length);
      Matcher m = PHASE.matcher(text.substring(0, end));
      while (m.find()) {
        // Every tag in the new lines is compared, and the highest wins, so the order of tags does
        // not matter.
        phase = Math.max(phase, Long.parseLong(m.group(1)));
      }
    } catch (IOException e) {
      // Not written yet, or not at all (compile only, failed open): nothing to show.
    }
    return phase;
  }

  /** Puts the progress table of all containers of the database into the job details. */
  private void showTable() {
    // Locks the builder, so monitors that share it do not render the table at the same time.
    synchronized (tableBuilder) {
      updateDetails(tableBuilder.createString(percentages));
    }
  }
}
