/*
 * Opens the PDB made from the non-CDB read write in the target CDB. action writes a SQL*Plus
 * script that first closes the PDB and then opens it on all instances, runs it through execScript,
 * and logs the start and the end. Errors named by ErrConstants.IGNORE_ERRORS are passed as
 * ignorable, because the close fails when the PDB is already closed. Script and log paths are
 * fixed in the constructor, and executeStep only calls action.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.errors.ErrConstants;

/**
 * Opens the new PDB read write in the target CDB (closed first, so a PDB left open restricted by
 * its upgrade is opened anew).
 */
public class OpenPluggableDatabase extends AbstractNonCDBToPDB implements DrainStep {

    private final Path openPdbScript;

    private final Path openPdbLog;

    public OpenPluggableDatabase(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        // The names follow the describe step: for database ORCL this gives openpdb_orcl.sql in the
        // temp directory and openpdb_orcl.log in the base directory.
        String name = "openpdb_" + upgcfg.getDbName().toLowerCase();
        this.openPdbScript = Paths.get(upgcfg.path(Directories.TEMP_DIR.name()), name + Constants.FileType.SQL);
        this.openPdbLog = Paths.get(upgcfg.path(nonCDBToPDBProperties.getBaseDir().name()), name + Constants.FileType.LOG);
    }

    @Override
    public void action() throws AutoUpgException {
        String pdb = getNonCDBToPDBProperties().getTargetPdbName();
        updateMessageAndDetails(getMessage(), lang.txt("OPEN_PDB", pdb, upgcfg.getTargetCdb()));
        upgLogger.info(lang.entxt("OPEN_PDB", pdb, upgcfg.getTargetCdb()));
        // The name is bound to a substitution variable and quoted in the statements, so a
        // mixed-case PDB name is used exactly as given. instances=all applies each statement on
        // every instance of the CDB.
        String script = String.join(oracle.upgrade.commons.context.Constants.NEW_LINE, "set echo OFF", "set verify ON",
                "set define \"&\"", "", "define pdbName = \"" + pdb + "\"", "",
                "alter pluggable database \"&pdbName\" close immediate instances=all;",
                "alter pluggable database \"&pdbName\" open read write instances=all;", "");
        // A script that cannot be written stops the step with ERROR3000 before anything runs
        // against the CDB.
        if (!NonCDBToPDBHelper.createFileWithContent(openPdbScript, script, upgLogger)) {
            throw new AutoUpgException(oracle.upgrade.commons.context.Constants.ERROR3000);
        }
        // The PDB may be closed already (ORA-65020)
        execScript(openPdbScript, openPdbLog, ErrConstants.IGNORE_ERRORS.getRegex(),
                oracle.upgrade.commons.context.Constants.ERROR3003, true);
        upgLogger.info(lang.entxt("END_OPEN_PDB", pdb, upgcfg.getTargetCdb()));
    }

    @Override
    public void executeStep() throws AutoUpgException {
        action();
    }

    @Override
    public String getMessage() {
        return lang.txt("OPEN_PDB_MSG");
    }
}
