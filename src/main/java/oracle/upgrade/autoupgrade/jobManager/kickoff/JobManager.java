/*
 * start chooses the flow by whether this is the first execution and lets it schedule the
 * dispatchers on a pool with one thread per configured database. It then blocks on
 * AutoUpgMain.jobsDone, a latch the flow sets up. The pool is shut down with shutdownNow however
 * the wait ends, which interrupts any job still running. The result is computed only after that,
 * from the jobs table.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Console;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

/**
 * Starts the jobs of the run once the settings are built, serves the console while they run
 * and returns when every job is done.
 */
public final class JobManager {

    private final UpgLogger logger;

    public JobManager(UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * Schedules one job per database, or on a later run in the same log tree the jobs of the
     * earlier run that did not finish, and waits for all of them.
     *
     * @return true when every job ran to its end
     * @throws InterruptedException if the wait is interrupted
     */
    public boolean start() throws InterruptedException {
        // One thread per database lets every job run at the same time, and an empty configuration
        // still gets one thread.
        int size = Math.max(1, AutoUpgMain.settings.getUpgradeConfigEntries().size());
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(size,
                Utilities.threadPoolFactory("job"));
        Map<String, AutoUpgDispatcher> jobs = new ConcurrentHashMap<>();
        try {
            AbstractFlow flow = AutoUpgMain.settings.isFirstExecution()
                    ? new FirstExecutionFlow(logger, scheduler, jobs)
                    : new ResumeExecutionFlow(logger, scheduler, jobs);
            flow.executeWorkFlow();
            // the start times the flow gave, for a later run
            if (!AutoUpgMain.jobsTable.isEmpty()) {
                JobsMonitor.saveJobsTable();
            }
            // The console is given standard input while the jobs run. The wait below returns once
            // the latch reaches zero.
            Console.start(System.in);
            AutoUpgMain.jobsDone.await();
        } finally {
            scheduler.shutdownNow();
        }
        boolean allDone = true;
        for (Job job : AutoUpgMain.jobsTable.values()) {
            allDone &= JobsMonitor.checkForSuccessfulJob(job);
        }
        // An empty jobs table returns false, because no job ran to its end.
        return allDone && !AutoUpgMain.jobsTable.isEmpty();
    }
}
