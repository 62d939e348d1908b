package oracle.upgrade.commons.helpers;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Before any job is scheduled, checks that the database of a configuration entry and, for a
 * CDB, each of its listed PDBs is open, so that the jobs can query them.
 */
public final class PreBootDBHealth {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final List<String> invDatabases = new ArrayList<>();

    /** The mode is not asked: the caller checks no database in UPGRADE mode. */
    public PreBootDBHealth(UpgradeConfig uc, UpgLogger logger, DeployMode mode) {
        this.uc = uc;
        this.logger = logger;
    }

    /**
     * @return true when the database and its PDBs are open; the names of those that are not
     *         are kept for getInvDatabases
     */
    public boolean verifyDatabases() {
        invDatabases.clear();
        Database database = Database.useSource(logger, uc, Stage.SETUP.name());
        String root = uc.isCdb() ? "CDB$ROOT" : uc.getDbName();
        if (!isOpen(database, root)) {
            // a closed root leaves nothing else to ask
            invDatabases.add(uc.getSID());
            return false;
        }
        if (uc.isCdb()) {
            for (String pdb : uc.getPdbNamesList()) {
                if (!isOpen(database, pdb)) {
                    invDatabases.add(pdb);
                }
            }
        }
        return invDatabases.isEmpty();
    }

    private boolean isOpen(Database database, String container) {
        DBOpenMode openMode;
        try {
            openMode = database.getDbOpenMode(container);
        } catch (AutoUpgException e) {
            openMode = DBOpenMode.CLOSED;
        }
        logger.info(lang.entxt("PBH_OPEN_MODE", uc.getSID(), container, openMode));
        return openMode != DBOpenMode.CLOSED && openMode != DBOpenMode.MOUNTED;
    }

    /**
     * The databases or PDBs found not open by the last verifyDatabases.
     */
    public List<String> getInvDatabases() {
        return invDatabases;
    }
}
