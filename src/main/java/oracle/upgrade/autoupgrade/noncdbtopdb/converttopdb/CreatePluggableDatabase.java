/*
 * Builds and runs the SQL*Plus script that creates the pluggable database from the non-CDB's XML
 * descriptor inside the target CDB, as one drain step. The constructor fixes the script and log
 * paths and picks the file-name conversion option. A valid COPY expression found in a script
 * already on disk is preferred over the configured one. action writes the script from
 * getScriptContent, runs it through execScript, adds an ORA-65005 hint on failure, and then
 * updates the config's CDB data; executeStep just delegates to action.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.PdbConversionOption;

public class CreatePluggableDatabase extends AbstractNonCDBToPDB implements DrainStep {

    private final String targetPdbName;

    private final String xmlDescFullPath;

    private final Path createPdbScript;

    private final Path createPdbLog;

    private final PdbConversionOption pdbConversionOption;

    public CreatePluggableDatabase(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);

        this.targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
        this.xmlDescFullPath = nonCDBToPDBProperties.getXmlDescFullPath();
        // The script goes in the temp directory and its log in the properties' base directory.
        // Both are named after the lower-cased database name, so a rerun for the same database
        // finds the same files.
        this.createPdbScript = Paths.get(upgcfg.path(Directories.TEMP_DIR.name()), "createpdb_" + upgcfg.getDbName().toLowerCase() + Constants.FileType.SQL);
        this.createPdbLog = Paths.get(upgcfg.path(nonCDBToPDBProperties.getBaseDir().name()), "createpdb_" + upgcfg.getDbName().toLowerCase() + Constants.FileType.LOG);
        // Must come after createPdbScript is assigned, because getConversionOption reads that
        // field and Files.exists would throw on a null path.
        this.pdbConversionOption = getConversionOption();

        upgLogger.info(lang.entxt("CREATE_PDB_FILE_NAME_CONVERT", this.pdbConversionOption.getFileNameConvert()));
    }

    private PdbConversionOption getConversionOption() {
        PdbConversionOption originalPdbOption = this.upgcfg.getTargetPdbCopyOption();
        // The script is searched only when both the XML descriptor and the script already exist.
        // Otherwise the configured option is returned unchanged.
        String originalExpression = originalPdbOption.getFileNameConvert();
        // Check whether the XML descriptor and the createPDB script exist
        if (Files.exists(Paths.get(getNonCDBToPDBProperties().getXmlDescFullPath())) && Files.exists(this.createPdbScript)) {
            try {
                // Read the script
                String contentOnDisk = Utilities.readFile(this.createPdbScript.toString());

                // Strip out the fileNameConvert option of create pdb
                // check fileNameConvert expression
                Pattern convertPattern = Pattern.compile("^define\\s*fileNameConvertOption\\s*=\\s*\"\\s*COPY\\s*(.*?)\"$", Pattern.MULTILINE);
                // MULTILINE makes ^ and $ match at each line of the script. The lazy group takes
                // everything after COPY up to the closing quote at line end, so define
                // fileNameConvertOption = "COPY X" yields "X".
                Matcher convertMatcher = convertPattern.matcher(contentOnDisk);
                if (convertMatcher.find()) {
                    String userExpression = convertMatcher.group(1);

                    // Verify whether this is a valid expression
                    PdbConversionOption diskPdbOption = PdbConversionOption.createCopyInstanceForConfigFile(userExpression);
                    // The on-disk expression is used only if it validates. An invalid one is
                    // reported and the configured option is kept.
                    if (diskPdbOption.validate(upgLogger, false)) {
                        return diskPdbOption;
                    } else {
                        // The expression on disk seems invalid
                        upgLogger.warn(lang.entxt("CREATE_PDB_FILE_NAME_NO_MATCH", this.createPdbScript.toString(), userExpression, originalExpression),
                                lang.txt("CREATE_PDB_FILE_NAME_NO_MATCH", this.createPdbScript.toString(), userExpression, originalExpression));
                        return originalPdbOption;
                    }
                } else {
                    // Fallback to old expression usage
                    Pattern convertPatternSimple = Pattern.compile("^define\\s*fileNameConvertOption\\s*=\\s*(.*)$", Pattern.MULTILINE);
                    Matcher convertMatcherSimple = convertPatternSimple.matcher(contentOnDisk);
                    if (convertMatcherSimple.find()) {
                        upgLogger.warn(lang.entxt("CREATE_PDB_FILE_NAME_NO_MATCH", this.createPdbScript.toString(), convertMatcherSimple.group(1), originalExpression),
                                lang.txt("CREATE_PDB_FILE_NAME_NO_MATCH", this.createPdbScript.toString(), convertMatcherSimple.group(1), originalExpression));
                        return originalPdbOption;
                    } else {
                        upgLogger.warn(lang.entxt("CREATE_PDB_FILE_NAME_NO_MATCH_UNKNOWN", this.createPdbScript.toString(), originalExpression),
                                lang.txt("CREATE_PDB_FILE_NAME_NO_MATCH_UNKNOWN", this.createPdbScript.toString(), originalExpression));
                        return originalPdbOption;
                    }
                }
            } catch (UpgException e) {
                // The script could not be read
                upgLogger.warn(lang.entxt("FILE_NOT_READABLE", this.createPdbScript.toString()),
                        lang.txt("FILE_NOT_READABLE", this.createPdbScript.toString()));
                // An unreadable script is not fatal; the configured option is used instead.
                return originalPdbOption;
            }
        } else {
            return originalPdbOption;
        }
    }

    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(getMessage(), lang.txt("CREATE_PDB"));
        upgLogger.info(lang.entxt("CREATE_PDB"));
        upgLogger.info(lang.entxt("CREATE_PLUGGABLE_PDB", targetPdbName, upgcfg.getTargetCdb()));

        executeCreatePluggableDatabase();

        // Reached only when the script succeeds, since any failure throws out of
        // executeCreatePluggableDatabase first, so setCDBAfterPdbCreation never runs after a
        // failed creation.
        upgLogger.info(lang.entxt("CREATE_PLUGGABLE_PDB_SUCCESSFUL", targetPdbName, upgcfg.getTargetCdb()));
        // Update internal data
        upgcfg.setCDBAfterPdbCreation(upgLogger);

        updateDetails(lang.txt("END_CREATE_PDB"));
        upgLogger.info(lang.entxt("END_CREATE_PDB"));
    }

    private void executeCreatePluggableDatabase() throws AutoUpgException {
        // The script is rewritten on every run from the chosen option, so the file on disk holds
        // the expression actually executed.
        boolean contentWritten = NonCDBToPDBHelper.createFileWithContent(createPdbScript, getScriptContent(), upgLogger);
        if (contentWritten && Files.exists(createPdbScript)) {
            // "$^" needs end of input followed by start of input, so it cannot match any non-empty
            // output line and no error is ignored.
            Pattern ignorePattern = Pattern.compile("$^");
            try {
                execScript(createPdbScript, createPdbLog, ignorePattern, oracle.upgrade.commons.context.Constants.ERROR3004, true);
            } catch (AutoUpgException e) {
                // Provide an additional message when ORA-65005 is reported
                Pattern oraPattern = Pattern.compile("^ORA-65005:");
                // Looks through errorList for a line starting with ORA-65005. Only then does it
                // log the extra message naming the log and script; the original exception is
                // rethrown either way.
                Optional<String> ora65005 = errorList.stream().filter(line -> oraPattern.matcher(line).find()).findAny();
                if (ora65005.isPresent()) {
                    upgLogger.error(lang.entxt("CREATE_PLUGGABLE_PDB_FAILED", this.targetPdbName, upgcfg.getTargetCdb(), this.createPdbLog.toString(), this.createPdbScript.toString()),
                            lang.txt("CREATE_PLUGGABLE_PDB_FAILED", this.targetPdbName, upgcfg.getTargetCdb(), this.createPdbLog.toString(), this.createPdbScript.toString()));
                }
                //Rethrow original exception as usual
                throw e;
            }
        } else {
            // Reached when the script could not be written or is missing afterwards.
            throw new AutoUpgException(oracle.upgrade.commons.context.Constants.ERROR3000);
        }
    }

    private String getScriptContent() {

        // Expressions over 200 characters are written straight into the create statement and their
        // define line is commented out with Rem. A 150-character expression instead stays in the
        // define and is referenced as &fileNameConvertOption.
        String copyExpression = pdbConversionOption.getCopyNoCopyExpression();

        // The convert expression may be too long to set it as a parameter
        boolean expressionTooLong = (copyExpression.length() > 200);

        String scriptExpression = expressionTooLong ? copyExpression : "&fileNameConvertOption";

        // The template always holds four %s in the order pdbName, xmlFilePath,
        // fileNameConvertOption, asClone, even when the define line is commented out, so format
        // always needs the four arguments below. set define "&" enables & substitution and set
        // verify ON echoes each substitution.
        String createPdbContentPreformat =
                String.join(oracle.upgrade.commons.context.Constants.NEW_LINE, "set echo OFF", "set verify ON", "set define \"&\"", "", ""
                        , "Rem " + lang.txt("CREATE_PDB_SCRIPT_MSG1", upgcfg.getTargetCdb()), "define pdbName = \"%s\"", "", ""
                        , "Rem " + lang.txt("CREATE_PDB_SCRIPT_MSG2", targetPdbName), "define xmlFilePath = \"%s\"", "", ""
                        , "Rem " + lang.txt("CREATE_PDB_SCRIPT_MSG3"), (expressionTooLong ? "Rem " : "") + "define fileNameConvertOption = \"%s\"", "", ""
                        , "Rem " + lang.txt("CREATE_PDB_SCRIPT_MSG4"), "define asClone = \"%s\"", "", ""
                        , "create pluggable database \"&pdbName\" &asClone using '&xmlFilePath' " + scriptExpression + " tempfile reuse;",
                        ""
                );
        // COPY gives "as clone"; any other base option leaves &asClone empty in the create
        // statement.
        PdbConversionOption.BaseOption copyOption = pdbConversionOption.getBaseOption();
        final String asClone;
        // If this is a copy we will use "as clone", otherwise this is empty
        if (copyOption == PdbConversionOption.BaseOption.COPY) {
            asClone = "as clone";
        } else {
            asClone = "";
        }

        return String.format(createPdbContentPreformat, targetPdbName, xmlDescFullPath, pdbConversionOption.getCopyNoCopyExpression(), asClone);
    }

    @Override
    public void executeStep() throws AutoUpgException {
        // Lets the drain framework run exactly the same steps as action.
        action();
    }

    @Override
    public String getMessage() {
        return lang.txt("CREATE_PDB_MSG");
    }

}
