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
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * POSTCHECKS of upgraded stand-in databases: the time-zone check against the target home's
 * latest time-zone file (32), and the checklist entry of its fixup.
 */
class PostChecksTest {

    @Test
    void theTimeZoneCheckPassesWhenCurrentAndFailsWhenOlderItsFixupOffWhenAsked(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "tzcur", "--release", "19.0.0.0", "--tz", "32");
        StandIn.seed("--sid", "tzkeep", "--release", "19.0.0.0", "--tz", "26");
        Path cfg = StandIn.config(dir, "tzcur", "tzkeep");
        Files.write(cfg, List.of("upg2.timezone_upg=no"), StandardOpenOption.APPEND);
        JobsOfTheRun.create(cfg, "upgrade");

        for (String sid : List.of("tzcur", "tzkeep")) {
            UpgradeConfig uc = AutoUpgMain.settings.findUpgradeConfigFromSID(sid);
            Job job = JobsOfTheRun.at(Stage.POSTCHECKS, uc);
            new AutoUpgChecks(uc, Utilities.createLogger(job, uc), job.getJobId(), new ArrayBlockingQueue<>(16))
                    .runDBChecks(Stage.POSTCHECKS);
            List<String> entries = Files.readAllLines(Paths.get(uc.path(Directories.POSTCHECKS_DIR.name()),
                    uc.getSID() + "_checklist.cfg")).stream().filter(l -> !l.startsWith("#"))
                    .collect(Collectors.toList());
            assertEquals(sid.equals("tzcur") ? "[]" : "[tzkeep|old_time_zones_exist|POSTCHECKS|WARNING|NO]",
                    entries.toString(), sid);
        }
    }
}
