/*
 * Holds the settings for one database upgrade. The package-private constructor fills it once from
 * UpgradeConfigBuilder, and callers then read it through getters. Three pieces of state can change
 * later: isCdb and pdbList, which setCDBAfterPdbCreation switches once a non-CDB has become a PDB,
 * and the paths map, which addPath fills and path reads. getDeployOption derives the deployment
 * mode from the target CDB, the two versions and the CDB flag captured at construction;
 * setCDBAfterPdbCreation uses that mode to decide whether to replace the PDB list.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Instances are Serializable, so adding, removing or retyping fields changes the serialized form.
 */
public final class UpgradeConfig implements Serializable {

  /**
   * Keeping this value fixed lets previously serialized instances deserialize as long as the
   * fields stay compatible.
   */
  private static final long serialVersionUID = -8842642840091992191L;

  private final String dbName;
  /**
   * Not final because setCDBAfterPdbCreation replaces it with a single-entry list.
   */
  private List<Container> pdbList;
  private final boolean inclusionList;
  /**
   * Mutable CDB flag that setCDBAfterPdbCreation turns on; cdbArchitecture below keeps the value
   * seen at construction.
   */
  private boolean isCdb;
  /**
   * getDeployOption reads this field rather than isCdb, so flipping isCdb after PDB creation does
   * not change the computed deployment mode.
   */
  private final boolean cdbArchitecture;
  private final String startTime;
  private final String sourceHome;
  private final String targetHome;
  private final String sourceBase;
  private final String targetBase;
  private final String checkListFile;
  private final String sourceTnsAdminDir;
  private final String targetTnsAdminDir;
  private final String sourceLdapAdminDir;
  private final String targetLdapAdminDir;
  private final String sid;
  private final String logDir;
  private final String upgradeNode;
  private final String globalDelDuringUpgradePFile;
  private final String globalAddDuringUpgradePFile;
  private final String localDelDuringUpgradePFile;
  private final String localAddDuringUpgradePFile;
  private final String globalDelAfterUpgradePFile;
  private final boolean globalUpgradeXML;
  private final String globalAddAfterUpgradePFile;
  private final String localDelAfterUpgradePFile;
  private final String localAddAfterUpgradePFile;
  private final String dbVersion;
  private final String compatible;
  private final boolean runUtlrp;
  private final boolean runTimeZoneUpg;
  private final String targetVersion;
  private final String instanceName;
  private final String customEnv;
  private final UserAction beforeAction;
  private final UserAction afterAction;
  /**
   * Directory names registered at run time through addPath; each key may be added only once.
   */
  private final Map<String, String> paths = new HashMap<>();
  private final boolean removeUnderscoreParameters;
  private final boolean restoration;
  private final DbEdition dbEdition;

  private final String targetCdb;
  private final String targetPdbName;
  private final PdbConversionOption
      targetPdbCopyOption;
  private final boolean dropGRPAfterUpgrade;
  private final boolean isTargetOHReadOnly;

  private final boolean isSourceOHReadOnly;
  private final String targetOrabaseHome;
  private final String targetOracleBaseConfig;

  private final String sourceOrabaseHome;
  private final String sourceOracleBaseConfig;
  private final Multimap<String, PatchRecord> patches;

  private final boolean enableLocalUndo;

  /**
   * isCdb and cdbArchitecture both start from builder.isCdb(), so they are equal until
   * setCDBAfterPdbCreation runs.
   */
  UpgradeConfig(UpgradeConfigBuilder builder) {
    dbName = builder.getDbName();
    pdbList = builder.getPdbList();
    patches = builder.getPatches();
    inclusionList = builder.isInclusionList();
    isCdb = builder.isCdb();
    cdbArchitecture = builder.isCdb();
    startTime = builder.getStartTime();
    sourceHome = builder.getSourceHome();
    targetHome = builder.getTargetHome();
    sourceBase = builder.getSourceBase();
    targetBase = builder.getTargetBase();
    checkListFile = builder.getCheckListFile();
    sourceTnsAdminDir = builder.getSourceTnsAdminDir();
    targetTnsAdminDir = builder.getTargetTnsAdminDir();
    sourceLdapAdminDir = builder.getSourceLdapAdminDir();
    targetLdapAdminDir = builder.getTargetLdapAdminDir();
    sid = builder.getSid();
    logDir = builder.getLogDir();
    upgradeNode = builder.getUpgradeNode();
    globalDelDuringUpgradePFile = builder.getGlobalDelDuringUpgradePFile();
    globalAddDuringUpgradePFile = builder.getGlobalAddDuringUpgradePFile();
    localDelDuringUpgradePFile = builder.getLocalDelDuringUpgradePFile();
    localAddDuringUpgradePFile = builder.getLocalAddDuringUpgradePFile();
    globalDelAfterUpgradePFile = builder.getGlobalDelAfterUpgradePFile();
    globalAddAfterUpgradePFile = builder.getGlobalAddAfterUpgradePFile();
    localDelAfterUpgradePFile = builder.getLocalDelAfterUpgradePFile();
    localAddAfterUpgradePFile = builder.getLocalAddAfterUpgradePFile();
    dbVersion = builder.getDbVersion();
    compatible = builder.getCompatible();
    runUtlrp = builder.isRunUtlrp();
    runTimeZoneUpg = builder.isRunTimeZoneUpg();
    targetVersion = builder.getTargetVersion();
    instanceName = builder.getInstanceName();
    globalUpgradeXML = builder.isGlobalUpgradeXML();
    beforeAction = builder.getBeforeAction();
    afterAction = builder.getAfterAction();
    customEnv = builder.getCustomEnv();
    removeUnderscoreParameters = builder.isRemoveUnderscoreParameters();
    restoration = builder.isRestoration();
    dbEdition = builder.getDbEdition();
    targetCdb = builder.getTargetCdb();
    targetPdbName = builder.getTargetPdbName();
    targetPdbCopyOption = builder.getTargetPdbCopyOption();
    dropGRPAfterUpgrade = builder.isDropGRPAfterUpgrade();
    isTargetOHReadOnly = builder.isTargetOHReadOnly();
    // The target home value comes from the builder's targetOHReadOnly(), which is why
    // getTargetOHReadOnly and getTargetOrabaseHome return the same field.
    targetOrabaseHome = builder.targetOHReadOnly();
    isSourceOHReadOnly = builder.isSourceOHReadOnly();
    sourceOrabaseHome = builder.sourceOHReadOnly();
    targetOracleBaseConfig = builder.targetOracleBaseConfig();
    sourceOracleBaseConfig = builder.sourceOracleBaseConfig();
    enableLocalUndo = builder.isEnableLocalUndo();
  }

  public String getInstanceName() {
    return instanceName;
  }

  public String getDbUniqueName() {
    // The database unique name is the same as the database name.
    return getDbName();
  }

  public String getDbName() {
    return dbName;
  }

  public String getStartTime() {
    return startTime;
  }

  public String getSourceHome() {
    return sourceHome;
  }

  public boolean isGlobalUpgradeXML() {
    return globalUpgradeXML;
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

  public String getSID() {
    return sid;
  }

  public String getLogDir() {
    return logDir;
  }

  /**
   * The directory where tnsnames.ora is stored
   *
   * @return directory path
   */
  public String getSourceTnsAdminDir() {
    return sourceTnsAdminDir;
  }

  /**
   * The directory where tnsnames.ora is stored
   *
   * @return directory path
   */
  public String getTargetTnsAdminDir() {
    return targetTnsAdminDir;
  }

  /**
   * The directory where ldap.ora is stored
   *
   * @return directory path
   */
  public String getSourceLdapAdminDir() {
    return sourceLdapAdminDir;
  }

  /**
   * The directory where ldap.ora is stored
   *
   * @return directory path
   */
  public String getTargetLdapAdminDir() {
    return targetLdapAdminDir;
  }

  public String getUpgradeNode() {
    return upgradeNode;
  }

  public String getGlobalDelDuringUpgradePFile() {
    return globalDelDuringUpgradePFile;
  }

  public String getGlobalAddDuringUpgradePFile() {
    return globalAddDuringUpgradePFile;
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

  public boolean hasInclusionList() {
    return inclusionList;
  }

  public boolean isCdb() {
    return isCdb;
  }

  /**
   * Names come out in pdbList order, and a new list is built on every call.
   */
  public List<String> getPdbNamesList() {
    return pdbList.stream()
        .map(Container::getName)
        .collect(Collectors.toList());
  }

  /**
   * Only the argument is upper-cased, so "cdb$root" matches too. When isCdb is false the result is
   * false and the argument is never touched.
   */
  public boolean isContainerRoot(String container) {
    return isCdb && container.toUpperCase().equals("CDB$ROOT");
  }

  public boolean isContainerPDB(String container) {
    // The argument is upper-cased but the stored names are not, so "pdb1" matches a stored "PDB1"
    // but not a stored "Pdb1".
    return isCdb && getPdbNamesList().contains(container.toUpperCase());
  }

  @Override
  public String toString() {
    // getDeclaredFields returns fields in no particular order, so sorting by name keeps the output
    // the same from run to run.
    Comparator<Field> fieldComparator = new Comparator<Field>() {
      @Override
      public int compare(Field o1, Field o2) {
        return o1.getName().compareTo(o2.getName());
      }
    };
    Field[] fields = getClass().getDeclaredFields();
    Arrays.sort(fields, fieldComparator);
    StringBuilder sb = new StringBuilder();
    for (Field f : fields) {
      try {
        // Private fields can be read without setAccessible because the caller is this class
        // itself. Static serialVersionUID and the paths map are printed as well, e.g. "dbName:
        // [orcl] " for dbName "orcl", or "[N/A]" for a null value.
        Object o = f.get(this);
        String strValue = (o != null ? o.toString() : "N/A");
        sb.append(f.getName()).append(": [").append(strValue).append("] ");
      } catch (IllegalArgumentException | IllegalAccessException e) {
        // fields that cannot be read are skipped
      }
    }
    // trim drops the trailing space left after the last field.
    return sb.toString().trim();
  }

  public String getSourceVersion() {
    return dbVersion;
  }

  public String getCompatible() {
    return compatible;
  }

  /**
   * An unregistered name throws instead of returning null. A key registered with a null value
   * still returns null.
   */
  public String path(String pathName) {
    if (paths.containsKey(pathName)) {
      return paths.get(pathName);
    }
    throw new IllegalArgumentException("Unknown directory " + pathName);
  }

  /**
   * A repeated key is rejected even when the value is the same, so each directory can be
   * registered only once.
   */
  public void addPath(String pathName, String pathValue) {
    if (paths.containsKey(pathName)) {
      throw new IllegalArgumentException("Duplicate directory key " + pathName);
    }
    paths.put(pathName, pathValue);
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

  public String getTargetVersion() {
    return targetVersion;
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

  public String getTargetCdb() {
    return targetCdb;
  }

  public String getTargetPdbName() {
    return targetPdbName;
  }

  public PdbConversionOption getTargetPdbCopyOption() {
    return targetPdbCopyOption;
  }

  public boolean isDropGRPAfterUpgrade() {
    return dropGRPAfterUpgrade;
  }

  /**
   * Marks the configuration as a CDB for good. Only the noncdb2pdb and sameverpdb modes also
   * replace pdbList; the normal and noncdb20 modes keep the list from the builder.
   */
  public void setCDBAfterPdbCreation(UpgLogger logger) {
    final Language lang = Language.getInstance();
    this.isCdb = true;
    logger.info(lang.entxt("CREATE_PDB_UC_SET_CDB"));
    // The mode is computed after isCdb is set, but getDeployOption uses cdbArchitecture, so
    // setting the flag does not change which branch runs.
    final DeployOption deployOption = getDeployOption();
    if (deployOption == DeployOption.noncdb2pdb ||
        deployOption == DeployOption.sameverpdb) {
      // There will be only one non-CDB PDB
      final Container pdb = Container.newNonCDBInstance(
          this.getTargetPdbName());
      // The replacement list is immutable, so callers of getPdbList can no longer add to or remove
      // from it.
      this.pdbList = Collections.singletonList(pdb);
      logger.info(lang.entxt("CREATE_PDB_UC_SET_PDB", pdb));
    }
  }

  public List<Container> getPdbList() {
    return pdbList;
  }

  public boolean isTargetOHReadOnly() {
    return isTargetOHReadOnly;
  }

  public String getTargetOHReadOnly() {
    return targetOrabaseHome;
  }

  /**
   * Same value as getTargetOHReadOnly.
   */
  public String getTargetOrabaseHome() {
    return getTargetOHReadOnly();
  }

  public boolean isSourceOHReadOnly() {
    return isSourceOHReadOnly;
  }

  public String getSourceOrabaseHome() {
    return sourceOrabaseHome;
  }

  public String getTargetOracleBaseConfig() {
    return targetOracleBaseConfig;
  }

  public String getSourceOracleBaseConfig() {
    return sourceOracleBaseConfig;
  }

  public Multimap<String, PatchRecord> getPatches() {
    return patches;
  }

  private boolean isSourceAndTargetSameVersion() {
    // Versions count as the same only when cmpVersions reports them equal, i.e. returns zero.
    return (Utilities.cmpVersions(getSourceVersion(), getTargetVersion()) == 0);
  }

  /**
   * The checks run in a fixed order, and the first match wins. Given a target CDB, a 19 source
   * with a 19 target gives sameverpdb. A non-CDB 19 source with a 21 target gives noncdb20, and a
   * CDB 19 source with a 21 target gives noncdb2pdb. getTargetCdb must not be null, since equals
   * is called on it.
   */
  public DeployOption getDeployOption() {
    // "N/A" as the target CDB means no plugging in, which gives normal before any version is
    // compared.
    if (this.getTargetCdb().equals("N/A")) {
      return DeployOption.normal;
    }
    if (this.isSourceAndTargetSameVersion()) {
      return DeployOption.sameverpdb;
    }
    // Reads the CDB flag from construction, so a non-CDB that setCDBAfterPdbCreation later marked
    // as a CDB still counts as a non-CDB here.
    if (Utilities.getMajorVersion(this.targetVersion) >= 20 && !this.cdbArchitecture) {
      return DeployOption.noncdb20;
    }

    return DeployOption.noncdb2pdb;
  }

  public boolean isEnableLocalUndo() {
    // Always false for a non-CDB, whatever the builder set. The stored flag takes effect only
    // while isCdb is true, including after setCDBAfterPdbCreation.
    return isCdb && enableLocalUndo;
  }

  public Optional<String> getSourceService() {
    // On Windows the source service name is the fixed prefix joined directly to the SID, e.g.
    // "oracleservice" + "orcl" gives "oracleserviceorcl". On other platforms no service name
    // applies.
    if (Constants.IS_WINDOWS) {
      return Optional.of("oracleservice" + this.sid);
    } else {
      return Optional.empty();
    }
  }

  public Optional<String> getTargetService() {
    // The target service uses a different prefix from the source, e.g. SID "orcl" gives
    // "OracleServiceAutoUpgradeorcl"; on other platforms the result is empty.
    if (Constants.IS_WINDOWS) {
      return Optional.of("OracleServiceAutoUpgrade" + this.sid);
    } else {
      return Optional.empty();
    }
  }
}
