package oracle.upgrade.commons.helpers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ReleaseConstants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * This class is a place-holder on useful functions which are not in any other
 * utility classes and are application-level in nature
 *
 */
public final class Utilities {

    /*
     * Cached language instance
     */
    private static final Language lang = Language.getInstance();

    private Utilities() {
        // do nothing
    }

    /**
     * It creates the parent logger's neighbour logger in the parent's logdir,
     * starting them and returning the list
     *
     * @param name
     *            the log name prefix
     * @param uc
     *            the upgrade configuration
     * @param logsBase
     *            the log base dir
     * @param logger
     *            the parent logger
     * @param stage
     *            the stage who calling this
     * @return the list of new launched new loggers
     */
    public static Map<String, UpgLogger> createTmpLoggers(String name, UpgradeConfig uc, String logsBase, UpgLogger logger, Stage stage) {
        final Map<String, UpgLogger> tmpLogs = new HashMap<>();
        final boolean singleLog;
        final String logName;
        final String logId;
        // Only a CDB outside the noncdb20 option gets one logger per container. Everything else
        // gets a single logger.
        if (uc.getDeployOption() != DeployOption.noncdb20 && uc.isCdb()) {
            singleLog = false;
            logName = "N/A";
            logId = "N/A";
        } else {
            singleLog = true;
            // For noncdb20 in a post stage, the single log is named and keyed after the target PDB
            // rather than the SID.
            if (uc.getDeployOption() == DeployOption.noncdb20 && stage.isPost()) {
                logName = name + "_" + uc.getTargetPdbName().replace("$", "_") + ".log";
                logId = uc.getTargetPdbName();
            } else {
                logName = name + "_" + uc.getSID() + ".log";
                logId = uc.getSID();
            }
        }
        if (singleLog) {
            tmpLogs.put(logId, createLogger(logsBase, logName, logger, logId));
            return tmpLogs;
        }
        // Log file names replace "$" with "_" and are lowercased in createLogger, so CDB$ROOT
        // writes to "<name>_cdb_root.log". Map keys keep the original container names.
        final String lName = name + "_" + "CDB$ROOT".replace("$", "_") + ".log";
        tmpLogs.put("CDB$ROOT", createLogger(logsBase, lName, logger, "CDB$ROOT"));
        for (final String conName : uc.getPdbNamesList()) {
            final String lNamePdb = name + "_" + conName.replace("$", "_") + ".log";
            tmpLogs.put(conName, createLogger(logsBase, lNamePdb, logger, conName));
        }
        return tmpLogs;
    }

    private static UpgLogger createLogger(String logsBase, String logName, UpgLogger parentLogger, String conName) {
        // The child logger shares the parent's local and incident loggers and its debug setting.
        // It writes in logsBase under the lowercased name.
        final UpgLogger logger = new UpgLoggerBuilder(
                logsBase).newAppender(logName.toLowerCase())
                    .shareLocalLoggers(parentLogger)
                    .shareIncidentLoggers(parentLogger)
                    .debug(parentLogger.isDebug())
                    .create();
        logger.info(lang.entxt("DBUI_STARTING_LOG", conName));
        return logger;
    }

    /**
     * Stops all temporary loggers properly
     */
    public static void cleanUpTempLoggers(Map<String, UpgLogger> tmpLogs) {
        // Every logger in the map is stopped. The map itself is left unchanged.
        for (String key : tmpLogs.keySet()) {
            final UpgLogger tmp = tmpLogs.get(key);
            tmp.stopStageLogger();
        }
    }

    /**
     * Returns the path to CMD.EXE if we are running under a Windows system.
     * Otherwise it returns an empty string
     *
     * @return the fullpath to CMD.EXE if it is running on Microsoft Windows
     */
    public static String getWindowsCmd() {
        String retValue = ""; // CMD.EXE full path
        int exitValue = 0;
        if (!Constants.IS_WINDOWS) {
            return retValue;
        }
        try {
            // Only the first line printed by where.exe is used. readLine gives null when nothing
            // was printed.
            final String[] cmdArray = {"where.exe", "cmd.exe"};
            final Process pr = Runtime.getRuntime().exec(cmdArray, null);
            try (
                    final BufferedReader br
                    = new BufferedReader(
                            new InputStreamReader(pr.getInputStream())
                    )) {
                retValue = br.readLine();
                exitValue = pr.waitFor();
                pr.destroy();
            } catch (IOException ioe) {
                exitValue = 1;
                retValue = ioe.getMessage();
            }
        } catch (Exception e) {
            exitValue = 1;
            retValue = e.getMessage();
        } finally {
            // This runs after the catch blocks. On any failure the result is "CMD.EXE " plus the
            // error text, not an empty string, so callers cannot rely on emptiness to detect
            // failure.
            if (exitValue != 0) {
                retValue = "CMD.EXE " + retValue;
            }
        }
        return retValue;
    }
    
    /**
     * Convert a list of strings to text (adding a new line character at the end
     * of each element)
     *
     * @param lines the input string arrays
     * @return the text
     */
    public static String list2text(List<String> lines) {
        StringBuilder result = new StringBuilder();
        for (final String t : lines) {
            // Every element, including the last, is followed by a line separator. An empty list
            // gives "".
            result.append(t).append(Constants.NEW_LINE);
        }
        return result.toString();
    }
    
    /**
     * Format a java exception into a human readable form.
     *
     * @param t the source exception
     * @return a simple readable solution
     */
    public static String formatTrace(Throwable t) {
        final StringBuilder sb = new StringBuilder(
                "Exception: " + t.getClass().getSimpleName() + Constants.NEW_LINE);
        // The message line is added only when the message is not null. The stack trace that
        // follows repeats the class and message.
        if (t.getMessage() != null) {
            sb.append("Err message: ").append(t.getMessage()).append(Constants.NEW_LINE);
        }
        final StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        return sb.append(trace.toString()).toString();
    }

    /**
     * Normalizes a version to exactly points + 1 dot separated fields. Missing
     * fields are filled with 0s, extra fields are dropped. A null version is
     * treated as 0.
     *
     * @param version
     *            the version
     * @param points
     *            the expected number of dots
     * @return the new version with the requested number of dots
     */
    public static String convert_version_to_n_dots(String version, int points) {
        String version_with_dot = version;
        if (version_with_dot == null) {
            version_with_dot = "0.";
        }
        if (!version_with_dot.endsWith(".")) {
            version_with_dot += ".";
        }
        // A trailing dot is appended first, and split drops trailing empty fields, so the dot adds
        // no extra field.
        final String[] parts = version_with_dot.split("\\.");
        final StringBuilder result = new StringBuilder();
        int idx = 0;
        // Copies at most points + 1 existing fields. The next loop pads with zeros up to that
        // count.
        for(; idx<=points && idx< parts.length; ++idx){
            result.append(parts[idx]).append(".");
        }
        for(; idx<=points; ++idx){
            result.append("0.");
        }
        // The regex "." matches any character. When points is at least 0 the last character is
        // always the appended dot, so only that dot is removed. With a negative points the result
        // is empty.
        return result.toString().replaceFirst(".$","");
    }

    /**
     * Compare two given versions (dots separated)
     *
     * @param versionA
     *            the first version to compare
     * @param versionB
     *            the second version to compare
     * @return -1 if a < b, 0 if both are equals and 1 if a > b
     */
    public static int cmpVersions(String versionA, String versionB){
        if(versionA == null || versionB == null) {
            throw new IllegalArgumentException("Versions can not be null");
        }
        // Both lists are padded with "0" to equal length, so "18" and "18.0.0" compare as equal.
        // The do-while runs exactly dif times, because dif is at least 1 when it is entered.
        final List<String> a = new ArrayList<>(Arrays.asList(versionA.split("\\.")));
        final List<String> b = new ArrayList<>(Arrays.asList(versionB.split("\\.")));
        int dif;
        if (a.size() > b.size()) {
            dif = a.size()-b.size();
            do {
                b.add("0");
            } while (--dif > 0);
        } else if (b.size() > a.size()) {
            dif = b.size()-a.size();
            do {
                a.add("0");
            } while (--dif > 0);
        }
        for (int i = 0; i < a.size(); ++i) {
            // Fields are compared as numbers, so "12.10" is greater than "12.9". A non-numeric
            // field such as "12c" throws NumberFormatException.
            final int a1 = Integer.parseInt(a.get(i));
            final int b1 = Integer.parseInt(b.get(i));
            if (a1 > b1) {
                return 1;
            } else if (a1 < b1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Compare two given versions (dots separated)
     *
     * @param versionA
     *            the first version to compare
     * @param versionB
     *            the second Version object to compare
     * @return -1 if a < b, 0 if both are equals and 1 if a > b
     */
    public static int cmpVersions(Version versionA, String versionB){
        return cmpVersions(versionA.val(), versionB);
    }

    /**
     * Compare two given versions (dots separated)
     *
     * @param versionA
     *            the first version to compare
     * @param versionB
     *            the second Version object to compare
     * @return -1 if a < b, 0 if both are equals and 1 if a > b
     */
    public static int cmpVersions(String versionA, Version versionB){
        return cmpVersions(versionA, versionB.val());
    }

    /**
     * Compare two given Version objects
     *
     * @param versionA
     *            the first version to compare
     * @param versionB
     *            the second version to compare
     * @return -1 if a < b, 0 if both are equals and 1 if a > b
     */
    public static int cmpVersions(Version versionA, Version versionB){
        return cmpVersions(versionA.val(), versionB.val());
    }

    /**
     * Compare two given versions (dots separated) and force both to have a specific number of dots
     *
     * @param versionA
     *            the first version to compare
     * @param versionB
     *            the second version to compare
     * @param number_of_dots
     *            the number of dots forced on both
     * @return -1 if a < b, 0 if both are equals and 1 if a > b
     */
    public static int cmpVersions(String versionA, String versionB, int number_of_dots){
        // Both sides are cut or padded to number_of_dots + 1 fields before comparing. With 1 dot,
        // "19.3.1" and "19.3.2" are equal.
        return cmpVersions(
                convert_version_to_n_dots(versionA, number_of_dots),
                convert_version_to_n_dots(versionB, number_of_dots));
    }

    /**
     * Compare two given versions (dots separated) and force both to have a specific number of dots
     *
     * @param versionA
     *            the first version to compare
     * @param versionB
     *            the second Version object to compare
     * @param number_of_dots
     *            the number of dots forced on both
     * @return -1 if a < b, 0 if both are equals and 1 if a > b
     */
    public static int cmpVersions(Version versionA, String versionB, int number_of_dots){
        return cmpVersions(
                convert_version_to_n_dots(versionA.val(), number_of_dots),
                convert_version_to_n_dots(versionB, number_of_dots));
    }

    /**
     * Compare two given versions (dots separated) and force both to have a specific number of dots
     *
     * @param versionA
     *            the first version to compare
     * @param versionB
     *            the second Version object to compare
     * @param number_of_dots
     *            the number of dots forced on both
     * @return -1 if a < b, 0 if both are equals and 1 if a > b
     */
    public static int cmpVersions(String versionA, Version versionB, int number_of_dots){
        return cmpVersions(
                convert_version_to_n_dots(versionA, number_of_dots),
                convert_version_to_n_dots(versionB.val(), number_of_dots));
    }

    /**
     * Compare two given Version objects and force both to have a specific number of dots
     *
     * @param versionA
     *            the first version to compare
     * @param versionB
     *            the second version to compare
     * @param number_of_dots
     *            the number of dots forced on both
     * @return -1 if a < b, 0 if both are equals and 1 if a > b
     */
    public static int cmpVersions(Version versionA, Version versionB, int number_of_dots){
        return cmpVersions(
                convert_version_to_n_dots(versionA.val(), number_of_dots),
                convert_version_to_n_dots(versionB.val(), number_of_dots));
    }

    /**
     * Get the major version number of a specified target. example returns 12 for 12.2.0.1 or 12.2
     * @param targetVersion the version
     * @return the major version as a number
     */
    public static int getMajorVersion(String targetVersion) {
        return Integer.parseInt(convert_version_to_n_dots(targetVersion, 0));
    }
    
    /**
     * Counts the number of occurrences of a char c in a string s
     *
     * @param s the string
     * @param c the char
     * @return the number of occurrences
     */
    public static int occurs(String s, char c) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts the number of occurrences of a char c in a Version object
     *
     * @param version the Version object
     * @param ch the char
     * @return the number of occurrences
     */
    public static int occurs(Version version, char ch) {
        return occurs(version.val(),ch);
    }


    public static void writeAryToFile(Iterable<String> coll, String fileName) throws UpgException {
        // FileWriter truncates any existing file. Each element is written as one line.
        try (final FileWriter writer = new FileWriter(fileName);
                final PrintWriter writerOutput = new PrintWriter(writer)) {
            for (final String line : coll) {
                writerOutput.println(line);
            }
        } catch (IOException e) {
            final String msgeng = lang.entxt("ERROR_WRITING_FILE",fileName,e.getMessage());
            final String msgloc = lang.txt("ERROR_WRITING_FILE",fileName, " ");
            throw new UpgException(msgloc+msgeng);
        }
    }

    public static List<String> readFileToAry(String fileName) {
        File targetFileToread = new File(fileName);
        // A missing file and a read failure both end in IllegalArgumentException, which is
        // unchecked.
        if( !targetFileToread.exists() ){
            throw new IllegalArgumentException(fileName+" does not exists");
        }
        try (final FileReader fileReader = new FileReader(fileName);
                final BufferedReader bufferedReader = new BufferedReader(fileReader)){
            final List<String> retFileAry = new ArrayList<>();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                retFileAry.add(line);
            }
            return retFileAry;
        } catch (IOException e) {
            final String msgeng = lang.entxt("ERROR_READING_FILE",fileName,e.getMessage());
            final String msgloc = lang.txt("ERROR_READING_FILE",fileName, " ");
            throw new IllegalArgumentException(msgloc+msgeng);
        }
    }

    /**
     * Simple function to avoid repeating ourselves on creating dirs
     *
     * @param dir the directory name to create
     * @throws UpgException on any error
     */
    public static void createDir(String dir) throws UpgException {
        final File folder = new File(dir);
        // An existing path is accepted without checking that it is a directory.
        if (!folder.exists()) {
            if(!folder.mkdirs()) {
                final String msgeng = lang.entxt("CREATE_DIR_FAILED", dir);
                final String msgloc = lang.txt("CREATE_DIR_FAILED", dir);
                throw new UpgException(msgloc+" "+msgeng);
            }
        }
    }

    /**
     * Asking on console with options, waiting for user answer
     *
     * @param text the text to display to the user
     * @param _default the default answer
     * @param affirmative the affirmative answer
     * @param negative the negative answer
     * @return the response given by the user
     */
    public static String usrConfirmation(final String text, final String _default, final String affirmative, final String negative) {
        final String printText;
        if (text == null) {
            printText = " ";
        } else {
            printText = text + " ";
        }
        String response;
        do {
            System.out.print(printText);
            final Scanner scan = new Scanner(System.in);
            response = scan.nextLine().trim();
            // An empty answer is replaced by the default. If the default matches neither option,
            // the prompt repeats. The answer is returned as typed, so callers should compare it
            // ignoring case.
            if (response.equals("")) {
                response = _default;
            }
        } while (!response.equalsIgnoreCase(affirmative) && !response.equalsIgnoreCase(negative));
        return response;
    }

    /**
     * Create a thread factory based on a specific name
     *
     * @param prefix the thread name prefix
     * @return a factory based on the name
     */
    public static ThreadFactory threadPoolFactory(String prefix) {
        class CExecutor implements ThreadFactory {
            private int counter = 0;
            private final String prefix;

            CExecutor(String prefix) {
                this.prefix = prefix + "-";
            }

            @Override
            public Thread newThread(Runnable r) {
                // Threads are named prefix-0, prefix-1, and so on, in creation order.
                return new Thread(r, prefix + counter++);
            }
        }
        return new CExecutor(prefix);
    }

    /**
     * Copy a file from src to target
     *
     * @param src the source file
     * @param target the target file
     * @throws UpgException on error
     */
    public static void copyFile(String src, String target) throws UpgException {
        String msgeng = null;
        String msgloc = null;
        boolean bIsValidSrc = true;
        boolean bIsValidTarget = true;
        String errSrc = src;
        String errTarget = target;
        // Null and empty paths are rejected before anything is opened. The error text shows "" in
        // their place.
        if (src == null || src.equals("")) {
            errSrc = "";
            bIsValidSrc = false;
        }
        if (target == null || target.equals("")) {
            errTarget = "";
            bIsValidTarget = false;
        }
        if (!bIsValidSrc || !bIsValidTarget) {
            msgeng = lang.entxt("COPY_FILE_FAILED", errSrc, errTarget);
            msgloc = lang.txt("COPY_FILE_FAILED", errSrc, errTarget);
            msgeng += lang.entxt("COPY_INVALID");
            msgloc += lang.txt("COPY_INVALID");
            throw new UpgException(msgloc+" "+msgeng);
        }
        final File s = new File(src);
        final File t = new File(target);
        InputStream inputSrc = null;
        OutputStream outputTgt = null;
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int length = 0;
        try {
            inputSrc = new FileInputStream(s);
            // An existing target is truncated and overwritten.
            outputTgt = new FileOutputStream(t);
            // Copies in 1024-byte chunks until read reports the end of the stream.
            while ((length = inputSrc.read(buffer, 0, bufferSize)) > 0) {
                outputTgt.write(buffer, 0, length);
            }
        } catch (IOException e) {
            msgeng = lang.entxt("COPY_FILE_FAILED", src, target) + e.getMessage();
            msgloc = lang.txt("COPY_FILE_FAILED", src, target);
            throw new UpgException(msgloc+" "+msgeng);
        } finally {
            // streams stay null when opening them failed
            if (inputSrc != null) {
                try {
                    inputSrc.close();
                } catch (IOException iox) {
                    ; // do nothing
                }
            }
            if (outputTgt != null) {
                try {
                    outputTgt.close();
                } catch (IOException iox) {
                    ; // do nothing
                }
            }
        }
    }
    
    /**
     * Read the file and return a string with the content
     *
     * @param path the file path
     * @return the content of the file as string
     * @throws UpgException on error
     */
    public static String readFile(String path) throws UpgException {
        final StringBuilder content = new StringBuilder();
        try {
            final FileReader fileReader = new FileReader(path);
            final BufferedReader bufReader = new BufferedReader(fileReader);
            String sCurrentLine;
            while ((sCurrentLine = bufReader.readLine()) != null) {
                // Every line, including the last, ends with Constants.NEW_LINE, so the original
                // line endings are not kept.
                content.append(sCurrentLine).append(Constants.NEW_LINE);
            }
            bufReader.close();
            fileReader.close();
        } catch (IOException e) {
            content.append(e.getMessage());
            throw new UpgException(e.getMessage());
        }
        return content.toString();
    }

    /*
     * Doubles single quotes so the value can be placed inside a SQL string literal
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Get the usable space in +ASM
     *
     * @param dbName
     *            the target database name
     * @param path
     *            the path
     * @param sql the SQL executor
     * @param logger the logger
     * @return the amount of bytes usable for tablespaces
     * @throws IOException on error
     */
    public static long getASMUsableSpace(String dbName, String path, ExecuteSql sql, UpgLogger logger) throws IOException {
        // indexOf takes a character code here: 47 is '/' and 92 is '\'. Only the disk group part
        // is kept, so "+DATA/DB1/file" becomes "+DATA". A separator at index 0 is not cut because
        // of the "> 0" test.
        if (path.indexOf(47) > 0) {
            path = path.substring(0, path.indexOf(47));
        }
        if (path.indexOf(92) > 0) {
            path = path.substring(0, path.indexOf(92));
        }
        try {
            final String diskGroup = escapeSqlLiteral(path);
            // SQL substr from position 2 drops the leading '+', and both sides are compared in
            // upper case. Only the first row of each result is read.
            String query = "select TYPE from v$asm_diskgroup where upper(name)=upper(substr('" + diskGroup + "',2));";
            String type = sql.quickSQL("CDB$ROOT", query).get(0).trim();
            // FLEX and EXTENDED disk groups take their free space from the quota group of this
            // database's file group (client_type 1). All other groups use USABLE_FILE_MB of the
            // whole group.
            if (type.equalsIgnoreCase("FLEX") || type.equalsIgnoreCase("EXTENDED")) {
                query = "select  (a.quota_limit_mb - a.used_quota_mb ) free_mb from v$asm_quotagroup  a, v$asm_filegroup b , v$asm_diskgroup d where upper(d.name)=upper(substr('" +
                        diskGroup + "',2)) and d.group_number=a.group_number and d.group_number=b.group_number and  a.QUOTAGROUP_NUMBER=b.QUOTAGROUP_NUMBER and b.client_name='" +
                        escapeSqlLiteral(dbName.toUpperCase()) + "' and b.client_type=1;";
            } else {
                query = "select USABLE_FILE_MB from v$asm_diskgroup where upper(name)=upper(substr('" + diskGroup + "',2));";
            }
            final long mb = Constants.c_kb * Constants.c_kb;
            // The cast applies to the parsed double before the multiplication, so fractional
            // megabytes are truncated first: "10.7" gives 10 * mb.
            return (long) Double.parseDouble(sql.quickSQL("CDB$ROOT", query).get(0).trim()) * mb;
        } catch (Exception e) {
            // Every failure, including an empty result or a non-numeric value, becomes this same
            // IOException naming the path. The cause is not kept.
            throw new IOException(lang.entxt("USABLE_SPACE_UNAVAILABLE", path));
        }
    }

    /**
     * It return the usable space for a given absolute path
     * 
     * @param dbName the database name
     * @param rawPath
     *            target package file system
     * @param sql the SQL executor
     * @param logger the logger
     * @return usable space at this location in bytes
     * @throws IOException on error
     */
    public static long getUsableSpace(String dbName, String rawPath, ExecuteSql sql, UpgLogger logger) throws IOException {
        logger.info(lang.entxt("USABLE_SPACE_UNAVAILABLE4",rawPath));

        if (rawPath == null || rawPath.trim().isEmpty()) {
            final String msgeng = lang.entxt("INVDIR","");
            logger.error(lang.entxt("USABLE_SPACE_UNAVAILABLE",""), lang.txt("USABLE_SPACE_UNAVAILABLE",""));
            throw new IOException(msgeng);
        }
        String command;
        String[] commandArgs;
        int valueIndex;
        final String path = rawPath.trim();
        // A path starting with '+' is taken as an ASM disk group and is measured by query, not on
        // the file system.
        if (path.indexOf("+") == 0) {
            return getASMUsableSpace(dbName, path, sql, logger);
        }
        final File file = new File(path);
        // Any other path must be an existing directory. A missing path or a plain file is logged
        // and raised as IOException.
        if (!file.isDirectory()) {
            logger.error(
                    lang.entxt("USABLE_SPACE_UNAVAILABLE2", path, file.exists(),
                            file.isDirectory()),
                    lang.txt("USABLE_SPACE_UNAVAILABLE2", path, file.exists(),
                            file.isDirectory()));
            throw new IOException(
                    lang.entxt("USABLE_SPACE_UNAVAILABLE2", path, file.exists(),
                            file.isDirectory()));
        }
        if (Constants.IS_WINDOWS) {
            command = "fsutil volume diskfree " + path;
            commandArgs = new String[] {"fsutil", "volume", "diskfree", path};
            valueIndex = 18;
        } else {
            command = "df -P " + path;
            commandArgs = new String[] {"df", "-P", path};
            // With df -P the header has seven words ("Filesystem 1024-blocks Used Available
            // Capacity Mounted on"). "on" fuses with the device name, so index 9 falls on the
            // Available column of the data line. That column counts 1024-byte blocks, which is why
            // the value is multiplied by c_kb below.
            valueIndex = 9;
        }
        BufferedReader stdInput, stdError;
        StringBuilder stdOutput, errorOutput;
        String line;
        Runtime runtime = Runtime.getRuntime();
        // the path is passed as a single argument so that spaces in it are kept
        Process process = runtime.exec(commandArgs);
        stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
        stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        stdOutput = new StringBuilder();
        while ((line = stdInput.readLine()) != null) {
            // Output lines are joined with no separator, so the last word of one line runs into
            // the first word of the next. The value indexes below depend on this joining. Adding a
            // separator would shift them.
            stdOutput.append(line);
        }
        errorOutput = new StringBuilder();
        while ((line = stdError.readLine()) != null) {
            errorOutput.append(line);
        }
        stdInput.close();
        stdError.close();
        process.destroy();
        if (errorOutput.length() > 0) {
            logger.error(
                    lang.entxt("USABLE_SPACE_UNAVAILABLE3", path, command,
                            errorOutput.toString()),
                    lang.txt("USABLE_SPACE_UNAVAILABLE3", path, command,
                            errorOutput.toString()));
            throw new IOException(
                    lang.entxt("USABLE_SPACE_UNAVAILABLE3", path, command,
                            errorOutput.toString()));
        }
        if (stdOutput.length() > 0) {
            // " GB" is joined to its number so that a value and its unit stay one token. When the
            // last token carries "GB", the value is taken from the token before it.
            final String[] values = stdOutput.toString().replaceAll(" GB", "GB").split("\\s+");
            if (Constants.IS_WINDOWS && values[values.length - 1].contains("GB")) {
                valueIndex = values.length - 2;
            }
            // On Windows the parsed value is taken as bytes. The df value is in 1024-byte blocks.
            long bytes = Constants.IS_WINDOWS ? 1: Constants.c_kb;
            // Every non-digit character is stripped from the chosen token before parsing, so
            // separators and units are dropped. A token with no digits left makes parseLong throw
            // NumberFormatException.
            values[valueIndex] = values[valueIndex].replaceAll("[^\\d]", "").trim();
            final long usableSpace = Long.parseLong(values[valueIndex]) * bytes;
            logger.info(lang.entxt("USABLE_SPACE", path, usableSpace));
            return usableSpace;
        }
        // Reached only when the command printed nothing on either stream, and the result is then 0
        // rather than an error.
        return 0L;
    }

    /**
     * Get the current date in Local Time Zone.
     *
     * @return the system date in format yyyyMMdd
     */
    public static String getLocalCurrentDate() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(new Date());
    }

    /**
     * Get the current date and time.
     *
     * @return the system date in format yyyy-MM-dd HH:mm:ss
     */
    public static String getUtcDate() {
        // Formats in the JVM's default time zone.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(new Date());
    }


    /**
     * Count the occurrences of the 'findStr' in the 'searchStr' Find Str.
     *
     * @param findStr  The string to find
     * @param searchStr the string to search
     * 
     * @return how many occurrences where found
     */
    public static int countMatches(String findStr, String searchStr) {
        int lastIndex = 0;
        int retCount = 0;
        // A null argument or an empty findStr gives 0.
        if (findStr != null && searchStr != null && !findStr.isEmpty()) {
            final int findStrLen = findStr.length();
            do {
                lastIndex = searchStr.indexOf(findStr, lastIndex);
                if (lastIndex != -1) {
                    retCount++;
                    // The search resumes after the whole match, so matches do not overlap: "aa"
                    // occurs twice in "aaaa".
                    lastIndex += findStrLen;
                }
            } while (lastIndex != -1);
            return retCount;
        } else {
            return retCount;
        }
    }

    /**
     * Get the CON_ID for a give database and it runs in CDB$ROOT.
     *
     * @param uc
     *            the config
     * @param logger
     *            the logger
     * @param sql the SQL executor
     * @param conName container name
     *
     * @return the con_id of the PDB
     * @throws SQLException on missing con_id or other query error
     */
    public static String getConID(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql, String conName) throws SQLException {
        // A non-CDB gets "0" without running any query.
        if (!uc.isCdb()) {
            return "0";
        }

        try {
            // %S upper-cases the formatted name, and the name is escaped for the SQL literal
            // before formatting.
            String conID = sql.simpleQuery("CDB$ROOT", String.format("SELECT CON_ID FROM SYS.V$CONTAINERS WHERE UPPER(NAME)=UPPER('%S');", escapeSqlLiteral(conName)));
            // A container with no row is treated as a query error and is logged before being
            // rethrown.
            if (conID == null) {
                throw new SQLException(lang.entxt("CON_ID_QUERY_ERR"));
            }
            return conID;
        } catch (SQLException e) {
            logger.error(lang.entxt("CON_ID_QUERY_ERR"), e, lang.txt("CON_ID_QUERY_ERR"));
            throw e;
        }
    }

    /**
     * Get the timezone version for a give database and it runs in CDB/PDB.
     *
     * @param uc
     *            the config
     * @param logger
     *            the logger
     * @param sql the SQL executor
     * @param conName container name
     *
     * @return the timezone version of the PDB
     * @throws UpgException on missing timezone version or other query error
     */
    public static String getTimeZone(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql, String conName) throws UpgException {
        String query = "SELECT version from sys.v$timezone_file;";

        try{
            // Only the first row is used, untrimmed. An empty result or any other failure becomes
            // UpgException with the original message.
            return sql.quickSQL(conName, query).get(0);
        } catch (Exception e) {
            logger.error(lang.entxt("TZ_VERSION_QUERY_ERR"), e, lang.txt("TZ_VERSION_QUERY_ERR"));
            throw new UpgException(e.getMessage());
        }
    }

    /**
     * Get the log mode of a given database. It runs in the CDB$ROOT,
     *
     * @param uc
     *            the config
     * @param logger
     *            the logger
     * @param sql the SQL executor
     *
     * @return the log_mode of the CDB$ROOT
     * @throws UpgException on error
     */
    public static String getDBLogMode(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql) throws UpgException {
        String query = "SELECT LOG_MODE from sys.v$database;";

        try{
            return sql.quickSQL("CDB$ROOT", query).get(0);
        } catch (Exception e) {
            logger.error(lang.entxt("LOG_MODE_QUERY_ERR"), e, lang.txt("LOG_MODE_QUERY_ERR"));
            throw new UpgException(e.getMessage());
        }
    }

    /**
     * Get the DB_is_readonly for a give database and it runs in the given container.
     *
     * @param uc
     *            the config
     * @param logger
     *            the logger
     * @param sql the SQL executor
     * @param conName container name
     *
     * @return the db_is_readonly of the PDB
     * @throws UpgException on error
     */
    public static String getDB_is_readonly(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql, String conName) throws UpgException {

        String db_is_readonly = null;
        String query = "SELECT open_mode FROM sys.v$database;";

        try{
            db_is_readonly = sql.quickSQL(conName, query).get(0);
            // check whether the open mode starts with "READ ONLY"
            if( db_is_readonly.trim().startsWith("READ ONLY") ){
                db_is_readonly = "TRUE";
            }else{
                db_is_readonly = "FALSE";
            }
            return db_is_readonly;
        } catch (Exception e) {
            logger.error(lang.entxt("OPEN_MODE_QUERY_ERR"), e, lang.txt("OPEN_MODE_QUERY_ERR"));
            throw new UpgException(e.getMessage());
        }
    }

    /**
     * Get the DB edition. It runs in CDB$ROOT.
     *
     * @param uc
     *            the config
     * @param logger
     *            the logger
     * @param sql the SQL executor
     *
     * @return the db edition for example SE
     * @throws UpgException on query errors
     */
    public static String getDB_edition(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql) throws UpgException {
        // The edition is built from the first letters of the fourth and fifth space-separated
        // words of the banner, so "Standard Edition" gives "SE". Any error inside the block leaves
        // the edition empty instead of failing. The result is printed with DBMS_OUTPUT, and the
        // final "/" ends the block.
        String query = "DECLARE\n" +
                "db_edition  VARCHAR2(500);\n" +
                "BEGIN\n" +
                "  BEGIN\n" +
                "  EXECUTE IMMEDIATE \n" +
                "      'select substr(regexp_substr(banner, ''[^ ]+'', 1, 4),1,1) || \n" +
                "      substr(regexp_substr(banner, ''[^ ]+'', 1, 5),1,1)\n" +
                "        from sys.v$version\n" +
                "        where regexp_like(banner, ''Oracle Database.*'', ''i'')' \n" +
                "       INTO db_edition;\n" +
                "  EXCEPTION\n" +
                "      WHEN OTHERS THEN\n" +
                "          db_edition := '';\n" +
                "  END;\n" +
                "  DBMS_OUTPUT.PUT_LINE(db_edition);\n" +
                "END;\n" +
                "/\n";

        try{
            return sql.quickSQL("CDB$ROOT", query).get(0);
        } catch (Exception e) {
            logger.error(lang.entxt("EDITION_QUERY_ERR"), e, lang.txt("EDITION_QUERY_ERR"));
            throw new UpgException(e.getMessage());
        }
    }

    /**
     * Get the flashback space.
     *
     * @param uc
     *            the config
     * @param logger
     *            the logger
     * @param selectDB the source database to connect to
     * @return the flashback space in format limit + "#" + used
     * @throws UpgException on any other error
     * @throws java.sql.SQLException in ANY SQL error
     */
    public static String getFlashbackSpaceInfo(UpgradeConfig uc, UpgLogger logger, ExecutionEnv.SelectDB selectDB) throws SQLException, UpgException {
        // The result has the form limit#used, for example "1000#250".
        final String query = "SELECT SPACE_LIMIT||'#'||SPACE_USED FROM SYS.V$RECOVERY_FILE_DEST;";
        final long timeout = 60000L;
        try {
            // Opens its own connection for the selected database and runs the query in the default
            // container (null).
            final ExecuteSql sql = ExecuteSql.execFromSelectDB(logger, uc, selectDB);
            final List<String> queryResult = sql.quickSQL(null, query, timeout, false,false);
            if (queryResult == null || queryResult.size() <=0){
                throw new SQLException(lang.txt("FLASHBACK_INFO_QUERY_ERR"));
            }
            return queryResult.get(0);
        } catch(SQLException e){
            throw e;
        } catch (Exception e) {
            throw new UpgException(e.getMessage());
        }
    }

    /**
     * Returns the class's simple name, use it to avoid hardcoded names on
     * classes but as simple as possible. Same as using xx.class.getSimpleName()
     *
     * @param c
     *            the class
     * @param <T>
     *            the generic class
     * @return the class's simple name
     */
    public static <T> String getClassName(Class<T> c){
        return c.getSimpleName();
    }

    /* 12.x versions use the major and the first minor digit as suffix (e.g. 121),
     *  later versions use only the major number */
    public static String getFileSuffix(String targetVersion) {
        String suffix;
        if (targetVersion.startsWith("12")){
            suffix = targetVersion.substring(0,targetVersion.indexOf(".") + 2).replace(".", "");
        }else if (targetVersion.contains(".")){
            suffix = targetVersion.substring(0, targetVersion.indexOf("."));
        } else{
            suffix = targetVersion;
        }

        return suffix;
    }

    public static boolean checkFile(String fileName, String configParmName, UpgLogger logger) {

        // A null file name or "N/A" means the parameter is not set and is accepted.
        if (fileName == null || fileName.equals("N/A")){
            return true;
        }

        File file = new File(fileName);
        if (!file.exists() || !file.canRead()) {
            logger.error(lang.entxt("FILE_NOT_READABLE",configParmName+" "+fileName),lang.txt("FILE_NOT_READABLE",configParmName+" "+fileName));
            System.err.println(lang.txt("FILE_NOT_READABLE",configParmName+" "+fileName));
            return false;
        }
        return true;
    }

    public static boolean validateDirectory(String filePath, String reference, UpgLogger logger) {
        return validateDirectory(filePath, reference, logger, true) ;
    }

    public static boolean validateDirectory(String filePath, String reference, UpgLogger logger, boolean logError) {
        try {
            final File file = new File(filePath);
            if (!file.exists() || !file.isDirectory()) {
                if(logError) {
                    logger.error(lang.entxt("INVALID_VALUE", reference, filePath), lang.txt("INVALID_VALUE", reference, filePath));
                    System.err.println(lang.txt("INVALID_VALUE", reference, filePath));
                }
                return false;
            }
        } catch (NullPointerException e) {
            logger.error(lang.entxt("INVALID_VALUE", reference, filePath), lang.txt("INVALID_VALUE", reference, filePath));
            System.err.println(lang.txt("INVALID_VALUE", reference, filePath));
            return false;
        }
        return true;
    }

    public static boolean validateLogDirectory(String filePath, String reference, UpgLogger logger){
        try {
            final File file = new File(filePath);

            // Only absolute paths are accepted. An existing path must be a writable directory.
            if (!file.isAbsolute()) {
                logger.error(lang.entxt("NOT_ABSOLUTE", reference, filePath), lang.txt("NOT_ABSOLUTE", reference, filePath));
                System.err.println(lang.txt("NOT_ABSOLUTE", reference, filePath));
                return false;
            }

            if (file.exists()) {
                if (file.isFile()) {
                    logger.error(lang.entxt("NOT_DIRECTORY", reference, filePath), lang.txt("NOT_DIRECTORY", reference, filePath));
                    System.err.println(lang.txt("NOT_DIRECTORY", reference, filePath));
                    return false;
                }

                if (!file.canWrite()) {
                    logger.error(lang.entxt("CANNOT_WRITE", reference, filePath), lang.txt("CANNOT_WRITE", reference, filePath));
                    System.err.println(lang.txt("CANNOT_WRITE", reference, filePath));
                    return false;
                }

            } else {
                // A missing directory is created here, so a successful check leaves the directory
                // in place.
                if (!file.mkdirs()) {
                    logger.error(lang.entxt("CANNOT_WRITE", reference, filePath), lang.txt("CANNOT_WRITE", reference, filePath));
                    System.err.println(lang.txt("CANNOT_WRITE", reference, filePath));
                    return false;
                }
            }
        } catch (Exception e){
            logger.error(lang.entxt("INVALID_VALUE",reference,filePath),lang.txt("INVALID_VALUE",reference,filePath));
            System.err.println(lang.txt("INVALID_VALUE",reference,filePath));
            return false;
        }
        return true;
    }

    public static String fileCheckSum(String filePath, UpgLogger logger){
        try {
            final int BUFFER_SIZE = 4096;
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] buffer = new byte[BUFFER_SIZE];
            long chunks = 0;
            logger.info(lang.entxt("UTL_1",filePath));
            try (DigestInputStream dis
                         = new DigestInputStream(new BufferedInputStream(new FileInputStream(filePath)), md)) {
                while (dis.read(buffer) != -1) {
                    ++chunks;
                }
                // The logged size is read calls times 4096, so it can exceed the file size for the
                // last partial chunk.
                logger.info(lang.entxt("UTL_2", chunks * BUFFER_SIZE, filePath));
                // Gives upper-case hex. Any failure yields "N/A" instead of an exception.
                final String sha256 = DatatypeConverter.printHexBinary(dis.getMessageDigest().digest());
                logger.info(lang.entxt("UTL_3", filePath, sha256));
                return sha256;
            }
        } catch (Exception e) {
            logger.warn(lang.entxt("UTL_4", filePath), e, lang.txt("UTL_4", filePath));
            return "N/A";
        }
    }

    public static String configFileChecksum(String filePath) {
        try {
            final List<String> lines = Files.readAllLines(Paths.get(filePath));
            final List<String> fileContent = new ArrayList<>();
            for(final String line : lines) {
                // Blank lines and full-line comments are skipped, and text from the first '#' on
                // is cut, including a '#' inside a value.
                final String curedLine = line.trim();
                if( curedLine.length() == 0 || curedLine.startsWith("#") ) {
                    continue;
                }
                if( curedLine.contains("#") ) {
                    final String fString = curedLine.substring(0, curedLine.indexOf("#")).trim();
                    fileContent.add(fString);
                } else {
                    fileContent.add(curedLine);
                }
            }
            // Sorting makes the checksum independent of line order. Duplicate lines are kept.
            Collections.sort(fileContent);
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The digest covers the list's text form ("[a, b]") encoded with the platform default
            // charset.
            final byte[] messageDigest = md.digest(fileContent.toString().getBytes());
            final StringBuilder hexString = new StringBuilder();
            for (final byte b : messageDigest) {
                final String hex = Integer.toHexString(0xff & b);
                // Pads single-digit bytes, so 0x0a becomes "0a". The result is lower-case hex,
                // unlike fileCheckSum.
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Validates that the source and target version are in the supported upgrade scenarios
     * @param uc the upgrade configuration holding the source and target versions
     * @param logger the logger
     * @param deployMode the deploy mode
     */
    public static void validateSupportedVersionForTheUpgradeScenario(UpgradeConfig uc, UpgLogger logger, DeployMode deployMode){
        final String targetVersion = uc.getTargetVersion();
        final String sourceVersion = uc.getSourceVersion();
        logger.info(lang.entxt("UTL_7",targetVersion));
        // In UPGRADE mode neither the target nor the source version is checked. Only the target is
        // logged.
        if( deployMode == DeployMode.UPGRADE ){
            return;
        }

        Matcher matcher = getTargetVersionPattern().matcher(targetVersion);
        if ( !matcher.find() ) {
            // Both errors carry a code prefix followed by "#" before the localized text.
            throw new IllegalArgumentException(Constants.ERROR1607 + "#" +
                    lang.txt("UTL_8", targetVersion));
        }

        // source version is 18.0.0.0 i should cmp 18
        // source version is 18.4.0.0 i should cmp 18.4

        final String sourceVersionDot = sourceVersion.substring(0, uc.getSourceVersion().lastIndexOf("."));
        final String upgradeVersions = new ReleaseConstants(uc.getTargetVersion())
                .getReleaseConstants()
                .get("C_UPGRADABLE_VERSIONS");
        logger.info(lang.entxt("UTL_5",targetVersion,upgradeVersions));
        boolean invalidSource=true;
        // Each upgradable version is compared only to as many fields as it has, so "18.4.0"
        // matches "18.4". Any single match accepts the source.
        for(final String version : upgradeVersions.split(",")){
            if( cmpVersions(sourceVersionDot, version, occurs(version, '.')) == 0 ){
                invalidSource=false;
            }
        }
        if(invalidSource){
            throw new IllegalArgumentException(Constants.ERROR1606 + "#" +
                    lang.txt("UTL_9", sourceVersionDot, targetVersion));
        }
        logger.info(lang.entxt("UTL_6",sourceVersionDot,targetVersion));
    }

    private static Pattern getTargetVersionPattern() {
        final String targetVersionStr = AutoUpgMain.settings.getBuild().get("build.supported_target_versions");
        final StringBuilder patternStr = new StringBuilder("^(?:");
        // Each listed target version becomes one group that accepts up to four dots in total.
        // "19.3" has one dot and gives "(19\.3(\.\d+){0,3})", which matches "19.3" through
        // "19.3.x.y.z". The dots are escaped so that "19.3" cannot match "1903".
        for (final String targetVersion: targetVersionStr.split(",")) {
            int numberDots = occurs(targetVersion, '.');
            // A listed version with more than four dots would give a negative repeat count. It is
            // rejected as an internal error instead.
            if (numberDots > 4) {
                throw new IllegalStateException(lang.txt("INTERNAL_ERROR"));
            }
            patternStr
                .append("(")
                .append(targetVersion.replace(".", "\\."))
                .append("(\\.\\d+){0,")
                .append(4 - numberDots)
                .append("})|");
        }
        // Removes the "|" left after the last group and closes the pattern, so both anchors
        // hold for every listed version.
        patternStr.deleteCharAt(patternStr.lastIndexOf("|")).append(")$");
        return Pattern.compile(patternStr.toString());
    }

    /**
     * Returns the first 4 characters of a random UUID
     */
    public static String genUUID() {
        final UUID id = UUID.randomUUID();
        // Four hex characters allow only 65536 distinct values, so results can repeat.
        return id.toString().substring(0, 4);
    }
}
