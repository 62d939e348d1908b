/*
 * The saved table is merged into AutoUpgMain.jobsTable, and each configured database is matched to
 * its job by SID. Finished jobs are only reported. The rest each get a new AutoUpgDispatcher under
 * the old job id, are scheduled on the shared pool and are entered in the shared jobs map. Any
 * failure, including a database with no saved job, is logged and turned into an
 * IllegalStateException.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Starts the jobs of a run that is not the first in its log tree: the jobs table an earlier run
 * saved is read back, a job that finished is left alone, and every other job is dispatched again
 * under its own id, to go on from the stage where it stopped.
 */
class ResumeExecutionFlow extends AbstractFlow {

    private final Language lang = Language.getInstance();
    private final Map<String, AutoUpgDispatcher> jobs;
    private final ScheduledExecutorService scheduler;
    private final ManageStatus manageStatus = ManageStatus.getInstance();

    ResumeExecutionFlow(UpgLogger logger, ScheduledExecutorService scheduler, Map<String, AutoUpgDispatcher> jobs) {
        super(logger);
        this.scheduler = scheduler;
        this.jobs = jobs;
    }

    @Override
    void executeWorkFlow() {
        try {
            AutoUpgMain.jobsTable.putAll(JobsMonitor.loadJobsTable());
            List<UpgradeConfig> toResume = new ArrayList<>();
            for (UpgradeConfig uc : AutoUpgMain.settings.getUpgradeConfigEntries()) {
                Job job = jobOf(uc);
                if (JobsMonitor.checkForSuccessfulJob(job)) {
                    logger.info(lang.entxt("JS_RESUME_DONE", job.getJobId(), uc.getSID()),
                            lang.txt("JS_RESUME_DONE", job.getJobId(), uc.getSID()));
                    System.out.println(lang.txt("JS_RESUME_DONE", job.getJobId(), uc.getSID()));
                } else {
                    toResume.add(uc);
                }
            }
            // Sized to the jobs being resumed, so finished ones do not hold up JobManager. When
            // every job had finished, the count is 0 and the wait returns at once.
            AutoUpgMain.jobsDone = new CountDownLatch(toResume.size());

            // Spaced as the NOW jobs of a first execution; a job that never started keeps its
            // start time when that is still to come.
            long timeDistance = AutoUpgMain.settings.getDepMode() == DeployMode.DEPLOY ? 80 : 4;
            // delay starts one step back so the first job gets 1 second. In DEPLOY mode the jobs
            // get 1, 81 and 161 seconds; otherwise they get 1, 5 and 9.
            long delay = 1 - timeDistance;
            for (UpgradeConfig uc : toResume) {
                Job job = jobOf(uc);
                delay += timeDistance;
                // A start time still ahead wins when it is later than the spaced delay. A start
                // time in the past gives a negative count, so the spaced delay is used.
                long wait = Math.max(delay, ChronoUnit.SECONDS.between(LocalDateTime.now(), job.getStartTime()));
                manageStatus.setJobNo(uc.getSID(), job.getJobId());
                manageStatus.getStatus().setLogDirectory(uc.getSID(), uc.path(Directories.JOB_DIRECTORY.name()));
                AutoUpgDispatcher dispatcher = new AutoUpgDispatcher(uc, job.getJobId(),
                        Utilities.createLogger(job, uc), AutoUpgMain.settings);
                scheduler.schedule(dispatcher, wait, TimeUnit.SECONDS);
                // Keyed by the lower-case SID, so lookups in this map must use lower case too.
                jobs.put(uc.getSID().toLowerCase(), dispatcher);
                logger.info(lang.entxt("JS_RESUME", job.getJobId(), uc.getSID(), job.getStageName()),
                        lang.txt("JS_RESUME", job.getJobId(), uc.getSID(), job.getStageName()));
            }
        } catch (Exception e) {
            // Catches everything, including a missing state file and a database without a saved
            // job, and stops the run.
            logger.error(lang.entxt("JS_6"), e);
            throw new IllegalStateException(lang.txt("JS_32"));
        }
    }

    /**
     * The job the earlier run made for the database.
     */
    private Job jobOf(UpgradeConfig uc) {
        for (Job job : AutoUpgMain.jobsTable.values()) {
            // Takes the first job whose getDbname equals the SID exactly, case included.
            if (job.getDbname().equals(uc.getSID())) {
                return job;
            }
        }
        // The message is only the SID. executeWorkFlow catches this exception and reports its own
        // failure instead.
        throw new IllegalStateException(uc.getSID());
    }
}
