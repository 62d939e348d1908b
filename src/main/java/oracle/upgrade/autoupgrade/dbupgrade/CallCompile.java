/*
 * Compiles invalid objects in one database, or in one container of it, after an upgrade by
 * generating SQL*Plus scripts and running them through catctl.pl from the target home.
 * doCompilations first writes two scripts to the temp directory. The first runs utlprp and
 * utldtchk, twice, while invalid objects exist, and then calls the second script when the
 * sys.registry$invobj_autoupgrade table exists. The second lists invalid objects missing from that
 * table, or drops the table when there are none. catctl then runs on a single-thread executor and
 * is waited for, and every failure is logged, written to the JSON status and put on the shared
 * queue.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * calls compile scripts on the database
 **/
public final class CallCompile extends BackBone {
    /**
     * Shared singleton that gives each message twice: entxt yields the English text for the log
     * and txt the localized text shown to users.
     */
    private final Language lang = Language.getInstance();
    private static final long MAX_PDB_THREADS = 2L;
    private static final String AUTOUPGRADETESTDAT ="autoupgrade_test.dat";
    private static final String AUTOCATCTLTESTDAT ="autoupgrade_catctl.dat";
    /**
     * Relative path, resolved against the process working directory; passed to catctl with -f only
     * when testFile exists.
     */
    private final File testCatctlFile=new File(AUTOCATCTLTESTDAT);
    /**
     * Relative to the working directory as well; its mere existence switches the catctl command to
     * the -u sys -f form.
     */
    private final File testFile = new File(AUTOUPGRADETESTDAT);
    /**
     * Taken from the ManageStatus singleton in the constructor, so all jobs write JSON status and
     * progress through one object.
     */
    private final ManageStatus manageStatus;
    private final String containerName;
    private final Database database;
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final Utilities utilities;
    /**
     * Not used here directly; handed on to CatctlThread along with isFirstExecution, the abort
     * file path and the queue.
     */
    private final CheckForErrors checkForErrors;
    private final File resumeFile;
    private final String formattedDate;
    private final DbUpgUtils dbUpgUtils;
    private final boolean isFirstExecution;
    /**
     * Kept besides the copy given to setJobId, because dbAbortUpgrade is called with it when
     * catctl fails with an exception.
     */
    private final int jobId;
    /**
     * Receives one error message for each failure this job reports; put blocks while a bounded
     * queue is full.
     */
    private final BlockingQueue<String> queue;

    public CallCompile(String containerName, Database database, UpgradeConfig upgCfg,
            UpgLogger logger, Utilities utilities, CheckForErrors checkForErrors,
            File resumeFile, String formattedDate, DbUpgUtils dbUpgUtils, boolean isFirstExecution, int jobId,
            BlockingQueue<String> queue) {
        // setJobId is called before any field is set, so the BackBone side of this job carries the
        // id from the start.
        super();
        setJobId(jobId);
        this.containerName = containerName;
        this.database = database;
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.utilities = utilities;
        this.checkForErrors = checkForErrors;
        this.manageStatus = ManageStatus.getInstance();
        this.resumeFile = resumeFile;
        this.formattedDate = formattedDate;
        this.dbUpgUtils = dbUpgUtils;
        this.isFirstExecution = isFirstExecution;
        this.jobId = jobId;
        this.queue = queue;
    }

    /**
     * Runs utlprp and the invalid objects compare through CATCTL
     * @return 0 if the compilation was successful, non-zero in case of errors
     */
    public  int doCompilations() {
        // When utlrp is disabled in the configuration, nothing is written or run and 0 is
        // returned, so no status, progress or queue message comes from this job.
        if (!upgCfg.isRunUtlrp()) {
            logger.warn(lang.entxt("EXCLUDE_UTLRP", upgCfg.getDbName()), 
                    lang.txt("EXCLUDE_UTLRP", upgCfg.getDbName()));
            return 0;
        }
        List<String> runCommand = new ArrayList<>();
        int retStat = 0;
        int abortStat = 0;
        boolean isException = false;
        String errorMessage = lang.txt("NONE");
        String dbName = upgCfg.getDbName();
        String targetHome = upgCfg.getTargetHome();
        String sid = upgCfg.getSID();
        // Name used in messages, e.g. dbName DB1 and containerName PDB1 give DB1-PDB1; a null
        // container gives just DB1.
        String dbNamDsp = (containerName != null ? dbName + "-" + containerName : dbName);
        String statusDir = upgCfg.path(Directories.STATUS_DIR.name());
        String tmpDir = upgCfg.path(Directories.TEMP_DIR.name());
        String upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
        String targetAdmin = targetHome + Constants.FILE_SEP + "rdbms" + Constants.FILE_SEP + "admin";
        String oracleperl = targetHome + Constants.FILE_SEP + "perl" + Constants.FILE_SEP + "bin" 
                + Constants.FILE_SEP + "perl";
        String catctlPL = targetAdmin + Constants.FILE_SEP + "catctl.pl";
        // The script name and the trailing 8 form one string, so the 8 reaches utlprp.sql as an
        // argument of the @@ call.
        String utlprp = targetAdmin + Constants.FILE_SEP + "utlprp.sql " + "8";
        String utlprp_cmd = "        :utlprp_name := \'" + utlprp + "\';";
        String utldtchk = targetAdmin + Constants.FILE_SEP + "utldtchk.sql";
        String utldtchk_cmd = "        :utldtchk_name := \'" + utldtchk + "\';";
        // Both names are lowercased, e.g. DB1 gives db1_autocompile and db1_objcompare, and these
        // become tmpDir/db1_autocompile.sql and tmpDir/db1_objcompare.sql.
        String logFileName = dbName.toLowerCase() + "_autocompile";
        String objLogName = dbName.toLowerCase() + "_objcompare";
        String compileSql = tmpDir + Constants.FILE_SEP + logFileName + ".sql";
        String objCompareSql = tmpDir + Constants.FILE_SEP + objLogName + ".sql";
        String objCompare_cmd = "        :objcomp_name := \'" + objCompareSql + "\';";
        String catctlAbortFile = upgDir + Constants.FILE_SEP + "catctl_abort.txt";
        // Splits the table into owner and name, sys and registry$invobj_autoupgrade. They are
        // uppercased in the query because the data dictionary stores unquoted names in upper case.
        String objUserTable[] = "sys.registry$invobj_autoupgrade".split("\\.");
        ManageProgress manageProgress = manageStatus.getManageProgress();
        String msgeng;
        String msgloc;
        String msgerr;

        // PL/SQL block that points objcomp_name at the compare script only when the
        // recorded-objects table exists. Otherwise the name keeps the dbms_registry.nothing_script
        // value, so @@&objcomp_file always has a value to run.
        String invObjCode = String.join(Constants.NEW_LINE, 
                "DECLARE",
                "    cnt         NUMBER:=0;", 
                "BEGIN", 
                "    :objcomp_name  := dbms_registry.nothing_script;",
                "    select count(*) into cnt from sys.dba_tables ",
                "       where owner= \'" + objUserTable[0].toUpperCase() + "\' and table_name = \'" + objUserTable[1].toUpperCase() + "\';",
                "    IF cnt > 0 THEN",
                objCompare_cmd,
                "    END IF;", 
                "END;", 
                "/", 
                "", 
                "SET ERRORLOGGING ON TABLE sys.registry$error IDENTIFIER \'UTLRP\';",
                "SELECT :objcomp_name FROM sys.dual;", 
                "@@&objcomp_file");

        // Counts invalid objects in sys.dba_objects. With a count of zero both names keep the
        // nothing_script default, so utlprp and utldtchk are skipped. The SELECTs of the bind
        // variables then fill the substitution variables used by the two @@ lines.
        String compileCode = String.join(Constants.NEW_LINE, 
                "DECLARE", 
                "    cnt         NUMBER:=0;", 
                "BEGIN",
                "    :utlprp_name   := dbms_registry.nothing_script;", 
                "    :utldtchk_name := dbms_registry.nothing_script;", 
                "    select count(*) into cnt from sys.dba_objects ",
                "       where status = 'INVALID';", 
                "    IF cnt > 0 THEN", 
                utlprp_cmd, 
                utldtchk_cmd, 
                "    END IF;", 
                "END;", 
                "/", 
                "", 
                "SET ERRORLOGGING ON TABLE sys.registry$error IDENTIFIER \'UTLRP\';",
                "SELECT :utlprp_name   FROM sys.dual;", 
                "SELECT :utldtchk_name FROM sys.dual;", 
                "@@&utlprp_file",
                "@@&utldtchk_file");

        msgeng = lang.entxt("COMPILE_OPERATION", dbNamDsp);
        msgloc = lang.txt("COMPILE_OPERATION", dbNamDsp);
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + msgeng, lang.txt("BEGIN") + msgloc);
        updateDetails(lang.txt("START_JOB", msgloc));

        List<String> utlprpCommandFile = new ArrayList<>();
        // The VARIABLE and COLUMN ... NEW_VALUE lines must come before the blocks that follow,
        // since selecting :utlprp_name copies its value into &utlprp_file, and likewise for the
        // other two names.
        utlprpCommandFile.add("set echo on time on timing on;");
        utlprpCommandFile.add("REM");
        utlprpCommandFile.add("REM CALL UTLPRP IF THERE ARE INVALID OBJECTS");
        utlprpCommandFile.add("REM");
        utlprpCommandFile.add("VARIABLE utlprp_name VARCHAR2(2048)");
        utlprpCommandFile.add("COLUMN  :utlprp_name NEW_VALUE utlprp_file NOPRINT");
        utlprpCommandFile.add("VARIABLE utldtchk_name VARCHAR2(2048)");
        utlprpCommandFile.add("COLUMN  :utldtchk_name NEW_VALUE utldtchk_file NOPRINT");
        utlprpCommandFile.add("VARIABLE objcomp_name VARCHAR2(2048)");
        utlprpCommandFile.add("COLUMN  :objcomp_name NEW_VALUE objcomp_file NOPRINT");
        utlprpCommandFile.add("REM");
        utlprpCommandFile.add("REM CALL UTLPRP 1 of 2");
        utlprpCommandFile.add("REM");
        // compileCode goes in twice. The second copy counts again and runs utlprp only if invalid
        // objects remain after the first pass.
        utlprpCommandFile.add(compileCode);
        utlprpCommandFile.add("REM");
        utlprpCommandFile.add("REM CALL UTLPRP 2 of 2");
        utlprpCommandFile.add("REM");
        utlprpCommandFile.add(compileCode);
        utlprpCommandFile.add("REM");
        utlprpCommandFile.add("REM END OF UTLPRP");
        utlprpCommandFile.add("REM");

        /**
         * --------------- Invalid Objects Compare ---------------
         */
        utlprpCommandFile.add("REM");
        utlprpCommandFile.add("REM CALL INVALID OBJECTS COMPARE ");
        utlprpCommandFile.add("REM");
        // The compare runs after both compile passes, so it sees only the objects that stayed
        // invalid.
        utlprpCommandFile.add(invObjCode);
        utlprpCommandFile.add("REM");
        utlprpCommandFile.add("REM END OF INVALID OBJECTS COMPARE");
        utlprpCommandFile.add("REM");


        /**
         * Command List for extra file
         */

        List<String> objCompCommandFile = new ArrayList<>();
        // Script that compares current invalid objects, as owner.name and type, against those
        // recorded in sys.registry$invobj_autoupgrade with MINUS. rownum <= 250 limits the rows
        // before the ORDER BY sorts them by type and then name.
        objCompCommandFile.add("set linesize 300 serveroutput on;");
        objCompCommandFile.add("");
        objCompCommandFile.add("declare");
        objCompCommandFile.add("  cnt number := 0;");
        objCompCommandFile.add("begin");
        objCompCommandFile.add("  for invobj_cur in(select *");
        objCompCommandFile.add("      from (select owner || \'.\' || object_name object_name, object_type");
        objCompCommandFile.add("      from sys.dba_objects");
        objCompCommandFile.add("      where status = \'INVALID\' ");
        objCompCommandFile.add("  MINUS");
        objCompCommandFile.add("    select object_name, object_type");
        objCompCommandFile.add("    from sys.registry$invobj_autoupgrade) ");
        objCompCommandFile.add("    where rownum <= 250 ");
        objCompCommandFile.add("    order by 2, 1) loop");
        // cnt is only a flag: the heading prints before the first row, and cnt still 0 after the
        // loop means nothing new is invalid.
        objCompCommandFile.add("    if (cnt=0) then");
        objCompCommandFile.add("      dbms_output.put_line(\'The Following Invalid Objects have been found. (MAX 250 Listed)\');");
        objCompCommandFile.add("    end if;");
        objCompCommandFile.add("    dbms_output.put_line(trim(invobj_cur.object_name) || \' \' ||");
        objCompCommandFile.add("                   \'(\' || trim(invobj_cur.object_type) || \')\');");
        objCompCommandFile.add("    cnt := 1;");
        objCompCommandFile.add("  end loop ;");
        objCompCommandFile.add("  if (cnt=0) then");
        objCompCommandFile.add("    dbms_output.put_line(\'No invalid objects have been found.\');");
        // With no new invalid objects the recorded table is dropped; otherwise the
        // AUTOUPGRADE_INVALID_OBJECT_FOUND marker line goes to the output.
        objCompCommandFile.add("    execute immediate \'drop table sys.registry$invobj_autoupgrade\';");
        objCompCommandFile.add("  else");
        objCompCommandFile.add("    dbms_output.put_line(\'AUTOUPGRADE_INVALID_OBJECT_FOUND\');");
        objCompCommandFile.add("  end if;");
        objCompCommandFile.add("end;");
        objCompCommandFile.add("/");


        // Both generated scripts are written to a file of this thread and renamed over the old
        // copies: the containers compiled in parallel share them, and a catctl reading them
        // meanwhile must not find them deleted or half written. If one cannot be written, this
        // method returns 1 without starting catctl.
        try {
            // compileSql is written first; if it fails, objCompareSql is not written either.
            writeScript(utilities, utlprpCommandFile, compileSql);
            writeScript(utilities, objCompCommandFile, objCompareSql);
        } catch (UpgException e) {
            // A write failure gives 1 and reports it here on its own. The return below comes
            // before the later try, so the END log and the progress update are not reached on this
            // path.
            retStat = 1;
            msgeng = lang.entxt("COMPILE_EXCEPTION", dbNamDsp);
            msgloc = lang.txt("COMPILE_EXCEPTION", dbNamDsp);

            // The message takes the form code#localized text, followed by a space and the detail.
            errorMessage = Constants.ERROR1406 + "#" + msgloc;
            // Falls back to the stack trace when the exception message is null or empty, so the
            // detail is never blank.
            if (e.getMessage() != null && !e.getMessage().equals("")) {
                msgerr = e.getMessage();
            } else {
                msgerr = Arrays.toString(e.getStackTrace());
            }
            errorMessage = errorMessage + " " + msgerr;
            logger.error(msgeng, e, msgloc);
            try {
                queue.put(errorMessage);
            } catch (InterruptedException ee) {
                msgerr += " | " + ee.getMessage();
                errorMessage += " | " + ee.getMessage();
            }
            msgeng = lang.entxt("COMPILE_EXCEPTION", errorMessage);
            msgloc = lang.txt("COMPILE_EXCEPTION", errorMessage);
            logger.error(msgeng, e, msgloc);

            try {
                // Status is written with value 1 and the MANUAL action. A failure to write it is
                // only logged as a warning, and the method still returns 1.
                manageStatus.writeJsonStatus(sid, getJob().getStageName(), 
                        1, msgloc, lang.txt("NONE"), lang.txt("MANUAL"), lang.txt("NONE"), true, msgerr);
            } catch (UpgException ee) {
                msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(), 
                        lang.entxt("CONTINUE"));
                msgloc = lang.txt("ERROR_WRITING_FILE", ee.getMessage(), 
                        lang.txt("CONTINUE"));
                logger.warn(msgeng, ee, msgloc);
            }
        }
        if (retStat != 0) {
            return retStat;
        }
        // Runs perl from the target home, so catctl.pl and its interpreter come from the same
        // home. The generated compile script goes last, after every option.
        runCommand.add(oracleperl);
        runCommand.add(catctlPL);
        runCommand.add("-A");
        runCommand.add("-l");
        runCommand.add(upgDir);
        runCommand.add("-i");
        // The catctl log file name comes from dbUpgUtils using the container, the database name
        // and the run's formatted date.
        runCommand.add(dbUpgUtils.getCatctlLogFile(containerName, dbName, true, formattedDate));
        runCommand.add("-S");
        runCommand.add("-d");
        runCommand.add(tmpDir);
        // The container name is quoted for the command shell on Windows. Elsewhere no shell
        // runs the command, so it goes as it is.
        if (containerName != null) {
            // With containerName PDB1 the command gets -c PDB1, or -c "PDB1" on Windows.
            runCommand.add("-c");
            if (Constants.IS_WINDOWS) {
                runCommand.add("\"" + containerName + "\"");
            } else {
                runCommand.add(containerName);
            }
        }
        // When the test marker file exists, catctl gets -u sys and the absolute path of
        // autoupgrade_catctl.dat.
        if (testFile.exists()) {
            runCommand.add("-u");
            runCommand.add("sys");
            runCommand.add("-f");
            runCommand.add(testCatctlFile.getAbsolutePath());
        }
        runCommand.add(compileSql);
        // A single-thread executor runs CatctlThread, and task.get blocks until it finishes. Its
        // Integer result becomes retStat, so any non-zero return from catctl counts as a failure.
        ExecutorService service = Executors.newSingleThreadExecutor();
        Future<Integer> task=service.submit(new CatctlThread(upgCfg, runCommand,
                logFileName, formattedDate, logger, containerName, isFirstExecution, 
                checkForErrors, catctlAbortFile, queue, dbUpgUtils));
        try {
            retStat=task.get();
        } catch (ExecutionException e) {
            retStat = 1;
            msgeng = lang.entxt("COMPILE_EXCEPTION", dbNamDsp);
            msgloc = lang.txt("COMPILE_EXCEPTION", dbNamDsp);
            
            errorMessage = Constants.ERROR1406 + "#" + msgloc;
            logger.error(msgeng, e, msgloc);
            if (e.getMessage() != null && !e.getMessage().equals("")) {
                msgerr = e.getMessage();
            } else {
                msgerr = Arrays.toString(e.getStackTrace());
            }
            errorMessage = errorMessage + " " + msgerr;
            isException = true;
            try {
                manageStatus.writeJsonStatus(sid, getJob().getStageName(), 
                        1, msgloc, lang.txt("NONE"), lang.txt("MANUAL"), lang.txt("NONE"), isException, msgerr);
            } catch (UpgException ee) {
                msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(), 
                        lang.entxt("CONTINUE"));
                msgloc = lang.txt("ERROR_WRITING_FILE", ee.getMessage(), 
                        lang.txt("CONTINUE"));
                logger.warn(msgeng, ee, msgloc);
            }
            // Abort is requested only after the status is written, for the current stage and
            // container of this job.
            abortStat = database.dbAbortUpgrade(jobId,getJob().getStageName(), containerName, 
                    dbName);
        }
        catch (InterruptedException e) {
            // An interrupted wait gets ERROR1414, the same status and abort steps, and then has
            // its interrupt flag restored.
            retStat = 1;
            msgeng = lang.entxt("COMPILE_INTERRUPT_EXCEPTION", dbNamDsp);
            msgloc = lang.txt("COMPILE_INTERRUPT_EXCEPTION", dbNamDsp);
            
            errorMessage = Constants.ERROR1414 + "#" + msgloc;
            logger.error(msgeng, e, msgloc);
            if (e.getMessage() != null && !e.getMessage().equals("")) {
                msgerr = e.getMessage();
            } else {
                msgerr = Arrays.toString(e.getStackTrace());
            }
            errorMessage = errorMessage + " " + msgerr;
            isException = true;
            try {
                manageStatus.writeJsonStatus(sid, getJob().getStageName(), 
                        1, msgloc, lang.txt("NONE"), 
                        lang.txt("MANUAL"), lang.txt("NONE"), isException, msgerr);
            } catch (UpgException ee) {
                msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(), 
                        lang.entxt("CONTINUE"));
                msgloc = lang.txt("ERROR_WRITING_FILE", ee.getMessage(), 
                        lang.txt("CONTINUE"));
                logger.warn(msgeng, ee, msgloc);
            }
            abortStat = database.dbAbortUpgrade(jobId,getJob().getStageName(), containerName, 
                    dbName);
            Thread.currentThread().interrupt();
        }
        finally {
            // shutdownNow interrupts the catctl thread if it is still running, which happens when
            // the wait itself was interrupted; after a normal get it only releases the executor.
            service.shutdownNow();
            msgeng = lang.entxt("COMPILE_OPERATION", dbNamDsp);
            msgloc = lang.txt("COMPILE_OPERATION", dbNamDsp);
            logger.info(lang.entxt("END") + msgeng, lang.txt("END") + msgloc);
            if (retStat != 0) {
                msgeng = lang.entxt("COMPILE_FAILED", dbNamDsp);
                msgloc = lang.txt("COMPILE_FAILED", dbNamDsp);
                updateDetails(msgloc);
                logger.error(msgeng, msgloc);
                // A plain non-zero return from catctl has no exception text, so the message
                // becomes ERROR1416 with the COMPILE_FAILED text.
                if (!isException) {
                    errorMessage = Constants.ERROR1416 + "#" + msgloc;
                }
                // Each failure after catctl starts is queued exactly once, here. An interrupt
                // restored above is cleared for the put and set again after it; if the put is
                // interrupted, the message is only extended for logging.
                boolean wasInterrupted = Thread.interrupted();
                try {
                    queue.put(errorMessage);
                } catch (InterruptedException ee) {
                    errorMessage += " | " + ee.getMessage();
                    wasInterrupted = true;
                }
                if (wasInterrupted) {
                    Thread.currentThread().interrupt();
                }
                msgeng = lang.entxt("COMPILE_EXCEPTION", errorMessage);
                msgloc = lang.txt("COMPILE_EXCEPTION", errorMessage);
                logger.error(msgeng, msgloc);
            } else {
                msgeng = lang.entxt("COMPILE_SUCCESS", dbNamDsp);
                msgloc = lang.txt("COMPILE_SUCCESS", dbNamDsp);
                updateDetails(msgloc);
                logger.info(msgeng, msgloc);
            }
            try {
                // Progress is set to DONE at 100 whether the compile passed or failed, with msgloc
                // holding the last message built above. A failed write only logs a warning.
                manageProgress.updateUpgradeStatus(statusDir, sid, containerName, 
                        lang.txt("COMPILE_RUNNING"), lang.txt("DONE"), 100, "0%", 
                        msgloc);
            } catch (UpgException e) {
                msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(), 
                        lang.entxt("CONTINUE"));
                msgloc = lang.txt("ERROR_WRITING_FILE", e.getMessage(), 
                        lang.txt("CONTINUE"));
                logger.warn(msgeng, e, msgloc);
            }
            logger.info(lang.entxt("STOP"));
        }
        // Returns 0 on success and 1 after an exception. Otherwise it returns the value
        // CatctlThread produced.
        return retStat;
    }

    /**
     * Writes lines to script plus a dot and the thread id, e.g. /tmp/db1_autocompile.sql.42, and
     * then moves it over script, replacing it. If the filesystem cannot move atomically,
     * Files.move throws an IOException, which is rethrown as UpgException naming the script.
     */
    private void writeScript(Utilities utilities, List<String> lines, String script) throws UpgException {
        String part = script + "." + Thread.currentThread().getId();
        utilities.autoWriteAryToFile(lines, part);
        try {
            Files.move(Paths.get(part), Paths.get(script), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UpgException(lang.entxt("ERROR_WRITING_FILE", script, e.getMessage()));
        }
    }
}
