/*
 * Gives job-bound classes access to their job and helpers that record progress on it. The job is
 * looked up by id in AutoUpgMain.jobsTable on every call, so these classes share the live Job
 * object instead of keeping a copy. Changes to stage, status, operation and context go through
 * JobsMonitor.record. Message and detail updates are set on the job directly, and each update
 * refreshes the job's pulse.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.util.Optional;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Base of the classes that work for one job: they reach the shared Job of their job id in
 * AutoUpgMain.jobsTable and record their progress on it.
 */
public abstract class BackBone {

    /**
     * Stays 0 until setJobId is called, so a subclass must set it before using any helper.
     */
    private int jobId;

    protected void setJobId(int jobId) {
        this.jobId = jobId;
    }

    /**
     * The live job of this id, as the console and the job manager see it.
     */
    public Job getJob() {
        return AutoUpgMain.jobsTable.get(jobId);
    }

    /**
     * Refreshes the time of the job's last update.
     */
    protected void pulse() {
        getJob().pulse();
    }

    /**
     * Moves the job to a stage and starts the stage's mark; the jobs table is saved.
     */
    protected void updateStage(Stage stage) {
        Job job = getJob();
        // The setters run together inside one record call, which keeps the stage and its start
        // mark from being seen apart.
        JobsMonitor.record(() -> {
            job.setStage(stage);
            job.setStartMark(stage);
            job.pulse();
        });
    }

    /**
     * Sets stage, operation, status and message at once; a FINISHED status ends the stage's mark.
     * The jobs table is saved.
     */
    protected void updateAllFields(Stage stage, Operation operation, Status status, String message) {
        Job job = getJob();
        JobsMonitor.record(() -> {
            job.setStage(stage);
            job.setOperation(operation);
            job.setStatus(status);
            job.setMessage(message);
            // Only FINISHED ends the mark; any other status leaves the stage's mark open.
            if (status == Status.FINISHED) {
                job.setEndMark(stage);
            }
            job.pulse();
        });
    }

    protected void updateMessage(String message) {
        // This does not go through JobsMonitor.record, unlike the stage and status updates.
        getJob().setMessage(message);
        pulse();
    }

    protected void updateDetails(String details) {
        getJob().setDetails(details);
        pulse();
    }

    protected Optional<String> getJobContext(String key) {
        return getJob().getJobContext(key);
    }

    /**
     * Adds to the job's context through the monitor, so no save reads the context meanwhile.
     */
    protected void addJobContext(String key, String value) {
        JobsMonitor.record(() -> getJob().addJobContext(key, value));
    }
}
