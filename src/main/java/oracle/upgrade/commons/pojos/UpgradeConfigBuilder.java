/*
 * Collects the settings for one database upgrade through chained setters and then passes itself to
 * the UpgradeConfig constructor in build(). Each setter returns this same builder so calls can be
 * chained. Most path-like strings pass through clean(), which trims them and drops one trailing
 * separator. Yes/no options arrive as strings and become true only for a case-insensitive "YES".
 * The public getters expose the collected values. The database name, SID, version and compatible
 * setting are fixed at construction, and logDir(String) builds its result from the SID set there.
 */
package oracle.upgrade.commons.pojos;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.collect.MultimapLinkedList;

/**
 * Every field except the four final identity values has a default and changes only through the
 * setters. Setters may be called in any order and repeated, and the last call wins.
 */
public class UpgradeConfigBuilder {

    private final String dbName;
    private final String sid;
    private final String dbVersion;
    private final String compatible;
    private boolean isCdb = false;
    private String startTime = null;
    private String sourceHome = null;
    private String targetHome = null;
    private String sourceBase = null;
    private String targetBase = null;
    /**
     * Defaults to the JVM working directory with no SID suffix. Only logDir(String) adds the SID.
     */
    private String logDir = System.getProperty("user.dir");
    private String upgradeNode = null;
    private String sourceTnsAdminDir = null;
    private String targetTnsAdminDir = null;
    private String sourceLdapAdminDir = null;
    private String targetLdapAdminDir = null;
    private String globalDelDuringUpgradePFile = null;
    private String globalAddDuringUpgradePFile = null;
    private String localDelDuringUpgradePFile = null;
    private String localAddDuringUpgradePFile = null;
    private String globalDelAfterUpgradePFile = null;
    private String globalAddAfterUpgradePFile = null;
    private boolean globalUpgradeXML = false;
    private String localDelAfterUpgradePFile = null;
    private String localAddAfterUpgradePFile = null;
    private String checkListFile = null;
    private boolean runUtlrp = false;
    private boolean runTimeZoneUpg = false;
    private String targetVersion = null;
    private String instanceName = null;
    private String customEnv = null;
    private UserAction beforeAction = null;
    private UserAction afterAction = null;
    private boolean removeUnderscoreParameters = false;
    private boolean restoration = false;
    private DbEdition dbEdition;
    private boolean dropGRPAfterUpgrade = false;
    private String targetCdb;
    private String targetPdbName;
    private PdbConversionOption targetPdbCopyOption;
    private boolean isTargetOHReadOnly = false;
    private String targetOrabasehome = null;
    private boolean isSourceOHReadOnly = false;
    private String sourceOrabasehome = null;
    private String targetOracleBaseConfig = null;
    private String sourceOracleBaseConfig = null;
    private boolean enableLocalUndo = false;
    /**
     * These two defaults hold until pdbs() receives a non-null list, which replaces both.
     */
    private List<Container> pdbsList = new ArrayList<>();
    /**
     * Starts as an empty linked multimap. patches() swaps in whatever it is given, null included.
     */
    private Multimap<String, PatchRecord> patches = MultimapLinkedList.create();
    private boolean inclusionList = false;
    
    /**
     * The name is only trimmed, while the SID goes through clean(). On a "/" platform, " orcl/ "
     * gives dbName "orcl/" but sid "orcl". Version and compatible are stored exactly as passed.
     */
    public UpgradeConfigBuilder(String dbName, String sid, String dbVersion, String compatible) {
        this.dbName = dbName == null ? null : dbName.trim();
        // A null SID stays null here, but logDir(String) concatenates this value, so that call
        // would then throw.
        this.sid = UpgradeConfigBuilder.this.clean(sid);
        this.dbVersion = dbVersion;
        this.compatible = compatible;
    }

    /**
     * Stores the reference as given, without copying. A null argument replaces the default empty
     * multimap, so getPatches() then returns null.
     */
    public UpgradeConfigBuilder patches(Multimap<String, PatchRecord> patches) {
        this.patches = patches;
        return this;
    }
    
    public UpgradeConfigBuilder isCDB(String isCdb) {
        // Trimmed, case-insensitive match on "YES" only. " yes " gives true, while null, "", "Y"
        // or "TRUE" all give false.
        this.isCdb = isCdb != null && isCdb.trim().equalsIgnoreCase("YES");
        return this;
    }

    public UpgradeConfigBuilder isRemoveUnderscoreParameters(String option) {
        this.removeUnderscoreParameters = option != null && option.trim().equalsIgnoreCase("YES");
        return this;
    }
    
    public UpgradeConfigBuilder isRestoration(String option) {
        this.restoration = option != null && option.trim().equalsIgnoreCase("YES");
        return this;
    }
    
    /**
     * A null argument changes nothing. Any non-null list, even an empty one, is stored by
     * reference and marks the PDB list as an explicit inclusion list.
     */
    public UpgradeConfigBuilder pdbs(List<Container> pdbs) {
        if (pdbs == null) { return this; }
        this.pdbsList = pdbs;
        inclusionList = true;
        return this;
    }
    
    public UpgradeConfigBuilder startTime(String val) {
        this.startTime = clean(val);
        return this;
    }
    
    public UpgradeConfigBuilder sourceHome(String val) {
        this.sourceHome = clean(val);
        return this;
    }
    
    public UpgradeConfigBuilder targetHome(String val) {
        this.targetHome = clean(val);
        return this;
    }
    
    public UpgradeConfigBuilder sourceBase(String val) {
        this.sourceBase = clean(val);
        return this;
    }
    
    public UpgradeConfigBuilder targetBase(String val) {
        this.targetBase = clean(val);
        return this;
    }
    
    /**
     * Cleans the directory, then appends the separator and the SID. "/u01/logs/" with SID "orcl"
     * gives "/u01/logs/orcl". A null argument makes clean() return null, so concat throws a
     * NullPointerException.
     */
    public UpgradeConfigBuilder logDir(String val) {
        String myVal = clean(val);
        this.logDir = myVal.concat(File.separator).concat(this.sid);
        return this;
    }
    
    public UpgradeConfigBuilder upgradeNode(String val) {
        this.upgradeNode = clean(val);
        return this;
    }
    
    public UpgradeConfigBuilder sourceTnsAdminDir(String source) {
        this.sourceTnsAdminDir = clean(source);
        return this;
    }

    public UpgradeConfigBuilder targetTnsAdminDir(String target) {
        this.targetTnsAdminDir = clean(target);
        return this;
    }
    
    public UpgradeConfigBuilder sourceLdapAdminDir(String source) {
        this.sourceLdapAdminDir = clean(source);
        return this;
    }
    
    public UpgradeConfigBuilder targetLdapAdminDir(String target) {
        this.targetLdapAdminDir = clean(target);
        return this;
    }
    
    /**
     * Each of the eight parameter-file setters, global and local, during and after upgrade, stores
     * its path through clean(). A null argument therefore clears the field.
     */
    public UpgradeConfigBuilder globalDelDuringUpgradePFiles(String delDuringUpgradePFile) {
        this.globalDelDuringUpgradePFile = clean(delDuringUpgradePFile);
        return this;
    }
    
    public UpgradeConfigBuilder globalAddDuringUpgradePFiles(String addDuringUpgradePFile) {
        this.globalAddDuringUpgradePFile = clean(addDuringUpgradePFile);
        return this;
    }
    
    public UpgradeConfigBuilder globalDelAfterUpgradePFiles(String delAfterUpgradePFile) {
        this.globalDelAfterUpgradePFile = clean(delAfterUpgradePFile);
        return this;
    }
    
    public UpgradeConfigBuilder globalAddAfterUpgradePFiles(String addAfterUpgradePFile) {
        this.globalAddAfterUpgradePFile = clean(addAfterUpgradePFile);
        return this;
    }
    
    public UpgradeConfigBuilder localDelDuringUpgradePFiles(String delDuringUpgradePFile) {
        this.localDelDuringUpgradePFile = clean(delDuringUpgradePFile);
        return this;
    }
    
    public UpgradeConfigBuilder localAddDuringUpgradePFiles(String addDuringUpgradePFile) {
        this.localAddDuringUpgradePFile = clean(addDuringUpgradePFile);
        return this;
    }
    
    public UpgradeConfigBuilder localDelAfterUpgradePFiles(String delAfterUpgradePFile) {
        this.localDelAfterUpgradePFile = clean(delAfterUpgradePFile);
        return this;
    }

    public UpgradeConfigBuilder localAddAfterUpgradePFiles(String addAfterUpgradePFile) {
        this.localAddAfterUpgradePFile = clean(addAfterUpgradePFile);
        return this;
    }

    public UpgradeConfigBuilder checkListFile(String val) {
        this.checkListFile = clean(val);
        return this;
    }

    /**
     * Same "YES" rule as isCDB: any other text or null leaves the flag false, even if it was true
     * before.
     */
    public UpgradeConfigBuilder runUtlrp(String val) {
        this.runUtlrp = val != null && val.trim().equalsIgnoreCase("YES");
        return this;
    }

    public UpgradeConfigBuilder runTimeZoneUpg(String val) {
        this.runTimeZoneUpg = val != null && val.trim().equalsIgnoreCase("YES");
        return this;
    }
    
    public UpgradeConfigBuilder targetVersion(String val) {
        this.targetVersion = clean(val);
        return this;
    }

    /**
     * Follows the same "YES" rule as the other yes/no setters despite its set prefix.
     */
    public UpgradeConfigBuilder setGlobalUpgradeXML(String val) {
        this.globalUpgradeXML = val != null && val.trim().equalsIgnoreCase("YES");
        return this;
    }

    public UpgradeConfigBuilder instanceName(String val) {
        this.instanceName = clean(val);
        return this;
    }

    /**
     * Both action objects are stored as given, and null is accepted.
     */
    public UpgradeConfigBuilder beforeAction(UserAction val) {
        this.beforeAction = val;
        return this;
    }
    
    public UpgradeConfigBuilder afterAction(UserAction val) {
        this.afterAction = val;
        return this;
    }
    
    /**
     * Not passed through clean(), so surrounding whitespace and any trailing separator are kept.
     */
    public UpgradeConfigBuilder customEnv(String val) {
        this.customEnv = val;
        return this;
    }

    public UpgradeConfigBuilder dbEdition(DbEdition val) {
        this.dbEdition = val;
        return this;
    }

    public UpgradeConfigBuilder isDropGRPAfterUpgrade(String option) {
        this.dropGRPAfterUpgrade = option != null && option.trim().equalsIgnoreCase("YES");
        return this;
    }

    /**
     * Target CDB and PDB names are stored raw, without trimming.
     */
    public UpgradeConfigBuilder targetCdb(String targetCdb) {
        this.targetCdb = targetCdb;
        return this;
    }

    public UpgradeConfigBuilder targetPdbName(String targetPdbName) {
        this.targetPdbName = targetPdbName;
        return this;
    }

    public UpgradeConfigBuilder targetPdbCopyOption(PdbConversionOption targetPdbCopyOption) {
        this.targetPdbCopyOption = targetPdbCopyOption;
        return this;
    }

    /**
     * Unlike the string-based flags, this takes a boolean directly, so no "YES" parsing applies.
     */
    public UpgradeConfigBuilder isTargetOHReadOnly(boolean isTargetOHReadOnly) {
        this.isTargetOHReadOnly = isTargetOHReadOnly;
        return this;
    }

    /**
     * Despite its name, this sets the target base-home path rather than the read-only flag. The
     * value is stored raw.
     */
    public UpgradeConfigBuilder targetOHReadOnly(String targetOrabasehome) {
        this.targetOrabasehome = targetOrabasehome;
        return this;
    }

    public UpgradeConfigBuilder isSourceOHReadOnly(boolean isSourceOHReadOnly) {
        this.isSourceOHReadOnly = isSourceOHReadOnly;
        return this;
    }

    public UpgradeConfigBuilder sourceOHReadOnly(String sourceOrabasehome) {
        this.sourceOrabasehome = sourceOrabasehome;
        return this;
    }

    /**
     * Both base-config paths are stored without cleaning.
     */
    public UpgradeConfigBuilder targetOracleBaseConfig(String targetOracleBaseConfig) {
        this.targetOracleBaseConfig = targetOracleBaseConfig;
        return this;
    }

    public UpgradeConfigBuilder sourceOracleBaseConfig(String sourceOracleBaseConfig) {
        this.sourceOracleBaseConfig = sourceOracleBaseConfig;
        return this;
    }

    /**
     * Same "YES" rule as the other string flags.
     */
    public UpgradeConfigBuilder enableLocalUndo(String val) {
        this.enableLocalUndo = val != null && val.trim().equalsIgnoreCase("YES");
        return this;
    }

    /**
     * Hands this builder to UpgradeConfig. The builder remains usable afterwards.
     */
    public UpgradeConfig build() {
        return new UpgradeConfig(this);
    }

    /**
     * Returns null for null. Otherwise it trims and removes at most one trailing File.separator:
     * because the string ends with the separator, lastIndexOf finds its final character. On "/"
     * platforms, "/u01/app/ " gives "/u01/app", "/u01//" gives "/u01/", and "/" gives "". On "\"
     * platforms a trailing "/" is kept.
     */
    private String clean(String val) {
        if (val == null) { return null; }
        val = val.trim();
        if (val.endsWith(File.separator)) {
            val = val.substring(0, val.lastIndexOf(File.separator));
        }
        return val;
    }

	public String getDbName() {
		return dbName;
	}

	public String getSid() {
		return sid;
	}

	public String getDbVersion() {
		return dbVersion;
	}

	public String getCompatible() {
		return compatible;
	}

	public boolean isCdb() {
		return isCdb;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getSourceHome() {
		return sourceHome;
	}

	public String getTargetHome() {
		return targetHome;
	}

	public String getSourceBase() {
		return sourceBase;
	}

	public String getTargetBase() {
		return targetBase;
	}

	/**
	 * Either the working-directory default or the directory/SID value built by logDir(String).
	 */
	public String getLogDir() {
		return logDir;
	}

	public String getUpgradeNode() {
		return upgradeNode;
	}

	public String getSourceTnsAdminDir() {
		return sourceTnsAdminDir;
	}

	public String getTargetTnsAdminDir() {
		return targetTnsAdminDir;
	}

	public String getSourceLdapAdminDir() {
		return sourceLdapAdminDir;
	}

	public String getTargetLdapAdminDir() {
		return targetLdapAdminDir;
	}

	public String getGlobalDelDuringUpgradePFile() {
		return globalDelDuringUpgradePFile;
	}

	public String getGlobalAddDuringUpgradePFile() {
		return globalAddDuringUpgradePFile;
	}

	/**
	 * False unless setGlobalUpgradeXML received "YES".
	 */
	public boolean isGlobalUpgradeXML() {
		return this.globalUpgradeXML;
	}

	public String getLocalDelDuringUpgradePFile() {
		return localDelDuringUpgradePFile;
	}

	public String getLocalAddDuringUpgradePFile() {
		return localAddDuringUpgradePFile;
	}

	public String getGlobalDelAfterUpgradePFile() {
		return globalDelAfterUpgradePFile;
	}

	public String getGlobalAddAfterUpgradePFile() {
		return globalAddAfterUpgradePFile;
	}

	public String getLocalDelAfterUpgradePFile() {
		return localDelAfterUpgradePFile;
	}

	public String getLocalAddAfterUpgradePFile() {
		return localAddAfterUpgradePFile;
	}

	public String getCheckListFile() {
		return checkListFile;
	}

	public boolean isRunUtlrp() {
		return runUtlrp;
	}

	public boolean isRunTimeZoneUpg() {
		return runTimeZoneUpg;
	}

        public boolean isEnableLocalUndo() {
                return enableLocalUndo;
        }

	public String getTargetVersion() {
		return targetVersion;
	}

	public String getInstanceName() {
		return instanceName;
	}

	/**
	 * True only after pdbs() received a non-null list, even an empty one. It then tells callers
	 * that getPdbList() is an explicit selection rather than the empty default.
	 */
	public boolean isInclusionList() {
		return inclusionList;
	}

	public UserAction getBeforeAction() {
		return beforeAction;
	}

	public UserAction getAfterAction() {
		return afterAction;
	}

	public String getCustomEnv() {
		return customEnv;
	}
	
	public boolean isRemoveUnderscoreParameters() {
	    return removeUnderscoreParameters;
	}

	public boolean isRestoration() {
	    return restoration;
	}
	
	public DbEdition getDbEdition() {
	    return dbEdition;
	}

	public boolean isDropGRPAfterUpgrade() {
	    return dropGRPAfterUpgrade;
	}
	
	public String getTargetCdb() {
	    return targetCdb;
	}

	public String getTargetPdbName() {
	    return targetPdbName;
	}

	public PdbConversionOption getTargetPdbCopyOption() {
	    return targetPdbCopyOption;
	}

	/**
	 * Returns the field itself: the default ArrayList, or the very list given to pdbs(). Changes
	 * made through either reference are visible through the other.
	 */
	public List<Container> getPdbList() {
	    return this.pdbsList;
	}
	
	public boolean isTargetOHReadOnly() {
	    return this.isTargetOHReadOnly;
	}

	/**
	 * Returns the target base-home path string, not the read-only flag. For the flag, call
	 * isTargetOHReadOnly().
	 */
	public String targetOHReadOnly() {
	    return this.targetOrabasehome;
	}

	public boolean isSourceOHReadOnly() {
	    return this.isSourceOHReadOnly;
	}

	/**
	 * Returns the source base-home path string. The boolean flag comes from isSourceOHReadOnly().
	 */
	public String sourceOHReadOnly() {
	    return this.sourceOrabasehome;
	}

	public String targetOracleBaseConfig() {
	    return this.targetOracleBaseConfig;
	}

	public String sourceOracleBaseConfig() {
	    return this.sourceOracleBaseConfig;
	}
	
	/**
	 * Returns the multimap by reference. It is null if patches(null) was called.
	 */
	public Multimap<String, PatchRecord> getPatches() {
	    return this.patches;
	}
}
