/*
 * Resolves the configuration file for a run, works out the log directory layout from its global
 * log directory setting, and records the resulting paths on the shared SettingsGear before handing
 * it to nextLink. The file is either the CONFIG option as given or one that processConfigFree
 * writes from comma-separated config values. In zip mode only the zip destination, SID list, log
 * bases and user config file are recorded, and no log directories are created. Otherwise the logs
 * base and its config_files, lock and sql subdirectories are created and the state and lock file
 * paths are set.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.CliOption;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.DeployMode;

import org.apache.commons.cli.CommandLine;

public final class GlobalConstants extends CLILink {
    /**
     * Source of the localized messages used for every error and warning printed or thrown here.
     */
    private final Language lang = Language.getInstance();

    @Override
    public void process(final SettingsGear gear) {

        // In debug mode the link announces itself on stderr so the order of links in the chain can
        // be followed.
        if (gear.isDebug()) {
            System.err.println(this.getClass().getName());
        }

        CommandLine optionsList = gear.getOptionsList();
        String internalConfigFile;
        // The settings value, or "default" when the option is absent, is only stored on the gear
        // in the non-zip path.
        if (optionsList.hasOption(CliOption.SETTINGS.val())) {
            internalConfigFile = optionsList.getOptionValue(CliOption.SETTINGS.val());
        } else {
            internalConfigFile = "default";
        }

        // Either the CONFIG option unchanged or the path of a freshly generated file; canRead
        // below fails for a missing file as well as an unreadable one.
        String configVal = processConfigFree(gear);

        File usrConfigFile = new File(configVal);

        if(!usrConfigFile.canRead()) {
            throw new ConfigurationError(lang.txt("OP_READ_FILE_ERROR", usrConfigFile.getAbsolutePath()));
        }

        String userConfigFile = usrConfigFile.getAbsolutePath();

        if (gear.isZip()) {
            String zipDest;

            if (optionsList.hasOption(CliOption.ZIP_DESTINATION.val())) {
                zipDest = optionsList.getOptionValue(CliOption.ZIP_DESTINATION.val());
            } else {
                // Paths.get("") resolves to the current working directory, so the zip goes there
                // by default.
                zipDest = Paths.get("").toAbsolutePath().toString();
            }

            File zipDestination = new File(zipDest);
            String zipDestinationAbsolutePath = zipDestination.getAbsolutePath();

            // An existing directory is accepted, otherwise mkdirs must succeed; a path that exists
            // as a plain file fails both tests.
            if ( ! ( ( zipDestination.exists() && zipDestination.isDirectory() )
                    || zipDestination.mkdirs() ) ) {
                throw new ConfigurationError(
                        lang.txt("OP_ZIP_ERROR", zipDestinationAbsolutePath));
            }

            List<String> listSID;
            if (optionsList.hasOption(CliOption.SID.val())) {
                // The SID option is a comma list, so "db1,db2" becomes two entries; no SID option
                // gives an empty list.
                listSID = Arrays.asList(optionsList.getOptionValue(CliOption.SID.val()).split(","));
            } else {
                listSID = Collections.emptyList();
            }

            FileParser configFileParser = getConfigFileParser(userConfigFile);
            File globalLogsLocationBase = new File(getLogsLocation(configFileParser));

            String configFilesBasePart = "cfgtoollogs"
                    + Constants.FILE_SEP + "upgrade"
                    + Constants.FILE_SEP + "auto";

            gear.setSID(listSID);
            gear.setZipDestination(zipDestinationAbsolutePath);
            // The logs base is joined onto the log location as written, while the global logs base
            // stored next is its absolute form.
            gear.setLogsBase(globalLogsLocationBase + Constants.FILE_SEP + configFilesBasePart);
            gear.setUserConfigFile(userConfigFile);
            gear.setGlobalLogsBase(globalLogsLocationBase.getAbsolutePath());

            // Returning here skips all directory creation and the parser, state and lock settings
            // of the normal path.
            nextLink(gear);
            return;
        }

        FileParser configFileParser = getConfigFileParser(userConfigFile);
        File globalLogsLocationBase = new File(getLogsLocation(configFileParser));
        String glbLogsBase = globalLogsLocationBase.getAbsolutePath();

        // Same exists-or-mkdirs rule as for the zip destination, applied to the global log
        // location.
        if ( ! ( ( globalLogsLocationBase.exists() && globalLogsLocationBase.isDirectory() )
                || globalLogsLocationBase.mkdirs() ) ) {
            throw new ConfigurationError(
                    lang.txt("GC_ERR_CREATE_5", glbLogsBase));
        }

        String configFilesBasePart = String.join(Constants.FILE_SEP,
                "cfgtoollogs", "upgrade", "auto");

        // For a global base of /u01/logs on a slash-separated system this gives
        // /u01/logs/cfgtoollogs/upgrade/auto, with config_files, lock and sql beneath it.
        String logsBase = String.join(Constants.FILE_SEP, glbLogsBase, configFilesBasePart);
        String configFilesBase = String.join(Constants.FILE_SEP, logsBase, "config_files");
        String lockFileBase = String.join(Constants.FILE_SEP, logsBase, "lock");
        String sqlFileBase = String.join(Constants.FILE_SEP, logsBase, "sql");

        File logsDir = new File(logsBase);

        // Created first so a failure is reported against the global base rather than against one
        // of the three subdirectories.
        if ( ! ( ( logsDir.exists() && logsDir.isDirectory() )
                || logsDir.mkdirs() ) ) {
            throw new ConfigurationError(
                    lang.txt("GC_ERR_CREATE_1", configFilesBasePart, glbLogsBase));
        }

        createConfigDir(configFilesBase);
        createConfigDir(lockFileBase);
        createConfigDir(sqlFileBase);

        // The jobs table file lives in config_files and the lock file is a file named lock inside
        // the lock directory.
        String stateFile = configFilesBase + Constants.FILE_SEP + Parameters.JOBS_TABLE.val();
        String lockFile = lockFileBase + Constants.FILE_SEP + "lock";

        gear.setLogsBase(logsBase);
        gear.setGlobalLogsBase(glbLogsBase);
        gear.setConfigFilesBase(configFilesBase);
        gear.setUserConfigFile(userConfigFile);
        gear.setConfigFileParser(configFileParser);
        gear.setInternalConfigFile(internalConfigFile);
        gear.setStateFile(stateFile);
        gear.setLockFile(lockFile);
        gear.setSqlFileDir(sqlFileBase);

        nextLink(gear);
    }

    // Writes a config file built from the command line config values, or returns the config option as given
    private String processConfigFree(SettingsGear gear) {
        CommandLine cli = gear.getOptionsList();

        String configValues = gear.getConfigValues();

        // Without free config values there is nothing to generate, so the CONFIG option is passed
        // back as given.
        if (configValues == null) {
            return cli.getOptionValue(CliOption.CONFIG.val());
        }

        // Values use "*" to separate databases: "sid=a,*,sid=b" yields AutoUpgrade1.sid=a and
        // AutoUpgrade2.sid=b.
        String[] values = configValues.split(",");
        int dbEntries = 1;
        String prefix = "AutoUpgrade1.";

        String globalLogDirName = "";

        boolean isSid = false,
                isSourceHome = false,
                isTargetHome = false,
                isTargetVersion = false,
                isGlobalLogDir = false;
        String globalprefix = "global.";

        List<String> configEntries = new ArrayList<>();
        configEntries.add(lang.txt("CONFIG_VALUES_COMMENT"));
        configEntries.add(lang.txt("CONFIG_VALUES_DBENTRY", globalprefix));

        // First pass over the values. Entries whose key contains "global." are copied verbatim.
        // The flags record which keys appear anywhere, matched case-insensitively on the key (the
        // text before the first '='), so a key in any database's entry counts for all of them.
        for (String value : values) {
            String key = value.split("=", 2)[0].toLowerCase();

            if (key.contains(globalprefix)) {
                configEntries.add(value);
            }

            // Checks use substring matching on the lowercased key, so a key that merely contains a
            // parameter name also sets that flag.
            if (key.contains(ConfigParameters.sourceHome.getName())) {
                isSourceHome = true;
            }
            if (key.contains(ConfigParameters.targetHome.getName())) {
                isTargetHome = true;
            }
            if (key.contains(ConfigParameters.targetVersion.getName())) {
                isTargetVersion = true;
            }
            if (key.contains(ConfigParameters.sid.getName())) {
                isSid = true;
            }
            if (key.contains(ConfigParameters.autoUpgLogDir.getName())) {
                Pattern pattern = Pattern.compile("(.*?)=(.*)");
                Matcher matcher = pattern.matcher(value);
                // Group 1 is reluctant, so group 2 is the text after the first '='. For example,
                // "x=/a=b/logs" yields "/a=b/logs".
                if (matcher.find()) {
                    isGlobalLogDir = true;
                    globalLogDirName = matcher.group(2).trim();
                }
            }
        }
        // One timestamp serves both the generated file name and the suffix given to any file it
        // would replace.
        SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddHHmmss");
        String formattedDate = dt.format(new Date());

        String configVal;
        // With CONFIG set the file is written exactly there; otherwise it goes under the supplied
        // log directory or TMP_DIR/autoupgrade as autoupgrade followed by the yyyyMMddHHmmss
        // timestamp and .cfg.
        if (cli.hasOption(CliOption.CONFIG.val())) {
            configVal = cli.getOptionValue(CliOption.CONFIG.val());
        } else {
            if (isGlobalLogDir) {
                configVal = globalLogDirName;
            } else {
                configVal = Constants.TMP_DIR + Constants.FILE_SEP + "autoupgrade";
            }
            configVal = configVal + Constants.FILE_SEP + "autoupgrade" + formattedDate + ".cfg";
        }

        File configFile = new File(configVal);
        String configPath = configFile.getAbsolutePath();
        Path path = Paths.get(configPath);
        // The path was made absolute first, so it always has a parent directory here.
        File configDir = path.getParent().toFile();
        // An existing file is renamed by appending the timestamp, e.g. x.cfg becomes x.cfg plus
        // the timestamp; a failed move is silently ignored.
        if (configFile.exists()) {
            String fileName = configFile.toString() + formattedDate;
            Path destPath = Paths.get(fileName);
            try {
                Files.move(path, destPath);
            } catch (IOException ignored) { }
        }

        if (!((configDir.isDirectory() && configDir.exists()) || configDir.mkdirs())) {
            throw new ConfigurationError(
                    lang.txt("MKDIRS_ERROR", configPath));
        }

        // When no log directory was supplied, the generated file's own directory becomes the
        // global log directory.
        if (!isGlobalLogDir) {
            configEntries.add(globalprefix+ConfigParameters.autoUpgLogDir.getName()+ "="
                                  + configDir.toString());
        }

        configEntries.add(lang.txt("CONFIG_VALUES_DBENTRY", prefix));

        for (String value : values) {
            // Empty pieces, as from "a,,b", are skipped rather than emitted as bare prefixes.
            if (value == null || value.isEmpty()) {
                // do nothing
            } else {
                if (value.equals("*")) {
                    dbEntries++;
                    prefix = "AutoUpgrade" + dbEntries + ".";
                    configEntries.add(lang.txt("CONFIG_VALUES_DBENTRY", prefix));
                } else {
                    // Global keys were already written verbatim in the first pass, so they are
                    // left out of the database entries.
                    if (!value.split("=", 2)[0].toLowerCase().contains(globalprefix)) {
                        configEntries.add(prefix + value);
                    }
                }
            }
        }

        // Defaults from the environment are filled in only for a single database; with any "*"
        // separator every database must supply its own values. In UPGRADE mode a missing source
        // home also sets the target home to the current home; other modes set only the source
        // home.
        if (dbEntries == 1) {
            DeployMode deployMode = gear.getDeployMode();
            if (!isSourceHome) {
                if( deployMode== DeployMode.UPGRADE ) {
                    configEntries.add(
                            prefix + ConfigParameters.sourceHome.getName() + "="
                                    + oracle.upgrade.autoupgrade.utils.schema.Constants.ORACLE_HOME_ENV);

                    configEntries.add(
                            prefix + ConfigParameters.targetHome.getName() + "="
                                    + oracle.upgrade.autoupgrade.utils.schema.Constants.ORACLE_HOME_ENV);
                }else{
                    configEntries.add(prefix+ConfigParameters.sourceHome.getName() + "="
                                          +oracle.upgrade.autoupgrade.utils.schema.Constants.ORACLE_HOME_ENV );
                }
            }

            // Target home and version are added only when the corresponding environment constants
            // are non-null.
            if (!isTargetHome && oracle.upgrade.autoupgrade.utils.schema.Constants.ORACLE_TARGET_HOME_ENV!=null ) {
                configEntries.add(prefix+ConfigParameters.targetHome.getName() + "="
                                          +oracle.upgrade.autoupgrade.utils.schema.Constants.ORACLE_TARGET_HOME_ENV);
            }

            if (!isTargetVersion && oracle.upgrade.autoupgrade.utils.schema.Constants.ORACLE_TARGET_VERSION_ENV!=null) {
                configEntries.add(prefix+ConfigParameters.targetVersion.getName() + "="
                                          +oracle.upgrade.autoupgrade.utils.schema.Constants.ORACLE_TARGET_VERSION_ENV);
            }

            if (!isSid) {
                configEntries.add(prefix+ConfigParameters.sid.getName() + "="
                                          +oracle.upgrade.autoupgrade.utils.schema.Constants.ORACLE_SID_ENV);
            }
        }
        try {
            // Write failures are rethrown as ConfigurationError with the original message.
            Utilities.writeAryToFile(configEntries, configVal);
        } catch (UpgException e) {
            throw new ConfigurationError(e.getMessage());
        }

        // Returned as first built, possibly relative; process makes it absolute after checking it
        // is readable.
        return configVal;
    }
    /**
     * A parse failure is reported on stderr and yields null, which getLogsLocation treats as "use
     * the default location".
     */
    private FileParser getConfigFileParser(String userConfigFile) {
        try {
            return FileParser.newInstance(userConfigFile);
        } catch (IOException e) {
            System.err.println(lang.txt("GC_ERR_CREATE_3"));
        }
        return null;
    }

    /**
     * The default is USER_DIR/autoupg_default, used with a warning when there is no parser or no
     * global autoUpgLogDir property.
     */
    private String getLogsLocation(FileParser configFileParser) {
        String defaultLocation = Constants.USER_DIR + Constants.FILE_SEP + "autoupg_default";

        if (configFileParser == null) {
            System.err.println(lang.txt("GC_ERR_CREATE_4", defaultLocation));
            return defaultLocation;
        }

        String path = configFileParser.getPropertyValue("global",
                ConfigParameters.autoUpgLogDir.getName());

        if (path == null) {
            System.err.println(lang.txt("GC_ERR_CREATE_4", defaultLocation));
            return defaultLocation;
        }
        return path;
    }

    /**
     * Accepts an existing directory or creates the full path, throwing with the absolute path when
     * neither works.
     */
    private void createConfigDir(String path) {
        File dir = new File(path);
        if (!((dir.exists() && dir.isDirectory()) || dir.mkdirs())) {
            throw new ConfigurationError(
                    lang.txt("GC_ERR_CREATE_2", dir.getAbsolutePath()));
        }
    }
}
