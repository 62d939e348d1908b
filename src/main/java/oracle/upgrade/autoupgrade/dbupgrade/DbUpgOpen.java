/*
 * Opens containers in the mode each upgrade step asks for: openPdb before a container is upgraded
 * or compiled, and openDb to bring the database up normally after the upgrade. The two methods
 * share a pair of files. openPdb starts the root or non-CDB with the during-upgrade pfile in the
 * temp directory, creating that pfile when it is missing, then copies it into the dbupgrade
 * directory; openDb later restarts the instance from that copy. Both methods report success as 0
 * and failure as another code instead of throwing.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.dbchecks.PFileActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Brings the database and its containers into the mode each step of the upgrade needs. Shared by
 * the threads of all containers of a database.
 */
final class DbUpgOpen {
  private final Language lang = Language.getInstance();
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;

  DbUpgOpen(UpgradeConfig upgCfg, UpgLogger logger, BlockingQueue<String> queue, String stageName) {
    this.upgCfg = upgCfg;
    this.logger = logger;
  }

  /**
   * A null name is treated like CDB$ROOT, and the comparison ignores case, so "cdb$root" also
   * takes the root path.
   */
  private static boolean isRoot(String containerName) {
    return containerName == null || containerName.equalsIgnoreCase("CDB$ROOT");
  }

  /** @return the pfile the database runs with during the upgrade, in the job's temp directory */
  private String duringPfile() {
    // The path is the TEMP_DIR path, the separator, the DURING_UPGRADE prefix, the SID and ".ora";
    // for SID orcl it ends in the prefix followed by orcl.ora.
    return upgCfg.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP
        + PFileScope.DURING_UPGRADE.getFileNamePrefix() + upgCfg.getSID() + ".ora";
  }

  /** @return the copy of the during-upgrade pfile the database is reopened with after the upgrade */
  private String catctlPfile() {
    // The name has no SID in it, so the file in the dbupgrade directory has a fixed name, and each
    // root open in upgrade mode replaces it.
    return upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP
        + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
  }

  /**
   * Opens a PDB for the upgrade (upgrade mode) or for the compile (normal, restricted). For the
   * root or a non-CDB, the upgrade mode opens the whole database for the upgrade with the
   * during-upgrade pfile, unless it already runs that way, and keeps that pfile next to the
   * catctl logs for the reopen after the upgrade; the normal mode is left to openDb.
   *
   * @return 0 when the container is open as asked
   */
  int openPdb(Database database, String containerName, boolean upgradeMode, UpgradeLevel level) {
    if (!isRoot(containerName)) {
      return upgradeMode ? database.dbOpenPdbForUpgrade(containerName)
          : database.dbOpenPdbNormalRestricted(containerName);
    }
    if (!upgradeMode) return 0;
    String pfile = duringPfile();
    // Without the pfiles written by PREUPGRADE (upgrade mode, where the database was started in
    // the target home beforehand), they are made from the parameters of the running instance and
    // edited as the config asks: the during one for the upgrade, the after one for the spfile
    // made after the post-upgrade fixups.
    if (!new File(pfile).exists()) {
      PFileActions pFileActions = new PFileActions(upgCfg, logger);
      try {
        pFileActions.createPFiles();
      } catch (IOException e) {
        logger.error(lang.entxt("PREUPG_PFILES_FAILED", upgCfg.getSID(), e.getMessage()), e,
            lang.txt("PREUPG_PFILES_FAILED", upgCfg.getSID(), e.getMessage()));
        // Returns 1 without trying to open the database, because the open needs the pfile that
        // could not be written.
        return 1;
      }
      // These edits run only on pfiles made just now; pfiles that already exist are used as they
      // are.
      pFileActions.removeHiddenParameters();
      pFileActions.customPFiles();
    }
    int retStat = 0;
    // When a previous attempt already opened the database for upgrade, the restart is skipped,
    // retStat stays 0 and the copy below still runs.
    if (!database.isDBOpenedUpgrade(false)) {
      // In a CDB only the root is opened for upgrade here; each PDB is opened later through the
      // non-root branch above.
      retStat = upgCfg.isCdb() ? database.dbOpenForUpgradeRootOnly(pfile)
          : database.dbOpenForUpgrade(pfile);
    }
    // A failed open returns its own code and leaves any earlier catctl copy as it was.
    if (retStat != 0) return retStat;
    try {
      // REPLACE_EXISTING lets a rerun overwrite the copy left by an earlier attempt instead of
      // failing on it.
      Files.copy(Paths.get(pfile), Paths.get(catctlPfile()), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      logger.error(lang.entxt("COPY_FILE_FAILED", pfile, catctlPfile()), e,
          lang.txt("COPY_FILE_FAILED", pfile, catctlPfile()));
      // The database is already open for upgrade at this point, but 1 is returned because openDb
      // would have no pfile to reopen it with.
      return 1;
    }
    return 0;
  }

  /**
   * Makes sure the database is open normally after the upgrade (the one caller asks for no
   * upgrade mode). The root or a non-CDB is restarted with the pfile kept by openPdb when it is
   * not; for a PDB only the root is checked, since the other containers may be upgrading.
   *
   * @return 0 when the database is open
   */
  int openDb(Database database, String containerName, boolean upgradeMode)
      throws AutoUpgException {
    DBStatus status = database.getDbStatus();
    // Every status other than OPEN falls through: CLOSED goes straight to the open, and any other
    // status is shut down first.
    if (status == DBStatus.OPEN) return 0;
    // For a PDB the instance is never restarted here, so containers that may still be upgrading
    // are not disturbed; the caller only gets 1.
    if (!isRoot(containerName)) return 1;
    // catctl normally shuts the database down at the end of the upgrade; if it still runs in
    // upgrade mode, it is shut down first.
    if (status != DBStatus.CLOSED) database.shutDownDatabase();
    // Returns the open's own status. The call depends on the copy that a root openPdb in upgrade
    // mode made earlier.
    return database.dbOpenNormal(catctlPfile());
  }
}
