package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * -mode analyze from the program's start, on seeded stand-in databases.
 */
class AnalyzeRunTest extends MainRun {

    private final Language lang = Language.getInstance();

    @Test
    void analyzeRunsOneJobPerDatabaseToItsReport(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "anadb", "--release", "12.2.0.1");
        StandIn.seed("--sid", "anacdb", "--release", "12.2.0.1", "--cdb", "--pdbs", "PDB1,PDB2");
        Path cfg = StandIn.config(dir, "anadb", "anacdb");

        assertEquals(0, runWith("lsj\n", "-config", cfg.toString(), "-mode", "analyze"), out + err);

        // lsj, read while the jobs ran, lists both
        assertTrue(out.contains(lang.txt("LSJ_3", 2)), out);
        assertTrue(out.contains("| anadb ") && out.contains("| anacdb "), out);
        for (Job job : AutoUpgMain.jobsTable.values()) {
            assertEquals(Stage.PRECHECKS, job.getStage());
            assertEquals(Status.FINISHED, job.getStatus());
            Path prechecks = dir.resolve("logs/" + job.getDbname() + "/" + job.getJobId() + "/prechecks");
            String report = Files.readString(prechecks.resolve(job.getDbname() + "_prechecks_report.txt"));
            assertTrue(report.startsWith(lang.txt("CHK_REPORT_TITLE", Stage.PRECHECKS, job.getDbname(),
                    job.getJobId(), "")), report);
            assertTrue(report.contains(lang.txt("CHK_REPORT_NONE", Stage.PRECHECKS, job.getDbname())), report);
            assertTrue(Files.exists(prechecks.resolve(job.getDbname() + "_checklist.cfg")));
        }
    }

    @Test
    void aDatabaseNotReadyStopsTheRunBeforeAnyJob(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "anacdb2", "--release", "12.2.0.1", "--cdb", "--pdbs", "PDB1,PDB2",
                "--pdb-mode", "PDB2=MOUNTED");
        Path cfg = StandIn.config(dir, "anacdb2");

        assertEquals(1, run("-config", cfg.toString(), "-mode", "analyze"), out + err);
        assertTrue(err.contains(lang.txt("JOBS_DBNOTMPTS", "PDB2")), err);
        assertTrue(AutoUpgMain.jobsTable.isEmpty());
    }
}
