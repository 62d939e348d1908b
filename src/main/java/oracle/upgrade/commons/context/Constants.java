/*
 * Holds values read once from the JVM and its environment when the class loads, plus fixed strings
 * shared across the program.
 */
package oracle.upgrade.commons.context;

import java.io.File;
import java.util.Locale;

/**
 * Values shared by the whole program: platform separators and directories, and the error codes
 * that start the messages of failed jobs ("ERRORnnnn#detail").
 */
public final class Constants {

    /** Name separator inside a path. */
    public static final String FILE_SEP = File.separator;
    /** Separator of the entries of a path list (PATH, SQLPATH). */
    public static final String DIR_SEP = File.pathSeparator;
    /**
     * The platform's line end; TableBuilder puts it between table lines.
     */
    public static final String NEW_LINE = System.lineSeparator();
    public static final String TMP_DIR = System.getProperty("java.io.tmpdir");
    public static final String USER_DIR = System.getProperty("user.dir");
    /**
     * A missing os.name counts as not Windows. Locale.ENGLISH keeps the lower-casing the same
     * under every default locale.
     */
    public static final boolean IS_WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows");
    /** Full path of the Windows command interpreter; empty on other systems. */
    public static final String WINDOWS_CMD_PTH = IS_WINDOWS ? System.getenv("ComSpec") : "";
    /**
     * Read once; later changes in available processors are not seen.
     */
    public static final int CPU_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * Bytes in a kilobyte.
     */
    public static final long c_kb = 1024L;
    /** Marks a check that applies to every version. */
    public static final String NONE = "NONE";
    /** Directory below an Oracle home where a plain startup looks for its parameter file. */
    public static final String pfileForTZUpgPath = FILE_SEP + (IS_WINDOWS ? "database" : "dbs");

    /**
     * Each code's value is its own name, so it can be matched at the start of a message text.
     */
    public static final String ERROR1301 = "ERROR1301";
    public static final String ERROR1312 = "ERROR1312";
    public static final String ERROR1313 = "ERROR1313";
    public static final String ERROR1316 = "ERROR1316";
    public static final String ERROR1317 = "ERROR1317";
    public static final String ERROR1318 = "ERROR1318";
    public static final String ERROR1401 = "ERROR1401";
    public static final String ERROR1404 = "ERROR1404";
    public static final String ERROR1405 = "ERROR1405";
    public static final String ERROR1406 = "ERROR1406";
    public static final String ERROR1408 = "ERROR1408";
    public static final String ERROR1409 = "ERROR1409";
    public static final String ERROR1410 = "ERROR1410";
    public static final String ERROR1414 = "ERROR1414";
    public static final String ERROR1416 = "ERROR1416";
    public static final String ERROR1417 = "ERROR1417";
    public static final String ERROR1418 = "ERROR1418";
    public static final String ERROR1420 = "ERROR1420";
    public static final String ERROR1602 = "ERROR1602";
    public static final String ERROR1604 = "ERROR1604";
    public static final String ERROR1606 = "ERROR1606";
    public static final String ERROR1607 = "ERROR1607";
    public static final String ERROR2002 = "ERROR2002";
    public static final String ERROR3000 = "ERROR3000";
    public static final String ERROR3004 = "ERROR3004";
    public static final String ERROR3001 = "ERROR3001";
    public static final String ERROR3003 = "ERROR3003";

    /**
     * Only static values; never instantiated.
     */
    private Constants() {
    }
}
