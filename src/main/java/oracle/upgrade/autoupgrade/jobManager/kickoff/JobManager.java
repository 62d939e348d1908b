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
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

/**
 * Starts the jobs of the run once the settings are built, serves the console while they run
 * and returns when every job is done.
 */
public final class JobManager {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;

    public JobManager(UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * Schedules one job per database and waits for all of them.
     *
     * @return true when every job ran to its end
     * @throws InterruptedException if the wait is interrupted
     */
    public boolean start() throws InterruptedException {
        if (!AutoUpgMain.settings.isFirstExecution()) {
            // Resuming the jobs of an earlier run needs the saved jobs table reloaded; this
            // build only starts new runs.
            throw new IllegalStateException(lang.txt("JM_NO_RESUME", AutoUpgMain.settings.getStateFile()));
        }
        int size = Math.max(1, AutoUpgMain.settings.getUpgradeConfigEntries().size());
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(size,
                Utilities.threadPoolFactory("job"));
        Map<String, AutoUpgDispatcher> jobs = new ConcurrentHashMap<>();
        try {
            new FirstExecutionFlow(logger, scheduler, jobs).executeWorkFlow();
            Console.start(System.in);
            AutoUpgMain.jobsDone.await();
        } finally {
            scheduler.shutdownNow();
        }
        boolean allDone = true;
        for (Job job : AutoUpgMain.jobsTable.values()) {
            allDone &= JobsMonitor.checkForSuccessfulJob(job);
        }
        return allDone && !AutoUpgMain.jobsTable.isEmpty();
    }
}
