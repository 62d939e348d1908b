/*
 * Helpers that drive the scripts under STUBS. seed prepares a database under the STANDIN_DATA
 * directory, config writes a config file naming the source and target homes there, and tool and
 * sql run a home's binaries for a SID. Each process call merges stderr into stdout and reads all
 * output before waitFor. It then asserts exit code 0, using the output as the failure message.
 */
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

    /**
     * Resolved against the working directory when the class loads, so the tests must run from the
     * folder that holds stubs.
     */
    public static final Path STUBS = Paths.get("stubs").toAbsolutePath();

    private StandIn() {
    }

    /** Seeds a database with stubs/bin/seed-db, e.g. seed("--sid", "db1", "--cdb"). */
    public static void seed(String... args) throws IOException, InterruptedException {
        // List.of rejects null elements, so an unset STANDIN_DATA fails here with a
        // NullPointerException. Otherwise its value goes in as --data, ahead of the caller's
        // arguments.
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
            // Splits on the first space only. For example, "db1 NOW" gives sid db1 and start_time
            // NOW, while a bare sid produces no start_time line.
            String[] f = db.split(" ", 2);
            // Prefixes count from one in argument order: upg1., upg2., and so on.
            String p = "upg" + ++n + ".";
            lines.add(p + "sid=" + f[0]);
            lines.add(p + "source_home=" + STUBS.resolve("home/source"));
            lines.add(p + "target_home=" + STUBS.resolve("home/target"));
            if (f.length > 1) {
                lines.add(p + "start_time=" + f[1]);
            }
        }
        // Always writes x.cfg in dir, replacing any earlier one.
        return Files.write(dir.resolve("x.cfg"), lines);
    }

    /**
     * Runs a tool of a stand-in home ("source" or "target") for a SID, stdin given; its output,
     * trimmed. The tool must end with 0.
     */
    public static String tool(String home, String sid, String stdin, String... args)
            throws IOException, InterruptedException {
        // args must hold at least the binary name, which is resolved under home/<home>/bin; the
        // remaining arguments are passed on.
        List<String> cmd = new ArrayList<>(List.of(STUBS.resolve("home/" + home + "/bin/" + args[0]).toString()));
        cmd.addAll(List.of(args).subList(1, args.length));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("ORACLE_SID", sid);
        Process p = pb.start();
        p.getOutputStream().write(stdin.getBytes());
        // Closing stdin after writing gives the tool end of input.
        p.getOutputStream().close();
        String text = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(0, p.waitFor(), text);
        return text;
    }

    /** Runs SQL in the database of a SID, as sysdba through the target home's sqlplus; its output, trimmed. */
    public static String sql(String sid, String query) throws IOException, InterruptedException {
        // -s, /, as and sysdba are passed as separate arguments, and the query goes in on stdin.
        return tool("target", sid, query, "sqlplus", "-s", "/", "as", "sysdba");
    }
}
