package oracle.upgrade.autoupgrade.dbupgrade;

import java.util.concurrent.Callable;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * PdbThreads upgrade threads.  This class spawns an upgrade
 * thread to a CDB or PDB.
 *
 */
final class PdbThreads implements Callable<Integer> {
    /**
     * Callable that runs dbUpgrade for a single container with the given upgrade level and returns
     * its status.
     */
    private final Language lang = Language.getInstance();
    private final DbUpgThreads dbUpgThreads;
    private final String containerName;
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final ManageStatus manageStatus;
    private final UpgradeLevel upgradeLevel;

    /**
     * PdbThreads constructor.
     *
     * @param dbUpgThreads The database upgrade threads object
     * @param containerName The container name
     * @param upgCfg The upgrade configuration
     * @param logger The upgrade logger
     * @param upgradeLevel The upgrade level context
     */
    PdbThreads(DbUpgThreads dbUpgThreads, String containerName, 
                      UpgradeConfig upgCfg, UpgLogger logger,
                      UpgradeLevel upgradeLevel) {
        this.containerName=containerName;
        this.dbUpgThreads=dbUpgThreads;
        this.upgCfg=upgCfg;
        this.logger=logger;
        manageStatus=ManageStatus.getInstance();
        this.upgradeLevel=upgradeLevel;
    }

    /**
     * Upgrade a pdb.
     *
     * @return - the return status
     * @throws AutoUpgException - an AutoUpgException
     */
    @Override
    public Integer call() throws AutoUpgException {
        try {
            // Exceptions are logged and rethrown. Precise rethrow lets this compile against the
            // AutoUpgException clause because only that or unchecked exceptions can arrive here.
            return doPdbUpgrades(dbUpgThreads, containerName, 
                             upgCfg, manageStatus, upgradeLevel);
        } catch (Exception e) {
            logger.error(lang.entxt("EXCEPTION_ERROR",e)); 
            throw e;
        }
    }

    /**
     * Upgrade a pdb.
     *
     * @param dbUpgThreads The database upgrade threads object
     * @param containerName The container name
     * @param upgCfg The upgrade configuration
     * @param manageStatus The manage status object
     * @param upgradeLevel The upgrade level context
     * @return - the return status
     * @throws AutoUpgException - an AutoUpgException
     */
    private int doPdbUpgrades(DbUpgThreads dbUpgThreads, String containerName,
                                UpgradeConfig upgCfg, ManageStatus manageStatus,
                                UpgradeLevel upgradeLevel)
                            throws AutoUpgException {
        logger.info(lang.entxt("START"));

        // The status from dbUpgrade is returned unchanged.
        int retStat = dbUpgThreads.dbUpgrade(containerName,upgradeLevel);

        logger.info(lang.entxt("STOP"));

        return(retStat);
    }

}
