/*
 * Checks the pfiles that PREUPGRADE leaves for a database seeded through StandIn.seed, and when it
 * writes them again instead of reusing them. load appends the given lines to the config, runs the
 * program's start through JobsOfTheRun, and puts the one job at PREUPGRADE. It then builds
 * PreUpgrade and PFileActions on the same UpgradeConfig and logger, so the paths pFiles gives are
 * the files executePreupgrade writes. Each test seeds first, then loads, then runs the stage one
 * or more times in a row on the same files.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsOfTheRun;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PREUPGRADE stage on seeded stand-in databases, with the settings built as the program's
 * start builds them for -mode fixups.
 */
class PreUpgradeTest {

    /**
     * Both fields are null until load sets them, so every test must call load before using them.
     */
    private PreUpgrade preUpgrade;
    private PFileActions pFiles;

    /** Builds the settings and the job of a config naming one database plus the given lines, the job at PREUPGRADE. */
    private void load(Path dir, String sid, String... lines) throws Exception {
        Path cfg = StandIn.config(dir, sid);
        // The lines go after the ones StandIn.config wrote, as they are, so a key given here is
        // added and does not replace a line already there.
        Files.write(cfg, List.of(lines), StandardOpenOption.APPEND);
        // create fills AutoUpgMain.settings and AutoUpgMain.jobsTable, which the next two lines
        // read; no job is run.
        JobsOfTheRun.create(cfg, "fixups");
        // The config names one database, so the first entry is its settings.
        UpgradeConfig uc = AutoUpgMain.settings.getUpgradeConfigEntries().get(0);
        // The job is moved to PREUPGRADE before the logger is made from it.
        UpgLogger logger = Utilities.createLogger(JobsOfTheRun.at(Stage.PREUPGRADE, uc), uc);
        preUpgrade = new PreUpgrade(uc, logger);
        pFiles = new PFileActions(uc, logger);
    }

    private static String read(String file) throws Exception {
        return Files.readString(Path.of(file));
    }

    @Test
    void pfilesAreWrittenFromTheParametersAndEditedAsTheConfigAsks(@TempDir Path dir) throws Exception {
        // One plain parameter and one whose name starts with an underscore, so
        // remove_underscore_parameters has something to drop.
        StandIn.seed("--sid", "pfdb1", "--param", "processes=300", "--param", "_allow_x=TRUE");
        // The delete list holds a '#' line and *.processes; the during-upgrade file must lose
        // processes, and the '#' line must not count as a parameter.
        Path del = Files.write(dir.resolve("del.txt"), List.of("# not wanted during the upgrade", "*.processes"));
        // These lines must reach the after-upgrade file, with processes=500 in place of the
        // source's 300.
        Path add = Files.write(dir.resolve("add.ora"), List.of("*.job_queue_processes=20", "processes=500"));
        Path ran = dir.resolve("ran.txt");
        // The action writes ran.txt, so the file's existence shows that it ran; it is made
        // executable because the stage runs the script itself.
        Path action = Files.write(dir.resolve("before.sh"), List.of("#!/bin/sh", "echo ran > " + ran));
        assertTrue(action.toFile().setExecutable(true));
        load(dir, "pfdb1", "upg1.del_during_upgrade_pfile=" + del, "upg1.add_after_upgrade_pfile=" + add,
                "upg1.before_action=" + action, "upg1.remove_underscore_parameters=yes");

        preUpgrade.executePreupgrade();

        String before = read(pFiles.getBeforeUpgPFile());
        // The before-upgrade file keeps every parameter as read, with a string value quoted: TRUE
        // is written as 'TRUE'.
        assertTrue(before.contains("*.processes=300") && before.contains("*._allow_x='TRUE'"), before);
        String during = read(pFiles.getDuringUpgPFile());
        assertTrue(during.contains("*.db_name='PFDB1'"), during);
        // Here both the listed processes and the underscore parameter must be gone.
        assertFalse(during.contains("processes=") || during.contains("_allow_x"), during);
        String after = read(pFiles.getAfterUpgPFile());
        assertTrue(after.contains("job_queue_processes=20") && after.contains("processes=500"), after);
        // The after file must drop the old processes=300 and the underscore parameter as well,
        // keeping only the added value.
        assertFalse(after.contains("processes=300") || after.contains("_allow_x"), after);
        assertTrue(Files.exists(ran));

        // a before_action that fails stops the stage
        Files.write(action, List.of("#!/bin/sh", "exit 3"));
        // With exit 3 the stage throws, and the message carries the script path, the sid and the
        // exit code 3.
        AutoUpgException e = assertThrows(AutoUpgException.class, preUpgrade::executePreupgrade);
        assertEquals(Language.getInstance().txt("PREUPG_BEFORE_ACTION_FAILED", action, "pfdb1", 3), e.getMessage());
    }

    @Test
    void stalePfilesAreWrittenAgainAndCurrentOnesKept(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "pfdb2", "--param", "processes=300");
        load(dir, "pfdb2");
        preUpgrade.executePreupgrade();
        String marker = "# kept";
        // A line appended to the before-upgrade file shows whether a later run rewrites it: still
        // there means reused, gone means written again.
        Files.write(Path.of(pFiles.getBeforeUpgPFile()), List.of(marker), StandardOpenOption.APPEND);

        // current: kept as they are
        preUpgrade.executePreupgrade();
        assertTrue(read(pFiles.getBeforeUpgPFile()).contains(marker));

        // one missing: all three written again
        Files.delete(Path.of(pFiles.getDuringUpgPFile()));
        preUpgrade.executePreupgrade();
        assertFalse(read(pFiles.getBeforeUpgPFile()).contains(marker));
        assertTrue(read(pFiles.getDuringUpgPFile()).contains("*.processes=300"));
        Files.write(Path.of(pFiles.getBeforeUpgPFile()), List.of(marker), StandardOpenOption.APPEND);

        // a day old: written again
        for (String f : List.of(pFiles.getBeforeUpgPFile(), pFiles.getDuringUpgPFile(), pFiles.getAfterUpgPFile())) {
            // 25 * 3600 * 1000 = 90,000,000 ms, 25 hours back, which is past the one-day limit the
            // test checks.
            assertTrue(new File(f).setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        }
        preUpgrade.executePreupgrade();
        assertFalse(read(pFiles.getBeforeUpgPFile()).contains(marker));

        // the parameters changed: written again, all three from the new values
        StandIn.seed("--sid", "pfdb2", "--param", "processes=640");
        preUpgrade.executePreupgrade();
        for (String f : List.of(pFiles.getBeforeUpgPFile(), pFiles.getDuringUpgPFile(), pFiles.getAfterUpgPFile())) {
            assertTrue(read(f).contains("*.processes=640"), f);
        }
        // After four writes the line with DBUpgradeInspector appears once, so a rewrite replaces
        // the file instead of appending to it.
        assertEquals(1, Files.readAllLines(Path.of(pFiles.getBeforeUpgPFile())).stream()
                .filter(l -> l.contains("DBUpgradeInspector")).count());
    }
}
