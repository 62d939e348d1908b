/*
 * Checks and loads a user config file as one link in a chain of settings steps, then hands control
 * on through nextLink. This happens only on the first execution. It takes the file parser already
 * stored in the gear and rejects a file where a prefix repeats on a sid line. It keeps only the
 * prefixes whose upgrade node is this host or localhost, and loads each accepted parameter's
 * global value and per-prefix values into the shared ConfigParameter objects. It then rejects
 * missing required values, more than one of the inclusion, exclusion and pdbs lists for a
 * database, and two prefixes with the same SID, logging each problem and throwing
 * ConfigurationError.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public final class UserConfigFileParser extends CLILink {

    private final Language lang = Language.getInstance();
    /**
     * Prefixes in file order, one per line that sets sid; filled by findDuplicateEntries and then
     * filtered into nodePrefixes.
     */
    private final List<String> allPrefixes = new ArrayList<>();
    /**
     * The subset of allPrefixes whose jobs run on this host; every per-database loop in
     * loadEntries and validateParameters walks this list.
     */
    private final List<String> nodePrefixes = new ArrayList<>();
    /**
     * Null until process copies it from the gear, so the private helpers that read it only work
     * after that assignment.
     */
    private FileParser parser = null;

    // all the accepted parameters of the config file
    private final List<ConfigParameter> allParams = Arrays.asList(
            ConfigParameters.autoUpgLogDir, ConfigParameters.upgradeXML, ConfigParameters.sid,
            ConfigParameters.sourceHome, ConfigParameters.upgradeNode, ConfigParameters.startTime,
            ConfigParameters.pdbs, ConfigParameters.inclusion_list, ConfigParameters.exclusion_list,
            ConfigParameters.checkList,
            ConfigParameters.sourceTnsAdminDir, ConfigParameters.targetTnsAdminDir,
            ConfigParameters.sourceLdapAdminDir, ConfigParameters.targetLdapAdminDir,
            ConfigParameters.runUtlrp, ConfigParameters.timezoneUpg, ConfigParameters.env,
            ConfigParameters.targetCdb, ConfigParameters.targetPdbName, ConfigParameters.targetPdbCopyOption,
            ConfigParameters.delDuringUpg, ConfigParameters.addDuringUpg, ConfigParameters.delAfterUpg,
            ConfigParameters.addAfterUpg, ConfigParameters.beforeAction, ConfigParameters.afterAction,
            ConfigParameters.targetHome, ConfigParameters.logsDirectory, ConfigParameters.targetVersion,
            ConfigParameters.targetBase, ConfigParameters.removeUnderscoreParameters,
            ConfigParameters.dropGRPAfterUpgrade,
            ConfigParameters.restoration, ConfigParameters.enableLocalUndo);

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = gear.getLogger();

        // Later executions skip all parsing, so the values loaded on the first run stay in the
        // ConfigParameter objects unchanged.
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIPPING_LINK", this.getClass().getName()));
            nextLink(gear);
            return;
        }

        logger.debug(this.getClass().getName());

        parser = gear.getConfigFileParser();
        if (parser == null) {
            logger.error(lang.entxt("UCF_INV_FILE", gear.getUserConfigFile()), lang.txt("UCF_INV_FILE", gear.getUserConfigFile()));
            throw new ConfigurationError(lang.txt("UCF_INV_FILE", gear.getUserConfigFile()));
        }
        logger.info(lang.entxt("UCF_DEFINITION", String.join(Constants.NEW_LINE, parser.getLines())));
        // In debug mode the raw lines also go to standard output, in addition to the single joined
        // log entry above.
        if (gear.isDebug()) {
            for (String line : parser.getLines()) {
                System.out.println(line);
            }
        }

        // This must run before the node filter, because it is the step that fills allPrefixes.
        if (findDuplicateEntries(logger, gear.getUserConfigFile())) {
            logger.error(lang.entxt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()), lang.txt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()));
            throw new ConfigurationError(lang.txt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()));
        }

        // A true result means no job is left for this host, which is treated as a config error.
        if (loadJobsMetadataOfCurrentNode(logger)) {
            logger.error(lang.entxt("UCF_NO_DATABASES", gear.getUserConfigFile()), lang.txt("UCF_NO_DATABASES", gear.getUserConfigFile()));
            throw new ConfigurationError(lang.txt("UCF_NO_DATABASES", gear.getUserConfigFile()));
        }
        logger.debug(" all prefixes: " + String.join(" ", allPrefixes));
        logger.debug("node prefixes: " + String.join(" ", nodePrefixes));

        // Values must be loaded before validation, because validateParameters and the two list
        // checks read the global and per-prefix values that loadEntries sets.
        loadEntries(gear, logger);
        validateParameters(gear, logger);
        checkInclusionExclusionList(gear, logger);
       reviewUniqueDBEntry(logger);

        nextLink(gear);
    }

    /**
     * check exclusion and inclusion list 
     * @param gear
     * @param logger 
     */
    private void checkInclusionExclusionList(SettingsGear gear, UpgLogger logger) {
        // Walks the prefixes holding a sid value and counts how many of the three lists differ
        // from "N/A". For example, inclusion "pdb1" plus pdbs "pdb2" gives a count of 2 and
        // throws, while any single list gives 1 and passes.
        Set<String> prefixes = ConfigParameters.sid.getPrefixSet();
        if (prefixes.size() < 1) {
            return;
        }
        for (String oPrefix : prefixes) {
            String inclusionList = ConfigParameters.inclusion_list.getDBValue(oPrefix);
            String exclusionList = ConfigParameters.exclusion_list.getDBValue(oPrefix);
            String pdbsList = ConfigParameters.pdbs.getDBValue(oPrefix);

            int count=0;
            if (!inclusionList.equalsIgnoreCase("N/A")) {
                count++;
            }
            if (!exclusionList.equalsIgnoreCase("N/A")) {
                count++;
            }
            if (!pdbsList.equalsIgnoreCase("N/A")) {
                count++;
            }
            if (count>1) {
                logger.error(lang.entxt("UCF_INV_LIST", 
                        ConfigParameters.inclusion_list.getName(), 
                        ConfigParameters.exclusion_list.getName(),
                        ConfigParameters.pdbs.getName()), 
                        lang.txt("UCF_INV_LIST", 
                                ConfigParameters.inclusion_list.getName(), 
                                ConfigParameters.exclusion_list.getName(),
                                ConfigParameters.pdbs.getName()));
                
                throw new ConfigurationError(lang.txt("UCF_INV_LIST", 
                        ConfigParameters.inclusion_list.getName(), 
                        ConfigParameters.exclusion_list.getName(),
                               ConfigParameters.pdbs.getName()));
            }
        }
    }
    /**
     * Check if the SIDs defined by the user are unique
    * @param logger 
     */
    private void  reviewUniqueDBEntry(UpgLogger logger) {

        // Compares every ordered pair of distinct prefixes and throws on the first pair with equal
        // SIDs. With fewer than two prefixes there is no pair to check. The comparison is
        // case-sensitive, so "ORCL" and "orcl" both pass.
        Set<String> prefixes = ConfigParameters.sid.getPrefixSet();
        if (prefixes.size()>1) {
            logger.info(lang.txt("UCF_FIND_DUP"));
            for (String oPrefix: prefixes) {
                String oOracleSid = ConfigParameters.sid.getDBValue(oPrefix);
            
                for (String iPrefix: prefixes) {
                    String iOracleSid = ConfigParameters.sid.getDBValue(iPrefix);
                    if (oPrefix.equals(iPrefix)) {
                        continue;
                    }
                    if (oOracleSid.equals(iOracleSid)) {
                        logger.error(lang.entxt("UCF_DUP", oPrefix, iPrefix), lang.txt("UCF_DUP", oPrefix, iPrefix));
                        throw new ConfigurationError(lang.txt("UCF_DUP", oPrefix, iPrefix));
                    }
                }
            }
        }
    }
    
    /**
     * Here we read * FOR EACH NODE LOCAL VALUE * the global parameters and local
     * parameters. Here we also set the default values assigned
     *
     * @param logger
     */
    private void loadEntries(SettingsGear gear, UpgLogger logger) {
        logger.info(lang.entxt("UCF_LOAD_ALL_ENTRIES"));

        for (ConfigParameter param : allParams) {
            // GLOBAL SECTION
            String globalValue = parser.getPropertyValue("global", param.getName());
            // the global log directory always comes from the settings
            if (param.getName().equals(ConfigParameters.autoUpgLogDir.getName())) {
                // Whatever the file sets globally for this key is replaced by the settings' config
                // files base.
                globalValue = gear.getConfigFilesBase();
            }
           // A global parameter with no value in the file gets "N/A". A non-global parameter is
           // stored only if the file's global section sets it.
           if (param.isGlobal() || globalValue != null) {
				param.setGlobalValue(globalValue != null ? globalValue : "N/A", logger);
                param.logParameter(null, logger);
            }
            // LOCAL SECTION
            for (String prefix : nodePrefixes) {
                String localValue = parser.getPropertyValue(prefix, param.getName());
                // A non-local parameter is skipped when the prefix has no value for it, while
                // local parameters get "N/A" in that case.
                if (!param.isLocal() && localValue == null) {
                    continue;
                }
                
                // A logs directory that references the global log dir key is rebased four levels
                // above the global log dir (config_files), at the user's log root. For /a/b/c/d/e
                // the base is /a. This branch stores the value without logging it.
                if (param.getName().equals(ConfigParameters.logsDirectory.getName()) && localValue != null) {
                	
                	// This depends on autoUpgLogDir already holding its global value, which is
                	// true because it is first in allParams and so is loaded before logsDirectory.
                	File file = new File(ConfigParameters.autoUpgLogDir.getGlobalValue()).getParentFile().getParentFile().getParentFile().getParentFile();
                	// When the local value does not reference the global key,
                	// replaceParameterizedValues returns it unchanged.
                	String newLocalValue = replaceParameterizedValues(ConfigParameters.autoUpgLogDir.getGlobalKey(), localValue,
                			file.getAbsolutePath());
                	param.setDBValue(prefix, newLocalValue, logger);
            	}
				else {
					param.setDBValue(prefix, localValue != null ? localValue : "N/A", logger);
					param.logParameter(prefix, logger);
				}	                
            }
        }
    }
    
    /**
     * The global key is used as a regex and may match anywhere in the value. On a match, the text
     * after the first colon is trimmed and appended to globalValue with a file separator. For
     * example, value "K:logs/db1" with global "/a" gives "/a/logs/db1", and a value with no colon
     * gives "/a/".
     */
    public String replaceParameterizedValues(String globalKey, String localValue, String globalValue) {
    	
    	Pattern patternGlobalDir = Pattern.compile(globalKey);
    	Matcher matcherGlobalDir = patternGlobalDir.matcher(localValue);
    	if(matcherGlobalDir.find()) {
			String[] value = localValue.split(":", 2);
			String finalValue = value.length == 1 ? "" : value[1];
			return globalValue + File.separator +  finalValue.trim();
    	}
    	return localValue;
    }

    /**
     * Here we check that every required parameter has a value.
     *
     * @param gear
     * @param logger
     */
    private void validateParameters(SettingsGear gear, UpgLogger logger) {
        logger.info(lang.entxt("UCF_VALIDATING"));
        for (ConfigParameter param : allParams) {
            // A null prefix asks isRequired about the global scope, and a required global still at
            // "N/A" stops the run.
            if (param.isGlobal()) {
                String globalValue = param.getGlobalValue();
                String fullKeyGlobal = param.getGlobalKey();
                if (param.isRequired(gear, null) && globalValue.equals("N/A")) {
                    logger.error(lang.entxt("UCF_GLOBAL_PARAM_NO_VAL", fullKeyGlobal), lang.txt("UCF_GLOBAL_PARAM_NO_VAL", fullKeyGlobal));
                    throw new ConfigurationError(lang.txt("UCF_GLOBAL_PARAM_NO_VAL", fullKeyGlobal));
                }
            }

            if (!param.isLocal()) {
                continue;
            }

            for (String prefix : nodePrefixes) {
                String dbValue = param.getDBValue(prefix);
                String fullKeyLocal = param.getLocalKey(prefix);
                if (param.isRequired(gear, prefix)) {
                    if (dbValue.equals("N/A")) {
                        // Both branches throw; overridability only chooses which message key is
                        // reported.
                        if (param.isOverridable()) {
                            logger.error(lang.entxt("UCF_PARAM_NO_VAL", fullKeyLocal), lang.txt("UCF_PARAM_NO_VAL", fullKeyLocal));
                            throw new ConfigurationError(lang.txt("UCF_PARAM_NO_VAL", fullKeyLocal));
                        }
                        logger.error(lang.entxt("UCF_LOCAL_PARAM_NO_VAL", fullKeyLocal), lang.txt("UCF_LOCAL_PARAM_NO_VAL", fullKeyLocal));
                        throw new ConfigurationError(lang.txt("UCF_LOCAL_PARAM_NO_VAL", fullKeyLocal));
                    }
                }
            }
        }

        // Runs only when every check above has passed, because any missing value throws first.
        printParameterValues(logger);
    }

    /**
     * Prints all the parameter populated in a readable way.
     *
     * @param logger
     */
    private void printParameterValues(UpgLogger logger) {
        for (ConfigParameter param : allParams) {
            logger.info(param.toString());
        }
    }

    // Returns TRUE if no job belongs to the current node (error condition)
    private boolean loadJobsMetadataOfCurrentNode(UpgLogger logger) {
		String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // With this fallback, only jobs with no upgrade node or with node "localhost" are
            // kept.
            host = "localhost";
            logger.warn(lang.entxt("CONFIG_LOAD_PREFIX_ERR", host), e, lang.txt("CONFIG_LOAD_PREFIX_ERR", host));
        }

        logger.info(lang.entxt("CONFIG_HOST_NAME", host));
        logger.info(lang.entxt("CONFIG_LOAD_JOBS"), lang.txt("CONFIG_LOAD_JOBS"));

        for (String prefix : allPrefixes) {
            String cNode = parser.getPropertyValue(prefix, ConfigParameters.upgradeNode.getName());
            String sid = parser.getPropertyValue(prefix, ConfigParameters.sid.getName());
            // jobs assigned to a different node are skipped
            if (cNode != null && !cNode.equals("localhost") && !cNode.equals(host)) {
                logger.info(lang.entxt("CONFIG_EXCLUDE_JOB", sid, cNode), lang.txt("CONFIG_EXCLUDE_JOB", sid, cNode));
                continue;
            }
            // Kept jobs have no upgrade node, the node "localhost", or a node exactly equal to the
            // host name. Host "dbhost1" with node "DBHOST1" is skipped, because equals is
            // case-sensitive.
            nodePrefixes.add(prefix);
        }
        return nodePrefixes.size() == 0;
    }

    /**
     * This method identifies the duplicate entries of "sid" parameter in the
     * config file.
     *
     * @param logger
     * @param userConfigFile
     * @return TRUE if duplicated (error condition)
     */
    private boolean findDuplicateEntries(UpgLogger logger, String userConfigFile) {
        for (String line : parser.getLines()) {
            // Blank lines, lines starting with "#" and lines without a dot are ignored; the prefix
            // is the text before the first dot.
            if (line.equals("") || line.startsWith("#") || !line.contains(".")) {
                continue;
            }
            String prefix = line.substring(0, line.indexOf("."));
            // we count on sid to make sure we are processing only one time
            if (!line.contains(ConfigParameters.sid.getName() + "=")) {
                continue;
            }
            // For example, two lines "upg1.sid=..." make the second one return true, and the scan
            // stops there.
            if (allPrefixes.contains(prefix)) {
                logger.error(lang.entxt("CONFIG_DUPLICATE_PREFIX", prefix), lang.txt("CONFIG_DUPLICATE_PREFIX", prefix));
                return true;
            }
            allPrefixes.add(prefix);
        }
        logger.info(lang.entxt("UCF_NO_DUPLICATES", userConfigFile));
        return false;
    }
}
