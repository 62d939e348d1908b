/*
 * Runs the program in analyze mode on seeded databases and checks what a finished run leaves
 * behind: settings built from each database's answers, the saved settings file, console output,
 * and each job's prechecks report. The second test checks that a database or PDB that is not open
 * stops the run before any job is created. It checks this both at program start and when
 * JobsOfTheRun.create is called after the database has gone down.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.config.ConfigUtils;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsOfTheRun;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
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
        // Only the first database is given an edition, SE; the second is seeded without --edition
        // and is expected to come back as EE.
        StandIn.seed("--sid", "anadb", "--release", "12.2.0.1", "--edition", "SE");
        StandIn.seed("--sid", "anacdb", "--release", "12.2.0.1", "--cdb", "--pdbs", "PDB1,PDB2");
        Path cfg = StandIn.config(dir, "anadb", "anacdb");

        // The console input is an unknown command, nosuch, then lsj. Exit code 0 is required, and
        // both streams are shown on failure.
        assertEquals(0, runWith("nosuch\nlsj\n", "-config", cfg.toString(), "-mode", "analyze"), out + err);

        // each database built from what it answers, the settings saved in the log tree
        assertTrue(out.contains(lang.txt("CONFIG_LOADED", cfg, "anadb, anacdb")), out);
        Path auto = dir.resolve("logs/cfgtoollogs/upgrade/auto");
        for (String sub : List.of("config_files", "lock", "sql")) {
            assertTrue(Files.isDirectory(auto.resolve(sub)), sub);
        }
        List<UpgradeConfig> ucs = AutoUpgMain.settings.getUpgradeConfigEntries();
        assertEquals("12.2.0.1.0 SE false " + dir.resolve("logs/anadb"), ucs.get(0).getSourceVersion() + " "
                + ucs.get(0).getDbEdition() + " " + ucs.get(0).isCdb() + " " + ucs.get(0).getLogDir());
        // The PDB list puts PDB$SEED ahead of the seeded PDB1 and PDB2.
        assertEquals("12.2.0.1.0 EE true [PDB$SEED, PDB1, PDB2] 19.0.0.0.0", ucs.get(1).getSourceVersion() + " "
                + ucs.get(1).getDbEdition() + " " + ucs.get(1).isCdb() + " " + ucs.get(1).getPdbNamesList() + " "
                + ucs.get(1).getTargetVersion());
        // Reloads the settings saved under config_files. Looking up the upper-case SID ANADB finds
        // the entry configured as anadb, and the saved checksum equals that of the user's config
        // file.
        Settings saved = ConfigUtils.loadSettings(auto.resolve("config_files").toString());
        assertEquals(DbEdition.SE, saved.findUpgradeConfigFromSID("ANADB").getDbEdition());
        assertEquals(2, saved.getUpgradeConfigEntries().size());
        assertEquals(Utilities.configFileChecksum(cfg.toString()), saved.getUserConfigChecksum());

        // the console: an unknown command is named, lsj read while the jobs ran lists both
        assertTrue(out.contains(lang.txt("CONSOLE_UNKNOWN_CMD", "nosuch")), out);
        // Expects LSJ_3 formatted with 2, plus a table row for each SID.
        assertTrue(out.contains(lang.txt("LSJ_3", 2)), out);
        assertTrue(out.contains("| anadb ") && out.contains("| anacdb "), out);
        // In analyze mode every job ends at PRECHECKS, finished. Its report lives in
        // logs/<db>/<jobId>/prechecks, opens with the report title and carries CHK_REPORT_NONE for
        // that stage.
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
    void aDatabaseOrPdbNotOpenStopsTheRunBeforeAnyJob(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "anadb2", "--release", "12.2.0.1");
        StandIn.seed("--sid", "anacdb2", "--release", "12.2.0.1", "--cdb", "--pdbs", "PDB1,PDB2",
                "--pdb-mode", "PDB2=MOUNTED");
        Path cfg = StandIn.config(dir, "anadb2", "anacdb2");

        // a PDB not open: named, and the open database gets no job either
        assertEquals(1, run("-config", cfg.toString(), "-mode", "analyze"), out + err);
        // err holds exactly the one message naming PDB2, and not even anadb2 got a job.
        assertEquals(lang.txt("JOBS_DBNOTMPTS", "PDB2"), err.trim());
        assertTrue(AutoUpgMain.jobsTable.isEmpty());

        // a database down once its configuration was read: named by its SID, its PDBs not asked
        UpgLogger logger = JobsOfTheRun.settings(cfg, "analyze");
        // Re-seeding the same SID with --status down changes its state after its configuration has
        // been read.
        StandIn.seed("--sid", "anacdb2", "--status", "down");
        PrintStream oldErr = System.err;
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        // System.err is swapped for a buffer to capture what create prints, and it is restored in
        // finally even if create throws.
        System.setErr(new PrintStream(e, true));
        try {
            JobsOfTheRun.create(logger);
        } finally {
            System.setErr(oldErr);
        }
        // The down database is named by its SID rather than by a PDB. jobsTable stays empty, and
        // the jobsDone count is 0.
        assertEquals(lang.txt("JOBS_DBNOTMPTS", "anacdb2"), e.toString().trim());
        assertTrue(AutoUpgMain.jobsTable.isEmpty());
        assertEquals(0, AutoUpgMain.jobsDone.getCount());
    }
}
