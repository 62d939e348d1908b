/*
 * Produces the XML description of a non-CDB so that a PDB can be created from it. action restarts
 * the database read only through whichever home holds the non-CDB. It writes a short SQL*Plus
 * script that calls dbms_pdb.describe with the XML path from the properties, runs it through
 * execScript, then shuts the database down again. The script and log paths are fixed in the
 * constructor from the job's directories, and executeStep only runs action.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Describes the non-CDB into the XML file the PDB is created from: the database is opened read
 * only for it, then shut down, so that its files can be plugged in.
 */
public class DescribeNonCDB extends AbstractNonCDBToPDB implements DrainStep {

    private final Path describeScript;

    private final Path describeLog;

    public DescribeNonCDB(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        // Lower-casing keeps the file names stable: for database ORCL the script is
        // describepdb_orcl.sql in the temp directory and the log is describepdb_orcl.log in the
        // properties' base directory.
        String name = "describepdb_" + upgcfg.getDbName().toLowerCase();
        this.describeScript = Paths.get(upgcfg.path(Directories.TEMP_DIR.name()), name + Constants.FileType.SQL);
        this.describeLog = Paths.get(upgcfg.path(nonCDBToPDBProperties.getBaseDir().name()), name + Constants.FileType.LOG);
    }

    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(getMessage(), lang.txt("DESCRIBE_PDB", upgcfg.getSID()));
        upgLogger.info(lang.entxt("DESCRIBE_PDB", upgcfg.getSID()));
        // The non-CDB is reached through the source home or the target home, depending on which
        // side the properties put it on.
        Database database = getNonCdbSide() == ExecutionEnv.SelectDB.SOURCE
                ? Database.useSource(upgLogger, upgcfg, getJob().getStageName())
                : Database.useTarget(upgLogger, upgcfg, getJob().getStageName());
        // The shutdown comes first so that the read-only open starts from a stopped instance,
        // whatever mode the database was in before.
        database.shutDownDatabase();
        database.dbOpenReadOnly();
        String script = String.join(oracle.upgrade.commons.context.Constants.NEW_LINE, "set echo OFF", "set verify ON",
                "set define \"&\"", "", "Rem " + lang.txt("CREATE_PDB_SCRIPT_MSG2", getNonCDBToPDBProperties().getTargetPdbName()),
                "define xmlFilePath = \"" + getNonCDBToPDBProperties().getXmlDescFullPath() + "\"", "",
                "exec dbms_pdb.describe(pdb_descr_file => '&xmlFilePath')", "");
        if (!NonCDBToPDBHelper.createFileWithContent(describeScript, script, upgLogger)) {
            throw new AutoUpgException(oracle.upgrade.commons.context.Constants.ERROR3000);
        }
        // The pattern "$^" matches no line that holds text, so no output line is excused;
        // ERROR3001 is handed over as this step's error code.
        execScript(describeScript, describeLog, Pattern.compile("$^"), oracle.upgrade.commons.context.Constants.ERROR3001, false);
        // This shutdown comes only after the describe has written the XML file, so the database is
        // never down while the description is still being made.
        database.shutDownDatabase();
        upgLogger.info(lang.entxt("END_DESCRIBE_PDB", upgcfg.getSID(), getNonCDBToPDBProperties().getXmlDescFullPath()));
    }

    @Override
    public void executeStep() throws AutoUpgException {
        action();
    }

    @Override
    public String getMessage() {
        return lang.txt("DESCRIBE_PDB_MSG");
    }
}
