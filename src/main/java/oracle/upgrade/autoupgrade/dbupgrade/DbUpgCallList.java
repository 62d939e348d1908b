/*
 * Decides which upgrade level each PDB named in the config belongs to, and turns the PDBs of one
 * requested level into PdbThreads tasks for the caller to run together. createPdbUpgradeList walks
 * the config's PDB list in order and calls levelOf for each name. levelOf queries the database
 * only the first time a name is seen and keeps the answer in the levels map, so building the lists
 * for several levels in a row reuses the first reading.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Sorts the PDBs of a CDB into upgrade levels and builds the upgrade tasks of one level.
 */
final class DbUpgCallList {
  private final Database database;
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final DbUpgThreads dbUpgThreads;
  /**
   * Holds the level already read for each PDB, keyed by the name exactly as the config gives it;
   * levelOf only ever stores ONE, TWO or FOUR, and the HashMap is not synchronized.
   */
  private final Map<String, UpgradeLevel> levels = new HashMap<>();

  DbUpgCallList(Database database, UpgradeConfig upgCfg, UpgLogger logger, DbUpgOpen dbUpgOpen,
      String stageName, DbUpgThreads dbUpgThreads, BlockingQueue<String> queue) {
    this.database = database;
    this.upgCfg = upgCfg;
    this.logger = logger;
    this.dbUpgThreads = dbUpgThreads;
  }

  /**
   * @param level the level to build
   * @return one upgrade task for each PDB of the configuration that belongs to the level
   * @throws AutoUpgException when the container types cannot be read
   */
  List<Callable<Integer>> createPdbUpgradeList(UpgradeLevel level) throws AutoUpgException {
    List<Callable<Integer>> tasks = new ArrayList<>();
    for (String pdb : upgCfg.getPdbNamesList()) {
      UpgradeLevel pdbLevel = levelOf(pdb);
      // A TWO PDB is picked again when THREE is asked for, so the same root also gets its compile
      // task, built with level THREE. Example: root A (TWO) and plain B (ONE) give [A] for TWO,
      // [A] for THREE and [B] for ONE. Asking for ZERO returns an empty list, because no PDB maps
      // to it.
      if (pdbLevel == level || (level == UpgradeLevel.THREE && pdbLevel == UpgradeLevel.TWO)) {
        tasks.add(new PdbThreads(dbUpgThreads, pdb, upgCfg, logger, level));
      }
    }
    return tasks;
  }

  /**
   * An application root with clones is upgraded at level TWO and compiled at level THREE; an
   * application PDB waits for the roots, at level FOUR; any other PDB is level ONE. The type of a
   * PDB is read once.
   */
  private UpgradeLevel levelOf(String pdb) throws AutoUpgException {
    UpgradeLevel level = levels.get(pdb);
    if (level != null) return level;
    try {
      // The level-4 test is checked first, so a PDB that passes it is FOUR even if it also has
      // clones.
      if (database.isLevel4(pdb)) {
        level = UpgradeLevel.FOUR;
      } else {
        String clones = database.isLevel2or3(pdb);
        // A null, empty or blank answer means no clones; for example "  " gives ONE.
        level = clones != null && !clones.trim().isEmpty() ? UpgradeLevel.TWO : UpgradeLevel.ONE;
      }
    } catch (SQLException e) {
      // Only the message of the SQL error is kept and the cause is not chained. Nothing is cached
      // on failure, so a later call queries again.
      throw new AutoUpgException(e.getMessage());
    }
    levels.put(pdb, level);
    return level;
  }
}
