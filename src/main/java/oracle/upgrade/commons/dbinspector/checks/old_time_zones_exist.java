/*
 * Detects a database whose time zone file version is below the latest one the engine reports and,
 * as a fixup, runs four time zone SQL scripts through sqlplus on each container that needs them.
 * checkCode only compares the two numbers. fixUpCode decides the scope, fills sqlFiles with
 * scripts from the Oracle Home or from packaged resources, creates the log directory, and then
 * takes the non-CDB, CDB or single target-PDB path. Each container is an UpgTarget task that
 * drives one sqlplus process; a reader thread copies its output to a per-container log and signals
 * script completion through a marker line. CDB$ROOT runs alone first, then the other containers
 * run in thread pools, with failures collected in a shared list and an error flag shared by all
 * tasks.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.schema.DBUtils;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.collect.AppCon;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.errors.ErrConstants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.AppUtils;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Checks whether the database time zone file is older than the one shipped
 * with the Oracle Home and, as a fixup, upgrades it: serially on CDB$ROOT,
 * in parallel on the other containers.
 */
@CheckInfo(contact = "jdoe", fixable = true, lastModified = "19/08/19")
public class old_time_zones_exist extends Check {

    /**
     * Shared message catalogue; every log call passes both the entxt and the txt rendering of the
     * same key.
     */
    private final Language lang = Language.getInstance();
    /**
     * Per-database log directory of the form <files base>/<SID>/TimeZone; fixUpCode creates it and
     * each UpgTarget writes its own log file inside it.
     */
    private final String timeZoneLogsBase = engine.getFilesBase() + File.separator + uc.getSID() + File.separator + "TimeZone";
    // Set when the sqlplus output reports an unexpected error or cannot be read.
    private final AtomicBoolean explode = new AtomicBoolean(false);
    // Stores the name of the PDBs where the time zone upgrade failed
    private final List<String> PDBsWhereTZFailed = Collections.synchronizedList(new ArrayList<>());
    /**
     * Script paths in execution order, filled by populateScriptsToExecute and then read by every
     * UpgTarget; the last entry is the one run with keepProcessOpen false.
     */
    private final List<String> sqlFiles = new ArrayList<>();
    

    public old_time_zones_exist(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true; // set fixable to true if the precheck has fix code
        minIncVersion = Constants.NONE; // null or NONE for all versions, java.lang.String
        maxExcVersion = Constants.NONE; // null or NONE for no max, java.lang.String
        // A stage name that doesn't start with 'pre' makes every stage-based choice below (sqlplus
        // home, ExecuteSql source) take the target side.
        stage = Stage.POSTCHECKS;
        severity = Check.Severity.WARNING;
        serialFixUp = true;
    }

    /**
     * Compares the time zone version of the database with the latest one
     * available.
     *
     * @param oh Oracle Home of database being checked
     * @param conName The Con name to be used when PDB compatible
     * @return Action code action, using factories to avoid create proper actions
     * @throws UpgException UpgException
     */
    @Override
    public Action checkCode(String oh, String conName) throws UpgException {
        // Both values must parse as integers, or NumberFormatException escapes the check.
        int TIMEZONE_DB = Integer.parseInt(Utilities.getTimeZone(uc, logger, sql, conName));
        int TIMEZONE_MAX = Integer.parseInt(engine.val("C_LTZ_CONTENT_VER"));
        String result;
        // A database version equal to the maximum counts as up to date, so 35 against 35 gives
        // SUCCESS.
        if (TIMEZONE_DB >= TIMEZONE_MAX) {
            result = "SUCCESS";
        } else {
            // E.g. database at 32 and maximum 35 gives
            // '<DB_VERSION_4_DOTS>#32#<C_ORACLE_VERSION_REPORT>#35', four fields separated by '#'.
            result = engine.val("DB_VERSION_4_DOTS") + "#" + TIMEZONE_DB
                    + "#" + engine.val("C_ORACLE_VERSION_REPORT") + "#"
                    + TIMEZONE_MAX;
        }
        return Action.newJavaResult(result);
    }

    /**
     * Runs the time zone upgrade scripts on the database.
     *
     * @param oh oh
     * @param conName conName
     * @param run run
     * @return Action
     * @throws Exception Exception
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        // With run false the fixup is only reported and nothing is executed.
        if (!run) {
            return Action.newJavaFix();
        }
        // There is nothing to do when there is a CDB but the container is not $ROOT, which upgrades
        // them all, or the target PDB of a noncdb20 job, the one container its post fixups keep.
        boolean targetPdb = uc.getDeployOption() == DeployOption.noncdb20 && conName.equals(uc.getTargetPdbName());
        // E.g. in a CDB, a conName of PDB1 that is not the noncdb20 target returns here, while
        // CDB$ROOT continues and upgrades every PDB. In a non-CDB isCdb is false, so this branch
        // never skips.
        if (uc.isCdb() && !conName.equals("CDB$ROOT") && !targetPdb) {
            logger.info(lang.entxt("TZ_M12", conName), lang.txt("TZ_M12", conName));
            return Action.newJavaFix();
        }
        // Must run before any UpgTarget is created, since every task reads sqlFiles.
        populateScriptsToExecute(oh);
        // Each thread will create its own log.
        File file = new File(timeZoneLogsBase);
        // Reuses an existing directory or creates it with its parents; a regular file at that
        // path, or a failed mkdirs, ends in the IOException below.
        if ((file.exists() && file.isDirectory()) || file.mkdirs()) {
            logger.info(lang.entxt("TZ_LOGS_LOC", timeZoneLogsBase), lang.txt("TZ_LOGS_LOC", timeZoneLogsBase));
            // Order of tests matters: a noncdb20 target PDB is handled alone even when isCdb is
            // true, before the whole-CDB path is considered.
            if (targetPdb) {
                tzUpgradeOnContainers(List.of(conName));
            } else if (uc.isCdb()) {
                CDBTimeZoneUpg();
            } else {
                NonCDBTimeZoneUpg();
            }
        } else {
            throw new IOException(lang.entxt("TZ_M13", timeZoneLogsBase));
        }
        return Action.newJavaFix();
    }

    /**
     * Populate the list of scripts that are used by the timezone upgrade
     * process.
     *
     * @param oracleHome the oracle home being checked
     */
    private void populateScriptsToExecute(String oracleHome){
        logger.info(lang.entxt("START"));
        // String.join with empty first and last parts puts a separator on both sides, so '/u01/oh'
        // becomes '/u01/oh/rdbms/admin/'.
        String scriptBase = oracleHome + String.join(Constants.FILE_SEP, "", "rdbms", "admin", "");
        // List order is the order in which UpgTarget.call runs the scripts.
        List<String> scriptNames = Arrays.asList(new String[]{"sqlsessstart.sql","utltz_upg_check.sql","utltz_upg_apply.sql","sqlsessend.sql"});
        boolean allScriptsFound = true;
        for (String scriptName: scriptNames){
            String scriptTarget = scriptBase + scriptName;
            // Every script is checked without stopping at the first missing one, so each missing
            // path gets logged.
            if(!Files.exists(Paths.get(scriptTarget))) {
                logger.info(lang.entxt("TZ_M16", scriptTarget, oracleHome));
                allScriptsFound = false;
            }
        }
        // All-or-nothing: if even one script is missing, all four come from packaged resources, so
        // Oracle Home and packaged copies are never mixed.
        if (allScriptsFound) {
            logger.info(lang.entxt("TZ_M17", oracleHome));
            for (String scriptName: scriptNames){
                String scriptTarget = scriptBase + scriptName;
                logger.info(lang.entxt("TZ_M20", scriptTarget));
                sqlFiles.add(scriptTarget);
            }
        } else {
            logger.info(lang.entxt("TZ_M18"));
            for (String scriptName: scriptNames){
                String resourceName = engine.getFixUpsFolder() + scriptName;
                // Each packaged script is extracted to a temporary file, and the returned path is
                // what gets run.
                sqlFiles.add(engine.unzipResourceToTemp(resourceName));
            }
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Upgrades the time zone on CDB$ROOT and then on the other containers,
     * and finally opens the PDBs in read write mode.
     * @throws Exception
     */
    private void CDBTimeZoneUpg() throws Exception {

        logger.info(lang.entxt("START"));
        // Both branches finish their upgrades or throw before the PDBs are reopened; an exception
        // skips openPDBsInRWMode.
        if(AppUtils.hasAppContainers(uc))
            CDBWithAppConTimeZoneUpg();
        else
            CDBWithNoAppConTimeZoneUpg();
        
        DBUtils.openPDBsInRWMode(uc, stage, logger);
        logger.info(lang.entxt("STOP"));
    }

    private void CDBWithNoAppConTimeZoneUpg() throws Exception {
        logger.info(lang.entxt("TZ_M11"), lang.txt("TZ_M11"));
        // The root must succeed first: tzUpgradeOnCDBRoot rethrows on failure, so no PDB task
        // starts after a root failure.
        tzUpgradeOnCDBRoot();
        tzUpgradeOnContainers(uc.getPdbNamesList());
    }

    // Order: CDB$ROOT, then the non-application PDBs together with the
    // application roots, then the application root clones and finally the
    // application PDBs. Containers under an application root whose upgrade
    // failed are skipped.
    private void CDBWithAppConTimeZoneUpg() throws Exception {
        logger.info(lang.entxt("TZ_M1"), lang.txt("TZ_M1"));
        // One model per application root, built from the full PDB list; it supplies the root, its
        // application PDBs and its root clones.
        List<AppCon> appConPDBs = AppUtils.buildAppConModels(uc.getPdbList());
        List<String> applicationPDBs = new ArrayList<>();
        List<String> applicationClones = new ArrayList<>();
    

        List<String> PDBs = new ArrayList<>();
        // First parallel batch: ordinary PDBs plus every application root, so each root is handled
        // before any of its own children.
        PDBs.addAll(AppUtils.getNonApplicationPDBsList(uc));
        PDBs.addAll(appConPDBs.stream().map(c -> c.getAppRoot().getName()).collect(Collectors.toList()));

        logger.info(lang.entxt("TZ_M3"), lang.txt("TZ_M3"));
        tzUpgradeOnCDBRoot();
        logger.info(lang.entxt("TZ_M4"), lang.txt("TZ_M4"));
        tzUpgradeOnContainers(PDBs);
        appConPDBs.forEach(appCon -> {
            // For each application root collect its application pdbs and clones
            List<String> PDBs_in_a = appCon.getAppPdbs().stream().map(Container::getName).collect(Collectors.toList());
            List<String> AC_in_a = appCon.getAppPdbRootClones().stream().map(Container::getName).collect(Collectors.toList());
            String APPLICATION_ROOT = appCon.getAppRoot().getName();
            // The failure list is filled by UpgTarget.call when a task fails; a root found there
            // keeps its PDBs and clones out of the later batches, and they are only reported.
            if (PDBsWhereTZFailed.contains(APPLICATION_ROOT)) {
                logger.warn(lang.entxt("TZ_M2", APPLICATION_ROOT, PDBs_in_a.toString(), AC_in_a.toString()), lang.txt("TZ_M2", APPLICATION_ROOT, PDBs_in_a.toString(), AC_in_a.toString()));
            } else {
                applicationClones.addAll(AC_in_a);
                applicationPDBs.addAll(PDBs_in_a);
            }
        });
        // Logged once the clones and application PDBs that still run are known.
        String tzSummary = String.join(System.lineSeparator(), "[SERIAL]   CDB$ROOT"
                , "[PARALLEL] [" + PDBs.size() + "]" + PDBs.toString()
                , "[PARALLEL] [" + applicationClones.size() + "]" + applicationClones.toString()
                , "[PARALLEL] [" + applicationPDBs.size() + "] " + applicationPDBs.toString());
        // The summary shows the four phases in order, e.g. '[PARALLEL] [2][PDB1, APPROOT1]' for
        // the first parallel batch.
        logger.info(lang.entxt("TZ_M15", tzSummary), lang.txt("TZ_M15", tzSummary));
        logger.info(lang.entxt("TZ_M5"), lang.txt("TZ_M5"));
        // Clones run before application PDBs; each call blocks until its whole batch ends and
        // throws if any task failed, which stops the later batches.
        tzUpgradeOnContainers(applicationClones);
        logger.info(lang.entxt("TZ_M6"), lang.txt("TZ_M6"));
        tzUpgradeOnContainers(applicationPDBs);
    }

    
    /**
     * Only For PDBs and TZ
     * @param PDBs Requiring RW for TZ
     */
    private void openPDBsToRW(List<String> PDBs) {
        Database db;
        if(stage.name().toLowerCase().startsWith("pre")){
            db = Database.useSource(logger,uc,stage.name());
        } else {            
            db = Database.useTarget(logger,uc,stage.name());
        }
        
        for (String conName : PDBs) {
            db.dbOpenPDB(DBOpenMode.READ_WRITE, conName);
        }
    }

    private void tzUpgradeOnContainers(List<String> tzDST) throws Exception {
        // One task per name, in list order; an empty list submits nothing, and the pool is just
        // shut down.
        List<UpgTarget> pdbTzUpgrades = new ArrayList<>();
        
        logger.info(lang.entxt("TZ_M7", tzDST.size()), lang.txt("TZ_M7", tzDST.size()));
        for (String pdb : tzDST) {
            pdbTzUpgrades.add(new UpgTarget(pdb));
        }
        // threads for pdb-based actions
        // * half of the available CPUs
        int cores = Constants.CPU_CORES / 2;
        // E.g. 16 CPUs gives 8 threads; 1, 2 or 3 CPUs give 0 or 1 after halving, and the floor
        // makes that 1.
        int cpuCoresNThreads = cores < 2? 1: cores;

        logger.info(lang.entxt("TZ_M8", cpuCoresNThreads), lang.txt("TZ_M8", cpuCoresNThreads));
        ExecutorService pdbsExecutor = Executors.newFixedThreadPool(cpuCoresNThreads, Utilities.threadPoolFactory(uc.getSID() + "-tz"));
        // Futures come back in finishing order, not submission order, so a slow container doesn't
        // hold up the logging of the others.
        CompletionService<String> completionService = new ExecutorCompletionService<>(pdbsExecutor);
        // Post the tasks
        for (UpgTarget pdb : pdbTzUpgrades) {
            completionService.submit(pdb);
        }

        ExecutionException pdbException = null;
        try {
            // Takes exactly as many results as tasks were submitted, so the loop ends only when
            // every task has finished, whether it succeeded or not.
            for (int i = 0; i < pdbTzUpgrades.size(); i++) {
                Future<String> tzUpgResult = completionService.take();
                String targetDone;
                try {
                    targetDone = tzUpgResult.get();
                    logger.info(lang.entxt("TZ_UPG_FINISHED", targetDone), lang.txt("TZ_UPG_FINISHED", targetDone));
                } catch (ExecutionException e) {
                    // A failure doesn't stop the loop; only the last ExecutionException is kept,
                    // and it is rethrown once all tasks have ended.
                    pdbException = e;
                    logger.error(lang.entxt("TZ_M9"), e,  lang.txt("TZ_M9"));
                }
            }
        } finally {
            // Every task is already done here unless take was interrupted; shutdown stops the pool
            // from accepting more work.
            pdbsExecutor.shutdown();
            if (pdbException != null) {
                throw pdbException;
            }
        }
    }

    // CDB$ROOT must be the first container to run.
    private void tzUpgradeOnCDBRoot() throws Exception {
        logger.info(lang.entxt("TZ_M10"), lang.txt("TZ_M10"));
        // A one-thread pool with a blocking get makes the root run serially, on a thread named
        // like the parallel ones.
        UpgTarget rootTZUpg = new UpgTarget("CDB$ROOT");
        // Future - Result of an asynchronous computation
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor(Utilities.threadPoolFactory(uc.getSID() + "-tz"));
        Future<String> cdbRootTzUpg = singleThreadExecutor.submit(rootTZUpg);
        String targetDone;
        try {
            // get blocks until call returns; a failed call arrives as an ExecutionException, which
            // is logged and rethrown so callers skip the PDBs.
            targetDone = cdbRootTzUpg.get();
            logger.info(lang.entxt("TZ_FINISHED_FOR", targetDone), lang.txt("TZ_FINISHED_FOR", targetDone));
            logger.debug("cdb$root ready");
        } catch (ExecutionException e) {
            logger.error(lang.entxt("TZ_EXC_DURING_UPG", "CDB$ROOT"), e,  lang.txt("TZ_EXC_DURING_UPG", "CDB$ROOT"));
            throw e;
        } finally {
            singleThreadExecutor.shutdown();
        }
    }

    private void NonCDBTimeZoneUpg() throws Exception {
        logger.info(lang.entxt("START"));
        // For a non-CDB the SID serves as the target name, both for the sqlplus session and for
        // the log file name.
        UpgTarget nonCDBTZUpg = new UpgTarget(uc.getSID());
        // Future - Result of an asynchronous computation
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor(Utilities.threadPoolFactory(uc.getSID() + "-tz"));
        Future<String> result = singleThreadExecutor.submit(nonCDBTZUpg);
        String targetDone;
        try {
            targetDone = result.get();
            logger.info(lang.entxt("TZ_FINISHED_FOR", targetDone), lang.txt("TZ_FINISHED_FOR", targetDone));
        } catch (ExecutionException e) {
            logger.error(lang.entxt("TZ_EXC_DURING_UPG", uc.getSID()), e,  lang.txt("TZ_EXC_DURING_UPG", uc.getSID()));
            throw e;
        } finally {
            singleThreadExecutor.shutdown();
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * One container's time zone upgrade as a Callable that returns its target name. As an inner
     * class it reads the outer sqlFiles, stage and uc, and writes the shared explode flag and
     * failure list; lastScript is its own state, written by its reader thread and polled by
     * waitForScriptToEnd.
     */
    private class UpgTarget implements Callable<String> {

        // Marker line printed after each script, e.g.
        // DONE_PROCESSING_SCRIPT[sqlsessstart.sql]

        private volatile String lastScript = "N/A";
        private final String SCRIPT_PROCESSING = "DONE_PROCESSING_SCRIPT";
        /**
         * Matches a line ending in the marker plus brackets, allowing trailing whitespace, and
         * captures the bracketed text;
         * 'DONE_PROCESSING_SCRIPT[/u01/oh/rdbms/admin/utltz_upg_check.sql]' yields that full path,
         * which is what waitForScriptToEnd compares against.
         */
        private final Pattern SCRIPT_PROCESSING_PATTERN = Pattern.compile(".*" + SCRIPT_PROCESSING + "\\[(.*)]\\s*$");
        /**
         * A line matching SQL_ERRORS as a whole is an error; if it also contains an IGNORE_ERRORS
         * match, it only earns a warning.
         */
        private final Pattern SQL_ERRORS = ErrConstants.SQL_ERRORS.getRegex();
        private final Pattern IGNORE_ERRORS = ErrConstants.IGNORE_ERRORS.getRegex();

        private final String target;
        private final String threadName;
        private final String logName;
        private final List<String> sqlPlusCmd;

        UpgTarget(String target) {
            this.target = target;
            String prefix = uc.getSourceVersion().replace(".", "");
            String targetFile = prefix + target.replace("$", "_");
            logName = timeZoneLogsBase + File.separator + targetFile + ".log";
            // In a CDB the container is part of the thread name, so parallel reader threads can be
            // told apart.
            if (uc.isCdb()) {
                threadName = "async_tz_upg_" + target + "_" + uc.getSID();
            } else {
                threadName = "async_tz_upg_" + uc.getSID();
            } 
            // A stage name starting with 'pre' (case-insensitive) uses the source home's sqlplus,
            // otherwise the target home's; call makes the same test to pick ExecuteSql.
            if(stage.name().toLowerCase().startsWith("pre")){
                sqlPlusCmd = Arrays.asList(uc.getSourceHome() + File.separator + "bin" + File.separator + "sqlplus",
                        "/", "as", "sysdba");
            } else{
                sqlPlusCmd = Arrays.asList(uc.getTargetHome() + File.separator + "bin" + File.separator + "sqlplus",
                        "/", "as", "sysdba");
            }
        }

        @Override
        public String call() throws Exception {
            logger.info(lang.entxt("TZ_PROCESSING", target), lang.txt("TZ_PROCESSING", target));
            Process process = null;
            try {
                ExecuteProcess sql;
                ExecuteSql execSql;
                if(stage.name().toLowerCase().startsWith("pre")){
                    execSql = ExecuteSql.execFromSource(logger, uc);
                } else{
                    execSql = ExecuteSql.execFromTarget(logger, uc);
                }

                sql = new ExecuteProcess(execSql.getEnv(), logger);
                // sqlplus starts before the log file is created; the reader thread starts right
                // after, before any script is sent.
                process = sql.startSqlPlusProcess(uc, target, sqlPlusCmd);
                // createNewFile returns false when the log already exists, e.g. from an earlier
                // run; only a warning follows, and the reader appends to it.
                if (!new File(logName).createNewFile()) {
                    logger.warn(lang.entxt("TZ_ERR_C", logName), lang.txt("TZ_ERR_C", logName));
                }
                stdoutReader(process, logName, logger, threadName);
                int i = 0;
                for (String sqlScript : sqlFiles) {
                    // True for every script but the last: with four scripts i runs 0 to 3, and
                    // only 3 equals size minus 1.
                    boolean keepProcessOpen = (i++) != (sqlFiles.size() - 1);
                    logger.debug(lang.entxt("TZ_EXEC", sqlScript, target));
                    logger.info(lang.entxt("EXECUTING_SCRIPT", sqlScript, target), lang.txt("EXECUTING_SCRIPT", sqlScript, target));
                    execSql.executeSqlScript(process, target, sqlScript, uc, true, keepProcessOpen);
                    // Blocks until the reader sees this script's marker or the error flag is set,
                    // so the scripts run strictly one after another in one session.
                    waitForScriptToEnd(process.getOutputStream(), sqlScript, target, logName);
                    logger.debug(lang.entxt("TZ_COMPLETE", sqlScript, target));
                    logger.info(lang.entxt("COMPLETE_SCRIPT", sqlScript, target), lang.txt("COMPLETE_SCRIPT", sqlScript, target));
                    logger.info(lang.entxt("TZ_ERR_SEARCH", sqlScript, target),lang.txt("TZ_ERR_SEARCH", sqlScript, target));
                    // explode belongs to the outer check and is shared by every UpgTarget, so a
                    // flag set by any reader ends this loop as well.
                    if (explode.get()) {
                        // Give up on the first unexpected error
                        throw new SQLException(lang.entxt("TZ_ERR_DURING_TZ_UPGR"));
                    }
                }
                // All scripts have been sent; destroy ends sqlplus, and waitFor lets exitValue
                // return without throwing IllegalThreadStateException.
                process.destroy();
                process.waitFor();
                logger.info(lang.entxt("TZ_EXIT_VAL", process.exitValue(), target), lang.txt("TZ_EXIT_VAL", process.exitValue(), target));
            } catch (Exception e) {
                // process is null when the failure happened before sqlplus started.
                if (process != null) {
                    process.destroy();
                }
                // Recording the target is what lets the application-container path hold back the
                // children of a failed root; the wrapped exception carries the target name first.
                PDBsWhereTZFailed.add(target);
                logger.error(lang.entxt("TZ_UPG_EXEC_FAIL", target), e, lang.txt("TZ_UPG_EXEC_FAIL", target));
                throw new Exception(target + " " + Utilities.formatTrace(e));
            }
            return target;
        }
        
        // Copies the sqlplus output to the log and watches it for script
        // markers and errors.
        private void stdoutReader(Process process, String actionLog, UpgLogger logger, String threadName) {
            Language lang = Language.getInstance();
            // Both patterns are anchored at the line start; either message means the session is
            // gone, so sqlplus is destroyed rather than left waiting.
            Pattern disconnected = Pattern.compile("^ORA-03114: not connected to ORACLE.*");
            Pattern notAvailable = Pattern.compile("^ORA-01034: ORACLE not available.*");
            // The reader runs on its own named thread, so call can keep writing scripts to stdin
            // while the output is drained and logged.
            new Thread(() -> {
                Path path = Paths.get(actionLog);
                StandardOpenOption[] options = {StandardOpenOption.CREATE, StandardOpenOption.APPEND};
                try (InputStream stdout = process.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
                    BufferedWriter bw = Files.newBufferedWriter(path, StandardCharsets.UTF_8, options);) {
                    String line;
                    while ((line = br.readLine()) != null) {                        
                        // Each line is flushed at once, so the log shows progress while sqlplus is
                        // still running.
                        bw.append(line).append(System.lineSeparator()).flush();                      
                        // Kill sqlplus when the connection is lost or the instance is not available.
                        Matcher disconnectionDetected = disconnected.matcher(line);
                        Matcher notAvailableDetected = notAvailable.matcher(line);
                        Matcher lineLooksLikeError = SQL_ERRORS.matcher(line);
                        Matcher currentScriptRunning = SCRIPT_PROCESSING_PATTERN.matcher(line);
                        // Marker lines only update lastScript and skip the error tests; the marker
                        // for utltz_upg_check.sql is what lets the wait for that script return.
                        if (currentScriptRunning.matches()) {
                            lastScript = currentScriptRunning.group(1);
                            continue;
                        } else if (disconnectionDetected.matches() || notAvailableDetected.matches()) {                            
                            logger.error(lang.entxt("TZ_WAITING_ERR", actionLog), lang.txt("TZ_WAITING_ERR", actionLog));
                            process.destroy();
                        }
                        // The error test uses matches (whole line) while the ignore test uses find
                        // (anywhere in the line).
                        if(lineLooksLikeError.matches()){
                            Matcher isIgnorableError = IGNORE_ERRORS.matcher(line);
                            if(isIgnorableError.find()) {
                                logger.warn(lang.entxt("TZ_WARN", line, logName), lang.txt("TZ_WARN", line, logName));
                            } else {
                                // Unexpected error: flag it and stop reading.
                                explode.set(true);
                                // Leaving the loop closes the reader and writer through
                                // try-with-resources, so no later output reaches the log.
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    // A read or write failure kills sqlplus and sets the flag, so a pending
                    // waitForScriptToEnd breaks out within about a second.
                    logger.warn(lang.entxt("SR_READ_IO_ERR", Utilities.formatTrace(e)), lang.txt("SR_READ_IO_ERR", Utilities.formatTrace(e)));
                    process.destroy();
                    // When the reader fails it sets the explode flag.
                    explode.set(true);
                }
            }, threadName).start();
        }

        private void waitForScriptToEnd(final OutputStream stdin, final String scriptName,
                                        final String target, final String logName)
                throws IOException, InterruptedException {
            // Without stdin the marker can't be sent, so there is nothing to wait for.
            if (stdin == null) {
                return;
            }
            // The last script runs with keepProcessOpen false, so no marker prompt follows it; a
            // fixed 1.5 second pause is taken instead before call destroys the process.
            if (scriptName.endsWith("sqlsessend.sql")) {
                TimeUnit.MILLISECONDS.sleep(1500);
                return;
            }
            // Asks sqlplus to echo 'DONE_PROCESSING_SCRIPT[<script path>]' after the script queued
            // before it; the reader then sets lastScript to that path.
            String prompt = "prompt " + SCRIPT_PROCESSING + "[" + scriptName + "]" + Constants.NEW_LINE;
            stdin.write(prompt.getBytes());
            stdin.flush();
            // if the stdout processor reports an error, stop the wait.
            LocalDateTime start = LocalDateTime.now();
            // Polls once a second with no upper time limit, returning only on the marker or the
            // error flag.
            while (!lastScript.equals(scriptName)) {
                TimeUnit.SECONDS.sleep(1);
                if (explode.get()) {
                    break;
                }
                // until in MINUTES truncates, so the reminder is logged after 6 whole minutes and
                // the clock restarts, giving reminders at about 6, 12 and 18 minutes.
                if(start.until(LocalDateTime.now(), ChronoUnit.MINUTES) > 5){
                    start = LocalDateTime.now();
                    logger.info(lang.entxt("TZ_M14", scriptName, target, logName), lang.txt("TZ_M14", scriptName, target, logName));
                }
            }
        }
    }//UpgTarget
}
