/*
 * Declares the named configuration keys of the tool as shared static ConfigParameter constants,
 * each built once by a ConfigParameter factory whose name gives its kind: required or optional,
 * and global, local, overridable or non-inherited. Local and optional overridable factories also
 * receive a default value, while the global, required overridable and non-inherited ones get only
 * the key. Other code reads these constants and never instantiates the class.
 */
package oracle.upgrade.autoupgrade.config;

import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;

/**
 * All the configuration parameters at local/global reading from the
 * different input parameters and config files.
 *
 */
public class ConfigParameters {

    /**
     * The private constructor stops instantiation, since the class only carries static constants.
     */
    private ConfigParameters(){}

    /**
     * autoupg_log_dir is the one required global key, and it gets no default value.
     */
    public static final ConfigParameter autoUpgLogDir =
            ConfigParameter.newRequiredGlobalParameter("autoupg_log_dir");
    /**
     * Path from where the upgradexml file should be read.
     */
    public static final ConfigParameter upgradeXML =
            ConfigParameter.newOptionalGlobalParameter("upgradexml");

    /**
     * SID of the DB to be upgraded.
     */
    public static final ConfigParameter sid =
            ConfigParameter.newRequiredLocalParameter("sid", "N/A");
    /**
     * Source home for the database to be upgraded.
     */
    public static final ConfigParameter sourceHome =
            ConfigParameter.newRequiredLocalParameter("source_home", "N/A");
    /**
     * Unlike the other local keys, upgrade_node falls back to "localhost" rather than "N/A".
     */
    public static final ConfigParameter upgradeNode =
            ConfigParameter.newRequiredLocalParameter("upgrade_node", "localhost");
    public static final ConfigParameter logsDirectory =
            ConfigParameter.newOptionalLocalParameter("log_dir", "N/A");
    /**
     * start_time falls back to the literal "NOW" rather than a time value.
     */
    public static final ConfigParameter startTime =
            ConfigParameter.newOptionalLocalParameter("start_time", "NOW");
    public static final ConfigParameter pdbs =
            ConfigParameter.newOptionalLocalParameter("pdbs", "N/A");
    /**
     * The inclusion and exclusion lists are optional local keys whose default is "N/A".
     */
    public static final ConfigParameter inclusion_list = ConfigParameter.newOptionalLocalParameter("inclusion_list", "N/A");
    public static final ConfigParameter exclusion_list = ConfigParameter.newOptionalLocalParameter("exclusion_list", "N/A");
    public static final ConfigParameter checkList = ConfigParameter.newOptionalLocalParameter("checklist", "N/A");
    public static final ConfigParameter sourceTnsAdminDir =
            ConfigParameter.newOptionalLocalParameter("source_tns_admin_dir", "N/A");
    public static final ConfigParameter targetTnsAdminDir =
            ConfigParameter.newOptionalLocalParameter("target_tns_admin_dir", "N/A");
    public static final ConfigParameter sourceLdapAdminDir =
            ConfigParameter.newOptionalLocalParameter("source_ldap_admin_dir", "N/A");
    public static final ConfigParameter targetLdapAdminDir =
            ConfigParameter.newOptionalLocalParameter("target_ldap_admin_dir", "N/A");
    /**
     * run_utlrp and the timezone_upg key below are the local switches that default to "YES"; the
     * other local defaults are "N/A", "localhost" or "NOW".
     */
    public static final ConfigParameter runUtlrp =
            ConfigParameter.newOptionalLocalParameter("run_utlrp", "YES");
    public static final ConfigParameter timezoneUpg =
            ConfigParameter.newOptionalLocalParameter("timezone_upg", "YES");
    public static final ConfigParameter env =
            ConfigParameter.newOptionalLocalParameter("env", "N/A");
    public static final ConfigParameter targetCdb =
            ConfigParameter.newOptionalLocalParameter("target_cdb", "N/A");
    public static final ConfigParameter targetPdbName =
            ConfigParameter.newOptionalLocalParameter("target_pdb_name", "N/A");
    public static final ConfigParameter targetPdbCopyOption =
            ConfigParameter.newOptionalLocalParameter("target_pdb_copy_option", "N/A");
    /**
     * Target home.
     */
    public static final ConfigParameter targetHome =
            ConfigParameter.newRequiredOverridableParameter("target_home");
    /**
     * target_version and target_base pass an extra true flag, whereas target_home uses the factory
     * variant that takes only the key.
     */
    public static final ConfigParameter targetVersion =
            ConfigParameter.newRequiredOverridableParameter("target_version", true);
    public static final ConfigParameter targetBase =
            ConfigParameter.newRequiredOverridableParameter("target_base", true);
    /**
     * The optional overridable switches keep YES/NO string defaults: restoration is "YES" and the
     * other three are "NO".
     */
    public static final ConfigParameter removeUnderscoreParameters =
            ConfigParameter.newOptionalOverridableParameter("remove_underscore_parameters", "NO");
    public static final ConfigParameter restoration =
            ConfigParameter.newOptionalOverridableParameter("restoration", "YES");
    public static final ConfigParameter dropGRPAfterUpgrade =
            ConfigParameter.newOptionalOverridableParameter("drop_grp_after_upgrade", "NO");
    public static final ConfigParameter enableLocalUndo =
            ConfigParameter.newOptionalOverridableParameter("enable_local_undo", "NO");
    /**
     * The non-inherited factory takes only the key, so the four pfile keys and the two action keys
     * have no default.
     */
    public static final ConfigParameter delDuringUpg =
            ConfigParameter.newOptionalNonInheritedParameter("del_during_upgrade_pfile");
    public static final ConfigParameter addDuringUpg =
            ConfigParameter.newOptionalNonInheritedParameter("add_during_upgrade_pfile");
    public static final ConfigParameter delAfterUpg =
            ConfigParameter.newOptionalNonInheritedParameter("del_after_upgrade_pfile");
    public static final ConfigParameter addAfterUpg =
            ConfigParameter.newOptionalNonInheritedParameter("add_after_upgrade_pfile");
    /**
     * before_action and after_action are declared with the same non-inherited factory as the pfile
     * keys.
     */
    public static final ConfigParameter beforeAction =
            ConfigParameter.newOptionalNonInheritedParameter("before_action");
    public static final ConfigParameter afterAction =
            ConfigParameter.newOptionalNonInheritedParameter("after_action");
  
}
