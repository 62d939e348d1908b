package oracle.upgrade.autoupgrade.jobManager;

import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Tells what the recorded state of a job says about it.
 */
public final class JobsMonitor {

    private JobsMonitor() {
    }

    /**
     * True when the job ran to its end: the dispatcher records the end time only when every
     * stage of the job finished.
     */
    public static boolean checkForSuccessfulJob(Job job) {
        return job.getStatus() == Status.FINISHED && job.getEndTime() != null;
    }
}
