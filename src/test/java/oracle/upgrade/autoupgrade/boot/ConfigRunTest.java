/*
 * Drives the program from its arguments to check how configuration is read. It covers a config
 * built from -config_values and written to the -config path, and the settings file checksum. It
 * also covers each kind of config error ending the run with exit 1 and its own message, plus
 * -clear_recovery_data and -create_sample. Databases are seeded first through StandIn, and a
 * helper writes one-database configs under prefix u1.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.config.ConfigUtils;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading the configuration from the program's start, on seeded stand-in databases.
 */
class ConfigRunTest extends MainRun {

    private final Language lang = Language.getInstance();
    /**
     * The source home used by every config written here.
     */
    private final String home = StandIn.STUBS.resolve("home/source").toString();

    /** A config of one database "sid" (prefix u1.); the extra lines come first, so their values win. */
    private Path config(Path dir, String sid, String... extra) throws Exception {
        List<String> lines = new ArrayList<>(List.of(extra));
        lines.addAll(List.of("global.autoupg_log_dir=" + dir.resolve("logs"), "u1.sid=" + sid,
                "u1.source_home=" + home, "u1.target_home=" + StandIn.STUBS.resolve("home/target")));
        // The file is named after the SID, so a later config for the same SID overwrites an
        // earlier one.
        return Files.write(dir.resolve(sid + ".cfg"), lines);
    }

    @Test
    void configValuesWriteTheConfigFileAndSettingsAreReadWithIt(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "cfgval", "--release", "12.2.0.1");
        Path internal = Files.write(dir.resolve("internal.cfg"), List.of("# internal settings"));
        Path cfg = dir.resolve("written.cfg");
        // "global." in a value, not in its key: a database entry all the same
        Path logDir = dir.resolve("global.logs");

        // -config names a file that does not exist yet. It is written from the comma-separated
        // -config_values, where keys without the global. prefix belong to one database entry.
        assertEquals(0, run("-config", cfg.toString(), "-settings", internal.toString(), "-mode", "analyze",
                "-config_values", "global.autoupg_log_dir=" + dir.resolve("logs") + ",sid=cfgval,source_home="
                        + home + ",target_home=" + StandIn.STUBS.resolve("home/target") + ",log_dir=" + logDir),
                out + err);
        List<String> lines = Files.readAllLines(cfg);
        // The entry's keys come back under prefix AutoUpgrade1, including log_dir even though its
        // value contains global., while the global. key stays as it was.
        assertTrue(lines.contains("AutoUpgrade1.sid=cfgval"), lines.toString());
        assertTrue(lines.contains("AutoUpgrade1.log_dir=" + logDir), lines.toString());
        assertTrue(lines.contains("global.autoupg_log_dir=" + dir.resolve("logs")), lines.toString());
        assertEquals("cfgval", AutoUpgMain.settings.getUpgradeConfigEntries().get(0).getSID());
        assertEquals(cfg.toString(), AutoUpgMain.settings.getConfigFilePath());
        // The checksum stored for the -settings file equals one computed fresh from that file.
        assertEquals(Utilities.fileCheckSum(internal.toString(), AutoUpgMain.settings.getLogger()),
                AutoUpgMain.settings.getInternalConfigChecksum());
    }

    @Test
    void configErrorsStopTheRunWithTheCodesOwnMessage(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "cfgok", "--release", "12.2.0.1");
        // cfgdown is seeded with --status down; it produces UCM_30 further down.
        StandIn.seed("--sid", "cfgdown", "--status", "down");
        String missing = dir.resolve("none.cfg").toString();

        // Each case below runs the program again and expects exit 1, with its own message
        // somewhere in err.
        assertEquals(1, run("-config", missing, "-mode", "analyze"));
        assertTrue(err.contains(lang.txt("OP_READ_FILE_ERROR", missing)), err);
        // u1.sid appears twice, once among the extra lines and once in the base lines, which gives
        // UCF_DUPLICATE_ENT.
        Path cfg = config(dir, "cfgok", "u1.sid=cfgok");
        assertEquals(1, run("-config", cfg.toString(), "-mode", "analyze"));
        assertTrue(err.contains(lang.txt("UCF_DUPLICATE_ENT", cfg)), err);
        cfg = config(dir, "cfgok", "u1.upgrade_node=elsewhere.invalid");
        assertEquals(1, run("-config", cfg.toString(), "-mode", "analyze"));
        assertTrue(err.contains(lang.txt("UCF_NO_DATABASES", cfg)), err);
        // Overwrites the config so it holds only a sid; the missing source_home is then reported
        // by its full key, u1.source_home.
        Files.write(cfg, List.of("global.autoupg_log_dir=" + dir.resolve("logs"), "u1.sid=cfgok"));
        assertEquals(1, run("-config", cfg.toString(), "-mode", "analyze"));
        assertTrue(err.contains(lang.txt("UCF_LOCAL_PARAM_NO_VAL", "u1.source_home")), err);
        // Giving both inclusion_list and exclusion_list is refused with UCF_INV_LIST.
        cfg = config(dir, "cfgok", "u1.inclusion_list=PDB1", "u1.exclusion_list=PDB2");
        assertEquals(1, run("-config", cfg.toString(), "-mode", "analyze"));
        assertTrue(err.contains(lang.txt("UCF_INV_LIST", "inclusion_list", "exclusion_list", "pdbs")), err);
        // A source_home path that does not exist is reported with the parameter name and entry
        // prefix u1.
        cfg = config(dir, "cfgok", "u1.source_home=" + dir.resolve("nohome"));
        assertEquals(1, run("-config", cfg.toString(), "-mode", "analyze"));
        assertTrue(err.contains(lang.txt("UCM_27", "source_home", "u1")), err);
        cfg = config(dir, "cfgdown");
        assertEquals(1, run("-config", cfg.toString(), "-mode", "analyze"));
        assertTrue(err.contains(lang.txt("UCM_30", "cfgdown", "u1")), err);
        cfg = config(dir, "cfgok", "u1.target_cdb=cfgdown", "u1.target_pdb_copy_option=copy");
        assertEquals(1, run("-config", cfg.toString(), "-mode", "analyze"));
        assertTrue(err.contains(lang.txt("UCM_38", "target_pdb_copy_option", "copy", "u1")), err);
        // The value maybe for timezone_upg is reported with the full key and the value exactly as
        // given.
        cfg = config(dir, "cfgok", "u1.timezone_upg=maybe");
        assertEquals(1, run("-config", cfg.toString(), "-mode", "analyze"));
        assertTrue(err.contains(lang.txt("INVALID_VALUE", "u1.timezone_upg", "maybe")), err);
        // a folder given as the settings file
        cfg = config(dir, "cfgok");
        // Passing the temp directory itself to -settings fails with OP_READ_FILE_ERROR.
        assertEquals(1, run("-config", cfg.toString(), "-settings", dir.toString(), "-mode", "analyze"));
        assertTrue(err.contains(lang.txt("OP_READ_FILE_ERROR", dir)), err);
    }

    @Test
    void clearRecoveryDataEmptiesConfigFilesAndStops(@TempDir Path dir) throws Exception {
        // cfgnone is never seeded, yet -clear_recovery_data still exits 0.
        Path cfg = config(dir, "cfgnone");
        Path files = Files.createDirectories(dir.resolve("logs/cfgtoollogs/upgrade/auto/config_files"));
        Files.write(files.resolve("jobs_table.dat"), List.of("x"));
        Files.write(files.resolve(ConfigUtils.SETTINGS_FILE), List.of("x"));

        // No -mode is given. The files are removed, and the config_files directory is kept.
        assertEquals(0, run("-config", cfg.toString(), "-clear_recovery_data"), out + err);
        assertTrue(out.contains(lang.txt("RECOVERY_DATA_CLEARED", files)), out);
        assertTrue(Files.isDirectory(files));
        try (var left = Files.list(files)) {
            assertFalse(left.findAny().isPresent());
        }
    }

    @Test
    void createSampleWritesTheFileInTheCurrentFolder(@TempDir Path dir) throws Exception {
        // Runs a separate JVM with the current java binary and class path so its working directory
        // can be dir, where the sample is written.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        for (String kind : List.of("config", "settings")) {
            Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    AutoUpgMain.class.getName(), "-create_sample", kind).directory(dir.toFile())
                    .redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes());
            // The exit code is checked only after all output, merged with stderr, has been read.
            assertEquals(0, p.waitFor(), output);
            Path sample = dir.resolve("sample_" + kind + ".cfg");
            assertTrue(output.contains(lang.txt("SAMPLE_CREATED", sample)), output);
            assertTrue(Files.exists(sample));
        }
        List<String> lines = Files.readAllLines(dir.resolve("sample_config.cfg"));
        // The sample uses placeholders in angle brackets for required keys and includes a
        // commented-out start_time line.
        assertTrue(lines.containsAll(List.of("global.autoupg_log_dir=<autoupg_log_dir>", "upg1.sid=<sid>",
                "upg1.source_home=<source_home>", "upg1.target_home=<target_home>", "#upg1.start_time=NOW")),
                lines.toString());
    }
}
