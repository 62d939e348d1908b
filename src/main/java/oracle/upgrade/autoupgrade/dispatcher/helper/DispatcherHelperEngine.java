package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * The cluster steps of a deployment of a RAC database. Not available in this build: each entry
 * refuses, so no job goes on as if the cluster had been handled.
 */
final class DispatcherHelperEngine {

    private DispatcherHelperEngine() {
    }

    static void checkSpfileLocation(DispatcherHelper helper) throws AutoUpgException {
        throw DispUtils.notAvailable("checkSpfileLocation", helper.uc);
    }

    static void shutdownRACServices(DispatcherHelper helper) throws AutoUpgException {
        throw DispUtils.notAvailable("shutdownRACServices", helper.uc);
    }

    static void shutdownDisableStartRAC(DispatcherHelper helper) throws AutoUpgException {
        throw DispUtils.notAvailable("shutdownDisableStartRAC", helper.uc);
    }

    static void startRACTarget(DispatcherHelper helper) throws AutoUpgException {
        throw DispUtils.notAvailable("startRACTarget", helper.uc);
    }
}
