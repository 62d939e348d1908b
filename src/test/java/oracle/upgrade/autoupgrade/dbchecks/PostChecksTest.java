/*
 * Runs POSTCHECKS and then POSTFIXUPS directly, on two databases already at 19: one on time-zone
 * version 32, one on 26, with timezone_upg set to no. JobsOfTheRun.create must come first, since
 * the loop then finds each config in AutoUpgMain.settings and gets a job placed at POSTCHECKS.
 * AutoUpgChecks writes the checklist that runDBFixups then reads back by path.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsOfTheRun;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * POSTCHECKS of upgraded stand-in databases: the time-zone check against the target home's
 * latest time-zone file (32), the checklist entry of its fixup, and the fixups report.
 */
class PostChecksTest {

    @Test
    void theTimeZoneCheckPassesWhenCurrentAndFailsWhenOlderItsFixupOffWhenAsked(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "tzcur", "--release", "19.0.0.0", "--tz", "32");
        StandIn.seed("--sid", "tzkeep", "--release", "19.0.0.0", "--tz", "26");
        Path cfg = StandIn.config(dir, "tzcur", "tzkeep");
        // Turning the time-zone upgrade off is what makes tzkeep's checklist entry end in NO.
        Files.write(cfg, List.of("upg2.timezone_upg=no"), StandardOpenOption.APPEND);
        JobsOfTheRun.create(cfg, "upgrade");

        for (String sid : List.of("tzcur", "tzkeep")) {
            UpgradeConfig uc = AutoUpgMain.settings.findUpgradeConfigFromSID(sid);
            Job job = JobsOfTheRun.at(Stage.POSTCHECKS, uc);
            AutoUpgChecks checks = new AutoUpgChecks(uc, Utilities.createLogger(job, uc), job.getJobId(),
                    new ArrayBlockingQueue<>(16));
            checks.runDBChecks(Stage.POSTCHECKS);
            Path checklist = Paths.get(uc.path(Directories.POSTCHECKS_DIR.name()), uc.getSID() + "_checklist.cfg");
            List<String> entries = Files.readAllLines(checklist).stream().filter(l -> !l.startsWith("#"))
                    .collect(Collectors.toList());
            // With comment lines removed, tzcur has no entries and tzkeep has one WARNING entry
            // whose run flag is NO.
            assertEquals(sid.equals("tzcur") ? "[]" : "[tzkeep|old_time_zones_exist|POSTCHECKS|WARNING|NO]",
                    entries.toString(), sid);

            // its fixup not run, the fixups report lists the failing check
            checks.runDBFixups(Stage.POSTFIXUPS, checklist.toString());
            String report = Files.readString(Paths.get(uc.path(Directories.POSTFIXUPS_DIR.name()),
                    sid + "_postfixups_report.txt"));
            // The FIX_REPORT_LEFT_CHECK line must appear for tzkeep only.
            assertEquals(sid.equals("tzkeep"), report.contains(Language.getInstance().txt("FIX_REPORT_LEFT_CHECK",
                    "old_time_zones_exist", sid, "WARNING", "")), report);
        }
    }
}
