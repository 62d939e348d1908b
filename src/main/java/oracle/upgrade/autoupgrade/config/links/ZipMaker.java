/*
 * When zip mode is on, gathers the config file, the logs base, each database's log directory and
 * its alert log, hands them to TracesPredator to write one zip, then throws BootStopRequest to end
 * the run. Without zip mode it only passes control on. parsePrefix reads the config file itself
 * and collects prefixes with the same sid-line scan as the config parser. It also maps each SID to
 * its log directory and its source home. addPathSID then picks all SIDs or the requested ones, and
 * getAlertLogPath runs orabase under each SID's source home to find its alert log.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.collector.TracesPredator;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;

public class ZipMaker extends CLILink {

    private final Language lang = Language.getInstance();
    private final List<String> allFinalPaths = new ArrayList<>();
    private FileParser parser = null;
    private final List<String> allPrefixes = new ArrayList<>();
    /**
     * Maps a SID to its log directory with the SID appended. If a SID appears under two prefixes,
     * the later prefix's entry replaces the earlier one.
     */
    private final Map<String, String> allSIDPath = new HashMap<>();
    /**
     * Maps a SID to its source home as read from the file; the value is null when the prefix sets
     * none, which getAlertLogPath rejects.
     */
    private final Map<String, String> sidSO = new HashMap<>();
    /**
     * Names and paths passed to TracesPredator together with the path list: each SID log
     * directory, each relative trace path, the config file name and "cfgtoollogs".
     */
    private final Set<String> exclusiveList = new HashSet<>();

    @Override
    public void process(SettingsGear gear) {
        if (gear.isDebug()) {
            System.err.println(this.getClass().getName());
        }

        if (!gear.isZip()) {
            nextLink(gear);
            return;
        }

        // The zip goes into the requested destination, under a name from getZipName.
        String zipDestination = gear.getZipDestination() + Constants.FILE_SEP + getZipName();
        parsePrefix(gear);
        addPathSID(gear);
        allFinalPaths.add(gear.getUserConfigFile()); // Adding Config file to List;
        allFinalPaths.add(gear.getLogsBase()); // Adding Output folder to List;
        // Only the config file's bare name, the part after the last separator, goes into the set.
        exclusiveList.add(gear.getUserConfigFile().substring(gear.getUserConfigFile().lastIndexOf(Constants.FILE_SEP) + 1));
        exclusiveList.add("cfgtoollogs");

        TracesPredator tracesPredator = new TracesPredator(allFinalPaths, zipDestination, false, exclusiveList);
        tracesPredator.generateZip();

        // Thrown even after a successful zip, so no later link in the chain runs.
        throw new BootStopRequest();
    }

    /**
     * Adds the alert log of the given SID, located through orabase of its source home.
     *
     * @param sid
     */
    private void getAlertLogPath(String sid) {
        boolean isWindows = Constants.IS_WINDOWS;
        ProcessBuilder processBuilder = new ProcessBuilder();
        // Windows exposes the search path under the key "Path", other systems under "PATH".
        String PATH = isWindows ? processBuilder.environment().get("Path") : processBuilder.environment().get("PATH");

        // Relative trace path diag/rdbms/<sid>/<sid>/trace, later joined to the orabase output.
        String alertPath = "diag" + Constants.FILE_SEP + "rdbms" + Constants.FILE_SEP + sid + Constants.FILE_SEP + sid + Constants.FILE_SEP + "trace";

        if (sidSO.get(sid) != null) {
            String sidSourceHome = sidSO.get(sid);
            processBuilder.environment().put("ORACLE_HOME", sidSourceHome);
            processBuilder.environment().put("ORACLE_SID", sid);
            // Putting the source home's bin directory first makes orabase resolve from that home,
            // with Constants.DIR_SEP joining it to the old path.
            processBuilder.environment().put("PATH", sidSourceHome + Constants.FILE_SEP + "bin" + Constants.DIR_SEP + PATH);

            if (isWindows) {
                // On Windows the command prints only orabase, and the trace path is appended in
                // Java afterwards.
                processBuilder.command(Constants.WINDOWS_CMD_PTH, "/C", "orabase");
            } else {
                // the alert path is passed as a positional argument so it is never parsed by the shell
                processBuilder.command("bash", "-c", "echo \"$(orabase)\"" + File.separator + "\"$1\"", "bash", alertPath);
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(processBuilder.start().getInputStream()));
                try {
                    StringBuilder output = new StringBuilder();
                    String line;
                    // Output lines are joined with no separator, so a single-line orabase result
                    // is expected.
                    while ((line = reader.readLine()) != null) {
                        output.append(line);
                    }
                    if (isWindows) {
                        output = new StringBuilder(output.append(File.separator)
                                .append(alertPath).toString().replaceAll("\\n", ""));
                    } else {
                        // For example, bash prints "/u01/app/oracle/diag/rdbms/orcl/orcl/trace",
                        // and the next line adds "/alert_orcl.log" to it.
                        output = new StringBuilder(output.toString().replaceAll(System.lineSeparator(), ""));
                    }
                    allFinalPaths.add(output.append(File.separator).append("alert_").append(sid).append(".log").toString());
                    exclusiveList.add(alertPath);
                } catch (Throwable error) {
                    try {
                        reader.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                throw new ConfigurationError(lang.txt("UNEXPECTED_IOERR", e.getMessage()));
            }
        } else {
            throw new ConfigurationError(lang.txt("ZIP_INVALID_SOURCE", sid));
        }
    }

    /**
     * Adds the log directories of the requested SIDs, or of all SIDs when none is requested.
     *
     * @param gear
     */
    private void addPathSID(SettingsGear gear) {
        // No SIDs requested means every SID in the file; the HashMap gives no fixed order.
        if (gear.getSID().isEmpty()) {
            for (Map.Entry<String, String> sid : allSIDPath.entrySet()) {
                getAlertLogPath(sid.getKey());
                allFinalPaths.add(sid.getValue());
            }
        } else {
            // Duplicates are dropped first. An unknown SID throws at once, so no zip is made even
            // if earlier SIDs were valid.
            Set<String> noDuplicateSID = new HashSet<>(gear.getSID());
            for (String specificSID : noDuplicateSID) {
                if (allSIDPath.containsKey(specificSID)) {
                    getAlertLogPath(specificSID);
                    allFinalPaths.add(allSIDPath.get(specificSID));
                } else {
                    throw new ConfigurationError(lang.txt("ZIP_INCORRECT_SID", specificSID));
                }
            }
        }
    }

    /**
     * Reads the config file and collects the log directory and source home of each SID.
     *
     * @param gear
     */
    private void parsePrefix(SettingsGear gear) {
        // parser is needed in the findDuplicateEntries() method
        try {
            // The file is read afresh here, independent of the parser held by the gear.
            parser = FileParser.newInstance(gear.getUserConfigFile());
        } catch (IOException e) {
            throw new ConfigurationError(lang.txt("UCF_INV_FILE", gear.getUserConfigFile()));
        }
        // this method reads parser, we get the allPrefixes list; a repeated prefix stops the zip
        // as it stops the config parser
        if (findDuplicateEntries()) {
            throw new ConfigurationError(lang.txt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()));
        }
        for (String prefix : allPrefixes) {
            // For each prefix the log directory comes from parameterizedCheck and then gets the
            // SID appended through currentPathSID.
            String autoupg_log_dir = gear.getGlobalLogsBase();
            String sid = parser.getPropertyValue(prefix, ConfigParameters.sid.getName());
            String source_home = parser.getPropertyValue(prefix, ConfigParameters.sourceHome.getName());
            String log_dir = parameterizedCheck(parser.getPropertyValue(prefix, ConfigParameters.logsDirectory.getName()), autoupg_log_dir);
            String currentPathSID = currentPathSID(log_dir, autoupg_log_dir, sid);

            allSIDPath.put(sid, currentPathSID);
            sidSO.put(sid, source_home);

            exclusiveList.add(currentPathSID);
        }
    }

    /**
     * Unlike the config parser, this checks for the key as a plain substring. For example, base
     * "/logs" and value "K:db" give "/logs/db", and a missing value falls back to the trimmed
     * base.
     */
    public String parameterizedCheck(String log_dir, String autoupg_log_dir) {
        if (log_dir == null) {
            return autoupg_log_dir.trim();
        }
        if (log_dir.contains(ConfigParameters.autoUpgLogDir.getGlobalKey())) {
            String[] value = log_dir.split(":", 2);
            String finalValue = value.length == 1 ? "" : value[1];
            return (autoupg_log_dir + File.separator + finalValue.trim()).trim();
        }
        return log_dir.trim();
    }

    /**
     * Appends the trimmed SID and adds a separator only when one is missing, so "/logs/" and
     * "/logs" both give "/logs/orcl".
     */
    public String currentPathSID(String log_dir, String autoupg_log_dir, String sid) {
        String trimSID = sid.trim();
        if (log_dir == null) {
            return autoupg_log_dir.endsWith(File.separator) ? autoupg_log_dir + trimSID : autoupg_log_dir + File.separator + trimSID;
        }
        return log_dir.endsWith(File.separator) ? log_dir + trimSID : log_dir + File.separator + trimSID;
    }

    /**
     * AUPG_<DATETIME>.zip
     *
     * @return ZIP name
     */
    private String getZipName() {
        final String AUPG = "AUPG_";
        final String zipExt = ".zip";
        // The pattern has no seconds, so the millisecond field is what tells apart zips made
        // within the same minute.
        String date = new SimpleDateFormat("yyMMdd_HHmm_SSS").format(new Date());
        return String.join("", AUPG, date, zipExt);
    }

    /**
     * This method identifies the duplicate entries of "sid" parameter in the
     * config file.
     *
     * @return TRUE if duplicated (error condition)
     */
    private boolean findDuplicateEntries() {
        // Same scan as the config parser's. Prefixes are kept in file order, and the scan stops at
        // the first repeat.
        for (String line : parser.getLines()) {
            if (line.equals("") || line.startsWith("#") || !line.contains(".")) {
                continue;
            }
            String prefix = line.substring(0, line.indexOf("."));
            // we count on sid to make sure we are processing only one time
            if (!line.contains(ConfigParameters.sid.getName() + "=")) {
                continue;
            }
            if (allPrefixes.contains(prefix)) {
                // Reported on standard error rather than a logger, and the scan stops at this
                // first repeat.
                System.err.println(lang.txt("CONFIG_DUPLICATE_PREFIX", prefix));
                return true;
            }
            allPrefixes.add(prefix);
        }
        return false;
    }
}
