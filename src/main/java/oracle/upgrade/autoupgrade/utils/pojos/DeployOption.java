/*
 * Lists the ways a database reaches its target; each constant records whether the database is
 * upgraded in the target home.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * How a database reaches its target (see UpgradeConfig.getDeployOption).
 */
public enum DeployOption {
    /** Upgraded in place in the target home. */
    normal(true),
    /** Upgraded in the target home, then plugged into the target CDB. */
    noncdb2pdb(true),
    /** Plugged into a target CDB of the same version; no upgrade. */
    sameverpdb(false),
    /** Plugged into a target CDB of release 20 or later and upgraded there. */
    noncdb20(false);

    /**
     * True for normal and noncdb2pdb, false for sameverpdb and noncdb20.
     */
    private final boolean requiresUpgradeService;

    DeployOption(boolean requiresUpgradeService) {
        this.requiresUpgradeService = requiresUpgradeService;
    }

    /** True when the database itself is upgraded in the target home, so needs its service there. */
    public boolean isRequiresUpgradeService() {
        return requiresUpgradeService;
    }
}
