/*
 * Checks how CheckForErrors grades SQL output and log files. checker sets the job status log
 * folder for the sid and then builds the checker, so the errors it records land in the temp
 * folder's status file. checkBuf and checkFile return 0 when nothing counts, 1 for an error, 2 for
 * a stop error, and 3 for a fatal one, going by the cases below.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;

class CheckForErrorsTest {
    private static final String NL = System.lineSeparator();

    @TempDir
    Path jobDir;

    private CheckForErrors checker(String sid) {
        // The folder is set before the checker is built, so what it records lands in jobDir's
        // status file.
        ManageStatus.getInstance().getStatus().setLogDirectory(sid, jobDir.toString());
        return new CheckForErrors(jobDir.resolve("no_home").toString(), sid,
                new UpgLoggerBuilder(jobDir.toString()).newAppender("check.log").create(),
                sid.toLowerCase(), ManageStatus.getInstance(), "PRECHECKS");
    }

    @Test
    void outputLinesAreGradedAndErrorsGoToTheJobStatus() throws Exception {
        CheckForErrors check = checker("CFE1");
        // A null buffer grades 0.
        assertEquals(0, check.checkBuf(null));
        assertEquals(0, check.checkBuf("ORACLE instance started." + NL + "Database opened." + NL));
        // ORA-65020 is graded 0, the same as clean output.
        assertEquals(0, check.checkBuf("ORA-65020: Pluggable database PDB1 already closed"));
        // ORA-00942 and SP2-0310 together grade 1.
        assertEquals(1, check.checkBuf("x" + NL + "ORA-00942: table or view does not exist" + NL
                + "SP2-0310: unable to open file \"a.sql\""));
        // a stop error ends the scan before the fatal line
        assertEquals(2, check.checkBuf("ORA-01034: ORACLE not available" + NL + "ORA-00600: internal error"));
        assertEquals(3, check.checkBuf("ORA-00600: the stand-in failed"));

        // The recorded error text and the stage name given to the checker both reach the status
        // file.
        String status = Files.readString(jobDir.resolve(ManageStatus.STATUS_FILE));
        assertTrue(status.contains("ORA-00942: table or view does not exist"), status);
        assertTrue(status.contains("PRECHECKS"), status);
    }

    @Test
    void logFilesAreCheckedLineByLine() throws Exception {
        CheckForErrors check = checker("CFE2");
        Path log = Files.writeString(jobDir.resolve("phase.log"), "ok" + NL + "ORA-01722: invalid number" + NL);
        // ORA-01722 in the file grades 1, with a container name passed as well.
        assertEquals(1, check.checkFile("PDB1", log.toString()));
        assertEquals(0, check.checkFile(null));
        // A null path grades 0, but a file that does not exist grades 1.
        assertEquals(1, check.checkFile(jobDir.resolve("missing.log").toString()));
    }
}
