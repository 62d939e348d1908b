/*
 * A daemon thread that looks for a catctl abort file once per POLL_SLEEP while a catctl run goes
 * on. Whenever the file exists, it calls destroyAllProcesses on the run's ExecuteProcess, and it
 * warns only on the first sighting. stopExecuting clears the volatile flag and interrupts the
 * sleep, so the thread ends without waiting for the next poll.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.processes.ExecuteProcess;

/**
 * Watches for the catctl abort file while one catctl run is going on and kills that run as soon
 * as the file appears.
 */
final class AbortCatctlThread extends Thread {
  /** Milliseconds between two looks at the abort file. */
  private static final long POLL_SLEEP = 1000L;
  private final Language lang = Language.getInstance();
  private final ExecuteProcess executeProcess;
  private final File catctlAbortFile;
  private final UpgLogger logger;
  private volatile boolean executing = true;

  AbortCatctlThread(ExecuteProcess executeProcess, String catctlAbortFile, String threadName,
      UpgLogger logger) {
    super(threadName);
    // As a daemon, a watcher that is never stopped does not keep the JVM alive.
    setDaemon(true);
    this.executeProcess = executeProcess;
    this.catctlAbortFile = new File(catctlAbortFile);
    this.logger = logger;
  }

  /** Ends the watch; the thread leaves within one poll. */
  void stopExecuting() {
    executing = false;
    // The flag is cleared first, so when the interrupt cuts the sleep short the loop ends instead
    // of polling again.
    interrupt();
  }

  @Override
  public void run() {
    // Keeps the warning to one per watch, while the kill is repeated on every poll that finds the
    // file.
    boolean logged = false;
    while (executing) {
      // Killing goes on until the run ends, so a catctl started just after the file appeared is
      // killed too.
      if (catctlAbortFile.exists()) {
        if (!logged) {
          logger.warn(lang.entxt("CATCTL_ABORT", catctlAbortFile.getPath()),
              lang.txt("CATCTL_ABORT", catctlAbortFile.getPath()));
          logged = true;
        }
        // The kill runs again on each poll as long as the file exists; the file is never removed
        // here.
        executeProcess.destroyAllProcesses();
      }
      try {
        Thread.sleep(POLL_SLEEP);
      } catch (InterruptedException e) {
        // stopExecuting wakes the thread up; the loop condition ends it.
      }
    }
  }
}
