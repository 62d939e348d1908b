/*
 * Validates every database entry in the AutoUpgrade configuration and builds one UpgradeConfig per
 * entry, then stores the whole list in the SettingsGear and passes control to the next link in the
 * chain. process does this work only on the first execution; on later executions it logs a skip
 * and hands the gear on unchanged. It checks the global pfiles and global before and after actions
 * first. Then, for each sid prefix, it reads that entry's values, checks homes, admin directories,
 * the live database and derived settings, and fills a builder. Any failed check throws
 * ConfigurationError, so the gear never receives a partial list. checkPfiles reads the logger
 * field, which process assigns, so it depends on process having run first.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.OracleHomeValidator;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeConfigDBValidator;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.PatchRecord;
import oracle.upgrade.commons.pojos.PdbConversionOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * This link will validate all the entries and find all the values needed for
 * every DB/Upgrade entries. It will construct the UpgradeConfig
 * objects for every entry if this link is executed on the first time AutoUpgrade
 * starts in the current folder. At the end of the validation, this Link will add
 * to the current SettingsGear the UpgradeConfig list which is the main core of the
 * tool
 *
 */
public final class UpgradeConfigMaker extends CLILink {

    /**
     * Stays null until process copies the gear's logger into it; checkPfiles passes this field to
     * Utilities.checkFile, so that helper is only usable once process has started.
     */
    private UpgLogger logger = null;
    /**
     * Shared message source: txt builds the text carried by each ConfigurationError, and entxt
     * gives the other message form passed to the logger, sometimes alongside txt.
     */
    private final Language lang = Language.getInstance();

    /**
     * (non-Javadoc)
     *
     * @see oracle.upgrade.autoupgrade.config.CLILink#process()
     */
    @Override
    public void process(final SettingsGear gear) {
        // The logger is taken before the first-execution check because the skip branch below
        // already logs through it.
        this.logger = gear.getLogger();
        // check first execution
        if (!gear.isFirstExecution()) {
            // On a later execution nothing is validated or built, and setUpgradeConfigs is never
            // called, so whatever upgrade configs the gear already holds are left as they are.
            logger.info(lang.entxt(
                    "SKIP",
                    this.getClass().getName()));

            // proceed to the next Link
            nextLink(gear);
            // Returning here keeps nextLink from being reached a second time at the end of the
            // method.
            return;
        }
        this.logger.debug(getClass().getName());

        // get deploy mode
        DeployMode deployMode = gear.getDeployMode();
        // One validator, built for the current deploy mode, serves both the global checks and
        // every database entry in the loop below.
        UpgradeConfigValidator ucv = new UpgradeConfigValidator(logger, deployMode);

        // initialize variables
        List<UpgradeConfig> upgradeConfigs = new ArrayList<UpgradeConfig>();
        // The two flags are mutually exclusive; in any other deploy mode both are false, which
        // skips the target base derivation and the target read-only home checks further down.
        boolean isUpgrade = gear.getDeployMode().equals(DeployMode.UPGRADE);
        // DEPLOY mode adds a second round of target-side checks inside the loop, because its first
        // round is done against the source home.
        boolean isDeploy = gear.getDeployMode().equals(DeployMode.DEPLOY);

        // Initialize all global variables
        String gDelDuringUpgradePfile = ConfigParameters.delDuringUpg.getGlobalValue();
        String gAddDuringUpgradePfile = ConfigParameters.addDuringUpg.getGlobalValue();
        String gDelAfterUpgradePfile = ConfigParameters.delAfterUpg.getGlobalValue();
        String gAddAfterUpgradePfile = ConfigParameters.addAfterUpg.getGlobalValue();
        String gUpgradeXML = ConfigParameters.upgradeXML.getGlobalValue();

        // Keys are pfile paths and values are the config keys that name them, so a missing file
        // can be reported under its parameter name. Insertion order fixes the checking order. Two
        // parameters with the same path collapse into one entry that is checked once and reported
        // under the later key.
        Map<String, String> globalPfiles = new LinkedHashMap<String, String>();
        globalPfiles.put(gDelDuringUpgradePfile, ConfigParameters.delDuringUpg.getGlobalKey());
        globalPfiles.put(gAddDuringUpgradePfile, ConfigParameters.addDuringUpg.getGlobalKey());
        globalPfiles.put(gDelAfterUpgradePfile, ConfigParameters.delAfterUpg.getGlobalKey());
        globalPfiles.put(gAddAfterUpgradePfile, ConfigParameters.addAfterUpg.getGlobalKey());

        this.logger.debug("validating global pfiles");
        // A missing global pfile stops the whole run before any database entry is looked at.
        if (!checkPfiles(globalPfiles)) {
            // if the global pfiles are not found, exit AutoUpgrade
            throw new ConfigurationError(lang.txt("UCM_17"));
        }

        String gBeforeActionStr = ConfigParameters.beforeAction.getGlobalValue();
        // The global before action must be valid and must not be of SQL type; per-database actions
        // further down are only checked for validity.
        this.logger.debug("validating global user-defined before action");

        // get global before action
        UserAction globalBeforeUserAction = ucv.validateAction(gBeforeActionStr);

        // Validity is tested first, so an invalid action is reported as UCM_1 and never reaches
        // the SQL type test, which reports UCM_7.
        if (!globalBeforeUserAction.isValid()) {
            throw new ConfigurationError(lang.txt("UCM_1", globalBeforeUserAction.getScript()));
        } else if (globalBeforeUserAction.getActionType() == UserAction.Type.SQL) {
            throw new ConfigurationError(lang.txt("UCM_7", globalBeforeUserAction.getScript()));
        }

        // add global before user action
        gear.addUserAction(ConfigParameters.beforeAction, globalBeforeUserAction);

        String gAfterActionStr = ConfigParameters.afterAction.getGlobalValue();
        // Same rules as the before action, but the messages differ: UCM_3 when the action is
        // invalid and UCM_2 when it is of SQL type.
        this.logger.debug("validating global user-defined after action");

        // get global after action
        UserAction globalAfterUserAction = ucv.validateAction(gAfterActionStr);

        if (!globalAfterUserAction.isValid()) {
            throw new ConfigurationError(lang.txt("UCM_3", globalAfterUserAction.getScript()));
        } else if (globalAfterUserAction.getActionType() == UserAction.Type.SQL) {
            throw new ConfigurationError(lang.txt("UCM_2", globalAfterUserAction.getScript()));
        }

        // add global after user action
        gear.addUserAction(ConfigParameters.afterAction, globalAfterUserAction);

        // process every database entry
        for (String currentPrefix : ConfigParameters.sid.getPrefixSet()) {
            // Each iteration handles one database entry, identified by a prefix from the sid
            // parameter's prefix set, and every per-database value below is looked up with that
            // prefix.
            this.logger.info(lang.txt("UCM_4", currentPrefix));
            this.logger.debug("dbEntry " + currentPrefix);

            // The code treats the string "N/A" as the marker for a value that was not set, and
            // later checks compare against it.
            String oracleSid = ConfigParameters.sid.getDBValue(currentPrefix);
            String sourceHome = ConfigParameters.sourceHome.getDBValue(currentPrefix);
            String startTime = ConfigParameters.startTime.getDBValue(currentPrefix);
            String checklist = ConfigParameters.checkList.getDBValue(currentPrefix);
            String upgradeNode = ConfigParameters.upgradeNode.getDBValue(currentPrefix);
            String sourceTnsAdminDir = ConfigParameters.sourceTnsAdminDir.getDBValue(currentPrefix);
            String targetTnsAdminDir = ConfigParameters.targetTnsAdminDir.getDBValue(currentPrefix);
            String sourceLdapAdminDir = ConfigParameters.sourceLdapAdminDir.getDBValue(currentPrefix);
            String targetLdapAdminDir = ConfigParameters.targetLdapAdminDir.getDBValue(currentPrefix);
            String strRunUtlrp = ConfigParameters.runUtlrp.getDBValue(currentPrefix);
            String strTimezoneUpg = ConfigParameters.timezoneUpg.getDBValue(currentPrefix);
            String delDuringUpgradePfile = ConfigParameters.delDuringUpg.getDBValue(currentPrefix);
            String addDuringUpgradePfile = ConfigParameters.addDuringUpg.getDBValue(currentPrefix);
            String delAfterUpgradePfile = ConfigParameters.delAfterUpg.getDBValue(currentPrefix);
            String addAfterUpgradePfile = ConfigParameters.addAfterUpg.getDBValue(currentPrefix);
            String beforeActionStr = ConfigParameters.beforeAction.getDBValue(currentPrefix);
            String afterActionStr = ConfigParameters.afterAction.getDBValue(currentPrefix);
            String customEnv = ConfigParameters.env.getDBValue(currentPrefix);
            String targetCdb = ConfigParameters.targetCdb.getDBValue(currentPrefix);
            String enableLocalUndo = ConfigParameters.enableLocalUndo.getDBValue(currentPrefix);
            String strTargetPdbName = ConfigParameters.targetPdbName.getDBValue(currentPrefix);
            String targetPdbCopyOption = ConfigParameters.targetPdbCopyOption.getDBValue(currentPrefix);
            String logsDirectory = ConfigParameters.logsDirectory.getDBValue(currentPrefix);
            String targetOracleHome = ConfigParameters.targetHome.getDBValue(currentPrefix);
            String targetBase = ConfigParameters.targetBase.getDBValue(currentPrefix);
            String strTargetVersion = ConfigParameters.targetVersion.getDBValue(currentPrefix);
            String strRemoveUnderscoreParameters =
                    ConfigParameters.removeUnderscoreParameters.getDBValue(currentPrefix);
            String strDropGRPAfterUpgrade =
                    ConfigParameters.dropGRPAfterUpgrade.getDBValue(currentPrefix);
            String strRestoration = ConfigParameters.restoration.getDBValue(currentPrefix);

            // The database is reached through the home and admin directories of the side it
            // currently runs on. In UPGRADE mode that is the target side, so the checks use
            // target_home and target_tns_admin_dir; in other modes they use source_home and the
            // source directories.
            String oracleHome = isUpgrade ? targetOracleHome : sourceHome;
            // The parameter names chosen here only feed the error and log messages, so they must
            // match the selected side.
            String oracleHomeParam = isUpgrade ? "target_home" : "source_home";
            String currentTnsAdmin = isUpgrade ? targetTnsAdminDir : sourceTnsAdminDir;
            String currentTnsAdminParam = isUpgrade ? "target_tns_admin_dir" : "source_tns_admin_dir";
            String currentLdapAdmin = isUpgrade ? targetLdapAdminDir : sourceLdapAdminDir;
            String currentLdapAdminParam = isUpgrade ? "target_ldap_admin_dir" : "source_ldap_admin_dir";

            this.logger.debug("validating ORACLE_HOME & ORACLE_SID ["
                    + currentPrefix + "]");
            // The home and sid pair is checked before the home directory itself; either failure
            // throws, with UCM_19 or UCM_27, for this prefix.
            if (!ucv.validateOHSid(oracleHome, oracleSid, false)) {
                // if the oracle home/sid is not valid, exit AutoUpgrade
                throw new ConfigurationError(lang.txt(
                        "UCM_19",
                        currentPrefix));
            }
            this.logger.debug("validating ORACLE_HOME directory ["
                    + currentPrefix + "]");
            if (!Utilities.validateDirectory(
                    oracleHome,
                    oracleHomeParam, logger)) {
                // if the oracle home is not valid dir, exit AutoUpgrade
                throw new ConfigurationError(lang.txt(
                        "UCM_27",
                        oracleHomeParam,
                        currentPrefix));
            }
            // The TNS and LDAP checks reuse message UCM_27 with the parameter name, so the message
            // says which of the two directories failed.
            if (!ucv.validateTNSFile(currentTnsAdmin, currentTnsAdminParam)) {
                // if the TNS_ADMIN directory is not valid, exit AutoUpgrade
                throw new ConfigurationError(
                        lang.txt(
                                "UCM_27",
                                currentTnsAdminParam,
                                currentPrefix));
            }
            if (!ucv.validateLDAPFile(currentLdapAdmin, currentLdapAdminParam)) {
                // if the LDAP_ADMIN directory is not valid, exit AutoUpgrade
                throw new ConfigurationError(
                        lang.txt(
                                "UCM_27",
                                currentLdapAdminParam,
                                currentPrefix));
            }
            // This validator wraps the running database reached through the chosen home, sid and
            // admin directories. The unique name, edition, compatible value, CDB flag, instance
            // name, container list and patch data all come from it later.
            UpgradeConfigDBValidator dbValidator =
                    new UpgradeConfigDBValidator(oracleHome, oracleSid,
                            currentTnsAdmin, currentLdapAdmin, gear, deployMode, logger, false);

            this.logger.debug("validating database is available ["
                    + currentPrefix + "]");
            // Every later query needs an open database, so a database that is not up ends the run
            // here instead of failing later in a less clear way.
            if (!dbValidator.getDBUp()) {
                // if the database is not opened, we cannot perform the
                // analysis, so exit AutoUpgrade
                throw new ConfigurationError(lang.txt(
                        "UCM_30", oracleSid, currentPrefix));
            }

            // The unique name is reused as the key for both home-detail lookups and as the default
            // target PDB name, so "N/A" must be rejected here.
            String dbName = dbValidator.getDbUniqueName();
            this.logger.debug("validating database unique name ["
                    + currentPrefix + "]");
            if (dbName.equals("N/A")) {
                // if the database unique name is not found, exit AutoUpgrade
                throw new ConfigurationError(lang.txt(
                        "UCM_37",
                        currentPrefix));
            }
            // In DEPLOY mode the first round of checks covered the source side, so the target
            // home, the sid paired with that home, and the target admin directories are checked
            // separately here.
            if(isDeploy) {
                this.logger.debug("validating target's ORACLE_HOME & ORACLE_SID ["
                        + currentPrefix + "]");
                if (!ucv.validateOHSid(targetOracleHome, oracleSid, false)) {
                    // if the oracle home for target home is not valid, exit AutoUpgrade
                    throw new ConfigurationError(lang.txt(
                            "UCM_19",
                            currentPrefix));
                }
                this.logger.debug("validating target ORACLE_HOME directory ["
                        + currentPrefix + "]");
                if (!Utilities.validateDirectory(
                        targetOracleHome,
                        "target_home", logger)) {
                    // if the target's oracle home is not valid dir, exit AutoUpgrade
                    throw new ConfigurationError(lang.txt(
                            "UCM_27",
                            "target_home",
                            currentPrefix));
                }
                this.logger.debug("validating target TNS_ADMIN directory ["
                        + currentPrefix + "]");
                if (!ucv.validateTNSFile(targetTnsAdminDir, "target_tns_admin_dir")) {
                    // if the TNS_ADMIN directory is not valid, exit AutoUpgrade
                    throw new ConfigurationError(
                            lang.txt(
                                    "UCM_27",
                                    "target_tns_admin_dir",
                                    currentPrefix));
                }
                this.logger.debug("validating target LDAP_ADMIN directory ["
                        + currentPrefix + "]");
                if (!ucv.validateLDAPFile(targetLdapAdminDir, "target_ldap_admin_dir")) {
                    // if the LDAP_ADMIN directory is not valid, exit AutoUpgrade
                    throw new ConfigurationError(
                            lang.txt(
                                    "UCM_27",
                                    "target_ldap_admin_dir",
                                    currentPrefix));
                }
            }

            // A target CDB validator exists only when target_cdb is set; otherwise null is passed
            // to the target OracleHomeValidator and later to validateTargetCDB.
            UpgradeConfigDBValidator dbValidatorTargetCDB = null;
            if (!targetCdb.equals("N/A")) {
                dbValidatorTargetCDB =
                        new UpgradeConfigDBValidator(targetOracleHome, targetCdb,
                                targetTnsAdminDir, targetLdapAdminDir, gear, deployMode, logger, true);
            }

            // Home details for both homes are read up front: the source details give the version,
            // source base and source read-only layout, and the target details feed target base,
            // target version and target read-only layout.
            OracleHomeValidator.OHDetails sourceHomeDetails =
                    new OracleHomeValidator(sourceHome, dbName, dbValidator, logger).runAllUtilities();
            OracleHomeValidator.OHDetails targetHomeDetails =
                    new OracleHomeValidator(targetOracleHome, dbName, dbValidatorTargetCDB, logger).runAllUtilities();

            // In UPGRADE mode the source base is neither derived nor checked, and "N/A" goes into
            // the builder as is.
            String sourceBase = "N/A";
            if (!isUpgrade) {
                this.logger.debug("deriving source oracle_base ["
                        + currentPrefix + "]");
                sourceBase = sourceHomeDetails.getOraBase();
                // A source base that cannot be derived ends the run with UCM_20 before the
                // directory check is tried.
                if (sourceBase.equals("N/A")) {
                    // if we dont find the source oracle base, exit AutoUpgrade
                    throw new ConfigurationError(lang.txt(
                            "UCM_20",
                            currentPrefix));
                }
                this.logger.debug("validating source ORACLE_BASE directory ["
                        + currentPrefix + "]");
                if (!Utilities.validateDirectory(
                        sourceBase,
                        "source_base", logger)) {
                    // if the source's oracle base is not valid dir, exit AutoUpgrade
                    throw new ConfigurationError(lang.txt(
                            "UCM_27",
                            "source_base",
                            currentPrefix));
                }
            }

            this.logger.debug("validating DB logs directory ["
                    + currentPrefix + "]");

            // The default per-database log directory is the global logs base plus the SID, which
            // the builder appends. For example, base "/logs" and SID "ORCL" give "/logs/ORCL".
            if (logsDirectory.equals("N/A")) {
                logsDirectory = gear.getGlobalLogsBase();
            }

            // target base
            String validTargetBase = "N/A";
            // The target base is derived only in DEPLOY or UPGRADE; findTargetBase signals failure
            // with null, not "N/A", and in other modes the value stays "N/A" for the builder.
            if (isDeploy || isUpgrade) {
                this.logger.debug("deriving target ORACLE_BASE ["
                        + currentPrefix + "]");
                validTargetBase = ucv.findTargetBase(
                        targetOracleHome,
                        targetHomeDetails,
                        dbName,
                        oracleSid,
                        targetBase);
                if (validTargetBase == null) {
                    // if we dont find the target base, exit AutoUpgrade
                    throw new ConfigurationError(lang.txt(
                            "UCM_26",
                            currentPrefix));
                }
                this.logger.debug("validating target ORACLE_BASE directory ["
                        + currentPrefix + "]");
                if (!Utilities.validateDirectory(
                        validTargetBase,
                        "target_base", logger)) {
                    // if the target's oracle base is not valid dir, exit AutoUpgrade
                    throw new ConfigurationError(lang.txt(
                            "UCM_27",
                            "target_base",
                            currentPrefix));
                }
            }

            // Yes or no flags are normalised by validateYesNoValue; the local key is passed so
            // that messages can name the parameter for this prefix.
            String removeUnderscoreParameters = ucv.validateYesNoValue(
                    ConfigParameters.removeUnderscoreParameters.getLocalKey(currentPrefix),
                    strRemoveUnderscoreParameters);

            String dropGRPAfterUpgrade = ucv.validateYesNoValue(
                    ConfigParameters.dropGRPAfterUpgrade.getLocalKey(currentPrefix),
                    strDropGRPAfterUpgrade);

            this.logger.debug("looking for before_upgrade action["
                    + currentPrefix + "]");

            // get user defined before action
            UserAction beforeUserAction =
                    ucv.validateAction(beforeActionStr);

            // Unlike the global actions, per-database actions may be of SQL type; only an invalid
            // action is rejected, with UCM_18 naming before_upgrade or after_upgrade.
            if (!beforeUserAction.isValid()) {
                // if we cannot validate the user defined before action,
                // exit AutoUpgrade
                throw new ConfigurationError(lang.txt(
                        "UCM_18",
                        "before_upgrade",
                        currentPrefix));
            }

            this.logger.debug("looking for after_upgrade action["
                    + currentPrefix + "]");

            // get user defined after action
            UserAction afterUserAction =
                    ucv.validateAction(afterActionStr);

            if (!afterUserAction.isValid()) {
                // if we cannot validate the user defined after action,
                // exit AutoUpgrade
                throw new ConfigurationError(lang.txt(
                        "UCM_18",
                        "after_upgrade",
                        currentPrefix));
            }

            this.logger.debug("finding database version ["
                    + currentPrefix + "]");
            // The version comes from the source home details, not from a database query, and it
            // drives the edition lookup, the CDB check, the container list and the patch lookup.
            String version = sourceHomeDetails.getOraVersion();
            if (version.equals("N/A")) {
                // if we don't find the database version, exit AutoUpgrade
                throw new ConfigurationError(lang.txt(
                        "UCM_22",
                        currentPrefix));
            }

            this.logger.debug("Getting Database Edition ["
                    + currentPrefix + "]");
            // The edition is found through the live database, using the version just derived.
            DbEdition dbEdition = dbValidator.getDbEdition(version);

            // Check if database is XE
            if (dbEdition == DbEdition.XE) {
                // If database is XE edition, no point of continuing
                // Exit without performing any analysis
                throw new ConfigurationError(lang.txt(
                        "UCM_21",
                        dbEdition.getVal(),
                        currentPrefix));
            }

            String compatible;
            String isCDB;
            String instanceName;

            this.logger.debug("finding database compatible ["
                    + currentPrefix + "]");
            // Compatible, the CDB flag and the instance name are each read through dbValidator,
            // which returns null on failure; each null ends the run with its own message, UCM_23
            // to UCM_25.
            compatible = dbValidator.findDBCompatible();
            if (compatible == null) {
                // we could not find database compatible, exit AutoUpgrade
                throw new ConfigurationError(lang.txt(
                        "UCM_23",
                        currentPrefix));
            }
            this.logger.debug("finding database cdb value ["
                    + currentPrefix + "]");
            isCDB = dbValidator.findCDBValue(version);
            if (isCDB == null) {
                // we could not find database cdb value, exit AutoUpgrade
                throw new ConfigurationError(lang.txt(
                        "UCM_24",
                        currentPrefix));
            }
            this.logger.debug("finding instance name ["
                    + currentPrefix + "]");
            instanceName = dbValidator.findInstanceName();
            if (instanceName == null) {
                // we could not find the Oracle instance name, exit AutoUpgrade
                throw new ConfigurationError(lang.txt(
                        "UCM_25",
                        currentPrefix));
            }

            this.logger.debug("determining target version ["
                    + currentPrefix + "]");
            // The target version may come from the config value or from the target home details.
            // Both null and "N/A" mean it could not be found, and that case shares message UCM_18
            // with an invalid version.
            String targetVersion =
                    ucv.findTargetVersion(strTargetVersion, targetHomeDetails, oracleSid);
            if (targetVersion == null || targetVersion.equals("N/A")) {
                // we cannot find the target version,
                // exit AutoUpgrade
                throw new ConfigurationError(lang.txt(
                        "UCM_18",
                        "target_version",
                        currentPrefix));
            }

            this.logger.debug("validating target version [" + currentPrefix
                    + "]");

            if (!ucv.validateTargetVersion(targetVersion)) {
                // target version is not valid, exit AutoUpgrade
                throw new ConfigurationError(lang.txt(
                        "UCM_18",
                        "target_version",
                        currentPrefix));
            }

            String targetPdbName;
            PdbConversionOption pdbCopyOption = null;
            // With a target CDB set, the entry describes converting a non-CDB into a PDB, so the
            // PDB name, the copy option and the source's CDB status all have to be checked.
            if (!targetCdb.equals("N/A")){
                // With a target CDB and no target_pdb_name, the PDB takes the database unique
                // name.
                // in upper case, as the database lists it: the statements quote the name
                targetPdbName = (strTargetPdbName.equals("N/A") ? dbName : strTargetPdbName).toUpperCase();

                this.logger.debug("validating target_pdb_name [" + currentPrefix + "]");
                // The name checked here is the upper-cased one, so a lowercase config value such
                // as pdb1 is validated as PDB1.
                if (!ucv.validateTargetPdbName(targetPdbName)) {
                    // The error is logged in both message forms and the same text is then thrown,
                    // so the message appears in the log as well as in the exception.
                    logger.error(lang.entxt("UCM_38",
                            ConfigParameters.targetPdbName.getName(),
                            targetPdbName, currentPrefix),
                            lang.txt("UCM_38",
                            ConfigParameters.targetPdbName.getName(),
                            targetPdbName, currentPrefix));
                    throw new ConfigurationError(
                            lang.txt("UCM_38",
                            ConfigParameters.targetPdbName.getName(),
                            targetPdbName, currentPrefix));
                }

                // An unset copy option yields the no-copy instance, while a set one is parsed from
                // its config text. For example, an entry without target_pdb_copy_option gets the
                // no-copy option.
                if(targetPdbCopyOption == null || targetPdbCopyOption.equals("N/A")){
                    pdbCopyOption = PdbConversionOption.createNoCopyInstanceForEmptyConfigFile();
                }else{
                    pdbCopyOption = PdbConversionOption.createCopyInstanceForConfigFile(targetPdbCopyOption);
                }

                this.logger.debug("validating target_pdb_copy_option");
                // An option that fails to parse or validate is logged and thrown with UCM_38,
                // naming target_pdb_copy_option and the raw config text.
                if (!pdbCopyOption.validate(logger,true)) {
                    logger.error(lang.entxt("UCM_38",
                            ConfigParameters.targetPdbCopyOption.getName(),
                            targetPdbCopyOption, currentPrefix),
                            lang.txt("UCM_38",
                            ConfigParameters.targetPdbCopyOption.getName(),
                            targetPdbCopyOption, currentPrefix));
                    throw new ConfigurationError(lang.txt("UCM_38",
                            ConfigParameters.targetPdbCopyOption.getName(),
                            targetPdbCopyOption, currentPrefix));
                }
                // COPY with file_name_convert=NONE needs the target CDB to name its new files.
                if (!pdbCopyOption.validateTargetCDB(dbValidatorTargetCDB, logger)) {
                    throw new ConfigurationError(lang.txt("UCM_38",
                            ConfigParameters.targetPdbCopyOption.getName(),
                            targetPdbCopyOption, currentPrefix));
                }

                this.logger.debug("validating that the source DB is not a CDB ["
                        + currentPrefix + "]");
                // A source that is already a CDB cannot become a PDB of the target CDB, so UCM_40
                // ends the run for this entry.
                if(isCDB.equals("YES")){
                    logger.error(lang.entxt("UCM_40", dbName, currentPrefix),
                            lang.txt("UCM_40", dbName, currentPrefix));
                    throw new ConfigurationError(lang.txt("UCM_40", dbName, currentPrefix));
                }
            }else{
                // Without target_cdb, setting either target_pdb_name or target_pdb_copy_option is
                // an error, and the first one set is named in the message. For example,
                // target_pdb_name=PDB1 with no target_cdb fails with UCM_42 quoting PDB1.
                for (String s : Arrays.asList(strTargetPdbName, targetPdbCopyOption)) {
                    if (!s.equals("N/A")) {
                        logger.error(lang.entxt("UCM_42", s, ConfigParameters.targetCdb.getName()),
                                lang.txt("UCM_42", s, ConfigParameters.targetCdb.getName()));
                        throw new ConfigurationError(lang.txt("UCM_42", s, ConfigParameters.targetCdb.getName()));
                    }
                }
                // These values reach the container list builder and the UpgradeConfig builder as
                // they are.
                targetPdbName = "N/A";
                pdbCopyOption = null;
            }

            // This flag combines the target version with the CDB flag; it selects the restoration
            // message below and is passed to the container list builder.
            boolean isNCDBInPDB20 = ucv.isNCdb20(targetVersion, isCDB);

            String targetOracleHomeReadOnly = targetHomeDetails.getOraBaseHome();
            String targetOracleBaseConfig = targetHomeDetails.getOraBaseConfig();

            String sourceOracleHomeReadOnly = sourceHomeDetails.getOraBaseHome();
            String sourceOracleBaseConfig = sourceHomeDetails.getOraBaseConfig();

            // A home counts as read-only when its base config directory differs from the home
            // path. For example, home /u01/h1 with base config /u01/base gives true, while base
            // config /u01/h1 gives false.
            boolean isTargetOracleHomeReadOnly = !targetOracleBaseConfig.equals(targetOracleHome);
            boolean isSourceOracleHomeReadOnly = !sourceOracleBaseConfig.equals(sourceHome);
            // Target read-only paths must resolve in DEPLOY and UPGRADE modes, while source paths
            // must resolve in every mode except UPGRADE; each unresolved path has its own message,
            // UCM_32 to UCM_35.
            if (isDeploy || isUpgrade) {
                if(targetOracleHomeReadOnly.equals("N/A")){
                    throw new ConfigurationError(lang.txt("UCM_32", currentPrefix));
                }
                if(targetOracleBaseConfig.equals("N/A")){
                    throw new ConfigurationError(lang.txt("UCM_33", currentPrefix));
                }
            }

            if(!isUpgrade){
                if(sourceOracleBaseConfig.equals("N/A")){
                    throw new ConfigurationError(lang.txt("UCM_34", currentPrefix));
                }
                if(sourceOracleHomeReadOnly.equals("N/A")){
                    throw new ConfigurationError(lang.txt("UCM_35", currentPrefix));
                }
            }

            // Restoration defaults to "NO". Only EE and CORE_EE entries read the configured value,
            // and for other editions the configured value is ignored and an informational message
            // is logged.
            String restoration = "NO";
            if (dbEdition == DbEdition.EE || dbEdition == DbEdition.CORE_EE) {
                restoration = ucv.validateYesNoValue(
                        ConfigParameters.restoration.getLocalKey(currentPrefix),
                        strRestoration);
            } else {
                // restoration is only available for EE and CORE_EE editions
                if (isNCDBInPDB20) {
                    logger.info(lang.entxt("UCM_44", oracleSid, targetCdb),
                            lang.txt("UCM_44", oracleSid, targetCdb));
                } else {
                    logger.info(lang.entxt("UCM_31"), lang.txt("UCM_31"));
                }
            }

            this.logger.debug("getting inclusion list [" + currentPrefix + "]");
            // The inclusion list takes precedence over the exclusion list, and the plain pdbs
            // parameter is used only when neither is set. The parameter passed along tells the
            // validator which list it is reading.
            String listOfInPDBs = ConfigParameters.inclusion_list.getDBValue(currentPrefix);
            String listOfExPDBs = ConfigParameters.exclusion_list.getDBValue(currentPrefix);


            // PDB list
            List<Container> PDBs;

            if (!listOfInPDBs.equalsIgnoreCase("N/A")) {
                PDBs = dbValidator.generateContainersList(listOfInPDBs, isCDB, isNCDBInPDB20, version, targetPdbName, ConfigParameters.inclusion_list);
            } else if (!listOfExPDBs.equalsIgnoreCase("N/A")) {
                PDBs = dbValidator.generateContainersList(listOfExPDBs, isCDB, isNCDBInPDB20, version, targetPdbName, ConfigParameters.exclusion_list);
            } else {
                PDBs = dbValidator.generateContainersList(ConfigParameters.pdbs.getDBValue(currentPrefix), isCDB, isNCDBInPDB20, version, targetPdbName, ConfigParameters.pdbs);
            }

            // A null container list is fatal only for a CDB source; for a non-CDB, the null list
            // is passed on to the patch lookup and the builder.
            if (isCDB.equalsIgnoreCase("YES") && PDBs == null) {
                // we had a problem validating PDBs, so exit AutoUpgrade
                throw new ConfigurationError(lang.txt(
                        "UCM_18",
                        "pdbs",
                        currentPrefix));
            }

            this.logger.debug("validating start time [" + currentPrefix
                    + "]");
            // The start time and checklist file are validated only after the database work, and
            // each failure reports UCM_18 with the parameter name.
            if (!ucv.validateStartTime(startTime)) {
                // start time is not valid, exit AutoUpgrade
                throw new ConfigurationError(lang.txt(
                        "UCM_18",
                        "start_time",
                        currentPrefix));
            }
            this.logger.debug("validating checklist file [" + currentPrefix
                    + "]");
            if (!ucv.validateCheckListFile(checklist)) {
                // checklist file is not valid, exit AutoUpgrade
                throw new ConfigurationError(lang.txt(
                        "UCM_18",
                        "checklist",
                        currentPrefix));
            }

            // Local pfiles are checked in the same way as the global ones, but a failure throws
            // UCM_28, which does not include the prefix.
            Map<String, String> pfiles = new LinkedHashMap<String, String>();

            pfiles.put(delDuringUpgradePfile, ConfigParameters.delDuringUpg.getLocalKey(currentPrefix));
            pfiles.put(addDuringUpgradePfile, ConfigParameters.addDuringUpg.getLocalKey(currentPrefix));
            pfiles.put(delAfterUpgradePfile, ConfigParameters.delAfterUpg.getLocalKey(currentPrefix));
            pfiles.put(addAfterUpgradePfile, ConfigParameters.addAfterUpg.getLocalKey(currentPrefix));

            this.logger.debug("validating local pfiles [" + currentPrefix + "]");
            if (!checkPfiles(pfiles)) {
                throw new ConfigurationError(lang.txt("UCM_28"));
            }

            this.logger.debug("validating utlrp run flag [" + currentPrefix
                    + "]");
            // The utlrp and time zone flags are normalised to yes or no values before they are
            // stored in the config.
            String runUtlrp = ucv.validateYesNoValue(ConfigParameters.runUtlrp.getLocalKey(currentPrefix), strRunUtlrp);

            this.logger.debug("validating time zone upgrade run flag ["
                    + currentPrefix + "]");
            String timezoneUpg = ucv.validateYesNoValue(ConfigParameters.timezoneUpg.getLocalKey(currentPrefix), strTimezoneUpg);
            this.logger.debug("validating custom environment [" + currentPrefix + "]");

            // The custom environment setting is checked only for validity; a failure ends the run
            // with UCM_29 for this prefix.
            if (!ucv.validateCustomEnv(customEnv)) {
                // custom environment is not valid, exit AutoUpgrade
                throw new ConfigurationError(lang.txt(
                        "UCM_29",
                        currentPrefix));
            }

            // get patch information
            this.logger.debug("Getting patch information");
            // Patch data is collected per container, using the container list and version derived
            // above, so it must run after the list is built. A null result means it could not be
            // read.
            Multimap<String, PatchRecord> patches = dbValidator.findPatchInfo(PDBs, isCDB, version, isUpgrade);
            if (patches == null) {
                // patch information could not be retrieved, exit AutoUpgrade
                throw new ConfigurationError(lang.txt(
                        "UCM_36",
                        currentPrefix));
            }

            // Check if enable_local_undo is allowed only for CDB
            this.logger.debug("validating enable_local_undo flag [" + currentPrefix + "]");

            // Setting enable_local_undo explicitly for a non-CDB entry is an error. A value that
            // is not defined locally passes this check and is handled below.
            if (ConfigParameters.enableLocalUndo.isDefinedLocally(currentPrefix) && isCDB.equalsIgnoreCase("NO")) {
                // enable local undo is allowed only for CDB, throwing exception
                throw new ConfigurationError(
                    lang.txt("UCM_47", currentPrefix));
            }

            // A YES reaching the non-CDB branch cannot come from a local definition, since those
            // were rejected above. It is only logged as UCM_48 and forced to "NO", while a CDB
            // keeps the validated value.
            String enableLocalUndoConfig = ucv.validateYesNoValue(ConfigParameters.enableLocalUndo.getLocalKey(currentPrefix),
                    enableLocalUndo);
            String localUndoMode;
            if (isCDB.equalsIgnoreCase("YES")) {
                localUndoMode = enableLocalUndoConfig;
            } else {
                if (enableLocalUndoConfig.equals("YES")) {
                    logger.info(lang.entxt("UCM_48", oracleSid), lang.txt("UCM_48", oracleSid));
                }
                localUndoMode = "NO";
            }
            this.logger.debug("creating UpgradeConfig object for [" + currentPrefix + "]");
            // The unique name, sid, version and compatible value are the required constructor
            // inputs. Both the local and the global pfile paths are stored, along with every
            // derived value from the checks above.
            UpgradeConfig uc = new UpgradeConfigBuilder(
                    dbName, oracleSid, version, compatible)
                    .isCDB(isCDB).pdbs(PDBs).patches(patches)
                    .startTime(startTime).sourceHome(sourceHome)
                    .targetHome(targetOracleHome).sourceBase(sourceBase)
                    .targetBase(validTargetBase).logDir(logsDirectory).upgradeNode(upgradeNode)
                    .sourceTnsAdminDir(sourceTnsAdminDir).targetTnsAdminDir(targetTnsAdminDir)
                    .sourceLdapAdminDir(sourceLdapAdminDir).targetLdapAdminDir(targetLdapAdminDir)
                    .localDelDuringUpgradePFiles(delDuringUpgradePfile)
                    .localAddDuringUpgradePFiles(addDuringUpgradePfile)
                    .localDelAfterUpgradePFiles(delAfterUpgradePfile)
                    .localAddAfterUpgradePFiles(addAfterUpgradePfile)
                    .globalDelDuringUpgradePFiles(gDelDuringUpgradePfile)
                    .globalAddDuringUpgradePFiles(gAddDuringUpgradePfile)
                    .globalDelAfterUpgradePFiles(gDelAfterUpgradePfile)
                    .globalAddAfterUpgradePFiles(gAddAfterUpgradePfile)
                    .setGlobalUpgradeXML(gUpgradeXML)
                    .checkListFile(checklist).runUtlrp(runUtlrp)
                    .runTimeZoneUpg(timezoneUpg).targetVersion(targetVersion)
                    .instanceName(instanceName).afterAction(afterUserAction)
                    .beforeAction(beforeUserAction)
                    .customEnv(customEnv)
                    .isRemoveUnderscoreParameters(removeUnderscoreParameters)
                    .isRestoration(restoration).dbEdition(dbEdition)
                    .isDropGRPAfterUpgrade(dropGRPAfterUpgrade)
                    .targetCdb(targetCdb).targetPdbName(targetPdbName).targetPdbCopyOption(pdbCopyOption)
                    .isTargetOHReadOnly(isTargetOracleHomeReadOnly).targetOHReadOnly(targetOracleHomeReadOnly)
                    .isSourceOHReadOnly(isSourceOracleHomeReadOnly).sourceOHReadOnly(sourceOracleHomeReadOnly)
                    .targetOracleBaseConfig(targetOracleBaseConfig).sourceOracleBaseConfig(sourceOracleBaseConfig)
                    .enableLocalUndo(localUndoMode)
                    .build();
            this.logger.debug(dbName + " was successfully created");
            // The config is added only after every check for this entry has passed. Any thrown
            // error skips the setUpgradeConfigs call after the loop, so the gear never receives a
            // partial list.
            upgradeConfigs.add(uc);

            // print all upgrade settings in the summary (first-time execution only)
            this.logger.info(lang.entxt("UCM_8", dbName, uc));

            // log the end of the dbEntry process
            this.logger.info(lang.entxt("UCM_5", currentPrefix), lang.txt("UCM_5", currentPrefix));
        }
        // populate gear with upgrade configs
        gear.setUpgradeConfigs(upgradeConfigs);

        // proceed to the next Link
        nextLink(gear);
    }

    /**
     * Verify that all the pfiles specified in the config file exists
     *
     * @param pfileEntryList
     *            map of pfile paths to the config file keys that
     *            reference them
     *
     * @return true, if all pfiles were found, or false if some are missing
     */
    private boolean checkPfiles(Map<String, String> pfileEntryList) {
        // Entries are checked in the map's insertion order; Utilities.checkFile receives each path
        // with its config key and the logger field set by process.
        for (Map.Entry<String, String> e : pfileEntryList.entrySet()) {
            String pfile = e.getKey();
            String reference = e.getValue();
            // check if file exists
            if (!Utilities.checkFile(pfile, reference, logger)) {
                // Stops at the first missing file, so any later pfiles in the map are not checked.
                return false;
            }
        }
        // An empty map also returns true, since there is nothing to check.
        return true;
    }
}
