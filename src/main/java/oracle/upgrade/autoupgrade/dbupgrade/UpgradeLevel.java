package oracle.upgrade.autoupgrade.dbupgrade;

/**
 * Order in which the containers of a CDB are upgraded. The levels run one after another in
 * declaration order; the containers of one level run in parallel.
 */
enum UpgradeLevel {
  /** CDB$ROOT or a non-CDB, upgraded on its own before any PDB. */
  ZERO,
  /** Plain PDBs (and application roots without clones): upgrade and compile. */
  ONE,
  /** Application roots with clones: upgrade, the compile waits for level THREE. */
  TWO,
  /** Application roots with clones: compile only, once every level TWO upgrade is done. */
  THREE,
  /** Application PDBs, after their application roots: upgrade and compile. */
  FOUR
}
