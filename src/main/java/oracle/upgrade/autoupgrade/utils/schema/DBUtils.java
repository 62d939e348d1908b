/*
 * Applies one open mode to every configured PDB of a job's database. Each method chooses the home
 * from the stage name and then opens the PDBs in uc.getPdbNamesList one by one.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Operations on all the containers of a database.
 */
public final class DBUtils {

	private DBUtils() {
	}

	/**
	 * Opens every configured PDB in the mode it keeps once the job is done: PDB$SEED read only,
	 * the others read write. Stages whose name starts with "pre" reach the database through the
	 * source home, the others through the target home.
	 */
	public static void openPDBsInFinalMode(UpgradeConfig uc, Stage stage, UpgLogger logger) {
		// Example: a stage named PRECHECKS lowers to "prechecks" and uses the source home; DRAIN
		// uses the target home.
		final Database database = stage.name().toLowerCase().startsWith("pre")
				? Database.useSource(logger, uc, stage.name())
				: Database.useTarget(logger, uc, stage.name());
		for (String pdb : uc.getPdbNamesList()) {
			// The name match is exact and case-sensitive, so only "PDB$SEED" written that way is
			// opened read only.
			database.dbOpenPDB(pdb.equals("PDB$SEED") ? DBOpenMode.READ_ONLY : DBOpenMode.READ_WRITE, pdb);
		}
	}

	/**
	 * Opens every configured PDB but PDB$SEED read write, through the home of the stage as above.
	 */
	public static void openPDBsInRWMode(UpgradeConfig uc, Stage stage, UpgLogger logger) {
		final Database database = stage.name().toLowerCase().startsWith("pre")
				? Database.useSource(logger, uc, stage.name())
				: Database.useTarget(logger, uc, stage.name());
		for (String pdb : uc.getPdbNamesList()) {
			// PDB$SEED is skipped entirely here rather than opened read only.
			if (!pdb.equals("PDB$SEED")) {
				database.dbOpenPDB(DBOpenMode.READ_WRITE, pdb);
			}
		}
	}
}
