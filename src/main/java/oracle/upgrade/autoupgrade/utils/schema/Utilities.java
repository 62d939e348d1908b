/*
 * Groups job helpers. The static createLogger builds a job's logger with three appenders in the
 * job directory. An instance wraps a logger for reading and writing whole UTF-8 text files. The
 * file helpers log a warning and then throw UpgException with the same English text, so a caller
 * gets both a log entry and an exception.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Helpers for the jobs of a run.
 */
public final class Utilities {

    private Utilities() {
    }

    /**
     * The logger of a job, in the job's directory: autoupgrade_[yyyyMMdd].log with every entry,
     * autoupgrade_[yyyyMMdd]_user.log with the user's texts and autoupgrade_err.log with the
     * warnings and errors. The job's start time must be set.
     */
    public static UpgLogger createLogger(Job job, UpgradeConfig uc) {
        // The extension comes from the job, which is why its start time must be set first.
        String prefix = "autoupgrade_" + job.getLogExtension();
        return new UpgLoggerBuilder(uc.path(Directories.JOB_DIRECTORY.name()))
                .newAppender(prefix + ".log")
                .newLocalAppender(prefix + "_user.log")
                .newIncidentAppender("autoupgrade_err.log")
                .debug(AutoUpgMain.settings.isDebug())
                .create();
    }

    private static final Language lang = Language.getInstance();
    private UpgLogger logger;

    /** An instance for the file helpers below, logging to the logger given. */
    public Utilities(UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * @return the lines of a text file
     * @throws UpgException when the file cannot be read
     */
    public List<String> autoReadFileToAry(String fileName) throws UpgException {
        try {
            // Bytes that are not valid UTF-8 raise an IOException here too, so they take the same
            // warning-and-throw path as a missing file.
            return Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn(lang.entxt("ERROR_READING_FILE", fileName, e.getMessage()),
                    lang.txt("ERROR_READING_FILE", fileName, e.getMessage()));
            // The new exception carries only the message, not the original IOException as its
            // cause.
            throw new UpgException(lang.entxt("ERROR_READING_FILE", fileName, e.getMessage()));
        }
    }

    /**
     * Writes the lines to a text file, one element a line, replacing the file.
     * @throws UpgException when the file cannot be written
     */
    public void autoWriteAryToFile(List<String> lines, String fileName) throws UpgException {
        try {
            // With no options given, the file is created or truncated; a missing parent folder is
            // not created and ends in the catch.
            Files.write(Paths.get(fileName), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn(lang.entxt("ERROR_WRITING_FILE", fileName, e.getMessage()),
                    lang.txt("ERROR_WRITING_FILE", fileName, e.getMessage()));
            throw new UpgException(lang.entxt("ERROR_WRITING_FILE", fileName, e.getMessage()));
        }
    }
}
