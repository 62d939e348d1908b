/*
 * Lets tests reach the state the program's start leaves: parsed settings in AutoUpgMain.settings
 * and jobs in AutoUpgMain.jobsTable, with nothing executed. First call settings, or create(cfg,
 * mode), which does both steps; then at picks one database's job and sets its stage. Both are
 * static and shared, so each call replaces what an earlier test left.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.CliOption;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/** Makes the settings and the jobs of a run (ids, folders, job table) as the program's start does, running none. */
public final class JobsOfTheRun {

    private JobsOfTheRun() {
    }

    /**
     * The settings of a run of the config in the mode, built by the program's start (AutoUpgMain.loadSettings)
     * into AutoUpgMain.settings; the jobs table emptied. Gives the logger of the run.
     */
    public static UpgLogger settings(Path cfg, String mode) throws Exception {
        // The config and mode are passed as -config and -mode command-line arguments, so
        // loadSettings parses them exactly as it would for a real launch.
        AutoUpgMain.settings = AutoUpgMain.loadSettings(
                CliOption.parse(new String[] {"-config", cfg.toString(), "-mode", mode}));
        // The table is static; clearing it keeps jobs from an earlier test from being counted or
        // found by at.
        AutoUpgMain.jobsTable.clear();
        return AutoUpgMain.settings.getLogger();
    }

    public static void create(UpgLogger logger) {
        // The scheduler is shut down in finally, so the job tasks the flow schedules never start,
        // even when the flow throws.
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
        try {
            new FirstExecutionFlow(logger, scheduler, new HashMap<>()).executeWorkFlow();
        } finally {
            scheduler.shutdownNow();
        }
    }

    /** The settings and the jobs of a run of the config in the mode. */
    public static void create(Path cfg, String mode) throws Exception {
        create(settings(cfg, mode));
    }

    /** The job of the database of uc, put at the stage. */
    public static Job at(Stage stage, UpgradeConfig uc) {
        // get throws NoSuchElementException when no job's database name equals the config's SID.
        Job job = AutoUpgMain.jobsTable.values().stream().filter(j -> j.getDbname().equals(uc.getSID()))
                .findFirst().get();
        // The stage is set on the Job object held in jobsTable, so anything reading the table sees
        // the new stage.
        job.setStage(stage);
        return job;
    }
}
