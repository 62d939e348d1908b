package oracle.upgrade.commons.sql;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.AppUtils;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.processes.ReadInputStream;

/**
 * This class will be used to execute SQL and get the result from it
 */
public class ExecuteSql {

	private final UpgLogger logger;
	private final UpgradeConfig upgCfg;
	private final ExecutionEnv env;
	private final String userNamePwd;

	/**
	 * We use {@link Collections#synchronizedList(List)} because this list
	 * may be used from different threads
	 */
	private final List<SQLClient> sqlClients = Collections.synchronizedList(new ArrayList<>());

	private static final File AUTOUPGRADE_TEST_FILE = new File("autoupgrade_test.dat");
	private static final Language lang = Language.getInstance();
    private static final String SQL_SET_CONTAINER = "alter session set container=\"";

    private static final String NEW_LINE = Constants.NEW_LINE;
    private static final String SQL_SETTINGS_ECHO_ON =
        "set echo on time on timing on";
    private static final String SQL_SETTINGS_ECHO_OFF =
        "set echo off heading off pagesize 0 linesize 5000";
    private static final String SQL_SETTINGS_FEEDBACK_OFF = " feedback off";
    private static final String SQL_SETTINGS_FEEDBACK_ON = " feedback on";
    private static final String SERVEROUTPUT_ON = " serveroutput on";
    private static final String DEFAULT_STYLE = SQL_SETTINGS_ECHO_OFF + 
													SQL_SETTINGS_FEEDBACK_OFF + 
													" verify off long 5000";
    private static final String SPACE = " ";
    private static final String EQUAL_MSG = "=";
    private static final String EXIT_SQLPLUS = "exit\n";
    private static final long DEFAULT_TIMEOUT = -1L;

    /**
     * Group(3) is the error prefix (ORA, PLS or SP2) and group(4) the error number
     */
    private static final Pattern COMMON_ERRORS = Pattern.compile("^(((ORA|PLS|SP2)-(\\d{4,5}))|Warning):(.*)$");
    private static final String SQL_COMMAND_MSG = lang.entxt("SQL_COMMAND") +
        SPACE + lang.entxt("COMMAND");
    private static final String SQL_COMMANDS_MSG = lang.entxt("SQL_COMMAND") +
        SPACE + lang.entxt("COMMANDS");
    private static final String SQL_SENDING_CMDS_MSG =
        lang.entxt("SENDING") + SPACE + lang.entxt("COMMANDS");
    private static final String SQL_SENDING_CMD_MSG =
        lang.entxt("SENDING") + SPACE + lang.entxt("COMMAND") + ": ";
    private static final String SQL_START_SQLPLUS_MSG =
        lang.entxt("START") + " " + lang.entxt("SQL_COMMAND");
    private static final String SQL_PROCESS_FAILEDEN =
        lang.entxt("CREATE_PROCESS") + " " + lang.entxt("SQL_COMMAND") +
        " " + lang.entxt("FAILED");
    private static final String SQL_PROCESS_FAILEDLOC =
        lang.txt("CREATE_PROCESS") + " " + lang.txt("SQL_COMMAND") +
        " " + lang.txt("FAILED");
    private static final String SQL_EXECUTE_MSG =
        lang.entxt("EXECUTING_CMDS") + SPACE + SQL_COMMANDS_MSG;
    private static final String CONTAINER_MSG =
        lang.entxt("CONTAINER_NAME") + SPACE + EQUAL_MSG + SPACE;
    private static final String PROCESS_MSG =
        lang.entxt("PROCESS") + SPACE + EQUAL_MSG + SPACE;


    /**
     * Both filterResult methods search for this exact text, and it is sent with prompt ahead of
     * the caller's SQL. Anything sqlplus prints before that point, such as the container switch
     * and settings, is cut from the result. Changing it affects both filters.
     */
    private final String outputMarker = "AutoUpgrade###login.sql DONE###AutoUpgrade";

	private ExecuteSql(ExecutionEnv env, UpgLogger logger, UpgradeConfig upgCfg) {
		this.logger = logger;
		this.upgCfg = upgCfg;
		this.env = env;

		List<String> testAry = null;

        // The file is looked up in the working directory. Its last line becomes the connect
        // string. A missing or empty file falls back to "/", operating-system authentication as
        // sysdba.
        if (AUTOUPGRADE_TEST_FILE.exists()) {
            try {
                testAry = Utilities.readFileToAry(AUTOUPGRADE_TEST_FILE.getName());
            } catch (IllegalArgumentException ignored) {
	            /*
		            Avoid to print more errors if no file autoupgrade_test.dat is available so we can bypass this check
	             */
            }
        }

        if (testAry != null && testAry.size() > 0) {
            this.userNamePwd = testAry.get(testAry.size() - 1);
        } else {
            this.userNamePwd = "/";
        }
	}

	/**
	 * {@link ExecuteSql} used for SOURCE database (using ExecutionEnv.getSourceEnv)
	 * @param logger				 {@link UpgLogger} instance  to use
	 * @param upgCfg			   {@link UpgradeConfig} instance for configuration used during the execution
	 * @return					 SQL instance
	 */
	public static ExecuteSql execFromSource(UpgLogger logger, UpgradeConfig upgCfg) {
		return new ExecuteSql(ExecutionEnv.getSourceEnv(upgCfg), logger, upgCfg);
	}

	/**
	 * {@link ExecuteSql} used for TARGET database (using ExecutionEnv.getTargetEnv)
	 * @param logger				 {@link UpgLogger} instance  to use
	 * @param upgCfg			   {@link UpgradeConfig} instance for configuration used during the execution
	 * @return					 SQL instance
	 */
	public static ExecuteSql execFromTarget(UpgLogger logger, UpgradeConfig upgCfg) {
		return new ExecuteSql(ExecutionEnv.getTargetEnv(upgCfg), logger, upgCfg);
	}

	/**
	 * {@link ExecuteSql} used for TARGET CDB (using ExecutionEnv.getTargetCDBEnv)
	 * @param logger				 {@link UpgLogger} instance  to use
	 * @param upgCfg			   {@link UpgradeConfig} instance for configuration used during the execution
	 * @return					 SQL instance
	 */
	public static ExecuteSql execFromTargetCDB(UpgLogger logger, UpgradeConfig upgCfg) {
		return new ExecuteSql(ExecutionEnv.getTargetCDBEnv(upgCfg), logger, upgCfg);
	}

	/**
	 * {@link ExecuteSql} used for {@link ExecutionEnv} calculated from {@link ExecutionEnv.SelectDB}
	 * @param logger				  {@link UpgLogger} instance  to use
	 * @param upgCfg			   {@link UpgradeConfig} instance for configuration used during the execution
	 * @param selectDB			   {@link ExecutionEnv.SelectDB} to use
	 * @return					 SQL instance
	 */
	public static ExecuteSql execFromSelectDB(UpgLogger logger, UpgradeConfig upgCfg, ExecutionEnv.SelectDB selectDB) {
		return new ExecuteSql(ExecutionEnv.getEnv(upgCfg, selectDB), logger, upgCfg);
	}

	/**
	 * Used when no {@link UpgradeConfig} is used during the operation
	 * @param env				   {@link ExecutionEnv} with ORACLE_HOME and ORACLE_SID to use
	 * @param logger				{@link UpgLogger} instance  to use
	 * @return					  SQL instance
	 */
	public static ExecuteSql execNoConfig(final ExecutionEnv env, UpgLogger logger) {
		// A null SID fails here with NullPointerException instead of later inside sqlplus.
		final String oracleSid = Objects.requireNonNull(env.getOracleSid());

		final UpgradeConfig defaultCfg = new UpgradeConfigBuilder(oracleSid, oracleSid, "UNKNOWN", "UNKNOWN").build();

		return new ExecuteSql(env, logger, defaultCfg);
	}

	private String executeSql(String conName, Process process, List<String> sqlCommands, String fileName, Boolean isEchoOff, Boolean isFeedbackOff) {
		String containerName = (conName != null) ? conName : lang.entxt("NONE");
		String processMsg = (process != null) ? process.toString() : "0";
		String startMsg = CONTAINER_MSG + containerName +
			SPACE + PROCESS_MSG + processMsg;
		String sqlRetBuffer = "";

		// For isEchoOff true and isFeedbackOff false this builds "set echo off heading off
		// pagesize 0 linesize 5000 feedback on;".
		String settings = (isEchoOff?SQL_SETTINGS_ECHO_OFF:SQL_SETTINGS_ECHO_ON) + (isFeedbackOff?SQL_SETTINGS_FEEDBACK_OFF:SQL_SETTINGS_FEEDBACK_ON) + ";" + NEW_LINE;

		logger.info(lang.entxt("START"));
		logger.info(lang.entxt("BEGIN") + startMsg);

		// With no process, the file name given is returned instead of output.
		if (process == null) {
			String msgeng = lang.entxt("INVALID_PROCID");
	    		String msgloc = lang.txt("INVALID_PROCID");
	    		logger.info(msgeng, msgloc);
	    		logger.info(lang.entxt("END") + startMsg);
	    		logger.info(lang.entxt("STOP"));
	    		return(fileName);
	    	}

		try {

			List<String> sqlToRun = new ArrayList<>();

			// The container switch comes first, so settings, the marker and all commands run in
			// that container. _oracle_script is enabled only around the switch.
			if(conName != null) {
				sqlToRun.add("alter session set \"_oracle_script\"=true;\n");
				sqlToRun.add(SQL_SET_CONTAINER + conName + "\";");
				sqlToRun.add("alter session set \"_oracle_script\"=false;\n");
			}
			sqlToRun.add(settings);
			sqlToRun.add("prompt " + outputMarker);
			sqlToRun.addAll(sqlCommands);
			

			logger.info(lang.entxt("BEGIN") + SQL_SENDING_CMDS_MSG);
			OutputStream outputStream = process.getOutputStream();

			PrintWriter sqlplusPrintWriter = new PrintWriter(outputStream);
			for(String sql : sqlToRun) {
				String msg = SQL_SENDING_CMD_MSG + sql;
				logger.info(lang.entxt("BEGIN") + msg);
				String sqlStatement = sql + NEW_LINE;
				// With echo on, each statement is also printed with PROMPT so it appears in the
				// output file.
				if (! isEchoOff) {
					sqlplusPrintWriter.println("PROMPT " + sqlStatement);
				}
				sqlplusPrintWriter.println(sqlStatement);
				logger.info(lang.entxt("END") + msg);
			}
			// Closing the writer closes sqlplus's stdin, which lets the read below reach end of
			// stream.
			sqlplusPrintWriter.close();
			
			logger.info(lang.entxt("END") + SQL_SENDING_CMDS_MSG);

			logger.info(lang.entxt("BEGIN") + lang.entxt("RETRIEVING_RESULTS"));

			StringBuffer stdout = new StringBuffer();

			Thread stdoutThread = ReadInputStream.asynchronousRead(process.getInputStream(), stdout, fileName, logger);

			// stdout is fully read before waitFor. The reader thread is joined first.
			stdoutThread.join();
			process.waitFor();

			logger.info(lang.entxt("END") + lang.entxt("RETRIEVING_RESULTS"));

			logger.info(lang.entxt("END") + startMsg);

			sqlRetBuffer = filterResult(stdout, sqlCommands.toString());

		} catch (InterruptedException e) {
			String msgeng = lang.entxt("INTERRUPTED_ERROR");
			String msgloc = lang.txt("INTERRUPTED_ERROR");
			logger.error(msgeng, e, msgloc);
			logger.info(lang.entxt("STOP"));
			// An interrupt returns an empty string, and doSqlCmds passes it on as the result.
			return("");
	    	}

		logger.info(lang.entxt("STOP"));
		return(sqlRetBuffer);
	}

	public void executeSqlScript(Process process, String conName, String sqlScript,
		UpgradeConfig uc, boolean forceReadWrite, boolean keepProcessOpen
	) throws IOException, InterruptedException {
		String iSqlScript;

		// The "@" makes sqlplus run the text as a script path. For "a.sql" this sends "@a.sql"
		// plus a new line.
		if (! sqlScript.startsWith("@")) {
			iSqlScript = "@" + sqlScript + NEW_LINE;
		} else {
			iSqlScript = sqlScript + NEW_LINE;
		}

		OutputStream stdin = process.getOutputStream();

		sendSqlCmdToSqlPlus(stdin, conName, iSqlScript, uc, forceReadWrite);

		// With keepProcessOpen true, the caller owns the process and must end it. Otherwise exit
		// is sent and this call blocks until sqlplus ends.
		if (!keepProcessOpen) {
			stdin.write(EXIT_SQLPLUS.getBytes());
			stdin.flush();
			process.waitFor();
		}
	}

	/**
	 * The query runs without serveroutput. Only the first output line is returned, or null when
	 * there is none.
	 */
	public String simpleQuery(String conName, String query, boolean logError) throws SQLException {
		List<String> queryList = quickSQL(conName, query, DEFAULT_TIMEOUT, false, logError);
		return queryList != null && queryList.size() > 0 ? queryList.get(0) : null;
	}

	public String simpleQuery(String conName, String query) throws SQLException {
		return simpleQuery(conName, query, true);
	}

	public String simpleQuery(String query) throws SQLException {
		return simpleQuery(null, query);
	}

	public String simpleQueryNoError(String conName, String query) {
		return simpleQueryNoError(conName, query, true);
	}

	/**
	 * null here means either no rows or a failed query; the two cannot be told apart.
	 */
	public String simpleQueryNoError(String conName, String query, boolean logError) {
		try {
			return simpleQuery(conName, query, logError);
		} catch (SQLException e) {
			return null;
		}
	}

	public String simpleQueryNoError(String query) {
		return simpleQueryNoError(null, query);
	}

	public List<String> quickSQL(String query) throws SQLException {
		return quickSQL(null, query, DEFAULT_TIMEOUT, true, true);
	}

	public List<String> quickSQL(String conName, String query) throws SQLException {
		return quickSQL(conName, query, DEFAULT_TIMEOUT, true, true);
	}

	public List<String> quickSQL(String conName, String query, boolean serveroutput) throws SQLException {
		return quickSQL(conName, query, DEFAULT_TIMEOUT, serveroutput, true);
	}

	public List<String> quickSQL(String conName, String query, long TIMEOUT) throws SQLException {
		return quickSQL(conName, query, TIMEOUT, true, true);
	}

	/**
	 * Run a single SQL and return the {@link List} of results.
	 * @param conName   {@link String} container name where to execute query. If {@code null} then no container is applied (useful in non-CDB scenarios)
	 * @param query	  {@link String} SQL query to execute that must return a {@link List}
	 * @param TIMEOUT   {@code long} queries timeout in milliseconds
	 * @param serveroutput <code>true</code> for select statements
	 * @param logError <code>false</code> if error during query running must not be logged. Default is <code>true</code>  
	 * @return {@link List} of {@link String} returned by the query, or an empty list if {@code query} is {@code null}
	 * @throws SQLException     if the output reports an error or the execution does not finish cleanly
	 */
	public List<String> quickSQL(String conName, String query, long TIMEOUT, boolean serveroutput, boolean logError) throws SQLException {
		// A null query returns an empty list without starting sqlplus. Any TIMEOUT of 0 or less,
		// including DEFAULT_TIMEOUT, waits with no limit.
		if (query == null) return new ArrayList<>();
		SQLClient sqlClient = new SQLClient(env, conName, upgCfg, query, serveroutput, logError);
		Thread qSQL = new Thread(sqlClient, "quickSQL");
		// The client is registered before the thread starts, so stopAllSql can reach it during the
		// wait. The finally block always unregisters it.
		sqlClients.add(sqlClient);

		try {
			qSQL.start();
			if (TIMEOUT > 0) {
				qSQL.join(TIMEOUT);
			} else {
				qSQL.join();
			}

			// The thread is still running only when the timed join expired. The finally block then
			// destroys its process. Because cleanExecution is still false, a SQLException follows.
			if (qSQL.isAlive()) {
				if (logError) {
					logger.warn(lang.entxt("SQLCLIENT.QUICKSQL.INTERRUPTED", TIMEOUT, query, conName),
							lang.txt("SQLCLIENT.QUICKSQL.INTERRUPTED", TIMEOUT, query, conName));
				}
				else if (TIMEOUT == DEFAULT_TIMEOUT) {
					logger.warn(lang.entxt("SC_QUICK_INTERRUPTED", query, conName), lang.txt("SC_QUICK_INTERRUPTED", query, conName));
				}
				else {
					logger.info(lang.entxt("SQLCLIENT.QUICKSQL.INTERRUPTED_INFO", TIMEOUT, query, conName));
				}
			}

		} catch (InterruptedException e) {

			logger.warn(lang.entxt("SQLCLIENT.QUICKSQL.JOIN_INTERRUPTED", query, conName),
					lang.txt("SQLCLIENT.QUICKSQL.JOIN_INTERRUPTED", query, conName));
			Thread.currentThread().interrupt();
		} finally {
			// This runs on every path, so no sqlplus process started here outlives the call. That
			// includes timeouts and interrupts.
			sqlClient.stopProcess();
			sqlClients.remove(sqlClient);
		}

		if (! sqlClient.wasExecutionFine()) {
			throw new SQLException(sqlClient.getError(), sqlClient.errorPrefix, sqlClient.errorNumber);
		}

		return sqlClient.getResult();
	}

	private void sendSqlCmdToSqlPlus(
		OutputStream stdin, String conName, String cmd, UpgradeConfig uc, boolean forceReadWrite
	) throws IOException {
		if (forceReadWrite) {
			// When forceReadWrite is set on a CDB, conName must not be null. The seed is closed,
			// opened read write, the script run, then reopened read only. Statements are only
			// written to stdin, so their outcome is not checked here.
			if (uc.isCdb() && conName.equals("PDB$SEED")) {
				logger.info(lang.entxt("ES_ORACLE_SCRIPT_ON"));
				stdin.write("alter session set \"_oracle_script\"=true;\n".getBytes());
				stdin.flush();
				logger.info(lang.entxt("ES_CLOSING", env.getOracleSid(), conName));
				stdin.write("alter pluggable database close immediate force instances=all;\n".getBytes());
				stdin.flush();
				logger.info(lang.entxt("ES_OPENING_RW", env.getOracleSid(), conName));
				stdin.write("alter pluggable database open read write instances=all;\n".getBytes());
				stdin.flush();
				logger.info(lang.entxt("ES_EXECUTING_SQL", cmd, env.getOracleSid(), conName));
				stdin.write(cmd.getBytes());
				stdin.flush();
				logger.info(lang.entxt("ES_CLOSING", env.getOracleSid(), conName));
				stdin.write("alter pluggable database close immediate force instances=all;\n".getBytes());
				stdin.flush();
				logger.info(lang.entxt("ES_OPENING_RO", env.getOracleSid(), conName));
				stdin.write("alter pluggable database open read only instances=all;\n".getBytes());
				stdin.flush();
			} else if (uc.isCdb() && uc.getPdbNamesList().contains(conName)) {
				/*
				 * If the PDB is an application PDB clone, set _oracle_script to true to run the script
				 */
				if (AppUtils.pdbIsAppPDBClone(conName, uc)) {
					logger.info(lang.entxt("ES_ORACLE_SCRIPT_ON"));
					stdin.write("alter session set \"_oracle_script\"=true;\n".getBytes());
					stdin.flush();
				}
				logger.info(lang.entxt("ES_CLOSING", env.getOracleSid(), conName));
				stdin.write("alter pluggable database close immediate force instances=all;\n".getBytes());
				stdin.flush();
				logger.info(lang.entxt("ES_OPENING_RW", env.getOracleSid(), conName));
				stdin.write("alter pluggable database open read write instances=all;\n".getBytes());
				stdin.flush();
				logger.info(lang.entxt("ES_EXECUTING_SQL", cmd, env.getOracleSid(), conName));
				stdin.write(cmd.getBytes());
				stdin.flush();
			} else {
				logger.info(lang.entxt("ES_EXECUTING_SQL", cmd, env.getOracleSid(), conName));
				stdin.write(cmd.getBytes());
				stdin.flush();
			}
		} else {
			logger.info(lang.entxt("ES_EXECUTING_SQL", cmd, env.getOracleSid(), conName));
			stdin.write(cmd.getBytes());
			stdin.flush();
		}
	}

	/**
	 * The echo flag also sets feedback, so echo off means feedback off.
	 */
	public String doSqlCmds(List<String> sqlCommands, String conName, String fileName, Boolean isEchoOff) {
		return doSqlCmds(sqlCommands, conName, fileName, isEchoOff, isEchoOff);
	}

	/**
	 *
	 * @param sqlCommands {@link List} with one SQL instruction per element. A new line is appended to each one, so never send them with it in advance
	 * @param conName {@link String} to be used to change to container
	 * @param fileName Name of the file passed to the output reader
	 * @param isEchoOff {@link Boolean} Specifies if the script should be executed with echo on or off (setting SET ECHO OFF or SET ECHO ON)
	 * @param isFeedbackOff {@link Boolean} Specifies if the script should be executed with feedback on or off (setting SET FEEDBACK OFF or SET FEEDBACK ON)
	 * @return {@link String} with the output from the execution
	 */
	public String doSqlCmds(List<String> sqlCommands, String conName, String fileName, Boolean isEchoOff, Boolean isFeedbackOff) {
		String oracleHome = env.getOracleHome();
		String oracleSid = env.getOracleSid();
		ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
		String containerName = (conName != null) ? conName : lang.entxt("NONE");
		String fileNam = (fileName !=null ? fileName : lang.entxt("NONE"));

		String startMsg = lang.entxt("ORACLE_HOME") + EQUAL_MSG + oracleHome + SPACE +
			lang.entxt("ORACLE_SID") + EQUAL_MSG + oracleSid + SPACE +
			SQL_COMMAND_MSG + EQUAL_MSG + (sqlCommands.size() > 0 ? sqlCommands.get(0) : lang.entxt("NONE")) + SPACE +
			CONTAINER_MSG + containerName + SPACE +
			lang.entxt("FILENAME") + EQUAL_MSG + fileNam + SPACE +
			lang.entxt("ECHO") + EQUAL_MSG + isEchoOff.toString();

		List<String> runCommand = new ArrayList<>();
		String oracleBin = oracleHome + File.separator + "bin";
		String sqlPlus = oracleBin + File.separator + "sqlplus";

		logger.info(lang.entxt("START"));
		logger.info(lang.entxt("BEGIN") + startMsg);

		// On Windows, sqlplus is started through the command shell with /C.
		if (Constants.IS_WINDOWS) {
			runCommand.add(Constants.WINDOWS_CMD_PTH);
			runCommand.add("/C");
		}

		runCommand.add(sqlPlus);
		// -l makes sqlplus attempt the logon once rather than prompting again on failure. -s
		// silences banners and prompts.
		runCommand.add("-l");

		if (isEchoOff) {
			runCommand.add("-s");
		}

		runCommand.add (userNamePwd + " as sysdba");

		logger.info(lang.entxt("BEGIN") + SQL_START_SQLPLUS_MSG);
		Process process = executeProcess.startProcess(runCommand);

		if (process != null) {
			String processMsg = process.toString();
			logger.info(lang.entxt("END") + SQL_START_SQLPLUS_MSG + SPACE +
				processMsg);

				logger.info(lang.entxt("BEGIN") + SQL_EXECUTE_MSG);
				String sqlRetBuffer = executeSql(conName, process, sqlCommands, fileName, isEchoOff, isFeedbackOff);
				logger.info(lang.entxt("END") + SQL_EXECUTE_MSG);
				logger.info(lang.entxt("BEGIN") + lang.entxt("EXIT_SQLPROC"));
				// The process is destroyed once its output has been read. The return value is null
				// only when sqlplus could not be started.
				process.destroy();
				logger.info(lang.entxt("END") + lang.entxt("EXIT_SQLPROC"));
				logger.info(lang.entxt("END") + startMsg);
				logger.info(lang.entxt("STOP"));
				return(sqlRetBuffer);

		} else {
			logger.error(SQL_PROCESS_FAILEDEN, 
							SQL_PROCESS_FAILEDLOC);
		}
		return(null);
	}

	public ExecutionEnv getEnv() {
		return env;
	}

	/**
	 * This destroys the processes of all quickSQL calls still waiting. Each waiting call then
	 * unregisters its client itself.
	 */
	public void stopAllSql() {
		sqlClients.forEach(SQLClient::stopProcess);
	}

	/**
	 * Returns everything after the first occurrence of the marker followed by NEW_LINE. For
	 * "banner\nMARKER\nrow1\n" it returns "row1\n". Unlike the list variant, a missing marker
	 * returns the whole buffer unchanged.
	 */
	private String filterResult(StringBuffer buffer, String sqlCommands) {
		logger.debug(lang.entxt("SQLCLIENT.ORIGINAL_RESULT", sqlCommands, buffer.toString()));

		final String searchStr = outputMarker + NEW_LINE;

		int markerIdx = buffer.indexOf(searchStr);

		if (markerIdx == -1) {
			return(buffer.toString());
		} else {
			int startIdx = markerIdx + searchStr.length();
			String filteredOutput = buffer.substring(0, startIdx);
			String actualOutput = buffer.substring(startIdx);
			logger.debug(lang.entxt("SQLCLIENT.RESULT_FILTER", filteredOutput));
			logger.debug(lang.entxt("SQLCLIENT.RETURNED_RESULT", actualOutput));
			return(actualOutput);
		}
	}

	/**
	 * Drops every line up to and including the first line that is exactly the marker. For ["SQL>
	 * x", "AutoUpgrade###login.sql DONE###AutoUpgrade", "r1", "r2"] it counts to 2 and returns
	 * ["r1", "r2"]. If the marker never appears, the count reaches the list size and the result is
	 * empty, not the raw output. The returned list is a view backed by origRet.
	 */
	private List<String> filterResult(List<String> origRet, String sqlCommands) {
		logger.debug(lang.entxt("SQLCLIENT.ORIGINAL_RESULT", sqlCommands, origRet.toString()));

		// The pattern is anchored on both ends, so the match depends on SQLClient.run trimming
		// each line first. Padding around the marker would otherwise make it miss.
		Pattern pat = Pattern.compile("^" + outputMarker + "$");
		int startIdx = 0;

		for (String line : origRet) {
			startIdx++;
			logger.debug(lang.entxt("SQLCLIENT.RESULT_FILTER", line));

			if (pat.matcher(line).find()) break;
		}

		List<String> retValue = origRet.subList(startIdx, origRet.size());
		logger.debug(lang.entxt("SQLCLIENT.RETURNED_RESULT", retValue));

		return retValue;
	}

	private class SQLClient implements Runnable {

		private final String conName;
		private final UpgradeConfig uc;
		private final ExecutionEnv env;
		private final String query;
		private Process process = null;
		private Thread stdoutWinThread = null;

		private boolean cleanExecution = false;

		private final List<String> result = new ArrayList<>();
		private List<String> filteredResult = Collections.emptyList();
		private String error = null;

		private String errorPrefix = null;
		private int errorNumber = 0;
		private final String conNameLog;
		private final boolean serveroutput;
		private final boolean logError;

		SQLClient(ExecutionEnv env, String conName, UpgradeConfig uc, String query, boolean serveroutput, boolean logError) {
			this.env = env;
			this.uc = uc;
			this.query = query;
			this.serveroutput = serveroutput;
			this.logError = logError;

			/*
				Only change container for the TARGET CDB environment or a CDB
			 */
			this.conName = ((env.getSelectDB() == ExecutionEnv.SelectDB.TARGET_CDB) || uc.isCdb()) ? conName : null;

			// A null container is checked as CDB$ROOT. conNameLog is only used in messages: the
			// PDB name for a non-root container of a CDB, otherwise the SID.
			if (uc.isCdb() && !uc.isContainerRoot((conName != null) ? conName : "CDB$ROOT")) {
				conNameLog = conName; // when call from target cdb and for real pdbs
			} else {
				conNameLog = env.getOracleSid(); // when call from target database and not cdb
			}
		}

		@Override
		public void run() {
			ExecuteProcess sql = new ExecuteProcess(env, logger);
			String oracleBin = env.getOracleHome() + File.separator + "bin";
			String sqlPlus = oracleBin + File.separator + "sqlplus";

			List<String> sqlplusCmd = Arrays.asList(sqlPlus,
					"-silent",
					userNamePwd,
					"as",
					"sysdba");

			String style = DEFAULT_STYLE + (serveroutput ? SERVEROUTPUT_ON : "") + ";";

			try {
				process = sql.startSqlPlusProcess(uc, conName, sqlplusCmd);

				PrintWriter pwStdin = new PrintWriter(process.getOutputStream());

				logger.debug(style);
				pwStdin.println(style);
				
				logger.debug("prompt " + outputMarker);
				pwStdin.println("prompt " + outputMarker);
				
				logger.info(lang.entxt("ES_EXECUTING_SQL", query, env.getOracleSid(), conName));
				pwStdin.println(query);
				// Closing stdin ends sqlplus's input, so it exits after the query without an
				// explicit exit. Without it, readLine below would block.
				pwStdin.close();

				BufferedReader br;

				// On Windows, stdout is drained completely by a reader thread before parsing.
				// stopProcess interrupts that thread if it is still alive.
				if (Constants.IS_WINDOWS) {
					StringBuffer stdoutBuffer = new StringBuffer();
					stdoutWinThread = ReadInputStream.asynchronousRead(process.getInputStream(), stdoutBuffer, null, logger);

					stdoutWinThread.join();

					br = new BufferedReader(new StringReader(stdoutBuffer.toString()));
				} else {
					InputStream stdout = process.getInputStream();
					br = new BufferedReader(new InputStreamReader(stdout));
				}

				String line;
				logger.debug(lang.entxt("ES_READING_STDOUT"));
				while ((line = br.readLine()) != null) {
					// Lines are trimmed and blank lines dropped, so the result never holds empty
					// strings.
					line = line.trim();
					if (!line.equals("")) {
						logger.debug("Reading line [" + line + "]");
						result.add(line);
					}
				}

				logger.debug(lang.entxt("ES_WAITING"));
				process.waitFor();
				br.close();
			} catch (IOException e) {
				// sqlplus could not run, so the query failed even though no error line was read
				error = lang.entxt("SQLCLIENT.IOEXCEPTION", conNameLog, query);
				if (logError) {
					String msgeng = lang.entxt("SQLCLIENT.IOEXCEPTION", conNameLog, query);
					String msgloc = lang.txt("SQLCLIENT.IOEXCEPTION", conNameLog, query);
					logger.error(msgeng, e, msgloc);
				} else {
					logger.info(lang.entxt("SQLCLIENT.IOEXCEPTION_INFO", conNameLog, query));
				}
			} catch (InterruptedException e) {
				if (logError) {
					String msgeng = lang.entxt("SQLCLIENT.INTERRUPTEDEXCEPTION", conNameLog, query);
					String msgloc = lang.txt("SQLCLIENT.INTERRUPTEDEXCEPTION", conNameLog, query);
					logger.warn(msgeng, e, msgloc);
				} else {
					logger.info(lang.entxt("SQLCLIENT.INTERRUPTEDEXCEPTION_INFO", conNameLog, query));
				}
				Thread.currentThread().interrupt();
			} finally {
				stopProcess();
			}

			filteredResult = filterResult(result, query);

			// Only the filtered output is scanned, so error text printed before the marker is
			// never reported. The first matching line decides the prefix and number.
			for (String line : filteredResult) {
				Matcher matcher = COMMON_ERRORS.matcher(line);
				if (!matcher.find()) continue;

				if (logError) {
					error = lang.entxt("SQLCLIENT.SQLEXCEPTION", query, Utilities.list2text(filteredResult), conNameLog);
				} else {
					error = lang.entxt("SQLCLIENT.SQLEXCEPTION_NO_ORA", query, conNameLog, sanitizeError(line));
				}
				errorPrefix = matcher.group(3);
				// Warning lines have no number, so they report 0 and a null prefix. For
				// "ORA-00942" the leading zeros are dropped and the number becomes 942.
				errorNumber = matcher.group(4) != null ? Integer.parseInt(matcher.group(4)) : 0;

				logger.info(error);
				break; // Only the first error is reported
			}

			// This is set only after the whole run finishes. While the thread is still working,
			// wasExecutionFine stays false.
			cleanExecution = error == null;
		}

		void stopProcess() {
			if (process != null) {
				// A process still alive at this point did not finish on its own. Its error text is
				// set before it is destroyed.
				if (process.isAlive()) {
					error = lang.entxt("SQLCLIENT.QUICKSQL.ABORTING");
				}
				process.destroy();
			}

			if (stdoutWinThread != null && stdoutWinThread.isAlive()) {
				stdoutWinThread.interrupt();
			}
		}

		List<String> getResult() {
			return filteredResult;
		}

		boolean wasExecutionFine() {
			return cleanExecution;
		}

		public String getError() {
			return error;
		}

		/**
		 * For the ORA-00942 line this returns "[00942] table or view does not exist". Group 5
		 * keeps the space that follows the colon.
		 */
		private String sanitizeError(String lineWithError) {
			final Matcher m = COMMON_ERRORS.matcher(lineWithError);
			if (m.matches()) {
				return "[" + m.group(4) + "]" + m.group(5);
			}

			return lineWithError;
		}
	}
}
