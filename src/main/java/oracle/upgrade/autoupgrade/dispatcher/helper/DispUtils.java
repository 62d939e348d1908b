/*
 * Drives the Windows services of a database through sc.exe. Every public method builds one or more
 * sc.exe commands and passes them to sc, which runs them in the source or target home's
 * environment and fails on any exit code other than 0 and the one given as "already so". That
 * tolerance lets a step run again, for instance in a resumed job, without failing on a service
 * that is already created, running, stopped or gone. deleteWindowsService also shuts down and
 * restarts the database through Database, and reads the job's stage from the jobs table.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * The Windows services of a database during a deployment, through the system's service control
 * program: the database's own service (source home) and the upgrade service that runs the
 * instance from the target home until the job is done.
 */
public final class DispUtils {

    /* exit codes of the service control program that mean the service is already as asked */
    private static final int ALREADY_RUNNING = 1056;
    /**
     * Each method passes the code that matches its verb: start accepts ALREADY_RUNNING, stop
     * accepts NOT_STARTED, delete accepts DOES_NOT_EXIST and create accepts ALREADY_EXISTS.
     */
    private static final int DOES_NOT_EXIST = 1060;
    private static final int NOT_STARTED = 1062;
    private static final int ALREADY_EXISTS = 1073;

    private DispUtils() {
    }

    /** Starts the database's own service (a job resumed before DRAIN). */
    public static void startWindowsService(Database db, UpgradeConfig uc, UpgLogger logger, int jobId) throws AutoUpgException {
        // Runs in the source home's environment, and a service that is already running counts as
        // success, so a second call does not fail.
        sc(ExecutionEnv.getSourceEnv(uc), logger, ALREADY_RUNNING, "start", uc.getSourceService().get());
    }

    /** Stops the database's own service, which runs the instance from the source home. */
    public static void stopWindowsService(Database db, UpgradeConfig uc, UpgLogger logger, int jobId) throws AutoUpgException {
        sc(ExecutionEnv.getSourceEnv(uc), logger, NOT_STARTED, "stop", uc.getSourceService().get());
    }

    /** Creates and starts the upgrade service, which runs the instance from the target home. */
    public static void createWindowsService(Database db, UpgradeConfig uc, UpgLogger logger, int jobId) throws AutoUpgException {
        ExecutionEnv env = ExecutionEnv.getTargetEnv(uc);
        String service = uc.getTargetService().get();
        // The service is registered for manual start and then started by a separate call. On a
        // rerun, create returns ALREADY_EXISTS and start returns ALREADY_RUNNING, and both pass.
        sc(env, logger, ALREADY_EXISTS, "create", service, "binPath=", binPath(uc), "start=", "demand");
        sc(env, logger, ALREADY_RUNNING, "start", service);
    }

    /**
     * Undoes, once the job is done, what DRAIN did: where it made the upgrade service, the
     * instance is shut down and that service removed; for a normal deploy the database's own
     * service is then pointed at the target home and started, and the database started again.
     * A database plugged into its target CDB no longer runs as its own instance.
     */
    public static void deleteWindowsService(Database db, UpgradeConfig uc, UpgLogger logger, int jobId) throws AutoUpgException {
        ExecutionEnv env = ExecutionEnv.getTargetEnv(uc);
        String service = uc.getTargetService().get();
        if (uc.getDeployOption().isRequiresUpgradeService()) {
            // The instance is shut down while the upgrade service still exists, and then the
            // service is stopped and deleted. Each call accepts the state a rerun would find.
            db.shutDownDatabase();
            sc(env, logger, NOT_STARTED, "stop", service);
            sc(env, logger, DOES_NOT_EXIST, "delete", service);
        }
        if (uc.getDeployOption() == DeployOption.normal) {
            // The source service is pointed at the target home's binary before it is started, so
            // the instance started afterwards runs from the target home. The database is then
            // restarted at the job's current stage, taken from the jobs table.
            sc(env, logger, -1, "config", uc.getSourceService().get(), "binPath=", binPath(uc));
            sc(env, logger, ALREADY_RUNNING, "start", uc.getSourceService().get());
            db.restartDB(AutoUpgMain.jobsTable.get(jobId).getStage());
        }
    }

    /** The instance program of the target home, run for the database's SID. */
    private static String binPath(UpgradeConfig uc) {
        // Example: target home C:\t and SID orcl give "C:\t\bin\ORACLE.EXE" orcl. The quotes keep
        // a home path that contains spaces as one argument.
        return "\"" + uc.getTargetHome() + "\\bin\\ORACLE.EXE\" " + uc.getSID();
    }

    /**
     * Runs the service control program; an exit code other than 0 and the one that means
     * "already so" fails.
     */
    private static void sc(ExecutionEnv env, UpgLogger logger, int alreadyDone, String... args) throws AutoUpgException {
        // Example: with ALREADY_RUNNING, "start" and a service name, this runs sc.exe start
        // followed by the name. Exit 0 or 1056 returns quietly. Any other code, such as 1060, is
        // logged with the command, the code and the process output, and then thrown.
        List<String> cmd = new ArrayList<>(Arrays.asList("sc.exe"));
        cmd.addAll(Arrays.asList(args));
        ExecuteProcess.ProcessResult result = new ExecuteProcess(env, logger).doCmds(cmd, null, null);
        int code = result.getErrorCode();
        if (code != 0 && code != alreadyDone) {
            Language lang = Language.getInstance();
            logger.error(lang.entxt("WIN_SERVICE_FAILED", String.join(" ", args), code, result.getLoggedOutput()),
                    lang.txt("WIN_SERVICE_FAILED", String.join(" ", args), code, result.getLoggedLocalOutput()));
            throw new AutoUpgException(lang.txt("WIN_SERVICE_FAILED", String.join(" ", args), code,
                    result.getLoggedLocalOutput()));
        }
    }
}
