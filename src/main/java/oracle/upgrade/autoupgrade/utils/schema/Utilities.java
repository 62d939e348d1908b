package oracle.upgrade.autoupgrade.utils.schema;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Helpers for the jobs of a run.
 */
public final class Utilities {

    private Utilities() {
    }

    /**
     * The logger of a job, in the job's directory: autoupgrade_[yyyyMMdd].log with every entry,
     * autoupgrade_[yyyyMMdd]_user.log with the user's texts and autoupgrade_err.log with the
     * warnings and errors. The job's start time must be set.
     */
    public static UpgLogger createLogger(Job job, UpgradeConfig uc) {
        String prefix = "autoupgrade_" + job.getLogExtension();
        return new UpgLoggerBuilder(uc.path(Directories.JOB_DIRECTORY.name()))
                .newAppender(prefix + ".log")
                .newLocalAppender(prefix + "_user.log")
                .newIncidentAppender("autoupgrade_err.log")
                .debug(AutoUpgMain.settings.isDebug())
                .create();
    }
}
