package oracle.upgrade.commons.processes;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Class to deal with processes.
 */
public class ExecuteProcess {
  private static final Language lang = Language.getInstance();
  public class ProcessResult {
    
    private String outputStr;
    private final int errorCode;
    
    private final static int SUCCESS = 0;

    private ProcessResult(final String outputStr, final int errorCode) {
      // Null output is stored as "", so trim and the empty checks never see null.
      this.outputStr = outputStr != null ? outputStr : "";
      this.errorCode = errorCode;
    }
  
    public String getRawOutput() {
      return outputStr;
    }
  
    public String getLoggedOutput() {
      // entxt gives the English text and txt the localized text. Both are used only when the
      // output is blank.
      return (!hadNoOutput() ? outputStr : lang.entxt("EMPTY_RESULT"));
    }
  
    public String getLoggedLocalOutput() {
      return (!hadNoOutput() ? outputStr : lang.txt("EMPTY_RESULT"));
    }
  
    public boolean hadNoOutput() {
      // Output made only of whitespace counts as no output.
      return outputStr.trim().length() == 0;
    }
  
    public int getErrorCode() {
      return errorCode;
    }
    
    public void trimNewLines() {
      // This uses the enclosing instance's line separator as a regex and removes every occurrence
      // before trimming. Example: "A\nB\n" on Linux becomes "AB".
      outputStr = outputStr.replaceAll(NEW_LINE, "").trim();
    }
    
    public boolean wasSuccessful() {
      // Only exit code 0 counts as success. Results that never ran carry -1.
      return getErrorCode() == SUCCESS;
    }
 
  }

  private final String OS_NAME = System.getProperty("os.name").toLowerCase();
  private final String NEW_LINE = System.getProperty("line.separator");
  
  private final ExecutionEnv env;
  private final UpgLogger logger;
  /**
   * A synchronized wrapper is used because doCmds adds to the list without holding the object
   * lock, while removal happens under it.
   */
  private final List<Process> processList = Collections.synchronizedList(new ArrayList<>());

  /**
   * These static messages are built once at class load. That only works because lang is declared
   * above them, since static initializers run in textual order.
   */
  private static final String EXECUTING_CMDS_MSG = lang.entxt("EXECUTING_CMDS") + " " + lang.entxt("COMMANDS");
  private static final String SQL_COMMAND_MSG = lang.entxt("SQL_COMMAND") + " " + lang.entxt("COMMAND");
  private static final String VALIDATE_CMD_MSG = lang.entxt("VALIDATING") + " " + lang.entxt("COMMAND");
  private static final String CALLING_REDIRECT_MSG = lang.entxt("PROCESSBUILDER") + lang.entxt("REDIRECTERRSTREAM");
  private static final String SETTING_ENVIRONMENT_MSG = lang.entxt("SETTING") + " " + lang.entxt("ORACLE_ENV");
  private static final String SQL_SENDING_MSG = lang.entxt("SENDING") + " " + SQL_COMMAND_MSG + ":" + " ";
  private static final String SENDING_COMMAND_MSG = lang.entxt("SENDING") + " " + lang.entxt("COMMANDS");

  /**
   * This is the Constructor for this class. It sets the environment the
   * processes will run in.
   * @param env the ExecutionEnv object which holds the environment variables for
   * processes to run in.
   * @param logger an UpgLogger object to handle I/O process errors and logging
   * messages.
   */
  public ExecuteProcess(final ExecutionEnv env, final UpgLogger logger) {
    this.logger = logger;
    this.env = env;
  }


  /**
   * Start the process using the list of strings provided in runCommand. The first
   * element of runCommand is the run command such as sqlplus.
   * @param runCommand A list of Strings where the first element is the run command
   * such as sqlplus.
   * @return A Process object representing the process that was started. Returns null in all
   * error conditions.
   */
  public Process startProcess(final List<String> runCommand) {
    final String oracleHome = this.env.getOracleHome();
    // Example: an Oracle home of /u01/oh gives "/u01/oh/bin" + ":" + the JVM's PATH, so that
    // home's binaries are found first.
    final String oracleBin = oracleHome + File.separator + "bin";
    final String currPath = System.getenv("PATH");
    final String newPath = oracleBin + File.pathSeparator + currPath;
    // runCommand must not be empty, because get(0) throws on an empty list.
    final String command = runCommand.get(0);
    
    this.logger.info(lang.entxt("START"));
    this.logger.info(lang.entxt("BEGIN") + command);
    this.logger.info(lang.entxt("BEGIN") + ExecuteProcess.VALIDATE_CMD_MSG);

    // Relative paths are checked against the JVM's current directory, not against workDir. On
    // Windows the bare name is tried first, then .exe, .cmd and .bat, and the first that exists
    // wins. When doCmds calls this, element 0 is the Windows shell, so it is the shell that gets
    // checked.
    File file = new File(command);
    if (!file.exists() && Constants.IS_WINDOWS) {
      file = new File(command + ".exe");
      if (!file.exists()) {
        file = new File(command + ".cmd");
      }
      if (!file.exists()) {
        file = new File(command + ".bat");
      }
    }
    // Failures are reported by returning null, not by throwing, so every caller must null-check
    // the result.
    if (!file.exists()) {
      final String msgeng = lang.entxt("INVALID_COMMAND",command);
      final String msgloc = lang.txt("INVALID_COMMAND",command);
      this.logger.warn(msgeng, msgloc);
      return null;
    }
    
    if (!file.canExecute()) {
      this.logger.warn(lang.entxt("COMMAND_UNABLE_EXECUTE",command),lang.txt("COMMAND_UNABLE_EXECUTE",command));
      return null;
    }
    this.logger.info(lang.entxt("END")+ExecuteProcess.VALIDATE_CMD_MSG);

    final File workDir = new File(this.env.getWorkDir());
    
    this.logger.info(lang.entxt("BEGIN")+lang.entxt("PROCESSBUILDER"));
    final ProcessBuilder processBuilder = new ProcessBuilder(runCommand).directory(workDir);
    this.logger.info(lang.entxt("END")+lang.entxt("PROCESSBUILDER"));
    
    this.logger.info(lang.entxt("BEGIN")+ExecuteProcess.CALLING_REDIRECT_MSG);
    // Merging stderr into stdout lets the single reader in executeCmds drain both streams.
    // Otherwise unread error output could fill its pipe and stall the child.
    processBuilder.redirectErrorStream(true);
    this.logger.info(lang.entxt("END")+ExecuteProcess.CALLING_REDIRECT_MSG);
    
    this.logger.info(lang.entxt("BEGIN")+ExecuteProcess.SETTING_ENVIRONMENT_MSG);
    final Map<String, String> processEnv = processBuilder.environment();
    // The order matters here: PATH and the library variables are put after addEnvToProcess, so
    // they replace any value it set.
    this.env.addEnvToProcess(processEnv, this.logger);
    processEnv.put("PATH", newPath);
    setLibsForSqlplus(processEnv, oracleHome);
    this.logger.info(lang.entxt("END")+ExecuteProcess.SETTING_ENVIRONMENT_MSG);
    
    this.logger.info(lang.entxt("BEGIN")+lang.entxt("CREATE_PROCESS"));
    Process process;
    // If start fails, the IOException is logged and null is returned. The finally block logs the
    // END markers either way.
    try {
      process = processBuilder.start();
    } catch (IOException e) {
      process = null;
      final String msgeng = lang.entxt("IOEXCEPTION_ERROR") + lang.entxt("PROCESS_CREATION_FAILED_MSG") + e.getMessage();
      final String msgloc = lang.txt("IOEXCEPTION_ERROR") + lang.txt("PROCESS_CREATION_FAILED_MSG");
      this.logger.error(msgeng, e, msgloc);
    } finally {
      this.logger.info(lang.entxt("END")+lang.entxt("CREATE_PROCESS"));
      this.logger.info(lang.entxt("END")+command);
      this.logger.info(lang.entxt("STOP"));
    }
    return process;
  }
  
  /**
   * This method is called to start a process to connect to a target NonCDB or PDB.
   * If a container name is given, the session is switched to that container.
   * The Process that is started will be used to run a set of SQL or Plsql commands.
   * @param uc the class that holds all of the details of the Upgrade process.
   * @param conName the Name of the container that will be connected to or null if this is
   * a non-CDB. 
   * @param runCommand A list of Strings that give the run command and its arguments.
   * @return a Process object representing the process that was created.
   * @throws IOException thrown if the call to start the Process or to write to it fails.
   */
  public Process startSqlPlusProcess(UpgradeConfig uc, String conName, List<String> runCommand) throws IOException {
    // Unlike startProcess, this does no executable check and throws IOException instead of
    // returning null.
    String oracleBin = this.env.getOracleHome()+File.separator+"bin";
    
    final String currPath = System.getenv("PATH");
    final String newPath = oracleBin + File.pathSeparator + currPath;
    
    this.logger.info(lang.entxt("BEGIN") + runCommand);
    
    final File workDir = new File(env.getWorkDir());
    final ProcessBuilder processBuilder = new ProcessBuilder(runCommand).directory(workDir);

    processBuilder.redirectErrorStream(true);

    this.logger.info(lang.entxt("BEGIN") + ExecuteProcess.SETTING_ENVIRONMENT_MSG);
    final Map<String, String> processEnv = processBuilder.environment();
    this.env.addEnvToProcess(processEnv, this.logger);
    processEnv.put("PATH", newPath);

    this.logger.debug("PATH=" + newPath);

    setLibsForSqlplus(processEnv, this.env.getOracleHome());

    this.logger.info(lang.entxt("END") + ExecuteProcess.SETTING_ENVIRONMENT_MSG);
    this.logger.info(lang.entxt("BEGIN") + lang.entxt("CREATE_PROCESS"));
    
    Process process = processBuilder.start();
    
    this.logger.info(lang.entxt("END")+lang.entxt("CREATE_PROCESS"));
    
    //
    // Switch containers for a CDB outside the target CDB environment, or for the
    // target PDB inside the target CDB environment.
    //
    boolean validContainerName = conName != null && !conName.trim().equals("");
    // The container is switched only when the name is non-blank and either the environment is not
    // TARGET_CDB and the config is a CDB, or the environment is TARGET_CDB and the name equals the
    // target PDB name.
    boolean sourceOrTargetCDBEnv = this.env.getSelectDB() != ExecutionEnv.SelectDB.TARGET_CDB && uc.isCdb();
    boolean targetCdbEnv = this.env.getSelectDB() == ExecutionEnv.SelectDB.TARGET_CDB && validContainerName && conName.equals(uc.getTargetPdbName());
    boolean switchContainers = validContainerName && (sourceOrTargetCDBEnv || targetCdbEnv);
    if (switchContainers) {
      OutputStream stdin = process.getOutputStream();
      // "_oracle_script" is set to true only around the container switch and set back to false
      // right after. The three statements are written to stdin in this order but not flushed here,
      // and getBytes uses the platform default charset.
      String setOracleScriptTrue = "alter session set \"_oracle_script\"=true;\n";
      stdin.write(setOracleScriptTrue.getBytes());
      // Keep the name inside the quoted identifier and on a single line.
      String safeConName = conName.replaceAll("[\\r\\n]", "").replace("\"", "\"\"");
      String setContainer = "alter session set container=\"" + safeConName + "\";\n";
      stdin.write(setContainer.getBytes());
      String setOracleScriptBack = "alter session set \"_oracle_script\"=false;\n";
      stdin.write(setOracleScriptBack.getBytes());
    }
    return process;
  }
  
  /**
   * Private method that sets the library path variables for processes to run in.
   * @param env The environment to run in
   * @param oracleHome The Oracle home whose libraries are added.
   */
  private void setLibsForSqlplus(final Map<String, String> env, final String oracleHome) {
    // Each library variable starts with the Oracle home's lib directory, followed by the value
    // from the JVM's own environment. A value placed in the map by addEnvToProcess is overwritten,
    // not extended.
    String libpath = "Not Set";
    this.logger.info(lang.entxt("START"));
    if (this.OS_NAME.contains("linux")) {
      if (System.getenv("LD_LIBRARY_PATH") != null) {
        libpath = oracleHome + File.separator + "lib" + File.pathSeparator + System.getenv("LD_LIBRARY_PATH");
        env.put("LD_LIBRARY_PATH", libpath);
      } else {
        libpath = oracleHome + File.separator + "lib";
        env.put("LD_LIBRARY_PATH", libpath);
      }
    } else if (this.OS_NAME.contains("sunos")) {
      // On SunOS the 64-bit variable is changed only if it is already set, while LD_LIBRARY_PATH
      // is always set. libpath, and so the debug log, ends up holding only the last value.
      if (System.getenv("LD_LIBRARY_PATH_64") != null) {
        libpath = oracleHome + File.separator + "lib" + File.pathSeparator + System.getenv("LD_LIBRARY_PATH_64");
        env.put("LD_LIBRARY_PATH_64", libpath);
      }
      if (System.getenv("LD_LIBRARY_PATH") != null) {
        libpath = oracleHome + File.separator + "lib" + File.pathSeparator + System.getenv("LD_LIBRARY_PATH");
        env.put("LD_LIBRARY_PATH", libpath);
      } else {
        libpath = oracleHome + File.separator + "lib";
        env.put("LD_LIBRARY_PATH", libpath);
      }
    } else if (this.OS_NAME.contains("aix")) {
      if (System.getenv("LIBPATH") != null) {
        libpath = oracleHome + File.separator + "lib" + File.pathSeparator + System.getenv("LIBPATH");
        env.put("LIBPATH", libpath);
      } else {
        libpath = oracleHome + File.separator + "lib";
        env.put("LIBPATH", libpath);
      }
    } else {
      // Every other OS name, Windows included, ends up here. lib32 is preferred when that
      // directory exists.
      final String libPth32 = oracleHome + File.separator + "lib32";
      final File file = new File(libPth32);
      if (file.exists()) {
        libpath = libPth32 + (System.getenv("LD_LIBRARY_PATH") != null ? File.pathSeparator + System.getenv("LD_LIBRARY_PATH") : "");
        env.put("LD_LIBRARY_PATH", libpath);
      } else {
        libpath = oracleHome + File.separator + "lib";
        env.put("LD_LIBRARY_PATH", libpath);
      }
    }
    this.logger.debug("LIBRARY_PATH=" + libpath);
    this.logger.info(lang.entxt("STOP"));
  }

  /**
   * Utility to execute a set of SQL or Plsql commands against a target process.
   * @param process the process to run the SQL or Plsql commands on.
   * @param commands the list of SQL or Plsql commands to run on the process.
   * @param fileName The name of the output file to store the results from the process. If null
   * no file will be created and the results will be returned.
   * @return the output of the process, or fileName if the process is null.
   */
  private String executeCmds(final Process process, final List<String> commands, final String fileName) {
    final StringBuffer retResult = new StringBuffer();
    // A non-null commands list must hold at least one element, because get(0) throws otherwise.
    String cmd = commands != null ? commands.get(0) : "None";
    final String processMsg = process != null ? process.toString() : "0";
    final String startMsg = lang.entxt("PROCESS_EQ") + processMsg + " " + lang.entxt("COMMAND") + " " + cmd;
    String msgeng = null;
    String msgloc = null;
    
    this.logger.info(lang.entxt("START"));
    this.logger.info(lang.entxt("BEGIN")+startMsg);
    // With no process, the fileName argument is echoed back instead of output.
    if(process == null){
      msgeng = lang.entxt("INVALID_PROCID");
      msgloc = lang.txt("INVALID_PROCID");
      this.logger.info(msgeng, msgloc);
      this.logger.info(lang.entxt("END")+startMsg);
      this.logger.info(lang.entxt("STOP"));
      return fileName;
    }

    try {
      this.logger.info(lang.entxt("BEGIN")+ExecuteProcess.SENDING_COMMAND_MSG);
      // The output is read from the start, so a child that writes much before all commands are
      // sent never blocks on a full pipe.
      final StringBuffer stdout = new StringBuffer();
      final Thread stdoutThread = ReadInputStream.asynchronousRead(process.getInputStream(), stdout, fileName, this.logger);
      OutputStream outputStream;
      outputStream = process.getOutputStream();
      PrintWriter sqlplusPrintWriter;
      sqlplusPrintWriter = new PrintWriter(outputStream);
      if(commands != null){
        for (int i=0; i < commands.size(); i++) {
          this.logger.info(lang.entxt("BEGIN")+ExecuteProcess.SQL_SENDING_MSG + commands.get(i));
          // NEW_LINE plus println's own separator puts an empty line after every command.
          cmd = commands.get(i) + NEW_LINE;
          sqlplusPrintWriter.println(cmd);
          this.logger.info(lang.entxt("END")+ExecuteProcess.SQL_SENDING_MSG + commands.get(i));
        }
      }
      // This close will flush the output stream, which in this case is going to
      // sqlplus. Potential hazard if new commands are added later on.
      sqlplusPrintWriter.close();
      
      this.logger.info(lang.entxt("END")+ExecuteProcess.SENDING_COMMAND_MSG);
  
      this.logger.info(lang.entxt("BEGIN")+lang.entxt("RETRIEVING_RESULTS"));
      // The reader thread is joined before waitFor, so the whole output is collected before the
      // exit is awaited.
      stdoutThread.join();
      process.waitFor();
      this.logger.info(lang.entxt("END")+lang.entxt("RETRIEVING_RESULTS"));

      this.logger.info(lang.entxt("END")+startMsg);
      
      // Output is appended only after a full wait, so an interrupt makes this return an empty
      // string.
      retResult.append(stdout);
      
    } catch (InterruptedException e) {
      msgeng = lang.entxt("IOEXCEPTION_ERROR") + e.getMessage();
      msgloc = lang.txt("IOEXCEPTION_ERROR");
      this.logger.error(msgeng, e, msgloc);
      Thread.currentThread().interrupt();
    } finally {
      this.logger.info(lang.entxt("STOP"));
    }

    return retResult.toString();
  }

  /**
   * This is the simple method to execute a list of SQL commands or an OS command against a
   * Process. Starting and stopping the process are part of this call.
   * In summary the logic is:
   * <pre>
   * 1. on Windows, prefix the runCommand with the command shell
   * 2. use the runCommand to start the process.
   * 
   * The process is saved in the list of started processes.
   * 
   * 3. use the commands list of SQL commands and run them against the Process [or execute 
   *    the OS command].
   * 4. results are returned in a new ProcessResult object.
   * 5. destroy the process.
   * 6. return the ProcessResult
   * </pre>
   * @param runCommand The list of Strings that denote the command to run and its arguments.
   * @param commands The list of SQL or PLSQL commands to execute against a Process.
   * @param fileName The name of the output file to store the results from the process. If null
   * no file will be created and the results will be returned.
   * @return a ProcessResult object containing the output of the command, and its
   * errorCode.
   */
  public ProcessResult doCmds(final List<String> runCommand, final List<String> commands, final String fileName) {
    return doCmds(runCommand, commands, fileName, false);
  }

  /**
   * Same as doCmds(final List<String> runCommand, final List<String> commands, final String fileName), but
   * can suppress the warning that is logged when the process does not succeed.
   * @param runCommand The list of Strings that denote the command to run and its arguments.
   * @param commands The list of SQL or PLSQL commands to execute against a Process.
   * @param fileName The name of the output file to store the results from the process. If null
   * no file will be created and the results will be returned.
   * @param suppressWarningOnError if true, a failed result is logged as info instead of a warning.
   * @return a ProcessResult object containing the output of the command, and its
   * errorCode.
   */
  public ProcessResult doCmds(final List<String> runCommand, final List<String> commands, final String fileName, boolean suppressWarningOnError) {
    final String fileNam = fileName != null ? fileName : "None";
    // A non-null commands list must be non-empty here as well.
    final String cmd = commands != null ? commands.get(0) : "None";
    final String runCmd = runCommand.toString();
    String msgeng = null;
    String msgloc = null;
    String retBuffer;
    
    final String EQUAL_MSG = "=";
    final String startMsg = lang.entxt("ORACLE_HOME") + EQUAL_MSG + this.env.getOracleHome() + " " + lang.entxt("ORACLE_SID") + EQUAL_MSG + 
                                                        this.env.getOracleSid()  + " " + lang.entxt("RUN_COMMAND") + " " + EQUAL_MSG + 
                                                        runCmd + " " + lang.entxt("COMMAND") + EQUAL_MSG + cmd + " " + lang.entxt("FILENAME") + EQUAL_MSG + fileNam;
    this.logger.info(lang.entxt("START"));
    this.logger.info(lang.entxt("BEGIN")+startMsg);
    
    final List <String> runOsCommand = new ArrayList<>();
    
    // On windows if shell is set we need to tell it to execute and return the result.
    //
    if (Constants.IS_WINDOWS) {
      runOsCommand.add(Constants.WINDOWS_CMD_PTH);
      runOsCommand.add("/C");
    }

    runOsCommand.addAll(runCommand);

    this.logger.info(lang.entxt("BEGIN") + lang.entxt("START_PROCESS"));
    final Process process = startProcess(runOsCommand);

    // A process that never started is not added to processList. It gets the -1 failure result.
    if (process == null) {
      msgeng = lang.entxt("INVALID_PROCID");
      msgloc = lang.txt("INVALID_PROCID");
      this.logger.info(msgeng, msgloc);
      final ProcessResult pResult = newFailedProcessResult(runCommand.get(0));
      this.logger.warn(lang.entxt("PROCESS_RESULT", pResult.getErrorCode(), pResult.getLoggedOutput()));
      return pResult;
    }
    
    // Kept so that destroyAllProcesses can stop it.
    this.processList.add(process);
    
    final String processMsg = process.toString();
    this.logger.info(lang.entxt("END")+lang.entxt("START_PROCESS")+ " " + processMsg);

    this.logger.info(lang.entxt("BEGIN")+ExecuteProcess.EXECUTING_CMDS_MSG);
    retBuffer = executeCmds(process, commands, fileName);
    this.logger.info(lang.entxt("END")+ExecuteProcess.EXECUTING_CMDS_MSG);
    this.logger.info(lang.entxt("END")+startMsg);
    
    // exitValue is read only after executeCmds has waited for the process; one still running
    // after an interrupted wait gets the -1 failure code and is destroyed below.
    final ProcessResult pResult = newProcessResult(retBuffer, process.isAlive() ? -1 : process.exitValue());

    // suppressWarningOnError only lowers the log level. The returned result is the same either
    // way.
    if (!pResult.wasSuccessful() && !suppressWarningOnError)
      this.logger.warn(lang.entxt("PROCESS_RESULT", pResult.getErrorCode(), pResult.getLoggedOutput()));
    else
      this.logger.info(lang.entxt("PROCESS_RESULT", pResult.getErrorCode(), pResult.getLoggedOutput()));
    
    // The process is destroyed after its exit value is captured, and destroyProcess also takes it
    // out of processList.
    destroyProcess(process);
    
    this.logger.info(lang.entxt("STOP"));
    return pResult;
  }

  /**
   * Method to destroy a process and remove it from the list of started processes.
   * @param process The Process to Destroy. Typically a process that was running SQL or PLSQL
   * commands.
   */
  private synchronized void destroyProcess(final Process process){
    this.logger.info(lang.entxt("START"));
    if(process != null){
      this.logger.info(lang.entxt("BEGIN")+lang.entxt("EXIT_PROC"));
      process.destroy();
      this.logger.info(lang.entxt("END")+lang.entxt("EXIT_PROC"));
    }
    this.logger.info(lang.entxt("STOP"));
    // remove runs even when process is null, and it runs after destroy.
    this.processList.remove(process);
  }

  /**
   * Destroys all started Processes.
   */
  public synchronized void destroyAllProcesses(){
    // Iterate over a copy, since destroyProcess removes entries from the list.
    new ArrayList<>(this.processList).forEach(this::destroyProcess);
  }
  
  /**
   * Create a new ProcessResult object by passing in the output String and the error code.
   * @param outputStr The output String from the process.
   * @param errorCode The exit code of the process.
   * @return a new ProcessResults object. This object represents the output of the 
   * process run.
   */
  private ProcessResult newProcessResult(final String outputStr, final int errorCode) {
    return new ProcessResult(outputStr, errorCode);
  }

  /**
   * Create a new ProcessResult object when the process fails.
   * @param processName the name of the command that was not run.
   * @return ProcessResult object that indicates the process failed. The error code in
   * this case is set to -1.
   */
  private ProcessResult newFailedProcessResult(final String processName) {
    // The -1 code makes wasSuccessful false, and the message names the command that did not run.
    return new ProcessResult(lang.entxt("PROCESS_NO_EXECUTION", processName), -1);
  }
}
