package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The Windows service of a database during a deployment. Not available in this build: each
 * entry refuses, so no job goes on as if the service had been handled.
 */
final class DispUtils {

    private DispUtils() {
    }

    static void startWindowsService(Database db, UpgradeConfig uc, UpgLogger logger, int jobId) throws AutoUpgException {
        throw notAvailable("startWindowsService", uc);
    }

    static void createWindowsService(Database db, UpgradeConfig uc, UpgLogger logger, int jobId) throws AutoUpgException {
        throw notAvailable("createWindowsService", uc);
    }

    static void stopWindowsService(Database db, UpgradeConfig uc, UpgLogger logger, int jobId) throws AutoUpgException {
        throw notAvailable("stopWindowsService", uc);
    }

    static void deleteWindowsService(Database db, UpgradeConfig uc, UpgLogger logger, int jobId) throws AutoUpgException {
        throw notAvailable("deleteWindowsService", uc);
    }

    static AutoUpgException notAvailable(String what, UpgradeConfig uc) {
        return new AutoUpgException(Language.getInstance().txt("NOT_AVAILABLE", what, uc.getSID()));
    }
}
