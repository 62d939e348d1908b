/*
 * Jobs change either through record, which applies the change and writes the whole table, or
 * through a direct call to saveJobsTable. Both hold the class lock, so two writes never overlap.
 * The state file is the Java serialization of a LinkedHashMap from job id to Job, and
 * loadJobsTable reads back exactly that, so Job must stay serializable and compatible between
 * runs.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Tells what the recorded state of a job says about it, and keeps that state: the jobs table is
 * saved in the state file as the jobs move on, so that a later run of the same configuration
 * finds where each job stopped.
 */
public final class JobsMonitor {

    private static final Language lang = Language.getInstance();

    private JobsMonitor() {
    }

    /**
     * True when the job ran to its end: the dispatcher records the end time only when every
     * stage of the job finished.
     */
    public static boolean checkForSuccessfulJob(Job job) {
        // A FINISHED status is not enough on its own: without an end time the job counts as
        // unfinished, and ResumeExecutionFlow dispatches it again.
        return job.getStatus() == Status.FINISHED && job.getEndTime() != null;
    }

    /**
     * Applies a change to the jobs and saves the jobs table, one change at a time, so that no
     * job is written while another thread changes it.
     */
    public static synchronized void record(Runnable change) {
        // The change runs under the same lock as the save, so the table written always includes
        // it. An exception thrown by the change skips the save.
        change.run();
        saveJobsTable();
    }

    /**
     * Writes the jobs table into the state file of the run. It is written beside the file first
     * and then moved over it, so a run stopped while writing leaves the last whole table. A
     * failure is logged, and the jobs go on.
     */
    public static synchronized void saveJobsTable() {
        Path stateFile = Paths.get(AutoUpgMain.settings.getStateFile());
        Path part = Paths.get(stateFile + ".part");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(part.toFile()))) {
            // The table is copied into a new map before writing, so serialization walks the copy,
            // not the shared map. The Job objects themselves are not copied.
            out.writeObject(new LinkedHashMap<>(AutoUpgMain.jobsTable));
            out.close();
            // The partial file replaces the state file in one move. A file system that cannot move
            // atomically throws, and that ends in the catch like any other write error.
            Files.move(part, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            AutoUpgMain.settings.getLogger().warn(lang.entxt("ERROR_WRITING_FILE", stateFile, e.getMessage()), e,
                    lang.txt("ERROR_WRITING_FILE", stateFile, e.getMessage()));
        }
    }

    /**
     * Reads the jobs table an earlier run saved in the state file.
     */
    @SuppressWarnings("unchecked")
    public static Map<Integer, Job> loadJobsTable() throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(AutoUpgMain.settings.getStateFile()))) {
            // A missing or unreadable state file throws IOException to the caller.
            return (Map<Integer, Job>) in.readObject();
        }
    }
}
