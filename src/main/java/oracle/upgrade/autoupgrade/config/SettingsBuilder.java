/*
 * Gathers everything a Settings needs. The constructor reads the build information, the internal
 * settings file and the checksums of both config files at once. build then hands this builder to
 * the Settings constructor, which reads it through the package-private getters. Most getters pass
 * values of the gear straight through, but the lists are copied, so later changes to the gear do
 * not reach the Settings.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * Builds the Settings of a run from the values the chain gathered in the SettingsGear, the build
 * information and the internal settings file.
 */
public final class SettingsBuilder {

    private final SettingsGear gear;
    /**
     * A copy of the same build_info bundle that -version prints.
     */
    private final Map<String, String> build = new HashMap<>();
    private final Map<SysParameter, String> sysParams;
    private final String userConfigChecksum;
    private final String internalConfigChecksum;

    /**
     * @param gear values gathered by the chain, up to the upgrade configurations
     */
    public SettingsBuilder(SettingsGear gear) {
        this.gear = gear;
        ResourceBundle buildInfo = ResourceBundle.getBundle("resources.common.build_info");
        for (String key : buildInfo.keySet()) {
            build.put(key, buildInfo.getString(key));
        }
        // The gear's internal config file must already be set by an earlier link. A file that
        // cannot be read makes readSysParams throw a ConfigurationError, so no builder is made.
        String internalConfigFile = gear.getInternalConfigFile();
        sysParams = ConfigUtils.readSysParams(internalConfigFile);
        // No file is read for "default", so its checksum is "N/A".
        internalConfigChecksum = internalConfigFile.equals("default") ? "N/A"
                : Utilities.fileCheckSum(internalConfigFile, gear.getLogger());
        userConfigChecksum = Utilities.configFileChecksum(gear.getUserConfigFile());
    }

    /**
     * @return the Settings of the run
     */
    public Settings build() {
        return new Settings(this);
    }

    UpgLogger getLogger() {
        return gear.getLogger();
    }

    String getAutoUpgLogs() {
        return gear.getLogsBase();
    }

    String getConfigFilePath() {
        return gear.getUserConfigFile();
    }

    /** Messages go to the console as well as to the log unless the job manager turns it off. */
    boolean isConsole() {
        return true;
    }

    DeployMode getDepMode() {
        return gear.getDeployMode();
    }

    boolean isFirstExecution() {
        return gear.isFirstExecution();
    }

    Map<String, String> getBuild() {
        return build;
    }

    boolean isDebug() {
        return gear.isDebug();
    }

    List<UpgradeConfig> getDbs() {
        // Copied, so the list the gear holds is not shared with the Settings.
        return new ArrayList<>(gear.getUpgradeConfigs());
    }

    Map<SysParameter, String> getSysParams() {
        return sysParams;
    }

    /** No option asks for a restore after a failed upgrade. */
    boolean isRestoreOnFail() {
        return false;
    }

    boolean isDeploy() {
        // A null mode, as with -zip, gives false.
        return gear.getDeployMode() == DeployMode.DEPLOY;
    }

    String getConfigFilesBase() {
        return gear.getConfigFilesBase();
    }

    String getStateFile() {
        return gear.getStateFile();
    }

    UserAction getBeforeAction() {
        return gear.getBeforeAction();
    }

    UserAction getAfterAction() {
        return gear.getAfterAction();
    }

    String getUserConfigChecksum() {
        return userConfigChecksum;
    }

    String getInternalConfigChecksum() {
        return internalConfigChecksum;
    }

    String getGlobalLogsBase() {
        return gear.getGlobalLogsBase();
    }

    boolean isZip() {
        return gear.isZip();
    }

    List<String> getSID() {
        // Copied for the same reason as getDbs.
        return new ArrayList<>(gear.getSID());
    }

    String getSqlFileDir() {
        return gear.getSqlFileDir();
    }
}
