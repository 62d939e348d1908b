/*
 * Subclasses implement executeWorkFlow and use the shared steps, which depend on each other:
 * createDirTree reads the paths that addPaths registers, and calculateJobId reads the file that
 * saveJobId writes. The id file and the state are kept under the configuration files base, one set
 * per log tree. saveJobData enters a job in AutoUpgMain.jobsTable and saves the table at once, so
 * the job is recorded before any of its work runs.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.ConfigUtils;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * A way of starting the jobs of a run. Holds the steps every flow shares: numbering the jobs,
 * laying out their directories and keeping the run's state under the config files directory.
 */
abstract class AbstractFlow {

    /** Job ids start here in a new log tree. */
    static final int FIRST_JOB_ID = 100;
    /** The last job id given, kept so later runs in the same log tree go on from it. */
    static final String JOB_ID_FILE = Parameters.LAST_JOB_ID.val();

    final UpgLogger logger;

    AbstractFlow(UpgLogger logger) {
        this.logger = logger;
    }

    abstract void executeWorkFlow();

    /**
     * The next job id: one above the last id saved in this log tree and above every job known.
     */
    int calculateJobId() throws IOException {
        // Starting at 99 makes the first id of a new tree 100. Example: the id file holds 105 and
        // the table has jobs 100 and 107; last becomes 107, and 108 is returned.
        int last = FIRST_JOB_ID - 1;
        Path idFile = configFile(JOB_ID_FILE);
        if (Files.exists(idFile)) {
            // The file is read as UTF-8 and trimmed. Content that is not an integer throws
            // NumberFormatException, not IOException.
            last = Integer.parseInt(new String(Files.readAllBytes(idFile), StandardCharsets.UTF_8).trim());
        }
        for (Integer id : AutoUpgMain.jobsTable.keySet()) {
            last = Math.max(last, id);
        }
        return last + 1;
    }

    /**
     * Registers the directories of the job: the job's own folder under the database's log
     * directory, one folder per stage in it, the temp folder the database's jobs share, and the
     * status folder of the run.
     */
    void addPaths(UpgradeConfig uc, int jobId) {
        // Example: log dir /logs/db1 and job 101 give /logs/db1/101 for JOB_DIRECTORY and
        // /logs/db1/temp for TEMP_DIR.
        String jobDir = uc.getLogDir() + File.separator + jobId;
        for (Directories dir : Directories.values()) {
            String path;
            switch (dir) {
                case JOB_DIRECTORY:
                    path = jobDir;
                    break;
                case TEMP_DIR:
                    path = uc.getLogDir() + File.separator + "temp";
                    break;
                case STATUS_DIR:
                    path = AutoUpgMain.settings.getAutoUpgLogs() + File.separator + "status";
                    break;
                default:
                    // PRECHECKS_DIR gives <job>/prechecks
                    path = jobDir + File.separator + dir.name().replace("_DIR", "").toLowerCase();
            }
            uc.addPath(dir.name(), path);
        }
    }

    /**
     * Enters the job of a database in the jobs table, at the SETUP stage, and saves the table.
     */
    void saveJobData(int jobId, UpgradeConfig uc) throws IOException {
        // ResumeExecutionFlow finds a job by comparing its getDbname with the SID, which is the
        // value passed here.
        Job job = new Job(jobId, uc.getSID());
        job.setStage(Stage.SETUP);
        job.setOperation(Operation.EXECUTING);
        job.setStatus(Status.RUNNING);
        job.initializeMarks();
        AutoUpgMain.jobsTable.put(jobId, job);
        // Saving at once means a run stopped after this point still finds the job at SETUP on the
        // next run.
        JobsMonitor.saveJobsTable();
    }

    /**
     * Creates every directory registered for the job.
     */
    void createDirTree(UpgradeConfig uc) throws IOException {
        for (Directories dir : Directories.values()) {
            // addPaths must run first, because every Directories value is looked up through
            // uc.path. A folder that already exists is no error.
            Files.createDirectories(Paths.get(uc.path(dir.name())));
        }
    }

    void saveJobId(int jobId) throws IOException {
        // Overwrites the file with the plain number, which calculateJobId reads back on a later
        // run.
        Files.write(configFile(JOB_ID_FILE), String.valueOf(jobId).getBytes(StandardCharsets.UTF_8));
    }

    void saveSettings() {
        ConfigUtils.saveSettings(AutoUpgMain.settings);
    }

    private static Path configFile(String name) {
        return Paths.get(AutoUpgMain.settings.getConfigFilesBase(), name);
    }
}
