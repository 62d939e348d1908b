/*
 * Checks single values of the config file against fixed rules and the file system, with no
 * database connection. Most methods return true or a normalized value and log a failure through
 * the run's logger; only validateYesNoValue throws. The private given helper, with the N/A marker,
 * decides throughout whether a value was supplied, so several checks pass an absent value and the
 * find methods fall back to the details of the target home.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UserAction;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Checks of the values of the config file that need no database.
 */
public final class UpgradeConfigValidator {

    private static final String NA = "N/A";
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;

    /**
     * @param logger logger of the run
     * @param mode deploy mode; no check here depends on it
     */
    public UpgradeConfigValidator(UpgLogger logger, DeployMode mode) {
        this.logger = logger;
    }

    /**
     * A user action is a readable script; one ending in ".sql" runs in the database, any other in
     * the operating system. "N/A" is no action, which is valid.
     */
    public UserAction validateAction(String value) {
        // Null, blank or exactly N/A all give the same no-action result, built as valid.
        if (value == null || value.trim().isEmpty() || value.equals(NA)) {
            return new UserAction(NA, UserAction.Type.NONE, true);
        }
        String script = value.trim();
        // The suffix test ignores case, so post.SQL is a SQL action, while post.sh or a name with
        // no suffix is a shell one.
        UserAction.Type type = script.toLowerCase(Locale.ENGLISH).endsWith(".sql") ? UserAction.Type.SQL
                : UserAction.Type.SHELL;
        // Readability is checked now on the trimmed path, and a relative path resolves against the
        // working directory; an unreadable script gives an action flagged not valid, not an error.
        return new UserAction(script, type, new File(script).canRead());
    }

    /**
     * @param allowNoSid true when the SID may be left out
     * @return true when the home and, unless allowed otherwise, the SID are given
     */
    public boolean validateOHSid(String oracleHome, String sid, boolean allowNoSid) {
        // The home is always required and the SID only when allowNoSid is false, e.g. a home with
        // a null SID passes only with allowNoSid true.
        boolean valid = given(oracleHome) && (allowNoSid || given(sid));
        if (!valid) {
            logger.error(lang.entxt("INVALID_VALUE", "ORACLE_HOME/ORACLE_SID", oracleHome + "/" + sid));
        }
        return valid;
    }

    /** A TNS admin directory, when given, must hold a readable tnsnames.ora. */
    public boolean validateTNSFile(String dir, String paramName) {
        return validateAdminFile(dir, paramName, "tnsnames.ora");
    }

    /** An LDAP admin directory, when given, must hold a readable ldap.ora. */
    public boolean validateLDAPFile(String dir, String paramName) {
        return validateAdminFile(dir, paramName, "ldap.ora");
    }

    private boolean validateAdminFile(String dir, String paramName, String fileName) {
        if (!given(dir)) {
            return true;
        }
        // The && skips the file check when the directory check fails; the file is looked for
        // directly in dir, e.g. dir/tnsnames.ora.
        return Utilities.validateDirectory(dir, paramName, logger)
                && Utilities.checkFile(dir + File.separator + fileName, paramName, logger);
    }

    /**
     * @return the target_base given, else the base of the target home, else null
     */
    public String findTargetBase(String targetHome, OracleHomeValidator.OHDetails targetDetails, String dbName,
                                 String sid, String targetBaseValue) {
        if (given(targetBaseValue)) {
            return targetBaseValue;
        }
        String base = targetDetails.getOraBase();
        logger.info(lang.entxt("UCV_TARGET_BASE", dbName, sid, targetHome, base));
        // A base the home reports as N/A becomes null, so callers get null both when it is unknown
        // and when it is missing.
        return base.equals(NA) ? null : base;
    }

    /**
     * @return "YES" or "NO" whatever the case given
     * @throws ConfigurationError when the value is neither
     */
    public String validateYesNoValue(String fullKey, String value) {
        // Null becomes an empty string, so it fails the check below instead of throwing
        // NullPointerException; spaces and case are dropped, so " yes " returns YES.
        String upper = value == null ? "" : value.trim().toUpperCase(Locale.ENGLISH);
        if (!upper.equals("YES") && !upper.equals("NO")) {
            logger.error(lang.entxt("INVALID_VALUE", fullKey, value), lang.txt("INVALID_VALUE", fullKey, value));
            throw new ConfigurationError(lang.txt("INVALID_VALUE", fullKey, value));
        }
        return upper;
    }

    /**
     * @return true for a non-CDB going to a release of 20 or later, which has no non-CDBs
     */
    public boolean isNCdb20(String targetVersion, String isCDB) {
        // Only a case-insensitive NO counts as a non-CDB; YES or any other text gives false.
        return isCDB.equalsIgnoreCase("NO") && Utilities.getMajorVersion(targetVersion) >= 20;
    }

    /**
     * @return the target_version given, else the release of the target home ("N/A" if unknown)
     */
    public String findTargetVersion(String value, OracleHomeValidator.OHDetails targetDetails, String sid) {
        if (given(value)) {
            return value;
        }
        // The home's release is returned as is, even N/A, which validateTargetVersion would reject
        // since it is not digits.
        logger.info(lang.entxt("UCV_TARGET_VERSION", sid, targetDetails.getOraVersion()));
        return targetDetails.getOraVersion();
    }

    /** A release is numbers separated by dots, e.g. 19, 19.3 or 19.3.0.0.0. */
    public boolean validateTargetVersion(String version) {
        // One to six dot-separated groups of digits: 19.3.0.0.0 has five groups and matches, while
        // 19.a or a trailing dot does not.
        return version.matches("\\d+(\\.\\d+){0,5}");
    }

    /** A PDB name starts with a letter and holds up to 30 letters, digits, "_", "$" or "#". */
    public boolean validateTargetPdbName(String name) {
        // One letter plus up to 29 more characters gives at most 30; a name starting with a digit
        // or holding "-" fails.
        return name.matches("[A-Za-z][A-Za-z0-9_$#]{0,29}");
    }

    /**
     * @return true for "NOW", a "dd/MM/yyyy HH:mm:ss" date or an expression of
     *         ConfigUtils.startTimePattern
     */
    public boolean validateStartTime(String startTime) {
        // NOW in any case and the pattern are accepted first and without logging; find() accepts
        // the pattern anywhere in the text, not only as the whole value.
        if (startTime.equalsIgnoreCase("NOW") || ConfigUtils.startTimePattern().matcher(startTime).find()) {
            return true;
        }
        try {
            // Only text no earlier form accepts is parsed here, and only a failure of this last
            // form is logged.
            LocalDateTime.parse(startTime, DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
            return true;
        } catch (DateTimeParseException e) {
            logger.error(lang.entxt("INVALID_VALUE", "start_time", startTime));
            return false;
        }
    }

    /** A checklist, when given, must be a readable file. */
    public boolean validateCheckListFile(String file) {
        return Utilities.checkFile(file, "checklist", logger);
    }

    /** A custom environment, when given, is "NAME=value" pairs separated by commas. */
    public boolean validateCustomEnv(String env) {
        return !given(env) || ExecutionEnv.getParameterPattern().matcher(env).matches();
    }

    private static boolean given(String value) {
        // Not given means null, blank after trimming, or exactly N/A with no surrounding spaces.
        return value != null && !value.trim().isEmpty() && !value.equals(NA);
    }
}
