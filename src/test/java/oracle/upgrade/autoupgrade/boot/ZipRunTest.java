/*
 * Checks the -zip option from the program's start, and TracesPredator called directly. Before each
 * test, a config for zipa and zipb is written under a folder named inside, with one log per
 * database plus the global autoupgrade.log. Tests zip into a fresh destination and read back the
 * entry names of the single archive produced. A zip run creates no jobs. An unknown -sid or a
 * database without source_home makes the run fail before any archive appears.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.utils.collector.TracesPredator;
import oracle.upgrade.commons.lang.Language;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * -zip from the program's start: the logs of the config's databases into one archive.
 */
class ZipRunTest extends MainRun {

    private final Language lang = Language.getInstance();
    private Path cfg;

    // "inside" holds "sid": a path may name it without being a sid line
    @BeforeEach
    void logsOfTwoDatabases(@TempDir Path tmp) throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("inside"));
        cfg = StandIn.config(dir, "zipa", "zipb");
        // Paths below logs/: one job log per database, plus the global log under cfgtoollogs; each
        // file's content is its own path.
        for (String log : new String[] {"zipa/100/a.log", "zipb/101/b.log", "cfgtoollogs/upgrade/auto/autoupgrade.log"}) {
            Files.createDirectories(dir.resolve("logs/" + log).getParent());
            Files.writeString(dir.resolve("logs/" + log), log);
        }
    }

    /**
     * Requires exactly one file in dest, named AUPG_ followed by digit groups of 6, 4 and 3, and
     * returns its entry names sorted.
     */
    private Set<String> entries(Path dest) throws Exception {
        File[] zips = dest.toFile().listFiles();
        assertEquals(1, zips.length);
        assertTrue(zips[0].getName().matches("AUPG_\\d{6}_\\d{4}_\\d{3}\\.zip"), zips[0].getName());
        Set<String> names = new TreeSet<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zips[0].toPath()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    @Test
    void zipHoldsTheLogsOfTheSelectedDatabasesAndStops(@TempDir Path dest) throws Exception {
        assertEquals(0, run("-config", cfg.toString(), "-zip", "-sid", "zipa",
                "-zip_destination", dest.resolve("one").toString()), out + err);
        // Entries are relative to logs/, plus x.cfg at the top level. zipb's log is left out
        // because only zipa was selected.
        assertEquals(Set.of("zipa/100/a.log", "x.cfg", "cfgtoollogs/upgrade/auto/autoupgrade.log"),
                entries(dest.resolve("one")));
        // the alert log, found through the home's orabase, is missing in the stand-in base
        Path alert = StandIn.STUBS.resolve("base/diag/rdbms/zipa/zipa/trace/alert_zipa.log");
        // A missing path is reported on stdout and skipped; the run still exits 0.
        assertTrue(out.contains(lang.txt("ZIP_INVALID_PATH", alert)), out);
        assertTrue(AutoUpgMain.jobsTable.isEmpty());

        // Without -sid, every database in the config is included.
        assertEquals(0, run("-config", cfg.toString(), "-zip", "-zip_destination", dest.resolve("all").toString()),
                out + err);
        assertEquals(Set.of("zipa/100/a.log", "zipb/101/b.log", "x.cfg", "cfgtoollogs/upgrade/auto/autoupgrade.log"),
                entries(dest.resolve("all")));
    }

    @Test
    void aPatternOfAllowedFilesLeavesTheOtherFilesOut(@TempDir Path dest) throws Exception {
        Path logs = cfg.resolveSibling("logs");
        Files.writeString(logs.resolve("zipa/100/a.dat"), "data");
        // The arguments are the folders to collect, the zip path, a false flag and a regex of
        // allowed names. Only names ending in .log pass, so a.dat is left out.
        new TracesPredator(new ArrayList<>(List.of(logs.resolve("zipa").toString())),
                dest.resolve("AUPG_000000_0000_000.zip").toString(), false, ".*\\.log$").generateZip();
        // Called this way, the entry keeps the full path it was given rather than a path relative
        // to logs/.
        assertEquals(Set.of(logs.resolve("zipa/100/a.log").toString()), entries(dest));
    }

    @Test
    void anUnknownSidOrOneWithNoSourceHomeStopsBeforeAnyZip(@TempDir Path dest) throws Exception {
        // One unknown SID in the list fails the whole run with exit 1.
        assertEquals(1, run("-config", cfg.toString(), "-zip", "-sid", "zipa,nosuch",
                "-zip_destination", dest.toString()), out + err);
        assertTrue(err.contains(lang.txt("ZIP_INCORRECT_SID", "nosuch")), err);
        // Dropping the upg2.source_home line leaves zipb without a source home.
        Files.write(cfg, Files.readAllLines(cfg).stream().filter(l -> !l.startsWith("upg2.source_home")).toList());
        assertEquals(1, run("-config", cfg.toString(), "-zip", "-zip_destination", dest.toString()), out + err);
        assertTrue(err.contains(lang.txt("ZIP_INVALID_SOURCE", "zipb")), err);
        // Neither failed run left anything in dest.
        try (Stream<Path> files = Files.list(dest)) {
            assertFalse(files.findAny().isPresent());
        }
    }
}
