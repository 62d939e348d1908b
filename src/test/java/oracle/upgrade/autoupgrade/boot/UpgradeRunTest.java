/*
 * Runs upgrade mode on a database seeded as started for upgrade, with time-zone version 26 and one
 * invalid object. It then checks the database itself, the dbupgrade log folder, the postfixups
 * report, the fixup transaction log and the target home's dbs folder.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * -mode upgrade from the program's start on a stand-in non-CDB started for upgrade in the target
 * home: DBUPGRADE, POSTCHECKS and POSTFIXUPS to FINISHED.
 */
class UpgradeRunTest extends MainRun {

    private final Language lang = Language.getInstance();

    @Test
    void anUpgradeRunUpgradesTheDatabaseAndItsTimeZoneToFinished(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "upgrun1", "--release", "12.2.0.1", "--status", "upgrade", "--tz", "26",
                "--invalid", "SCOTT.PKG1");
        Path cfg = StandIn.config(dir, "upgrun1");

        assertEquals(0, run("-config", cfg.toString(), "-mode", "upgrade"), out + err);
        // The config names one database, so the table's only job is the one this run made.
        Job job = AutoUpgMain.jobsTable.values().iterator().next();
        assertEquals(Stage.POSTFIXUPS, job.getStage());
        assertEquals(Status.FINISHED, job.getStatus());
        // Three query results joined by newlines: the instance's version, status and logins, then
        // the time-zone file version, then the count of invalid objects. A count of 0 means
        // SCOTT.PKG1 is no longer invalid.
        assertEquals("19.0.0.0.0 OPEN ALLOWED\n32\n0", StandIn.sql("upgrun1", "select version, status, logins from v$instance;\nselect version from v$timezone_file;\n"
                + "select count(*) from dba_objects where status = 'INVALID';\n"));
        Path jobDir = dir.resolve("logs/upgrun1/" + job.getJobId());
        try (Stream<Path> files = Files.list(jobDir.resolve("dbupgrade"))) {
            List<String> logs = files.map(p -> p.getFileName().toString()).collect(Collectors.toList());
            // phase.log and the catctl pfile have fixed names, so they are looked up directly.
            assertTrue(logs.contains("phase.log") && logs.contains("during_upgrade_pfile_catctl.ora"), logs.toString());
            // The catupgrd and autocompile logs carry digits between their prefix and the SID
            // part, so they are matched by pattern rather than by name.
            assertTrue(logs.stream().anyMatch(l -> l.matches("catupgrd\\d+upgrun10\\.log")), logs.toString());
            assertTrue(logs.stream().anyMatch(l -> l.matches("upgrun1_autocompile\\d+upgrun10\\.log")), logs.toString());
        }
        // the time-zone fixup ran to its end in POSTFIXUPS
        String report = Files.readString(jobDir.resolve("postfixups/upgrun1_postfixups_report.txt"));
        assertTrue(report.contains(lang.txt("FIX_REPORT_FIXUP", "old_time_zones_exist", lang.txt("FIX_DONE"))), report);
        // A failure count of 0 with an empty suffix means no fixup failed in POSTFIXUPS.
        assertTrue(report.contains(lang.txt("FIXUPS_STATUS", Stage.POSTFIXUPS, "upgrun1", 0, "")), report);
        // This FINISHED line in the SID's temp transaction log is what a later fixups run reads to
        // skip the fixup, as FixupsRunTest shows.
        assertTrue(Files.readAllLines(dir.resolve("logs/upgrun1/temp/fx_txn.log"))
                .contains("upgrun1|old_time_zones_exist|FINISHED"));
        // the pfile copied into the target home for the time-zone upgrade is gone again
        assertFalse(Files.exists(StandIn.STUBS.resolve("home/target/dbs/initupgrun1.ora")));
    }
}
