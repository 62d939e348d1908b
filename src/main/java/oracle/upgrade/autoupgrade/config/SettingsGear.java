/*
 * A mutable carrier passed through every link of the configuration chain. The constructor fixes
 * what comes straight from the command line (-zip, -clear_recovery_data, -config_values, -mode),
 * and the links fill the other fields through setters as they run, each relying on what earlier
 * links set. SettingsBuilder reads the gathered values from here, and the finished Settings is
 * stored here for AutoUpgMain.loadSettings to return.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

import org.apache.commons.cli.CommandLine;

/**
 * The values gathered by the chain of CLILinks, from the command line to the upgrade
 * configurations; SettingsBuilder turns them into the Settings of the run.
 */
public final class SettingsGear {

    /**
     * The parsed command line, kept for links that read options beyond those the constructor takes
     * out.
     */
    private final CommandLine optionsList;
    private final boolean zip;
    private final boolean clearRecoveryData;
    private final String configValues;
    private final DeployMode deployMode;
    private boolean debug = false;
    /**
     * Null until a link sets it with setLogger; SettingsBuilder and later links read it from here.
     */
    private UpgLogger logger;
    /**
     * Starts true and changes only through setFirstExecution.
     */
    private boolean firstExecution = true;
    private List<String> sid = Collections.emptyList();
    private String zipDestination;
    private String logsBase;
    private String userConfigFile;
    private String globalLogsBase;
    private String configFilesBase;
    private FileParser configFileParser;
    private String internalConfigFile;
    private String stateFile;
    private String lockFile;
    private String sqlFileDir;
    /**
     * Starts as an empty list; setUpgradeConfigs replaces it with the caller's own list, and
     * getUpgradeConfigs returns that same list, so changes made through either one are shared.
     */
    private List<UpgradeConfig> upgradeConfigs = new ArrayList<>();
    private UserAction beforeAction;
    private UserAction afterAction;
    private Settings settings;

    /**
     * @param optionsList the command line as StrictParser accepted it
     */
    public SettingsGear(CommandLine optionsList) {
        this.optionsList = optionsList;
        // These values are final, so links cannot change them after the command line is read.
        this.zip = optionsList.hasOption(CliOption.ZIP.val());
        this.clearRecoveryData = optionsList.hasOption(CliOption.CLEAR_RECOVERY_DATA.val());
        this.configValues = optionsList.getOptionValue(CliOption.CONFIG_VALUES.val());
        String mode = optionsList.getOptionValue(CliOption.MODE.val());
        // The value is upper-cased with the English locale before valueOf, so "deploy" gives
        // DEPLOY; a name that is no DeployMode constant makes valueOf throw
        // IllegalArgumentException.
        this.deployMode = mode == null ? null : DeployMode.valueOf(mode.toUpperCase(Locale.ENGLISH));
    }

    public CommandLine getOptionsList() {
        return optionsList;
    }

    public boolean isZip() {
        return zip;
    }

    public boolean isClearRecoveryData() {
        return clearRecoveryData;
    }

    /**
     * @return the -config_values text, or null when it was not given
     */
    public String getConfigValues() {
        return configValues;
    }

    /**
     * @return the -mode value, or null when it was not given (-clear_recovery_data, -zip)
     */
    public DeployMode getDeployMode() {
        return deployMode;
    }

    public boolean isDebug() {
        return debug;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public void setLogger(UpgLogger logger) {
        this.logger = logger;
    }

    public boolean isFirstExecution() {
        return firstExecution;
    }

    public void setFirstExecution(boolean firstExecution) {
        this.firstExecution = firstExecution;
    }

    /**
     * @return the SIDs given with -sid; empty, never null, when none was given
     */
    public List<String> getSID() {
        return sid;
    }

    /**
     * The list is stored as given; a null list would break getSID's promise of a non-null result.
     */
    public void setSID(List<String> sid) {
        this.sid = sid;
    }

    public String getZipDestination() {
        return zipDestination;
    }

    public void setZipDestination(String zipDestination) {
        this.zipDestination = zipDestination;
    }

    public String getLogsBase() {
        return logsBase;
    }

    public void setLogsBase(String logsBase) {
        this.logsBase = logsBase;
    }

    public String getUserConfigFile() {
        return userConfigFile;
    }

    public void setUserConfigFile(String userConfigFile) {
        this.userConfigFile = userConfigFile;
    }

    public String getGlobalLogsBase() {
        return globalLogsBase;
    }

    public void setGlobalLogsBase(String globalLogsBase) {
        this.globalLogsBase = globalLogsBase;
    }

    public String getConfigFilesBase() {
        return configFilesBase;
    }

    public void setConfigFilesBase(String configFilesBase) {
        this.configFilesBase = configFilesBase;
    }

    public FileParser getConfigFileParser() {
        return configFileParser;
    }

    public void setConfigFileParser(FileParser configFileParser) {
        this.configFileParser = configFileParser;
    }

    public String getInternalConfigFile() {
        return internalConfigFile;
    }

    public void setInternalConfigFile(String internalConfigFile) {
        this.internalConfigFile = internalConfigFile;
    }

    public String getStateFile() {
        return stateFile;
    }

    public void setStateFile(String stateFile) {
        this.stateFile = stateFile;
    }

    public void setLockFile(String lockFile) {
        this.lockFile = lockFile;
    }

    public String getSqlFileDir() {
        return sqlFileDir;
    }

    public void setSqlFileDir(String sqlFileDir) {
        this.sqlFileDir = sqlFileDir;
    }

    public List<UpgradeConfig> getUpgradeConfigs() {
        return upgradeConfigs;
    }

    public void setUpgradeConfigs(List<UpgradeConfig> upgradeConfigs) {
        // Stores the caller's list itself, not a copy.
        this.upgradeConfigs = upgradeConfigs;
    }

    /**
     * Keeps the global user action given for ConfigParameters.beforeAction or afterAction.
     */
    public void addUserAction(ConfigParameter key, UserAction action) {
        // Keys are compared by identity: beforeAction sets the before action, and any other key,
        // not only afterAction, sets the after action. A later call for the same key replaces the
        // earlier action.
        if (key == ConfigParameters.beforeAction) {
            beforeAction = action;
        } else {
            afterAction = action;
        }
    }

    public UserAction getBeforeAction() {
        return beforeAction;
    }

    public UserAction getAfterAction() {
        return afterAction;
    }

    /**
     * @return the Settings the chain ended with, null until its last link has run
     */
    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }
}
