/*
 * Scans SQL spool output, given as a string or a file, line by line and grades each line against
 * error patterns, returning the worst grade found. checkBuf and checkFile feed lines to
 * checkForErrors, keep the highest status and stop at the first line graded COM_ERROR or
 * FATAL_ERROR. For a warning, checkForErrors only logs it. For an SQL error, it logs the line with
 * detail from getOracleError, writes a JSON status record through ManageStatus when one is set,
 * and then grades the line. isLineOkay pairs each pattern with the shared ignore pattern, which
 * clears any line it matches.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.ErrConstants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Class used to parse a generated file for errors.
 * <p/>
 * The parser will use statically defined errors and reason List
 *
 */
public class CheckForErrors
{
    private final Language lang = Language.getInstance();
    private final String  oracleHome;
    private final String  dbName;
    private final ExecuteProcess executeProcess;
    private final ManageStatus manageStatus;

    private final String moduleName;
    /**
     * Anchored with ^, so only lines starting with ORA-00600 or ORA-07445 are fatal; such a code
     * later in a line does not count.
     */
    private final String FATAL_ERRORS = "^ORA-00600|^ORA-07445";
    private final UpgLogger logger;

    /**
     * Built once per instance from English text; checkBuf logs one of these for an empty,
     * erroneous or clean buffer.
     */
    private final String  BUF_NULL_MSG  = lang.entxt("CHECKING_BUFFER") + " " +
                                          lang.entxt("BUFFER_NULL");
    private final String  BUF_ERROR_MSG = lang.entxt("CHECKING_BUFFER") + " " +
                                          lang.entxt("BUFFER_ERRORS");
    private final String  BUF_OKAY_MSG  = lang.entxt("CHECKING_BUFFER") + " " +
                                          lang.entxt("BUFFER_OKAY");

    // sql errors which need not force a stop
    private Pattern gptnSqlError;

    // sql errors which force a stop
    private Pattern gptnStopError;

    // fatal internal errors
    private Pattern gptnFatalError;

    // errors to ignore
    private Pattern gptnIgnoreError;

    // warnings which need not force a stop
    private Pattern gptnWarning;

    // return values
    public final int SUCCESS    = 0;
    /**
     * Statuses rise with severity from SUCCESS 0 to FATAL_ERROR 3, and both scanning loops rely on
     * that order by keeping the largest value seen.
     */
    public final int ERROR      = 1;
    public final int COM_ERROR  = 2;
    public final int FATAL_ERROR  = 3;

    /**
     * constructor constructs the SQL errors present list
     *
     */
    public CheckForErrors(String oracleHome,
                          String oracleSid, UpgLogger logger, String dbName, ManageStatus manageStatus, String moduleName)
    {
        this.gptnSqlError    = ErrConstants.SQL_ERRORS.getRegex();
        this.gptnStopError   = ErrConstants.STOP_ERRORS.getRegex();
        this.gptnFatalError  = Pattern.compile(FATAL_ERRORS);
        this.gptnIgnoreError = ErrConstants.IGNORE_ERRORS.getRegex();
        this.gptnWarning     = ErrConstants.WARNINGS.getRegex();
        this.logger = logger;
        this.oracleHome   = oracleHome;
        // The dbName field is taken from the oracleSid argument while the dbName parameter is not
        // stored; this value labels messages and status records.
        this.dbName  	  = oracleSid;
        this.manageStatus = manageStatus;
		// Built once from oracleHome and reused for every oerr call.
		this.executeProcess = new ExecuteProcess(ExecutionEnv.getOracleHomeOnlyEnv(oracleHome), this.logger);
        this.moduleName = moduleName;
    }
    /**
     * Get Oracle Error
     * @param line a line
     */

    private String getOracleError(String line)
    {
        // Returns a single space on Windows or when the line has no PREFIX-NNNNN: code, so those
        // cases give a placeholder detail rather than null.
        logger.info(lang.entxt("START"));
        if (Constants.IS_WINDOWS)
        {
            return " ";

        }
        // Use the oracle error number to get the explanation
		Pattern oraPattern  = Pattern.compile("^(...)-(\\d{5}):");
		Matcher oraMatcher  = oraPattern.matcher(line);
		if (!oraMatcher.find())
		{
			logger.info(lang.entxt("END"));
			return " ";
		}
		else
		{
			String errorPrefix= oraMatcher.group(1);
			String errorNumber= oraMatcher.group(2);
			List<String> runCommand = new ArrayList<>();
			runCommand.add(this.oracleHome + File.separator + "bin"+ File.separator + "oerr");
			runCommand.add(errorPrefix);
			runCommand.add(errorNumber);
	        logger.info(lang.entxt("BEGIN") + runCommand.get(0));
	        // Called once per flagged line, so a line that is both a warning and an SQL error runs
	        // oerr twice; its raw output goes into the messages as detail.
	        ExecuteProcess.ProcessResult pResult=this.executeProcess.doCmds(runCommand, null, null);
	        logger.info(lang.entxt("END") +  runCommand.get(0));
	        logger.info(lang.entxt("END"));

			return pResult.getRawOutput();
		}
    }
    /**
     * checks buffer for errors
     *
     * @param buffer SQL spooled output
     * @return error status
     */
    public int checkBuf(String buffer)
    {
        // No container name, so messages show only the database label.
        return this.checkBuf(null, buffer);
    }

    /**
     * checks buffer for errors
     *
     * @param conName container name
     * @param buffer SQL spooled output
     * @return error status
     */
    public int checkBuf(String conName, String buffer)
    {
        // retstatus holds the worst status so far and idx the 1-based line number used in
        // messages.
        int    retstatus = SUCCESS;
        int    status    = SUCCESS;
        int    idx       = 1;

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("CHECKING_BUFFER"));

        // A null or empty buffer returns SUCCESS; only the null message is logged, with no STOP
        // line.
        if ((buffer == null) || (buffer.length() == 0))
        {
            logger.info(lang.entxt("END") + BUF_NULL_MSG);
        }
        else
        {
            // split treats Constants.NEW_LINE as a regular expression.
            String[] lines = buffer.split(Constants.NEW_LINE);

            for (String line : lines)
            {
                status = this.checkForErrors(conName, line, "Buffer", idx);

                if (retstatus < status)
                {
                    retstatus = status;
                }

                if ((status != SUCCESS) && (status != ERROR))
                {
                    break;
                }

                ++idx;
            }

            String msg = BUF_ERROR_MSG;

            if (retstatus == SUCCESS)
            {
                msg = BUF_OKAY_MSG;
            }

            logger.info(lang.entxt("END") + msg);
            logger.info(lang.entxt("STOP"));
        }

        return retstatus;
    }

    /**
     * method acts an interface for checking file for errors
     *
     * @param fileName to parse
     * @return File parse status
     */
    public int checkFile(String fileName)
    {
        return this.checkFile(null, fileName);
    } // checkFile

    /**
     * method acts an interface for checking file for errors
     *
     * @param conName container name
     * @param fileName to parse
     * @return File parse status
     */
    public int checkFile(String conName, String fileName)
    {
        int               status      = SUCCESS;
        int               retstatus   = SUCCESS;
        int               lineCounter = 1;

        logger.info(lang.entxt("START"));

        // A null file name means nothing to check, so SUCCESS is returned.
        if (fileName == null)
        {
            logger.info(lang.entxt("FILE_NULL", fileName));
            logger.info(lang.entxt("STOP"));

            return retstatus;
        }

        logger.info(lang.entxt("BEGIN") + lang.entxt("CHECKING_FILE", fileName));
        logger.info(lang.entxt("BEGIN") + lang.entxt("OPENING_FILE", fileName));

        // try-with-resources closes the reader; the loop mirrors checkBuf's, with lineCounter as
        // the 1-based line number.
        try (BufferedReader br = new BufferedReader(new FileReader(fileName)))
        {
            logger.info(lang.entxt("BEGIN") + lang.entxt("READING_FILE", fileName));

            String line = "";

            while ((line = br.readLine()) != null)
            {
                status = this.checkForErrors(conName, line, fileName, lineCounter);

                if (retstatus < status)
                {
                    retstatus = status;
                }

                if ((status != SUCCESS) && (status != ERROR))
                {
                    break;
                }

                ++lineCounter;
            }

            logger.info(lang.entxt("END") + lang.entxt("READING_FILE", fileName));
        }
        catch (FileNotFoundException e)
        {
            // A missing or unreadable file is graded ERROR, not a stop status.
            retstatus = ERROR;

            String msgeng = lang.entxt("FILENAME_NOT_FOUND") + " " + e.getMessage();
            String msgloc = lang.txt("FILENAME_NOT_FOUND");

            logger.error(msgeng, e, msgloc);
        }
        catch (IOException e)
        {
            retstatus = ERROR;

            String msgeng = lang.entxt("IOEXCEPTION_ERROR") + " " + fileName + " " + e.getMessage();
            String msgloc = lang.txt("IOEXCEPTION_ERROR") + " " + fileName;

            logger.error(msgeng, e, msgloc);
        }
        finally
        {
            logger.info(lang.entxt("END") + lang.entxt("OPENING_FILE", fileName));
        }

        String message;

        if (retstatus == SUCCESS)
        {
            message = lang.entxt("FILE_OKAY", fileName);
        }
        else
        {
            message = lang.entxt("FILE_ERRORS", fileName);
        }

        logger.info(lang.entxt("END") + message);
        logger.info(lang.entxt("STOP"));

        return retstatus;
    } // checkFile

    /**
     * method checks for errors
     *
     * @param conName container name
     * @param line line to parse
     * @param fileName name of file being parsed
     * @param lineCounter counter of lines contained in a file
     * @return checking status
     */
    private int checkForErrors(String conName, String line, String fileName, int lineCounter)
    {
        // Label for messages: dbName or None, plus the container when it is not empty, e.g. ORCL
        // and PDB1 give ORCL-PDB1.
        String  dbDisplayName = (dbName != null) ? dbName : "None";
        if (conName != null && !conName.equals(""))
        {
            dbDisplayName = dbDisplayName + "-" + conName;
        }

        boolean isOkay = true;
        String  msgeng = null;
        String  msgloc = null;
        String  msg    = null;
        String  infoloc = null;
        boolean  executionError = false;
		String 	errorMessage="";


        /**
         *** check for warnings first
         **/
		isOkay = isLineOkay(line,gptnWarning,gptnIgnoreError);
		// A warning is only logged and never changes the return value; the same line is still
		// tested as an SQL error below.
		if (!isOkay)
		{
			msg = lang.entxt("AT_LINE_WARNING", Integer.toString(lineCounter), fileName);
			infoloc = getOracleError(line);
			msgeng = lang.entxt("DBNAME_QUALIFIED", dbDisplayName) + lang.entxt("CAUSE", msg) +
					 lang.entxt("REASON", line) + lang.entxt("ACTION", lang.entxt("MANUAL")) +
					 lang.entxt("DETAIL_INFO", infoloc);
			msg = lang.txt("AT_LINE", Integer.toString(lineCounter), fileName);
			msgloc = lang.txt("DBNAME_QUALIFIED", dbDisplayName) + lang.txt("CAUSE", msg) +
					 lang.txt("REASON", line) + lang.txt("ACTION", lang.txt("MANUAL")) +
					 lang.txt("DETAIL_INFO", infoloc);
            logger.warn(msgeng, msgloc);
        }
        /**
         *** SQL Error checking will not throw an exception
         **/

        isOkay = isLineOkay(line,gptnSqlError,gptnIgnoreError);
		// Lines that do not match the SQL error pattern return SUCCESS here, so the stop and fatal
		// patterns are only tested on lines that already match it.
		if (isOkay)
		{
			return SUCCESS;
		}
		msg = lang.entxt("AT_LINE", Integer.toString(lineCounter), fileName);
		infoloc = getOracleError(line);
		msgeng = lang.entxt("DBNAME_QUALIFIED", dbDisplayName) + lang.entxt("CAUSE", msg) +
				 lang.entxt("REASON", line) + lang.entxt("ACTION", lang.entxt("MANUAL")) +
				 lang.entxt("DETAIL_INFO", infoloc);
		// msg now holds the localized AT_LINE text, and that text is what the JSON status record
		// receives.
		msg = lang.txt("AT_LINE", Integer.toString(lineCounter), fileName);
		msgloc = lang.txt("DBNAME_QUALIFIED", dbDisplayName) + lang.txt("CAUSE", msg) +
				 lang.txt("REASON", line) + lang.txt("ACTION", lang.txt("MANUAL")) +
				 lang.txt("DETAIL_INFO", infoloc);
        logger.error(msgeng, msgloc);
        try {
        	// The record is written with status ERROR whatever grade the line receives below, and
        	// with executionError false and an empty errorMessage on every call.
        	if (this.manageStatus != null){
        		this.manageStatus.writeJsonStatus(this.dbName, this.moduleName, ERROR, msg, line, lang.txt("MANUAL"), infoloc, executionError, errorMessage);
        	}

		}
		catch (UpgException e)
		{
			// A failed status write is logged as a warning and grading goes on.
			msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
			msgloc = lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
			logger.warn(msgeng,e, msgloc);
		}


        // Stop errors are tested before fatal ones, so a line matching both returns COM_ERROR.
        isOkay = isLineOkay(line,gptnStopError,gptnIgnoreError);
        if (!isOkay)
        {
        	return COM_ERROR;
		}
        isOkay = isLineOkay(line,gptnFatalError,gptnIgnoreError);
        if (!isOkay)
        {
        	return FATAL_ERROR;
		}

        return ERROR;
	}
    /**
     * A line fails only when the error pattern is found and the ignore pattern is not; find
     * searches the whole line unless a pattern is anchored, so the ignore pattern can clear a line
     * by matching any part of it.
     */
    private boolean isLineOkay(String line, Pattern ptnError, Pattern ptnIgnoreError )
    {
        boolean  isOkay = true;
        Matcher  error  = ptnError.matcher(line);

        if (error.find())
        {
            Matcher ignoreError = ptnIgnoreError.matcher(line);
            if (!ignoreError.find())
            {
            		isOkay = false;
            }
        }
        return isOkay;
    }


} // CheckForErrors
