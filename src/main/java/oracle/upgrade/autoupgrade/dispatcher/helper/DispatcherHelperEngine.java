/*
 * Each step takes a DispatcherHelper and calls srvctl from the source or target home; srvctl logs
 * the command, runs it and turns a failed run into an AutoUpgException through fail. The steps
 * depend on their order: checkSpfileLocation needs the database up to query it,
 * shutdownRACServices and shutdownDisableStartRAC take the database from the cluster, and
 * startRACTarget hands it back. Between the last two the database is disabled in the cluster and
 * runs on one node from the during-upgrade pfile, rewritten with cluster_database FALSE.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.DBUtils;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * The cluster steps of a deployment of a RAC database, through the homes' cluster tool
 * (bin/srvctl): the upgrade runs on one instance with the database out of the cluster's hands,
 * which gets it back, registered with the target home, once the job is done.
 */
final class DispatcherHelperEngine {

    private static final Language lang = Language.getInstance();

    private DispatcherHelperEngine() {
    }

    /**
     * Every instance must run with one spfile, so that the database restarted after the upgrade
     * has the same parameters on all of them.
     */
    static void checkSpfileLocation(DispatcherHelper helper) throws AutoUpgException {
        String sid = helper.uc.getSID();
        List<String> rows;
        try {
            rows = helper.db.getSpfileInfo();
        } catch (SQLException e) {
            throw fail(helper, lang.txt("RAC_SPFILE_NOT_SHARED", sid, e.getMessage()));
        }
        Set<String> spfiles = new TreeSet<>();
        for (String row : rows) {
            // Keeps the text after the first '@' of each row. A row without '@' is kept whole,
            // because indexOf returns -1. Rows with the same text become one entry of the set.
            spfiles.add(row.substring(row.indexOf('@') + 1).trim());
        }
        helper.logger.info(lang.entxt("RAC_SPFILE", sid, rows));
        // Passes only with exactly one distinct, non-empty spfile. Two different paths give a size
        // of 2, and a row ending in '@' adds "" and fails even when it is the only entry.
        if (spfiles.size() != 1 || spfiles.contains("")) {
            throw fail(helper, lang.txt("RAC_SPFILE_NOT_SHARED", sid, rows));
        }
    }

    /** Stops the database's services in the cluster. */
    static void shutdownRACServices(DispatcherHelper helper) throws AutoUpgException {
        srvctl(helper, ExecutionEnv.getSourceEnv(helper.uc), "stop", "service");
    }

    /**
     * Stops the database in the cluster and keeps the cluster from starting it, makes the
     * during-upgrade pfile a single instance one, and starts the database again on this node
     * only.
     */
    static void shutdownDisableStartRAC(DispatcherHelper helper) throws AutoUpgException {
        ExecutionEnv source = ExecutionEnv.getSourceEnv(helper.uc);
        // Every instance is stopped and the cluster is then kept from starting the database again,
        // so the instance started below is the only one while the upgrade runs.
        srvctl(helper, source, "stop", "database", "-stopoption", "immediate");
        srvctl(helper, source, "disable", "database");
        File pfile = new File(helper.uc.path(Directories.TEMP_DIR.name()),
                PFileScope.DURING_UPGRADE.getFileNamePrefix() + helper.uc.getSID() + ".ora");
        try {
            // A missing pfile is skipped without error. An IOException while editing it fails the
            // step and names the file.
            if (pfile.exists()) {
                PFileManager manager = PFileManager.newInstance(pfile, helper.logger, helper.uc.getInstanceName());
                manager.removeParameter("cluster_database");
                manager.addParameterToPFile("*.cluster_database", "FALSE", "one instance during the upgrade");
            }
        } catch (IOException e) {
            throw fail(helper, lang.txt("ERROR_WRITING_FILE", pfile, e.getMessage()));
        }
        // Starts the database again on this node, at the job's current stage as read from the jobs
        // table.
        helper.db.restartDB(stage(helper));
    }

    /**
     * Registers the database with the target home, gives it back to the cluster and starts it on
     * all its instances.
     */
    static void startRACTarget(DispatcherHelper helper) throws AutoUpgException {
        ExecutionEnv target = ExecutionEnv.getTargetEnv(helper.uc);
        // The database is registered with the target home and enabled before anything starts. The
        // instance this tool has been running is shut down so that srvctl start brings up every
        // instance itself from the new home.
        srvctl(helper, target, "upgrade", "database", "-oraclehome", helper.uc.getTargetHome());
        srvctl(helper, target, "enable", "database");
        helper.db.shutDownDatabase();
        srvctl(helper, target, "start", "database");
        // For a CDB, the PDBs are opened afterwards in their final mode, at the job's stage.
        if (helper.uc.isCdb()) {
            DBUtils.openPDBsInFinalMode(helper.uc, stage(helper), helper.logger);
        }
    }

    private static Stage stage(DispatcherHelper helper) {
        return AutoUpgMain.jobsTable.get(helper.jobId).getStage();
    }

    /** Runs "srvctl verb noun -db unique_name more..." from the home of env; fails on a nonzero exit. */
    private static void srvctl(DispatcherHelper helper, ExecutionEnv env, String verb, String noun, String... more)
            throws AutoUpgException {
        UpgradeConfig uc = helper.uc;
        // Example: home /s, unique name orcl and stop database -stopoption immediate give
        // "/s/bin/srvctl stop database -db orcl -stopoption immediate". On Windows the program is
        // srvctl.bat.
        List<String> cmd = new ArrayList<>(Arrays.asList(env.getOracleHome() + Constants.FILE_SEP + "bin"
                + Constants.FILE_SEP + (Constants.IS_WINDOWS ? "srvctl.bat" : "srvctl"), verb, noun, "-db", uc.getDbUniqueName()));
        cmd.addAll(Arrays.asList(more));
        helper.logger.info(lang.entxt("RAC_CMD", String.join(" ", cmd), uc.getSID()));
        ExecuteProcess.ProcessResult result = new ExecuteProcess(env, helper.logger).doCmds(cmd, null, null);
        if (!result.wasSuccessful()) {
            throw fail(helper, lang.txt("RAC_CMD_FAILED", String.join(" ", cmd), result.getErrorCode(),
                    result.getLoggedLocalOutput()));
        }
    }

    private static AutoUpgException fail(DispatcherHelper helper, String msg) {
        // Logs the message, which is already localized, in both of the logger's arguments and
        // returns the exception for the caller to throw. Writing "throw fail(...)" lets the
        // compiler see that the method ends there.
        helper.logger.error(msg, msg);
        return new AutoUpgException(msg);
    }
}
