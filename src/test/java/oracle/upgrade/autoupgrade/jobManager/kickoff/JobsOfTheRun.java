package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.CliOption;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.links.GlobalConstants;
import oracle.upgrade.autoupgrade.config.links.LoggerInitializer;
import oracle.upgrade.autoupgrade.config.links.SettingsMaker;
import oracle.upgrade.autoupgrade.config.links.UpgradeConfigMaker;
import oracle.upgrade.autoupgrade.config.links.UserConfigFileParser;
import oracle.upgrade.autoupgrade.config.links.ZipMaker;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/** Makes the settings and the jobs of a run (ids, folders, job table) as the program's start does, running none. */
public final class JobsOfTheRun {

    private JobsOfTheRun() {
    }

    /**
     * The settings of a run of the config in the mode, built as the program's start builds them, in
     * AutoUpgMain.settings; the jobs table emptied. Gives the logger of the run.
     */
    public static UpgLogger settings(Path cfg, String mode) throws Exception {
        SettingsGear gear = new SettingsGear(CliOption.parse(new String[] {"-config", cfg.toString(), "-mode", mode}));
        CLILink chain = new GlobalConstants();
        chain.setNext(new ZipMaker()).setNext(new LoggerInitializer()).setNext(new UserConfigFileParser())
                .setNext(new UpgradeConfigMaker()).setNext(new SettingsMaker());
        chain.process(gear);
        AutoUpgMain.settings = gear.getSettings();
        AutoUpgMain.jobsTable.clear();
        return gear.getLogger();
    }

    public static void create(UpgLogger logger) {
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
        Job job = AutoUpgMain.jobsTable.values().stream().filter(j -> j.getDbname().equals(uc.getSID()))
                .findFirst().get();
        job.setStage(stage);
        return job;
    }
}
