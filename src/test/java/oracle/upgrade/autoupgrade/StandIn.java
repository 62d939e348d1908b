package oracle.upgrade.autoupgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Seeds stand-in databases (stubs/) in $STANDIN_DATA and writes config files naming them.
 */
public final class StandIn {

    public static final Path STUBS = Paths.get("stubs").toAbsolutePath();

    private StandIn() {
    }

    /** Seeds a database with stubs/bin/seed-db, e.g. seed("--sid", "db1", "--cdb"). */
    public static void seed(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of(STUBS.resolve("bin/seed-db").toString(),
                "--data", System.getenv("STANDIN_DATA")));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    /**
     * A config file in dir, logs in dir/logs: one entry per "sid" or "sid start_time", both homes
     * the stand-in ones.
     */
    public static Path config(Path dir, String... dbs) throws IOException {
        List<String> lines = new ArrayList<>(List.of("global.autoupg_log_dir=" + dir.resolve("logs")));
        int n = 0;
        for (String db : dbs) {
            String[] f = db.split(" ", 2);
            String p = "upg" + ++n + ".";
            lines.add(p + "sid=" + f[0]);
            lines.add(p + "source_home=" + STUBS.resolve("home/source"));
            lines.add(p + "target_home=" + STUBS.resolve("home/target"));
            if (f.length > 1) {
                lines.add(p + "start_time=" + f[1]);
            }
        }
        return Files.write(dir.resolve("x.cfg"), lines);
    }
}
