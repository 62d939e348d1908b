/*
 * Collects what a home's own tools report. The base home, base config and base directories each
 * come from a tool in the home's bin directory, run as a child process. The release comes from the
 * running database when a validator is given, and otherwise from the sqlplus -V output. Each value
 * that cannot be found becomes "N/A", and the details are logged before they are returned.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Finds the directories and the release of an Oracle home through the home's own tools (orabase,
 * orabasehome, orabaseconfig, sqlplus -V), or the release from its database when one is given.
 */
public final class OracleHomeValidator {

    private static final String NA = "N/A";
    private final Language lang = Language.getInstance();
    private final String oracleHome;
    private final String dbName;
    private final UpgradeConfigDBValidator dbValidator;
    private final UpgLogger logger;

    /**
     * @param oracleHome home to look at
     * @param dbName database the home serves, for the log
     * @param dbValidator the database running in this home, or null to read the release of the home
     * @param logger logger of the run
     */
    public OracleHomeValidator(String oracleHome, String dbName, UpgradeConfigDBValidator dbValidator, UpgLogger logger) {
        this.oracleHome = oracleHome;
        this.dbName = dbName;
        this.dbValidator = dbValidator;
        this.logger = logger;
    }

    /**
     * @return what the tools of the home answered; "N/A" for each value not found
     */
    public OHDetails runAllUtilities() {
        // A null from the database, as when its query fails, also falls back to sqlplus -V.
        String version = dbValidator != null ? dbValidator.findVersion() : null;
        if (version == null) {
            // Finds the first number with at least one dot, e.g. "1.2.3" in "x 1.2.3 y". A plain
            // "7" does not match, nor does "N/A" from a failed run, and both leave the release as
            // "N/A".
            Matcher m = Pattern.compile("\\d+(\\.\\d+)+").matcher(run("sqlplus", "-V"));
            version = m.find() ? m.group() : null;
        }
        // At most four child processes run per call, and three when the database gave the release.
        OHDetails details = new OHDetails(run("orabasehome"), run("orabaseconfig"), run("orabase"),
                version == null ? NA : version);
        logger.info(lang.entxt("OHV_DETAILS", oracleHome, dbName, details));
        return details;
    }

    /**
     * Runs a tool of the home's bin directory.
     * @return its first line of output, or "N/A" when it cannot run or fails
     */
    private String run(String tool, String... args) {
        // No process is started when the home is unknown.
        if (oracleHome == null || oracleHome.equals(NA)) {
            return NA;
        }
        List<String> cmd = new ArrayList<>();
        cmd.add(oracleHome + File.separator + "bin" + File.separator + tool);
        Collections.addAll(cmd, args);
        ExecuteProcess.ProcessResult result = new ExecuteProcess(ExecutionEnv.getOracleHomeOnlyEnv(oracleHome), logger)
                .doCmds(cmd, null, null, true);
        String output = result.getRawOutput().trim();
        // A tool that fails, or that prints nothing, counts as not found.
        if (!result.wasSuccessful() || output.isEmpty()) {
            return NA;
        }
        // Any kind of line break ends the first line, so output of "a", a line break and "b" gives
        // "a".
        return output.split("\\R")[0].trim();
    }

    /**
     * What was found of a home: its base home (differs from the home when it is read-only), base
     * config, base and release.
     */
    public static final class OHDetails {
        private final String oraBaseHome;
        private final String oraBaseConfig;
        private final String oraBase;
        private final String oraVersion;

        /**
         * Package-private, so only code of this package creates details; every field is final.
         */
        OHDetails(String oraBaseHome, String oraBaseConfig, String oraBase, String oraVersion) {
            this.oraBaseHome = oraBaseHome;
            this.oraBaseConfig = oraBaseConfig;
            this.oraBase = oraBase;
            this.oraVersion = oraVersion;
        }

        public String getOraBaseHome() {
            return oraBaseHome;
        }

        public String getOraBaseConfig() {
            return oraBaseConfig;
        }

        public String getOraBase() {
            return oraBase;
        }

        public String getOraVersion() {
            return oraVersion;
        }

        @Override
        public String toString() {
            return "orabasehome=" + oraBaseHome + " orabaseconfig=" + oraBaseConfig + " orabase=" + oraBase
                    + " version=" + oraVersion;
        }
    }
}
