package oracle.upgrade.autoupgrade.utils.schema;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.AppUtils;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.processes.Stoppable;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Runs SQL*Plus operations against a database
 * 
 *
 */
public class Database implements Stoppable{
	/**
	 * Object for language 
	 */
	private final Language lang = Language.getInstance();
		
	/**
	 * Object for execute
	 */
	private final ExecuteSql executeSql;
	
	/**
	 * Object for checking errors
	 */
	private final CheckForErrors checkForErrors;
	
	/**
	 * Object for logger operations
	 */
	private final UpgLogger logger;
	
	/**
	 * Object to get the oracle home
	 */
	private final String oracleHome;
	
	/**
	 * Object to get the oracle sid
	 */
	private final String dbName;
	
	/**
	 * SC object
	 */
	private final UpgradeConfig upgCfg;	
	
	/**Database Invalid object table name*/
	public static final String INVOBJ_TAB = "sys.registry$invobj_autoupgrade";
	
	/**
	 * private constructor cannot be called another way 
	 * @param oracleHome - oracle home
	 * @param executeSql - SQL executions
	 */
	private Database(ExecuteSql executeSql, CheckForErrors checkForErrors, 
			UpgLogger logger, String oracleHome, UpgradeConfig upgCfg) {
		// Instances come only from useSource, useTarget and useTargetCDB, which pair a home with
		// the matching ExecuteSql. dbName is the lowercased SID and appears only in messages.
		this.executeSql = executeSql;
		this.checkForErrors = checkForErrors;
		this.logger = logger;
		this.oracleHome = oracleHome;
		this.upgCfg = upgCfg;
		this.dbName = upgCfg.getSID().toLowerCase();
	}
	
	/**
	 * creates instance from source home
	 * @param logger to use
	 * @param upgCfg - SC object
	 * @return Database
	 */
	public static Database useSource (final UpgLogger logger,
			final UpgradeConfig upgCfg, final String stageName) {
		logger.debug("Creating instance of CheckForErrors");
		final CheckForErrors checkforErrors = new CheckForErrors (upgCfg.getSourceHome(),
				upgCfg.getSID(), logger, upgCfg.getSID().toLowerCase(), ManageStatus.getInstance(), stageName);
		logger.debug("Database instance creation in progress");
		return new Database(ExecuteSql.execFromSource(logger, upgCfg),
				checkforErrors, logger, upgCfg.getSourceHome(), upgCfg);
	}
	
	/**
	 * creates instance from target home
	 * @param logger to use
	 * @param upgCfg - SC object
	 * @return Database
	 */
	public static Database useTarget (final UpgLogger logger,
			final UpgradeConfig upgCfg, final String stageName) {
		final CheckForErrors checkforErrors = new CheckForErrors (upgCfg.getTargetHome(),
				upgCfg.getSID(), logger, upgCfg.getSID().toLowerCase(),ManageStatus.getInstance(), stageName);
		return new Database(ExecuteSql.execFromTarget(logger, upgCfg), checkforErrors, 
				logger, upgCfg.getTargetHome(), upgCfg);
	}
	
	/**
	 * creates instance from target home
	 * @param logger to use
	 * @param upgCfg - SC object
	 * @return Database
	 */
	public static Database useTargetCDB(final UpgLogger logger,
			final UpgradeConfig upgCfg, final String stageName) {
		// The error checker uses the target CDB name here, but dbName in the constructor still
		// comes from the SID, so failure messages name the SID.
		final CheckForErrors checkforErrors = new CheckForErrors (upgCfg.getTargetHome(),
				upgCfg.getTargetCdb(), logger, upgCfg.getTargetCdb().toLowerCase(),ManageStatus.getInstance(), stageName);
		return new Database(ExecuteSql.execFromTargetCDB(logger, upgCfg),
				checkforErrors, logger, upgCfg.getTargetHome(), upgCfg);
	}
	
	/**
	 * simple query to check if sqlplus works 
	 * @param isErrorCheck boolean to check if errors will be fatal
	 * @return boolean true if db running
	 */
	public boolean isDBOpenedUpgrade (boolean isErrorCheck) {       
        logger.info(lang.entxt("START")); 				
		// Only OPEN MIGRATE counts here; a database in normal OPEN status gives false.
		boolean isOpened = isDBOpen (null, isErrorCheck, true);
		
		logger.info(lang.entxt("STOP"));
		return isOpened;
	}
	
	/**
	 * simple query to check if sqlplus works 
	 * @param isErrorCheck boolean to check if errors will be fatal
	 * @return boolean true if db running
	 */
	public boolean isDBOpened(boolean isErrorCheck) {		
		logger.info(lang.entxt("START"));
		
		// The upgrade status is tried first, then normal OPEN, so either status gives true; the
		// worst case costs two queries.
		boolean isOpened = isDBOpen (null, isErrorCheck, true);
		if (!isOpened)
		isOpened = isDBOpen (null,isErrorCheck, false);
		
		logger.info(lang.entxt("STOP"));
		return isOpened;
	}
	
	/**
	 * simple query to check if sqlplus works 
	 * @param isErrorCheck boolean to check if errors will be fatal
	 * @return boolean true if db running
	 */
	public boolean isDBOpened(String containerName, boolean isErrorCheck) {		
		logger.info(lang.entxt("START"));
		
		// Same two-step check as above, run against the named container.
		boolean isOpened = isDBOpen (containerName, isErrorCheck, true);
		if (!isOpened)
		isOpened = isDBOpen (containerName, isErrorCheck, false);
		
		logger.info(lang.entxt("STOP"));
		return isOpened;
	}
	
	/**
	 * simple query to check if sqlplus works 
	 * @param isErrorCheck boolean to check if errors will be fatal
	 * @return boolean true if db running
	 */
	public boolean isDBOpened(String containerName, boolean isErrorCheck, boolean openDbMode) {		
		logger.info(lang.entxt("START"));
		
		// The caller picks the status to match: true expects OPEN MIGRATE, false expects OPEN.
		boolean isOpened = isDBOpen (containerName,isErrorCheck, openDbMode);		
		logger.info(lang.entxt("STOP"));
		return isOpened;
	}
	
	/**
	 * 
	 * @param pdbName name
	 * @param isErrorCheck check
	 * @param isDBOpenedForUpgrade boolean to indicate if the type of db 
	 *        mode open upgrade or opened normal restricted
	 * @return boolean
	 */
	private boolean isDBOpen (String pdbName, boolean isErrorCheck, 
			boolean isDBOpenedForUpgrade) {
		int 	   status			 = 0;
		boolean    isOpened 	   	     = false;	
		String     msgeng				 = null;	
		String     msgloc				 = null;
		logger.info(lang.entxt("START"));	
		logger.info(lang.entxt("BEGIN")+lang.entxt("DBOPEN"));
        List<String> sqlCommands = new ArrayList<String>();

        //We expect "OPEN" or "OPEN MIGRATE" (UPGRADE)
        sqlCommands.add("select status from sys.v$instance;");        
        logger.info(lang.entxt("BEGIN")+lang.entxt("DBOPEN_VALIDATE"));		
    	String sqlRetBuffer = executeSql.doSqlCmds (sqlCommands, 
                pdbName, null, true);
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);    
		
        //ora errors are only checked when asked for
        if (isErrorCheck) {
            // Without isErrorCheck, the buffer is not checked, so status stays 0 and only the text
            // comparison decides the result.
            status = checkForErrors.checkBuf (pdbName, sqlRetBuffer);
        }
		logger.info(lang.entxt("END")+lang.entxt("DBOPEN_VALIDATE"));
        if (status == 0 && sqlRetBuffer != null) {	
            // Newlines are stripped so a one-row result compares exactly with the column value.
            // Any error text or extra output makes both comparisons fail, giving false.
            sqlRetBuffer = sqlRetBuffer.replaceAll(Constants.NEW_LINE, "");
        	// Each call matches only one status. It matches OPEN when isDBOpenedForUpgrade is
        	// false, and OPEN MIGRATE when it is true.
        	if (!isDBOpenedForUpgrade && sqlRetBuffer.equals(DBStatus.OPEN.getColumnVal())) {
        		isOpened = true;        		    		
			}
        	if (isDBOpenedForUpgrade && sqlRetBuffer.equals(DBStatus.OPEN_MIGRATE.getColumnVal())) {
        		isOpened = true;        		    		
			}        	
        }  
		 
	    if (isOpened == true) {     
	    	msgeng = lang.entxt("DBOPEN_OKAY");
	    	msgloc = lang.txt ("DBOPEN_OKAY");
	    } else {	 
	    	msgeng = lang.entxt("DBOPEN_ERROR");
	    	msgloc = lang.txt ("DBOPEN_ERROR");
	    }	  
        if(isErrorCheck) {
        	logger.info (msgeng,msgloc);
        }else
        	logger.info (msgeng);
     	
	    logger.info(lang.entxt("END")+lang.entxt("DBOPEN"));	
	    logger.info(lang.entxt("STOP"));
		return isOpened;
	}
	
	
	/**
	 * method to check if db is running or not
	 * @return true if db is running
	 */
	public boolean isDBOpen () {
		boolean isDBOpenMode = false;
		logger.info (lang.entxt("START"));
		// Anything other than exactly "open", including null, counts as not open.
		String result = executeSql.simpleQueryNoError (
				"select 'open' from sys.dual;");
		logger.info (lang.entxt("STOP"));
		if (result != null && result.equals("open")) {
			isDBOpenMode =  true;
		}
		return isDBOpenMode;
	}
	
	/**
	 *  method to open PDB
	 * @param containerName to work on
	 * @return int error
	 */
	public int dbOpenPdbForUpgrade(String containerName) {
		return dbOpenPdb (containerName, true);
	}
	
	/**
	 *  method to open PDB in normal and restricted
	 * @param containerName to work on
	 * @return int error
	 */
	public int dbOpenPdbNormalRestricted(String containerName) {
		logger.info(lang.entxt("START"));		
		int dbOpenPdb = dbOpenPdb (containerName, false);

	    logger.info (lang.entxt("STOP"));
		return dbOpenPdb;
	}
	
	/**
	 * This method is used instead of "open (all instances connections=max)"
	 * it closes the pdb on all instances and then opens it with the DBOpenMode specified
	 * e.g. read write
	 * @param openMode mode to open
	 * @param conName name of pdb
	 */
	public void dbOpenPDB(final DBOpenMode openMode, final String conName) {
		logger.info(lang.entxt("START"));
		String closeDML;
		String openDML;
		// For application PDB clones and PDB$SEED, the _oracle_script session setting is placed at
		// the start of both scripts. The statements are joined with line separators so each runs
		// as a single script.
		if(AppUtils.pdbIsAppPDBClone(conName, this.upgCfg) || conName.equals("PDB$SEED")) {
			closeDML = String.join(System.lineSeparator(), "alter session set \"_oracle_script\" = true;" ,
				"alter pluggable database \"" + conName + "\" close immediate instances=all;");
			openDML = String.join(System.lineSeparator(), "alter session set \"_oracle_script\" = true;" ,
				"alter pluggable database \"" + conName + "\" open "+openMode.getColumnVal().toLowerCase()+" instances=all;");
		} else {
			closeDML = "alter pluggable database \"" + conName + "\" close immediate instances=all;";
			openDML = "alter pluggable database \"" + conName + "\" open "+openMode.getColumnVal().toLowerCase()+ " instances=all;";
		}
		try {
			// The close is skipped when the PDB already reports CLOSED or MOUNTED.
			DBStatus status = getDbStatus(conName);
			if(status == DBStatus.CLOSED || status == DBStatus.MOUNTED ) {
				//already closed
			} else {
				// The statements name the PDB explicitly, so they are issued from CDB$ROOT.
				executeSql.quickSQL("CDB$ROOT", closeDML);
			}
		} catch (AutoUpgException | SQLException e) {
			// Close errors are logged and do not stop the open attempt. ORA-65020 (already closed)
			// is the only error that is not logged.
			if (e.getMessage() == null || !e.getMessage().contains("ORA-65020"))
				logger.error(e.getMessage(),e);
		}
		try {
			final DBOpenMode currentOpenMode = getDbOpenMode(conName);
			// The open runs only when the current mode differs from the requested one.
			if(currentOpenMode != openMode) {
				executeSql.quickSQL("CDB$ROOT", openDML);
			}
		} catch (AutoUpgException  | SQLException e) {
			// ORA-65019 (already open) is logged only as info. No error is thrown to the caller in
			// any case.
			if (e.getMessage() != null && e.getMessage().contains("ORA-65019"))
				logger.info(e.getMessage());
			else
				logger.error(e.getMessage(),e);
		}
	    logger.info(lang.entxt("STOP"));
	}
	
	/**
	 *  method to open PDB
	 * @param containerName to work on
	 * @param isUpgradeMode if in upgrade
	 * @return int error
	 */
	private int dbOpenPdb (String containerName, boolean isUpgradeMode) {
		int		   retStat			= 0;
		List<String>  sqlCommands 	    = null;             
        // This is the rdbms/admin directory of whichever home this instance was built with, which
        // is the source home for useSource instances.
        String	   targetHome 	    = this.oracleHome + Constants.FILE_SEP + "rdbms" + 
        		Constants.FILE_SEP + "admin";
        String	   sqlStartSess	    = "@@" + targetHome + Constants.FILE_SEP +	
	        	                      "sqlsessstart.sql";
		// This anonymous block ignores only error -65020, raised when the PDB is already closed,
		// so a closed PDB does not fail the script; any other error is re-raised. The trailing "/"
		// makes SQL*Plus run the block.
		final String 	   stopPdb    		= new StringBuilder()
		.append("begin execute immediate 'alter pluggable database \"")
		.append(containerName).append("\" close immediate instances=all")
		.append("'")
		.append(";exception when others then if sqlcode = -65020 then null;else raise; end if; end;\n/\n")
		.toString();
        String	   openUpgrade        = " open upgrade;";
        String	   openRestricted     = " open read write restricted;";
        String	   startPdb 	    =  "alter pluggable database \"" +
				   						containerName + "\"";
        String	   sqlEndSess   	    = "@@" + targetHome + Constants.FILE_SEP + 
	        	                          "sqlsessend.sql";
        String	   sqlRetBuffer	  	    = null;		

		logger.info (lang.entxt("START"));

		if (isUpgradeMode) {
	        startPdb = startPdb + openUpgrade;
		} else {
			startPdb = startPdb + openRestricted;  
		}
        sqlCommands = new ArrayList<String>();
  	    sqlCommands.add (sqlStartSess);
  	    // The close must come before the open, because opening a PDB that is already open raises
  	    // ORA-65019.
  	    sqlCommands.add (stopPdb);
  	    sqlCommands.add (startPdb);
  	    sqlCommands.add (sqlEndSess);
        logger.info (lang.entxt("BEGIN")+lang.entxt("DBOPEN_UPGRADE_PDBS",
    			containerName,startPdb));	
		// The commands run without a container argument; containerName is passed only to error
		// checking. A nonzero result returns early and skips the STOP log.
		sqlRetBuffer = executeSql.doSqlCmds (sqlCommands, null, null, true);				   
        logger.info (lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);			
        retStat = checkForErrors.checkBuf (containerName, sqlRetBuffer);   
        logger.info (lang.entxt("END")+lang.entxt(
        		"DBOPEN_UPGRADE_PDBS",containerName,startPdb));	        
        if(retStat != 0) {
   			logger.error (lang.entxt("DBOPEN_FAILED",containerName, sqlRetBuffer), 
   					lang.txt("DBOPEN_FAILED",containerName, sqlRetBuffer));   		
   			return retStat;
   		}
   		logger.info (lang.entxt("STOP"));
   		return retStat;
	}

	/**
	 * Method to open db from PFILE in upgrade proc    
	 * @param pFile path
	 * @return int error
	 */
	public int dbOpenForUpgrade(String pFile)
	{		
		logger.info(lang.entxt("START"));	
		int dbOpen = dbOpen (pFile, true, true);
	    logger.info (lang.entxt("STOP"));
		return dbOpen;
	}
	
	/**
	 * Method to open db from PFILE in upgrade proc    
	 * @param pFile path
	 * @return int error
	 */
	public int dbOpenRestricted(String pFile)
	{		
		logger.info(lang.entxt("START"));	
		int dbOpen = dbOpen (pFile, false, true);
	    logger.info (lang.entxt("STOP"));
		return dbOpen;
	}
	
	/**
	 * Method to open db from PFILE from cdb to get actual datafiles list    
	 * @param pFile path
	 * @return int error
	 */
	public int dbOpenForUpgradeRootOnly(String pFile)
	{		
		logger.info(lang.entxt("START"));	
		int dbOpen = dbOpen (pFile, true, false);
	    logger.info (lang.entxt("STOP"));
		return dbOpen;
	}
	
	/**
	 * Method to open db from PFILE from cdb to get actual datafiles list    
	 * @param pFile path
	 * @return int error
	 */
	public int dbOpenRestrictedRootOnly(String pFile)
	{		
		logger.info(lang.entxt("START"));	
		int dbOpen = dbOpen (pFile, false, false);
	    logger.info (lang.entxt("STOP"));
		return dbOpen;
	}

	/**
	 * Method to open db from PFILE in upgrade proc
	 * @param pFile path
	 * @return int error
	 */
	private int dbOpen  (String pFile, boolean isUpgradeMode, 
			boolean isPdbsOpened)
	{		
	    int		   retStat			= 0;
        List<String>  sqlCommands 	    = null;             
	    String	   openUpgrade   	= " open upgrade;";
	    String	   openRestricted	= " open read write restricted;";
        String	   startUpgrade	    =  "startup upgrade ";
        String	   startRestricted	=  "startup restrict ";
        String	   withPFile 	    = "pfile='" + pFile + "';";
        String	   shutdownCmd	    = "shutdown immediate;";
        String	   startUpCmd	    = null;
        String	   startPdbs 	    = "alter pluggable database all";
        String	   sqlRetBuffer	  	= null;		
        File	   file			    = null;
			
	    logger.info (lang.entxt("START"));
        
       file = new File (pFile);
       // A missing pfile is reported through checkBuf with an ORA-01078 text, and the method
       // returns 1 whatever checkBuf gives.
       if (!file.exists()) {
    	   retStat = checkForErrors.checkBuf ("ORA-01078:"+
    			   pFile);
    	   logger.error (lang.entxt("PFILE",pFile), lang.txt("PFILE",pFile));   		
    	   return 1;
       }
       if (isUpgradeMode) {
    	   startPdbs = startPdbs + openUpgrade;
    	   startUpCmd = startUpgrade + withPFile;
       } else {
    	   startPdbs = startPdbs + openRestricted;
    	   startUpCmd = startRestricted + withPFile;
       }
       //shutdown before the startup
       sqlCommands = new ArrayList<String>();
       // The shutdown output is logged but not checked, so an instance that is already down does
       // not stop the startup.
       sqlCommands.add (shutdownCmd);
       sqlRetBuffer = executeSql.doSqlCmds (sqlCommands, null, 
	    		null, true);              
       logger.info (lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);	   
       sqlCommands.clear();
       sqlCommands.add (startUpCmd);
       logger.info (lang.entxt("BEGIN")+lang.entxt("DBOPEN_UPGRADE",startUpCmd));	
       sqlRetBuffer = executeSql.doSqlCmds (sqlCommands, null, 
    		null, true);              
     logger.info (lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);	   
       // Only the startup output decides failure. On error, the method returns the code before
       // touching PDBs.
       retStat = checkForErrors.checkBuf (sqlRetBuffer);
       logger.info (lang.entxt("END")+lang.entxt("DBOPEN_UPGRADE",startUpCmd));	      
       if(retStat != 0) {
  		    logger.error (lang.entxt("DBOPEN_FAILED",dbName, sqlRetBuffer), 
  		 	 lang.txt("DBOPEN_FAILED",dbName, sqlRetBuffer));   		
	  		 return retStat;
       }
       // PDBs are opened only for a CDB and only when isPdbsOpened is true; the RootOnly variants
       // leave them as they are after startup.
       if(upgCfg.isCdb() && isPdbsOpened ) {
    	   sqlCommands.clear();
    	   sqlCommands.add (startPdbs);
           logger.info (lang.entxt("BEGIN")+lang.entxt(
         		"DBOPEN_UPGRADE_PDBS",dbName,startPdbs));	
      	   sqlRetBuffer = executeSql.doSqlCmds (sqlCommands, null, 
   				 null, true);				   
          logger.info (lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);			
          retStat = checkForErrors.checkBuf (sqlRetBuffer);   
          logger.info (lang.entxt("END")+lang.entxt(
      		"DBOPEN_UPGRADE_PDBS",dbName,startPdbs));	        
         if(retStat != 0) {
  		     logger.error (lang.entxt("DBOPEN_FAILED",dbName, sqlRetBuffer), 
  		 	 lang.txt("DBOPEN_FAILED",dbName, sqlRetBuffer));   		
	  		 return retStat;
         }
       }
       logger.info (lang.entxt("STOP"));
       return retStat;
	}
	
	/**
	 * Method to open the db depending on status, open mode and SC object (RAC)
	 * @param status DBStatus
	 * @param openMode DBOpenMode
	 * @param uc SC object
	 */
	public void openDB (final DBStatus status, DBOpenMode openMode, final UpgradeConfig uc) {
		logger.info (lang.entxt("START"));
	    final StringBuilder sb = new StringBuilder();
	    sb.append("SHUTDOWN IMMEDIATE").append(Constants.NEW_LINE);
	    // The database is always shut down first. OPEN_MIGRATE restarts it in upgrade mode,
	    // MOUNTED restarts it mounted, and OPEN mounts it and then opens it in the requested mode.
	    // Any other status leaves it down after the shutdown.
	    if (status == DBStatus.OPEN_MIGRATE) {
	    	sb.append("STARTUP UPGRADE").append(Constants.NEW_LINE);
	    } else if (status == DBStatus.MOUNTED) {
	    	sb.append("STARTUP MOUNT").append(Constants.NEW_LINE);
	    } else if (status == DBStatus.OPEN) {
	    	sb.append("STARTUP MOUNT").append(Constants.NEW_LINE);
	    	switch (openMode) {
	    	case MOUNTED:
	    		// The MOUNTED open mode appends only a blank line, so the database stays mounted.
	    		sb.append(" ").append(Constants.NEW_LINE);
	    		break;
	    	case READ_WRITE:
	    		sb.append("ALTER DATABASE OPEN READ WRITE;").append(Constants.NEW_LINE);
	    		break;
	    	case READ_ONLY:
	    		sb.append("ALTER DATABASE OPEN READ ONLY;").append(Constants.NEW_LINE);
	    		break;
			default:
				break;
	    	}
	    } 
		try {
			logger.info (lang.entxt("DB_1",status.name()));
			// A CDB is driven through CDB$ROOT, a non-CDB through its SID. A SQLException is
			// logged as info and not thrown.
			String conn = uc.isCdb() ? "CDB$ROOT" : uc.getSID();
			executeSql.quickSQL(conn, sb.toString());
		} catch (SQLException e) {
			logger.info (e.getMessage());
		}
		logger.info (lang.entxt("STOP"));
	}
	
	/**
	 * Method to open db from PFILE in upgrade proc    
	 * @param pFile path
	 * @return int error
	 */
	public int dbOpenNormal(String pFile)
	{		
	    int		   retStat			= 0;
        List<String>  sqlCommands 	    = new ArrayList<String>();             
        String	   startUpCmd	    =  "startup pfile='" + pFile + "';";
        String	   startPdbs 	    = "alter pluggable database all open;";
        String	   sqlRetBuffer	  	= null;		
        File	   file			    = null;
			
	    logger.info (lang.entxt("START"));        
       file = new File (pFile);
       if (!file.exists()) {
    	   retStat = checkForErrors.checkBuf ("ORA-01078:"+
    			   pFile);
    	   logger.error (lang.entxt("PFILE",pFile), lang.txt("PFILE",pFile));   		
    	   return 1;
       }
       // Startup runs only when the whole database reports CLOSED, which getDbStatus() also
       // returns when container validation fails. Otherwise the method goes straight to opening
       // PDBs.
       if(this.getDbStatus() == DBStatus.CLOSED) {
    	   sqlCommands.add(startUpCmd);
    	   logger.info (lang.entxt("BEGIN")+lang.entxt("DBOPEN_NORMAL",startUpCmd));	
    	   sqlRetBuffer = executeSql.doSqlCmds (sqlCommands, null, 
    		  		null, true);              
    	  logger.info (lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);	   
    	  retStat = checkForErrors.checkBuf (sqlRetBuffer);
    	  logger.info (lang.entxt("END")+lang.entxt("DBOPEN_NORMAL",startUpCmd));	      
    	  if(retStat != 0) {
    		 logger.error (lang.entxt("DBOPEN_FAILED",dbName, sqlRetBuffer), 
    			lang.txt("DBOPEN_FAILED",dbName, sqlRetBuffer));   		
    		 return retStat;
    	  }
       }
       if(upgCfg.isCdb()) {
    	   sqlCommands.clear();
    	   sqlCommands.add (startPdbs);
           logger.info (lang.entxt("BEGIN")+lang.entxt(
         		"DBOPEN_NORMAL_PDBS",startPdbs));	
      	   sqlRetBuffer = executeSql.doSqlCmds (sqlCommands, null, 
   				 null, true);				   
          logger.info (lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);			
          retStat = checkForErrors.checkBuf (sqlRetBuffer);   
          logger.info (lang.entxt("END")+lang.entxt(
      		"DBOPEN_NORMAL_PDBS",startPdbs));	        
         if(retStat != 0) {
  		     logger.error (lang.entxt("DBOPEN_FAILED",dbName, sqlRetBuffer), 
  		 	 lang.txt("DBOPEN_FAILED",dbName, sqlRetBuffer));   		
	  		 return retStat;
         }
       }
       logger.info (lang.entxt("STOP"));
       return retStat;
	}

	/**
	 * This method gets the login mode
	 * @param conName container name
	 * @return enum DBLoginStatus
	 * @throws AutoUpgException exception
	 */
	public DBLoginStatus getLoginMode(String conName) throws AutoUpgException {
		logger.info (lang.entxt("START"));
		String loginsStr;
		try {
			loginsStr = executeSql.quickSQL
				(conName, "select UPPER(TRIM(logins)) from v$instance;").get(0);
			logger.info (lang.entxt("CONTAINER_NAME")+"["+conName+"]"+"["+loginsStr+"]");
			logger.info (lang.entxt("STOP"));
			return DBLoginStatus.valueOf(loginsStr);
		} catch (final SQLException sqlException) {
			// The error code is prepended with no separator. For example, code 942 with message
			// "ORA-00942: ..." gives "942ORA-00942: ...".
			throw new AutoUpgException(
					sqlException.getErrorCode()+sqlException.getMessage());
		}
	}

	/**This method sets all pdbs in the state chosen and open them
	 * @param dbStatus DBStatus
	 * @param loginStatus DBLoginStatus
	 * @return String output
	 *
	 */
	private String openAllPdbs(DBStatus dbStatus, DBLoginStatus loginStatus) {
		if (!upgCfg.isCdb()) {
			return null;
		}

		String openMode;
		// OPEN_MIGRATE wins over the login status; RESTRICTED logins only matter when the database
		// is not in upgrade mode.
		if (dbStatus == DBStatus.OPEN_MIGRATE) {
			openMode = "open upgrade";
		} else if (loginStatus == DBLoginStatus.RESTRICTED) {
			openMode = "open read write restricted";
		} else {
			openMode = "open";
		}

		List<String> pdbs = upgCfg.getPdbNamesList();
		int pdbCount = 0;
		try {
			// If the count query fails, the count is treated as 0, which normally forces the
			// per-PDB form.
			pdbCount = getPdbCountFromCDB();
		} catch (AutoUpgException io) {
			pdbCount = 0;
		}

		List<String> openPdbs;
		// When the configured PDB count matches v$pdbs, one "all" statement is used. Otherwise
		// each configured PDB except PDB$SEED is opened by name. For example, 3 configured against
		// 4 in v$pdbs gives three separate statements.
		if (pdbCount == pdbs.size()) {
			openPdbs = Collections.singletonList("alter pluggable database all " + openMode + ";");
		} else {
			openPdbs = new ArrayList<>();
			pdbs.stream().filter(pdb -> !pdb.equals("PDB$SEED"))
					.forEach(pdb -> openPdbs.add(String.format("alter pluggable database \"%s\" %s;", pdb, openMode)));

		}

		String openPdbStr = String.join(Constants.NEW_LINE, openPdbs);
		logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN_NORMAL_PDBS", openPdbStr));
		final String pdbOpenBuffer = executeSql.doSqlCmds(openPdbs, null, null, true);
		logger.info(lang.entxt("SQLPLUS_BUF") + pdbOpenBuffer);
		logger.info(lang.entxt("END"));
		return pdbOpenBuffer;
	}

	/**
	 * Toolkit to check that you have the same number of pdbs in the Config
	 * and in CDB
	 * @return integer
	 * @throws AutoUpgException exception
	 */
	public int  getPdbCountFromCDB() throws AutoUpgException {
		final String query = "select count(*) from v$pdbs;";
		final String out;
		try {
			out = executeSql.simpleQuery(query);
		} catch (SQLException e) {
			logger.error(lang.entxt("SQLEXCEPTION"), e);
			throw new AutoUpgException(lang.entxt("SQLEXCEPTION"));
		}
		// Null or non-numeric output makes parseInt throw NumberFormatException, which is not
		// wrapped in AutoUpgException.
		final int pdbCount = Integer.parseInt(out);
		logger.info(lang.entxt("PDB_COUNT",
				this.upgCfg.getSID(), pdbCount));
		return pdbCount;
	}

	/**
	 * Method to open db from PFILE in upgrade proc    
	 * @param pFile path
	 * @return int error
	 */
	public int dbStartupMount(String pFile){
			
	    int		   retStat			= 0;
        List<String>  sqlCommands 	    = null;             
        String	   startUpCmd	    =  "startup mount pfile='" + pFile + "';";
        String	   sqlRetBuffer	  	= null;		
        File	   file			    = null;
			
	    logger.info (lang.entxt("START"));
	    
       file = new File (pFile);
       if (!file.exists()) {
    	   retStat = checkForErrors.checkBuf ("ORA-01078:"+
    			   pFile);
    	   logger.error (lang.entxt("PFILE",pFile), lang.txt("PFILE",pFile));   		
    	   return 1;
       }
           
       sqlCommands = new ArrayList<String>();
       sqlCommands.add (startUpCmd);
       logger.info (lang.entxt("STARTING_DB_MOUNT",startUpCmd));	
       //startup at mount state
       sqlRetBuffer = executeSql.doSqlCmds (sqlCommands, null, 
	    		null, true);              
       logger.info (lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);			
       retStat = checkForErrors.checkBuf (sqlRetBuffer);   
       logger.info (lang.entxt("FINISHED_DB_MOUNT",startUpCmd));	     	        
       if(retStat != 0) {
  		    logger.error (lang.entxt("DBOPEN_FAILED",dbName, sqlRetBuffer), 
  		 	lang.txt("DBOPEN_FAILED",dbName, sqlRetBuffer));   		
	  		return retStat;
       }
       logger.info (lang.entxt("STOP"));
       return 0;
	}
    
    public String getAppRootFromAppPdb(String containerName) {
    	String query = "select name from SYS.V$CONTAINERS WHERE CON_ID = (select APPLICATION_ROOT_CON_ID FROM SYS.V$CONTAINERS  where name = '"+containerName+"');";
    	String value = "";
    	logger.info (lang.entxt("START"));
    	logger.info (lang.entxt("BEGIN")+	query);
    	List<String> sqlCommands = new ArrayList<String>();
    	sqlCommands.add(query);
    	// The raw SQL*Plus buffer is returned, newlines included, or null when checkBuf reports an
    	// error.
    	value = executeSql.doSqlCmds(sqlCommands, "CDB$ROOT", null, true);
    	
		int status = checkForErrors.checkBuf(containerName, value);
		logger.info (lang.entxt("SQLPLUS_BUF") + value);
		if (status != 0) {
			logger.info (lang.entxt("UNABLE_TO_DETERMINE_APP_ROOT",containerName));
			value = null;
		}
        logger.info (lang.entxt("END")+	query);
    	logger.info (lang.entxt("STOP"));
		return value;
    }
    
	/**
	 * Check if the count query returns 1
	 * @param containerName container to run the query in
	 * @param query count query
	 * @return true if the query returned 1
	 * @throws SQLException
	 */
	private boolean isPresent
		(String containerName, String query) throws SQLException {
		
		String	value		= null;
		boolean	retStat		= false;
		
		logger.info (lang.entxt("START"));
		logger.info (lang.entxt("BEGIN")+	query);
	
		// The first row must be exactly "1". A count of 0 or more than 1 gives false, and an empty
		// result throws IndexOutOfBoundsException.
		value = executeSql.quickSQL (containerName, query).get(0);
		
		if (value.equals("1")) {
			retStat = true;
		}
		
        logger.info (lang.entxt("END")+	query + " ["+value+"]");
    	logger.info (lang.entxt("STOP"));
		return retStat; 
	}
	
	/**
	 * check the current db status to get the app root pdb
	 * @param containerName name of container to check
	 * @return boolean true if the container is app root, false if it is not
	 */
	public boolean isApplicationRootPDB(String containerName) throws SQLException {
		//verify application root
		String query = 
				"select count(*) from sys.v$containers where name = '" + containerName + "' " +
				"AND APPLICATION_ROOT = 'YES' AND APPLICATION_ROOT_CLONE = 'NO';";
		logger.info (lang.entxt("START"));
		boolean retStat = isPresent ("CDB$ROOT", query);
	
		logger.info (lang.entxt("STOP"));
		return retStat; 
	}
	
	/**
	 * check the current db status to identify the type of db. this is level 1
	 * @param containerName name of container to check
	 * @return boolean true if the container is level 1, false if it is not
	 */
	public boolean isLevel1(String containerName) throws SQLException {
		String query = 
				"select count(*) from sys.v$containers where name = '" + containerName + "' " +
				"AND APPLICATION_PDB  = 'NO' AND APPLICATION_SEED = 'NO' AND APPLICATION_ROOT_CLONE  = 'NO';";
		boolean retStat =  false;	
		logger.info (lang.entxt("START"));
		// CDB$ROOT is never level 1, and no query is run for it.
		if(!containerName.equals("CDB$ROOT")) {
			retStat = isPresent ("CDB$ROOT", query);
		} 
		logger.info (lang.entxt("STOP"));
		return retStat; 
	}
	
	/**
	 * lists the application root clones of an app root pdb
	 * @param containerName name of container to check
	 * @return comma separated clone names, null on error or if the container is not app root
	 */
	public String isLevel2or3(String containerName) throws SQLException {
		String query = 
				"select listagg(app_pdbs.pdb_name,',') within group (order by app_pdbs.application_root_con_id) from sys.dba_pdbs app_pdbs, "
				+"sys.dba_pdbs app_root, "
				+"sys.v$pdbs pdbs where app_root.pdb_name = '"+containerName+"'"
				+" and app_pdbs.application_root_con_id = app_root.pdb_id "
				+" and app_pdbs.application_clone = 'YES' and app_pdbs.pdb_id = pdbs.con_id;";
	
		String sqlRetBuffer = null;

		List<String> sqlCommands = null;
		int status = 0;
		
		boolean isPdbAppRoot = false;
		logger.info (lang.entxt("START"));
		//call isAppRootPdb first
	    isPdbAppRoot = isApplicationRootPDB (containerName);
	      
	    
	    // The result is null when the container is not an application root, or when checkBuf
	    // reports an error.
	    if (isPdbAppRoot) {
	    	sqlRetBuffer = " ";
			 sqlCommands = new ArrayList<String>();
			sqlCommands.add(query);
	        logger.info (lang.entxt("BEGIN")+	query);
			sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, "CDB$ROOT", null, true);
        	status = checkForErrors.checkBuf(containerName, sqlRetBuffer);
			logger.info (lang.entxt("END")+	query + " ["+sqlRetBuffer +"]");
			if (status != 0) {
				sqlRetBuffer = null;
			} else {
	            // Newlines are removed so the comma-separated clone list, ordered by application
	            // root con id, comes back on one line.
	            sqlRetBuffer = sqlRetBuffer.replaceAll(Constants.NEW_LINE, "");
			} 
	    } 
	    logger.info (lang.entxt("STOP"));
		return sqlRetBuffer;
		
	}
	
	/**
	 * check the current db status to identify the type of db. this is level 4,
	 * an application PDB
	 * @param containerName name of container to check
	 * @return boolean true if the container is an application PDB, false if it is not
	 */
	public boolean isLevel4(String containerName) throws SQLException {
		String query = 
				"select count(*) from sys.v$containers where name = '" + containerName + "' " +
				"AND APPLICATION_PDB = 'YES' AND APPLICATION_ROOT = 'NO' AND APPLICATION_ROOT_CLONE = 'NO';";
		
		logger.info (lang.entxt("START"));
		boolean retStat = isPresent ("CDB$ROOT", query);
	
		logger.info (lang.entxt("STOP"));
		return retStat; 
	}
	
	/**
	 * 
	 * @param jobId id of sql job
	 * @param moduleName name of the module
	 * @return error number 
	 */
	public int dbAbortUpgrade(int jobId, String moduleName, String containerName, String dbName){
		// The dbName parameter shadows the field and is used only in messages and in the kill
		// calls.
		int retStat = 0;
		List<String> sqlCommands = null;
	     String  shutdownCmd = "shutdown abort;";
	     String  shutdownCmdPdb = "shutdown immediate;";
	     String sqlRetBuffer = "";
	     String msgeng = "";
		 String msgloc = "";
		 String sJobId = String.valueOf(jobId);

		//name of database for report
		String dbNamDsp = containerName != null ? dbName+"-"+containerName : dbName;
		
		try {
			logger.info (lang.entxt("START"));
			
			msgeng = lang.entxt("START_ABORT_JOB", sJobId, moduleName, dbNamDsp);
		 	msgloc = lang.txt ("START_ABORT_JOB", sJobId, moduleName, dbNamDsp);
		 	logger.info (msgeng, msgloc);
		 	
		 	ExecuteProcess executeProcess  = new ExecuteProcess
			(ExecutionEnv.getTargetEnv(upgCfg), logger);			 	

		 	// For a CDB with no container given, catcon processes are killed in every configured
		 	// PDB that is open in either status, and only then in CDB$ROOT.
		 	if (upgCfg.isCdb()) {
		 		if (containerName == null) {
		 			for (String conName : upgCfg.getPdbNamesList()) {
				 		if (this.isDBOpened(conName, false)) {
					 		killSqlProcessors (conName, dbName,
									executeProcess);
				 		}
		 			}
				 	if (this.isDBOpened(false)) {
				 		killSqlProcessors ("CDB$ROOT", dbName,
								executeProcess);
				 	}
		 		} else {
	 		 		if (this.isDBOpened(containerName, false)) {
				 		killSqlProcessors (containerName, dbName,
								executeProcess);
				 	}
		 		}
		 	} else {
		 		if (this.isDBOpened(false)) {
			 		// For a non-CDB, containerName is passed as given, which may be null.
			 		killSqlProcessors (containerName, dbName,
							executeProcess);
		 		}
		 	}
		 	 	
		 	sqlCommands = new ArrayList<String>();
		 	
		 	// The root, or no container, gets shutdown abort; a named PDB gets shutdown immediate
		 	// in its own container.
		 	if (containerName == null || containerName.equals("CDB$ROOT")) {
			 		sqlCommands.add (shutdownCmd);
			 	} else {
			 		sqlCommands.add (shutdownCmdPdb);
			 	}
            sqlRetBuffer = executeSql.doSqlCmds (sqlCommands, containerName, 
    	    		null, true);              
            logger.info (lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
		
			retStat = checkForErrors.checkBuf (containerName, sqlRetBuffer);
			
			msgeng = lang.entxt("END_ABORT_JOB", sJobId, moduleName, dbNamDsp);
		 	msgloc = lang.txt ("END_ABORT_JOB", sJobId, moduleName, dbNamDsp);
		 	logger.info (msgeng, msgloc);
			if(retStat != 0) {
				msgeng = lang.entxt("FAILED_TO_ABORT_JOB",sJobId, moduleName, dbNamDsp);
			 	msgloc = lang.txt ("FAILED_TO_ABORT_JOB",sJobId, moduleName, dbNamDsp);
			 	logger.error (msgeng, msgloc);
	   		} else {
	   			msgeng = lang.entxt("SUCCESS_ABORTING_JOB",sJobId, moduleName, dbNamDsp);
			 	msgloc = lang.txt ("SUCCESS_ABORTING_JOB",sJobId, moduleName, dbNamDsp);
			 	logger.info (msgeng, msgloc);
	   		}
        } catch (Exception e) {
            System.out.println("database abort error "+ e);
        }

	 	logger.info (lang.entxt("STOP"));
		return retStat;
	} 
	
	/**
	 * method to check container db status
	 * @param conName name of container
	 * @return database status
	 * @throws AutoUpgException AutoUpgException
	 */
	public DBStatus getDbStatus(String conName) throws AutoUpgException {
		logger.info (lang.entxt("START"));
		DBStatus dbStatus = DBStatus.CLOSED;
		String msgeng;
		String msgloc;
		
		// Only configured PDBs, CDB$ROOT or the SID are accepted; any other name throws.
		if (upgCfg.getPdbNamesList().contains(conName) 
				|| conName.equals("CDB$ROOT")
				|| conName.equals(upgCfg.getSID())) {
			//ok 
		} else {
			msgeng = lang.entxt("INVALID_CONTAINER", conName);
		 	msgloc = lang.txt ("INVALID_CONTAINER", conName);
			logger.error (msgeng, msgloc);
		 	logger.info (lang.entxt("STOP"));
			throw new AutoUpgException (lang.entxt("INVALID_CONTAINER", conName));
		}
		String query = "SELECT STATUS FROM SYS.V$INSTANCE;";
		String queryStatus = executeSql.simpleQueryNoError(conName, 
				query, false);	
		logger.info (lang.entxt("CONTAINER_NAME")+"["+conName+"]"+"["+queryStatus+"]");
		// A null result, from a query that could not run, leaves the status CLOSED.
		if (queryStatus != null) {
			dbStatus = DBStatus.getStatus(queryStatus);

		}
		logger.info (lang.entxt("STOP"));
		return dbStatus;
	}
	
	/**
	 * method to check container db status
	 * @return database status
	 */
	public DBStatus getDbStatus() {
		try {
			if (upgCfg.isCdb()) {
				return getDbStatus ("CDB$ROOT");
			} 
			return getDbStatus (upgCfg.getSID());
		} catch (AutoUpgException e) {
			return DBStatus.CLOSED;
		}
	}

	/**
	 * method to check container db open mode
	 * @param conName name of container
	 * @return database open mode
	 */
	public DBOpenMode getDbOpenMode(String conName) throws AutoUpgException {
		logger.info (lang.entxt("START"));
		DBOpenMode openMode = DBOpenMode.CLOSED;
		String msgeng;
		String msgloc;
		
		// Accepts the same names as getDbStatus(String), except that the database name from
		// getDbName takes the place of the SID.
		if (upgCfg.getPdbNamesList().contains(conName)
				|| conName.equals("CDB$ROOT")
				|| conName.equals(upgCfg.getDbName())) {
			//ok 
		} else {
			msgeng = lang.entxt("INVALID_CONTAINER", conName);
		 	msgloc = lang.txt ("INVALID_CONTAINER", conName);
			logger.error (msgeng, msgloc);
		 	logger.info (lang.entxt("STOP"));
			throw new AutoUpgException (
					lang.entxt("INVALID_CONTAINER", conName));
		}
		final String query = "SELECT OPEN_MODE FROM SYS.V$DATABASE;";
		String queryOpenMode = null;
		try {
			queryOpenMode = executeSql.simpleQuery(conName, query);
		} catch (SQLException e) {
			// A failed query is logged, and CLOSED is returned.
			logger.info (lang.entxt("DBOPEN_CLOSED",conName,e.getMessage()));
		}
		logger.info (lang.entxt("CONTAINER_NAME")+"["+conName+"]"+"["+queryOpenMode+"]");
		if (queryOpenMode != null) {
			openMode = DBOpenMode.getOpenMode(queryOpenMode);
		}
		logger.info (lang.entxt("STOP"));
		return openMode;
	}
	
	/**
	 * method to check container db status
	 * @return database open mode
	 */
	public DBOpenMode getDbOpenMode() {
		try {
			if (upgCfg.isCdb()) {
				return getDbOpenMode ("CDB$ROOT");
			} 
			return getDbOpenMode (upgCfg.getDbName());
		} catch (AutoUpgException e) {
			return DBOpenMode.CLOSED;
		}
	}
	
	public void setPdbSeedReadWrite() throws AutoUpgException {
		logger.info (lang.entxt("START"));
		if (upgCfg.isCdb()) {
			String command = "alter session set container=PDB$SEED;\n";
			String closeSeed;

			if (Utilities.cmpVersions(upgCfg.getSourceVersion(), Version.V12101) == 0)
				closeSeed = "alter pluggable database PDB$SEED close immediate instances=all;\n";
			else
				closeSeed =  "alter pluggable database close immediate force instances=all;\n";

			// This is a no-op when the seed is already READ_WRITE.
			if (this.getDbOpenMode("PDB$SEED") != DBOpenMode.READ_WRITE) {
				logger.info(lang.entxt("SETTING_PDBSEED_READWRITE"));
				command += "alter session set \"_oracle_script\"=true;\n";
				command += closeSeed;
				command += "alter pluggable database open read write instances=all;\n";
				try {
					executeSql.quickSQL("PDB$SEED", command);
				} catch (SQLException e) {
					logger.error(lang.entxt("SQLEXCEPTION"), e);
					throw new AutoUpgException(Constants.ERROR1604+"#"+e.getMessage());
				}
				logger.info(lang.entxt("FINISHED_PDBSEED_READWRITE"));
			}
		} else {
			String msgeng = lang.entxt("ERROR_PDBSEED_READWRITE");
			String msgloc = lang.txt("ERROR_PDBSEED_READWRITE");
			logger.error(msgeng, msgloc);
			throw new AutoUpgException(lang.entxt("NOT_CDB"));
		}
		logger.info(lang.entxt("STOP"));
	}

	public void setPdbSeedReadOnly() throws AutoUpgException {
		logger.info(lang.entxt("START"));
		if (upgCfg.isCdb()) {
			String command = "alter session set container=PDB$SEED;\n";
			String closeSeed = null;
			if (Utilities.cmpVersions(upgCfg.getSourceVersion(), Version.V12101) == 0)
				closeSeed = "alter pluggable database PDB$SEED close immediate instances=all;\n";
			else
				closeSeed =  "alter pluggable database close immediate force instances=all;\n";
			try {
				// Any read-only open mode counts as done, so no statements run.
				if (!getDbOpenMode("PDB$SEED").isReadOnly()) {
					logger.info(lang.entxt("SETTING_PDBSEED_READONLY"));
					command += "alter session set \"_oracle_script\"=true;\n";
					command += closeSeed;
					command += "alter pluggable database PDB$SEED open read only instances=all;\n";
					// No container is passed here; the script itself switches the session to
					// PDB$SEED first.
					executeSql.quickSQL(null, command);
					logger.info(lang.entxt("FINISHED_PDBSEED_READONLY"));
				}
			} catch (SQLException e) {
				throw new AutoUpgException(e.getMessage());
			}
		} else {
			String msgeng = lang.entxt("ERROR_PDBSEED_READONLY");
			String msgloc = lang.txt("ERROR_PDBSEED_READONLY");
			logger.error(msgeng, msgloc);
			throw new AutoUpgException(lang.entxt("NOT_CDB"));
		}
		logger.info (lang.entxt("STOP"));
	}

	/**
	 * is the db open
	 * @return true if the open mode is not MOUNTED, false if it is
	 */
	public boolean isDbOpened(String containerName) throws AutoUpgException {
		logger.info (lang.entxt("START"));
		// Only MOUNTED counts as not opened; every other mode, CLOSED included, gives true.
		boolean isDbOpenMode = this.getDbOpenMode(containerName) != DBOpenMode.MOUNTED;
		logger.info (lang.entxt("STOP"));
		return isDbOpenMode;
	}
	
	/**shuts down db
	 * @throws AutoUpgException exception
	 */
	public void shutDownDatabase() throws AutoUpgException {
		this.shutDownDatabase(null);
	}
	
	/**shuts down db and checks that it is closed or mounted
	 * @param conName name of container in case of cdb
	 * @throws AutoUpgException exception
	 */
	public void shutDownDatabase(final String conName) throws AutoUpgException {
		logger.info (lang.entxt("START"));	
		final String shutDb = executeSql.doSqlCmds (Collections.singletonList("shutdown immediate"), conName, 
				null, true, true);              
        logger.info (lang.entxt("SQLPLUS_BUF") + shutDb);
        String msgeng;
        String msgloc;
        // After shutdown the state must be CLOSED or MOUNTED, or this throws with the shutdown
        // output. With a container name, an unknown container also throws from getDbStatus.
        DBStatus dbStatus = conName != null ? getDbStatus(conName) : getDbStatus();
        if(dbStatus != DBStatus.CLOSED && dbStatus != DBStatus.MOUNTED) {
        	 msgeng = 
     				lang.entxt("SHUTDOWN_DB_FAILED",upgCfg.getDbName(), shutDb);
 	 		 msgloc = 
 	 				lang.txt("SHUTDOWN_DB_FAILED",upgCfg.getDbName(), shutDb);	 	 		 
 	         logger.error (msgeng, msgloc);
 	         throw new AutoUpgException (msgeng);        	        	
        }
        logger.info (lang.entxt("STOP"));
	}

	public boolean isLocalUndoEnabled(String conName) throws SQLException {
		if (Utilities.cmpVersions(upgCfg.getSourceVersion(), Version.V12201) < 0) {
			return false;
		}
		String query = "select property_value from database_properties where PROPERTY_NAME='LOCAL_UNDO_ENABLED';";
		String localUndoEnabled = executeSql.simpleQuery(conName, query);
		return localUndoEnabled != null && localUndoEnabled.equalsIgnoreCase("TRUE");
	}

	/**enable local undo mode on a CDB
	 *
	 * @throws SQLException exception
	 */
	public void enableLocalUndo() throws SQLException {
		// This is a no-op for a non-CDB. A failure is logged and rethrown unchanged.
		if (!upgCfg.isCdb()) {
			return;
		}
		String sid = upgCfg.getSID();
		try {
			logger.info(lang.entxt("DB_2", sid), lang.txt("DB_2", sid));
			executeSql.quickSQL(null, "ALTER DATABASE LOCAL UNDO ON;", false);
		} catch (SQLException e) {
			logger.info(lang.entxt("DB_3", sid), e);
			throw e;
		}
	}

	/**Method to create the Invalid Object table.
	 * @param conName Name of the container to create the table into.
	 * @param stage Upgrade Stage
	 * @throws AutoUpgException Exception
	 */
	public void createInvalidObjectTable(String conName, Stage stage) throws AutoUpgException {
	
		//only done in the PREFIXUPS stage in deploy mode
		if (stage == Stage.PREFIXUPS && 
				AutoUpgMain.settings.getDepMode().equals(DeployMode.DEPLOY)) {			
			
		}else{
			// The table is created only in the PREFIXUPS stage in DEPLOY mode. Every other stage
			// or mode returns without touching the database.
			return;
		}	
		
		final String rptName = upgCfg.isCdb() ? conName : upgCfg.getSID();
		logger.info (lang.entxt("INVOBJ_CREATE_START",rptName));
		boolean pdb_seed_set_rw = false;
		try {
			final StringBuilder dropInvobjTableSql = new StringBuilder();
			final StringBuilder createInvobjTableSql = new StringBuilder();
			//Make sure PDBSEED is RW
			if (conName.equals("PDB$SEED")) {
				// The seed is switched to read write only when needed, and the flag records this.
				// The finally block then sets it read only even when the drop or create fails,
				// whatever non-READ_WRITE mode it started in.
				final DBOpenMode seedModeStart =  this.getDbOpenMode("PDB$SEED");
				if (seedModeStart != DBOpenMode.READ_WRITE) {
					this.setPdbSeedReadWrite();
					pdb_seed_set_rw = true;
				}
			//Check if application pdb clone
			} else if (AppUtils.pdbIsAppPDBClone(conName, this.upgCfg)) {
				// Application PDB clones need the _oracle_script setting at the top of both the
				// drop script and the create script.
				dropInvobjTableSql.append("alter session set \"_oracle_script\"=true;\n");
				createInvobjTableSql.append("alter session set \"_oracle_script\"=true;\n");
			}
			//Drop the object if it exists
			dropInvobjTableSql.append(String.join(System.lineSeparator(), 
					"declare",
					"  no_table_found exception;",
					"  pragma exception_init(no_table_found, -942);",
					"begin",
					"  execute immediate 'drop table " +INVOBJ_TAB+ "';",
					"exception when no_table_found then null;",
					"end;",
					"/"));
			// The table is dropped first and ORA-00942 is swallowed, so a first run does not fail.
			// Each run rebuilds a fresh snapshot of the objects that are INVALID at that moment.
			executeSql.quickSQL(conName, dropInvobjTableSql.toString());

			//Create the new table
			createInvobjTableSql.append(String.join(System.lineSeparator(),
					"create table " +INVOBJ_TAB+" as ",
					"(select owner || '.' || object_name object_name, object_type",
					" from sys.dba_objects",
					" where status = 'INVALID');"));
			executeSql.quickSQL(conName, createInvobjTableSql.toString());
		} catch (SQLException e) {
			String msgloc = e.getMessage();
			logger.warn(lang.entxt("INVOBJ_CREATE_ERROR", rptName, e, msgloc), lang.txt("INVOBJ_CREATE_ERROR", rptName, msgloc));
			// An exception thrown by setPdbSeedReadOnly in the finally block replaces this one.
			throw new AutoUpgException(msgloc);
		} finally {

			//Set PDBSEED back to original state.
			if (pdb_seed_set_rw) {
				this.setPdbSeedReadOnly();
			}

			logger.info (lang.entxt("INVOBJ_CREATE_END",rptName));
		}
	}

	public void restartDB(final Stage stage) throws AutoUpgException {	
		logger.info (lang.entxt("START"));
		String shutDownBuf = executeSql.doSqlCmds (Collections.singletonList("shutdown immediate"), null, 
				null, false, false);              
        logger.info (lang.entxt("SQLPLUS_BUF") + shutDownBuf);
        DBStatus dbStatus = getDbStatus();
        // Unlike shutDownDatabase, MOUNTED is not accepted here; the database must report CLOSED
        // before startup.
        if(dbStatus != DBStatus.CLOSED) {
        	 logger.error(lang.entxt("DISPATCHER_FAILED_CAUSE", shutDownBuf),shutDownBuf);
        	 throw new AutoUpgException(Constants.ERROR1604);        	
        }
        String startUpBuf = executeSql.doSqlCmds (Collections.singletonList("startup"), null, 
				null, false, false);              
        logger.info (lang.entxt("SQLPLUS_BUF") + startUpBuf);
        int	retStat = checkForErrors.checkBuf (startUpBuf);
        if(retStat != 0) {
        	 logger.error(lang.entxt("DISPATCHER_FAILED_CAUSE", startUpBuf),startUpBuf);
        	 throw new AutoUpgException(Constants.ERROR1604);        	
        }
        // For a CDB, PDBs are reopened through DBUtils for the given stage after the root has
        // started.
        if(upgCfg.isCdb()) {
        	DBUtils.openPDBsInFinalMode(this.upgCfg, stage, this.logger);
        }
		logger.info (lang.entxt("STOP"));
	}

	/**
	 * Method to open db in read only mode
	 * @throws AutoUpgException AutoUpgException
	 */
	public void dbOpenReadOnly() throws AutoUpgException
	{		
	    // Mount and open read only are sent as one command. A failure throws ERROR2002, joined by
	    // "#" to the SQL*Plus output.
	    final String	startUpCmd	    = "startup mount\nalter database open read only;\n";
	
		logger.info(lang.entxt("START"));	
	    List<String>  sqlCommands 	    = new ArrayList<>();    	    
	    sqlCommands.add (startUpCmd);
	    logger.info (lang.entxt("BEGIN")+lang.entxt("DBOPEN_READ_ONLY",startUpCmd));	
	    String sqlRetBuffer = executeSql.doSqlCmds (sqlCommands, null, null, true);              
	    logger.info (lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);	   
	    final int retStat = checkForErrors.checkBuf (sqlRetBuffer);
	    logger.info (lang.entxt("END")+lang.entxt("DBOPEN_READ_ONLY",startUpCmd));	  
	    if(retStat != 0) {
	    	logger.error (lang.entxt("DBOPEN_FAILED_READ_ONLY",dbName, sqlRetBuffer), 
			lang.txt("DBOPEN_FAILED_READ_ONLY",dbName, sqlRetBuffer));   		
	    	throw new AutoUpgException(Constants.ERROR2002+"#"+sqlRetBuffer);
	    }		    
	    logger.info (lang.entxt("STOP"));	     
	}	
	
	/**
	 * returns oracle home and oracle sid
	 */
	@Override
	public String toString(){		
		return "ORACLE_HOME ["+oracleHome+"] ORACLE_SID ["+this.upgCfg.getSID()+"]";
	}

	
	/**
	 * checks whether the database is a cluster database
	 * @return boolean true if rac
	 */
	public boolean isRAC() throws SQLException {
		//RAC check
		String query = "select count(1) from sys.v$parameter WHERE "
					 + "upper(name) = 'CLUSTER_DATABASE' and value = 'TRUE';";
			
	    boolean retStat;
		logger.info (lang.entxt("START"));
		retStat = isPresent (null, query); 
		logger.info (lang.entxt("STOP"));
		return retStat;		
	}
	
	/**
	 * kills the catcon sql processes of a container
	 * @param containerName
	 * @param dbName
	 * @param executeProcess
	 */
	private void killSqlProcessors(String containerName, String dbName,
			ExecuteProcess executeProcess) {
		//get process ids
		List<String> sqlCommand = new ArrayList<String>(Arrays
				.asList("select s.process from sys.v$process p, v$session s "
				+ "where p.addr=s.paddr and substr(s.module,1,6)='catcon';"));
		String result;
		boolean isFound = false;
		//name of database for report
		String dspName = containerName != null ?dbName+"-"+containerName : dbName;
		logger.info (lang.entxt("START"));
		result = executeSql.doSqlCmds (sqlCommand, containerName, null, true);							 
		logger.info (lang.entxt("SQLPLUS_BUF") + result);
		int retStat = checkForErrors.checkBuf (result);
		
		// An error, a null result or empty output all mean there is nothing to kill.
		if (retStat != 0 || result == null || 
				result.length() == 0) {
			logger.info (lang.entxt("NO_FORCED_ABORT",dspName));
			logger.info (lang.entxt("STOP"));
			return;
		}
		// The first run of digits on each line is taken as a process ID, and (.*) consumes the
		// rest of that line. For example, "4711\n815" yields 4711 and then 815; lines with no
		// digits, such as headings, are skipped.
		final Pattern pattern = Pattern.compile ("(\\d+)(.*)");
		final Matcher matcher = pattern.matcher(result);
		final List<String> killCommand = new ArrayList<String>();
		while (matcher.find()) {
			isFound = true;
			// Windows uses taskkill /F /PID; other platforms run kill -9 through /bin/sh.
			if(Constants.IS_WINDOWS) {
				killCommand.add ("taskkill");
				killCommand.add ("/F");
				killCommand.add ("/PID");
				killCommand.add (matcher.group(1));
			}  else {
				killCommand.add ("/bin/sh");
				killCommand.add ("-c");
				killCommand.add ("kill -9 "+matcher.group(1));
			}			
		    logger.info (lang.entxt("FORCE_ABORT",matcher.group(1),
		    		dspName));
	        final ExecuteProcess.ProcessResult pResults = 
	        		executeProcess.doCmds(killCommand, null, null, true);
		    logger.info(lang.entxt(
		    		"FORCED_ABORT_RESULTS",Integer.toString(
		    		pResults.getErrorCode()),dspName));
	        // The list is cleared after each PID, so every kill runs as its own command.
	        killCommand.clear();
		}
		if (!isFound) {
		    logger.info (lang.entxt("NO_FORCED_ABORT",dspName));
		}
		logger.info (lang.entxt("STOP"));
	}
	
	/**
	 * The method returns spfile current location
	 * @return string
	 * @throws SQLException Exception
	 */
    public List<String> getSpfileInfo() throws SQLException{    	
    	// Each row is "inst_id@value", one per instance, queried from CDB$ROOT.
    	String query = "select inst_id||'@'||value from gv$parameter where name='spfile';";
    	return executeSql.quickSQL("CDB$ROOT", query);
    }

	@Override
	public void stopNow() {
		// Stops any SQL currently run through this instance's ExecuteSql.
		executeSql.stopAllSql();
	}
}
