/*
 * Makes or restores the Settings of the run depending on the first-execution flag that
 * LoggerInitializer set in the gear. On a later execution, saved Settings are accepted only when
 * both deploy mode and config checksum match the current run; then the gear holds them and the
 * chain continues.
 */
package oracle.upgrade.autoupgrade.config.links;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigUtils;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsBuilder;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;

/**
 * Last chain link: on the first execution it builds the Settings of the run from the gear and
 * saves them in config_files; on a later one it reads the saved Settings back, and refuses them
 * when they were made in another mode or from another config. The gear then holds them.
 */
public final class SettingsMaker extends CLILink {

    private final Language lang = Language.getInstance();

    @Override
    public void process(SettingsGear gear) {
        Settings settings;
        if (gear.isFirstExecution()) {
            settings = new SettingsBuilder(gear).build();
            ConfigUtils.saveSettings(settings);
        } else {
            settings = ConfigUtils.loadSettings(gear.getConfigFilesBase());
            // Either difference refuses the saved settings, e.g. a config file edited after the
            // first run changes its checksum.
            if (settings.getDepMode() != gear.getDeployMode() || !settings.getUserConfigChecksum()
                    .equals(Utilities.configFileChecksum(gear.getUserConfigFile()))) {
                gear.getLogger().error(lang.entxt("SETTINGS_OF_OTHER_RUN", settings.getDepMode(), gear.getConfigFilesBase()));
                throw new ConfigurationError(lang.txt("SETTINGS_OF_OTHER_RUN", settings.getDepMode(), gear.getConfigFilesBase()));
            }
            // The loaded settings get this run's logger and are marked as not being the first
            // execution.
            settings.setLogger(gear.getLogger());
            settings.setFirstExecution(false);
        }
        // Logged on both branches.
        gear.getLogger().info(lang.entxt("SETTINGS_SAVED", gear.getConfigFilesBase()));
        gear.setSettings(settings);
        nextLink(gear);
    }
}
