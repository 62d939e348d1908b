package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * CatctlThread upgrade threads.  This class spawns an upgrade
 * thread to a CDB or PDB.
 *
 */
public final class CatctlThread implements Callable<Integer> {
    private final Language lang = Language.getInstance();
    /**
     * Upper bound in milliseconds on waiting for the abort monitor to finish after catctl returns;
     * once it passes, the run goes on even if the monitor is still alive.
     */
    private static final long MAX_JOIN_SLEEP = 20000L; //20 seconds
    private final UpgradeConfig upgCfg;
    private final List<String> runCommand;
    private final String logFileName;
    private final String formattedDate;
    private final UpgLogger logger;
    private final String containerName;
    private final boolean isFirstExecution;
    private final CheckForErrors checkForErrors;
    private final String catctlAbortFile;
    private final BlockingQueue<String> queue;
    private final DbUpgUtils dbUpgUtils;

    /**
     * Constructor 
     * @param upgCfg - UpgradeConfig for database
     * @param runCommand - arguments
     * @param logFileName - log file name
     * @param formattedDate - formatted date
     * @param logger - logger
     * @param containerName - container name
     * @param isFirstExecution true if this is the first run
     * @param checkForErrors - check for errors instance
     * @param catctlAbortFile - catctl abort file
     * @param queue - queue of status
     * @param dbUpgUtils - utility instance
     */
    CatctlThread(UpgradeConfig upgCfg, List<String> runCommand, String logFileName,
                        String formattedDate, UpgLogger logger, 
                        String containerName, boolean isFirstExecution,
                        CheckForErrors checkForErrors, String catctlAbortFile, 
                        BlockingQueue<String> queue, DbUpgUtils dbUpgUtils) {
        this.upgCfg=upgCfg;
        this.runCommand=runCommand;
        this.logFileName=logFileName;
        this.formattedDate=formattedDate;
        this.logger=logger;
        this.containerName=containerName;
        this.isFirstExecution=isFirstExecution;
        this.checkForErrors=checkForErrors;
        this.catctlAbortFile = catctlAbortFile;
        this.queue = queue;
        this.dbUpgUtils=dbUpgUtils;
    }

    /**
     * Standard Callable call.
     * @return - the return status
     * @throws Exception - an exception
     */
    @Override
    public Integer call() throws Exception {
        try {
            // Exceptions are logged here and then rethrown, so whoever holds the Future still sees
            // the failure.
            return catctl(upgCfg, runCommand, logFileName, formattedDate, logger,
                containerName, isFirstExecution, 
                checkForErrors, catctlAbortFile, queue, dbUpgUtils);
        } catch (Exception e) {
            logger.error(lang.entxt("EXCEPTION_ERROR",e)); 
            throw e;
        }
    }

    /**
     * The catctl thread.
     * @param upgCfg - UpgradeConfig for database
     * @param runCommand - arguments
     * @param logFileName - log file name
     * @param formattedDate - formatted date
     * @param logger - logger
     * @param containerName - container name
     * @param isFirstExecution true if this is the first run
     * @param checkForErrors - check for errors instance
     * @param catctlAbortFile - catctl abort file
     * @param queue - queue of status
     * @param dbUpgUtils - utility instance
     * @return - the return status
     * @throws InterruptedException - an Interrupted Exception
     */
    private int catctl(UpgradeConfig upgCfg, List<String> runCommand, String logFileName,
                       String formattedDate, UpgLogger logger,
                       String containerName, boolean isFirstExecution,
                       CheckForErrors checkForErrors,  
                       String catctlAbortFile, BlockingQueue<String> queue,
                       DbUpgUtils dbUpgUtils) 
        throws InterruptedException {
        String upgDir;
        String dbName;
        ExecuteProcess executeProcess;
        String fileName, autoUpgradeLog;
        File file;
        int retStat=0, retErrStat=0, i;
        String msgeng="", msgloc="", msgdsp="";
        ExecuteProcess.ProcessResult pResult;
        String dbNam=null, dbNamDsp=null;
        AbortCatctlThread abortCatctlThread;

        upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
        dbName = upgCfg.getDbName();
        executeProcess = new ExecuteProcess(ExecutionEnv.getTargetEnv(upgCfg),
                                            logger);
        // Thread and monitor names use the container name when one is given. Messages use
        // "db-container", for example DB1 and PDB1 give "DB1-PDB1".
        dbNam = (containerName != null)?containerName:dbName;
        dbNamDsp = (containerName != null)?
            dbName+"-"+containerName:dbName;
        fileName = "";
        file = null;
        autoUpgradeLog = "";
        msgeng = "";
        msgloc = "";
        msgdsp = "";
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN")+
                    lang.entxt("UPGRADE_THREAD"));
        Thread.currentThread().setName("catctl_"+dbNam);
        try {
            // The thread id goes on the status queue before catctl starts. If that put is
            // interrupted, the error is logged and the upgrade still runs.
            queue.put("catctl@"+Thread.currentThread().getId());
        } catch (InterruptedException ex) {
            // this should never happen
            msgeng = lang.entxt("EM_ERROR",ex.getMessage());
            logger.error(msgeng,lang.txt("EM_ERROR",ex.getMessage()));
        }

        // getIdentifier is false, so the name always carries the container or database part:
        // upgDir/autoupgrade + date + log name + ".log".
        autoUpgradeLog = upgDir+Constants.FILE_SEP+"autoupgrade"+
            dbUpgUtils.getCatctlLogFile(containerName, dbName.toLowerCase(), false,
                     formattedDate)+".log";

        // The abort monitor starts before doCmds, so it can act while catctl runs. It is stopped
        // and joined only after the command returns.
        abortCatctlThread=new AbortCatctlThread(executeProcess,catctlAbortFile,
                " abort_monitor_"+dbNam, logger);
        abortCatctlThread.start();

        // run catctl
        pResult = executeProcess.doCmds(runCommand,null,
                                        autoUpgradeLog);
        // 0 means success and 1 means failure. The log checks below can only raise this to
        // failure, never clear it.
        retStat = pResult.wasSuccessful()?0:1;
        abortCatctlThread.stopExecuting();
        // join gives up after MAX_JOIN_SLEEP and does not throw if the monitor is still running.
        abortCatctlThread.join(MAX_JOIN_SLEEP);
        // now check the files
        i = 0;
        // Checks the numbered catctl logs 0 to 7, stopping at the first one that does not exist.
        // Only a missing log 0 gets a warning, and a missing log never changes retStat.
        while (i < CatctlThreadMon.MAX_LOGS) {
            fileName = upgDir + Constants.FILE_SEP + logFileName +
                 dbUpgUtils.getCatctlLogFile(containerName, dbName.toLowerCase(), false,
                     formattedDate);
            fileName += Integer.toString(i) + ".log";


            file = new File(fileName);
            if (file.exists()) {
                logger.info(lang.entxt("BEGIN")+
                            lang.entxt("CHECKING_FILE", fileName));
                retErrStat = checkForErrors.checkFile(containerName, fileName);
                // Any non-zero result is reported on the queue and turns a successful retStat
                // into a failure.
                if (retErrStat != 0) {
                    msgeng = lang.entxt("UPGRADE_ERROR_FILE", fileName, dbNamDsp);
                    msgloc = lang.txt("UPGRADE_ERROR_FILE", fileName, dbNamDsp);
                    logger.error(msgeng,msgloc);
                    msgdsp = Constants.ERROR1418+"#"+msgloc;
                    try {
                        queue.put(msgdsp);
                    } catch (InterruptedException ee) {
                        msgdsp += ee.getMessage();
                        msgeng += ee.getMessage();
                        logger.error(msgeng,msgdsp);
                    }
                }
                logger.info(lang.entxt("END")+
                            lang.entxt("CHECKING_FILE", fileName));
                // if we have not failed before, fail now.
                if (retStat == 0)
                    retStat = retErrStat;
            } else if (i == 0) {
                logger.warn(lang.entxt("FILE_DOES_NOT_EXIST",fileName),
                            lang.txt("FILE_DOES_NOT_EXIST",fileName));
                break;
            } else {
                break;
            }
            i++;
        }
        file = new File(autoUpgradeLog);
        // The autoupgrade log is checked only when nothing has failed yet, and its result replaces
        // retStat.
        if (retStat == 0 && file.exists()) {
            logger.info(lang.entxt("BEGIN")+
                        lang.entxt("CHECKING_FILE", autoUpgradeLog));
            retStat = checkForErrors.checkFile(containerName, autoUpgradeLog);
            if (retStat != 0) {
                msgeng = lang.entxt("UPGRADE_ERROR_FILE", autoUpgradeLog, dbNamDsp);
                msgloc = lang.txt("UPGRADE_ERROR_FILE", autoUpgradeLog, dbNamDsp);
                logger.error(msgeng,msgloc);
                msgdsp = Constants.ERROR1418+"#"+msgloc;
                try {
                        queue.put(msgdsp);
                } catch (InterruptedException ee) {
                        msgdsp += ee.getMessage();
                        msgeng += ee.getMessage();
                        logger.error(msgeng,msgdsp);
                }
            }
            logger.info(lang.entxt("END")+
                        lang.entxt("CHECKING_FILE", autoUpgradeLog));
        }

        // final check to see if we have aborted the upgrade
        file = new File(catctlAbortFile);
        // If the abort file exists, the run fails even when every log check passed.
        if (retStat == 0 && file.exists()) {
            retStat = 1;
        }

        logger.info(lang.entxt("END")+
                    lang.entxt("UPGRADE_THREAD"));
        logger.info(lang.entxt("STOP"));
        return(retStat);
    }

}
