/*
 * Builds the run's logger under the logs base and hands it to the gear, so every later link logs
 * through it. It then either clears the recovery data and stops the chain, or records in the gear
 * whether a state file exists and passes the gear on to the next link.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;

/**
 * Chain link that creates the logger of the run in the log tree made by GlobalConstants and
 * decides whether this is the first execution in that tree: it is, unless an earlier run left its
 * state file there. With -clear_recovery_data it removes that recovery data instead and ends the
 * run.
 */
public final class LoggerInitializer extends CLILink {

    private final Language lang = Language.getInstance();

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = new UpgLoggerBuilder(gear.getLogsBase())
                .newAppender("autoupgrade.log")
                .newLocalAppender("autoupgrade_user.log")
                .newIncidentAppender("autoupgrade_err.log")
                .debug(gear.isDebug())
                .create();
        // Set before anything else is logged or checked, so the gear holds the logger on both
        // paths below.
        gear.setLogger(logger);
        logger.info(lang.entxt("LOGGER_STARTED", gear.getUserConfigFile(), gear.getLogsBase()));

        if (gear.isClearRecoveryData()) {
            clearRecoveryData(gear.getConfigFilesBase(), logger);
            // Thrown after clearing, so nextLink is never reached and no further link runs.
            throw new BootStopRequest();
        }

        // The first-execution decision rests only on whether the state file exists.
        boolean firstExecution = !new File(gear.getStateFile()).exists();
        gear.setFirstExecution(firstExecution);
        logger.info(lang.entxt(firstExecution ? "FIRST_EXECUTION" : "NOT_FIRST_EXECUTION", gear.getStateFile()));
        ConfigParameter.clearValues();
        nextLink(gear);
    }

    /**
     * Removes everything under config_files (the state file, the saved settings) and keeps the
     * directory and the last job id, so the jobs of the next run get new ids and folders.
     */
    private void clearRecoveryData(String configFilesBase, UpgLogger logger) {
        Path base = Paths.get(configFilesBase);
        try (Stream<Path> files = Files.walk(base)) {
            // Files.walk lists a directory before its contents; reversing the order deletes the
            // contents first, so each directory is empty when Files.delete reaches it.
            for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                // Only the base itself and the last-job-id file directly under it are kept.
                if (!file.equals(base) && !file.equals(base.resolve(Parameters.LAST_JOB_ID.val()))) {
                    Files.delete(file);
                }
            }
        } catch (IOException e) {
            logger.error(lang.entxt("UNEXPECTED_IOERR", e.getMessage()), e);
            throw new ConfigurationError(lang.txt("UNEXPECTED_IOERR", e.getMessage()));
        }
        logger.info(lang.entxt("RECOVERY_DATA_CLEARED", configFilesBase), lang.txt("RECOVERY_DATA_CLEARED", configFilesBase));
        System.out.println(lang.txt("RECOVERY_DATA_CLEARED", configFilesBase));
    }
}
