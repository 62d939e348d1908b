package oracle.upgrade.commons.logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the entries of one part of the program to its log files. Each call takes the English text
 * (eng) and, where the caller has it, the text for the user (loc):
 * <ul>
 * <li>the log files (newAppender) get the English text of every entry, debug entries only in
 * debug mode;</li>
 * <li>the local (user) log files get the text for the user of info, warn and error entries;</li>
 * <li>the incident log files get warnings and errors, with their stack traces.</li>
 * </ul>
 * Built by {@link UpgLoggerBuilder}. Safe for use by several threads.
 */
public class UpgLogger {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Object LOCK = new Object();

    private final List<Path> logFiles;
    private final List<Path> localFiles;
    private final List<Path> incidentFiles;
    private final boolean debug;
    private volatile boolean stopped = false;

    UpgLogger(List<Path> logFiles, List<Path> localFiles, List<Path> incidentFiles, boolean debug) {
        this.logFiles = new ArrayList<>(logFiles);
        this.localFiles = new ArrayList<>(localFiles);
        this.incidentFiles = new ArrayList<>(incidentFiles);
        this.debug = debug;
    }

    public void info(String eng) {
        log("INFO", eng, eng, null);
    }

    public void info(String eng, String loc) {
        log("INFO", eng, loc, null);
    }

    public void info(String eng, Throwable t) {
        log("INFO", eng, eng, t);
    }

    public void debug(String eng) {
        if (debug) {
            write(logFiles, entry("DEBUG", eng, null));
        }
    }

    public void warn(String eng) {
        log("WARN", eng, eng, null);
    }

    public void warn(String eng, String loc) {
        log("WARN", eng, loc, null);
    }

    public void warn(String eng, Throwable t) {
        log("WARN", eng, eng, t);
    }

    public void warn(String eng, Throwable t, String loc) {
        log("WARN", eng, loc, t);
    }

    public void error(String eng) {
        log("ERROR", eng, eng, null);
    }

    public void error(String eng, String loc) {
        log("ERROR", eng, loc, null);
    }

    public void error(String eng, Throwable t) {
        log("ERROR", eng, eng, t);
    }

    public void error(String eng, Throwable t, String loc) {
        log("ERROR", eng, loc, t);
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Ends this logger: later entries are dropped. Files shared with other loggers stay in use by
     * them.
     */
    public void stopStageLogger() {
        stopped = true;
    }

    List<Path> getLocalFiles() {
        return localFiles;
    }

    List<Path> getIncidentFiles() {
        return incidentFiles;
    }

    private void log(String level, String eng, String loc, Throwable t) {
        write(logFiles, entry(level, eng, t));
        write(localFiles, entry(level, loc, null));
        if (!"INFO".equals(level)) {
            write(incidentFiles, entry(level, eng, t));
        }
    }

    private static String entry(String level, String text, Throwable t) {
        StringBuilder sb = new StringBuilder()
                .append(LocalDateTime.now().format(STAMP)).append(' ')
                .append(level).append(" [").append(Thread.currentThread().getName()).append("] ")
                .append(text).append(System.lineSeparator());
        if (t != null) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            sb.append(trace);
        }
        return sb.toString();
    }

    private void write(List<Path> files, String entry) {
        if (stopped) {
            return;
        }
        synchronized (LOCK) {
            for (Path file : files) {
                try {
                    Files.write(file, entry.getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException e) {
                    System.err.println(file + ": " + e.getMessage());
                }
            }
        }
    }
}
