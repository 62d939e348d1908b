package oracle.upgrade.commons.logger;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds an {@link UpgLogger} whose files live in one directory (created when missing).
 */
public class UpgLoggerBuilder {

    private final String logsBase;
    private final List<Path> logFiles = new ArrayList<>();
    private final List<Path> localFiles = new ArrayList<>();
    private final List<Path> incidentFiles = new ArrayList<>();
    private boolean debug = false;

    public UpgLoggerBuilder(String logsBase) {
        this.logsBase = logsBase;
    }

    /** Adds the log file logsBase/fileName, which gets the English text of every entry. */
    public UpgLoggerBuilder newAppender(String fileName) {
        logFiles.add(Paths.get(logsBase, fileName));
        return this;
    }

    /** Adds the user log file logsBase/fileName, which gets the text for the user. */
    public UpgLoggerBuilder newLocalAppender(String fileName) {
        localFiles.add(Paths.get(logsBase, fileName));
        return this;
    }

    /** Adds the incident log file logsBase/fileName, which gets the warnings and errors. */
    public UpgLoggerBuilder newIncidentAppender(String fileName) {
        incidentFiles.add(Paths.get(logsBase, fileName));
        return this;
    }

    /** The new logger also writes to the user log files of the given one. */
    public UpgLoggerBuilder shareLocalLoggers(UpgLogger logger) {
        localFiles.addAll(logger.getLocalFiles());
        return this;
    }

    /** The new logger also writes to the incident log files of the given one. */
    public UpgLoggerBuilder shareIncidentLoggers(UpgLogger logger) {
        incidentFiles.addAll(logger.getIncidentFiles());
        return this;
    }

    public UpgLoggerBuilder debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public UpgLogger create() {
        List<Path> all = new ArrayList<>(logFiles);
        all.addAll(localFiles);
        all.addAll(incidentFiles);
        for (Path file : all) {
            file.toAbsolutePath().getParent().toFile().mkdirs();
        }
        return new UpgLogger(logFiles, localFiles, incidentFiles, debug);
    }
}
