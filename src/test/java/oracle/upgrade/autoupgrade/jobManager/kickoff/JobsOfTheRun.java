package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import oracle.upgrade.commons.logger.UpgLogger;

/** Makes the jobs of the run (ids, folders, job table) as the job manager does, running none. */
public final class JobsOfTheRun {

    private JobsOfTheRun() {
    }

    public static void create(UpgLogger logger) {
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
        try {
            new FirstExecutionFlow(logger, scheduler, new HashMap<>()).executeWorkFlow();
        } finally {
            scheduler.shutdownNow();
        }
    }
}
