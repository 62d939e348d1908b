package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Helper class to help get better 
 * encapsulation/information hiding. 
 *
 */
public final class DbUpgUtils {
    /**
     * Both sizes are in bytes using decimal units: 5,000,000,000, and 260,000 per invalid object,
     * which the SQL comment prints as 0.26M.
     */
    private static final long C_5G  = 5L*1000*1000*1000;
    private static final long C_SIZE = 1000*260;  // 0.26 M
    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;

    /**
     * Constructor
     * @param upgCfg - database UpgradeConfig
     * @param logger - logger
     */
    public DbUpgUtils(UpgradeConfig upgCfg, UpgLogger logger) {
        this.upgCfg=upgCfg;
        this.logger=logger;
    }

    /**
     * This routine identifies the total number of phases required for the 
     * upgrade based upon the phase log file
     * @param utilities - Utilities instance for reading file
     * @param upglogFile - phase log file name
     * @return - number of phases
     */
    private long getTotalNumberOfPhases(Utilities utilities,
                                        String upglogFile) {
        String value=null;
        List<String> logFileAry = null;
        String phaseTag = "[phase ";
        String[] phaseNo = null;
        long retPhaseNo = 0l;

        logger.info(lang.entxt("START"));
    
        try {
            // read the file
            logFileAry = utilities.autoReadFileToAry(upglogFile);
        } catch (UpgException ex) {
            // -1 only marks a read failure; the caller gets 0 and falls back to its own default.
            retPhaseNo = -1l;
        }

        if (retPhaseNo == -1l) {
            // there was a failure to read the log file, let the
            // caller handle this. 
            logger.info(lang.entxt("STOP"));
            return(0);
        } 

        if(logFileAry==null || 
           logFileAry.size()==0) {
            // An empty or null file also yields 0, and this path returns without the STOP log.
            return (0);
        }  

        // reading the array starting from the bottom as this process
        // can be expensive.
        ListIterator<String> listIterator = logFileAry.listIterator(
                                              logFileAry.size());

        // The scan runs from the end, so the first match is the last phase written.
        while(listIterator.hasPrevious())  {
            value = listIterator.previous();
            if (!value.contains(phaseTag)) 
                continue;

            // Parsing expects the line to start with the tag: "[phase 107] ..." splits to "107". A
            // value that is not a number throws NumberFormatException to the caller.
            phaseNo = value.split(" ",2);
            value = phaseNo[1];
            value = value.trim();
            phaseNo = value.split("]",2);
            value = phaseNo[0];
            // found the last seen phase number, so return it.
            retPhaseNo = Long.parseLong(value);
            // The count is the last phase number plus one, so "[phase 107]" gives 108. If no line
            // has the tag, the result stays 0.
            retPhaseNo++;
            // now that we have this information, let's break
            // out!
            break;

        }

        logger.info(lang.entxt("STOP"));

        return(retPhaseNo);
    }

    // utility routines to name our files consistently

    /**
     * Utility routine to name the log file
     * @param containerName - optional container name
     * @param dbName - database name
     * @return - the log file name
     */
    private String getLogName(String containerName, String dbName) {
        // CDB$ROOT maps to "cdbroot", any other container is used as given, and with no container
        // the database name is used. Non-word characters become "_" and the result is lowercased,
        // so "PDB$SEED" gives "pdb_seed".
        return((containerName != null)?
               (containerName.equalsIgnoreCase("CDB$ROOT"))?
			   "cdbroot":containerName:dbName)
            .replaceAll("\\W","_").toLowerCase();
    }

    /**
     * Utility routine to name the resume file
     * @param containerName - optional container name
     * @param dbName - database name
     * @return - resume file name
     */
    public String getResumeName(String containerName, String dbName) {
        // The "-" is also replaced by the regex, so DB1 with PDB1 gives "db1_pdb1.restart" in
        // TEMP_DIR.
        String restartLog = ((containerName != null)?
                             dbName+"-"+getLogName(containerName, dbName):dbName)
                    .replaceAll("\\W","_").toLowerCase();
        return(upgCfg.path(Directories.TEMP_DIR.name())+Constants.FILE_SEP+
                   restartLog+".restart");
    }

    /**
     * Utility routine to name the log files
     * @param containerName - optional container name
     * @param dbName - database name
     * @param getIdentifier - true of false
     * @param formattedDate - formattedDate
     * @return - the log file name
     */
    public String getCatctlLogFile(String containerName, String dbName,
                                   boolean getIdentifier,
                                   String formattedDate) {
        // The bare date is returned only for CDB$ROOT with getIdentifier true and a target version
        // of 19 or later. Every other case appends the log name.
        if (getIdentifier && (containerName != null) && 
                (containerName.equalsIgnoreCase("CDB$ROOT")) && 
                (oracle.upgrade.commons.helpers.Utilities.cmpVersions(upgCfg.getTargetVersion(), 
                    Version.V19) >= 0))
            return(formattedDate);
        
        return(formattedDate+getLogName(containerName, dbName));
    }
 
    // now get on to the phase count routines.

    /**
     * Get the phase count
     * @param utilities - Utilities instance to use
     * @param checkForErrors - CheckForErrors instance to use
     * @param executeProcess - ExecuteProcess instance to use
     * @param containerName - container name
     * @return - the phase count
     */
    public long getPhaseCount(Utilities utilities,
                              CheckForErrors checkForErrors,
                              ExecuteProcess executeProcess,
                              String containerName) {
        long phaseCountNoSync;
        // Locks on the shared upgCfg so that concurrent container threads of one database do not
        // generate or read phase.log at the same time.
        synchronized(upgCfg) {
            phaseCountNoSync = getPhaseCountNoSync(utilities, checkForErrors, executeProcess, containerName);
        }
        return phaseCountNoSync;
    }

    /**
     * Get the phase count, this may be used for phase count and 
     * log file validation. The caller synchronizes on the upgCfg
     * database object.
     * @param utilities - Utilities instance to use
     * @param checkForErrors - CheckForErrors instance to use
     * @param executeProcess - ExecuteProcess instance to use
     * @param containerName - container name
     * @return - the phase count
     */
    private long getPhaseCountNoSync(Utilities utilities,
                                 CheckForErrors checkForErrors,
                                 ExecuteProcess executeProcess,
                                 String containerName) {
        String msgeng = "";
        String msgloc = "";
        String targetHome = upgCfg.getTargetHome();
        String targetAdmin = targetHome + Constants.FILE_SEP + "rdbms" + 
                             Constants.FILE_SEP + "admin";
        Integer defaultMaxPhases = 100;
        String upgradeSql = "catupgrd.sql";
        String phaseLog = upgCfg.path(Directories.DBUPGRADE_DIR.name())+
            Constants.FILE_SEP+"phase.log";
        String oracleperl = targetHome+Constants.FILE_SEP+"perl"+
            Constants.FILE_SEP+"bin"+Constants.FILE_SEP+"perl";
        String catctlPL = targetAdmin+Constants.FILE_SEP+"catctl.pl";
        long retCount = 0l;
        int retStat = 0;
        String retStr = "";
        List<String> runCommand;
        ExecuteProcess.ProcessResult pResult;
        File file = new File(phaseLog);

        logger.info(lang.entxt("START"));

        // phase.log is generated only once, and later calls reuse the existing file.
        if (!file.exists()) {
            runCommand = new ArrayList<>();
            runCommand.add(oracleperl);
            runCommand.add(catctlPL);
            runCommand.add("-d");
            runCommand.add(targetAdmin);
            runCommand.add("-y");
            runCommand.add(upgradeSql);
            pResult = executeProcess.doCmds(runCommand,null,
                                           phaseLog);
            retStat = pResult.wasSuccessful()?0:1;
        }

        // The error check also runs on a reused phase.log, so a bad file keeps forcing the
        // default.
        if (checkForErrors.checkFile(containerName,phaseLog)!=0)
            retStat=1;
        
        // A failed run, a bad log or a count of 0 all fall back to 100 phases.
        if (retStat != 0)
            retCount = defaultMaxPhases.intValue();
        else {
            retCount = getTotalNumberOfPhases(utilities, phaseLog);
            if (retCount == 0l)
                retCount = defaultMaxPhases.intValue();
        }

        msgeng = lang.entxt("PHASE_COUNT_NUMBER",Long.toString(retCount));
        msgloc = lang.txt("PHASE_COUNT_NUMBER",Long.toString(retCount));

        logger.info(msgeng,msgloc);

        logger.info(lang.entxt("STOP"));

        return(retCount);
    }

    /**
     * Grow the fast recovery area when needed for recompiling invalid objects.
     * @param upgCfg - database UpgradeConfig
     * @param executeSql - ExecuteSql instance to use
     * @throws AutoUpgException - an AutoUpgException
     */
    public void adjustDBRecoveryDestSize(UpgradeConfig upgCfg, ExecuteSql executeSql)
        throws AutoUpgException {
        // Skip for UPGRADE and FIXUPS mode
        if(AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE)	|| AutoUpgMain.settings.getDepMode().equals(DeployMode.FIXUPS)){
            return ;
        }
        // Example: 1000 invalid objects need 260,000,000 bytes. The 20% margin (52,000,000) is
        // below 5G, so size_min becomes 312,000,000. The flat 5G margin applies only once size_min
        // exceeds 25G, which is about 96,154 objects. The destination grows to space_used+size_min
        // only when free space is below size_min.
        String query = 
        "declare\n" +
        "  cnt number;\n" +
        "  size_min number;\n" +
        "  space_limit number;\n" +
        "  space_used number; \n" +
        "begin\n" +
        "  --query invalid object number\n" +
        "  select count(*) into cnt from cdb_objects where status='INVALID';\n" +
        "  if(cnt>0)\n" +
        "  then\n" +
        "    -- calculate minimum size required, based on our tests, assume " + ((double)C_SIZE)/1000000 + "M per object\n" +
        "    size_min:=cnt*" + C_SIZE + ";\n" +
        "    -- check current fast recovery area status(we always assume db flashback is set correctly)\n" +
        "    execute immediate 'select SPACE_LIMIT,SPACE_USED from SYS.V$RECOVERY_FILE_DEST where con_id=0'into space_limit,space_used;\n" +
        "    -- adjust minimum size, either 5G more or 20% more, use smaller one\n" +
        "    if(size_min*0.2>" + C_5G + ")\n" +
        "    then\n" +
        "      size_min:=size_min+" + C_5G + ";\n" +
        "    else\n" +
        "      size_min:=size_min*1.2;\n" +
        "    end if;\n" +
        "    if((space_limit-space_used)<size_min)\n" +
        "    then\n" +
        "      -- alter fast recovery area size\n" +
        "      execute immediate 'alter system set db_recovery_file_dest_size='||(space_used+size_min);\n" +
        "    end if;    \n" +
        "  end if;\n" +
        "  dbms_output.put_line('True--'||cnt||'--'||size_min||'--'||space_used||'--'||space_limit);\n" +
        "Exception \n" +
        "  when others \n" +
        "  then  \n" +
        "    dbms_output.put_line(SQLCODE||'-ERROR-'||SQLERRM);\n" +
        "end;\n" +
        "/";

        try {
           // Only output starting with "True" counts as success. Any other output, or any
           // exception, logs a warning and is never rethrown.
           String ret = executeSql.quickSQL("CDB$ROOT", query).get(0);
          if(ret==null || !ret.startsWith("True")){
	            String msgeng = lang.entxt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION");
	            String msgloc = lang.txt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION");
	            logger.warn(msgeng, msgloc);
          }
        } catch (Exception ee) {
            String msgeng = lang.entxt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION");
            String msgloc = lang.txt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION");
            logger.warn(msgeng, msgloc);
        }
    }
}
