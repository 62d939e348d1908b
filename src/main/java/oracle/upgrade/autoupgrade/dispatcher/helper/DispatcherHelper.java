/*
 * Holds, unchanged after it is built, the database, configuration, logger and job id that every
 * DispatcherHelperEngine step reads directly from its fields. It is put together with
 * DispatcherHelperBuilder.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * What the cluster steps of a deployment work on: the database, its configuration, the job's
 * logger and id.
 */
final class DispatcherHelper {

    final Database db;
    final UpgradeConfig uc;
    final UpgLogger logger;
    final int jobId;

    private DispatcherHelper(DispatcherHelperBuilder builder) {
        this.db = builder.db;
        this.uc = builder.uc;
        this.logger = builder.logger;
        this.jobId = builder.jobId;
    }

    static final class DispatcherHelperBuilder {
        private Database db;
        private UpgradeConfig uc;
        private UpgLogger logger;
        private int jobId;

        DispatcherHelperBuilder db(Database db) {
            this.db = db;
            return this;
        }

        DispatcherHelperBuilder uc(UpgradeConfig uc) {
            this.uc = uc;
            return this;
        }

        DispatcherHelperBuilder logger(UpgLogger logger) {
            this.logger = logger;
            return this;
        }

        DispatcherHelperBuilder job(int jobId) {
            this.jobId = jobId;
            return this;
        }

        /**
         * build copies the builder's values as they are. A setter that was never called leaves
         * null, or 0 for the job id, and nothing here checks for that.
         */
        DispatcherHelper build() {
            return new DispatcherHelper(this);
        }
    }
}
