package oracle.upgrade.autoupgrade.config;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * Settings object. Used by all the processor pipeline steps.
 *
 */
public final class Settings implements Serializable { //NOPMD

    /**
     * Changing this value makes previously serialized Settings objects fail to deserialize.
     */
    private static final long serialVersionUID = 819938340460470258L;
    /** Output language for messages. */
    private final Language lang = Language.getInstance();
    /** Logger. */
    private transient UpgLogger logger;

    /** Log directory. */
    private final String autoUpgLogs;
    /** Full path and name of the configuration 
     *  file for this execution. */
    private final String configFilePath;
    /** Console mode true/false. */
    private boolean console;
    /** Deployment mode. */
    private final DeployMode depMode;
    /** True if the deployment is the first execution
     *  in the directory. */
    private transient boolean firstExecution;
    /** Build and version information. */
    private final Map<String, String> build;
    /** True for debug additional option. */
    private final boolean debug;
    /** True if the ZIP option was set. */
    private final boolean zip;
    /** List of SIDs selected to run this execution. */
    private final List<String> sid;
    /** List of upgrade configurations. */
    private final List<UpgradeConfig> dbs;
    /** System parameters. */
    private final Map<SysParameter, String> sysParams;

    /* Privileged attributes */
    /** True if restoring configurations on failure. */
    private final boolean restoreOnFail;
    /** True if this is running a deployment. */
    private final boolean deploy;

    /** Path where all config files reside.  */
    private final String configFilesBase;
    /** Path where all global log files reside. */
    private final String glbLogsBase;
    /** State file name. */
    private final String stateFile;
    /** Before action. */
    private final UserAction beforeAction;
    /** After action. */
    private final UserAction afterAction;
    /** User provided config checksum. */
    private final String userConfigChecksum;
    /** AutoUpgrade internal checksum. */
    private final String internalConfigChecksum;
    /** Source SQL files directory. */
    private final String sqlFileDir; //NOSONAR


    /**
     * Returns fixed text rather than field values, so printing this object shows none of its
     * paths, checksums or configurations.
     */
    @Override
    public String toString() {
        return "Initialized";
    }

    /**
     * Main constructor.
     * @param builder Settings builder
     */
    Settings(SettingsBuilder builder) { //NOSONAR
        // The logger is transient, so after deserialization it is null until setLogger is called.
        logger = builder.getLogger();
        autoUpgLogs = builder.getAutoUpgLogs();
        configFilePath = builder.getConfigFilePath();
        console = builder.isConsole();
        depMode = builder.getDepMode();
        // This flag is transient, so a deserialized copy reads false until setFirstExecution is
        // called.
        firstExecution = builder.isFirstExecution();
        // The builder's map reference is stored as is, and getBuild hands out that same map.
        build = builder.getBuild();
        debug = builder.isDebug();
        /* Retrieve upgrade configs */
        dbs = builder.getDbs();
        sysParams = builder.getSysParams();
        /* Privilege */
        restoreOnFail = builder.isRestoreOnFail();
        deploy = builder.isDeploy();
        configFilesBase = builder.getConfigFilesBase();
        stateFile = builder.getStateFile();
        beforeAction = builder.getBeforeAction();
        afterAction = builder.getAfterAction();
        userConfigChecksum = builder.getUserConfigChecksum();
        internalConfigChecksum = builder.getInternalConfigChecksum();
        glbLogsBase = builder.getGlobalLogsBase();
        zip = builder.isZip();
        sid = builder.getSID();
        sqlFileDir = builder.getSqlFileDir();
    } //settings

    /**
     * Finds and returns the upgrade config corresponding to the SID.
     * @param sid SID
     * @return upgrade config
     * @throws IllegalArgumentException if the SID is not found
     * in the list of upgrade configurations.
     */
    public UpgradeConfig findUpgradeConfigFromSID(String sid) {
        // Linear scan over all configurations, matching the SID without regard to case. The first
        // match wins, and a null SID matches nothing.
        for (UpgradeConfig uc : dbs) {
            if (uc.getSID().equalsIgnoreCase(sid)) {
                return uc;
            }
        }
        // This uses the logger, so after deserialization setLogger must have been called first.
        // The exception message carries only the SID.
        logger.error(lang.entxt("SETTINGS_NO_UC", sid));
        throw new IllegalArgumentException(sid);
    } //findUpgradeConfigFromSID

    /**
     * Gets the top level path where everything will be be stored,
     * related to AutoUpgrade logs.
     *
     * @return autoupg_log_dir path
     */
    public String getAutoUpgLogs() {
        return autoUpgLogs;
    }

    /**
     * Full path of the config file used as input for this execution.
     *
     * @return the configFilePath
     */
    public String getConfigFilePath() {
        return configFilePath;
    }

    /**
     * True if we want to have messages in both console and log.
     *
     * @return console
     */
    public boolean isConsole() {
        return console;
    }

    /**
     * Deployment mode.
     *
     * @return the deploy mode.
     */
    public DeployMode getDepMode() {
        return depMode;
    }

    /**
     * True if we want to show first execution related messages.
     *
     * @return the firstExecution
     */
    public boolean isFirstExecution() {
        return firstExecution;
    }

    /**
     * A map containing build and version information about AutoUpgrade.
     *
     * @return the build
     */
    public Map<String, String> getBuild() {
        return build;
    }

    /**
     * True if debug mode is on.
     *
     * @return true if debug mode is on
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Retrives the list of upgrade configurations.
     *
     * @return list of upgrade configurations
     */
    public List<UpgradeConfig> getUpgradeConfigEntries() {
        // Returns the stored list itself, so caller changes are also seen by
        // findUpgradeConfigFromSID.
        return dbs;
    }


    /**
     * Retrieves the system parameter.
     * 
     * @param parameter parameter system parameter
     * @return the value
     */
    public String sysParam(SysParameter parameter) {
        // Returns null when the parameter has no entry in the map.
        return sysParams.get(parameter);
    }

    /**
     * Retrieves the system parameter assuming is int.
     * 
     * @param parameter system parameter
     * @return the int value of the parameter
     */
    public int sysIntParam(SysParameter parameter) {
        // Integer.parseInt throws NumberFormatException when the value is absent (null) or not an
        // integer. For example, "30" gives 30, but "30s" throws.
        return Integer.parseInt(sysParam(parameter));
    }

    /**
     * True if restore process can execute after a failed upgrade.
     * @return true if restore requested
     */
    public boolean isRestoreOnFail() {
        return restoreOnFail;
    }


    /**
     * Retrieves the logger object. 
     * @return logger
     */
    public UpgLogger getLogger() {
        return logger;
    }


    /**
     * True is the deploy switch has been used.
     * @return true if deploy.
     */
    public boolean isDeploy() {
        return deploy;
    }


    /**
     * Gets the configuration files directory.
     * @return the path
     */
    public String getConfigFilesBase() {
        return configFilesBase;
    }


    /**
     * Gets the global log files directory. 
     * @return the path
     */
    public String getGlobalLogsBase() {
        return glbLogsBase;
    }


    /**
     * Gets the state file. 
     * @return the state file
     */
    public String getStateFile() {
        return stateFile;
    }


    /**
     * Sets the new logger.
     * @param logger new Logger
     */
    public void setLogger(UpgLogger logger) {
        // This is the way to restore the transient logger after deserialization.
        this.logger = logger;
    }


    /**
     * Sets the first execution flag.
     * @param firstExecution first execution true/false
     */
    public void setFirstExecution(boolean firstExecution) {
        this.firstExecution = firstExecution;
    }


    /**
     * Gets the before user action. 
     * @return user action
     */
    public UserAction getBeforeAction() {
        return beforeAction;
    }


    /**
     * Gets the after user action.
     * @return user action
     */
    public UserAction getAfterAction() {
        return afterAction;
    }

    /**
     * User provided config checksum.
     * 
     * @return checksum string
     */
    public String getUserConfigChecksum() {
        return userConfigChecksum;
    }


    /**
     * AutoUpgrade internal checksum.
     * 
     * @return checksum string
     */
    public String getInternalConfigChecksum() {
        return internalConfigChecksum;
    }


    /**
     * ZIP archive creation required.
     * @return zip option
     */
    public boolean isZip() {
        return zip;
    }


    /* -----------------------------------------------------
     *                    AD HOC GETTERS
     * ----------------------------------------------------- */
    /**
     * SID list.
     * @return SID list
     */
    public List<String> getSID() {
        return sid;
    }


    /**
     * Sql Files Directory used in deployment.
     * @return sqlFileDir
     */
	public String getSqlFileDir() {
		return sqlFileDir;
	}

	
	/**
	 * Overrides the console value.
	 * @param console console
	 */
	public void setConsole(boolean console) {
		// console is not final, so it can be changed after construction, unlike most other
		// settings.
		this.console = console;
	}
	
} //Settings
