/*
 * Drives the whole program in fixups mode against a database seeded through StandIn, then inspects
 * the single job left in AutoUpgMain.jobsTable and the prefixups report written under the config's
 * log tree. Each test seeds its own SID, so runs share no database state. Each test builds a
 * config in a JUnit temp folder, may append a checklist line to it, and calls runFixups, which
 * checks the exit code and that exactly one job exists. Report lines are rebuilt through
 * Language.txt, so the assertions follow the message catalogue rather than fixed English.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * -mode fixups from the program's start on a seeded stand-in database: PRECHECKS, then
 * PREFIXUPS from the checks' checklist or the config's.
 */
class FixupsRunTest extends MainRun {

    /**
     * Message catalogue used to rebuild the exact report lines the program is expected to write.
     */
    private final Language lang = Language.getInstance();

    /** Runs -mode fixups on the config and gives the one job it ran. */
    private Job runFixups(Path cfg, int rc) {
        // The captured stdout and stderr serve as the failure message, so a wrong exit code shows
        // what the program printed.
        assertEquals(rc, run("-config", cfg.toString(), "-mode", "fixups"), out + err);
        // Each config here names one database, so exactly one job is expected; runWith empties the
        // table first, so jobs of earlier tests are not counted.
        assertEquals(1, AutoUpgMain.jobsTable.size());
        return AutoUpgMain.jobsTable.values().iterator().next();
    }

    /**
     * Report path laid out as logs/<dbname>/<jobId>/prefixups/<dbname>_prefixups_report.txt; for
     * job 100 on fxdb1 that is logs/fxdb1/100/prefixups/fxdb1_prefixups_report.txt.
     */
    private static Path report(Path dir, Job job) {
        return dir.resolve("logs/" + job.getDbname() + "/" + job.getJobId() + "/prefixups/" + job.getDbname()
                + "_prefixups_report.txt");
    }

    @Test
    void fixupsRunEndsFinishedWithItsReport(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "fxdb1", "--release", "12.2.0.1");
        Job job = runFixups(StandIn.config(dir, "fxdb1"), 0);

        assertEquals(Stage.PREFIXUPS, job.getStage());
        assertEquals(Status.FINISHED, job.getStatus());
        // The title must be the report's very first text, not merely appear somewhere in it.
        String report = Files.readString(report(dir, job));
        assertTrue(report.startsWith(lang.txt("CHK_REPORT_TITLE", Stage.PREFIXUPS, "fxdb1", job.getJobId(), "")),
                report);
        // FIX_REPORT_NONE says no fixup ran for fxdb1, and the status line carries a failure count
        // of 0 with an empty suffix.
        assertTrue(report.contains(lang.txt("FIX_REPORT_NONE", Stage.PREFIXUPS, "fxdb1")), report);
        assertTrue(report.contains(lang.txt("FIXUPS_STATUS", Stage.PREFIXUPS, "fxdb1", 0, "")), report);
    }

    @Test
    void anEmptyConfigChecklistStopsTheJobWithError1317(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "fxdb2", "--release", "12.2.0.1");
        Path cfg = StandIn.config(dir, "fxdb2");
        // An empty file is created and its path appended as upg1.checklist, so the fixups stage
        // gets a checklist with no entries at all.
        Files.writeString(cfg, "upg1.checklist=" + Files.createFile(dir.resolve("empty.cfg")) + "\n",
                StandardOpenOption.APPEND);
        Job job = runFixups(cfg, 1);

        assertEquals(Stage.PREFIXUPS, job.getStage());
        // The run exits 1, yet the job is left RUNNING in PREFIXUPS with ERROR1317 as its message,
        // rather than ending FINISHED.
        assertEquals(Status.RUNNING, job.getStatus());
        assertEquals("ERROR1317", job.getMessage());
    }

    @Test
    void fixupsDoneEarlierOrTurnedOffAreSkippedAndAFailedOneIsReported(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "fxdb3", "--release", "12.2.0.1");
        Path cfg = StandIn.config(dir, "fxdb3");
        // Lines read sid|check|stage|severity|run and the first line is a comment. done_fx is
        // enabled but already finished, off_fx has NO, and no_such_fx names a fixup with no
        // matching check.
        Path checklist = Files.write(dir.resolve("list.cfg"), List.of("# edited",
                "fxdb3|done_fx|PRECHECKS|WARNING|YES",
                "fxdb3|off_fx|PRECHECKS|WARNING|NO",
                "fxdb3|no_such_fx|PRECHECKS|WARNING|YES"));
        Files.writeString(cfg, "upg1.checklist=" + checklist + "\n", StandardOpenOption.APPEND);
        // the transaction log of an earlier run that did done_fx
        List<String> txn = List.of("fxdb3|done_fx|STARTED", "fxdb3|done_fx|FINISHED");
        // The transaction log sits in logs/fxdb3/temp/fx_txn.log, the same place a run writes it.
        // A STARTED line followed by a FINISHED line marks done_fx as done.
        Path txnLog = Files.write(Files.createDirectories(dir.resolve("logs/fxdb3/temp")).resolve("fx_txn.log"), txn);
        // Exit code 0 even though one fixup fails: a failing fixup is reported, not fatal to the
        // run.
        Job job = runFixups(cfg, 0);

        assertEquals(Status.FINISHED, job.getStatus());
        String report = Files.readString(report(dir, job));
        // no_such_fx fails because no PRECHECKS check of that name exists, and the report nests
        // that reason inside FIX_FAILED.
        assertTrue(report.contains(lang.txt("FIX_REPORT_FIXUP", "no_such_fx",
                lang.txt("FIX_FAILED", lang.txt("FIX_NO_CHECK", "no_such_fx", Stage.PRECHECKS)))), report);
        // Skipped fixups, whether done earlier or turned off, leave no trace in the report.
        assertFalse(report.contains("done_fx") || report.contains("off_fx"), report);
        // One failure sets the status line's count to 1 and adds FIX_SOME_FAILED with the same
        // count.
        assertTrue(report.contains(lang.txt("FIXUPS_STATUS", Stage.PREFIXUPS, "fxdb3", 1,
                lang.txt("FIX_SOME_FAILED", 1))), report);
        // The run appends nothing to the transaction log, neither for the skipped fixups nor for
        // the failed one.
        assertEquals(txn, Files.readAllLines(txnLog));
    }
}
