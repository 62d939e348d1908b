/*
 * Carries the job's configuration, logger and id, together with the PDB name and file locations
 * derived from the configuration, to every conversion step.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb;

import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * What the steps that turn the non-CDB of a job into a PDB of its target CDB share.
 */
public final class NonCDBToPDBProperties {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;

    public NonCDBToPDBProperties(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
    }

    public UpgradeConfig getUpgradeConfig() {
        return uc;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public int getJobId() {
        return jobId;
    }

    public String getTargetPdbName() {
        return uc.getTargetPdbName();
    }

    /**
     * The XML description of the non-CDB that the PDB is created from, kept in TEMP_DIR beside the
     * create script so that a later run finds both.
     */
    public String getXmlDescFullPath() {
        // Example: database name ORCL gives <TEMP_DIR>/describepdb_orcl.xml. The name is
        // lower-cased, so ORCL and orcl share one file.
        return Paths.get(uc.path(Directories.TEMP_DIR.name()),
                "describepdb_" + uc.getDbName().toLowerCase() + ".xml").toString();
    }

    /**
     * The folder of the steps' logs.
     */
    public Directories getBaseDir() {
        // Always NONCDBTOPDB_DIR, whatever the job.
        return Directories.NONCDBTOPDB_DIR;
    }
}
